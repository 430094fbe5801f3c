/*
 * The app's start: runs the real MainActivity in its host here, Robolectric, with the main looper
 * kept in step with real time, and runs what the app starts: its services with their start
 * actions, PlayerActivity over the home screen and its broadcasts (Robolectric delivers those to
 * UpdateReceiver). Another app's screen that the app opens (the settings, the installer's
 * confirmation, the store) is reported and covers the app, paused under it, until back; after the
 * app's last screen has closed, the start goes on while a service of the app runs. It prints the
 * screen's visible texts, [buttons], open dialogs, toasts and the URL that each page's WebView
 * loads whenever they change, and reads typed commands (see HELP). It starts the update servers'
 * stand-in (serving target/updates) and the TV's adbd stand-in from stubs/.
 * Run: mvn -B -q test-compile exec:exec@start
 */
package app.fendavel.tv

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        JUnitCore.runClasses(Session::class.java).failures.forEach { println(it.trace) }
        exitProcess(0)
    }
}

private const val HELP = """commands:
  press TEXT            press the button or dialog item whose text holds TEXT
  back                  the remote's back key (closes another app's screen that is on top)
  overlay on|off        grant or revoke drawing over other apps
  adb on|off, dev on|off  USB debugging, developer options
  adbd allow|refuse|off the TV's adbd stand-in accepts keys, refuses them, or is not listening
  inputs ID=LABEL ...   the TV's HDMI inputs (ids such as tv/.Hdmi/HW1); none for no inputs
  current ID|off        the TV's current input device id (such as 1), or live TV off
  settings on|off       the TV has the overlay permission's settings screen, or lacks it (the default)
  lan ADDRESS           the TV's own LAN address, such as 10.77.0.1 (its /24 is searched for the PC)
  alive                 the page calls VITTV.alive()
  install success|pending|fail   the installer's answer to the update's install session
  quit
Set WEBVIEW=VERSION (such as 83.0.4103.106) in the environment for the TV's WebView version.
A line "(TvView tunes input ID)" says which input plays inside the app."""

/** Runs the app in Robolectric's environment, which a JUnit run sets up. */
@RunWith(RobolectricTestRunner::class)
class Session {

    private val app = RuntimeEnvironment.getApplication()
    private val screens = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    /** Other apps' screens that the app opened, over its own until back. */
    private val others = mutableListOf<Intent>()
    private var adbd: Process? = null

    @Test
    fun run() {
        TvHost.install()
        val updates = TvHost.updates(File("target/updates").apply { mkdirs() })
        adbd = TvHost.adbd(allow = true)
        val typed = LinkedBlockingQueue<String>()
        Thread { System.`in`.bufferedReader().forEachLine { typed.put(it) }; typed.put("quit") }.apply { isDaemon = true }.start()
        println(HELP)
        System.getenv("WEBVIEW")?.let { TvHost.webView(it) }
        screens += Robolectric.buildActivity(MainActivity::class.java).setup()
        var shown = ""
        var last = Instant.now()
        try {
            while (screens.isNotEmpty() || services.isNotEmpty()) {
                // Robolectric's System.nanoTime is the looper's own clock: Instant is the real one.
                val now = Instant.now()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.between(last, now))
                last = now
                runStarted()
                val line = typed.poll(50, TimeUnit.MILLISECONDS)?.trim()
                if (line == "quit") break
                if (!line.isNullOrEmpty()) try { command(line) } catch (e: Exception) { println("! $e") }
                val screen = describe()
                if (screen != shown) { println(screen); shown = screen }
            }
        } finally {
            updates.destroy(); adbd?.destroy()
        }
    }

    /** Closes what finished, and runs the services and activities the app started. */
    private fun runStarted() {
        if (screens.lastOrNull()?.get()?.isFinishing == true) {
            screens.removeAt(screens.size - 1).pause().stop().destroy()
            screens.lastOrNull()?.resume()
        }
        val host = shadowOf(app)
        while (true) {
            val i = host.nextStartedService ?: break
            val cls = Class.forName(i.component!!.className)
            val s = services.getOrPut(cls) { Robolectric.buildService(cls as Class<out Service>, i).create() }
            s.withIntent(i).startCommand(0, 1)
        }
        while (true) {
            val i = host.nextStoppedService ?: break
            services.remove(Class.forName(i.component!!.className))?.destroy()
        }
        services.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { services.remove(it.key); it.value.destroy() }
        while (true) {
            val i = host.nextStartedActivity ?: break
            if (others.isEmpty()) screens.lastOrNull()?.pause()
            if (i.component?.packageName == app.packageName) {
                screens += Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<out Activity>, i).setup()
            } else {
                println("(opens another screen: ${i.action ?: ""} ${i.dataString ?: ""})")
                others += i
            }
        }
    }

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.filterIsInstance<TvPage>()

    private fun describe(): String = buildString {
        val top = screens.lastOrNull()?.get()
        if (others.isNotEmpty()) append("== another app's screen: ").append(others.last().action).append('\n')
        else if (top != null) {
            append("== ").append(top.javaClass.simpleName).append('\n')
            list(top.window.decorView, this)
            for (d in dialogs()) { append("-- dialog\n"); list(d.window!!.decorView, this) }
        }
        for (o in overlays()) { append("-- overlay\n"); list(o, this) }
        ShadowToast.getTextOfLatestToast()?.let { append("-- toast: ").append(it).append('\n') }
    }

    private fun list(v: View, out: StringBuilder) {
        if (!v.isShown) return
        when (v) {
            is WebView -> out.append("  page: ").append(shadowOf(v).lastLoadedUrl).append('\n')
            is ListView -> (0 until v.adapter.count).forEach { out.append("  - ").append(v.adapter.getItem(it)).append('\n') }
            is Button -> out.append("  [").append(v.text).append("]\n")
            is TextView -> if (v.text.isNotBlank()) out.append("  ").append(v.text).append('\n')
            is ViewGroup -> (0 until v.childCount).forEach { list(v.getChildAt(it), out) }
        }
    }

    private fun command(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val cr = app.contentResolver
        when (word) {
            "press" -> press(rest)
            "back" -> if (others.isNotEmpty()) {
                others.removeAt(others.size - 1)
                if (others.isEmpty()) screens.lastOrNull()?.resume()
            } else {
                val target: (KeyEvent) -> Boolean = dialogs().lastOrNull()?.let { d -> d::dispatchKeyEvent } ?: screens.last().get()::dispatchKeyEvent
                target(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); target(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }
            "overlay" -> ShadowSettings.setCanDrawOverlays(rest == "on")
            "adb" -> Settings.Global.putInt(cr, "adb_enabled", if (rest == "on") 1 else 0)
            "dev" -> Settings.Global.putInt(cr, "development_settings_enabled", if (rest == "on") 1 else 0)
            "adbd" -> { adbd?.destroy(); adbd?.waitFor(); adbd = if (rest == "off") null else TvHost.adbd(allow = rest == "allow") }
            "inputs" -> {
                TvHost.inputs = rest.split(' ').filter { '=' in it }.map { TvHost.hdmi(it.substringBefore('='), it.substringAfter('=')) }
                // The screens read the inputs when they resume, as after the TV's input menu.
                if (others.isEmpty()) screens.last().pause().resume()
            }
            "settings" -> TvHost.overlaySettings(app, rest == "on")
            "current" -> TvHost.current(cr, rest.takeIf { it != "off" })
            "lan" -> {
                val cm = app.getSystemService(ConnectivityManager::class.java)!!
                shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("$rest/24")) })
            }
            "alive" -> (screens.flatMap { views(it.get().window.decorView) } + overlays().flatMap { views(it) }).filterIsInstance<WebView>()
                .mapNotNull { shadowOf(it).getJavascriptInterface("VITTV") }.forEach { it.javaClass.getMethod("alive").invoke(it) }
            "install" -> TvHost.installerAnswers(app, when (rest) {
                "success" -> PackageInstaller.STATUS_SUCCESS
                "pending" -> PackageInstaller.STATUS_PENDING_USER_ACTION
                else -> PackageInstaller.STATUS_FAILURE
            }).let { if (!it) println("! no install session") }
            else -> println(HELP)
        }
    }

    /** Presses the button or dialog item whose text holds [text], in the topmost dialog or screen. */
    private fun press(text: String) {
        if (others.isNotEmpty()) { println("! another app's screen is on top: back closes it"); return }
        val root = dialogs().lastOrNull()?.window?.decorView ?: screens.last().get().window.decorView
        val all = views(root).filter { it.isShown }
        all.filterIsInstance<Button>().firstOrNull { it.text.contains(text) }?.let { it.performClick(); return }
        for (list in all.filterIsInstance<ListView>()) {
            val at = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString().contains(text) } ?: continue
            list.performItemClick(list.adapter.getView(at, null, list), at, list.adapter.getItemId(at))
            return
        }
        println("! nothing to press: $text")
    }
}

/** Every view under [root], depth first. */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
