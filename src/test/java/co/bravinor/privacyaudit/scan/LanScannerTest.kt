package co.bravinor.privacyaudit.scan

import co.bravinor.privacyaudit.Host
import co.bravinor.privacyaudit.engine.LanDevice
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanScannerTest {

    @Test
    fun sweepOfTheWifiSubnetFindsALoopbackHostWithItsRtspPortAndBanner() {
        val context = RuntimeEnvironment.getApplication()
        Host.setWifiAddress(context, "127.0.0.2")
        // The socket binds only 127.0.0.30. Closing it when use ends makes accept throw, which
        // ends the loop.
        ServerSocket(8554, 5, InetAddress.getByName("127.0.0.30")).use { server ->
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    client.use {
                        // The server replies only after the scanner sends a request, so the banner
                        // comes from a real exchange.
                        if (it.getInputStream().read(ByteArray(512)) > 0) {
                            it.getOutputStream().write("RTSP/1.0 200 OK\r\nCSeq: 1\r\nServer: TestCam RTSP\r\n\r\n".toByteArray())
                        }
                    }
                }
            }
            val handed = mutableListOf<LanDevice>()
            // Additions to handed are synchronized because the callback may run on several
            // threads. Port 554 stays closed, so only 8554 should be reported.
            val devices = LanScanner(context).scan(setOf(554, 8554)) { synchronized(handed) { handed += it } }

            val host = devices.single { it.ip == "127.0.0.30" }
            assertEquals(listOf(8554), host.openPorts)
            assertTrue(host.rtspBanner, host.rtspBanner!!.startsWith("RTSP/1.0 200 OK") && "TestCam" in host.rtspBanner!!)
            assertTrue(handed.any { it.ip == "127.0.0.30" })
            assertTrue(devices.none { it.ip == "127.0.0.2" })
            assertEquals(devices.sortedBy { it.ip!!.substringAfterLast('.').toInt() }, devices)
        }
    }
}
