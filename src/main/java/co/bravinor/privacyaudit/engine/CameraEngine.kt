/*
 * Scores LAN devices and Bluetooth LE advertisements for signs of cameras, recorders, smart
 * glasses and trackers, using the catalogues in a CameraDb. evaluateDevices runs classifyDevice on
 * each device. classifyDevice collects one signal label per heuristic that fires (vendor OUI,
 * ports, banner, hostname, mDNS, SSDP), and the count of labels sets the confidence. cameraFinding
 * then turns that confidence, and the case of a lone multicast signal, into a severity.
 * evaluateBleDevices works on its own, matching each advertisement to the first signature with the
 * same company ID and a matching service UUID. The object holds no mutable state, so calls can
 * come in any order.
 */
package co.bravinor.privacyaudit.engine

object CameraEngine {

    // ---- signal labels ------------------------------------------------------

    const val SIG_OUI = "vendor MAC (OUI) belongs to a known camera/NVR maker"
    const val SIG_RTSP_PORT = "RTSP video-stream port open (554/8554)"
    const val SIG_PRIVATE_PORT = "camera/NVR private control port open"
    const val SIG_BANNER = "device answered with an RTSP / camera banner"
    const val SIG_HOSTNAME = "hostname looks like a camera/NVR"
    /**
     * cameraFinding compares a device's only signal against SIG_MDNS and SIG_SSDP to spot
     * multicast-only hits, so these two labels must stay distinct from the others.
     */
    const val SIG_MDNS = "mDNS / Bonjour advertised a camera or video-streaming service"
    const val SIG_SSDP = "UPnP / SSDP advertised a camera or ONVIF service"

    /**
     * These ports also get subtracted from db.cameraPorts in classifyDevice, so an open 554 raises
     * only the RTSP signal and not the private-port one as well.
     */
    internal val RTSP_PORTS = setOf(554, 8554)

    // Hostname fragments typical of camera/NVR hardware.
    private val HOSTNAME_MARKERS = listOf(
        "ipcam", "ip-cam", "ipcamera", "camera", "webcam", "nvr", "dvr",
        "hikvision", "hik-", "dahua", "axis-", "reolink", "amcrest", "foscam",
        "wyze", "vivotek", "uniview", "wisenet", "hanwha", "unifi-protect", "uvc",
        "tapo", "nest-cam", "arlo", "ring-", "verkada", "rhombus",
        "eufy", "blink-", "esp32-cam", "ray-ban",
    )

    // ---- primitives ---------------------------------------------------------

    /** First-3-octet vendor prefix (OUI) of a MAC, lowercased, or null. */
    private fun ouiPrefix(mac: String?): String? {
        if (mac.isNullOrBlank()) return null
        // Dashes become colons before splitting, so "AA-BB-CC-11-22-33" gives the prefix
        // "aa:bb:cc".
        val parts = mac.trim().lowercase().replace("-", ":").split(":")
        // A MAC written without separators, such as "aabbcc112233", splits into one part and
        // yields null, so no OUI match is tried.
        if (parts.size < 3) return null
        return parts.take(3).joinToString(":")
    }

    // ---- per-device classification ------------------------------------------

    /** Match a MAC's OUI against a camera-vendor entry. */
    private fun ouiVendor(mac: String?, db: CameraDb): CameraVendor? {
        val prefix = ouiPrefix(mac) ?: return null
        // The first vendor in db.vendors that lists the prefix wins. Only the vendor side is
        // lowercased here, because the prefix is already lowercase.
        return db.vendors.firstOrNull { v -> v.ouis.any { it.lowercase() == prefix } }
    }

    /** True when the RTSP/HTTP banner bytes carry a known camera marker. */
    private fun bannerIsCamera(banner: String?, db: CameraDb): Boolean {
        if (banner.isNullOrEmpty()) return false
        val text = banner.lowercase()
        // Only the banner is lowercased, so a marker matches only if the database already stores
        // it in lowercase.
        return db.bannerMarkers.any { text.contains(it) }
    }

    /** True when a captured mDNS/Bonjour service matches the shared camera catalogue. */
    private fun mdnsIsCamera(mdnsServices: List<String>, db: CameraDb): Boolean {
        // An empty service list or an empty catalogue gives false before any scan.
        if (mdnsServices.isEmpty() || db.mdnsCameraServices.isEmpty()) return false
        return mdnsServices.any { service ->
            val lower = service.lowercase()
            // This is a substring test against each catalogue entry, which must already be
            // lowercase to match.
            db.mdnsCameraServices.any { lower.contains(it) }
        }
    }

    /** True when captured SSDP/UPnP identity strings match the shared camera catalogue. */
    private fun ssdpIsCamera(ssdpInfo: String, db: CameraDb): Boolean {
        if (ssdpInfo.isBlank() || db.ssdpCameraMarkers.isEmpty()) return false
        val text = ssdpInfo.lowercase()
        // This is the same substring rule as the banner check, applied to the joined SSDP/UPnP
        // text.
        return db.ssdpCameraMarkers.any { text.contains(it) }
    }

    /**
     * Classify one discovered LAN device for camera presence. Pure: no I/O,
     * takes a device + the loaded camera database and votes on every heuristic.
     */
    fun classifyDevice(dev: LanDevice, db: CameraDb): DeviceClassification {
        // Labels are appended in the order of the checks below. That order becomes the evidence
        // text, and cameraFinding reads signals[0].
        val signals = mutableListOf<String>()

        val vendor = ouiVendor(dev.mac, db)
        if (vendor != null) signals += SIG_OUI

        val openSet = dev.openPorts.toSet()
        if (openSet.any { it in RTSP_PORTS }) signals += SIG_RTSP_PORT
        // Ports 80 and 88 are excluded as well, so common web ports never count as camera control
        // ports. For example, cameraPorts {80, 554, 8000} leaves {8000}.
        val privatePorts = db.cameraPorts - RTSP_PORTS - setOf(80, 88)
        if (openSet.any { it in privatePorts }) signals += SIG_PRIVATE_PORT

        if (bannerIsCamera(dev.rtspBanner, db)) signals += SIG_BANNER

        // A null hostname becomes empty, and the isNotEmpty guard then skips the marker scan.
        val host = (dev.hostname ?: "").lowercase()
        if (host.isNotEmpty() && HOSTNAME_MARKERS.any { host.contains(it) }) {
            signals += SIG_HOSTNAME
        }

        if (mdnsIsCamera(dev.mdnsServices, db)) signals += SIG_MDNS

        // Only the non-null SSDP/UPnP fields are joined with spaces. When all four are null the
        // text is blank, and ssdpIsCamera returns false.
        val ssdpInfo = listOfNotNull(dev.ssdpServer, dev.ssdpSt, dev.ssdpUsn, dev.upnpModel)
            .joinToString(" ")
            .trim()
        if (ssdpIsCamera(ssdpInfo, db)) signals += SIG_SSDP

        // Signals are counted, not weighted. An open 554 alone gives "suspected", while 554 plus a
        // matching hostname gives "confirmed".
        val confidence = when (signals.size) {
            0 -> "none"
            1 -> "suspected"
            else -> "confirmed"
        }

        // The open ports come out de-duplicated and in ascending order, because they come from the
        // set.
        return DeviceClassification(
            ip = dev.ip,
            mac = dev.mac,
            hostname = dev.hostname,
            vendor = vendor?.label,
            vendorKey = vendor?.key,
            openPorts = openSet.sorted(),
            isCamera = signals.isNotEmpty(),
            confidence = confidence,
            signals = signals,
        )
    }

    // ---- finding builder ----------------------------------------------------

    private fun cameraFinding(cam: DeviceClassification): CameraFinding {
        // This is true only when the single signal came from SSDP or mDNS. "confirmed" needs two
        // or more signals, so the first branch below never overlaps with this case.
        val multicastOnly = cam.signals.size == 1 &&
            (cam.signals[0] == SIG_SSDP || cam.signals[0] == SIG_MDNS)
        val severity: String
        val title: String
        val detail: String
        // The branches give: two or more signals means high; a lone mDNS/SSDP signal means low;
        // any other lone signal, such as the hostname, means medium.
        when {
            cam.confidence == "confirmed" -> {
                severity = "high"
                title = "Camera / recorder confirmed on this network"
                detail = "A device on this LAN matched multiple camera/NVR " +
                    "indicators. If your team did not place it, treat the " +
                    "space as monitored: do not discuss sensitive matters in " +
                    "view of it, locate it physically, and follow the " +
                    "per-country guidance below before touching it."
            }
            multicastOnly -> {
                severity = "low"
                title = "Unverified multicast camera advertisement on this network"
                detail = "A host on this LAN advertised a camera-like mDNS or " +
                    "UPnP/SSDP string without an open camera port or known " +
                    "camera vendor MAC. Multicast strings can come from media " +
                    "software or spoofed LAN packets; verify physically before " +
                    "treating it as a confirmed camera."
            }
            else -> {
                severity = "medium"
                title = "Possible camera / recorder on this network"
                detail = "A device on this LAN looks like a surveillance camera " +
                    "or video recorder. If your team did not place it, treat the " +
                    "space as monitored: do not discuss sensitive matters in view " +
                    "of it, locate it physically, and follow the per-country " +
                    "guidance below before touching it."
            }
        }
        val who = cam.vendor ?: "unknown vendor"
        // The IP is preferred, then the MAC, then a fixed placeholder.
        val where = cam.ip ?: cam.mac ?: "unknown host"
        return CameraFinding(
            ruleId = "camera.detected",
            severity = severity,
            title = title,
            detail = detail,
            category = "camera",
            evidence = "$who at $where — ${cam.signals.joinToString(", ")}",
        )
    }

    // ---- scan drivers -------------------------------------------------------

    /** Walk the discovered devices, classify each, and emit camera findings. */
    fun evaluateDevices(devices: List<LanDevice>, db: CameraDb): CameraScan {
        // Only devices with at least one signal are kept, while deviceCount below still counts
        // every input device.
        val cameras = mutableListOf<DeviceClassification>()
        val findings = mutableListOf<CameraFinding>()
        for (dev in devices) {
            val cls = classifyDevice(dev, db)
            if (cls.isCamera) {
                cameras += cls
                findings += cameraFinding(cls)
            }
        }
        // Each kept device contributes exactly one finding, so cameraCount always equals the
        // number of findings.
        return CameraScan(
            deviceCount = devices.size,
            cameraCount = cameras.size,
            cameras = cameras,
            findings = findings,
        )
    }

    // ---- BLE (smart glasses / trackers) -------------------------------------

    /**
     * Match each BLE advertisement against the tracker signatures by
     * manufacturer company identifier plus a service UUID.
     */
    fun evaluateBleDevices(bleDevices: List<BleDevice>, db: CameraDb): BleScan {
        val trackers = mutableListOf<BleDetection>()
        val findings = mutableListOf<CameraFinding>()
        for (ble in bleDevices) {
            // A missing company ID becomes empty, and that can never match, because signatures
            // with an empty company ID are rejected below.
            val company = ble.companyId.orEmpty().trim().lowercase()
            val services = ble.serviceUuids.map { it.trim().lowercase() }
            // The first matching signature in database order is used. When none matches,
            // `continue` skips the advertisement, so it adds neither a detection nor a finding.
            val sig = db.bleTrackerSignatures.firstOrNull { signature ->
                val sigCompany = signature.companyId.trim().lowercase()
                val sigService = signature.serviceUuid.trim().lowercase()
                // Both sides are trimmed and lowercased before comparing, so a difference in case
                // or stray spaces in the catalogue does not block a match.
                sigCompany.isNotEmpty() && sigService.isNotEmpty() &&
                    company == sigCompany &&
                    services.any { matchesBluetoothUuid(it, sigService) }
            } ?: continue
            // A name that is blank or only whitespace is stored as null instead of an empty
            // string.
            val name = ble.name?.trim().orEmpty().ifEmpty { null }
            // The MAC wins over the address. With neither, the detection uses a fixed placeholder,
            // so several such devices share one label.
            val address = ble.mac ?: ble.address ?: "unknown-ble"
            trackers += BleDetection(
                mac = address,
                name = name,
                rssi = ble.rssi,
                kind = sig.kind,
                label = sig.label,
                signature = sig.key,
            )

            val evidence = buildString {
                append(sig.label)
                append(" at ")
                append(address)
                // The RSSI text with its caveat is added only when a reading exists.
                if (ble.rssi != null) append(" (RSSI ").append(ble.rssi).append(" dBm; RSSI does not prove distance or active recording)")
            }

            // Only the kind "smart_glasses" gets the glasses rule, and every other kind falls
            // through to the tracker rule.
            if (sig.kind == "smart_glasses") {
                findings += CameraFinding(
                    ruleId = "ble.smart_glasses_detected",
                    severity = "medium",
                    title = "Possible camera-capable smart glasses nearby (Bluetooth LE)",
                    detail = "A Bluetooth LE advertisement matching compatible smart-glasses hardware (company ID + service UUID) was observed nearby. A BLE beacon cannot prove distance, who is wearing the device, or whether any camera or microphone is recording.",
                    category = "ble",
                    evidence = evidence,
                )
            } else {
                findings += CameraFinding(
                    ruleId = "ble.tracker_detected",
                    severity = "medium",
                    title = "Possible Bluetooth tracker nearby",
                    detail = "A Bluetooth LE tracker advertisement (company ID + service UUID) was observed nearby. Check whether it belongs to someone present before inspecting bags or vehicles; RSSI does not prove distance.",
                    category = "ble",
                    evidence = evidence,
                )
            }
        }
        // bleDeviceCount counts all advertisements seen, and bleDetectionCount counts only the
        // matched ones.
        return BleScan(
            bleDeviceCount = bleDevices.size,
            bleDetectionCount = trackers.size,
            detections = trackers,
            findings = findings,
        )
    }

    /** Also accepts 16- or 32-bit short UUIDs expanded onto the Bluetooth base UUID. */
    internal fun matchesBluetoothUuid(observed: String, expected: String): Boolean {
        // The caller has already trimmed and lowercased both sides, so a full 128-bit UUID matches
        // by plain equality.
        if (observed == expected) return true
        // Only the expected value gets expanded. A short observed UUID compared against a full
        // expected one does not match.
        return when (expected.length) {
            // A 16-bit value like "180f" must appear as "0000180f-0000-1000-8000-00805f9b34fb".
            4 -> observed == "0000$expected-0000-1000-8000-00805f9b34fb"
            // A 32-bit value like "0000180f" fills the first group directly, with no zero padding.
            8 -> observed == "$expected-0000-1000-8000-00805f9b34fb"
            else -> false
        }
    }
}
