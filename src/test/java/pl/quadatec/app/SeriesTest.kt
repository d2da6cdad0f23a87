/*
 * Walks a series from the series list to an episode in the player, using the helpers shared from
 * VodTest. The series screen is built after a saved position is planted for episode 5103. The test
 * checks the name, the season header, the season switch, the episode tags, and that declining the
 * resume dialog plays the episode from 0 under its own ep_ key.
 */
package pl.quadatec.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.quadatec.app.VodTest.Companion.loginJan
import pl.quadatec.app.VodTest.Companion.row
import pl.quadatec.app.VodTest.Companion.text
import pl.quadatec.app.VodTest.Companion.tick
import pl.quadatec.app.VodTest.Companion.vod

@RunWith(RobolectricTestRunner::class)
class SeriesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun seriesOpensSeasonsAndEpisodePlaysWithItsOwnKey() {
        loginJan(ctx)
        val v = vod(ctx, 5, series = true)
        row(v, R.id.list, 0).performClick()
        assertEquals(SeriesActivity::class.java.name, shadowOf(v).nextStartedActivity.component?.className)
        // A saved position of 90 s for episode 5103, which its row shows as ⟲ 1:30.
        Positions.put(ctx, "ep_5103", 90_000)
        val a = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        // Two seasons are expected.
        waitFor { a.findViewById<RecyclerView>(R.id.seasonList).adapter!!.itemCount == 2 }
        tick()
        val d = a.window.decorView
        assertEquals("Komisarz Wilk", text(d, R.id.sName))
        // Season 1 is shown first, with its episode count.
        assertEquals("Sezon 1  (2)", text(d, R.id.epHeader))
        row(a, R.id.seasonList, 1).performClick()
        tick()
        assertEquals("Sezon 2   (2)", (row(a, R.id.seasonList, 1) as TextView).text.toString())
        val ep = row(a, R.id.epList, 0)
        assertEquals("Powrót Wilka", text(ep, R.id.title))
        assertEquals("⟲ 1:30", text(ep, R.id.tag))
        // An episode with no saved position shows its length instead.
        assertEquals("1 h 1 min", text(row(a, R.id.epList, 1), R.id.tag))
        ep.performClick()
        // Choosing no in the resume dialog starts the episode from the beginning, so start is 0.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dlgNo).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        assertTrue(i.getStringExtra("url")!!.endsWith("/series/jan.k/tv-jan/5103.mkv"))
        assertEquals("ep_5103", i.getStringExtra("resume"))
        assertEquals(0L, i.getLongExtra("start", -1))
    }
}
