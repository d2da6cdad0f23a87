/*
 * Stands in for the TMDb API (api.themoviedb.org/3, which Tmdb reads from wioska.tmdb):
 * /3/search/movie?api_key&query[&year], /3/search/tv?api_key&query[&first_air_date_year|year],
 * /3/movie/{id}/credits?api_key and /3/tv/{id}/credits?api_key, in TMDb's JSON shapes; an unknown
 * api_key is refused with 401. Titles and casts come from stubs/data/tmdb.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

class TmdbApi(server: HttpServer, private val d: JSONObject) {
    init { handle(server, "/3/") { answer(it) } }

    private fun norm(s: String) = Normalizer.normalize(s.lowercase().replace('ł', 'l'), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

    private fun answer(ex: HttpExchange) {
        val q = query(ex)
        val keys = d.getJSONArray("keys")
        if ((0 until keys.length()).none { keys.getString(it) == q["api_key"] }) return json(ex, 401, JSONObject()
            .put("status_code", 7).put("status_message", "Invalid API key: You must be granted a valid key.").put("success", false))
        val path = ex.requestURI.path.removePrefix("/3/").split('/')
        val tv = path[0] == "tv" || path.getOrNull(1) == "tv"
        val titles = list(d.getJSONArray(if (tv) "tv" else "movies"))
        val date = if (tv) "first_air_date" else "release_date"
        if (path[0] == "search" && path.size == 2) {
            val query = norm(q["query"].orEmpty().trim())
            val year = (if (tv) q["first_air_date_year"] ?: q["year"] else q["year"]).orEmpty()
            val found = titles.filter {
                query.isNotEmpty() && norm(it.getString(if (tv) "name" else "title")).contains(query) &&
                    it.getString(date).startsWith(year)
            }
            // All matches come back as page 1 of 1, whereas TMDb splits search results into pages
            // of 20; each result keeps only id, title or name, date and overview, plus a
            // poster_path built from the id.
            return json(ex, 200, JSONObject().put("page", 1).put("total_results", found.size).put("total_pages", 1)
                .put("results", JSONArray(found.map { t ->
                    JSONObject(t, arrayOf("id", if (tv) "name" else "title", date, "overview")).put("poster_path", "/p${t.getInt("id")}.jpg")
                })))
        }
        val t = titles.firstOrNull { path.size == 3 && path[2] == "credits" && it.getInt("id").toString() == path[1] }
            ?: return json(ex, 404, JSONObject().put("status_code", 34)
                .put("status_message", "The resource you requested could not be found.").put("success", false))
        val cast = t.getJSONArray("cast")
        // Crew is always empty here, unlike TMDb's credits.
        json(ex, 200, JSONObject().put("id", t.getInt("id")).put("crew", JSONArray()).put("cast", JSONArray((0 until cast.length()).map { i ->
            val c = cast.getJSONArray(i)
            JSONObject().put("id", t.getInt("id") * 100 + i).put("name", c.getString(0)).put("character", c.getString(1))
                .put("profile_path", if (c.isNull(2)) JSONObject.NULL else c.getString(2)).put("order", i)
        })))
    }
}
