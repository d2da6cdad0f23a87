/*
 * Stores the app's settings in the "wioska" preferences file and developer options in a separate
 * "wioska_dev" file. Credentials, URLs and TV lists go through secret and putSecret, which encrypt
 * them with Vault under a key with a "_v" suffix. Both functions share one in-memory cache held in
 * the companion object, so every Prefs instance sees the same values. Plain entries are read and
 * written directly, and every write uses apply(), so it reaches disk asynchronously.
 */
package pl.quadatec.app

import android.content.Context
import org.json.JSONArray
import java.util.HashMap

class Prefs(ctx: Context) {
    /**
     * Main settings file; clear() wipes it completely.
     */
    private val sp = ctx.getSharedPreferences("wioska", Context.MODE_PRIVATE)
    // ustawienia deweloperskie — osobny plik, clear() go nie czyści
    private val dev = ctx.getSharedPreferences("wioska_dev", Context.MODE_PRIVATE)
    /**
     * Runs in the constructor, so Vault is initialised before any property can reach secret or
     * putSecret.
     */
    init { Vault.init(ctx) }

    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().putString("token", v).apply() }

    var serverUrl: String?   // adres serwera — szyfrowany
        get() = secret("serverUrl"); set(v) { putSecret("serverUrl", v) }
    var username: String?
        get() = secret("username"); set(v) { putSecret("username", v) }
    // imię wyświetlane — jawne, nieszyfrowane
    var displayName: String?
        get() = sp.getString("displayName", null); set(v) { sp.edit().putString("displayName", v).apply() }
    // imię wyświetlane, inaczej login; przy kodzie dostępu bez imienia — pusto
    fun getShownName(): String = displayName ?: (if (accessCode == null) username else null).orEmpty()
    var password: String?
        get() = secret("password"); set(v) { putSecret("password", v) }
    var tmdbKey: String?     // własny klucz TMDB
        get() = secret("tmdb"); set(v) { putSecret("tmdb", v) }
    var promo: String?
        get() = sp.getString("promo", null); set(v) { sp.edit().putString("promo", v).apply() }
    var accessCode: String?  // kod dostępu
        get() = secret("code"); set(v) { putSecret("code", v) }
    var aspect: Int          // dev
        get() = dev.getInt("aspect", 0); set(v) { dev.edit().putInt("aspect", v).apply() }
    var sourceName: String?
        get() = sp.getString("sourceName", null); set(v) { sp.edit().putString("sourceName", v).apply() }
    var lastCategory: String?
        get() = sp.getString("lastCategory", null); set(v) { sp.edit().putString("lastCategory", v).apply() }
    var lastChannel: String?
        get() = sp.getString("lastChannel", null); set(v) { sp.edit().putString("lastChannel", v).apply() }
    var expDate: String?     // data ważności
        get() = sp.getString("expDate", null); set(v) { sp.edit().putString("expDate", v).apply() }
    var streamFormat: String // dev: domyślnie "hls"
        get() = dev.getString("streamFormat", "hls") ?: "hls"
        set(v) { dev.edit().putString("streamFormat", v).apply() }
    /**
     * Only the getter clamps; the setter stores the raw value. For example, a stored 9 with four
     * buffers reads back as 3.
     */
    var bufferLevel: Int     // dev: indeks w Media.BUFFERS, przycięty do zakresu
        get() = dev.getInt("bufferLevel", 2).coerceIn(0, Media.BUFFERS.size - 1)
        set(v) { dev.edit().putInt("bufferLevel", v).apply() }

    var allUrls: List<String>
        get() {
            // A missing entry and malformed JSON both give an empty list.
            val a = runCatching { JSONArray(secret("allUrls") ?: "[]") }.getOrElse { JSONArray() }
            return (0 until a.length()).map { a.getString(it) }
        }
        set(v) { putSecret("allUrls", JSONArray(v).toString()) }  // zapisywane jako JSON — szyfrowane

    var tvs: String? // szyfrowane
        get() = secret("tvs"); set(v) { putSecret("tvs", v) }
    var mainTv: String? // szyfrowane
        get() = secret("mainTv"); set(v) { putSecret("mainTv", v) }
    // jawny wpis, "" gdy brak
    var activeTv: String
        get() = sp.getString("activeTv", "") ?: ""; set(v) { sp.edit().putString("activeTv", v).apply() }

    var serverManual: Boolean
        get() = sp.getBoolean("serverManual", false)
        set(v) { sp.edit().putBoolean("serverManual", v).apply() }

    var ext: Boolean
        get() = sp.getBoolean("ext", false)
        set(v) { sp.edit().putBoolean("ext", v).apply() }

    // URL listy M3U — szyfrowany; pusty traktowany jak brak
    var m3uUrl: String?
        get() = secret("m3u")?.ifBlank { null }
        set(v) = putSecret("m3u", v)

    // serverUrl, a gdy pusty — URL listy M3U
    val pingUrl: String?
        get() = serverUrl?.ifBlank { null } ?: m3uUrl

    /**
     * A blank M3U URL counts as absent here, because m3uUrl maps blank to null.
     */
    fun isLoggedIn(): Boolean = !token.isNullOrEmpty() &&
        (!serverUrl.isNullOrEmpty() || !m3uUrl.isNullOrEmpty())  // token oraz serwer albo lista M3U

    /**
     * Because the cache is shared, other instances read empty values afterwards too; the dev file
     * is left untouched.
     */
    fun clear() { cache.clear(); sp.edit().clear().apply() }

    // --- szyfrowane przez Vault, z pamięcią podręczną ---
    private fun secret(k: String): String? {
        // Cached nulls are honoured, so a key already found absent is not read from disk again.
        if (cache.containsKey(k)) return cache[k]
        // If the encrypted entry is missing or dec returns null, the code falls through to the
        // plain-key check.
        val enc = sp.getString("${k}_v", null)?.let { Vault.dec(it) }
        val v = when {
            enc != null -> enc
            // A plain value stored under the bare key is encrypted into the "_v" entry, the bare
            // key is removed, and the plain value is returned.
            sp.getString(k, null) != null -> {       // migracja jawnego wpisu
                val old = sp.getString(k, null)!!
                sp.edit().putString("${k}_v", Vault.enc(old)).remove(k).apply()
                old
            }
            else -> null
        }
        // Every read result is cached, null included.
        cache[k] = v
        return v
    }
    private fun putSecret(k: String, v: String?) {
        // The cache is updated first, so reads see the new value at once, before apply() has
        // written it.
        cache[k] = v
        // The bare key is always removed, so a later read can never migrate an outdated plain
        // value over the new one; a null value removes the encrypted entry as well.
        sp.edit().remove(k).apply {
            if (v == null) remove("${k}_v") else putString("${k}_v", Vault.enc(v))
        }.apply()
    }
    /**
     * A process-wide cache that is synchronized so that concurrent accessors are allowed.
     */
    companion object { private val cache = java.util.Collections.synchronizedMap(HashMap<String, String?>()) }
}
