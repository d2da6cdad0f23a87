/*
 * Runs SpeedTestActivity twice against the local server. With serverUrl on Stubs.iptvUrl, the ping
 * and IP lookup succeed but the download hosts fail. With port 1, nothing answers at all. The
 * spAgain button is disabled while a run is in progress, so its being enabled marks the end of a
 * run, and each wait allows 60 s.
 */
package pl.quadatec.app

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun pingsTheIptvHostThenJudgesTheFailedDownload() {
        Stubs.start()
        val p = Prefs(ctx).apply { clear(); serverUrl = Stubs.iptvUrl }
        val a = Robolectric.buildActivity(SpeedTestActivity::class.java).setup().get()
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        val again = a.findViewById<View>(R.id.spAgain)
        assertFalse(again.isEnabled)
        // The IP is awaited as well, since the button alone may be enabled before the IP row
        // changes from the placeholder "—".
        waitFor(60000) { again.isEnabled && text(R.id.spIp) != "—" }
        // The ping reads as a whole number of ms, with the best result in the subtitle.
        assertTrue(text(R.id.spPingVal).matches(Regex("\\d+ ms")) && text(R.id.spPingSub).startsWith("najlepszy "))
        assertEquals("127.0.0.1", text(R.id.spIp))
        // the download hosts can't be reached: a working server alone rates the link very weak
        assertEquals("BARDZO SŁABE", text(R.id.spVerdict))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.spAdvBox).visibility)
        // With a working server the advice box is shown but leaves out the cable tip.
        assertFalse(text(R.id.spAdvice).contains("kabel internetowy"))

        p.serverUrl = "http://127.0.0.1:1"   // nothing answers: no connection, and the cable tip first
        again.performClick()
        waitFor(60000) { again.isEnabled }
        assertEquals("BRAK POŁĄCZENIA", text(R.id.spVerdict))
        assertEquals("—", text(R.id.spPingVal))
        // With no connection the ping stays "—" and the advice opens with the cable check.
        assertTrue(text(R.id.spAdvice).startsWith("•  Sprawdź, czy kabel internetowy"))
    }
}
