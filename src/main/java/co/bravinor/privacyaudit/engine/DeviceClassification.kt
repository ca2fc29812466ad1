package co.bravinor.privacyaudit.engine

/**
 * The result of classifying one device.
 *
 * @property confidence how confident the verdict is
 * @property signals evidence strings explaining the verdict
 */
data class DeviceClassification(
    val ip: String?,
    val mac: String?,
    val hostname: String?,
    val vendor: String?,
    val vendorKey: String?,
    val openPorts: List<Int>,
    val isCamera: Boolean,
    val confidence: String,
    val signals: List<String>,
)
