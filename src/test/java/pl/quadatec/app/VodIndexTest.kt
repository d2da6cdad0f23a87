/*
 * Exercises VodIndex with two VodItems supplied through a fetch lambda. The index is searched with
 * queries that differ in accents and case, keyed apart for movies and series, and read back from
 * disk once the copy in memory is cleared.
 */
package pl.quadatec.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VodIndexTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val items = listOf(
        VodItem("1", "Żółć i łzy", "http://p/1.jpg", "7.5", "2020", "mp4", "plot\twith tab", "Dramat"),
        VodItem("2", "Inny film", null, "", "", "mkv"),
    )

    @Test
    fun searchIgnoresAccentsAndL() {
        val d = VodIndex.get(ctx, "search", { items })
        // "zolc" finds "Żółć", so Polish letters are folded to plain ones before matching.
        assertEquals(listOf("1"), VodIndex.search(d, "zolc").map { it.id })
        // "LZY" finds "łzy": ł counts as l and case is ignored.
        assertEquals(listOf("1"), VodIndex.search(d, "LZY").map { it.id })
    }

    @Test
    fun moviesAndSeriesKeepApart() {
        val prefs = Prefs(ctx).apply { username = "jan" }
        assertNotEquals(VodIndex.key(prefs, false), VodIndex.key(prefs, true))
    }

    @Test
    fun savedIndexReadsBackWithoutFetch() {
        VodIndex.get(ctx, "disk", { items })
        VodIndex.clear()
        // The lambda throws if called, so this get must be served from what the first get saved.
        val d = VodIndex.get(ctx, "disk", { error("fetched again") })
        assertEquals(items[1], d.items[1])
        // The tab in the plot comes back as a space, while the item without poster, rating or year
        // reads back unchanged.
        assertEquals(items[0].copy(plot = "plot with tab"), d.items[0])
    }
}
