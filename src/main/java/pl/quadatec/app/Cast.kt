package pl.quadatec.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Shared "obsada" (cast) renderer: parse the provider's cast string into names,
 * resolve a head's portrait via Wikipedia, fill a horizontal cast row, and cache the portraits.
 */
object Cast {
    private val pool = Executors.newFixedThreadPool(3)
    private val cache = HashMap<String, String>()   // name -> thumb url ("" = no photo)

    /** Forget every cached portrait (memory + disk). */
    fun clear(c: Context) {
        synchronized(cache) { cache.clear() }
        prefs(c).edit().clear().commit()   // commit (sync), not apply
    }

    // Occupations (PL/EN) that mark a Wikipedia page as a performer or creator, so a loose lookup
    // does not photograph an unrelated namesake.
    private val job = Regex("(?i)(aktor|aktork|actor|actress|reżyser|director|piosenk|singer|komik|comedian|model|prezenter|presenter|raper|rapper|muzyk|musician|wokalist|dziennikar|journalist|scenarzyst|screenwriter|producent|producer)")

    /** Provider cast string → distinct, non-trivial full names (capped to [max]). */
    fun names(cast: String?, max: Int): List<String> =
        (cast ?: "").split(',', '/', ';').map { it.trim().trim('.', ' ') }
            .filter { it.length in 3..40 && it.contains(' ') }   // require "first last" — drops noise & single names
            .distinct().take(max)

    /**
     * Fill [box] with circular head portraits for up to [max] names of [cast]; portraits load async.
     * Tag guard drops stale writes. [header] is hidden when there's nothing to show. When a TMDb key
     * and a [title] are given, the credits come from TMDb; otherwise it falls back to the provider's
     * `cast` string resolved via Wikipedia.
     */
    fun fill(ctx: Context, box: LinearLayout, header: View?, cast: String?, max: Int,
             title: String? = null, year: String = "", tv: Boolean = false) {
        val tag = "$title|$cast"; box.tag = tag
        box.removeAllViews()
        val key = Prefs(ctx).tmdbKey
        if (key == null || title.isNullOrBlank()) { render(ctx, box, header, names(cast, max).map { it to null }, true); return }
        // Debounce: only fetch once the tag is still current after 350 ms.
        box.visibility = View.GONE; header?.visibility = View.GONE
        box.postDelayed({
            if (box.tag != tag) return@postDelayed
            pool.execute {
                val tm = runCatching { Tmdb.credits(ctx, key, title, year, tv, max) }.getOrDefault(emptyList())
                Bg.ui {
                    if (box.tag != tag) return@ui
                    if (tm.isEmpty()) render(ctx, box, header, names(cast, max).map { it to null }, wiki = true)
                    else render(ctx, box, header, tm, wiki = false)
                }
            }
        }, 350L)
    }

    private fun render(ctx: Context, box: LinearLayout, header: View?, items: List<Pair<String, String?>>, wiki: Boolean) {
        val tag = box.tag
        box.removeAllViews()
        box.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        header?.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        val inf = LayoutInflater.from(ctx)
        for ((name, url) in items) {
            val row = inf.inflate(R.layout.item_cast, box, false)
            row.findViewById<TextView>(R.id.castName).text = name
            val pic = row.findViewById<ImageView>(R.id.castPhoto)
            pic.clipToOutline = true
            pic.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
            }
            pic.setImageResource(R.drawable.ic_person)
            box.addView(row)
            if (url != null) Images.load(url, pic, R.drawable.ic_person)
            else if (wiki) photo(ctx, name) { u -> if (box.tag == tag && u != null) Images.load(u, pic, R.drawable.ic_person) }
        }
    }

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("wioska_cast", Context.MODE_PRIVATE)

    /** Resolve [name]'s portrait (memory cache, disk cache, or a Wikipedia lookup off the main thread) and hand
     *  the thumb URL to [done] on the main thread; a failed Polish lookup is tried on the English Wikipedia. */
    private fun photo(ctx: Context, name: String, done: (String?) -> Unit) {
        synchronized(cache) { cache[name] }?.let { done(it.ifEmpty { null }); return }
        prefs(ctx).getString(name, null)?.let { p -> done(p.ifEmpty { null }); return }
        pool.execute {
            var failed = false   // a lookup that threw (timeout, no network) is not cached, so it is tried again
            val pl = runCatching { lookup("pl", name) }.onFailure { failed = true }.getOrNull()
                ?: runCatching { lookup("en", name) }.onFailure { failed = true }.getOrNull()
            if (pl != null || !failed) {
                synchronized(cache) { cache[name] = pl ?: "" }
                prefs(ctx).edit().putString(name, pl ?: "").apply()
            }
            Bg.ui { done(pl) }
        }
    }

    /** One Wikipedia summary lookup on [lang] → portrait thumb URL, or null (also null if the resolved page
     *  is clearly not a performer). MUST run off the main thread. */
    private fun lookup(lang: String, name: String): String? {
        val slug = URLEncoder.encode(name.replace(' ', '_'), "UTF-8").replace("+", "_")
        val conn = URL("https://$lang.wikipedia.org/api/rest_v1/page/summary/$slug").openConnection() as HttpURLConnection
        conn.connectTimeout = 6000; conn.readTimeout = 8000
        conn.setRequestProperty("User-Agent", "QuadaTec-Android/" + BuildConfig.VERSION_NAME)
        try {
            if (conn.responseCode != 200) return null
            val obj = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            if (obj.optString("type") != "standard") return null
            val desc = obj.optString("description"); val extract = obj.optString("extract").take(200)
            if (!job.containsMatchIn("$desc $extract")) return null
            return obj.optJSONObject("thumbnail")?.optString("source")?.substringBefore('?')?.takeIf { it.startsWith("http") }
        } finally { conn.disconnect() }
    }
}
