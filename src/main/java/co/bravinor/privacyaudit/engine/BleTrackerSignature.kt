/*
 * Pairs a company id and service UUID with a tracker kind and label.
 */
package co.bravinor.privacyaudit.engine

data class BleTrackerSignature(
    val key: String,
    val companyId: String,
    val serviceUuid: String,
    val kind: String,
    val label: String,
)
