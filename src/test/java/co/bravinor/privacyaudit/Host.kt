package co.bravinor.privacyaudit

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The phone's part in tests and in the start driver: the host does this, never the app. */
object Host {

    /** The active network is Wi-Fi, with a loopback address, so only 127.0.0.0/24 is swept. */
    fun setWifiAddress(context: Context, address: String) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName(address), 24))
        })
    }

    fun setBluetooth(context: Context, on: Boolean, granted: Boolean) {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(on)
        val app = shadowOf(context.applicationContext as Application)
        if (granted) app.grantPermissions(Manifest.permission.BLUETOOTH_SCAN) else app.denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
    }

    /** Plays the radio: once the app registers its scan callback, hands it each advertisement line. */
    fun playRadio(context: Context, advertisements: List<String>) {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        // Each line: MAC RSSI advertisement-bytes-in-hex; '#' starts a comment. Parsed before the sweep starts.
        val results = advertisements.map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.map { line ->
            val (mac, rssi, hex) = line.split(Regex("\\s+"), limit = 3)
            val bytes = hex.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(bytes), rssi.toInt(), System.nanoTime())
        }
        thread(isDaemon = true) { handOn(adapter, results) }
    }

    private fun handOn(adapter: BluetoothAdapter, results: List<ScanResult>) {
        val deadline = System.currentTimeMillis() + 60_000
        var callbacks: Set<ScanCallback> = emptySet()
        while (callbacks.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            callbacks = adapter.bluetoothLeScanner?.let { shadowOf(it).scanCallbacks.toSet() }.orEmpty()
        }
        for (result in results) callbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Starts the stand-in camera from stubs/ and waits until its RTSP port answers. */
    fun startStandInCamera(): Process {
        val process = ProcessBuilder("python3", "stubs/lan_camera.py").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        repeat(100) {
            if (runCatching { Socket("127.0.0.20", 8554).close() }.isSuccess) return process
            Thread.sleep(100)
        }
        error("stand-in camera did not start")
    }

    /** Types the country, taps Run, answers a permission request as the person would, and waits for the report. */
    fun runAudit(activity: Activity, country: String, grantOnRequest: Boolean = false): String {
        views(activity).filterIsInstance<EditText>().first().setText(country)
        views(activity).filterIsInstance<Button>().first().performClick()
        shadowOf(activity).lastRequestedPermission?.let { request ->
            val answer = if (grantOnRequest) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
        }
        val deadline = System.currentTimeMillis() + 90_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val text = screenText(activity)
            if ("Risk: " in text || "Audit failed" in text) return text
            Thread.sleep(50)
        }
        error("no report")
    }

    fun views(activity: Activity): List<View> {
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } }.orEmpty())
        return walk(activity.window.decorView)
    }

    fun screenText(activity: Activity): String =
        views(activity).filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

    fun textView(activity: Activity, prefix: String): TextView =
        views(activity).filterIsInstance<TextView>().first { it.text.startsWith(prefix) }
}
