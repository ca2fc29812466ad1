/*
 * Boolean sort key: an IP containing a colon gives true, while a null or colon-free IP gives
 * false, which sorts before true in ascending order.
 */
package co.bravinor.privacyaudit.scan

import co.bravinor.privacyaudit.engine.LanDevice

internal object Ipv6FirstKey : (LanDevice) -> Comparable<*> {
    override fun invoke(device: LanDevice) = device.ip?.contains(':') == true  // true for IPv6 addresses
}
