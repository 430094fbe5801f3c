/*
 * Robolectric tests of playback with the PC's page served by a PcPeer. The first checks that play
 * inside on the home screen opens PlayerActivity, asks which TV input to use, saves and tunes the
 * chosen one, and loads the PC's page into a WebView. The second checks that TvPage keeps a single
 * repeating check of /tv.json when started twice. Both count the peer's recorded requests and idle
 * the main looper by hand so posted work runs at points the test chooses.
 */
package app.fendavel.tv

import android.app.AlertDialog
import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    @Test
    fun playInsideAsksForTheInputRemembersAndTunesItAndLoadsThePage() {
        TvHost.install()
        // Two HDMI inputs give the chooser something to ask; the dialog lists their labels, not
        // their ids.
        TvHost.inputs = listOf(TvHost.hdmi("tv/.Hdmi/HW1", "HDMI 1"), TvHost.hdmi("tv/.Hdmi/HW2", "PS5"))
        val token = "ab".repeat(16)
        PcPeer(mutableMapOf("/tv.json" to (200 to "{\"areas\":[],\"overlays\":true}"), "/tv" to (200 to "<p>page</p>"))).use { pc ->
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            Prefs(app).connect(pc.address, token, "Desk")
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shown<Button>(home.window.decorView) { it.text == home.getString(R.string.play_inside_second) }.performClick()

            // MainActivity's started intent is replayed into a new PlayerActivity, since
            // Robolectric records started activities rather than launching them.
            val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            val chooser = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals(listOf("HDMI 1", "PS5"), (0 until chooser.listView.adapter.count).map { chooser.listView.adapter.getItem(it).toString() })
            // Index 1 picks PS5, so its id tv/.Hdmi/HW2 must be both saved and the only input
            // tuned.
            shadowOf(chooser).clickOnItem(1)
            assertEquals("tv/.Hdmi/HW2", Prefs(player).playInput)
            assertEquals(listOf("tv/.Hdmi/HW2"), TvHost.tuned)

            val web = shown<WebView>(player.window.decorView)
            // The page loads asynchronously, so the URL is polled for before it is asserted.
            until(200) { shadowOf(web).lastLoadedUrl == Pc.pageUrl(pc.address, token) }
            assertEquals(Pc.pageUrl(pc.address, token), shadowOf(web).lastLoadedUrl)
        }
    }

    @Test
    fun startingThePageAgainWhileACheckWaitsKeepsOneCheckLoop() {
        PcPeer(mutableMapOf("/tv.json" to (200 to "{\"areas\":[],\"overlays\":true}"), "/tv" to (200 to "<p>page</p>"))).use { pc ->
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            Prefs(app).connect(pc.address, "ab".repeat(16), "Desk")
            val page = TvPage(app, null, {}) {}
            page.start()
            ShadowLooper.idleMainLooper()
            // The first check's answer is not yet handled when the page starts again.
            page.start()
            // Three requests: one page load plus one check from each start.
            until { pc.asked.size == 3 } // the load and two checks
            // Sleeping, then running the main looper's tasks due within the next 10 seconds, lets
            // every pending check fire; exactly one more request means the two starts left one
            // loop, where two loops would add two.
            Thread.sleep(300)
            ShadowLooper.idleMainLooper()
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
            Thread.sleep(300)
            assertEquals(4, pc.asked.size)
            page.destroy()
        }
    }
}
