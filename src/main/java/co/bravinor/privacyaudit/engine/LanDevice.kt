package co.bravinor.privacyaudit.engine

/**
 * A device as the LAN scanner sees it. Every field may be absent.
 *
 * @property ip IPv4 address, or null when unknown
 * @property mac MAC address, or null when unknown
 * @property hostname hostname of the device
 * @property openPorts TCP ports found open on this host
 * @property rtspBanner RTSP banner, or null
 * @property mdnsServices advertised mDNS service types
 * @property ssdpServer SSDP SERVER header
 * @property ssdpSt SSDP search target
 * @property ssdpUsn SSDP unique service name
 * @property upnpModel UPnP model description
 */
data class LanDevice(
    val ip: String? = null,
    val mac: String? = null,
    val hostname: String? = null,
    val openPorts: List<Int> = emptyList(),
    val rtspBanner: String? = null,
    val mdnsServices: List<String> = emptyList(),
    val ssdpServer: String? = null,
    val ssdpSt: String? = null,
    val ssdpUsn: String? = null,
    val upnpModel: String? = null,
)
