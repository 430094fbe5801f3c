/*
 * Keeps a PairServer listening while the TV is not yet paired, and mirrors its current code into
 * the companion code for the screen. Each start goes to the foreground, stops at once if Prefs
 * already shows a connection and creates the server only once. The start's action then cancels or
 * arms a ten-minute stop timer. A successful pairing is moved to the main thread, where it is
 * saved, the overlay is started when drawing is allowed, and this service stops; onDestroy closes
 * the server and empties the code.
 */
package app.fendavel.tv

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Foreground service that runs a [PairServer] until the TV is paired,
 * publishing the current code for the screen.
 */
class PairService : Service(), PairServer.Listener {

    /**
     * Non-null from the first start until onDestroy; later starts reuse it.
     */
    private var server: PairServer? = null
    private val main = Handler(Looper.getMainLooper())

    /** Stops the service once a linger start has run its time. */
    private val end = Runnable { stopSelf() }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Foreground first on every start, before the connected check may stop the service.
        Compat.foreground(
            this,
            2,
            CHANNEL,
            getString(R.string.pair_channel),
            getString(R.string.app_name),
            getString(R.string.pair_notify),
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                Compat.immutable,
            ),
        )

        // Already paired: nothing to listen for.
        if (Prefs(this).connected) {
            stopSelf()
            return START_NOT_STICKY
        }

        if (server == null) {
            // start publishes the first code through onCode, then binds the port.
            server = PairServer(this, this).also { it.start() }
        }

        // A plain start runs until stopped; a linger start stops after LINGER_MS.
        main.removeCallbacks(end)
        // Because end was removed just above, a plain start after a linger start cancels the
        // timer, and a repeat linger start restarts the 600,000 ms from now.
        if (intent?.action == ACTION_LINGER) {
            main.postDelayed(end, LINGER_MS)
        }
        // If the process is killed, the service is not recreated until something starts it again.
        return START_NOT_STICKY
    }

    override fun onCode(code: String) {
        // Called on the thread that called start or on the server thread; the field is volatile.
        PairService.code = code
    }

    override fun onConnected(pc: String, token: String, pcName: String) {
        // Off the listening thread.
        main.post {
            // Saved before the overlay is started, since OverlayService stops itself unless Prefs
            // reports connected.
            Prefs(this).connect(pc, token, pcName)
            // Readers see UNREACHABLE until the new page reports a state.
            OverlayService.state = Pc.State.UNREACHABLE
            if (Compat.canDrawOverlays(this)) OverlayService.start(this)
            // Stopping closes the server in onDestroy, which ends pairing.
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Drops any pending stop timer and any queued connection handler.
        main.removeCallbacksAndMessages(null)
        server?.stop()
        server = null
        // An empty code marks that pairing is not running.
        code = ""
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "pairing"

        /** How long a linger start keeps pairing open. */
        const val LINGER_MS = 10 * 60 * 1000L

        private const val ACTION_LINGER = "app.fendavel.tv.LINGER"

        /** The current pairing code, empty while not pairing. */
        @Volatile
        var code: String = ""

        fun start(c: Context) {
            Compat.startForegroundService(c, Intent(c, PairService::class.java))
        }

        fun linger(c: Context) {
            Compat.startForegroundService(c, Intent(c, PairService::class.java).setAction(ACTION_LINGER))
        }

        fun stop(c: Context) {
            c.stopService(Intent(c, PairService::class.java))
        }
    }
}
