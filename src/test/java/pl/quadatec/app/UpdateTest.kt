/*
 * Checks UpdateActivity against the panel's list of updates. When the list has a newer 2.2.0
 * entry, install is enabled and the changelog shown. A click then downloads update.apk into the
 * cache and starts an ACTION_VIEW intent for it as a content URI with read permission granted.
 * With only the running version left, the screen reports being up to date and keeps install
 * disabled.
 */
package pl.quadatec.app

import android.content.Intent
import android.view.View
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Stubs are started before each test, so both tests reach the panel.
     */
    @Before fun panel() = stubs.Stubs.start()

    private fun status(a: UpdateActivity) = a.findViewById<TextView>(R.id.status).text.toString()

    @Test fun newerVersionIsDownloadedAndInstalled() {
        val a = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        val install = a.findViewById<View>(R.id.installBtn)
        waitFor { install.isEnabled }
        assertTrue(status(a).contains("2.2.0"))
        assertTrue(a.findViewById<TextView>(R.id.changelog).text.contains("Nowy wygląd"))
        install.performClick()
        // peek waits without removing the intent, so the next line can still take it.
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content", i.data!!.scheme)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(i.data!!.path!!.endsWith("/update.apk"))
        // The file in the cache must be over 64 KiB, so more than a few stray bytes were written.
        assertTrue(File(a.cacheDir, "update.apk").length() > 65536)
    }

    @Test fun runningVersionIsUpToDate() {
        val updates = stubs.Stubs.panel.updates
        val saved = updates.toList()
        // Drops every entry whose version differs from BuildConfig.VERSION_NAME. The list belongs
        // to the shared panel, so the finally block puts the saved entries back and other tests
        // still see 2.2.0.
        updates.removeAll { it.getString("version") != BuildConfig.VERSION_NAME }
        try {
            val a = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
            waitFor { status(a).startsWith("Masz najnowszą") }
            assertFalse(a.findViewById<View>(R.id.installBtn).isEnabled)
        } finally { updates.clear(); updates.addAll(saved) }
    }
}
