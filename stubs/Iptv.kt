/*
 * Stands in for the IPTV server (prefs.serverUrl / prefs.m3uUrl), on the paths Xtream.kt, M3u.kt,
 * Net.ping and Fresh use:
 * - /player_api.php?username&password[&action...]: Xtream-Codes-style JSON (wrong account refused);
 * - /get.php?username&password: the M3U playlist of the same channels;
 * - /live/{u}/{p}/{id}.m3u8|.ts, /movie/{u}/{p}/{id}.{ext}, /series/{u}/{p}/{id}.{ext},
 *   /timeshift/{u}/{p}/{minutes}/{yyyy-MM-dd:HH-mm}/{id}.ts: two minutes of MPEG-TS (a "broken"
 *   item answers bytes that are no video; an .m3u8 a media playlist of one .ts segment);
 * - /img/{name}.png: a small picture for logos and posters.
 * Channels, guides, movies and series come from stubs/data/iptv.json; guides are laid around now.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class Iptv(server: HttpServer, private val d: JSONObject) {
    private val base = url(server)
    private val channels = list(d.getJSONArray("channels"))
    private val movies = list(d.getJSONArray("movies"))
    private val series = list(d.getJSONArray("series"))
    private val episodes = series.flatMap { s ->
        val seasons = s.getJSONObject("seasons")
        seasons.keys().asSequence().toList().flatMap { list(seasons.getJSONArray(it)) }
    }

    private class Prog(val start: Long, val end: Long, val title: String, val desc: String)

    init {
        handle(server, "/player_api.php") { api(it) }
        handle(server, "/get.php") { playlist(it) }
        for (kind in listOf("live", "movie", "series", "timeshift")) handle(server, "/$kind/") { stream(it, kind) }
        handle(server, "/img/") { ex ->
            val name = ex.requestURI.path.removePrefix("/img/")
            val img = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.color = java.awt.Color(name.hashCode() or 0x404040); g.fillRect(0, 0, 160, 90); g.dispose()
            send(ex, 200, ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")
        }
    }

    private fun auth(u: String?, p: String?) = list(d.getJSONArray("users")).any { it.getString("username") == u && it.getString("password") == p }

    private fun now() = System.currentTimeMillis() / 1000

    private fun api(ex: HttpExchange) {
        val q = query(ex)
        if (!auth(q["username"], q["password"])) return json(ex, 401, JSONObject().put("user_info", JSONObject().put("auth", 0)))
        val cat = q["category_id"].orEmpty()
        fun inCat(o: JSONObject) = cat.isEmpty() || o.getString("cat") == cat
        val out: Any = when (q["action"].orEmpty()) {
            "" -> JSONObject()
                .put("user_info", JSONObject().put("username", q["username"]).put("auth", 1).put("status", "Active")
                    .put("exp_date", (now() + 365 * 86400).toString()).put("max_connections", "1"))
                .put("server_info", JSONObject().put("url", "127.0.0.1").put("port", ex.localAddress.port.toString())
                    .put("timestamp_now", now()))
            "get_live_categories" -> cats("liveCategories")
            "get_vod_categories" -> cats("vodCategories")
            "get_series_categories" -> cats("seriesCategories")
            "get_live_streams" -> JSONArray(channels.filter(::inCat).mapIndexed { i, c ->
                val days = c.optInt("archiveDays")
                JSONObject().put("num", i + 1).put("name", c.getString("name")).put("stream_type", "live")
                    .put("stream_id", c.getInt("id")).put("stream_icon", c.optString("logo"))
                    .put("epg_channel_id", "ch" + c.getInt("id")).put("category_id", c.getString("cat"))
                    .put("tv_archive", if (days > 0) 1 else 0).put("tv_archive_duration", days.toString())
            })
            "get_vod_streams" -> JSONArray(movies.filter(::inCat).mapIndexed { i, m ->
                JSONObject().put("num", i + 1).put("name", m.getString("name")).put("stream_type", "movie")
                    .put("stream_id", m.getInt("id")).put("stream_icon", m.optString("poster"))
                    .put("rating", m.optString("rating")).put("rating_5based", m.optString("rating5"))
                    .put("year", m.getString("year")).put("category_id", m.getString("cat"))
                    .put("container_extension", m.getString("ext"))
                    .put("added", (now() - m.getDouble("addedDaysAgo") * 86400).toLong().toString())
            })
            "get_vod_info" -> {
                val m = movies.firstOrNull { it.getInt("id").toString() == q["vod_id"] } ?: return missing(ex)
                JSONObject().put("info", JSONObject().put("name", m.getString("name")).put("movie_image", m.optString("poster"))
                    .put("plot", m.optString("plot")).put("genre", m.optString("genre")).put("releasedate", m.getString("year") + "-01-01")
                    .put("duration_secs", m.getInt("minutes") * 60).put("director", m.optString("director"))
                    .put("cast", m.optString("cast")).put("rating", m.optString("rating")))
                    .put("movie_data", JSONObject().put("stream_id", m.getInt("id")).put("name", m.getString("name"))
                        .put("category_id", m.getString("cat")).put("container_extension", m.getString("ext")))
            }
            "get_series" -> JSONArray(series.filter(::inCat).mapIndexed { i, s ->
                JSONObject().put("num", i + 1).put("name", s.getString("name")).put("series_id", s.getInt("id"))
                    .put("cover", s.optString("cover")).put("plot", s.optString("plot")).put("cast", s.optString("cast"))
                    .put("director", s.optString("director")).put("genre", s.optString("genre"))
                    .put("releaseDate", s.getString("year") + "-01-01").put("rating", s.optString("rating"))
                    .put("category_id", s.getString("cat"))
            })
            "get_series_info" -> {
                val s = series.firstOrNull { it.getInt("id").toString() == q["series_id"] } ?: return missing(ex)
                val seasons = s.getJSONObject("seasons")
                val eps = JSONObject()
                for (n in seasons.keys().asSequence().toList().sortedBy { it.toInt() }) eps.put(n, JSONArray(list(seasons.getJSONArray(n)).mapIndexed { i, e ->
                    JSONObject().put("id", e.getInt("id").toString()).put("episode_num", i + 1).put("season", n.toInt())
                        .put("title", e.getString("title")).put("container_extension", e.getString("ext"))
                        .put("info", JSONObject().put("plot", e.optString("plot")).put("duration_secs", e.getInt("minutes") * 60)
                            .put("movie_image", s.optString("cover")))
                }))
                JSONObject().put("seasons", JSONArray(seasons.keys().asSequence().toList().sortedBy { it.toInt() }.map {
                    JSONObject().put("season_number", it.toInt()).put("name", "Sezon $it").put("episode_count", seasons.getJSONArray(it).length())
                })).put("info", JSONObject().put("name", s.getString("name")).put("cover", s.optString("cover"))
                    .put("plot", s.optString("plot")).put("cast", s.optString("cast")).put("director", s.optString("director"))
                    .put("genre", s.optString("genre")).put("releaseDate", s.getString("year") + "-01-01")
                    .put("rating", s.optString("rating"))).put("episodes", eps)
            }
            "get_short_epg" -> {
                val c = channel(q["stream_id"]) ?: return missing(ex)
                val limit = q["limit"]?.toIntOrNull() ?: 4
                JSONObject().put("epg_listings", JSONArray(guide(c).filter { it.end > now() }.take(limit).map { row(c, it, false) }))
            }
            "get_simple_data_table" -> {
                val c = channel(q["stream_id"]) ?: return missing(ex)
                JSONObject().put("epg_listings", JSONArray(guide(c).map { row(c, it, true) }))
            }
            else -> return json(ex, 400, JSONObject().put("error", "Nieznana akcja"))
        }
        json(ex, 200, out)
    }

    private fun missing(ex: HttpExchange) = json(ex, 404, JSONObject().put("error", "Nie znaleziono"))

    private fun cats(key: String) = JSONArray(list(d.getJSONArray(key)).map {
        JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("name")).put("parent_id", 0)
    })

    private fun channel(id: String?) = channels.firstOrNull { it.getInt("id").toString() == id }

    /** The channel's guide: its titles in turn, in slots of its length, from its archive window
     *  (at least a day) back to a day ahead. */
    private fun guide(c: JSONObject): List<Prog> {
        val items = c.getJSONArray("guide")
        if (items.length() == 0) return emptyList()
        val slot = c.getLong("slot") * 60
        val now = now()
        val first = (now - maxOf(c.optInt("archiveDays"), 1) * 86400L) / slot
        return (first..(now + 86400) / slot).map { i ->
            val t = items.getJSONArray((i % items.length()).toInt())
            Prog(i * slot, (i + 1) * slot, t.getString(0), t.getString(1))
        }
    }

    private fun row(c: JSONObject, p: Prog, table: Boolean): JSONObject {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        val r = JSONObject().put("id", (c.getInt("id") * 100000 + p.start / 60 % 100000).toString())
            .put("epg_id", "ch" + c.getInt("id")).put("title", b64(p.title)).put("lang", "pl")
            .put("start", fmt.format(Date(p.start * 1000))).put("end", fmt.format(Date(p.end * 1000)))
            .put("description", b64(p.desc)).put("channel_id", "ch" + c.getInt("id"))
            .put("start_timestamp", p.start.toString()).put("stop_timestamp", p.end.toString())
        if (table) r.put("now_playing", if (now() in p.start until p.end) 1 else 0).put("has_archive", if (archived(c, p.start, p.end)) 1 else 0)
        return r
    }

    private fun archived(c: JSONObject, start: Long, end: Long) =
        end <= now() && start >= now() - c.optInt("archiveDays") * 86400L

    private fun playlist(ex: HttpExchange) {
        val q = query(ex)
        if (!auth(q["username"], q["password"])) return json(ex, 401, JSONObject().put("error", "Nieprawidłowe konto"))
        val ext = if (q["output"] == "hls" || q["output"] == "m3u8") "m3u8" else "ts"
        val groups = list(d.getJSONArray("liveCategories")).associate { it.getString("id") to it.getString("name") }
        val s = StringBuilder("#EXTM3U\n")
        for (c in channels) {
            val id = c.getInt("id")
            s.append("#EXTINF:-1 tvg-id=\"ch$id\" tvg-name=\"${c.getString("name")}\" tvg-logo=\"${c.optString("logo")}\" ")
                .append("group-title=\"${groups[c.getString("cat")]}\",${c.getString("name")}\n")
                .append("$base/live/${q["username"]}/${q["password"]}/$id.$ext\n")
        }
        send(ex, 200, s.toString().toByteArray(), "audio/x-mpegurl; charset=utf-8")
    }

    private fun stream(ex: HttpExchange, kind: String) {
        val parts = ex.requestURI.path.removePrefix("/$kind/").split('/')
        if (parts.size < 3 || !auth(parts[0], parts[1])) return send(ex, 403, "Brak dostępu".toByteArray(), "text/plain")
        val id = parts.last().substringBefore('.')
        val ext = parts.last().substringAfter('.', "")
        val item = when (kind) {
            "movie" -> movies.firstOrNull { it.getInt("id").toString() == id }
            "series" -> episodes.firstOrNull { it.getInt("id").toString() == id }
            "timeshift" -> channel(id)?.takeIf { c ->
                // {minutes}/{start}: the start inside the channel's archive window
                val start = runCatching { SimpleDateFormat("yyyy-MM-dd:HH-mm").parse(parts[3]).time / 1000 }.getOrNull()
                // Beyond having to be positive, minutes does not change the reply: every accepted
                // timeshift request gets the same 120-second body, whereas a real catch-up server
                // serves the span it was asked for.
                val minutes = parts[2].toLongOrNull() ?: 0
                parts.size == 5 && start != null && minutes > 0 &&
                    start in now() - c.optInt("archiveDays") * 86400L - 60 until now()
            }
            else -> channel(id)
        } ?: return send(ex, 404, "Nie znaleziono".toByteArray(), "text/plain")
        // Every stream that plays answers with the same fixed 120-second body, so a live channel
        // ends after two minutes here, while a real IPTV server keeps a live stream going.
        when {
            item.optBoolean("broken") -> send(ex, 200, "Ten plik nie jest nagraniem wideo.\n".toByteArray(), "video/mp2t")
            ext == "m3u8" -> send(ex, 200, ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n" +
                "#EXT-X-MEDIA-SEQUENCE:${now() / 10}\n#EXTINF:10.0,\n$id.ts\n").toByteArray(), "application/vnd.apple.mpegurl")
            else -> send(ex, 200, ts(), "video/mp2t")
        }
    }

    /**
     * Two minutes of MPEG-TS that plays with no decoder: a PAT, a PMT naming one ID3 metadata
     * stream (type 0x15) that is also the PCR PID, and each second a PES with a PTS and an empty
     * ID3 tag, in a packet whose adaptation field holds the PCR.
     */
    private fun ts(seconds: Int = 120): ByteArray {
        val out = ByteArrayOutputStream()
        val cc = IntArray(0x2000)
        fun packet(pid: Int, start: Boolean, pcr: Long?, payload: ByteArray) {
            val p = ByteArray(188) { 0xFF.toByte() }
            p[0] = 0x47; p[1] = ((if (start) 0x40 else 0) or (pid shr 8)).toByte(); p[2] = pid.toByte()
            p[3] = ((if (pcr != null) 0x30 else 0x10) or (cc[pid]++ and 0x0F)).toByte()
            if (pcr == null) payload.copyInto(p, 4) else {
                p[4] = (183 - payload.size).toByte(); p[5] = 0x10
                longArrayOf(pcr shr 25, pcr shr 17, pcr shr 9, pcr shr 1, (pcr and 1 shl 7) or 0x7E, 0)
                    .forEachIndexed { i, b -> p[6 + i] = b.toByte() }
                payload.copyInto(p, 188 - payload.size)
            }
            out.write(p)
        }
        fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
        /** A PSI section with its MPEG-2 CRC-32, after a zero pointer field. */
        fun section(vararg body: Int): ByteArray {
            var crc = -1
            for (b in body) for (bit in 7 downTo 0) {
                crc = if ((crc ushr 31) xor (b shr bit and 1) != 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1
            }
            return bytes(0, *body, crc ushr 24, crc ushr 16 and 0xFF, crc ushr 8 and 0xFF, crc and 0xFF)
        }
        packet(0, true, null, section(0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0x00))
        packet(0x1000, true, null, section(0x02, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0, 0x15, 0xE1, 0x00, 0xF0, 0))
        for (s in 0..seconds) {
            val t = s * 90_000L
            val pts = bytes(0x21 or (t shr 29 and 0x0E).toInt(), (t shr 22).toInt(), (t shr 14 and 0xFE or 1).toInt(),
                (t shr 7).toInt(), (t shl 1 and 0xFE or 1).toInt())
            val id3 = "ID3".toByteArray() + bytes(4, 0, 0, 0, 0, 0, 0)
            packet(0x100, true, t, bytes(0, 0, 1, 0xBD, 0, 3 + pts.size + id3.size, 0x80, 0x80, pts.size) + pts + id3)
        }
        return out.toByteArray()
    }
}
