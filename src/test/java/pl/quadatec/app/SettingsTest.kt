/*
 * Drives SettingsActivity under Robolectric after a real login through LoginActivity against the
 * Stubs panel, clicking rows and answering the dialogs they open. The helpers always act on
 * ShadowDialog's latest dialog, so each step works on whatever dialog the previous click showed.
 * pick steps a picker right and confirms by clicking its name, and pin types digits as key events.
 * Tests check both stored values (Prefs, Players, Parental, the panel) and the subtitles the
 * screen shows, and wait for background work with waitFor, which idles the main looper until a
 * condition holds.
 */
package pl.quadatec.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Kept as a controller, not just the activity, so tests can pause and resume it or replace it
     * with a newly built one.
     */
    private lateinit var c: ActivityController<SettingsActivity>
    /**
     * A getter rather than a stored value: after a test reassigns c, every helper reads the new
     * activity.
     */
    private val a get() = c.get()

    /** Logs in as jan through the login screen, then opens Settings once its sources are checked. */
    @Before fun open() {
        // Clearing Prefs after starting the stubs means each test's account and settings come only
        // from the login below, not from an earlier test.
        Stubs.start(); Prefs(ctx).clear()
        val l = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        l.findViewById<EditText>(R.id.username).setText("jan.k")
        l.findViewById<EditText>(R.id.password).setText("tv-jan")
        l.findViewById<View>(R.id.loginBtn).performClick()
        // Login finishes asynchronously, and the test takes the activity finishing as the sign
        // that it succeeded.
        waitFor { l.isFinishing }
        c = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // The source check fills setSources in the background; two rows are expected, matching the
        // two server URLs the panel lists for jan.
        waitFor { sources().size == 2 }
    }

    /**
     * Every child of setSources is cast to TextView, so a child of any other type makes the helper
     * throw.
     */
    private fun sources() = a.findViewById<LinearLayout>(R.id.setSources).let { b -> (0 until b.childCount).map { (b.getChildAt(it) as TextView).text.toString() } }
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = a.findViewById<View>(id).performClick()
    private fun dlg() = ShadowDialog.getLatestDialog()
    private fun dlgText(id: Int) = dlg()?.findViewById<TextView>(id)?.text?.toString()
    /**
     * Clicks pickRight steps times, then confirms with pickName; pick(0) confirms the entry the
     * picker opened on. In the player row, pick(0) chooses the live-TV entry and opens a second
     * picker, where pick(1) moves from the built-in player to VLC.
     */
    private fun pick(steps: Int) = dlg().run { repeat(steps) { findViewById<View>(R.id.pickRight).performClick() }; findViewById<View>(R.id.pickName).performClick() }
    private fun yes() = dlg().findViewById<View>(R.id.dlgYes).performClick()
    /**
     * Each digit becomes KEYCODE_0 plus its value, e.g. '4' gives KEYCODE_4, which works because
     * Android's digit key codes are consecutive; only ACTION_DOWN events are sent.
     */
    private fun pin(code: String) = dlg().let { d -> code.forEach { d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (it - '0'))) } }
    /**
     * nextStartedActivity removes the intent it returns, so each call to opens reads only the
     * activity started by its own click.
     */
    private fun opens(id: Int) = click(id).let { shadowOf(a).nextStartedActivity }

    @Test fun pickerRowsSaveTheirChoice() {
        val p = Prefs(ctx)
        click(R.id.setFormat); pick(1)
        click(R.id.setBuffer); pick(1)
        click(R.id.setAspect); pick(2)
        // Each picker both writes Prefs and relabels its row, so the next assertion checks the
        // visible subtitles separately.
        assertEquals(listOf("ts", 3, 2), listOf(p.streamFormat, p.bufferLevel, p.aspect))
        assertEquals(listOf("TS", "Długi (5 s)", "Rozciągnij"), listOf(text(R.id.setFormatSub), text(R.id.setBufferSub), text(R.id.setAspectSub)))
        // With a package named org.videolan.vlc installed in Robolectric's package manager, the
        // player picker has VLC to offer next to the built-in player.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "org.videolan.vlc" })
        click(R.id.setPlayer); pick(0)   // "Telewizja na żywo"
        // The second picker opens on the built-in player, so one step right reaches VLC.
        assertEquals("Wioska (wbudowany)", dlgText(R.id.pickName))
        pick(1)
        // The chosen player is stored as its package name under Players.LIVE.
        assertEquals("org.videolan.vlc", Players.get(ctx, Players.LIVE))
        assertEquals("VLC", text(R.id.setPlayerSub))
    }

    /**
     * Traces the PIN dialog. The wrong old PIN 1111 shows an error. The stored 0000 moves on to
     * the new-code step. 1234 followed by 4321 is a mismatch, and the PIN stays 0000. A single
     * further 1234 then saves it and closes the dialog, so after a mismatch the first new entry is
     * kept and only the confirmation is asked again.
     */
    @Test fun pinChangeChecksTheOldOneAndAsksTheNewOneTwice() {
        click(R.id.setPin)
        pin("1111"); assertTrue(dlgText(R.id.pinText)!!.startsWith("Błędny kod"))
        pin("0000"); assertEquals("Nowy kod PIN", dlgText(R.id.pinTitle))
        pin("1234"); pin("4321"); assertTrue(dlgText(R.id.pinText)!!.startsWith("Błędny kod"))
        assertEquals("0000", Parental.pin(ctx))
        pin("1234")
        assertEquals("1234", Parental.pin(ctx))
        assertFalse(dlg().isShowing)
    }

    @Test fun suggestionReachesThePanel() {
        click(R.id.setContact)
        dlg().findViewById<EditText>(R.id.inEdit).setText("Dodajcie kanał sportowy")
        dlg().findViewById<View>(R.id.inSend).performClick()
        // Sending goes to the panel in the background; the thank-you title is the sign that it has
        // finished.
        waitFor { dlgText(R.id.dlgTitle) == "Dziękujemy!" }
        assertTrue("Dodajcie kanał sportowy" in Stubs.panel.suggestions)
    }

    @Test fun sourcesAreCheckedAndAServerCanBePinned() {
        val p = Prefs(ctx)
        // Before any choice, the label names the server in use and source 0 works and is marked
        // active, while source 1 fails.
        assertEquals("Serwer: Wioska IPTV", text(R.id.setServer))
        assertTrue(sources()[0].contains("działa") && sources()[0].endsWith("AKTYWNE"))
        assertTrue(sources()[1].contains("nie działa"))
        click(R.id.setSourcesBox)
        // The server picker opens only after a wait, so its contents are awaited instead of being
        // read at once.
        waitFor { dlgText(R.id.pickTitle) == "Wybór serwera" }
        pick(1)   // Źródło 1
        // Choosing a source by hand sets serverManual, and the active row gains the "wybrane
        // ręcznie" suffix once the screen refreshes.
        assertTrue(p.serverManual)
        waitFor { sources()[0].endsWith("AKTYWNE (wybrane ręcznie)") }
        click(R.id.setSourcesBox)
        // The picker reopens on the pinned source, so pick(2) counts its two steps from Źródło 1.
        waitFor { dlgText(R.id.pickName)?.startsWith("Źródło 1") == true }
        pick(2)   // back to automatic
        assertFalse(p.serverManual)
        waitFor { sources()[0].endsWith("AKTYWNE") }
        // Back on automatic, serverUrl returns to the working server.
        assertEquals(Stubs.iptvUrl, p.serverUrl)
    }

    @Test fun cacheIsMeasuredAndCleared_resetKeepsLogin_logoutGoesToLogin() {
        // 1572864 bytes is 1.5 × 1048576, which the screen should show as "1.5 MB".
        File(a.cacheDir, "poster.jpg").writeBytes(ByteArray(1572864))
        // The cache size is re-measured when the screen resumes, so pause and resume make it see
        // the new file.
        c.pause().resume()
        waitFor { text(R.id.setCacheSub) == "zajmuje 1.5 MB" }
        click(R.id.setCache); yes()
        waitFor { ShadowToast.getTextOfLatestToast() == "Wyczyszczono pamięć podręczną (zwolniono 1.5 MB)" }
        assertFalse(File(a.cacheDir, "poster.jpg").exists())

        // A PIN and a format that differ from the defaults, so the reset below has something to
        // restore.
        Parental.setPin(ctx, "1234"); Prefs(ctx).streamFormat = "ts"
        click(R.id.setReset); yes()
        assertEquals("0000", Parental.pin(ctx))
        assertEquals("HLS", text(R.id.setFormatSub))
        // Reset restores PIN 0000 and format HLS but leaves the login in place.
        assertTrue(Prefs(ctx).isLoggedIn())

        click(R.id.setLogout); yes()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, i.component?.className)
        // Logout must start LoginActivity with FLAG_ACTIVITY_CLEAR_TASK so no earlier screen stays
        // on the back stack, and must clear the login.
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(Prefs(ctx).isLoggedIn())
    }

    @Test fun rowsOpenTheirScreensAndPromo() {
        val reply = org.json.JSONObject().put("me", false).put("at", System.currentTimeMillis()).put("text", "Odpowiedź")
        // Adds a reply with me=false to the panel's chat for the current token; getValue throws if
        // the panel holds no chat for that token.
        Stubs.panel.chats.getValue(Prefs(ctx).token!!).add(reply)
        // Pausing and resuming makes the screen check the chat again and mark the new reply.
        c.pause().resume()
        waitFor { text(R.id.setChatSub) == "● nowa odpowiedź" }
        assertEquals(ChatActivity::class.java.name, opens(R.id.setChat).component?.className)
        assertEquals(UpdateActivity::class.java.name, opens(R.id.setUpdate).component?.className)
        assertEquals(SpeedTestActivity::class.java.name, opens(R.id.setSpeed).component?.className)
        assertEquals("Poleć Wioska TV znajomym", text(R.id.setPromoTitle))
        click(R.id.setPromo)
        // The promo dialog's text is expected to end with the phone line.
        assertTrue(dlgText(R.id.dlgText)!!.endsWith("Zadzwoń: 500 600 700"))
    }

    @Test fun extModeKeepsPromoHiddenAfterTheSourceCheck() {
        // ext is set before a new activity is built, so the setting applies from that activity's
        // first start.
        Prefs(ctx).ext = true
        c = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // Waiting for the two source rows means visibility is read after the background check has
        // finished and updated the screen.
        waitFor { sources().size == 2 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.setPromo).visibility)
    }
}
