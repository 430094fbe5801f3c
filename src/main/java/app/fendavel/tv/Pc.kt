package app.fendavel.tv

import android.content.Context
import android.net.ConnectivityManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * The link to the PC. It checks whether the PC still answers for the session's token, asks it to
 * forget this box, and finds the PC again on the local network.
 *
 * A port answering is not the same as the PC answering: a host only counts as the PC when it
 * returns a session for the session's own token.
 */
object Pc {

    /** What the PC's answer to [ask] means. */
    enum class State { OK, OVERLAYS_OFF, REMOVED, UNREACHABLE }

    /** The address of the PC's page for this session. */
    fun pageUrl(pc: String, token: String): String = "http://$pc/tv?t=${enc(token)}"

    /** Does the PC still answer with a session for our token? */
    fun ask(pc: String, token: String, connectMs: Int, readMs: Int): State {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("http://$pc/tv.json?h=&t=${enc(token)}").openConnection() as HttpURLConnection).apply {
                connectTimeout = connectMs
                readTimeout = readMs
                useCaches = false
            }
            when (conn.responseCode) {
                200 -> {
                    val out = read(conn.inputStream, 4 * 1024 * 1024)
                    when {
                        // A 200 that is not a session is something else answering on our port.
                        !out.contains("\"areas\"") -> State.UNREACHABLE
                        out.contains("\"overlays\":false") -> State.OVERLAYS_OFF
                        else -> State.OK
                    }
                }
                // The PC answered but refuses our token.
                403 -> State.REMOVED
                else -> State.UNREACHABLE
            }
        } catch (e: Exception) {
            // Any failure to get an answer counts the same.
            State.UNREACHABLE
        } finally {
            conn?.disconnect()
        }
    }

    /** Take ourselves off the PC's list. Best-effort: failures are ignored. */
    fun forget(pc: String, token: String) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("http://$pc/tv/forget?t=${enc(token)}").openConnection()
                    as HttpURLConnection).apply {
                connectTimeout = 1500
                readTimeout = 2000
            }
            conn.responseCode
        } catch (_: Exception) {
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Find the PC again on our own network by trying every other host of our /24. Only a host
     * that answers with a session for our token is accepted.
     */
    fun find(ctx: Context, port: Int, token: String): String? {
        val mine = ownAddress(ctx) ?: return null
        val raw = mine.address
        fun oct(b: Byte) = b.toInt() and 0xFF
        val prefix = "${oct(raw[0])}.${oct(raw[1])}.${oct(raw[2])}."
        val myHost = oct(raw[3])

        val found = AtomicReference<String?>()
        val pool = Executors.newFixedThreadPool(48)
        for (host in 1..254) {
            if (host == myHost) continue
            val addr = "$prefix$host:$port"
            pool.execute {
                if (found.get() != null) return@execute
                if (ask(addr, token, 400, 1500).let { it == State.OK || it == State.OVERLAYS_OFF })
                    found.compareAndSet(null, addr)
            }
        }
        pool.shutdown()
        try { pool.awaitTermination(30, TimeUnit.SECONDS) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        pool.shutdownNow()
        return found.get()
    }

    fun ownAddress(ctx: Context): Inet4Address? {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val link = cm.getLinkProperties(cm.activeNetwork ?: return null) ?: return null
        return link.linkAddresses.map { it.address }.firstOrNull { it is Inet4Address && !it.isLoopbackAddress } as? Inet4Address
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Reads the whole stream as UTF-8 and closes it; throws once more than [max] bytes arrive.
     */
    fun read(input: InputStream, max: Int): String = input.use { stream ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = stream.read(buf)
            if (n <= 0) break
            out.write(buf, 0, n)
            if (out.size() > max) throw IOException("too big")
        }
        out.toString("UTF-8")
    }
}
