/*
 * Function object that asks the scanner for its default SSDP probe channel on a given interface
 * address.
 */
package co.bravinor.privacyaudit.scan

import java.net.InetAddress

internal class SsdpOpenChannel(private val scanner: LanScanner) : (InetAddress) -> LanScanner.UdpProbeChannel {
    override fun invoke(interfaceAddress: InetAddress) = scanner.openDefaultSsdpChannel(interfaceAddress)
}
