package app.fendavel.tv

import android.view.View
import org.robolectric.shadows.ShadowLooper

/** The shown view of type [T] under [root] that [ok] accepts. */
inline fun <reified T : View> shown(root: View, ok: (T) -> Boolean = { true }): T =
    views(root).filterIsInstance<T>().first { it.isShown && ok(it) }

/** Runs the main looper until [done], checking every 20 ms at most [tries] times. */
fun until(tries: Int = 500, done: () -> Boolean) {
    repeat(tries) { if (done()) return; Thread.sleep(20); ShadowLooper.idleMainLooper() }
    throw AssertionError("timed out")
}
