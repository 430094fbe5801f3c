/*
 * Robolectric tests of the update flow against a server process that TvHost.updates starts over a
 * scratch directory. In that directory, tv.json offers version 1.0.12 with a SHA-256 digest,
 * min.json can demand a minimum version, and the APK is 70,000 generated bytes. Before each test,
 * Updater's static available, state and lastTry are reset and the process is started; after each
 * test it is destroyed and awaited. offered opens the home screen, waits for the update button and
 * presses it. Each test then follows one outcome: the install confirmation, a failed digest, or
 * the forced-update dialog.
 */
package app.fendavel.tv

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UpdateTest {


    /**
     * JUnit builds a new instance per test, so the directory is wiped and recreated before every
     * test.
     */
    private val dir = File("target/updates-test").apply { deleteRecursively(); mkdirs() }
    /**
     * toByte wraps each index into a byte, so the content and therefore its digest are the same
     * every run.
     */
    private val apk = File(dir, "tv-1.0.12.apk").apply { writeBytes(ByteArray(70_000) { it.toByte() }) }
    private lateinit var servers: Process

    @Before
    fun start() {
        // Updater's gates live as long as the process; each test starts as a fresh app would.
        Updater.available = null
        Updater.state = Updater.State.IDLE
        // Private, so it is set by reflection; zero makes it look as if no try has happened yet.
        ReflectionHelpers.setStaticField(Updater::class.java, "lastTry", 0L)
        servers = TvHost.updates(dir)
    }

    @After
    fun end() {
        servers.destroy()
        // Waiting for the process to exit keeps it from overlapping the next test's servers.
        servers.waitFor()
    }

    @Test
    fun updateDownloadsVerifiesAndReachesUpdateReceiver() {
        val home = offered(sha256(apk.readBytes()))
        // With a matching digest, the test waits until the installer answers
        // STATUS_PENDING_USER_ACTION, then expects a CONFIRM_INSTALL activity started with
        // FLAG_ACTIVITY_NEW_TASK.
        until { TvHost.installerAnswers(home, PackageInstaller.STATUS_PENDING_USER_ACTION) }
        ShadowLooper.idleMainLooper()
        val confirm = shadowOf(home.application).nextStartedActivity
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.action)
        assertTrue(confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun wrongDigestEndsFailed() {
        // Sixty-four zeros have the length of a hex SHA-256 but cannot match the APK, so
        // verification must end in FAILED.
        val home = offered("0".repeat(64))
        until { Updater.state == Updater.State.FAILED }
        ShadowLooper.idleMainLooper()
        // substring(3) drops a three-character prefix the button shows before its text.
        assertEquals(home.getString(R.string.update_failed), update(home).text.substring(3))
    }

    @Test
    fun minimumAboveThisVersionShowsTheForcedUpdate() {
        // The minimum is set to 1.0.12, and the test expects that to be above the running version,
        // so a dialog showing msg must appear.
        File(dir, "min.json").writeText("{\"tv\":\"1.0.12\",\"msg\":\"نسخهٔ تازه لازم است\"}")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val forced = ShadowDialog.getLatestDialog()
        assertTrue(views(forced.window!!.decorView).any { it is TextView && it.text == "نسخهٔ تازه لازم است" })
    }

    /** The home screen once it offers 1.0.12 with [sha], its update button pressed. */
    private fun offered(sha: String): Activity {
        // Written before MainActivity starts, so its first check already sees 1.0.12.
        File(dir, "tv.json").writeText("{\"version\":\"1.0.12\",\"url\":\"https://app.primary.example/dl/${apk.name}\",\"sha256\":\"$sha\"}")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { update(home).isShown }
        assertEquals(home.getString(R.string.update_available, "1.0.12"), update(home).text.substring(3))
        update(home).performClick()
        return home
    }

    private fun update(home: Activity) =
        views(home.window.decorView).filterIsInstance<Button>().first { it.text.contains("1.0.12") || it.text.contains(home.getString(R.string.update_failed)) }


    /**
     * Lower-case hex, two digits per byte, 64 characters in all, the same form tv.json carries.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
