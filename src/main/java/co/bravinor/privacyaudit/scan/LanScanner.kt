package co.bravinor.privacyaudit.scan

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.NetworkCapabilities
import co.bravinor.privacyaudit.engine.CameraEngine
import co.bravinor.privacyaudit.engine.LanDevice
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Bounded sweep of the phone's Wi-Fi subnet: an mDNS query and an SSDP M-SEARCH on the Wi-Fi
 * interface, then a TCP probe of every other host of the subnet on the camera ports.
 */
class LanScanner(private val context: Context) {

    /** One UDP discovery socket: mDNS or SSDP. */
    interface UdpProbeChannel {
        fun send(packet: DatagramPacket)
        fun receive(packet: DatagramPacket, timeoutMs: Int)
        fun close()
    }

    private val openMdns: (InetAddress) -> UdpProbeChannel = MdnsOpenChannel(this)
    private val openSsdp: (InetAddress) -> UdpProbeChannel = SsdpOpenChannel(this)

    // What the discovery answers of the current sweep said, keyed by the address that answered.
    private val mdnsServices = ConcurrentHashMap<String, MutableSet<String>>()
    private val ssdpAnswers = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * Sweeps the subnet of the Wi-Fi address that Android reports, probing [cameraPorts] on each
     * other host. Each device is handed to [onDevice] as it is found; the result is sorted.
     */
    fun scan(
        cameraPorts: Set<Int>,
        timeoutMs: Long = 400L,
        onDevice: (LanDevice) -> Unit = {},
    ): List<LanDevice> {
        val link = wifiAddress() ?: return emptyList()
        val phone = link.address
        mdnsServices.clear()
        ssdpAnswers.clear()
        val hostNames = HashMap<String, String?>()
        listen(openMdns, phone, MDNS_QUERY, MDNS_GROUP, MDNS_PORT) { from, data -> readMdns(from, data, hostNames) }
        listen(openSsdp, phone, MSEARCH, SSDP_GROUP, SSDP_PORT) { from, data -> readSsdp(from, data) }

        val targets = subnetHosts(phone, link.prefixLength) - phone.hostAddress
        val services = cameraPorts.associateWith { if (it in CameraEngine.RTSP_PORTS) listOf("rtsp") else emptyList() }
        val ports = targets.associateWith { ConcurrentHashMap.newKeySet<Int>() }
        val found = AtomicBoolean(false)
        val pending = AtomicInteger(targets.size)
        val completed = AtomicInteger(0)
        val devices = ArrayList<LanDevice>()
        val pool = Executors.newFixedThreadPool(POOL_SIZE)
        try {
            pool.invokeAll(targets.map {
                ProbeTask(this, it, services, ports, hostNames, timeoutMs, found, pending, completed, targets, onDevice, devices)
            })
        } finally {
            pool.shutdownNow()
        }
        return devices.sortedWith(compareBy(Ipv6FirstKey, LastOctetKey, IpTextKey))
    }

    // Bound to the Wi-Fi address, so the query leaves on its interface and, coming from a port
    // other than 5353, is answered by unicast; joined to the group where that interface is known.
    internal fun openDefaultMdnsChannel(interfaceAddress: InetAddress): UdpProbeChannel {
        val socket = MulticastSocket(InetSocketAddress(interfaceAddress, 0))
        val netIf = NetworkInterface.getByInetAddress(interfaceAddress)
        val group = InetSocketAddress(InetAddress.getByName(MDNS_GROUP), MDNS_PORT)
        val joined = netIf != null && runCatching { socket.joinGroup(group, netIf) }.isSuccess
        return MdnsProbeChannel(socket, joined, group, netIf)
    }

    // Bound to the Wi-Fi address, so the M-SEARCH leaves on that interface alone.
    internal fun openDefaultSsdpChannel(interfaceAddress: InetAddress): UdpProbeChannel =
        SsdpProbeChannel(DatagramSocket(InetSocketAddress(interfaceAddress, 0)))

    /** Probes one host's ports and, if it showed anything, records it as a device. */
    internal fun probeAddress(
        address: String,
        services: Map<Int, List<String>>,
        ports: Map<String, MutableSet<Int>>,
        hostNames: Map<String, String?>,
        timeoutMs: Long,
        found: AtomicBoolean,
        pending: AtomicInteger,
        completed: AtomicInteger,
        targets: List<String>,
        onDevice: (LanDevice) -> Unit,
        devices: ArrayList<LanDevice>,
    ) {
        try {
            val open = ports.getValue(address)
            var banner: String? = null
            for ((port, names) in services) {
                if (Thread.currentThread().isInterrupted) return
                try {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(InetAddress.getByName(address), port), timeoutMs.toInt())
                        open += port
                        if ("rtsp" in names && banner == null) banner = rtspBanner(socket, address, port, timeoutMs)
                    }
                } catch (_: IOException) {
                    // Closed or filtered.
                }
            }
            val mdns = mdnsServices[address].orEmpty()
            val ssdp = ssdpAnswers[address].orEmpty()
            val hostname = hostNames[address]
            if (open.isEmpty() && mdns.isEmpty() && ssdp.isEmpty() && hostname == null) return
            val device = LanDevice(
                ip = address,
                mac = neighbourMac(address),
                hostname = hostname,
                openPorts = open.sorted(),
                rtspBanner = banner,
                mdnsServices = mdns.sorted(),
                ssdpServer = ssdp["SERVER"],
                ssdpSt = ssdp["ST"],
                ssdpUsn = ssdp["USN"],
                upnpModel = ssdp["LOCATION"]?.let { upnpModel(address, it, timeoutMs) },
            )
            synchronized(devices) { devices += device }
            found.set(true)
            onDevice(device)
        } finally {
            pending.decrementAndGet()
            completed.incrementAndGet()
        }
    }

    private fun wifiAddress(): LinkAddress? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val network = cm.activeNetwork ?: return null
        if (cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) return null
        val link = cm.getLinkProperties(network) ?: return null
        return link.linkAddresses.firstOrNull { it.address is Inet4Address }
    }

    /** Sends [query] to the group on the phone's interface and hands each answer to [read] until quiet. */
    private fun listen(
        open: (InetAddress) -> UdpProbeChannel,
        phone: InetAddress,
        query: ByteArray,
        group: String,
        port: Int,
        read: (String, ByteArray) -> Unit,
    ) {
        val channel = try {
            open(phone)
        } catch (_: IOException) {
            return
        }
        try {
            channel.send(DatagramPacket(query, query.size, InetAddress.getByName(group), port))
            val deadline = System.currentTimeMillis() + LISTEN_MS
            while (true) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                val packet = DatagramPacket(ByteArray(9000), 9000)
                try {
                    channel.receive(packet, left.toInt())
                } catch (_: SocketTimeoutException) {
                    break
                }
                // A malformed answer is skipped, not fatal.
                runCatching { read(packet.address.hostAddress, packet.data.copyOf(packet.length)) }
            }
        } catch (_: IOException) {
            // Discovery is best effort; the TCP probe still runs.
        } finally {
            channel.close()
        }
    }

    private fun readMdns(from: String, data: ByteArray, hostNames: MutableMap<String, String?>) {
        val buf = ByteBuffer.wrap(data)
        if (buf.getShort(2).toInt() and 0x8000 == 0) return // a query, such as our own, not an answer
        val questions = buf.getShort(4).toInt() and 0xffff
        val records = (6..10 step 2).sumOf { buf.getShort(it).toInt() and 0xffff }
        buf.position(12)
        repeat(questions) {
            readName(buf)
            buf.position(buf.position() + 4)
        }
        repeat(records) {
            val name = readName(buf)
            val type = buf.short.toInt() and 0xffff
            buf.position(buf.position() + 6) // class and TTL
            val end = (buf.short.toInt() and 0xffff) + buf.position()
            when (type) {
                TYPE_PTR -> mdnsServices.getOrPut(from) { ConcurrentHashMap.newKeySet() } +=
                    if (name == SERVICES_NAME) readName(buf) else name
                TYPE_A -> hostNames[InetAddress.getByAddress(ByteArray(4).also { buf.get(it) }).hostAddress] = name
            }
            buf.position(end)
        }
    }

    /** Reads a DNS name at the buffer's position, following compression pointers. */
    private fun readName(buf: ByteBuffer): String {
        val labels = mutableListOf<String>()
        var pos = buf.position()
        var jumps = 0
        while (true) {
            val len = buf.get(pos).toInt() and 0xff
            if (len == 0) {
                if (jumps == 0) buf.position(pos + 1)
                break
            }
            if (len >= 0xc0) {
                if (jumps == 0) buf.position(pos + 2)
                if (++jumps > MAX_JUMPS) break
                pos = ((len and 0x3f) shl 8) or (buf.get(pos + 1).toInt() and 0xff)
            } else {
                labels += String(buf.array(), pos + 1, len, Charsets.UTF_8)
                pos += len + 1
            }
        }
        return labels.joinToString(".")
    }

    private fun readSsdp(from: String, data: ByteArray) {
        val headers = String(data, Charsets.ISO_8859_1).lines()
            .filter { ':' in it }
            .associate { it.substringBefore(':').trim().uppercase() to it.substringAfter(':').trim() }
        ssdpAnswers.putIfAbsent(from, headers)
    }

    private fun rtspBanner(socket: Socket, address: String, port: Int, timeoutMs: Long): String? = try {
        socket.soTimeout = timeoutMs.toInt()
        socket.getOutputStream().write("OPTIONS rtsp://$address:$port/ RTSP/1.0\r\nCSeq: 1\r\n\r\n".toByteArray())
        val buf = ByteArray(1024)
        val n = socket.getInputStream().read(buf)
        if (n > 0) String(buf, 0, n, Charsets.ISO_8859_1).trim() else null
    } catch (_: IOException) {
        null
    }

    /** The model in the UPnP description at [location], fetched only from the address that answered. */
    private fun upnpModel(address: String, location: String, timeoutMs: Long): String? = try {
        val url = URL(location)
        if (url.host != address) {
            null
        } else {
            val conn = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
            conn.connectTimeout = timeoutMs.toInt()
            conn.readTimeout = timeoutMs.toInt()
            val xml = conn.inputStream.bufferedReader().use { it.readText() }
            MODEL.find(xml)?.groupValues?.get(1)
        }
    } catch (_: IOException) {
        null
    }

    // The neighbour table; apps on Android 10 and later may not read it, and then mac stays null.
    private fun neighbourMac(address: String): String? = try {
        File("/proc/net/arp").readLines().drop(1)
            .map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { it.size > 3 && it[0] == address }
            ?.get(3)?.takeIf { it != "00:00:00:00:00:00" }
    } catch (_: IOException) {
        null
    }

    companion object {
        private const val MDNS_GROUP = "224.0.0.251"
        private const val MDNS_PORT = 5353
        private const val SSDP_GROUP = "239.255.255.250"
        private const val SSDP_PORT = 1900
        private const val SERVICES_NAME = "_services._dns-sd._udp.local"
        private const val TYPE_A = 1
        private const val TYPE_PTR = 12
        private const val MAX_JUMPS = 16
        private const val LISTEN_MS = 1_500L
        private const val POOL_SIZE = 16
        private val MODEL = Regex("<modelName>\\s*([^<]*?)\\s*</modelName>")

        private val MSEARCH = ("M-SEARCH * HTTP/1.1\r\nHOST: $SSDP_GROUP:$SSDP_PORT\r\n" +
            "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n").toByteArray()

        // One question: PTR of the DNS-SD service list, with the unicast-response bit set.
        private val MDNS_QUERY = ByteBuffer.allocate(12 + SERVICES_NAME.length + 2 + 4).apply {
            putShort(0).putShort(0).putShort(1).putShort(0).putShort(0).putShort(0)
            SERVICES_NAME.split('.').forEach { put(it.length.toByte()).put(it.toByteArray()) }
            put(0).putShort(TYPE_PTR.toShort()).putShort(0x8001.toShort())
        }.array()

        /** The IPv4 hosts of the subnet; a wider subnet is cut to the /24 around the phone. */
        private fun subnetHosts(phone: InetAddress, prefix: Int): List<String> {
            val bits = maxOf(prefix, 24)
            val ip = ByteBuffer.wrap(phone.address).int
            val mask = -1 shl (32 - bits)
            val base = ip and mask
            return (1 until (1 shl (32 - bits)) - 1).map {
                InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(base + it).array()).hostAddress
            }
        }
    }
}
