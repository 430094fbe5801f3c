/*
 * Runs a one-thread HTTP/1.1 listener that answers an identify request and a pairing request, each
 * only when the request carries an X-Vit header. start picks and publishes a code, binds the port
 * and launches a daemon thread. That thread serves one client at a time until stop clears and
 * closes the socket. A pairing POST whose JSON holds the current code, a usable PC address and a
 * hex token gets this TV's id and name back and is then handed to the Listener. Wrong codes are
 * counted under the object's lock, and the fifth one since the code was picked replaces it.
 */
package app.fendavel.tv

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Small HTTP server on [PORT] that identifies this TV and accepts pairing
 * requests carrying the current six-digit code.
 *
 * After [TRIES] wrong codes a fresh code is picked.
 */
class PairServer(context: Context, private val listener: Listener) {

    interface Listener {
        fun onCode(code: String)
        fun onConnected(pc: String, token: String, pcName: String)
    }

    private val ctx = context.applicationContext
    private val random = SecureRandom()

    /**
     * Written by newCode, from the caller's thread in start and from the server thread in pair,
     * hence volatile.
     */
    @Volatile
    var code: String = ""
        private set

    private var wrong = 0
    @Volatile
    private var socket: ServerSocket? = null

    @Synchronized
    fun start() {
        // A second start while listening does nothing and keeps the same code and socket.
        if (socket != null) return
        newCode()
        val s = try {
            ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(PORT))
            }
        } catch (_: IOException) {
            // Port unavailable; stay stopped.
            return
        }
        socket = s
        Thread(::run, "pair-server").apply { isDaemon = true }.start()
    }

    @Synchronized
    fun stop() {
        val s = socket
        // Clearing the field before closing makes the loop's next check return; closing also
        // breaks a blocked accept with an IOException.
        socket = null
        try {
            s?.close()
        } catch (_: IOException) {
        }
    }

    /** Picks a new six-digit code and resets the count of wrong tries. */
    private fun newCode() {
        // Zero-padded to six digits, so a draw of 4217 becomes "004217"; the range 0..999999
        // covers every six-digit string.
        code = "%06d".format(Locale.ROOT, random.nextInt(1_000_000))
        wrong = 0
        listener.onCode(code)
    }

    private fun run() {
        while (true) {
            // Read on each pass, so a stop between clients ends the loop.
            val s = socket ?: return
            try {
                s.accept().use { client ->
                    // A phone that opens a socket and says nothing must not
                    // hold the only thread for long.
                    client.soTimeout = 3_000
                    // A read that waits past the timeout throws SocketTimeoutException, an
                    // IOException, which the catch below absorbs; use closes the client either
                    // way.
                    handle(client)
                }
            } catch (_: IOException) {
                // Closed by stop(), or a client hung up early.
            }
        }
    }

    private fun handle(c: Socket) {
        val input = BufferedInputStream(c.getInputStream())
        // No request line means the client closed without sending anything, and nothing is
        // answered.
        val requestLine = line(input) ?: return

        var tagged = false
        var length = 0
        while (true) {
            val header = line(input) ?: break
            if (header.isEmpty()) break
            val colon = header.indexOf(':')
            if (colon < 0) continue
            val name = header.substring(0, colon).trim().lowercase(Locale.ROOT)
            val value = header.substring(colon + 1).trim()
            // Names are compared lowercased, so X-Vit and x-vit both count; only the header's
            // presence matters, not its value.
            if (name == "x-vit") tagged = true
            // A non-numeric length becomes -1 and a missing one stays 0; both fall outside 1..4096
            // and get a 404 below.
            if (name == "content-length") length = value.toIntOrNull() ?: -1
        }

        val out = c.getOutputStream()
        // Splits on single spaces, so "POST /vit-tv/pair HTTP/1.1" gives the method at 0 and the
        // path at 1; a query string stays part of the path and then matches no route.
        val target = requestLine.split(" ")
        if (!tagged || target.size < 2) {
            respond(out, 403, "{}")
            return
        }
        val method = target[0]
        val path = target[1]

        when {
            // Identifies this TV to whoever asks.
            method == "GET" && path == "/vit-tv" -> respond(
                out, 200,
                JSONObject().put("app", "vi-translator-tv")
                    .put("id", Prefs(ctx).id)
                    .put("name", deviceName(ctx))
                    .toString(),
            )
            // Pairing request with a bounded body.
            method == "POST" && path == "/vit-tv/pair" && length in 1..4_096 -> pair(out, String(body(input, length), Charsets.UTF_8))
            else -> respond(out, 404, "{}")
        }
    }

    private fun pair(out: OutputStream, body: String) {
        val sent: String
        val pc: String?
        val token: String
        val name: String
        try {
            val json = JSONObject(body)
            // optString yields an empty string for a missing field, so a request without a code
            // fails the comparison.
            sent = json.optString("code")
            pc = Prefs.address(json.optString("pc"))
            token = json.optString("token")
            name = json.optString("pc_name").trim()
        } catch (_: JSONException) {
            respond(out, 400, "{}")
            return
        }

        synchronized(this) {
            if (sent != code) {
                // Wrong tries one to four get 403; the fifth picks a new code, which resets the
                // count to zero, and gets 429.
                if (++wrong >= TRIES) {
                    newCode()
                    respond(out, 429, "{}")
                } else {
                    respond(out, 403, "{}")
                }
                return
            }
        }

        // Needs a usable PC address and a hex token.
        if (pc == null || !TOKEN.matches(token)) {
            // These checks come after the code check, so a right code with a bad address or token
            // gets 400 without counting as wrong and leaves the code unchanged.
            respond(out, 400, "{}")
            return
        }

        val shown = name.take(60)
        // The reply is written before the listener call, so the PC gets its answer even if the
        // listener then stops the service.
        respond(
            out, 200,
            JSONObject()
                .put("id", Prefs(ctx).id)
                .put("name", deviceName(ctx))
                .toString(),
        )
        // Runs on the server thread; a name that is empty after trimming is passed on as PC.
        listener.onConnected(pc, token, shown.ifEmpty { "PC" })
    }

    companion object {
        const val PORT = 8792

        /** 32 to 128 lowercase hex digits. */
        private val TOKEN = Regex("[0-9a-f]{32,128}")

        /** Wrong codes allowed before a fresh one is picked. */
        private const val TRIES = 5

        /** The device name from the system settings, or the model if there is none. */
        fun deviceName(ctx: Context): String =
            try {
                Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
            } catch (_: RuntimeException) {
                null
            }?.trim()?.ifEmpty { null } ?: Build.MODEL

        /** Reads one line as ISO-8859-1, dropping CR; null at end of stream. */
        private fun line(input: InputStream): String? {
            val buf = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                // At end of stream a partial last line is still returned; null comes back only
                // when nothing was read.
                if (b < 0) return if (buf.size() == 0) null else break
                when (b) {
                    '\n'.code -> break
                    '\r'.code -> continue
                }
                buf.write(b)
                // Caps a line at 4096 bytes; the IOException ends this client in run.
                if (buf.size() > 4_096) throw IOException("line too long")
            }
            // ISO-8859-1 maps each byte to one char, so any byte sequence decodes.
            return buf.toString("ISO-8859-1")
        }

        private fun body(input: InputStream, length: Int): ByteArray {
            val data = ByteArray(length)
            var have = 0
            while (have < length) {
                // read may return fewer bytes than asked for, so the loop continues until the
                // declared length is filled.
                val read = input.read(data, have, length - have)
                if (read < 0) throw IOException("short body")
                have += read
            }
            return data
        }

        private fun respond(out: OutputStream, status: Int, json: String) {
            val bytes = json.toByteArray(Charsets.UTF_8)
            // Any status other than the four listed, such as 404, is labelled Not Found.
            val why = when (status) {
                200 -> "OK"
                400 -> "Bad Request"
                403 -> "Forbidden"
                429 -> "Too Many Requests"
                else -> "Not Found"
            }
            val head = buildString {
                append("HTTP/1.1 ").append(status).append(' ').append(why).append("\r\n")
                append("Content-Type: application/json\r\n")
                // Counts the encoded UTF-8 bytes, not characters.
                append("Content-Length: ").append(bytes.size).append("\r\n")
                append("Cache-Control: no-store\r\n")
                append("Connection: close\r\n\r\n")
            }
            out.write(head.toByteArray(Charsets.ISO_8859_1))
            out.write(bytes)
            out.flush()
        }
    }
}
