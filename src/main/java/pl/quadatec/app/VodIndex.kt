/*
 * Keeps a name-search index of VOD items per key, built from a caller-supplied fetch. The index is
 * held in a process-wide map and as a tab-separated file in the app cache. get tries memory first,
 * then a cache file younger than six hours, then fetch, saving non-empty results to disk. It pairs
 * each item with its normalized name, and search scans those names. clear empties both layers.
 */
package pl.quadatec.app

import android.content.Context
import java.io.File
import java.text.Normalizer
import java.util.Locale

/** Lokalny indeks VOD do szybkiego wyszukiwania po nazwie.
 *  Pobiera wszystkie pozycje raz, zapisuje na dysk (TTL) i szuka w pamięci. Normalizacja
 *  nazw: małe litery, rozkład NFD, ł→l. */
object VodIndex {

    /**
     * norms[i] is the normalized name of items[i], so both must keep the same length and order.
     */
    class Data(val items: List<VodItem>, val norms: Array<String>)

    private const val TTL = 6 * 60 * 60 * 1000L  // 6h
    private val mem = HashMap<String, Data>()
    private val lock = Any()
    private val MN = Regex("\\p{Mn}+")
    private val BAD = Regex("[\\t\\r\\n]")

    /**
     * Lowercases, decomposes, then strips combining marks, so "Żółw" becomes "zołw"; ł has no
     * decomposition, hence the final replace giving "zolw".
     */
    fun norm(s: String): String {
        var t = s.lowercase(Locale.ROOT)
        t = Normalizer.normalize(t, Normalizer.Form.NFD).replace(MN, "")
        return t.replace('ł', 'l')
    }

    fun key(prefs: Prefs, series: Boolean): String = (if (series) "series_" else "vod_") + (prefs.username ?: "")

    private fun file(c: Context, key: String) = File(c.cacheDir, "idx_${Integer.toHexString(key.hashCode())}.tsv")

    fun peek(key: String): Data? = synchronized(mem) { mem[key] }

    /** Pełny indeks: z pamięci > z dysku (świeży) > pobierz przez fetch i zapisz. */
    fun get(c: Context, key: String, fetch: () -> List<VodItem>): Data = synchronized(lock) {
        peek(key)?.let { return it }
        val f = file(c, key)
        // A stale, missing or unreadable file gives null, which leads to fetch.
        var list = if (f.exists() && System.currentTimeMillis() - f.lastModified() < TTL) runCatching { read(f) }.getOrNull() else null
        if (list.isNullOrEmpty()) {
            list = fetch()
            if (list.isNotEmpty()) runCatching { write(f, list) }
        }
        val items = list ?: emptyList()
        val d = Data(items, Array(items.size) { norm(items[it].name) })
        // Empty results stay out of memory, so the next get calls fetch again.
        if (items.isNotEmpty()) synchronized(mem) { mem[key] = d }
        d
    }

    /** Zwraca pozycje, których znormalizowana nazwa zawiera znormalizowane zapytanie (bez powtórzeń id). */
    fun search(d: Data, query: String): List<VodItem> {
        val q = norm(query.trim())
        val out = ArrayList<VodItem>(); val seen = HashSet<String>()
        for (i in d.items.indices) {
            // seen.add is false for an id already kept, so only the first match per id survives;
            // an empty query matches every item.
            if (d.norms[i].contains(q) && seen.add(d.items[i].id)) out.add(d.items[i])
        }
        return out
    }

    fun clear(c: Context? = null) {
        synchronized(mem) { mem.clear() }
        c?.cacheDir?.listFiles()?.filter { it.name.startsWith("idx_") }?.forEach { it.delete() }
    }

    /**
     * Replacing tabs and line breaks keeps each item on one line with eight fields.
     */
    private fun clean(s: String?) = (s ?: "").replace(BAD, " ")

    private fun write(f: File, items: List<VodItem>) {
        val tmp = File(f.path + ".tmp")
        tmp.bufferedWriter().use { w ->
            for (it in items) w.append(clean(it.id)).append('\t')
                .append(clean(it.name)).append('\t').append(clean(it.poster)).append('\t')
                .append(clean(it.rating)).append('\t').append(clean(it.year)).append('\t')
                .append(clean(it.ext)).append('\t').append(clean(it.plot)).append('\t').append(clean(it.genre)).append('\n')
        }
        // Writing to a temporary file before renaming keeps read from seeing a half-written index.
        tmp.renameTo(f)
    }

    private fun read(f: File): List<VodItem> {
        val out = ArrayList<VodItem>()
        f.bufferedReader().useLines { seq ->
            for (line in seq) {
                // Short lines are skipped, and an empty poster field, which is how write stores
                // null, becomes null again.
                val p = line.split('\t'); if (p.size < 8) continue
                out.add(VodItem(p[0], p[1], p[2].ifEmpty { null }, p[3], p[4], p[5], p[6], p[7]))
            }
        }
        return out
    }
}
