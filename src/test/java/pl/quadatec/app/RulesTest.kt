/*
 * Checks rules outside the screens against the stub panel: how Tvs.save picks the account from a
 * login answer, how Diag scrubs its reports, the levels from NetMeter, and how Net turns a
 * bodiless error into HttpError. Each test starts with cleared Prefs and a fresh stub server.
 */
package pl.quadatec.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var p: Prefs

    @Before fun setUp() { Stubs.start(); p = Prefs(ctx).apply { clear() } }

    @Test fun tvsSaveRefreshesTheActiveExtraTvOrFallsBackToTheMainOne() {
        val tv2 = JSONObject().put("id", "tv2").put("name", "Sypialnia").put("token", "t2")
            .put("servers", JSONArray().put("http://b")).put("u", "u2").put("pw", "p2")
        val login = JSONObject().put("token", "t1").put("server", "http://a").put("tvs", JSONArray().put(tv2))
        p.activeTv = "tv2"
        // save returns false while the active extra TV is still in the answer, and loads that TV's
        // token, server and login.
        assertFalse(Tvs.save(p, login, "u1", "p1"))
        assertEquals(listOf("t2", "http://b", "u2", "tv2"), listOf(p.token, p.serverUrl, p.username, p.activeTv))
        login.remove("tvs")   // the extra TV is gone from the account
        // With tvs removed, save returns true, falls back to the main account and blanks activeTv.
        assertTrue(Tvs.save(p, login, "u1", "p1"))
        assertEquals(listOf("t1", "http://a", "u1", ""), listOf(p.token, p.serverUrl, p.username, p.activeTv))
    }

    @Test fun diagScrubsAddressesHostsAndIps() {
        p.username = "jan.k"
        // The report arrives at the panel later, so it is awaited and found by its RulesTest
        // marker.
        Diag.send(ctx, JSONObject().put("error", "RulesTest http://srv.example.com:8080/live/jan.k/tv-jan/1.ts cdn.tvp.pl 10.0.0.7 2001:db8::7 ok"))
        waitFor { Stubs.panel.diagnostics.any { it.getString("logData").contains("RulesTest") } }
        val log = Stubs.panel.diagnostics.last { it.getString("logData").contains("RulesTest") }.getString("logData")
        // The URL, the host name, the IPv4 and the IPv6 address are each replaced by a
        // placeholder, and the password inside the URL goes with it.
        assertTrue(log, log.contains("RulesTest <adres> <domena> <ip> <ip> ok"))
        assertFalse(log.contains("tv-jan"))
    }

    @Test fun netMeterLevels() {
        p.serverUrl = Stubs.iptvUrl   // the server answers; the download host can't be reached here
        // Level 2 when the server answers; a speed of -1.0 when the download host cannot be
        // reached.
        assertEquals(NetMeter.Info(2, -1.0), NetMeter.measure(p))
        // Nothing listens on port 1, so the level is 0.
        p.serverUrl = "http://127.0.0.1:1"
        assertEquals(NetMeter.Info(0, -1.0), NetMeter.measure(p))
    }

    @Test fun netErrorWithoutABodyIsAnHttpError() {
        // A response length of -1 sends a 503 with no body.
        val s = stubs.server().apply { createContext("/") { it.sendResponseHeaders(503, -1); it.close() }; start() }
        try {
            val e = runCatching { Net.getJson(stubs.url(s) + "/x") }.exceptionOrNull()
            // The message is built from the code alone.
            assertEquals(listOf(503, "Błąd serwera (503)"), listOf((e as HttpError).code, e.message))
        } finally { s.stop(0) }
    }
}
