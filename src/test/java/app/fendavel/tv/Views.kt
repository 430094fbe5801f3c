package app.fendavel.tv

import android.view.View
import android.view.ViewGroup

/** Every view under [root], depth first. */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

/** The shown view of type [T] under [root] that [ok] accepts. */
inline fun <reified T : View> shown(root: View, ok: (T) -> Boolean = { true }): T =
    views(root).filterIsInstance<T>().first { it.isShown && ok(it) }
