package app.fendavel.tv

import android.app.Activity
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdbTest {

    private var adbd: Process? = null

    @After
    fun end() {
        adbd?.destroy()
        adbd?.waitFor()
    }

    @Test
    fun allowWithAdbOnGrantsThroughTheTvsAdbd() {
        adbd = TvHost.adbd(allow = true)
        val home = allow(adbOn = true)
        assertEquals(home.getString(R.string.self_ok), answer(home))
        assertTrue(views(home.window.decorView).none { it is TextView && it.isShown && it.text == home.getString(R.string.permission_needed) })
    }

    @Test
    fun allowWithAdbOffShowsTheSteps() {
        val home = allow(adbOn = false)
        assertEquals(home.getString(R.string.self_steps, home.getString(R.string.self_dev_closed)), answer(home))
    }

    @Test
    fun allowShowsRefusedWhenNothingListensAndDeniedWhenTheKeyIsRefused() {
        val home = allow(adbOn = true)
        assertEquals(home.getString(R.string.self_refused, "adb shell appops set app.fendavel.tv SYSTEM_ALERT_WINDOW allow"), answer(home))
        adbd = TvHost.adbd(allow = false)
        // Without this, the refused dialog would stay the latest showing one, and answer() would
        // return its message at once instead of waiting for the second press's result.
        ShadowDialog.getLatestDialog().dismiss()
        shown<Button>(home.window.decorView) { it.text == home.getString(R.string.allow) }.performClick()
        assertEquals(home.getString(R.string.self_denied), answer(home))
    }

    /** A paired home screen without the overlay permission, its allow button pressed. */
    private fun allow(adbOn: Boolean): Activity {
        val app = RuntimeEnvironment.getApplication()
        Settings.Global.putInt(app.contentResolver, "adb_enabled", if (adbOn) 1 else 0)
        Prefs(app).connect("10.77.0.2:8790", "0f".repeat(16), "Desk")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shown<Button>(home.window.decorView) { it.text == home.getString(R.string.allow) }.performClick()
        return home
    }

    /** The message of the dialog that the grant ends in, once the wait dialog has gone. */
    private fun answer(home: Activity): String {
        val wait = home.getString(R.string.self_wait)
        fun message() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()
        // message() is null while no dialog shows; 300 tries at 20 ms give about six seconds.
        until(300) { message().let { it != null && it != wait } }
        return message()!!
    }
}
