package co.bravinor.privacyaudit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ScrollView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start driver: launches MainActivity on Robolectric and does the phone's part alone (Wi-Fi
 * address, Bluetooth, the radio, typing, tapping Run), then prints the screen and saves its picture.
 * Options: -Dcountry=NAME, -Dads=FILE, -Dpermission=withheld, -Dbluetooth=off.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostRun {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val granted = System.getProperty("permission") != "withheld"
        Host.setWifiAddress(activity, "127.0.0.2")
        Host.setBluetooth(activity, on = System.getProperty("bluetooth") != "off", granted = granted)
        Host.playRadio(activity, File(System.getProperty("ads", "stubs/advertisements.txt")).readLines())
        println(Host.runAudit(activity, System.getProperty("country", "")))

        val content = Host.views(activity).filterIsInstance<ScrollView>().single().getChildAt(0)
        val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(activity.getColor(R.color.pa_bg)) }.also { content.draw(it) }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: target/screen.png")
    }
}

fun main() {
    val result = JUnitCore.runClasses(HostRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
