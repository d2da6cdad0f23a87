/*
 * Exercises the Live TV screen and the player it opens, against the stub IPTV server with jan.k's
 * account saved as the login screen saves it. The open helper builds LiveActivity, waits for
 * categories, clicks one and waits for its channels. Tests then check the preview and the guide,
 * favourites, the PIN gate on adult content, the archive button, zapping, and an M3U-only account.
 * The preview and the player run on the main looper's clock, which idle advances by hand.
 */
package pl.quadatec.app

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A fresh Prefs on each read, so it shows whatever other code has stored since.
     */
    private val prefs get() = Prefs(ctx)

    @Before fun login() {
        // Resets the stub server, the favourites cache, the parental unlock and M3u, so one test's
        // state does not leak into the next.
        Stubs.start(); Favs.resetCache(); Parental.unlocked = false; M3u.clear()
        // as LoginActivity saves the panel's answer for the account jan.k / tv-jan
        prefs.apply { clear(); token = "tk"; username = "jan.k"; password = "tv-jan"
            allUrls = listOf(Stubs.iptvUrl); serverUrl = Stubs.iptvUrl }
    }

    /**
     * Advances the main looper's clock by ms and runs the delayed posts that fall due, such as the
     * preview start.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun rows(a: LiveActivity, id: Int): List<View> {
        val rv = a.findViewById<RecyclerView>(id)
        // A tall fixed layout creates a view holder for every row.
        rv.measure(0, 0); rv.layout(0, 0, 800, 3000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }
    private fun cats(a: LiveActivity) = rows(a, R.id.catList).map { (it as TextView).text.toString() }
    private fun chans(a: LiveActivity) = rows(a, R.id.chList).map { it.findViewById<TextView>(R.id.name).text.toString() }
    private fun status(a: LiveActivity) = a.findViewById<TextView>(R.id.chStatus).text.toString()

    /** Opens Live TV and the category at [pos]; waits for its channels. */
    private fun open(pos: Int): LiveActivity {
        val a = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        waitFor { cats(a).isNotEmpty() }
        // Clicking a category loads its channels.
        rows(a, R.id.catList)[pos].performClick()
        waitFor { chans(a).isNotEmpty() }
        return a
    }

    private fun previewUri(a: LiveActivity) = a.findViewById<PlayerView>(R.id.preview).player!!
        .currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test fun categoriesChannelsPreviewAndGuide() {
        val a = open(2)
        // Two fixed entries, favourites and recently watched, come before the server's categories,
        // so position 2 is the first server category.
        assertEquals(listOf("★  Ulubione", "⟲  Ostatnio oglądane", "Informacje", "Sport", "Filmy i seriale", "Dla dorosłych"), cats(a))
        assertEquals(listOf("Wioska Info", "Wiadomości 24"), chans(a))
        // The preview starts after a delay, so the clock is moved on 800 ms first.
        idle(800)
        assertEquals(Xtream(prefs).liveUrl("101"), previewUri(a))
        assertTrue(previewUri(a).endsWith("/live/jan.k/tv-jan/101.m3u8"))
        val box = a.findViewById<ViewGroup>(R.id.epgBox)
        // The guide box is expected to show six programmes.
        waitFor { box.childCount == 6 }
        val titles = listOf("Serwis informacyjny", "Pogoda", "Rozmowa dnia", "Gospodarka")
        // The stub guide repeats four titles in 30-minute slots. So the current slot is seconds /
        // 1800, and row i has title (slot + i) mod 4. For example, slot 10 gives Rozmowa dnia,
        // Gospodarka, Serwis informacyjny, and so on.
        val slot = System.currentTimeMillis() / 1000 / 1800
        assertEquals((0..5).map { titles[((slot + it) % 4).toInt()] },
            (0..5).map { box.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() })
        // The first row, airing now, shows the badge.
        assertEquals(View.VISIBLE, box.getChildAt(0).findViewById<View>(R.id.badge).visibility)
    }

    @Test fun longPressAddsFavourite() {
        val a = open(3)
        // A long press on the second Sport channel marks it as a favourite.
        rows(a, R.id.chList)[1].performLongClick()
        assertEquals(View.VISIBLE, rows(a, R.id.chList)[1].findViewById<View>(R.id.star).visibility)
        // Category 0 is favourites, which now lists just that channel.
        rows(a, R.id.catList)[0].performClick()
        assertEquals(listOf("Sport Dwa"), chans(a))
    }

    @Test fun adultCategoryWaitsForPin() {
        val a = open(2)
        // Position 5 is the adult category.
        val adult = rows(a, R.id.catList)[5]
        // Focus alone loads a category, but for the adult one the list must stay empty and the
        // status must show a lock.
        adult.onFocusChangeListener.onFocusChange(adult, true)
        idle(400)
        assertTrue(chans(a).isEmpty())
        assertTrue(status(a).startsWith("🔒"))
        adult.performClick()
        val pin = ShadowDialog.getLatestDialog()
        // Each digit becomes a key event of KEYCODE_0 plus the digit; for example, '4' gives
        // KEYCODE_4.
        fun type(code: String) = code.forEach { pin.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (it - '0'))) }
        type("1234")
        // A wrong PIN keeps the dialog open and loads nothing.
        assertTrue(pin.isShowing && chans(a).isEmpty())
        // 0000 unlocks the category.
        type("0000")
        waitFor { chans(a).isNotEmpty() }
        assertEquals(listOf("Nocne Kino"), chans(a))
    }

    @Test fun archiveButtonAndOkPlay() {
        val a = open(2)
        // The archive button on Wioska Info opens ArchiveActivity and hands the channel over
        // through Store.
        rows(a, R.id.chList)[0].findViewById<View>(R.id.archive).performClick()
        assertEquals(ArchiveActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals("101", Store.archiveChannel?.id)
        // Diagnostic reports are counted before playback, because a stream that plays must add
        // none.
        val reports = Stubs.panel.diagnostics.size
        rows(a, R.id.chList)[1].performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, play).setup().get()
            .findViewById<PlayerView>(R.id.playerView).player!!
        // Each wait step moves the main looper on 10 ms so the player's clock can move forward.
        waitFor { idle(10); player.playbackState == Player.STATE_READY }   // the player's clock moves on
        assertEquals(reports, Stubs.panel.diagnostics.size)
        // Opening a channel puts its category's channels into Store along with the clicked index,
        // which the player zaps through.
        assertEquals(listOf("101", "102"), Store.channels.map { it.id })
        assertEquals(1, Store.index)
        // Category 1 is recently watched, which now holds only the channel just played.
        rows(a, R.id.catList)[1].performClick()
        assertEquals(listOf("Wiadomości 24"), chans(a))
    }

    @Test fun zappingFromFavouritesOntoAnAdultChannelWaitsForPin() {
        // Nocne Kino added from "Dla dorosłych": its favourite keeps the adult flag, its name has none
        Favs.toggle(ctx, Favs.LIVE, "101", JSONObject().put("id", "101").put("num", "1").put("name", "Wioska Info"))
        Favs.toggle(ctx, Favs.LIVE, "401", JSONObject().put("id", "401").put("num", "9").put("name", "Nocne Kino").put("adult", true))
        // Category 0 lists the two favourites in the order they were added.
        val a = open(0)
        assertEquals(listOf("Wioska Info", "Nocne Kino"), chans(a))
        rows(a, R.id.chList)[0].performClick()
        val p = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        fun uri() = p.findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertEquals(Xtream(prefs).liveUrl("101"), uri())
        // DPAD_DOWN moves to the next channel, here the adult one, which must ask for the PIN
        // before it plays.
        p.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        val pin = ShadowDialog.getLatestDialog()
        fun type(code: String) = code.forEach { pin.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (it - '0'))) }
        type("1234")
        assertTrue(pin.isShowing)
        // While the PIN is wrong, the player stays on 101.
        assertEquals(Xtream(prefs).liveUrl("101"), uri())
        type("0000")
        assertEquals(Xtream(prefs).liveUrl("401"), uri())
    }

    @Test fun m3uAccountListsThePlaylist() {
        // An M3U account: no Xtream server, only a playlist URL.
        val list = Stubs.iptvUrl + "/get.php?username=lista&password=tv-lista&type=m3u_plus"
        prefs.apply { clear(); token = "tk"; username = "lista"; password = "tv-lista"; allUrls = emptyList(); serverUrl = null; m3uUrl = list }
        val a = open(3)
        // Position 3 is the playlist's Sport group.
        assertEquals(listOf("Sport Jeden", "Sport Dwa"), chans(a))
        idle(800)
        // The preview plays the playlist entry's own .ts URL, not an Xtream .m3u8 one.
        assertEquals(Stubs.iptvUrl + "/live/lista/tv-lista/201.ts", previewUri(a))
    }
}
