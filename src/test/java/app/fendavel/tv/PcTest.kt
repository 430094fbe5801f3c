/*
 * Robolectric tests of the app's side of pairing with and talking to a PC. A live PairServer is
 * fed JSON pairing requests. Pc.ask is run against a PcPeer whose canned answers are swapped
 * before each call. MainActivity's disconnect button is checked against both Prefs and the
 * requests the peer records. PcPeer is closed by use and the server is stopped in finally, so each
 * test releases what it listens on even when an assertion fails.
 */
package app.fendavel.tv

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PcTest {

    /**
     * Thirty-two hex characters; prefixing non-hex text to it is what makes one pairing request
     * below a bad request.
     */
    private val token = "0f".repeat(16)

    @Test
    fun pairServerCountsWrongCodesAndChecksTheRequest() {
        // Synchronized because onConnected runs on the server thread while the test thread polls
        // this list.
        val paired = java.util.Collections.synchronizedList(mutableListOf<String>())
        val server = PairServer(RuntimeEnvironment.getApplication(), object : PairServer.Listener {
            override fun onCode(code: String) {}
            override fun onConnected(pc: String, token: String, pcName: String) { paired += "$pc $pcName" }
        })
        server.start()
        try {
            val first = server.code
            // Guarantees a wrong code whatever six digits the server picked: if the live code is
            // 000000, the wrong one is 000001.
            val wrong = if (first == "000000") "000001" else "000000"
            // Four wrong codes get 403 and the fifth gets 429, after which the server must hold a
            // new code.
            assertEquals(listOf(403, 403, 403, 403, 429), (1..5).map { pair(wrong, "10.0.0.2:8790", token) })
            assertNotEquals(first, server.code)
            val code = server.code
            // A right code with a public address, or with a token that isn't hex, is refused
            // without using up a try.
            assertEquals(400, pair(code, "8.8.8.8:8790", token))
            assertEquals(400, pair(code, "10.0.0.2:8790", "not-hex-" + token))
            assertEquals(400, pairRequest("{broken"))
            // An unchanged code shows the three 400 replies neither counted as tries nor rotated
            // the code.
            assertEquals(code, server.code)
            assertEquals(200, pair(code, "10.0.0.2:8790", token))
            // The listener runs on the server thread after the reply is written.
            until { paired.isNotEmpty() }
            // The request carries no name field, yet the listener receives PC as pcName.
            assertEquals(listOf("10.0.0.2:8790 PC"), paired)
        } finally {
            server.stop()
        }
    }

    @Test
    fun askMapsThePcsAnswers() {
        // Mutable so each mapping step below can replace the /tv.json answer before Pc.ask fetches
        // it.
        val answers = mutableMapOf("/tv.json" to (200 to "{\"areas\":[],\"overlays\":true}"))
        PcPeer(answers).use { pc ->
            val states = listOf(
                200 to "{\"areas\":[],\"overlays\":true}", 200 to "{\"areas\":[],\"overlays\":false}",
                403 to "{}", 500 to "{}", 200 to "<html>something else</html>",
            ).map { answers["/tv.json"] = it; Pc.ask(pc.address, token, 1000, 1000) }
            // A 403 maps to REMOVED, while a 500 and a 200 whose body is not JSON both map to
            // UNREACHABLE.
            assertEquals(listOf(Pc.State.OK, Pc.State.OVERLAYS_OFF, Pc.State.REMOVED, Pc.State.UNREACHABLE, Pc.State.UNREACHABLE), states)
            // The query carries an empty h parameter and the token as t.
            assertEquals("/tv.json?h=&t=$token", pc.asked.last())
        }
        // A failed connection to loopback port 1 also yields UNREACHABLE, within the 500 ms
        // timeouts.
        assertEquals(Pc.State.UNREACHABLE, Pc.ask("127.0.0.1:1", token, 500, 500))
    }

    @Test
    fun disconnectTellsThePcToForget() {
        PcPeer(mutableMapOf("/tv/forget" to (200 to "{}"))).use { pc ->
            Prefs(RuntimeEnvironment.getApplication()).connect(pc.address, token, "Desk")
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shown<Button>(home.window.decorView) { it.text == home.getString(R.string.disconnect) }.performClick()
            assertFalse(Prefs(home).connected)
            // Prefs is already cleared right after the click, but the forget request reaches the
            // peer later, so it is polled for.
            until(100) { pc.asked.isNotEmpty() }
            assertEquals(listOf("/tv/forget?t=$token"), pc.asked.filter { it.startsWith("/tv/forget") })
        }
    }

    /**
     * Values are interpolated into the JSON unescaped, which is how the broken and non-hex cases
     * are built.
     */
    private fun pair(code: String, pc: String, token: String) =
        pairRequest("{\"code\":\"$code\",\"pc\":\"$pc\",\"token\":\"$token\"}")
}
