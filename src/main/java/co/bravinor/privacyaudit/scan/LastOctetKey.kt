package co.bravinor.privacyaudit.scan

import co.bravinor.privacyaudit.engine.LanDevice

internal object LastOctetKey : (LanDevice) -> Comparable<*> {
    /**
     * Null, dotless or non-numeric text gives Int.MAX_VALUE, which places that device after every
     * parsed octet in ascending order.
     */
    override fun invoke(device: LanDevice) = device.ip?.substringAfterLast('.')?.toIntOrNull() ?: Int.MAX_VALUE
}
