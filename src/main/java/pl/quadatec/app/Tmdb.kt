/*
 * Fetches the cast of a title from the TMDb API in two requests, a search and then the credits of
 * the first hit. The trimmed cast is cached in a private SharedPreferences file, keyed by type,
 * title and year. Later calls with the same key read only the cache and make no request. clear
 * empties the cache.
 */
package pl.quadatec.app

import android.content.Context
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// Obsada z TMDb (wyszukanie tytułu, potem jego obsada); odpowiedzi zapisane per tytuł.
object Tmdb {
    private const val IMG = "https://image.tmdb.org/t/p/w185"

    /**
     * The system property wioska.tmdb replaces the public API base when it is set.
     */
    private fun base() = System.getProperty("wioska.tmdb") ?: "https://api.themoviedb.org/3"
    private fun sp(c: Context) = c.getSharedPreferences("wioska_tmdb", Context.MODE_PRIVATE)

    fun clear(c: Context) { sp(c).edit().clear().commit() }

    // Pierwsze [max] osób obsady jako (imię i nazwisko, adres zdjęcia lub null). Poza wątkiem UI.
    fun credits(ctx: Context, key: String, title: String, year: String, tv: Boolean, max: Int): List<Pair<String, String?>> {
        // The cache key, e.g. "movie|Alien|1979"; the same title with another year gets its own
        // entry.
        val id = "${if (tv) "tv" else "movie"}|$title|$year"
        val cast = sp(ctx).getString(id, null)?.let { JSONArray(it) } ?: run {
            val type = if (tv) "tv" else "movie"
            val q = "api_key=" + enc(key) + "&query=" + enc(title) +
                (if (year.isNotBlank()) (if (tv) "&first_air_date_year=" else "&year=") + enc(year) else "")
            val hit = Net.getJson("${base()}/search/$type?$q").optJSONArray("results")?.optJSONObject(0)
            // With no search hit the cast is empty, and that empty result is cached too, so the
            // search is not repeated.
            val all = if (hit == null) JSONArray()
                else Net.getJson("${base()}/$type/${hit.getLong("id")}/credits?api_key=" + enc(key)).optJSONArray("cast") ?: JSONArray()
            // zapisujemy tylko nazwiska i ścieżki zdjęć
            val arr = JSONArray()
            for (i in 0 until all.length()) all.optJSONObject(i)?.let {
                arr.put(JSONObject().put("name", it.optString("name")).put("profile_path", it.optString("profile_path")))
            }
            sp(ctx).edit().putString(id, arr.toString()).apply()
            arr
        }
        return (0 until minOf(max, cast.length())).map { i ->
            val p: JSONObject = cast.getJSONObject(i)
            // A photo address is built only when the path begins with "/"; anything else gives
            // null.
            p.optString("name") to p.optString("profile_path").takeIf { it.startsWith("/") }?.let { IMG + it }
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
