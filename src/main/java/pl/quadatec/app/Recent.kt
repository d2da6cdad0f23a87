/*
 * Keeps a separate recently-watched list for each type, as a JSON array in a preferences file
 * chosen per TV through Tvs.suffix, with the newest entry first and at most 40 entries.
 */
package pl.quadatec.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Historia ostatnio oglądanych — trzymana lokalnie w SharedPreferences. */
object Recent {
    const val CAT_ID = "__recent" // wirtualna kategoria
    const val CAT_NAME = "⟲  Ostatnio oglądane"
    private const val MAX = 40

    private fun sp(c: Context) =
        c.getSharedPreferences("wioska_recent" + Tvs.suffix(c), Context.MODE_PRIVATE)

    fun list(c: Context, type: String): List<JSONObject> {
        // A missing or malformed array gives an empty list, and elements that are not objects are
        // skipped.
        val arr = runCatching { JSONArray(sp(c).getString(type, "[]")) }.getOrElse { JSONArray() }
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    fun add(c: Context, type: String, data: JSONObject) {
        val id = data.optString("id")
        val e = sp(c)
        val arr = JSONArray().put(data)
        // Any older entry with the same id is dropped, then 39 others are kept. With 40 stored
        // entries and a new id, the oldest one falls off. An empty id also removes every entry
        // whose id is empty.
        for (o in list(c, type).filter { it.optString("id") != id }.take(MAX - 1)) arr.put(o)
        e.edit().putString(type, arr.toString()).apply()
    }
}
