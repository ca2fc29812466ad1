/*
 * Holds one matched Bluetooth detection with its address, signal, kind and label.
 */
package co.bravinor.privacyaudit.engine

data class BleDetection(
    val mac: String,
    val name: String?,
    val rssi: Int?,
    val kind: String,
    val label: String,
    val signature: String,
)
