/*
 * Runs the TV's home screen, which shows a six-digit pairing code while unpaired and a status line
 * with actions once paired; render() switches between the two views. refresh() re-evaluates the
 * permission card, the WebView notice, the status line and where focus sits, and it runs on
 * resume, again 250 ms later, and every STATUS_MS through tick while the activity is resumed.
 * Pairing state comes from Prefs, overlay state from OverlayService and update state from Updater,
 * and their callbacks are posted to the main handler before they touch views. When the overlay
 * permission is missing, the screen offers the system settings screen, a grant through the
 * device's own ADB, or the in-app player. A pending forced update covers everything with a
 * full-screen dialog that cannot be cancelled.
 */
package app.fendavel.tv

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

class MainActivity : Activity() {
    /**
     * Background threads and Updater callbacks post here, so views are only touched on the UI
     * thread; tick is also scheduled on this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set in onResume and cleared in onPause; tick checks it before re-posting itself, so a tick
     * that runs after a pause ends the loop.
     */
    private var resumed = false
    private lateinit var prefs: Prefs
    /**
     * Evaluated once per activity instance, on the first refresh; onCreate queries Compat.webView
     * separately for the notice text and the store id.
     */
    private val engineOld by lazy { Compat.webView(this).tooOld }

    private lateinit var waiting: LinearLayout
    private lateinit var code: TextView
    private lateinit var thisTv: TextView
    private lateinit var connected: LinearLayout
    private lateinit var status: TextView
    private lateinit var showOn: Button
    private lateinit var disconnect: Button
    private lateinit var play: Button
    private lateinit var permission: LinearLayout
    private lateinit var allow: Button
    private lateinit var playHere: Button
    private lateinit var playWhy: TextView
    private lateinit var oldWebView: LinearLayout
    private lateinit var language: Button
    private lateinit var update: Button
    /**
     * Kept so applyForced can dismiss the dialog when the forced update is lifted, and can avoid
     * stacking a second one on repeat calls.
     */
    private var forcedDialog: Dialog? = null

    /**
     * Filled from Inputs.hdmi on each resume and empty before that; it feeds the "show on"
     * chooser, and when it is empty the showOn button is hidden and focus falls to disconnect.
     */
    private var inputs = emptyList<Inputs.Input>()
    /**
     * Filled from Inputs.passthrough on each resume; when it is non-empty, the in-app player
     * buttons and the play-inside options in dialogs are offered.
     */
    private var hdmi = emptyList<Inputs.Hdmi>()
    /**
     * Starts as null, so the first refresh always counts as a change and places focus, whether or
     * not the permission is granted.
     */
    private var wasAllowed: Boolean? = null

    /**
     * The base context is wrapped before any resources load, so every getString in this activity
     * uses the chosen language; recreate() in pickLanguage runs this again.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Lang.wrap(newBase))

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // This must come before the views are built, because the WebView notice below reads
        // prefs.oldEngineFails.
        prefs = Prefs(this)

        val root = FrameLayout(this)
        root.background = Look.background()

        // vertical scroll so nothing is clipped when the screen is shorter
        // than the content
        val scroll = ScrollView(this)
        // When the content is shorter than the screen, fill-viewport stretches the inner frame to
        // full height, so the column's CENTER gravity can centre it vertically.
        scroll.isFillViewport = true
        scroll.isVerticalScrollBarEnabled = false
        val inner = FrameLayout(this)
        // The inner frame wraps its height so it can grow past the screen and scroll.
        scroll.addView(inner, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val column = column()
        column.setPadding(0, dp(24), 0, dp(24))
        inner.addView(column, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))

        // brand: logo mark + wordmark
        val brand = LinearLayout(this)
        brand.orientation = LinearLayout.HORIZONTAL
        brand.gravity = Gravity.CENTER_VERTICAL
        brand.addView(
            ImageView(this).apply { setImageResource(R.mipmap.ic_launcher) },
            LinearLayout.LayoutParams(dp(64), dp(64))
        )
        brand.addView(Look.text(this, "GAMEFA", 44f, 800, Look.TEXT).also { Look.sunset(it) })
        column.addView(brand, wrap())

        column.addView(Look.line(this), LinearLayout.LayoutParams(dp(520), dp(3)).apply {
            topMargin = dp(10)
            bottomMargin = dp(34)
        })

        // not paired yet
        waiting = column()
        waiting.addView(Look.text(this, getString(R.string.enter_code), 22f, 400, Look.TEXT), wrap())
        // Starts empty; render() and refresh() set it to spaced(PairService.code).
        code = Look.text(this, "", 96f, 800, Look.NEON).also {
            Look.neon(it, Look.NEON)    // glowing digits
            it.letterSpacing = 0.12f
            // The direction is forced to left-to-right so the two digit groups keep their order
            // under right-to-left languages.
            it.textDirection = View.TEXT_DIRECTION_LTR
        }
        waiting.addView(code, wrap())
        waiting.addView(Look.text(this, getString(R.string.where_on_pc), 16f, 400, Look.MUTED), wrap())
        // The device name is filled in by render() while the screen is unpaired.
        thisTv = Look.text(this, "", 14f, 400, Look.MUTED).also { it.setPadding(0, dp(18), 0, 0) }
        waiting.addView(thisTv, wrap())
        column.addView(waiting, wrap())

        // paired
        connected = column()
        status = Look.text(this, "", 26f, 650, Look.TEXT)
        status.compoundDrawablePadding = dp(14)
        connected.addView(status, wrap())
        // centred, with even side margins and room for the focused button
        // to grow without being clipped
        val actions = LinearLayout(this)
        actions.orientation = LinearLayout.HORIZONTAL
        actions.gravity = Gravity.CENTER
        actions.isBaselineAligned = false
        actions.setPadding(dp(12), dp(8), dp(12), dp(8))
        actions.clipToPadding = false
        // Its label is set in render() and in pickShowOn; it is hidden whenever inputs is empty.
        showOn = Look.button(this, "").also { it.setOnClickListener { pickShowOn() } }
        disconnect = Look.button(this, getString(R.string.disconnect)).also { it.setOnClickListener { disconnect() } }
        // Shown by render() only when hdmi is non-empty.
        play = Look.button(this, getString(R.string.play_inside_second)).also { it.setOnClickListener { playInside() } }
        actions.addView(showOn, wrap().apply { setMargins(dp(10), 0, dp(10), 0) })
        // This button keeps no field because its visibility never changes; it only closes this
        // activity.
        actions.addView(
            Look.button(this, getString(R.string.leave)).also { it.setOnClickListener { finish() } },
            wrap().apply { setMargins(dp(10), 0, dp(10), 0) }
        )
        actions.addView(disconnect, wrap().apply { setMargins(dp(10), 0, dp(10), 0) })
        actions.addView(play, wrap().apply { setMargins(dp(10), 0, dp(10), 0) })
        connected.addView(actions, wrap().apply { topMargin = dp(30) })
        column.addView(connected, wrap())

        // overlay permission
        permission = column()
        permission.background = Look.card(this)
        permission.setPadding(dp(28), dp(18), dp(28), dp(18))
        permission.addView(
            Look.text(this, getString(R.string.permission_needed), 17f, 400, Look.WARN),
            wrap()
        )
        val buttons = LinearLayout(this)
        buttons.orientation = LinearLayout.HORIZONTAL
        buttons.gravity = Gravity.CENTER
        buttons.isBaselineAligned = false
        buttons.setPadding(dp(12), dp(8), dp(12), dp(8))
        buttons.clipToPadding = false
        // Opens the overlay settings, or falls back to the self-grant flow when no settings screen
        // can be opened.
        allow = Look.button(this, getString(R.string.allow)).also { it.setOnClickListener { askPermission() } }
        playHere = Look.button(this, getString(R.string.play_inside)).also {
            it.setOnClickListener { playInside() }
        }
        buttons.addView(playHere, wrap().apply { setMargins(dp(10), 0, dp(10), 0) })
        buttons.addView(allow, wrap().apply { setMargins(dp(10), 0, dp(10), 0) })
        permission.addView(buttons, wrap().apply { topMargin = dp(4) })
        // Its text and colour are set in refresh(): one message when hdmi is empty and another
        // when it is not, and it is shown only while paired.
        playWhy = Look.text(this, "", 14f, 400, Look.TEXT).also {
            it.setPadding(0, dp(4), 0, 0)
            it.maxWidth = dp(820)   // don't run the whole way across the screen
        }
        permission.addView(playWhy, wrap())
        permission.addView(
            Look.text(this, getString(R.string.adb_hint, adbCommand()), 13f, 400, Look.MUTED).also {
                it.setPadding(0, dp(12), 0, 0)
            },
            wrap()
        )
        column.addView(permission, wrap().apply { topMargin = dp(30) })

        // notice for an outdated WebView engine, with a way to update it
        val engine = Compat.webView(this)
        oldWebView = column()
        oldWebView.background = Look.card(this)
        oldWebView.setPadding(dp(28), dp(18), dp(28), dp(18))
        // stays out of the way until something has actually failed.
        oldWebView.visibility = if (engine.tooOld && prefs.oldEngineFails) View.VISIBLE else View.GONE
        oldWebView.addView(
            Look.text(this, getString(R.string.webview_old), 17f, 400, Look.WARN),
            wrap()
        )
        oldWebView.addView(
            Look.text(this, getString(R.string.webview_how), 14f, 400, Look.TEXT).also {
                it.setPadding(0, dp(8), 0, 0)
            },
            wrap()
        )
        oldWebView.addView(
            Look.text(
                this, "Android System WebView ${engine.major} → ${Compat.MIN_WEBVIEW}+", 13f, 400, Look.MUTED
            ).also {
                it.textDirection = View.TEXT_DIRECTION_LTR
                it.setPadding(0, dp(6), 0, 0)
            },
            wrap()
        )
        oldWebView.addView(
            Look.button(this, getString(R.string.open_play)).also {
                it.setOnClickListener { openWebViewStore(engine) }
            },
            wrap().apply { topMargin = dp(12) }
        )
        column.addView(oldWebView, wrap().apply { topMargin = dp(30) })

        // top-right: the guide button (set up as the language picker first,
        // then switched to open the guide)
        language = Look.button(this, "").also { b ->
            b.setOnClickListener { pickLanguage() }
            val now = Lang.chosenName(this) ?: getString(R.string.language_tv)
            b.text = "$GLOBE  $now"
            b.contentDescription = getString(R.string.language)
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            b.minHeight = dp(44)
            b.minimumHeight = dp(44)
            b.setPadding(dp(20), 0, dp(20), 0)
            b.setOnClickListener { showGuide() }
            b.text = "\u0631\u0627\u0647\u0646\u0645\u0627"
            b.contentDescription = "\u0631\u0627\u0647\u0646\u0645\u0627"
        }
        root.addView(
            FrameLayout(this).apply {
                setPadding(dp(12), dp(8), dp(12), dp(8))
                clipToPadding = false
                addView(language)
            },
            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
                topMargin = dp(20)
                marginEnd = dp(28)
            }
        )

        // top-left: shown only when an update was found
        update = Look.button(this, "").also { b ->
            b.setOnClickListener {
                // When Updater.available is null the click does nothing; the install callback
                // posts showUpdate so the label moves through the downloading and failed states.
                Updater.available?.let { r ->
                    Updater.install(this, r) { main.post { showUpdate() } }
                }
            }
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            b.minHeight = dp(44)
            b.minimumHeight = dp(44)
            b.setPadding(dp(20), 0, dp(20), 0)
            // Starts hidden; showUpdate reveals it once Updater reports an available release.
            b.visibility = View.GONE
        }
        root.addView(
            FrameLayout(this).apply {
                setPadding(dp(12), dp(8), dp(12), dp(8))
                clipToPadding = false
                addView(update)
            },
            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
                topMargin = dp(20)
                marginStart = dp(28)
            }
        )

        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Both lists are reloaded on every resume, so inputs that change while the app is in the
        // background appear on return.
        inputs = Inputs.hdmi(this)
        hdmi = Inputs.passthrough(this)
        render()        // stops the pairing service when already paired
        // This starts the periodic loop; the first run happens after onResume returns, and each
        // run re-posts itself while resumed stays true.
        main.post(tick)
        // look again shortly after, in case the permission arrived late
        main.postDelayed({ refresh() }, 250)
        // This shows whatever Updater already knows right away, and the check callback updates the
        // button again once a result arrives.
        showUpdate()
        Updater.check(this) { main.post { showUpdate() } }
        Updater.seen(this)
        // The stored forced state is applied immediately, and checkForced applies it again after
        // its own check completes.
        applyForced()
        Updater.checkForced(this) { main.post { applyForced() } }
    }

    // full-screen blocking dialog while a forced update is pending;
    // back leaves the app.
    private fun applyForced() {
        val (on, notes) = Updater.forced(this)
        val open = forcedDialog
        // When no update is forced, any open blocking dialog is dismissed and the reference
        // cleared, so a later forced state builds a fresh one.
        if (!on) { open?.dismiss(); forcedDialog = null; return }
        // Repeat calls from checkForced or from another resume return here instead of stacking a
        // second dialog.
        if (open?.isShowing == true) return

        val hint = TextView(this).apply {
            textSize = 18f; setTextColor(0xFFDDDDDD.toInt()); gravity = Gravity.CENTER
        }
        // This local button shadows the update field; only the dialog uses it.
        val update = Button(this).apply {
            text = "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc"
            textSize = 22f
            isFocusable = true
            setOnClickListener {
                // The release is read at click time, so a release found after the dialog opened is
                // used.
                val r = Updater.available
                if (r != null) {
                    hint.text = "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628\u2026"
                    Updater.install(this@MainActivity, r) {
                        // Only the FAILED state changes the hint; success needs no handling here.
                        main.post { if (Updater.state == Updater.State.FAILED) hint.text = "\u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0632\u0646\u06cc\u062f." }
                    }
                } else {
                    // nothing known yet: check now, then try again
                    hint.text = "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647\u2026"
                    // Once the check finishes, performClick runs this same handler again, and it
                    // takes the install branch if a release is now available.
                    Updater.checkNow(this@MainActivity) { main.post { performClick() } }
                }
            }
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Look.BG)
            // These padding values are raw pixels, not dp, unlike the rest of the screen.
            setPadding(80, 60, 80, 60)
        }
        box.addView(TextView(this).apply {
            text = "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0644\u0627\u0632\u0645 \u0627\u0633\u062a"
            textSize = 32f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
        })
        box.addView(TextView(this).apply {
            // The notes from Updater.forced are shown when they are not blank; otherwise a
            // built-in message is shown.
            text = notes.ifBlank { "\u0627\u06cc\u0646 \u0646\u0633\u062e\u0647\u0654 \u0628\u0631\u0646\u0627\u0645\u0647\u0654 \u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646 \u062f\u06cc\u06af\u0631 \u06a9\u0627\u0631 \u0646\u0645\u06cc\u200c\u06a9\u0646\u062f. \u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647\u060c \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0647 \u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647 \u0628\u0647\u200c\u0631\u0648\u0632 \u06a9\u0646\u06cc\u062f." }
            textSize = 20f; setTextColor(0xFFDDDDDD.toInt()); gravity = Gravity.CENTER
            setPadding(0, 24, 0, 32)
        })
        box.addView(update, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        box.addView(hint)

        val dlg = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dlg.setContentView(box)
        // Not being cancelable stops back and outside touches from dismissing the dialog; the key
        // listener below handles back instead.
        dlg.setCancelable(false)
        // Every BACK event, down and up, is consumed; on key-up finishAffinity closes the whole
        // task. Other keys return false, so D-pad and OK still reach the button.
        dlg.setOnKeyListener { _, code, e ->
            if (code == KeyEvent.KEYCODE_BACK && e.action == KeyEvent.ACTION_UP) finishAffinity()
            code == KeyEvent.KEYCODE_BACK
        }
        forcedDialog = dlg
        dlg.show()
        // Focus goes to the button so a single OK press on the remote starts the update.
        update.requestFocus()
    }

    private fun showUpdate() {
        val r = Updater.available
        update.visibility = if (r == null) View.GONE else View.VISIBLE
        if (r == null) return
        val label = when (Updater.state) {
            Updater.State.DOWNLOADING, Updater.State.INSTALLING -> getString(R.string.update_downloading)
            Updater.State.FAILED -> getString(R.string.update_failed)
            else -> getString(R.string.update_available, r.version)
        }
        update.text = UP + "  " + label
        // The button is disabled while downloading or installing, so repeated presses cannot start
        // a second install; FAILED re-enables it for a retry.
        update.isEnabled = Updater.state != Updater.State.DOWNLOADING &&
            Updater.state != Updater.State.INSTALLING
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        // Removes a pending tick; together with resumed being false, this stops the loop until the
        // next resume.
        main.removeCallbacks(tick)
        // Called only while unpaired; when paired, render() has already stopped the pairing
        // service.
        if (!prefs.connected) PairService.linger(this)
    }

    private fun render() {
        // The waiting and connected views are mutually exclusive, and both follow prefs.connected.
        val paired = prefs.connected
        waiting.visibility = if (paired) View.GONE else View.VISIBLE
        connected.visibility = if (paired) View.VISIBLE else View.GONE

        if (paired) {
            PairService.stop(this)
            showOn.visibility = if (inputs.isEmpty()) View.GONE else View.VISIBLE
            showOn.text = getString(R.string.show_on, showOnLabel())
            play.visibility = if (hdmi.isNotEmpty()) View.VISIBLE else View.GONE
            // keep focus on an action that already has it; otherwise move it
            // to the first visible one
            if (!Compat.canDrawOverlays(this)) {
                allow.requestFocus()
            } else if (!disconnect.hasFocus() && !showOn.hasFocus() && !play.hasFocus()) {
                (if (inputs.isEmpty()) disconnect else showOn).requestFocus()
            }
        } else {
            // PairService is started before the code is read; spaced turns a null or incomplete
            // code into an empty string until one is available.
            thisTv.text = getString(R.string.this_tv, PairServer.deviceName(this))
            PairService.start(this)
            code.text = spaced(PairService.code)
        }
        // render() has just aligned both views with prefs.connected, so the re-render branches in
        // refresh() do not fire again within this call.
        refresh()
    }

    private fun refresh() {
        // engineOld is cached, but prefs.oldEngineFails is read on every call, so the notice can
        // appear while the screen is open.
        oldWebView.visibility =
            if (engineOld && prefs.oldEngineFails) View.VISIBLE else View.GONE

        val allowed = Compat.canDrawOverlays(this)
        permission.visibility = if (allowed) View.GONE else View.VISIBLE
        // the in-app player is offered where the permission is missing.
        playHere.visibility = if (hdmi.isNotEmpty() && prefs.connected) View.VISIBLE else View.GONE
        playWhy.visibility = if (prefs.connected) View.VISIBLE else View.GONE
        val noHdmi = hdmi.isEmpty()
        // For example, hdmi empty gives the no_hdmi text in the warning colour; otherwise
        // play_inside_why appears in the normal text colour.
        playWhy.text = getString(if (noHdmi) R.string.no_hdmi else R.string.play_inside_why)
        playWhy.setTextColor(if (noHdmi) Look.WARN else Look.TEXT)

        // move focus when the permission state changes, so it never sits on
        // a button that has just disappeared
        if (allowed != wasAllowed) {
            wasAllowed = allowed
            if (!allowed) (if (playHere.visibility == View.VISIBLE) playHere else allow).requestFocus()
            else if (prefs.connected && connected.visibility == View.VISIBLE) {
                (if (inputs.isEmpty()) disconnect else showOn).requestFocus()
            }
        }

        if (!prefs.connected) {
            // the code can change while it is on screen
            if (connected.visibility == View.VISIBLE) render()
            // The text is compared before being set, so an unchanged code is not reassigned on
            // every tick.
            val c = spaced(PairService.code)
            if (!c.contentEquals(code.text)) code.text = c
            return
        }
        // paired meanwhile: switch to the connected view
        if (waiting.visibility == View.VISIBLE) { render(); return }

        // The overlay starts once the screen is both paired and allowed; the running check keeps
        // every tick from starting it again.
        if (allowed && !OverlayService.running) OverlayService.start(this)

        val name = prefs.pcName
        // state is the dot colour and label the status text; without the permission, the message
        // also mentions the player when hdmi is non-empty.
        val (state, label) = if (!allowed) {
            Look.WARN to getString(
                if (hdmi.isEmpty()) R.string.connected_not_allowed
                else R.string.connected_not_allowed_or_play, name
            )
        } else when (OverlayService.state) {
            Pc.State.OK -> Look.NEON to getString(R.string.connected_to, name)
            Pc.State.OVERLAYS_OFF -> Look.WARN to getString(R.string.overlays_off, name)
            else -> Look.ORANGE to getString(R.string.looking_for, name)
        }
        status.text = label
        // The text colour and size depend only on allowed, at 26 sp normally and 20 sp in the
        // warning colour; the dot alone reflects the overlay state.
        status.setTextColor(if (allowed) Look.TEXT else Look.WARN)
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (allowed) 26f else 20f)
        status.setCompoundDrawablesRelativeWithIntrinsicBounds(Look.dot(this, state), null, null, null)
    }

    /**
     * Every STATUS_MS, it runs refresh() and an Updater.check, and re-posts itself only while
     * resumed.
     */
    private val tick = object : Runnable {
        override fun run() {
            refresh()
            Updater.check(this@MainActivity) { main.post { showUpdate() } }
            if (resumed) main.postDelayed(this, STATUS_MS)
        }
    }

    private fun disconnect() {
        // tell the PC in the background
        val pc = prefs.pc
        val token = prefs.token
        Thread { Pc.forget(pc, token) }.start()
        prefs.disconnect()
        OverlayService.stop(this)
        // This switches to the waiting view, which starts PairService again and shows a new code.
        render()
    }

    private fun pickShowOn() {
        val allInputs = getString(R.string.all_inputs)
        // Index 0 is "all inputs", and index i for i ≥ 1 maps to inputs[i - 1].
        val names = (listOf(allInputs) + inputs.map { it.label }).toTypedArray<CharSequence>()
        // indexOfFirst gives -1 when nothing matches, so an empty or unknown prefs.showOn selects
        // 0, all inputs; a match at inputs[2] selects 3.
        val current = inputs.indexOfFirst { it.deviceId == prefs.showOn } + 1
        // The title reuses the show_on format with an empty argument, then trims trailing spaces
        // and ASCII or full-width colons.
        AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert).setTitle(getString(R.string.show_on, "").trimEnd(' ', ':', '：'))
            .setSingleChoiceItems(names, current) { dialog, which ->
                dialog.dismiss()
                // An empty string stands for all inputs, and showOnLabel maps it back to that
                // label.
                prefs.showOn = if (which == 0) "" else inputs[which - 1].deviceId
                showOn.text = getString(R.string.show_on, showOnLabel())
            }.show()
    }

    /**
     * Falls back to the all-inputs label when prefs.showOn matches no current input, including
     * when it is empty.
     */
    private fun showOnLabel(): String =
        inputs.firstOrNull { it.deviceId == prefs.showOn }?.label ?: getString(R.string.all_inputs)

    private fun showGuide() {
        // Any failure to read the version gives an empty string, which is passed to Guide.text as
        // it is.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        } catch (e: Exception) { "" }
        // dp values are converted by hand with the display density for the padding below.
        val d = resources.displayMetrics.density
        val guide = TextView(this).apply {
            text = Guide.text(version)
            textSize = 17f
            setLineSpacing(0f, 1.35f)
            textDirection = View.TEXT_DIRECTION_RTL
            setPadding((24 * d).toInt(), (8 * d).toInt(), (24 * d).toInt(), (8 * d).toInt())
        }
        val scroll = ScrollView(this).apply {
            // A focusable ScrollView lets the D-pad scroll long guide text on a remote.
            isFocusable = true
            isFocusableInTouchMode = true
            addView(guide)
        }
        AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("\u0631\u0627\u0647\u0646\u0645\u0627\u06cc \u06af\u06cc\u0645\u0641\u0627 \u0628\u0631\u0627\u06cc \u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646")
            .setView(scroll)
            .setPositiveButton("\u0628\u0633\u062a\u0646", null)
            .show()
        // Focus is requested after show(), once the view is attached to the dialog window.
        scroll.requestFocus()
    }

    private fun pickLanguage() {
        val followTv = getString(R.string.language_tv)
        val names = (listOf(followTv) + Lang.ALL.map { it.name }).toTypedArray<CharSequence>()
        // An empty language selects 0; otherwise the position is the index in Lang.ALL plus one,
        // and a tag missing from Lang.ALL gives -1 + 1 = 0.
        val current = if (prefs.language.isEmpty()) 0 else Lang.ALL.indexOfFirst { it.tag == prefs.language } + 1

        AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert).setTitle(R.string.language)
            .setSingleChoiceItems(names, current) { dialog, which ->
                dialog.dismiss()
                val tag = if (which == 0) "" else Lang.ALL[which - 1].tag
                // Choosing the current entry only closes the dialog, with no restart.
                if (tag == prefs.language) return@setSingleChoiceItems
                prefs.language = tag
                // "follow the TV": go back to the system locale
                if (tag.isEmpty()) Locale.setDefault(Resources.getSystem().configuration.locale)
                // restart a running overlay so it picks up the new language
                if (prefs.connected && OverlayService.running) {
                    OverlayService.stop(this)
                    OverlayService.start(this)
                }
                // recreate() runs attachBaseContext again, so the whole screen is rebuilt in the
                // new language.
                recreate()
            }.show()
    }

    private fun askPermission() {
        // direct targets this package's own page and list the general screen; they are used only
        // to check that some overlay settings screen exists.
        val direct = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
        val list = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)

        // no overlay settings screen at all
        if (direct.resolveActivity(packageManager) == null && list.resolveActivity(packageManager) == null) {
            selfAllow(); return
        }
        // If the per-package screen throws ActivityNotFoundException, the general list is tried,
        // and if that also throws, selfAllow takes over.
        try {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        } catch (e: ActivityNotFoundException) {
            try { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) }
            catch (e2: ActivityNotFoundException) {
                selfAllow()
                return
            }
        }
    }

    // grants the overlay permission through the device's own ADB, or explains
    // how to turn that on first.
    private fun selfAllow() {
        // When SelfAdb.on is false, the steps are shown instead; the inserted line depends on
        // whether developer options are already enabled.
        if (!SelfAdb.on(this)) {
            ask(
                getString(R.string.self_steps,
                    getString(if (SelfAdb.devOptions(this)) R.string.self_dev_open
                              else R.string.self_dev_closed)),
                getString(R.string.open_settings)
            ) { openDevSettings() }
            return
        }
        // The wait dialog cannot be cancelled, so the user stays on it while SelfAdb.grant runs on
        // the background thread.
        val wait = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setMessage(R.string.self_wait).setCancelable(false).show()
        Thread {
            val (result, log) = SelfAdb.grant(applicationContext)
            main.post {
                // If the activity is finishing, no dialog is shown and nothing is refreshed.
                if (isFinishing) return@post
                // the dialog may already be gone
                try { wait.dismiss() } catch (e: Exception) {}
                // Runs for every result, so a permission granted here hides the permission card at
                // once.
                refresh()
                when (result) {
                    SelfAdb.Result.OK -> {
                        // OK only confirms: there is no positive action, just close and possibly
                        // the play-inside button.
                        ask(getString(R.string.self_ok), null, null)
                    }
                    SelfAdb.Result.DENIED -> ask(
                        getString(R.string.self_denied),
                        getString(R.string.try_again)
                    ) { selfAllow() }
                    SelfAdb.Result.REFUSED -> ask(
                        getString(R.string.self_refused, adbCommand()),
                        getString(R.string.open_settings)
                    ) { openDevSettings() }
                    // ADB was switched off meanwhile: start over
                    SelfAdb.Result.OFF -> selfAllow()
                    // The log is appended in parentheses only when it is non-empty.
                    SelfAdb.Result.FAILED -> ask(
                        getString(R.string.self_failed, adbCommand())
                            + if (log.isEmpty()) "" else "\n\n($log)",
                        null,
                        null
                    )
                }
            }
        }.start()
    }

    /**
     * The positive button is added only when both action and then are given; play-inside is added
     * only while paired with hdmi non-empty and still no overlay permission; close is always
     * present.
     */
    private fun ask(message: String, action: String?, then: (() -> Unit)?) {
        val d = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setMessage(message)
        if (action != null && then != null) d.setPositiveButton(action) { _, _ -> then() }
        if (hdmi.isNotEmpty() && prefs.connected && !Compat.canDrawOverlays(this)) {
            d.setNeutralButton(R.string.play_inside) { _, _ -> playInside() }
        }
        d.setNegativeButton(R.string.close, null)
        d.show()
    }

    private fun openDevSettings() {
        // the first settings screen that opens
        val order = if (SelfAdb.devOptions(this))
            listOf(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                   Settings.ACTION_DEVICE_INFO_SETTINGS,
                   Settings.ACTION_SETTINGS)
        else
            listOf(Settings.ACTION_DEVICE_INFO_SETTINGS, Settings.ACTION_SETTINGS)
        for (action in order) {
            try { startActivity(Intent(action)); return } catch (e: Exception) {}
        }
    }

    /**
     * Used by the play buttons and the neutral dialog button alike; it opens PlayerActivity on top
     * of this screen.
     */
    private fun playInside() = startActivity(Intent(this, PlayerActivity::class.java))

    // the command for granting the permission from a computer
    private fun adbCommand(): String =
        "adb shell appops set $packageName SYSTEM_ALERT_WINDOW allow"

    /**
     * The market: scheme is tried first, then the web page; ActivityNotFoundException moves on,
     * and if both fail the how-to dialog is shown.
     */
    private fun openWebViewStore(engine: Compat.WebViewInfo) {
        val id = Compat.webViewStoreId(engine)
        for (uri in listOf("market://details?id=$id",
                           "https://play.google.com/store/apps/details?id=$id")) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                return
            } catch (e: ActivityNotFoundException) {}
        }
        // no store app: explain how instead
        AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
            .setMessage(R.string.webview_how)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    /**
     * WRAP_CONTENT in both dimensions; callers add margins to the returned instance.
     */
    private fun wrap() = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
    private fun dp(v: Int) = Look.dp(this, v.toFloat())
    /**
     * For example, "123456" becomes "123 456"; null or any length other than 6 gives "".
     */
    private fun spaced(c: String?) =
        if (c == null || c.length != 6) "" else "${c.substring(0, 3)} ${c.substring(3)}"

    companion object {
        /**
         * The interval in milliseconds between ticks while the screen is resumed.
         */
        private const val STATUS_MS = 1500L
        private const val GLOBE = "🌐"
        private const val UP = "⬆"
    }
}
