/*
 * Tests PlayerActivity against the stub IPTV server: zapping through the live list in Store,
 * resuming a movie after more than a minute of play, a single diagnostic report for a stream that
 * cannot play, and the stereo downmix of 5.1 audio. Playback runs on the main looper's clock,
 * which VodTest.tick advances. Prefs hold jan.k's Xtream login so that Xtream builds the same URLs
 * as the app.
 */
package pl.quadatec.app

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import java.nio.ByteBuffer
import java.nio.ByteOrder
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.ui.PlayerView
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
class PlayerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var prefs: Prefs

    @Before fun login() {
        Stubs.start()
        prefs = Prefs(ctx).apply { clear(); serverUrl = Stubs.iptvUrl; username = "jan.k"; password = "tv-jan" }
    }

    /**
     * The URI of the item currently loaded in the activity's player.
     */
    private fun uri(a: PlayerActivity) =
        a.findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    /**
     * An intent built the way the movie list builds it: the Xtream movie URL plus a title.
     */
    private fun movie(id: String, ext: String, title: String) =
        Intent(ctx, PlayerActivity::class.java).putExtra("url", Xtream(prefs).movieUrl(id, ext)).putExtra("title", title)

    @Test fun liveStartsAtIndexAndZapsWrapping() {
        val api = Xtream(prefs)
        // Two categories of two channels each give Store a list of four.
        Store.channels = api.liveChannels("1") + api.liveChannels("2")
        Store.index = 1
        // Without an intent, the player takes Store.channels at Store.index.
        val a = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        assertEquals(api.liveUrl(Store.channels[1].id), uri(a))
        repeat(2) { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)) }
        assertEquals(3, Store.index)
        // Each zap records the channel in prefs.lastChannel.
        assertEquals(Store.channels[3].id, prefs.lastChannel)
        assertEquals(api.liveUrl(Store.channels[3].id), uri(a))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        // From index 3, CHANNEL_DOWN is expected to wrap around the four-channel list to 0.
        assertEquals(0, Store.index)
    }

    @Test fun moviePlayedPastAMinuteResumesFromMovies() {
        val vod = VodTest.vod(ctx, 4)
        // Row 0 of the movie list is movie 1001.
        VodTest.row(vod, R.id.list, 0).performClick()
        val c = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(vod).nextStartedActivity).setup()
        val player = c.get().findViewById<PlayerView>(R.id.playerView).player!!
        waitFor { VodTest.tick(10); player.playbackState == Player.STATE_READY }
        // Seventy one-second ticks play past the one-minute mark.
        repeat(70) { VodTest.tick(1000) }
        // Pausing the activity saves the position under vod_1001; the 65–72 s window allows for
        // the ticks spent getting ready.
        c.pause()
        val saved = Positions.get(ctx, "vod_1001")
        assertTrue("$saved", saved in 65_000..72_000)
        VodTest.row(vod, R.id.list, 0).performClick()
        // Choosing yes in the resume dialog starts from the saved position.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dlgYes).performClick()
        assertEquals(saved, shadowOf(vod).nextStartedActivity.getLongExtra("start", -1))
    }

    @Test fun unplayableStreamSendsOneReport() {
        // An avi stream the player cannot play.
        Robolectric.buildActivity(PlayerActivity::class.java, movie("1006", "avi", "Stary film")).setup()
        fun reports() = Stubs.panel.diagnostics.count { it.getString("logData").contains("Stary film") }
        waitFor { VodTest.tick(10); reports() > 0 }
        // Extra real time and looper time give a second report the chance to arrive, so the count
        // proves the report is sent once.
        Thread.sleep(500)
        VodTest.tick(1000)
        assertEquals(1, reports())
    }

    @Test fun surroundIsDownmixedAtItsStatedWeights() {
        // stereoDownmix is private in Media, so it is reached through reflection.
        val proc = Media::class.java.getDeclaredMethod("stereoDownmix").apply { isAccessible = true }.invoke(Media) as AudioProcessor
        // Six channels of 16-bit PCM at 48 kHz.
        proc.configure(AudioProcessor.AudioFormat(48000, 6, C.ENCODING_PCM_16BIT)); proc.flush()
        val frame = ShortArray(6).also { it[0] = 10000 }   // front left of 5.1, weight 1 to the left
        // One frame is 6 samples × 2 bytes = 12 bytes.
        proc.queueInput(ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder()).apply { asShortBuffer().put(frame) })
        val out = proc.output.order(ByteOrder.nativeOrder()).asShortBuffer()
        // The output is stereo: left 10000 and right 0.
        assertEquals(listOf(10000, 0), listOf(out.get(0).toInt(), out.get(1).toInt()))
    }
}
