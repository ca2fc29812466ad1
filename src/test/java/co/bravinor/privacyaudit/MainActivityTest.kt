package co.bravinor.privacyaudit

import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import co.bravinor.privacyaudit.ui.ContentInsets
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 1-6, each through the launched MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private val ads = listOf(
        "C8:3A:35:10:20:30 -58 020106 03035AFD 05FF75000102",
        "D4:AB:CD:40:50:60 -64 020106 03035FFD 05FF8E050304",
    )

    @Test
    fun opensWithNameTaglineCountryRunAndSignaturePaddedForBars() {
        val text = Host.screenText(activity)
        for (id in listOf(R.string.app_name, R.string.app_tagline, R.string.brand_signature)) {
            assertTrue(activity.getString(id) in text)
        }
        assertEquals(1, Host.views(activity).filterIsInstance<EditText>().size)
        assertEquals("Run audit", Host.views(activity).filterIsInstance<Button>().single().text)
        val scroll = Host.views(activity).filterIsInstance<ScrollView>().single()
        assertEquals(ContentInsets.padded(0, 0, 0, 0).toList(), listOf(scroll.paddingLeft, scroll.paddingTop, scroll.paddingRight, scroll.paddingBottom))
    }

    @Test
    fun lanSweepReportsTheStandInCameraWithItsSignals() {
        Host.setWifiAddress(activity, "127.0.0.2")
        val report = Host.runAudit(activity, "")
        assertTrue(report, "Camera / recorder confirmed on this network" in report)
        assertTrue(report, "127.0.0.20 (hikvision-cam.local, DS-2CD2043 Network Camera) — open ports [8554]" in report)
        val evidence = report.lines().single { it.startsWith("Evidence:") && "127.0.0.20" in it }
        assertTrue(evidence, "RTSP video-stream port" in evidence && "RTSP / camera banner" in evidence)
        assertTrue(evidence, "hostname looks like" in evidence && "mDNS" in evidence && "UPnP / SSDP" in evidence)
    }

    @Test
    fun bleSweepReportsTrackerAndGlassesOrSaysWhyItDidNot() {
        Host.setBluetooth(activity, on = true, granted = true)
        Host.playRadio(activity, ads)
        val report = Host.runAudit(activity, "")
        assertTrue(report, "Possible Bluetooth tracker nearby" in report)
        assertTrue(report, "Possible camera-capable smart glasses nearby (Bluetooth LE)" in report)

        val withheld = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.setBluetooth(withheld, on = true, granted = false)
        val denied = Host.runAudit(withheld, "", grantOnRequest = false)
        assertTrue(denied, "Bluetooth LE sweep did not complete: Bluetooth scan permission not granted." in denied)
    }

    @Test
    fun riskBandIsShownInTheBandsColour() {
        Host.setBluetooth(activity, on = true, granted = true)
        Host.playRadio(activity, ads)
        Host.runAudit(activity, "")
        val band = Host.textView(activity, "Risk: ")
        assertEquals("Risk: 84/100 — MONITOR", band.text)
        assertEquals(activity.getColor(R.color.band_monitor), band.currentTextColor)
    }

    @Test
    fun countryGetsItsStepsAndAnUnsupportedOneTheMostProtectiveWarning() {
        Host.setWifiAddress(activity, "127.0.0.2")
        val spain = Host.runAudit(activity, " spain ")
        assertTrue(spain, "[Spain] A camera/recorder was detected. Covert recording" in spain)
        assertTrue(spain, "[Spain] Lawful surveillance here requires visible signage" in spain)

        val unknown = Host.runAudit(activity, "Atlantis")
        assertTrue(unknown, "No country profile for 'Atlantis'. Supported: spain, uk, sierra_leone." in unknown)
        assertTrue(unknown, "the country is unknown" in unknown)
    }

    @Test
    fun everyReportShowsThePhase2Limits() {
        val report = Host.runAudit(activity, "uk")
        assertTrue(report, report.contains("PHASE-2 (not implemented): this Android app has no visual lens"))
        assertTrue(report, report.contains("PHASE-2 (not implemented): this Android app has no SDR driver"))
    }

    companion object {
        private var camera: Process? = null

        @BeforeClass @JvmStatic
        fun startCamera() {
            camera = Host.startStandInCamera()
        }

        @AfterClass @JvmStatic
        fun stopCamera() {
            camera?.destroy()
        }
    }
}
