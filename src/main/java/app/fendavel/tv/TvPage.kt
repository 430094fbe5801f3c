/*
 * Shows the PC's page full-screen in a WebView, with two notes stacked at the top-end corner over
 * it. start() sets the page URL and arms two loops on the main handler: a check loop that asks the
 * PC for its state, and a once-a-second tick that decides which notes show. Loading, checking and
 * searching for the PC run on plain threads, and each posts its answer back to the main thread.
 * The answer is dropped if url changed meanwhile. The timestamp fields are written by the main
 * thread and by the page's JavaScript bridge, and read by the note tick. Call start() first,
 * stop() to blank the page, and destroy() last.
 */
package app.fendavel.tv

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible

/**
 * The PC's page in a WebView for the TV to show. The PC is checked in the
 * background; notes appear when the source goes quiet or when the WebView
 * is too old to run the page.
 */
class TvPage(
    ctx: Context,
    private val noteFor: Long?,
    private val onState: (Pc.State) -> Unit,
    private val onRemoved: () -> Unit,
) : FrameLayout(ctx) {

    /**
     * Every loop, retry and thread answer is posted here, so removing all callbacks on this
     * handler disarms the whole page.
     */
    private val main = Handler(Looper.getMainLooper())
    private val prefs = Prefs(ctx)
    /**
     * Read once, at construction.
     */
    private val oldWebView = Compat.webView(ctx).tooOld
    private val web: WebView
    private val waitingNote: TextView
    private val oldNote: TextView

    /**
     * The URL being shown; null means stopped, and background answers check it before acting.
     */
    private var url: String? = null
    /**
     * Consecutive UNREACHABLE answers; any other state resets it to zero.
     */
    private var unreach = 0
    /**
     * Keeps at most one findPc thread running.
     */
    private var finding = false
    /**
     * Counts start() calls; an answer to a check made before the latest start() is dropped, so a
     * single check loop runs.
     */
    private var checks = 0

    /** When the page was last known to be alive: the load check, or the
     *  page itself through the bridge. */
    @Volatile private var aliveAt = 0L

    /** The page spoke on the bridge since its last reload. */
    @Volatile private var pinged = false

    /** When the PC was last heard from, by the checks or the page. */
    @Volatile private var heardAt = 0L
    /**
     * Set once heardAt has a real value, so its initial zero never makes the quiet note appear.
     */
    @Volatile private var heard = false

    /** The page has run at least once. */
    @Volatile private var ran = false

    /** The page has spoken on the bridge. */
    @Volatile private var talks = false

    /**
     * Elapsed time of the first start() since construction or stop(); zero means not started.
     */
    private var startedAt = 0L

    init {
        web = page(ctx)
        addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.END }
        waitingNote = note(ctx, ctx.getString(R.string.waiting_source)).apply {
            textSize = 11f; alpha = 0.8f
            setPadding(Look.dp(ctx, 10f), Look.dp(ctx, 5f), Look.dp(ctx, 10f), Look.dp(ctx, 5f))
            compoundDrawablePadding = Look.dp(ctx, 8f)
        }
        oldNote = note(ctx, ctx.getString(R.string.webview_old) + "\n" + ctx.getString(R.string.webview_how))
        col.addView(waitingNote)
        col.addView(oldNote, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = Look.dp(ctx, 10f) })
        addView(col, LayoutParams(Look.dp(ctx, 440f), LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END)
            .apply { topMargin = Look.dp(ctx, 28f); marginEnd = Look.dp(ctx, 36f) })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun page(ctx: Context) = WebView(ctx).apply {
        setBackgroundColor(Color.TRANSPARENT)
        // It renders the PC's page and takes no input.
        isFocusable = false
        isFocusableInTouchMode = false
        // Returning true consumes every touch.
        setOnTouchListener { _, _ -> true }
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE // the page is the live feed; never a stale one
            // The page sets its own text sizes.
            textZoom = 100
            // A minimum of 1 keeps the WebView from enlarging the page's small text.
            minimumFontSize = 1
            minimumLogicalFontSize = 1
        }
        webViewClient = object : WebViewClient() {
            // Only main-frame failures count; a failed subresource leaves the page up.
            override fun onReceivedError(
                view: WebView, req: WebResourceRequest, error: WebResourceError
            ) { if (req.isForMainFrame) failed() }

            override fun onReceivedHttpError(
                view: WebView, req: WebResourceRequest, res: WebResourceResponse
            ) { if (req.isForMainFrame) failed() }

            // Stay on the page being shown.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest) =
                req.url.toString() != this@TvPage.url
        }
        // The page calls this to say it is alive.
        addJavascriptInterface(object {
            // Bridge calls arrive off the main thread, which is why the fields written here are
            // @Volatile.
            @JavascriptInterface fun alive() {
                val now = SystemClock.elapsedRealtime()
                aliveAt = now; pinged = true
                // The first run on an old engine clears the failure flag that notesTick may have
                // stored.
                if (!ran && oldWebView) prefs.oldEngineFails = false
                ran = true
                talks = true; heardAt = now; heard = true
            }
        }, "VITTV")
    }

    private fun note(ctx: Context, text: String): TextView = Look.text(ctx, text, 15f, 400, Look.TEXT)
        .apply {
            background = Look.card(ctx)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setPadding(Look.dp(ctx, 18f), Look.dp(ctx, 10f), Look.dp(ctx, 18f), Look.dp(ctx, 10f))
            setCompoundDrawablesRelativeWithIntrinsicBounds(Look.dot(ctx, Look.WARN), null, null, null)
            compoundDrawablePadding = Look.dp(ctx, 12f)
            isVisible = false
        }

    /** Point the page at the stored PC. Blank setup shows nothing. */
    fun start() {
        // Only the first start since stop records the time, so repeated starts do not restart the
        // old-WebView grace.
        if (startedAt == 0L) startedAt = SystemClock.elapsedRealtime()
        // With no stored PC, nothing loads and neither loop is armed.
        if (prefs.pc.isEmpty()) return
        show(Pc.pageUrl(prefs.pc, prefs.token))
        // Removing before posting, and counting the start so that a check still waiting for the
        // PC drops its answer, keeps a single check loop and a single tick when start() is called
        // again.
        checks++; main.removeCallbacks(check); main.post(check)
        main.removeCallbacks(notesTick); main.post(notesTick)
    }

    /** Stops checks and notes and blanks the page. */
    fun stop() {
        // A null token clears check, retry and notesTick alike. Answers posted later by running
        // threads find url null and stop there.
        main.removeCallbacksAndMessages(null)
        url = null
        web.loadUrl("about:blank")
        waitingNote.isVisible = false
        oldNote.isVisible = false
        startedAt = 0L
    }

    /** Final teardown: nothing stays armed, and the WebView is destroyed. */
    fun destroy() { main.removeCallbacksAndMessages(null); url = null; web.destroy() }

    private fun show(pageUrl: String) {
        // The same URL is not reloaded, so repeated starts leave a live page alone.
        if (pageUrl == url) return
        url = pageUrl
        load()
    }

    private val retry = Runnable { load() }

    /** The PC has to answer before the WebView is pointed at its page;
     *  otherwise the load counts as failed and is retried later. */
    private fun load() {
        // Drops any pending retry, so a direct load and a retry never both run.
        main.removeCallbacks(retry)
        val pageUrl = url ?: return
        // The address and token are read on the main thread, before the worker starts.
        val pc = prefs.pc; val token = prefs.token
        Thread {
            val state = Pc.ask(pc, token, 2000, 4000)
            main.post {
                if (pageUrl != url) return@post // checked page was replaced in the meantime
                if (state == Pc.State.OK || state == Pc.State.OVERLAYS_OFF) {
                    val now = SystemClock.elapsedRealtime()
                    // A successful load counts as alive, so the quiet timer in check() starts
                    // afresh.
                    aliveAt = now; heardAt = now; heard = true
                    web.loadUrl(pageUrl)
                } else failed()
            }
        }.start()
    }

    private fun failed() {
        // Once stopped, errors are ignored and no retry is armed.
        if (url == null) return
        web.loadUrl("about:blank")
        // The retry goes through load() again, which asks the PC before pointing the WebView at
        // it.
        main.removeCallbacks(retry); main.postDelayed(retry, RETRY_MS)
    }

    private val check = Runnable { check() }

    /** Asks the PC for its state, reloads a page that went quiet behind a
     *  live PC and looks for the PC elsewhere when it stays unreachable. */
    private fun check() {
        // Prefs are read on every beat, so an address stored by findPc is used from the next
        // check.
        val pc = prefs.pc
        val token = prefs.token
        if (pc.isEmpty()) {
            // The loop is not rescheduled here, so it ends.
            onRemoved()
            return
        }
        val run = checks
        Thread {
            val state = Pc.ask(pc, token, 2000, 4000)
            main.post {
                // Stopped while asking: nothing is reported and the loop ends. Started again while
                // asking: the newer start's check carries the loop on.
                if (url == null || run != checks) return@post
                onState(state)
                if (state == Pc.State.REMOVED) {
                    onRemoved()
                    // REMOVED also ends the loop, without rescheduling.
                    return@post
                }
                val alive = state == Pc.State.OK || state == Pc.State.OVERLAYS_OFF
                if (alive) { heardAt = SystemClock.elapsedRealtime(); heard = true }
                unreach = if (state == Pc.State.UNREACHABLE) unreach + 1 else 0
                // Example: aliveAt at 100 s and now at 125 s gives 25 s, which is over QUIET_MS,
                // so the page counts as hung.
                val hung = SystemClock.elapsedRealtime() - aliveAt > QUIET_MS
                // A reload needs the page to have spoken since its last reload. Clearing pinged
                // stops further reloads until it speaks again.
                if (alive && pinged && hung && visibility == VISIBLE) {
                    pinged = false // one reload per quiet spell, not one per beat
                    load() // the page is dead behind a live PC: freshen it
                }
                // Three unreachable answers in a row, at least 20 s apart given CHECK_MS, start a
                // search.
                if (unreach >= 3 && !finding) findPc(pc, token)
                // Next check after this answer, so checks never overlap.
                main.postDelayed(check, CHECK_MS)
            }
        }.start()
    }

    /** Looks for the PC at another address on the same port; a new address
     *  found is stored and shown. */
    private fun findPc(pc: String, token: String) {
        finding = true
        // The stored address is expected to end in ":port".
        val port = pc.substringAfterLast(':').toInt()
        Thread {
            val found = Pc.find(context, port, token)
            main.post {
                finding = false
                // Only a different address is stored. Resetting unreach keeps the search from
                // firing again on the next check.
                if (url != null && found != null && found != pc) {
                    prefs.pc = found
                    unreach = 0
                    show(Pc.pageUrl(found, token))
                }
            }
        }.start()
    }

    /** Updates the quiet-source and old-WebView notes once a second. */
    private val notesTick = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            // A null noteFor puts no time limit on the notes.
            val dur = noteFor ?: Long.MAX_VALUE
            // The source counts as quiet once it has had its wait; a page that
            // talked gets a shorter one. The note then shows for a limited time.
            val since = now - heardAt - (if (talks) WAIT_TALKS_MS else WAIT_MS)
            // Example: a page that talked, heard at 100 s, now at 115 s: since is 115 - 100 - 12 =
            // 3 s, so the note shows. At 127 s since reaches 15 s, which is WAIT_SHOW_MS, and the
            // note hides.
            val quiet = heard && since > 0 && since < minOf(dur, WAIT_SHOW_MS)
            // The old-WebView note waits OLD_GRACE_MS after start before the page is judged never
            // to have run.
            val graceOver = startedAt != 0L && now - startedAt > OLD_GRACE_MS
            // An old engine whose page never ran is remembered as failing.
            if (oldWebView && graceOver && !ran && !prefs.oldEngineFails) prefs.oldEngineFails = true
            // The old note shows from the end of the grace for dur ms, or until the page runs.
            val showOld = oldWebView && graceOver && !ran && now - startedAt - OLD_GRACE_MS < dur
            waitingNote.isVisible = quiet
            oldNote.isVisible = showOld
            // The tick reschedules itself until stop() or destroy() clears the handler.
            main.postDelayed(this, NOTES_MS)
        }
    }

    companion object {
        private const val CHECK_MS = 10_000L // interval between PC checks
        /**
         * Wait before a failed load is tried again.
         */
        private const val RETRY_MS = 5_000L
        private const val QUIET_MS = 20_000L // page silent this long: reload it
        private const val WAIT_MS = 25_000L // quiet wait for a page that never talked
        private const val WAIT_SHOW_MS = 15_000L // longest time the quiet note shows
        /**
         * Time after start before a page that never ran counts against an old engine.
         */
        private const val OLD_GRACE_MS = 15_000L
        private const val WAIT_TALKS_MS = 12_000L // quiet wait for a page that talked
        /**
         * Interval of the note tick.
         */
        private const val NOTES_MS = 1_000L
    }
}
