package co.bravinor.privacyaudit.engine

/**
 * A camera manufacturer with the OUI prefixes that belong to it.
 *
 * [key] is an identifier for the vendor, [label] its display name.
 */
data class CameraVendor(
    val key: String,
    val label: String,
    val ouis: List<String>,
)
