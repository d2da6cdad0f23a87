/*
 * Covers start-up routing and stored secrets. SplashActivity must start nothing at once and, after
 * the main looper has run 2.8 s on, open LoginActivity or HomeActivity depending on whether Prefs
 * holds a token. Prefs.password must read back while none of the stored values in the "wioska"
 * preferences holds it in plain text. Link.seal and Link.open must round-trip and reject a changed
 * byte.
 */
package pl.quadatec.app

import android.content.Context
import android.os.Looper
import java.time.Duration
import javax.crypto.AEADBadTagException
import javax.crypto.spec.SecretKeySpec
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun splashOpens(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Straight after setup no activity is started, so the splash waits before routing.
        assertNull(shadowOf(splash).nextStartedActivity)
        // Runs 2800 ms of main-looper time without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800))
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun splashOpensLoginWhenLoggedOut() {
        Prefs(ctx).clear()
        assertEquals(LoginActivity::class.java.name, splashOpens())
    }

    @Test
    fun splashOpensHomeWhenLoggedIn() {
        // serverUrl points at port 1, where nothing answers, and Home is still expected, so the
        // routing needs no reply from a server.
        Prefs(ctx).apply { clear(); token = "tk"; serverUrl = "http://127.0.0.1:1" }
        assertEquals(HomeActivity::class.java.name, splashOpens())
    }

    @Test
    fun secretsReadBackAndAreNotPlain() {
        Prefs(ctx).password = "tajne-haslo"
        val sp = ctx.getSharedPreferences("wioska", Context.MODE_PRIVATE)
        // Every stored value is joined into one string, so the check fails if any key holds the
        // plain password.
        assertFalse(sp.all.values.joinToString().contains("tajne-haslo"))
        assertEquals("tajne-haslo", Vault.dec(sp.getString("password_v", null)!!))
        assertEquals("tajne-haslo", Prefs(ctx).password)
    }

    @Test(expected = AEADBadTagException::class)
    fun linkOpensSealedAndRefusesAltered() {
        // A fixed 32-byte AES key with bytes 0 to 31, so the test needs no key store.
        val key = SecretKeySpec(ByteArray(32) { it.toByte() }, "AES")
        val sealed = Link.seal("{\"a\":1}".toByteArray(), key)
        assertEquals("{\"a\":1}", String(Link.open(sealed, key)))
        // Raises byte 20 of the decoded sealed data by one; the test passes only if open then
        // throws AEADBadTagException.
        val raw = Base64.decode(sealed, Base64.DEFAULT).also { it[20] = (it[20] + 1).toByte() }
        Link.open(Base64.encodeToString(raw, Base64.NO_WRAP), key)
    }
}
