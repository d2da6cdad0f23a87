package pl.quadatec.app

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** Lokalne ulubione dla live / vod / series, z podgladem danych (zeby widoczne
 *  bez dociagania reszty katalogu). Dedykowany plik preferencji. */
object Favs {
    const val LIVE = "live"
    const val VOD = "vod"
    const val SERIES = "series"
    const val CAT_ID = "__fav"
    const val CAT_NAME = "★  Ulubione"

    /**
     * Preference file name carries the Tvs.suffix, so each suffix value keeps its own separate
     * favourites.
     */
    private fun sp(c: Context) = c.getSharedPreferences("wioska_fav" + Tvs.suffix(c), Context.MODE_PRIVATE)
    /**
     * Missing key reads as an empty array; a stored value that is not valid JSON also falls back
     * to empty instead of throwing.
     */
    private fun arr(c: Context, t: String): JSONArray =
        runCatching { JSONArray(sp(c).getString(t, "[]")) }.getOrElse { JSONArray() }

    fun list(c: Context, t: String): List<JSONObject> {
        // Entries that are not JSON objects are silently skipped.
        val a = arr(c, t); return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    // cache per type, invalidated by toggle()
    private val ids = HashMap<String, MutableSet<String>>()
    fun resetCache() { ids.clear() }

    /**
     * First lookup per type builds the id set from storage; later calls answer from memory until
     * toggle() or resetCache() drops it.
     */
    fun has(c: Context, t: String, id: String): Boolean =
        ids.getOrPut(t) { list(c, t).map { it.optString("id") }.toMutableSet() }.contains(id)

    /** przelacza; zwraca nowy stan (true = dodane). */
    fun toggle(c: Context, t: String, id: String, data: JSONObject): Boolean {
        val cur = list(c, t)
        // Toggling an existing id removes every entry with that id, so duplicates collapse; the
        // new data is only stored on add.
        val removed = cur.any { it.optString("id") == id }
        val out = JSONArray()
        cur.filter { it.optString("id") != id }.forEach { out.put(it) }
        if (!removed) out.put(data)
        sp(c).edit().putString(t, out.toString()).apply()
        // Drop only this type's cached ids so the next has() rereads the saved list.
        ids.remove(t)
        return !removed
    }
}
