/*
 * Wraps a multicast socket as the scanner's probe channel. It sends and receives packets straight
 * through the socket. On close it leaves the multicast group if the group was joined, then closes
 * the socket.
 */
package co.bravinor.privacyaudit.scan

import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface

internal class MdnsProbeChannel(
    private val socket: MulticastSocket,
    private val joined: Boolean,
    private val group: InetSocketAddress,
    private val netIf: NetworkInterface?,
) : LanScanner.UdpProbeChannel {
    override fun send(packet: DatagramPacket) = socket.send(packet)
    override fun receive(packet: DatagramPacket, timeoutMs: Int) {
        // The timeout is set again on every receive, so each call can use a different wait; a wait
        // past it throws SocketTimeoutException.
        socket.soTimeout = timeoutMs
        socket.receive(packet)
    }
    override fun close() {
        try {
            // A failure to leave the group is swallowed by runCatching, and the finally block
            // still closes the socket if anything else is thrown.
            if (joined) runCatching { @Suppress("DEPRECATION") socket.leaveGroup(group, netIf) }
        } finally {
            socket.close()
        }
    }
}
