/*
 * Streams the VOD catalogue from the player_api endpoint and keeps only entries with an http
 * poster and a name that Parental.isAdult does not flag. It returns up to count of them, newest by
 * added, as VodItem. The result is written as a JSON array to a cache file, which is reused for
 * six hours. parse builds VodItem from either the cached array or the fresh one.
 */
package pl.quadatec.app

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/** Lekki silnik "Swieze filmy": strumieniowe skanowanie katalogu VOD, top po `added`,
 *  bez filmow dla doroslych i bez plakatu, cache 6h. */
object Fresh {

    /** stream+scan katalogu VOD, zwraca do [count] najnowszych. Cache 6h. */
    fun movies(c: Context, prefs: Prefs, count: Int = 15): List<VodItem> {
        val cache = File(c.cacheDir, "fresh_vod.json")
        // 6 * 3600_000L is six hours in milliseconds; an older or unparsable cache falls through
        // to the network, since runCatching swallows read and parse errors.
        if (cache.exists() && System.currentTimeMillis() - cache.lastModified() < 6 * 3600_000L)
            runCatching { return parse(JSONArray(cache.readText())) }
        fun e(s: String?) = URLEncoder.encode(s ?: "", "UTF-8")
        // Without a server URL nothing can be fetched; a null username or password is encoded as
        // an empty string by e.
        val base = prefs.serverUrl ?: return emptyList()
        val url = base.trimEnd('/') + "/player_api.php?username=" + e(prefs.username) +
            "&password=" + e(prefs.password) + "&action=get_vod_streams"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 60_000
            setRequestProperty("User-Agent", "QuadaTec-Android/" + BuildConfig.VERSION_NAME) }
        data class Row(val added: Long, val o: JSONObject)
        val keep = ArrayList<Row>()
        try {
            JsonReader(conn.inputStream.bufferedReader()).use { r ->
                r.beginArray()
                while (r.hasNext()) {
                    // added stays 0 when the field is missing, null or non-numeric, so such
                    // entries sort last.
                    val o = JSONObject(); var added = 0L
                    r.beginObject()
                    while (r.hasNext()) {
                        val n = r.nextName()
                        when (n) {
                            "stream_id", "name", "stream_icon", "rating", "year", "container_extension" ->
                                if (r.peek() == JsonToken.NULL) r.skipValue() else o.put(n, r.nextString())
                            "added" -> added = if (r.peek() == JsonToken.NULL) { r.skipValue(); 0L }
                                               else r.nextString().toLongOrNull() ?: 0L
                            else -> r.skipValue()
                        }
                    }
                    r.endObject()
                    val poster = o.optString("stream_icon")
                    if (poster.startsWith("http") && !Parental.isAdult(o.optString("name"))) {
                        keep.add(Row(added, o))
                        // przycinanie w locie, zeby nie trzymac calego katalogu w pamieci
                        if (keep.size > count * 4) {
                            // With count 15, the first trim happens at 61 kept rows, which are
                            // sorted newest first and cut back to 15, so memory stays bounded.
                            keep.sortByDescending { it.added }
                            while (keep.size > count) keep.removeAt(keep.size - 1)
                        }
                    }
                }
            }
        } finally { conn.disconnect() }
        // Rows added after the last trim are unsorted, so a final sort is needed before taking
        // count.
        keep.sortByDescending { it.added }
        val out = JSONArray(); keep.take(count).forEach { out.put(it.o) }
        // A failed cache write is ignored and the fresh result is still returned.
        runCatching { cache.writeText(out.toString()) }
        return parse(out)
    }

    private fun parse(a: JSONArray): List<VodItem> =
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            VodItem(it.optString("stream_id"), it.optString("name"), it.optString("stream_icon"),
                it.optString("rating"), it.optString("year"), it.optString("container_extension"))
        }
}
