/*
 * Runs the pairing from both ends: the home screen starts PairService, the test starts that
 * service and reads the six-digit code on screen. It then posts that code to PairServer as the PC
 * would, expects 200, and checks that the pairing was stored and the service stopped itself.
 */
package app.fendavel.tv

import android.widget.TextView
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
        // Ends the service that the test started, if it got that far.
        service?.onDestroy()
    }

    @Test
    fun homeScreenShowsTheCodeThatPairServerAnswersTo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(activity).nextStartedService
        service = Robolectric.buildService(PairService::class.java, started).create().startCommand(0, 1).get()
        ShadowLooper.idleMainLooper(1_000, java.util.concurrent.TimeUnit.MILLISECONDS)

        // The code shows as two groups of three digits, such as "123 456", and is sent with the
        // space removed, as "123456".
        val shown = shown<TextView>(activity.window.decorView) { it.text.matches(Regex("\\d{3} \\d{3}")) }.text.toString()
        assertEquals(200, pairRequest("{\"code\":\"${shown.replace(" ", "")}\",\"pc\":\"10.77.0.2:8790\",\"token\":\"${"a".repeat(32)}\",\"pc_name\":\"Desk\"}"))
        // The server thread posts the pairing to the main thread after it has answered.
        until(100) { Prefs(activity).connected }
        assertTrue(Prefs(activity).connected)
        assertEquals("Desk", Prefs(activity).pcName)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
