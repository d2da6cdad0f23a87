/*
 * Fetches an Xtream-style panel's player_api.php JSON and maps it into the app's Category,
 * Channel, Program, VodItem, VodInfo and SeriesData models, and builds playback URLs for live,
 * archive, movie and episode streams. Server address and credentials are re-read from Prefs on
 * every access, so changed settings apply on the next call. When an M3U playlist URL is set, live
 * groups and channels come from M3u, EPG and VOD calls return empty results, and liveUrl passes
 * the id through. Fetching methods block on network I/O, so on Android they must run off the main
 * thread.
 */
package pl.quadatec.app

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Xtream(private val prefs: Prefs) {
    /**
     * The trailing slash is trimmed so that appending "/player_api.php" or "/live/..." never
     * yields a double slash. An unset server gives an empty base; URL() then throws, and callers
     * wrapped in runCatching fall back to empty results.
     */
    private val base get() = (prefs.serverUrl ?: "").trimEnd('/')
    private val user get() = prefs.username ?: ""
    private val pass get() = prefs.password ?: ""
    // Adres playlisty M3U. Gdy ustawiony, kanały pochodzą z playlisty zamiast z player_api.
    private val m3uUrl get() = prefs.m3uUrl

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * action and extra are appended as-is, so callers must encode any values they put in extra.
     * Non-2xx responses throw HttpError. Otherwise the whole body is read into one string, and the
     * connection is closed in finally on both paths.
     */
    private fun api(action: String, extra: String = ""): String {
        val url = URL("$base/player_api.php?username=${enc(user)}&password=${enc(pass)}&action=$action$extra")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 30000
            setRequestProperty("User-Agent", "QuadaTec-Android/" + BuildConfig.VERSION_NAME)
        }
        try {
            // The status is checked before inputStream is touched, because HttpURLConnection
            // throws a plain IOException from inputStream on error codes. That would lose the
            // status code.
            if (conn.responseCode !in 200..299) throw HttpError(conn.responseCode, "Serwer zwrócił błąd ${conn.responseCode}")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    fun liveCategories(): List<Category> = categories("get_live_categories")

    fun categories(action: String): List<Category> {
        // In playlist mode only the live action has groups; the rest get an empty list.
        m3uUrl?.let {
            // grupy z playlisty dotyczą kanałów (get_live_categories); VOD/seriale z M3U nie istnieją
            return if (action == "get_live_categories") M3u.categories(it) else emptyList()
        }
        // Network errors, HttpError and a body that is not a JSON array all collapse to an empty
        // list.
        val arr = runCatching { JSONArray(api(action)) }.getOrNull() ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { Category(it.optString("category_id"), it.optString("category_name").trim()) }
    }

    // Kanały danej grupy.
    fun liveChannels(categoryId: String): List<Channel> {
        m3uUrl?.let {
            // kanały tej grupy z playlisty
            return M3u.channels(it, categoryId)
        }
        val arr = runCatching {
            JSONArray(api("get_live_streams", "&category_id=" + enc(categoryId)))
        }.getOrNull() ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            val icon = it.optString("stream_icon")
            // A channel counts as archived if tv_archive is "1", "true" or "yes", or if the
            // duration is positive. For example, tv_archive "0" with duration "7" still gives
            // archive true and archiveDays 7, and "2.5" truncates to 2.
            val ta = it.optString("tv_archive").trim().lowercase()
            val tad = it.optString("tv_archive_duration").trim().toDoubleOrNull() ?: 0.0
            Channel(
                id = it.optString("stream_id"),
                num = it.optString("num"),
                name = it.optString("name").trim(),
                logo = if (icon.startsWith("http")) icon else null,
                archive = ta in setOf("1", "true", "yes") || tad > 0.0,
                archiveDays = tad.toInt()
            )
        }
    }

    /** Pełny EPG kanału (get_simple_data_table) — programy z archiwum (minione) i przyszłe.
     *  W trybie M3U brak kanału po stronie serwera → zwracamy pusto. */
    fun fullEpg(streamId: String): List<Program> {
        if (m3uUrl != null) return emptyList()
        val json = runCatching {
            JSONObject(api("get_simple_data_table", "&stream_id=${enc(streamId)}"))
        }.getOrNull() ?: return emptyList()
        val arr = json.optJSONArray("epg_listings") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // Timestamps are epoch seconds in string form. Missing or unparsable ones become 0,
            // and those entries are dropped by the start > 0 filter below.
            val start = it.optString("start_timestamp").toLongOrNull() ?: 0L
            val stop = it.optString("stop_timestamp").toLongOrNull() ?: 0L
            val startRaw = it.optString("start")
            // has_archive is accepted either as the string "1" or as the integer 1.
            val ha = it.optString("has_archive") == "1" || it.optInt("has_archive", 0) == 1
            Program(b64(it.optString("title")), b64(it.optString("description")), start, stop, startRaw, ha)
        }.filter { it.start > 0 }.sortedBy { it.start }
    }

    /** URL strumienia archiwum dla minionego programu (start w formacie YYYY-MM-DD:HH-MM, czas trwania w minutach). */
    fun archiveUrl(streamId: String, p: Program): String {
        // The duration is rounded up to whole minutes and is at least 1. For example, start 1000
        // and end 3601 give (2601 + 59) / 60 = 44.
        val minutes = (((p.end - p.start) + 59) / 60).coerceAtLeast(1)
        // Raw start text shaped like "YYYY-MM-DD HH:MM:SS" is reshaped by position into
        // "YYYY-MM-DD:HH-MM". Shorter text falls back to formatting the epoch start in the
        // device's default time zone.
        val startText = if (p.startRaw.length >= 16)
            p.startRaw.substring(0, 10) + ":" + p.startRaw.substring(11, 13) + "-" + p.startRaw.substring(14, 16)
        else SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(p.start * 1000))
        return "$base/timeshift/${enc(user)}/${enc(pass)}/$minutes/$startText/$streamId.ts"
    }

    fun shortEpg(streamId: String, limit: Int = 6): List<Program> {
        if (m3uUrl != null) return emptyList()
        // now is in seconds so that it matches the EPG timestamps.
        val now = System.currentTimeMillis() / 1000
        val json = runCatching {
            // Three times the limit is requested because entries that have already ended are
            // dropped below.
            JSONObject(api("get_short_epg", "&stream_id=${enc(streamId)}&limit=${limit * 3}"))
        }.getOrNull()
        val fromShort = json?.optJSONArray("epg_listings")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                val start = it.optString("start_timestamp").toLongOrNull() ?: 0L
                val stop = it.optString("stop_timestamp").toLongOrNull() ?: 0L
                Program(b64(it.optString("title")), b64(it.optString("description")), start, stop)
            }.filter { p -> p.end == 0L || p.end > now }.sortedBy { it.start }
        } ?: emptyList()
        if (fromShort.size >= limit) return fromShort.take(limit)
        // za mało pozycji w krótkim EPG → sięgamy po pełny EPG
        val fromFull = runCatching { fullEpg(streamId) }.getOrDefault(emptyList())
            .filter { it.end == 0L || it.end > now }
        // The longer list wins. For example, with limit 6, short gives 2 and full gives 10
        // upcoming entries, so 6 are taken from the full list.
        return (if (fromFull.size > fromShort.size) fromFull else fromShort).take(limit)
    }

    // Adres strumienia. format: "hls" daje .m3u8, każdy inny .ts.
    // W trybie M3U zwracamy streamId bez zmian.
    fun liveUrl(streamId: String, format: String = prefs.streamFormat): String =
        if (m3uUrl == null) {
            if (format == "hls") "$base/live/${enc(user)}/${enc(pass)}/$streamId.m3u8"
            else "$base/live/${enc(user)}/${enc(pass)}/$streamId.ts"
        } else streamId

    /**
     * An empty extension defaults to mp4; episodeUrl below does the same.
     */
    fun movieUrl(id: String, ext: String) = "$base/movie/${enc(user)}/${enc(pass)}/$id.${ext.ifEmpty { "mp4" }}"
    fun episodeUrl(id: String, ext: String) = "$base/series/${enc(user)}/${enc(pass)}/$id.${ext.ifEmpty { "mp4" }}"

    // --- VOD (filmy) ---

    // Biblioteki filmów/seriali bywają bardzo duże, więc nie wczytujemy całej odpowiedzi do pamięci.
    // Tablicę JSON czytamy strumieniowo (android.util.JsonReader) i zostawiamy tylko pola z KEEP.
    private val KEEP = setOf(
        "stream_id", "series_id", "name", "stream_icon", "cover", "rating", "rating_5based",
        "year", "releaseDate", "releasedate", "release_date", "container_extension", "plot",
        "genre", "added", "last_modified"
    )

    /**
     * Sends the same request as api but parses the body as a stream. Each array element that is an
     * object becomes a JSONObject holding only KEEP fields. String and number tokens are both
     * stored as strings, and non-object elements are skipped. Any exception, including HttpError
     * or JSON broken midway, discards everything read so far and yields an empty list.
     */
    private fun objs(action: String, extra: String): List<JSONObject> {
        if (m3uUrl != null) return emptyList() // biblioteka VOD/seriali nie istnieje w trybie M3U
        return runCatching {
            val url = URL("$base/player_api.php?username=${enc(user)}&password=${enc(pass)}&action=$action$extra")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000; readTimeout = 30000
                setRequestProperty("User-Agent", "QuadaTec-Android/" + BuildConfig.VERSION_NAME)
            }
            try {
                if (conn.responseCode !in 200..299) throw HttpError(conn.responseCode, "Serwer zwrócił błąd ${conn.responseCode}")
                val out = ArrayList<JSONObject>()
                JsonReader(InputStreamReader(BufferedInputStream(conn.inputStream, 65536), "UTF-8")).use { reader ->
                    reader.isLenient = true
                    when (reader.peek()) {
                        JsonToken.BEGIN_ARRAY -> {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                // Elements that are not objects (nulls, numbers, nested arrays)
                                // are skipped whole so the loop stays aligned on the next element.
                                if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
                                reader.beginObject()
                                val o = JSONObject()
                                while (reader.hasNext()) {
                                    val name = reader.nextName()
                                    when (reader.peek()) {
                                        JsonToken.STRING, JsonToken.NUMBER -> {
                                            val v = reader.nextString()
                                            if (name in KEEP) o.put(name, v)
                                        }
                                        else -> reader.skipValue() // zagnieżdżone/null odrzucamy bez materializowania
                                    }
                                }
                                // endObject is reached only after every name/value pair has been
                                // consumed or skipped, which keeps the reader positioned
                                // correctly.
                                reader.endObject()
                                out.add(o)
                            }
                        }
                        else -> { /* odpowiedź nie jest tablicą → pusta lista */ }
                    }
                }
                out
            } finally { conn.disconnect() }
        }.getOrDefault(emptyList())
    }

    /**
     * Returns the first key whose trimmed value is non-empty, treating the text "null" as absent.
     * For example, v(o, "plot", "description") with an empty plot and description "x" returns "x".
     */
    private fun v(o: JSONObject, vararg keys: String): String {
        for (k in keys) {
            val s = o.optString(k).trim()
            if (s.isNotEmpty() && s != "null") return s
        }
        return ""
    }

    private fun img(u: String) = if (u.startsWith("http")) u else null

    private fun rating(o: JSONObject): String {
        // A comma decimal is normalised, and a five-point rating is doubled. For example, "7,5"
        // gives "7.5"; a missing rating with rating_5based "4" gives "8.0"; zero or unparsable
        // values give "".
        val r = v(o, "rating").replace(',', '.').toDoubleOrNull() ?: v(o, "rating_5based").toDoubleOrNull()?.times(2)
        return if (r == null || r <= 0) "" else String.format(Locale.US, "%.1f", r)
    }

    /**
     * Takes the first four characters of year, then of the first present release-date key, and
     * accepts only four digits. For example, "YYYY-MM-DD" yields its year part.
     */
    private fun year(o: JSONObject): String =
        listOf(v(o, "year"), v(o, "releaseDate", "releasedate", "release_date")).map { it.take(4) }
            .firstOrNull { it.length == 4 && it.all(Char::isDigit) } ?: ""

    private fun duration(o: JSONObject): String {
        val secs = v(o, "duration_secs").toIntOrNull() ?: 0
        // For example, 5400 seconds give "1 h 30 min" and 2700 give "45 min". Without positive
        // seconds, the raw duration text is returned.
        if (secs > 0) return (if (secs >= 3600) "${secs / 3600} h ${secs / 60 % 60}" else "${secs / 60}") + " min"
        return v(o, "duration")
    }

    fun vodStreams(categoryId: String): List<VodItem> =
        objs("get_vod_streams", if (categoryId.isEmpty()) "" else "&category_id=" + enc(categoryId)).map {
            VodItem(v(it, "stream_id"), v(it, "name"), img(v(it, "stream_icon")),
                rating(it), year(it), ext = v(it, "container_extension"))
        }

    fun vodInfo(id: String): VodInfo? {
        // Returns null if the request or parse fails. Missing info or movie_data become empty
        // objects, so their fields read as "".
        val json = runCatching { JSONObject(api("get_vod_info", "&vod_id=${enc(id)}")) }.getOrNull() ?: return null
        val info = json.optJSONObject("info") ?: JSONObject()
        val md = json.optJSONObject("movie_data") ?: JSONObject()
        return VodInfo(
            plot = v(info, "plot", "description"), genre = v(info, "genre"), year = year(info),
            duration = duration(info), director = v(info, "director"),
            cast = v(info, "cast", "actors"), rating = rating(info),
            ext = v(md, "container_extension"), poster = img(v(info, "movie_image", "cover_big"))
        )
    }

    fun seriesList(categoryId: String): List<VodItem> =
        objs("get_series", if (categoryId.isEmpty()) "" else "&category_id=" + enc(categoryId)).map {
            VodItem(v(it, "series_id"), v(it, "name"), img(v(it, "cover")),
                rating(it), year(it), "", v(it, "plot"), v(it, "genre"))
        }

    fun seriesInfo(id: String): SeriesData? {
        val json = runCatching { JSONObject(api("get_series_info", "&series_id=${enc(id)}")) }.getOrNull() ?: return null
        val eps = ArrayList<Episode>()
        // Season falls back to the key or position supplied by the caller, and the episode number
        // falls back to its 1-based position in the array.
        fun add(arr: JSONArray, season: Int) {
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val info = e.optJSONObject("info") ?: JSONObject()
                eps.add(Episode(
                    id = v(e, "id"), season = v(e, "season").toIntOrNull() ?: season,
                    num = v(e, "episode_num").toIntOrNull() ?: (i + 1), title = v(e, "title"),
                    ext = v(e, "container_extension"), plot = v(info, "plot", "description"),
                    duration = duration(info), image = img(v(info, "movie_image", "cover_big")),
                    rating = rating(info)
                ))
            }
        }
        val episodes = json.opt("episodes")
        // Episodes come either as an object keyed by season or as an array of arrays. A
        // non-numeric key maps to season 0, and array index i maps to season i + 1.
        when (episodes) {
            is JSONObject -> {
                val it = episodes.keys()
                while (it.hasNext()) { val k = it.next(); episodes.optJSONArray(k)?.let { arr -> add(arr, k.toIntOrNull() ?: 0) } }
            }
            is JSONArray -> for (i in 0 until episodes.length()) episodes.optJSONArray(i)?.let { add(it, i + 1) }
        }
        // Episodes without an id are dropped. The rest are grouped by season in ascending order,
        // and each season is sorted by episode number.
        val seasons = eps.filter { it.id.isNotEmpty() }.groupBy { it.season }.toSortedMap()
            .map { (s, list) -> s to list.sortedBy { it.num } }
        val info = json.optJSONObject("info") ?: JSONObject()
        return SeriesData(seasons, v(info, "cast", "actors"), v(info, "director"))
    }

    private fun b64(s: String): String {
        if (s.isEmpty()) return ""
        // Titles and descriptions are Base64 text decoded as UTF-8; if decoding throws, the
        // original text is kept, trimmed.
        return runCatching { String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8) }.getOrDefault(s).trim()
    }

}
