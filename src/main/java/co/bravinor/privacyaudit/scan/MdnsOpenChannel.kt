/*
 * Function object that asks the scanner for its default mDNS probe channel on a given interface
 * address.
 */
package co.bravinor.privacyaudit.scan

import java.net.InetAddress

internal class MdnsOpenChannel(private val scanner: LanScanner) : (InetAddress) -> LanScanner.UdpProbeChannel {
    override fun invoke(interfaceAddress: InetAddress) = scanner.openDefaultMdnsChannel(interfaceAddress)
}
