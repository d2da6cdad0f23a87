package pl.quadatec.app

import android.app.Activity
import android.content.Context

// Blokada rodzicielska + PIN.
object Parental {

    /**
     * Kept only in memory, so a new process starts locked again.
     */
    var unlocked = false  // po wpisaniu PIN-u odblokowuje sesję (do restartu apki)

    // Wzorzec kanałów/filmów dla dorosłych.
    private val ADULT = Regex(
        "(?i)(xxx|adult|porn|\\b18\\s?\\+|\\+18|\\berot|dorosł|dorosl|hustler|playboy|penthouse|" +
            "brazzers|dorcel|vivid|redlight|red light|babes|blue movie|private tv|\\bsex)"
    )

    // Czy tytuł wygląda na treść dla dorosłych.
    fun isAdult(name: String?): Boolean = !name.isNullOrBlank() && ADULT.containsMatchIn(name)

    private fun sp(c: Context) = c.getSharedPreferences("wioska_dev", Context.MODE_PRIVATE)

    /**
     * An unset PIN reads as "0000", so isDefault stays true until setPin stores another value.
     */
    fun pin(c: Context): String = sp(c).getString("pin", "0000") ?: "0000"
    fun setPin(c: Context, v: String) = sp(c).edit().putString("pin", v).apply()
    fun isDefault(c: Context): Boolean = pin(c) == "0000"

    // Gdy już odblokowane – od razu wywołaj onOk; inaczej pokaż dialog wpisania PIN-u.
    fun unlock(a: Activity, onOk: () -> Unit) {
        if (unlocked) { onOk(); return }
        // On a matching PIN the session is unlocked before onOk runs.
        UiUtil.pin(a, "Blokada rodzicielska", "Wpisz kod PIN, aby odblokować kanały dla dorosłych.") { v, dlg ->
            if (v == pin(a)) { unlocked = true; dlg.dismiss(); onOk(); true } else false
        }
    }
}
