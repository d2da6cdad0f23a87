/*
 * Drives the archive screen against the local stub server. A channel with archive is put into
 * Store, ArchiveActivity is built, and the test waits for it to load. Its day list and programme
 * list are then compared with the guide that the same Xtream client fetches. Finally the test
 * clicks the oldest programme of today and checks that PlayerActivity starts with the timeshift
 * URL, which the stub answers with 200.
 */
package pl.quadatec.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class ArchiveTest {
    @Test fun daysAndProgrammesNewestFirstAndOkPlaysTimeshift() {
        Stubs.start()
        val prefs = Prefs(RuntimeEnvironment.getApplication()).apply {
            clear(); token = "tk"; username = "jan.k"; password = "tv-jan"; serverUrl = Stubs.iptvUrl }
        val api = Xtream(prefs)
        // Set before the activity is built, because the screen takes its channel from Store.
        Store.archiveChannel = api.liveChannels("1").first()  // Wioska Info, 3 days of archive
        val a = Robolectric.buildActivity(ArchiveActivity::class.java).setup().get()
        // The status view going away is taken as the sign that loading has finished.
        waitFor { a.findViewById<View>(R.id.status).visibility == View.GONE }

        fun rows(id: Int): List<View> {
            val rv = a.findViewById<RecyclerView>(id)
            // Laying the list out at a very tall fixed size gives every row a view holder, so
            // findViewHolderForAdapterPosition does not return null for rows that would be off
            // screen.
            rv.measure(0, 0); rv.layout(0, 0, 800, 40000)
            return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        }
        val now = System.currentTimeMillis() / 1000
        val day = SimpleDateFormat("yyyyMMdd")
        fun key(p: Program) = day.format(Date(p.start * 1000))
        // Only programmes that started in the last three days (3 × 86400 s back from now) count,
        // matching the channel's archive length; key groups each one by its local yyyyMMdd date.
        val window = api.fullEpg("101").filter { it.start in now - 3 * 86400..now }
        val days = rows(R.id.dayList).map { (it as TextView).text.toString() }
        assertEquals(window.map(::key).distinct().size, days.size)
        // Newest day first, so today's label comes before yesterday's.
        assertEquals(listOf("Dziś", "Wczoraj"), days.take(2))

        val today = window.filter { key(it) == day.format(Date()) }.sortedByDescending { it.start }
        val progs = rows(R.id.progList)
        assertEquals(today.map { it.timeRange() + it.title },
            progs.map { it.findViewById<TextView>(R.id.time).text.toString() + it.findViewById<TextView>(R.id.title).text })
        // Today's list runs newest first, so row 0 is the programme airing now, tagged as playable
        // from its start.
        assertEquals("TERAZ • od początku", progs[0].findViewById<TextView>(R.id.tag).text.toString())

        // The last row is the oldest of today's programmes.
        progs.last().performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        val url = i.getStringExtra("url")!!
        assertEquals(api.archiveUrl("101", today.last()), url)
        // The stub server serves that archive address, so the request returns 200.
        assertEquals(200, (URL(url).openConnection() as HttpURLConnection).responseCode)
    }
}
