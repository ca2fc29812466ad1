package co.bravinor.privacyaudit

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.bravinor.privacyaudit.engine.Advisor
import co.bravinor.privacyaudit.engine.CameraDb
import co.bravinor.privacyaudit.engine.CameraEngine
import co.bravinor.privacyaudit.engine.LegalProfile
import co.bravinor.privacyaudit.engine.Phase2
import co.bravinor.privacyaudit.engine.Scoring
import co.bravinor.privacyaudit.scan.BleScanner
import co.bravinor.privacyaudit.scan.LanScanner
import co.bravinor.privacyaudit.ui.ContentInsets
import java.util.concurrent.atomic.AtomicInteger

/** The one screen, built in code: name, tagline, country, Run, the report and the signature. */
class MainActivity : Activity() {

    private lateinit var country: EditText
    private lateinit var run: Button
    private lateinit var report: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(text(getString(R.string.app_name), 26f, R.color.pa_gold))
        column.addView(text(getString(R.string.app_tagline), 15f, R.color.pa_muted))
        country = EditText(this).apply {
            hint = "Country (Spain, UK, Sierra Leone)"
            setTextColor(getColor(R.color.pa_text))
            setHintTextColor(getColor(R.color.pa_faint))
            setBackgroundColor(getColor(R.color.pa_surface))
        }
        column.addView(country)
        run = Button(this).apply {
            text = "Run audit"
            setTextColor(getColor(R.color.pa_bg_deep))
            setBackgroundColor(getColor(R.color.pa_gold))
            setOnClickListener { onRun() }
        }
        column.addView(run)
        report = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(report)
        column.addView(text(getString(R.string.brand_signature), 12f, R.color.pa_gold_dim))
        val scroll = ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.pa_bg))
            addView(column)
            setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                val p = ContentInsets.padded(bars.left, bars.top, bars.right, bars.bottom)
                view.setPadding(p[0], p[1], p[2], p[3])
                insets
            }
        }
        // The screen draws behind the system bars and pads itself for them.
        @Suppress("DEPRECATION")
        window.setDecorFitsSystemWindows(false)
        setContentView(scroll)
    }

    private fun onRun() {
        val permission = BleScanner.requiredRuntimePermission()
        if (permission != null && !BleScanner(this).hasScanPermission()) {
            requestPermissions(arrayOf(permission), REQUEST_SCAN)
        } else {
            audit()
        }
    }

    // The audit runs whatever the answer: without the permission the BLE sweep says so.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_SCAN) audit()
    }

    private fun audit() {
        run.isEnabled = false
        report.removeAllViews()
        val progress = text("Sweeping the Wi-Fi LAN…", 14f, R.color.pa_muted)
        report.addView(progress)
        val typed = country.text.toString()
        Thread {
            val lines = try {
                buildReport(typed) { n -> runOnUiThread { progress.text = "Sweeping the Wi-Fi LAN… $n devices so far" } }
            } catch (e: Exception) {
                listOf(Line("Audit failed: $e", R.color.band_critical))
            }
            runOnUiThread {
                report.removeAllViews()
                lines.forEach { report.addView(text(it.text, it.size, it.color)) }
                run.isEnabled = true
            }
        }.start()
    }

    private class Line(val text: String, val color: Int, val size: Float = 14f)

    private fun buildReport(typed: String, onCount: (Int) -> Unit): List<Line> {
        val db = CameraDb.fromStream(assets.open("camera_db.json"))
        val count = AtomicInteger()
        val devices = LanScanner(this).scan(db.cameraPorts) { onCount(count.incrementAndGet()) }
        val lan = CameraEngine.evaluateDevices(devices, db)
        val sweep = BleScanner(this).scan()
        val ble = CameraEngine.evaluateBleDevices(sweep.devices, db)
        val findings = lan.findings + ble.findings
        val posture = Scoring.score(findings.map { it.severity })
        val profile = if (LegalProfile.isSupported(typed)) {
            LegalProfile.fromStream(assets.open("legal/${LegalProfile.normaliseKey(typed)}.json"))
        } else {
            null
        }
        val steps = Advisor.advise(findings.map { Advisor.Finding(it.category, it.ruleId) }, profile, typed.trim())

        val lines = mutableListOf<Line>()
        lines += Line("Risk: ${posture.posture}/100 — ${posture.band}", BAND_COLORS[posture.band] ?: R.color.band_critical, 22f)
        lines += Line("Wi-Fi LAN: ${lan.deviceCount} devices, ${lan.cameraCount} camera/recorder", R.color.pa_text)
        for (d in devices) {
            val names = listOfNotNull(d.hostname, d.upnpModel).joinToString(", ")
            lines += Line("  ${d.ip}${if (names.isEmpty()) "" else " ($names)"} — open ports ${d.openPorts}", R.color.pa_muted)
        }
        lines += Line("Bluetooth LE: ${ble.bleDeviceCount} advertisements, ${ble.bleDetectionCount} matched", R.color.pa_text)
        if (sweep.status != BleScanner.Status.COMPLETED) {
            lines += Line("Bluetooth LE sweep did not complete: ${STATUS_TEXT[sweep.status]}", R.color.band_atrisk)
        }
        lines += Line("Findings", R.color.pa_gold, 18f)
        if (findings.isEmpty()) lines += Line("None.", R.color.pa_muted)
        for (f in findings) {
            lines += Line("[${f.severity.uppercase()}] ${f.title}", R.color.pa_gold_lt)
            lines += Line(f.detail, R.color.pa_text)
            lines += Line("Evidence: ${f.evidence}", R.color.pa_muted)
        }
        lines += Line("Next steps${profile?.let { " — ${it.jurisdiction}" } ?: ""}", R.color.pa_gold, 18f)
        steps.forEach { lines += Line("• $it", R.color.pa_text) }
        lines += Line("Limits", R.color.pa_gold, 18f)
        Phase2.notices().forEach { lines += Line("• $it", R.color.pa_muted) }
        return lines
    }

    private fun text(value: String, sizeSp: Float, color: Int) = TextView(this).apply {
        text = value
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTextColor(getColor(color))
        setPadding(0, 8, 0, 8)
    }

    companion object {
        private const val REQUEST_SCAN = 1
        private val BAND_COLORS = mapOf(
            "SECURE" to R.color.band_secure,
            "MONITOR" to R.color.band_monitor,
            "AT RISK" to R.color.band_atrisk,
            "CRITICAL" to R.color.band_critical,
        )
        private val STATUS_TEXT = mapOf(
            BleScanner.Status.PERMISSION_NOT_GRANTED to "Bluetooth scan permission not granted.",
            BleScanner.Status.BLUETOOTH_OFF to "Bluetooth is off.",
            BleScanner.Status.UNAVAILABLE to "Bluetooth LE scanning is unavailable on this device.",
        )
    }
}
