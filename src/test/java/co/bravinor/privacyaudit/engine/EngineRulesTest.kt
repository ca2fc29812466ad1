/*
 * Unit tests pin the engine's rules by feeding small inline inputs to static entry points and
 * asserting exact outputs. A CameraDb parsed from a JSON literal drives the camera and BLE
 * classification tests. Scoring, legal profiles, advice ordering, BLE advertisement splitting and
 * content insets are each checked directly. Each test method covers one rule group, so a failure
 * points to one area. The only shared state is the db field, built once per test instance, and
 * assertThrows passes only when its block throws the named exception type.
 */
package co.bravinor.privacyaudit.engine

import co.bravinor.privacyaudit.engine.CameraEngine.SIG_BANNER
import co.bravinor.privacyaudit.engine.CameraEngine.SIG_HOSTNAME
import co.bravinor.privacyaudit.engine.CameraEngine.SIG_MDNS
import co.bravinor.privacyaudit.engine.CameraEngine.SIG_OUI
import co.bravinor.privacyaudit.engine.CameraEngine.SIG_PRIVATE_PORT
import co.bravinor.privacyaudit.engine.CameraEngine.SIG_RTSP_PORT
import co.bravinor.privacyaudit.engine.CameraEngine.SIG_SSDP
import co.bravinor.privacyaudit.scan.BleScanner
import co.bravinor.privacyaudit.ui.ContentInsets
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, one group each. */
class EngineRulesTest {

    /**
     * Mixed-case OUI, marker and UUID values let the first test prove lowercasing. The blank
     * signature omits company_id and glasses sets kind and label, so both defaults and overrides
     * are exercised.
     */
    private val db = CameraDb.fromJson(
        """{"vendors": {"hik": {"label": "Hikvision", "ouis": ["44:19:B6"]}},
            "camera_ports": {"80": "", "88": "", "554": "", "8000": ""},
            "rtsp_banner_markers": ["Hikvision"],
            "mdns_camera_services": ["_rtsp._tcp"], "ssdp_camera_markers": ["onvif"],
            "ble_tracker_signatures": {
              "tag": {"company_id": "0x0075", "service_uuid": "FD5A"},
              "glasses": {"company_id": "0x058e", "service_uuid": "0000fd5f", "kind": "smart_glasses", "label": "Glasses"},
              "blank": {"service_uuid": "feed"}}}""",
    )

    @Test
    fun cameraDbLowercasesTablesReadsPortKeysAndDefaultsOptionalParts() {
        assertEquals(listOf("44:19:b6"), db.vendors.single().ouis)
        // Port keys of camera_ports come back as Ints, including 80 and 88, which the classifier
        // later ignores.
        assertEquals(setOf(80, 88, 554, 8000), db.cameraPorts)
        assertEquals(listOf("hikvision"), db.bannerMarkers)
        val tag = db.bleTrackerSignatures.first { it.key == "tag" }
        // A signature without kind or label gets "tracker" and the generic label, and its service
        // UUID is lowercased.
        assertEquals(BleTrackerSignature("tag", "0x0075", "fd5a", "tracker", "BLE surveillance/tracking device"), tag)
        assertEquals("", db.bleTrackerSignatures.first { it.key == "blank" }.companyId)
        // Leaving out the mDNS, SSDP and BLE sections yields empty collections, while dropping
        // vendors throws JSONException.
        val bare = CameraDb.fromJson("""{"vendors": {}, "camera_ports": {}, "rtsp_banner_markers": []}""")
        assertTrue(bare.mdnsCameraServices.isEmpty() && bare.ssdpCameraMarkers.isEmpty() && bare.bleTrackerSignatures.isEmpty())
        assertThrows<JSONException> { CameraDb.fromJson("""{"camera_ports": {}, "rtsp_banner_markers": []}""") }
    }

    @Test
    fun classifyDeviceVotesEachSignalOnceAndGradesConfidence() {
        // Port 554 is listed twice, yet only one RTSP vote is counted and ports come back
        // de-duplicated and sorted as [80, 554]. OUI plus RTSP port grades as confirmed and
        // resolves the vendor label.
        val confirmed = CameraEngine.classifyDevice(LanDevice(ip = "10.0.0.5", mac = "44-19-B6-11-22-33", openPorts = listOf(554, 554, 80)), db)
        assertEquals(listOf(SIG_OUI, SIG_RTSP_PORT), confirmed.signals)
        assertEquals("confirmed", confirmed.confidence)
        assertEquals("Hikvision", confirmed.vendor)
        assertEquals(listOf(80, 554), confirmed.openPorts)

        // 80 and 88 never vote, and a MAC without separators has no OUI.
        val none = CameraEngine.classifyDevice(LanDevice(mac = "4419b6112233", openPorts = listOf(80, 88)), db)
        assertFalse(none.isCamera)
        assertEquals("none", none.confidence)
        // A lone private-port hit on 8000, with no OUI, is only suspected.
        assertEquals("suspected", CameraEngine.classifyDevice(LanDevice(openPorts = listOf(8000)), db).confidence)

        // Each passive source adds one signal: the banner matches "hikvision" despite upper case,
        // the hostname votes, the mDNS service matches with a .local suffix, and the UPnP model
        // contains "onvif". Signals come back in the fixed order banner, hostname, mDNS, SSDP.
        val heard = LanDevice(
            hostname = "Front-NVR.local", rtspBanner = "RTSP/1.0 200 OK\r\nServer: HIKVISION",
            mdnsServices = listOf("_RTSP._tcp.local"), upnpModel = "ONVIF camera",
        )
        assertEquals(listOf(SIG_BANNER, SIG_HOSTNAME, SIG_MDNS, SIG_SSDP), CameraEngine.classifyDevice(heard, db).signals)
    }

    @Test
    fun cameraFindingSeverityFollowsConfidenceAndMulticastOnly() {
        // The inputs are a confirmed camera, an SSDP-only match, a private-port match with a MAC
        // but no IP, and a silent host that counts as a device but not as a camera.
        val scan = CameraEngine.evaluateDevices(
            listOf(
                LanDevice(ip = "10.0.0.5", mac = "44:19:b6:00:00:01", openPorts = listOf(554)),
                LanDevice(ip = "10.0.0.6", ssdpServer = "Linux ONVIF/2.0"),
                LanDevice(mac = "aa:bb:cc:00:00:01", openPorts = listOf(8000)),
                LanDevice(ip = "10.0.0.8"),
            ),
            db,
        )
        assertEquals(4, scan.deviceCount)
        assertEquals(3, scan.cameraCount)
        // Severity tracks confidence: confirmed gives high, the multicast-only device low and the
        // private-port device medium, with findings kept in input order.
        assertEquals(listOf("high", "low", "medium"), scan.findings.map { it.severity })
        assertEquals("Hikvision at 10.0.0.5 — $SIG_OUI, $SIG_RTSP_PORT", scan.findings[0].evidence)
        // Without a vendor the evidence says unknown vendor, and it falls back to the MAC when
        // there is no IP.
        assertEquals("unknown vendor at aa:bb:cc:00:00:01 — $SIG_PRIVATE_PORT", scan.findings[2].evidence)
    }

    @Test
    fun bleMatchingNeedsCompanyAndServiceAndSplitsGlassesFromTrackers() {
        // Expands a 16-bit short UUID into the full Bluetooth base UUID form.
        val full = { short: String -> "0000$short-0000-1000-8000-00805f9b34fb" }
        // Matching needs both company ID and service UUID: fd5b under a known company and feed
        // with an empty company are rejected, while upper-case UUIDs and company IDs still match.
        val scan = CameraEngine.evaluateBleDevices(
            listOf(
                BleDevice(mac = "AA:01", companyId = "0x0075", serviceUuids = listOf(full("fd5a").uppercase()), name = "  ", rssi = -60),
                BleDevice(address = "AA:02", companyId = "0x058E", serviceUuids = listOf(full("fd5f"))),
                BleDevice(companyId = "0x0075", serviceUuids = listOf(full("fd5b"))),
                BleDevice(companyId = "", serviceUuids = listOf(full("feed"))),
            ),
            db,
        )
        assertEquals(4, scan.bleDeviceCount)
        assertEquals(2, scan.bleDetectionCount)
        // The blank name becomes null, and the address is taken from mac.
        assertEquals(BleDetection("AA:01", null, -60, "tracker", "BLE surveillance/tracking device", "tag"), scan.detections[0])
        assertEquals(listOf("ble.tracker_detected", "ble.smart_glasses_detected"), scan.findings.map { it.ruleId })
        assertEquals("Glasses at AA:02", scan.findings[1].evidence)
        assertTrue(scan.findings[0].evidence.startsWith("BLE surveillance/tracking device at AA:01 (RSSI -60 dBm"))
        // Argument order matters here: with the short form first and the full UUID second, no
        // match is reported.
        assertFalse(CameraEngine.matchesBluetoothUuid("fd5a", full("fd5a")))
    }

    @Test
    fun advertisementsBecomeOneObservationPerSixteenBitCompany() {
        // Company IDs 76 and 117 become zero-padded lower-case hex. The repeated 76 collapses,
        // 0x10000 is dropped as wider than 16 bits, the 41-character service string is dropped,
        // and the trimmed address fills both address fields.
        val split = BleScanner.extractBleAdvertisement(" AA:BB ", "", -50, listOf(76, 0x10000, 76, 117), listOf("FD5A", "x".repeat(41)))
        assertEquals(listOf("0x004c", "0x0075"), split.map { it.companyId })
        assertEquals(BleDevice("AA:BB", "AA:BB", "0x004c", listOf("fd5a"), null, -50), split[0])
        // With no company IDs there is still exactly one observation, and its companyId is null.
        assertNull(BleScanner.extractBleAdvertisement(null, null, -50, emptyList(), emptyList()).single().companyId)
    }

    @Test
    fun scoringBandsClampAndCriticalPromotion() {
        // Two mediums take 100 to 84, so each costs 8. Four highs reach 40, so each costs 15. One
        // critical leaves 75 yet bands AT RISK, and two band CRITICAL at 50. Scores clamp at 0.
        // Severity names are case-sensitive, and unknown ones cost nothing.
        fun band(vararg s: String) = Scoring.score(s.toList())
        assertEquals(Scoring.Posture(100, "SECURE"), band())
        assertEquals(Scoring.Posture(84, "MONITOR"), band("medium", "medium"))
        assertEquals(Scoring.Posture(40, "AT RISK"), band("high", "high", "high", "high"))
        assertEquals(Scoring.Posture(75, "AT RISK"), band("critical"))
        assertEquals(Scoring.Posture(50, "CRITICAL"), band("critical", "critical"))
        assertEquals(Scoring.Posture(0, "CRITICAL"), band("critical", "critical", "critical", "critical", "high"))
        assertEquals(Scoring.Posture(100, "SECURE"), band("Critical", "unknown"))
    }

    @Test
    fun legalProfileKeysNormaliseAndParseWithDefaults() {
        // Keys are trimmed, lower-cased and have hyphens turned into underscores. isSupported
        // accepts upper-case input and rejects null.
        assertEquals("sierra_leone", LegalProfile.normaliseKey(" Sierra-Leone "))
        assertTrue(LegalProfile.isSupported("UK"))
        assertFalse(LegalProfile.isSupported(null))
        // Only profile_key and jurisdiction are required. Otherwise the number defaults to 0, the
        // flags to false and the texts to empty strings.
        assertEquals(
            LegalProfile("uk", "United Kingdom", 0, false, false, "", "", ""),
            LegalProfile.fromJson("""{"profile_key": "uk", "jurisdiction": "United Kingdom"}"""),
        )
        assertThrows<JSONException> { LegalProfile.fromJson("""{"profile_key": "uk"}""") }
    }

    @Test
    fun advisorOrdersWarningCameraNetworkBleAndPrivacySteps() {
        val profile = LegalProfile("spain", "Spain", 30, true, true, "Erase in a month.", "Hidden note.", "Call police.")
        val camera = Advisor.Finding("camera", "camera.detected")

        // With no profile, the first line names the unsupported key and lists the known ones. The
        // duplicate camera finding still gives one camera line, for three lines in all.
        val unknown = Advisor.advise(listOf(camera, camera), null, null)
        assertTrue(unknown[0].startsWith("No country profile for ''. Supported: spain, uk, sierra_leone."))
        assertTrue(unknown[1].startsWith("A camera/recorder was detected but the country is unknown"))
        assertEquals(3, unknown.size)

        // The camera note comes first and the signage step sits at index 2. Next come the open
        // Wi-Fi step, matched by rule ID despite its null category, then the tracker step, then
        // the retention line built from the day count and the profile text, and the privacy
        // contract last.
        val spain = Advisor.advise(listOf(camera, Advisor.Finding(null, "wifi.open"), Advisor.Finding("ble", "ble.tracker_detected")), profile, "es")
        assertEquals("[Spain] A camera/recorder was detected. Hidden note.", spain[0])
        assertTrue(spain[2].startsWith("[Spain] Lawful surveillance here requires visible signage"))
        assertTrue(spain[3].startsWith("This Wi-Fi is open"))
        assertTrue(spain[4].startsWith("Possible Bluetooth tracker signature nearby"))
        assertEquals("[Spain] Footage retention here is capped at ~30 days and data subjects have access/erasure rights. Erase in a month.", spain[5])
        assertTrue(spain.last().startsWith("Privacy contract:"))

        assertTrue(Advisor.advise(emptyList(), profile, "spain")[0].startsWith("No camera indicators were found"))
        // A finding with a null rule ID adds no step, and switching rightsOfAccess off adds none
        // either, so one line remains.
        assertEquals(1, Advisor.advise(listOf(Advisor.Finding(null, null)), profile, "spain").size)
        assertEquals(1, Advisor.advise(listOf(Advisor.Finding("wifi", null)), profile.copy(rightsOfAccess = false), "spain").size)
    }

    @Test
    fun contentInsetsClampNegativeInsetsBeforeAddingTheBase() {
        // The bottom inset of -5 clamps to 0 before its base is added. The result implies bases of
        // 44 on each side, 60 on top and 40 at the bottom.
        assertEquals(listOf(44, 84, 44, 40), ContentInsets.padded(0, 24, 0, -5).toList())
    }

    /**
     * Any other throwable is rethrown, and a block that completes normally fails with an
     * AssertionError.
     */
    private inline fun <reified T : Throwable> assertThrows(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            if (e is T) return
            throw e
        }
        throw AssertionError("expected ${T::class.simpleName}")
    }
}
