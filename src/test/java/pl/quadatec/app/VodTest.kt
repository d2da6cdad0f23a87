/*
 * Drives VodActivity for movies after a login done as the app does it: LoginActivity, then
 * HomeActivity from the intent the login started, waiting until the TMDb key is stored. The
 * screens debounce focus and details, so the helpers run the main looper with tick around each
 * focus move. They then wait for the list header to end with ")", i.e. to show its count. Tests
 * cover the category list, favourites added by long click, recently watched after a play, search,
 * and details with TMDb cast and a resume point.
 */
package pl.quadatec.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class VodTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun setUp() { loginJan(ctx) }

    companion object {
        /** Jan logs in as the app does: LoginActivity, then Home, which fetches the TMDb key from the panel. */
        fun loginJan(ctx: Context): Prefs {
            Stubs.start()
            Prefs(ctx).clear()
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            login.findViewById<EditText>(R.id.username).setText("jan.k")
            login.findViewById<EditText>(R.id.password).setText("tv-jan")
            login.findViewById<View>(R.id.loginBtn).performClick()
            waitFor { login.isFinishing }
            // Home is built from the intent LoginActivity started, so it gets whatever that intent
            // carries.
            Robolectric.buildActivity(HomeActivity::class.java, shadowOf(login).nextStartedActivity).setup()
            // Returns only once Home has stored tmdbKey, so callers can rely on the key being in
            // Prefs.
            return Prefs(ctx).also { p -> waitFor { p.tmdbKey != null } }
        }

        /** Runs the main looper [ms] on: the screens debounce selections and details. */
        fun tick(ms: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        /**
         * findViewHolderForAdapterPosition gives null for a row that is not laid out, so the !!
         * fails the test there.
         */
        fun row(a: Activity, list: Int, pos: Int): View =
            a.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(pos)!!.itemView

        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

        /** Movies (or series) from Home's tile, with category [cat] opened once its items are in. */
        fun vod(ctx: Context, cat: Int, series: Boolean = false): VodActivity {
            val a = Robolectric.buildActivity(VodActivity::class.java,
                Intent(ctx, VodActivity::class.java).putExtra(VodActivity.EXTRA_SERIES, series)).setup().get()
            waitFor { a.findViewById<RecyclerView>(R.id.catList).adapter!!.itemCount > 0 }
            pick(a, cat)
            return a
        }

        /** Moves the focus onto category [cat], as the D-pad does, and waits for its items. */
        fun pick(a: VodActivity, cat: Int) {
            // The first tick lets earlier debounced work settle before the focus moves; the second
            // lets the focus change take effect.
            tick(); row(a, R.id.catList, cat).requestFocus(); tick()
            // The header ends with ")" once it shows the item count, e.g. "☰  Wszystkie  (7)".
            waitFor { text(a.window.decorView, R.id.listHeader).endsWith(")") }
            tick()
        }
    }

    private fun header(a: VodActivity) = text(a.window.decorView, R.id.listHeader)

    @Test fun categoriesAllFavouritesAndRecent() {
        // Category 3 is "☰  Wszystkie", after search, favourites and recent, as the list below
        // shows.
        val a = vod(ctx, 3)
        val cats = a.findViewById<RecyclerView>(R.id.catList)
        assertEquals(listOf("🔍  Szukaj", "★  Ulubione", "⟲  Ostatnio oglądane", "☰  Wszystkie", "Komedie", "Dramaty", "Dla dorosłych"),
            (0 until cats.adapter!!.itemCount).map { (row(a, R.id.catList, it) as TextView).text.toString() })
        assertEquals("☰  Wszystkie  (7)", header(a))
        // A long click on row 1 marks it as a favourite, which is why Ulubione later lists
        // "Ostatni pociąg" alone.
        row(a, R.id.list, 1).performLongClick()
        // With no saved position, a click on row 2 starts PlayerActivity with no resume dialog,
        // and that film becomes the one recently watched entry.
        row(a, R.id.list, 2).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        pick(a, 1)
        assertEquals("★  Ulubione  (1)", header(a))
        assertEquals("Ostatni pociąg", text(row(a, R.id.list, 0), R.id.name))
        pick(a, 2)
        assertEquals("⟲  Ostatnio oglądane  (1)", header(a))
        assertEquals("Żółć i miód", text(row(a, R.id.list, 0), R.id.name))
    }

    private fun search(a: VodActivity, q: String) {
        row(a, R.id.catList, 0).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        ((shadowOf(d).view as ViewGroup).getChildAt(0) as EditText).setText(q)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        tick()
    }

    @Test fun searchRefusesOneLetterAndFindsByFragment() {
        val a = vod(ctx, 4)
        // " ż " is one letter once trimmed, so the search is refused with a toast.
        search(a, " ż ")
        assertEquals("Wpisz co najmniej 2 litery", ShadowToast.getTextOfLatestToast())
        search(a, "zolc")
        // The header quotes the query and shows the number of matches.
        waitFor { header(a) == "Szukaj: „zolc”  (1)" }
        tick()
        assertEquals("Żółć i miód", text(row(a, R.id.list, 0), R.id.name))
    }

    @Test fun detailsWithTmdbCastAndOkResumes() {
        // A saved position of 120000 ms for vod_1001 should show as 2:00 and make the click below
        // offer to resume.
        Positions.put(ctx, "vod_1001", 120_000)
        val a = vod(ctx, 4)
        val d = a.window.decorView
        waitFor { text(d, R.id.dPeople).isNotEmpty() }
        assertEquals("Reżyseria: Anna Nowak", text(d, R.id.dPeople))
        // 1 h 44 min is 104 minutes.
        assertEquals("2021   •   ★ 7.2   •   1 h 44 min", text(d, R.id.dMeta))
        assertEquals("⟲ Obejrzane do 2:00", text(d, R.id.dResume))
        val cast = a.findViewById<LinearLayout>(R.id.cast)
        waitFor { tick(100); cast.childCount == 3 }   // TMDb's cast, not the provider's two names
        assertEquals("Zofia Mak", text(cast.getChildAt(2), R.id.castName))
        row(a, R.id.list, 0).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dlgYes).performClick()
        val i = shadowOf(a).nextStartedActivity
        // The URL follows the /movie/{user}/{password}/{id}.{ext} form with jan's login.
        assertTrue(i.getStringExtra("url")!!.endsWith("/movie/jan.k/tv-jan/1001.mp4"))
        assertEquals("vod_1001", i.getStringExtra("resume"))
        // Confirming resume passes the saved 120000 ms as the start.
        assertEquals(120_000L, i.getLongExtra("start", -1))
    }
}
