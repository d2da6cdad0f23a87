/*
 * Saves, reads and removes playback resume positions in milliseconds per key, in a preferences
 * file whose name is extended with Tvs.suffix(c).
 */
package pl.quadatec.app

import android.content.Context

// Pozycje oglądania (miejsce wstrzymania per klucz).
object Positions {
    private fun sp(c: Context) = c.getSharedPreferences("wioska_pos" + Tvs.suffix(c), Context.MODE_PRIVATE)
    /**
     * Returns 0 when nothing is stored for the key.
     */
    fun get(c: Context, key: String): Long = sp(c).getLong(key, 0L)
    fun put(c: Context, key: String, ms: Long) = sp(c).edit().putLong(key, ms).apply()
    fun clear(c: Context, key: String) = sp(c).edit().remove(key).apply()
}
