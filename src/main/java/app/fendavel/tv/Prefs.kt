/*
 * Keeps the pairing with a PC (address, token, name) and the TV's own choices in a private
 * SharedPreferences file. Each getter reads the stored value on every access, and each setter
 * writes it in the background with apply. The TV counts as connected only while both the address
 * and the token are non-empty. connect writes all three pairing values together, and disconnect
 * removes them together. The companion checks "ip:port" strings before they are stored as pc.
 */
package app.fendavel.tv

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** PC connection and TV-local settings, persisted in the "settings" prefs file. */
class Prefs(c: Context) {
    /**
     * MODE_PRIVATE keeps the file readable by this app only.
     */
    private val p = c.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Stable per-TV id, generated once and then kept. */
    val id: String get() = p.getString("id", null)?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString().also { p.edit().putString("id", it).apply() }

    /** Paired PC address "ip:port", or "" if not paired yet. */
    var pc: String
        get() = p.getString("pc", "") ?: ""
        set(pc) = p.edit().putString("pc", pc).apply()
    val token: String get() = p.getString("token", "") ?: ""
    val pcName: String get() = p.getString("pc_name", "") ?: ""
    /**
     * Stored values are never null, so both checks only test for empty strings.
     */
    val connected: Boolean get() = pc.isNotEmpty() && token.isNotEmpty()

    /**
     * All three values go through a single editor, so they are saved together or not at all.
     */
    fun connect(pc: String, token: String, pcName: String) =
        p.edit().putString("pc", pc).putString("token", token).putString("pc_name", pcName).apply()

    fun disconnect() = p.edit().remove("pc").remove("token").remove("pc_name").apply()

    /** Id of the device to show on, or "" if none is chosen. */
    var showOn: String
        get() = p.getString("show_on", "") ?: ""
        set(deviceId) = p.edit().putString("show_on", deviceId).apply()

    /** Remembered input id to play, or "" if none. */
    var playInput: String
        get() = p.getString("play_input", "") ?: ""
        set(inputId) = p.edit().putString("play_input", inputId).apply()

    /** True once the old engine has failed. */
    var oldEngineFails: Boolean
        get() = p.getBoolean("old_engine_fails", false)
        set(v) = p.edit().putBoolean("old_engine_fails", v).apply()

    /** UI language tag, or "" if none is set. */
    var language: String
        get() = p.getString("language", "") ?: ""
        set(tag) = p.edit().putString("language", tag).apply()

    /**
     * [address] parses an "ip:port" string. Only private IPv4 addresses (10/8, 172.16/12,
     * 192.168/16, 169.254/16) with a port in 1..65535 pass; anything else gives null.
     */
    companion object {
        // Checked with matches, so the whole string must be exactly four dot-separated octets,
        // each 0..255.
        private val IPV4 = Regex("""(25[0-5]|2[0-4]\d|1?\d?\d)(\.(25[0-5]|2[0-4]\d|1?\d?\d)){3}""")

        fun address(raw: String?): String? {
            if (raw == null) return null
            val last = raw.lastIndexOf(':')
            if (last < 0) return null
            val ip = raw.substring(0, last)
            val port = raw.substring(last + 1).toIntOrNull()
            if (port == null || port !in 1..65535) return null
            if (!IPV4.matches(ip)) return null // not an IPv4 address
            // The regex has already guaranteed four numeric parts, so toInt cannot fail here. Only
            // the first two octets decide the range.
            val (a, b) = ip.split('.').map { it.toInt() }
            val private = a == 10 ||
                (a == 172 && b in 16..31) ||
                (a == 192 && b == 168) ||
                (a == 169 && b == 254)
            return if (private) "$ip:$port" else null
        }
    }
}
