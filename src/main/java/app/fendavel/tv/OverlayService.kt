/*
 * Keeps a full-screen translucent TvPage window over other apps, but only while Prefs says the TV
 * is connected and overlay drawing is allowed; otherwise the service stops itself. Each start
 * posts the foreground notification, adds the page once, starts it and restarts a main-thread
 * poll. That poll hides or shows the page according to the current input source. onDestroy removes
 * the window and resets the companion fields running and state, which other code reads.
 */
package app.fendavel.tv

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.WindowManager

/**
 * Foreground service that lays a [TvPage] over other apps while the TV is paired
 * with a PC and drawing overlays is allowed.
 */
class OverlayService : Service() {

    private lateinit var windows: WindowManager
    /**
     * Non-null exactly while the page window is added; the poll and onDestroy both key off it.
     */
    private var page: TvPage? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Shows the page only while [Inputs] reports the chosen input as showing.
     * Rechecks every [INPUT_MS] until the page is gone.
     */
    private val watchInput = object : Runnable {
        override fun run() {
            // Returning without reposting ends the poll once onDestroy has cleared the page.
            val view = page ?: return
            // Prefs is read fresh on every tick, so a changed showOn choice takes effect within
            // one INPUT_MS period of 400 ms.
            val showing = Inputs.showing(contentResolver, Prefs(this@OverlayService).showOn)
            val visibility = if (showing) View.VISIBLE else View.INVISIBLE
            // INVISIBLE hides the page but keeps its window attached; the check skips setting a
            // value that has not changed.
            if (view.visibility != visibility) view.visibility = visibility
            main.postDelayed(this, INPUT_MS)
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        windows = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Goes to the foreground on every start, ahead of the checks that may stop the service at
        // once.
        Compat.foreground(
            this, 1, CHANNEL,
            getString(R.string.notify_channel), getString(R.string.app_name),
            getString(R.string.notify_text),
            PendingIntent.getActivity(
                this, 0, Intent(this, MainActivity::class.java),
                Compat.immutable,
            ),
        )

        if (!Prefs(this).connected || !Compat.canDrawOverlays(this)) {
            // No PC to talk to, or no permission to draw. Nothing to do.
            stopSelf()
            return START_NOT_STICKY
        }

        // Repeat starts reuse the attached page; only the first start adds a window.
        if (page == null) {
            // The first callback copies each state the page reports into the companion state. The
            // second clears the pairing in Prefs and ends this service, whose onDestroy then
            // removes the page.
            val view = TvPage(this, NOTE_FOR_MS, { state = it }) {
                Prefs(this).disconnect()
                stopSelf()
            }
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Compat.overlayWindowType,
                Compat.overlayWindowFlags,
                PixelFormat.TRANSLUCENT,
            )
            windows.addView(view, lp)
            page = view
            running = true
        }
        page?.start()

        // Show or hide the page according to the current input.
        main.removeCallbacks(watchInput)
        // Removing the pending run just above keeps a single poll chain, so repeated starts do not
        // multiply the checks.
        main.post(watchInput)

        // The system may recreate a sticky service after killing it; the recreated start repeats
        // the same checks, since the intent is never read.
        return START_STICKY
    }

    override fun onDestroy() {
        // Clears pending polls first, so none runs against a removed window.
        main.removeCallbacksAndMessages(null)
        page?.let { view ->
            try {
                // removeView throws IllegalArgumentException when the view is not attached; that
                // case is ignored so destroy and the resets still run.
                windows.removeView(view)
            } catch (_: IllegalArgumentException) {
            }
            view.destroy()
        }
        page = null
        running = false
        state = Pc.State.UNREACHABLE
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "overlay"

        /** How often the input source is checked, a few times a second. */
        private const val INPUT_MS = 400L

        /** Duration handed to the page, in milliseconds. */
        private const val NOTE_FOR_MS = 10 * 60 * 1000L

        /** Whether the overlay page is attached. */
        @Volatile
        var running = false

        /** Last state reported by the page. */
        @Volatile
        var state = Pc.State.UNREACHABLE

        fun start(c: Context) {
            Compat.startForegroundService(c, Intent(c, OverlayService::class.java))
        }

        fun stop(c: Context) {
            c.stopService(Intent(c, OverlayService::class.java))
        }
    }
}
