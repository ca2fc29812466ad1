/*
 * Sort key giving a device's IP text, or empty text when absent.
 */
package co.bravinor.privacyaudit.scan

import co.bravinor.privacyaudit.engine.LanDevice

internal object IpTextKey : (LanDevice) -> Comparable<*> {
    override fun invoke(device: LanDevice) = device.ip ?: ""
}
