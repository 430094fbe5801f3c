/*
 * Reads the TV's input list through TvInputManager and two platform settings keys. Both hdmi and
 * passthrough keep only HDMI entries and name each one through the shared label fallback. hdmi
 * also requires current to return non-null first, so it yields nothing on a TV that lacks those
 * settings keys. showing builds on current and answers true whenever the input state can't be
 * read.
 */
package app.fendavel.tv

import android.content.ContentResolver
import android.content.Context
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.provider.Settings

/**
 * Lists the TV's HDMI inputs and reads which input the TV is currently showing (via TCL settings keys).
 */
object Inputs {

    /** Trailing hardware port number in a TV input id, e.g. ".../HW5" → "5". */
    private val HW = Regex("/HW(\\d+)$")

    /** One passthrough HDMI input: its TV input id and label. */
    data class Hdmi(val id: String, val label: String)

    /** One HDMI input: its hardware port number and label. */
    data class Input(val deviceId: String, val label: String)

    /**
     * Top-level HDMI inputs (no parent) whose id ends in `/HW<n>`, keyed by that port number.
     * Empty when [current] can't read the TV's input state.
     */
    fun hdmi(ctx: Context): List<Input> {
        // The state check runs before the service lookup, so a device without the two settings
        // keys gets an empty list even if it has HDMI inputs.
        if (current(ctx.contentResolver) == null) return emptyList()
        val tm = ctx.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager ?: return emptyList()
        return tm.tvInputList.filter { it.type == TvInputInfo.TYPE_HDMI && it.parentId == null }
            .mapNotNull { info -> HW.find(info.id)?.let { m -> Input(m.groupValues[1], label(ctx, info)) } }
    }

    /** Passthrough HDMI inputs, preferring those without a parent; all of them when none qualify. */
    fun passthrough(ctx: Context): List<Hdmi> {
        // The service lookup and the list access are each wrapped, so a RuntimeException from the
        // platform yields an empty list instead of propagating to the caller.
        val tm = try { ctx.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager } catch (_: RuntimeException) { null }
            ?: return emptyList()
        val list = try { tm.tvInputList } catch (_: RuntimeException) { return emptyList() }
        val ptList = list.filter { it.isPassthroughInput && it.type == TvInputInfo.TYPE_HDMI }
        // Prefer the entries without a parent (parentId == null); fall back to all when there are none.
        val pt = ptList.filter { it.parentId == null }.ifEmpty { ptList }
        return pt.map { Hdmi(it.id, label(ctx, it)) }
    }

    /** Best-effort label: custom label, else built-in label, else "HDMI". */
    private fun label(ctx: Context, info: TvInputInfo): String =
        try {
            // takeIf rejects blank strings, so a custom label made only of spaces falls through to
            // the built-in label, and any RuntimeException while loading either one yields "HDMI".
            info.loadCustomLabel(ctx)?.toString()?.takeIf { it.isNotBlank() }
                ?: info.loadLabel(ctx)?.toString()?.takeIf { it.isNotBlank() }
                ?: "HDMI"
        } catch (_: RuntimeException) { "HDMI" }

    /** The TV's current input device id, "" when live TV isn't active, or null if unknown. */
    fun current(cr: ContentResolver): String? = try {
        val actState = Settings.Global.getString(cr, "sys.livetv.act_state")
        val currentId = Settings.Secure.getString(cr, "tcl_sys_tv_input_current_device_id")
        // Both keys must be present or the state counts as unknown (null). Values are trimmed, so
        // act_state " 1 " with id "5\n" returns "5", while act_state "0" returns "" whatever the
        // id.
        when {
            actState == null || currentId == null -> null
            actState.trim() != "1" -> ""   // live TV not active
            else -> currentId.trim()
        }
    } catch (_: RuntimeException) { null }

    /**
     * Whether [showOn] is the input on screen: true when [showOn] is empty, when the current input
     * can't be read, or when it equals [showOn]; false otherwise.
     */
    fun showing(cr: ContentResolver, showOn: String): Boolean {
        if (showOn.isEmpty()) return true              // no id to compare against
        val current = current(cr)
        // An unreadable state counts as showing, while an empty current (live TV off) never equals
        // showOn here because the empty showOn case has already returned.
        return current == null || current == showOn
    }
}
