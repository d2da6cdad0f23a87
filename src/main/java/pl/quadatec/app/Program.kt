/*
 * Holds one EPG entry with unix-second times and turns them into an "HH:mm" range and a 0–100
 * progress value.
 */
package pl.quadatec.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Pozycja EPG. Czasy = unix (sek); formatowane w strefie czasowej telefonu. */
data class Program(
    val title: String,
    val desc: String,
    val start: Long,                 // unix sek
    val end: Long,
    val startRaw: String = "",
    val hasArchive: Boolean = false,
) {
    fun timeRange(): String = "${hm(start)} – ${hm(end)}"
    fun progress(now: Long = System.currentTimeMillis() / 1000): Int {
        // This guards the division against zero or negative durations.
        if (end <= start) return 0
        // For start 1000, end 2000 and now 1250, the result is 25; a now before start clamps to 0.
        return (((now - start) * 100) / (end - start)).toInt().coerceIn(0, 100)
    }
    companion object {
        private val fmt = SimpleDateFormat("HH:mm", Locale("pl", "PL"))
        /**
         * Zero or negative times give an empty string; formatting uses the device's default time
         * zone.
         */
        fun hm(sec: Long): String = if (sec <= 0) "" else fmt.format(Date(sec * 1000))
    }
}
