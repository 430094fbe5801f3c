package app.fendavel.tv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A PC on 127.0.0.1 for the tests: answers each path with the status and body given for it, and records what was asked. */
class PcPeer(private val answers: MutableMap<String, Pair<Int, String>>) : AutoCloseable {
    val asked: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            asked += x.requestURI.toString()
            val (status, body) = answers[x.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val address = "127.0.0.1:${server.address.port}"
    override fun close() = server.stop(0)
}

/** POSTs [body] to the TV's pairing endpoint as the PC does; the HTTP status. */
fun pairRequest(body: String): Int {
    val c = java.net.URL("http://127.0.0.1:${PairServer.PORT}/vit-tv/pair").openConnection() as java.net.HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("X-Vit", "1")
    c.outputStream.use { it.write(body.toByteArray()) }
    return c.responseCode.also { c.disconnect() }
}
