/*
 * Adapts a plain datagram socket to the scanner's probe channel; closing it has no group to leave.
 */
package co.bravinor.privacyaudit.scan

import java.net.DatagramPacket
import java.net.DatagramSocket

internal class SsdpProbeChannel(private val socket: DatagramSocket) : LanScanner.UdpProbeChannel {
    override fun send(packet: DatagramPacket) = socket.send(packet)
    override fun receive(packet: DatagramPacket, timeoutMs: Int) {
        // The timeout is set again on each receive, and expiry throws SocketTimeoutException.
        socket.soTimeout = timeoutMs
        socket.receive(packet)
    }
    override fun close() = socket.close()
}
