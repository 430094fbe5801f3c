package app.fendavel.tv

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PairingTest {

    private var service: PairService? = null

    @After
    fun end() {
        service?.onDestroy()
    }

    @Test
    fun homeScreenShowsTheCodeThatPairServerAnswersTo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(activity).nextStartedService
        service = Robolectric.buildService(PairService::class.java, started).create().startCommand(0, 1).get()
        ShadowLooper.idleMainLooper(1_000, java.util.concurrent.TimeUnit.MILLISECONDS)

        val shown = texts(activity.window.decorView).single { it.matches(Regex("\\d{3} \\d{3}")) }
        assertEquals(403, post("{\"code\":\"${wrong(shown)}\",\"pc\":\"10.77.0.2:8790\",\"token\":\"${"a".repeat(32)}\"}"))
        assertEquals(200, post("{\"code\":\"${shown.replace(" ", "")}\",\"pc\":\"10.77.0.2:8790\",\"token\":\"${"a".repeat(32)}\",\"pc_name\":\"Desk\"}"))
        // The server thread posts the pairing to the main thread after it has answered.
        repeat(100) { if (!Prefs(activity).connected) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        assertTrue(Prefs(activity).connected)
        assertEquals("Desk", Prefs(activity).pcName)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    private fun wrong(shown: String) = shown.replace(" ", "").map { '0' + (it - '0' + 1) % 10 }.joinToString("")

    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun post(body: String): Int {
        val c = URL("http://127.0.0.1:${PairServer.PORT}/vit-tv/pair").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("X-Vit", "1")
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.responseCode.also { c.disconnect() }
    }
}
