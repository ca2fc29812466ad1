package co.bravinor.privacyaudit.engine

/** One discovered Bluetooth LE device. */
data class BleDevice(
    val mac: String? = null,
    val address: String? = null,
    val companyId: String? = null,
    val serviceUuids: List<String> = emptyList(),
    val name: String? = null,
    val rssi: Int? = null,
)
