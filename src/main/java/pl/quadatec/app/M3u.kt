/*
 * Downloads an M3U playlist over HTTP, turns each stream line into an Entry using the attributes
 * of the #EXTINF line before it, and caches the parsed list for one source URL for 30 minutes.
 * categories and channels both go through entries, so they reuse the same cache and can trigger a
 * download. The cache fields are read and written only while holding the object's monitor. clear
 * drops the cache so the next call downloads again.
 */
package pl.quadatec.app

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cache'owanie listy kanałów (.m3u) + wyciąganie kategorii i kanałów.
 * Odświeżane co ~30 min.
 */
object M3u {

    class Entry(val name: String, val group: String, val logo: String?, val url: String)

    /**
     * Cache state shared by entries and clear, touched only inside synchronized(this); it holds
     * the list for one URL at a time.
     */
    private var cacheUrl: String? = null
    private var cacheAt = 0L
    private var cache: List<Entry> = emptyList()

    /**
     * Captures key="value" pairs, e.g. group-title="News" gives group 1 "group-title" and group 2
     * "News"; keys are lowercased before lookup.
     */
    private val attr = Regex("""([\w-]+)="([^"]*)"""")

    /** @throws HttpError gdy serwer zwraca kod HTTP spoza 2xx. */
    @Throws(IOException::class, HttpError::class)
    fun entries(src: String): List<Entry> {
        synchronized(this) {
        val now = System.currentTimeMillis()
        // A hit needs the same URL, an age under 1,800,000 ms and a non-empty list, so an empty
        // playlist is downloaded again on every call.
        if (src == cacheUrl && (now - cacheAt) < 30 * 60 * 1000L && cache.isNotEmpty()) return cache

        val conn = (URL(src).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 60000; instanceFollowRedirects = true
            setRequestProperty("User-Agent", "QuadaTec-Android/" + BuildConfig.VERSION_NAME)
        }
        val list = mutableListOf<Entry>()
        try {
            // A non-2xx code throws before any reading; finally still disconnects and the cache
            // stays unchanged.
            if (conn.responseCode !in 200..299)
                throw HttpError(conn.responseCode, "Serwer listy zwrócił błąd ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { br ->
                var name = ""; var group = ""; var logo: String? = null; var pending = false
                br.lineSequence().forEach { raw ->
                    val line = raw.trim()
                    if (line.isEmpty()) return@forEach
                    when {
                        line.startsWith("#EXTINF", true) -> {
                            val attrs = HashMap<String, String>()
                            attr.findAll(line).forEach { attrs[it.groupValues[1].lowercase()] = it.groupValues[2] }
                            var nm = ""
                            // Splitting after the last `",` keeps commas inside quoted attributes
                            // out of the name: `#EXTINF:-1 group-title="A, B",TV One` gives "TV
                            // One"; without quotes the first comma is used, so `#EXTINF:-1,News`
                            // gives "News".
                            val lastComma = line.lastIndexOf("\",")
                            if (lastComma >= 0) nm = line.substring(lastComma + 2).trim()
                            else { val idx = line.indexOf(','); if (idx >= 0) nm = line.substring(idx + 1).trim() }
                            if (nm.isEmpty()) nm = attrs["tvg-name"] ?: "Kanał"
                            name = nm; group = attrs["group-title"]?.trim() ?: ""
                            // The "http" prefix check also accepts https; any other logo value
                            // becomes null.
                            logo = attrs["tvg-logo"]?.takeIf { it.startsWith("http") }
                            pending = true
                        }
                        // #EXTGRP only fills the group when #EXTINF gave none; 8 is the length of
                        // the prefix.
                        line.startsWith("#EXTGRP:", true) -> if (group.isEmpty()) group = line.substring(8).trim()
                        // Any other non-# line is taken as a stream URL; without a preceding
                        // #EXTINF its name is the last path segment. Resetting afterwards keeps
                        // one #EXTINF from naming two URLs.
                        !line.startsWith("#") -> {
                            list.add(Entry(if (pending) name else line.substringAfterLast('/'),
                                if (group.isEmpty()) "Inne" else group, logo, line))
                            name = ""; group = ""; logo = null; pending = false
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        // The timestamp is taken after the download finishes, so the 30 minutes count from then.
        cacheUrl = src; cacheAt = System.currentTimeMillis(); cache = list
        return list
        }
    }

    @Throws(IOException::class, HttpError::class)
    fun categories(src: String): List<Category> =
        entries(src).map { it.group }.distinct().map { Category(it, it) }

    @Throws(IOException::class, HttpError::class)
    fun channels(src: String, group: String): List<Channel> =
        entries(src).filter { it.group == group }
            .mapIndexed { i, e -> Channel(e.url, (i + 1).toString(), e.name, e.logo) }

    /**
     * cacheAt is left as is; a null cacheUrl alone prevents any cache hit.
     */
    fun clear() { synchronized(this) { cacheUrl = null; cache = emptyList() } }
}
