package pl.quadatec.app

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.spec.SecretKeySpec

/** Encrypts stored secrets with AES-GCM (through Link) under a random 256-bit key kept in its own preferences file. */
object Vault {
    private val AAD = "wioska-vault-v1".toByteArray()
    private lateinit var key: SecretKeySpec

    /** Loads the key, making it on first use; Prefs calls this before it reads or writes a secret. */
    @Synchronized
    fun init(ctx: Context) {
        if (::key.isInitialized) return
        val sp = ctx.getSharedPreferences("wioska_vault", Context.MODE_PRIVATE)
        val stored = sp.getString("k", null) ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
            .let { Base64.encodeToString(it, Base64.NO_WRAP) }.also { sp.edit().putString("k", it).apply() }
        key = SecretKeySpec(Base64.decode(stored, Base64.DEFAULT), "AES")
    }

    fun enc(plain: String): String = Link.seal(plain.toByteArray(), key, AAD)

    /** Null when the value can't be opened (another key, or altered). */
    fun dec(sealed: String): String? = runCatching { String(Link.open(sealed, key, AAD)) }.getOrNull()
}
