/*
 * Logs in as jan through VodTest.loginJan, sets serverUrl to the one listed URL that is not
 * Stubs.iptvUrl, and expects Servers.pickFastest to return true and leave serverUrl on
 * Stubs.iptvUrl.
 */
package pl.quadatec.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.quadatec.app.VodTest.Companion.loginJan
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    @Test fun pickFastestSkipsADeadServer() {
        val p = loginJan(RuntimeEnvironment.getApplication())
        assertEquals(2, p.allUrls.size)            // the panel lists the stand-in and a dead port
        // Starting on the other URL means the test passes only if pickFastest moves serverUrl away
        // from it.
        p.serverUrl = p.allUrls.first { it != Stubs.iptvUrl }
        assertTrue(Servers.pickFastest(p))
        assertEquals(Stubs.iptvUrl, p.serverUrl)
    }
}
