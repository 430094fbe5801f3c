/*
 * Plays the game inside the app: the TV's HDMI passthrough input fills the screen in a TvView and
 * the PC's page lies over it in a TvPage, as the overlay would lay it over other apps. The input is
 * the remembered Prefs.playInput while it is still listed, else the only one, else the one picked
 * in a chooser, which is remembered. no_picture shows while the TvView reports no video. Back
 * leaves only when pressed twice within BACK_MS.
 */
package app.fendavel.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.media.tv.TvContract
import android.media.tv.TvView
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.view.isVisible

/**
 * Full-screen HDMI picture with the PC's page over it.
 */
class PlayerActivity : Activity() {

    private lateinit var tv: TvView
    private lateinit var page: TvPage
    /**
     * Elapsed time of the last back press; a second one within BACK_MS leaves.
     */
    private var backAt = 0L

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        val root = FrameLayout(this)
        tv = TvView(this)
        val noPicture = Look.text(this, getString(R.string.no_picture), 22f, 500, Look.TEXT)
        tv.setCallback(object : TvView.TvInputCallback() {
            override fun onVideoAvailable(inputId: String) { noPicture.isVisible = false }
            override fun onVideoUnavailable(inputId: String, reason: Int) { noPicture.isVisible = true }
        })
        // Removing the pairing from the PC ends the game here, as it ends the overlay.
        page = TvPage(this, null, {}) {
            Prefs(this).disconnect()
            finish()
        }
        root.addView(tv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(noPicture, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        root.addView(page, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
        choose()
    }

    /** Tunes the remembered input, the only one, or the one picked from a chooser. */
    private fun choose() {
        val prefs = Prefs(this)
        val inputs = Inputs.passthrough(this)
        val known = inputs.firstOrNull { it.id == prefs.playInput }
        when {
            known != null -> tune(known.id)
            inputs.size == 1 -> tune(inputs[0].id)
            inputs.isNotEmpty() -> AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(R.string.hdmi_input)
                .setItems(inputs.map { it.label }.toTypedArray()) { _, which ->
                    prefs.playInput = inputs[which].id
                    tune(inputs[which].id)
                }.show()
        }
    }

    private fun tune(id: String) = tv.tune(id, TvContract.buildChannelUriForPassthroughInput(id))

    override fun onResume() {
        super.onResume()
        page.start()
    }

    override fun onPause() {
        page.stop()
        super.onPause()
    }

    override fun onDestroy() {
        page.destroy()
        tv.reset()
        super.onDestroy()
    }

    override fun onKeyDown(code: Int, e: KeyEvent): Boolean {
        if (code != KeyEvent.KEYCODE_BACK) return super.onKeyDown(code, e)
        val now = SystemClock.elapsedRealtime()
        if (backAt != 0L && now - backAt < BACK_MS) finish()
        else Toast.makeText(this, R.string.back_again, Toast.LENGTH_SHORT).show()
        backAt = now
        return true
    }

    private companion object {
        const val BACK_MS = 2000L
    }
}
