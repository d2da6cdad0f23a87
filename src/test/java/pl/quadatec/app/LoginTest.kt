/*
 * Tests the login screen and the home screen it leads to, against the stub panel. The login helper
 * fills either the account fields or, after switching mode, the access code, presses login, and
 * waits until the spinner hides. A successful login must start HomeActivity, finish the login
 * screen, and fill Prefs from the panel's answer. The home tests then check the tiles, the newest
 * movies row and switching between the account's TVs.
 */
package pl.quadatec.app

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Each test starts with empty prefs and a fresh stub server.
     */
    @Before fun setUp() { stubs.Stubs.start(); Prefs(ctx).clear() }

    /** Logs in through the screen; returns it once it has answered. */
    private fun login(u: String? = null, pw: String = "", code: String? = null): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With a code, the screen is switched to code mode; otherwise the username and password
        // fields are filled.
        if (code != null) {
            a.findViewById<View>(R.id.modeSwitch).performClick()
            a.findViewById<EditText>(R.id.code).setText(code)
        } else {
            a.findViewById<EditText>(R.id.username).setText(u)
            a.findViewById<EditText>(R.id.password).setText(pw)
        }
        a.findViewById<View>(R.id.loginBtn).performClick()
        // The spinner hiding marks that the answer has been handled, whether it was success or
        // failure.
        waitFor { a.findViewById<View>(R.id.spinner).visibility != View.VISIBLE }
        return a
    }

    private fun landsOnHome(a: LoginActivity) {
        // Success means HomeActivity was started and the login screen is finishing.
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity?.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun accountLoginFillsPrefsAndOpensHome() {
        landsOnHome(login("jan.k", "tv-jan"))
        val p = Prefs(ctx)
        assertTrue(p.isLoggedIn())
        assertEquals("jan.k", p.username)
        // With no server pinned, the first server of the list is used.
        assertEquals(p.allUrls.first(), p.serverUrl)
        assertEquals("Jan", p.displayName)
        // Account login leaves the access code empty.
        assertNull(p.accessCode)
        // The main TV comes first, then the extra TVs from the panel's answer.
        assertEquals(listOf(Tvs.MAIN_NAME, "Sypialnia"), Tvs.list(p).map { it.name })
    }

    @Test
    fun codeLoginTakesTheAccountFromTheAnswer() {
        // With a code, the username and password come from the panel's answer, not from the
        // screen.
        landsOnHome(login(code = "482913"))
        val p = Prefs(ctx)
        assertEquals("482913", p.accessCode)
        assertEquals("kod.482913", p.username)
        assertEquals("tv-kod", p.password)
    }

    @Test
    fun emptyOrWrongPasswordStaysOnLogin() {
        // An empty password is stopped on the screen with its own message, while a wrong one comes
        // back from the panel.
        val a = login("jan.k", "")
        assertEquals("Wpisz login i hasło", a.findViewById<TextView>(R.id.status).text.toString())
        val b = login("jan.k", "zle")
        assertEquals("Nieprawidłowa nazwa użytkownika lub hasło", b.findViewById<TextView>(R.id.status).text.toString())
        assertNull(shadowOf(b).nextStartedActivity)
        // A failed login neither finishes the screen nor stores a session.
        assertFalse(b.isFinishing || Prefs(ctx).isLoggedIn())
    }

    private fun home(): HomeActivity {
        landsOnHome(login("jan.k", "tv-jan"))
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    @Test
    fun tilesOpenTheirScreens() {
        val h = home()
        // The Live TV tile holds focus from the start, for remote control navigation.
        assertTrue(h.findViewById<View>(R.id.tileLive).hasFocus())
        for ((id, cls) in listOf(R.id.tileLive to LiveActivity::class.java, R.id.tileVod to VodActivity::class.java,
                R.id.tileSeries to VodActivity::class.java, R.id.tileSettings to SettingsActivity::class.java)) {
            h.findViewById<View>(id).performClick()
            val i = shadowOf(h).nextStartedActivity
            assertEquals(cls.name, i.component?.className)
            // Movies and series share VodActivity; only the series tile sets EXTRA_SERIES.
            assertEquals(id == R.id.tileSeries, i.getBooleanExtra(VodActivity.EXTRA_SERIES, false))
        }
    }

    @Test
    fun freshRowShowsNewestMoviesWithPostersAndPlaysOne() {
        val h = home()
        val rv = h.findViewById<RecyclerView>(R.id.carousel)
        // The row fills only after its load finishes.
        waitFor { (rv.adapter?.itemCount ?: 0) > 0 }
        // Laid out 1920 px wide so every tile gets a view holder.
        rv.measure(0, 0); rv.layout(0, 0, 1920, 400)
        val titles = (0 until rv.adapter!!.itemCount).map {
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.cTitle).text.toString()
        }
        // 1004 (newest, no poster) and 1005 (adult) are left out
        assertEquals(listOf("Żółć i miód", "Letnie wakacje", "Ostatni pociąg", "Wyprawa w góry", "Stary film"), titles)
        assertEquals(View.VISIBLE, h.findViewById<View>(R.id.freshHeader).visibility)
        // The first tile is movie 1003, played as an mp4 with vod_1003 as its resume key.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val i = shadowOf(h).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        assertTrue(i.getStringExtra("url")!!.endsWith("/movie/jan.k/tv-jan/1003.mp4"))
        assertEquals("vod_1003", i.getStringExtra("resume"))
    }

    @Test
    fun switchingTvLoadsItsAccount() {
        val h = home()
        val p = Prefs(ctx)
        // A server picked by hand while on the old TV.
        p.serverUrl = p.allUrls[1]  // a pinned second server is dropped with the old TV
        // Channels cached from the old account, which the switch must clear.
        Store.channels = listOf(Channel("1", "1", "TVP", null))
        val row = h.findViewById<LinearLayout>(R.id.tvRow)
        (row.getChildAt(1) as Button).performClick()
        assertEquals("jan.syp", p.username)
        // The pinned server is dropped, so the new account starts on its first server.
        assertEquals(p.allUrls[0], p.serverUrl)
        assertTrue(Store.channels.isEmpty())
        // The active TV's button is marked with a check.
        assertEquals("✓ Sypialnia", (row.getChildAt(1) as Button).text.toString())
    }
}
