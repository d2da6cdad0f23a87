/*
 * Shared screen helpers: a short toast, time and date formatting, a focus zoom, and dialogs built
 * by one private factory. These are confirm, picker, text input and PIN, plus resumeOrStart, which
 * reuses the confirm layout. Each dialog has no title and uses the dlg_bg background. It wires its
 * own buttons or key listener and reports the user's choice through a callback rather than a
 * return value.
 */
package pl.quadatec.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Wspólne okna dialogowe i drobne pomocniki ekranów.
object UiUtil {

    fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

    // "H:MM:SS" od godziny wzwyż, inaczej "M:SS".
    fun time(ms: Long): String {
        // Integer division drops the milliseconds: 3,725,000 ms gives s = 3725, shown as
        // "1:02:05", while 65,000 ms gives "1:05".
        val s = ms / 1000
        return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }

    // Data ważności konta (sekundy unix z panelu) jako dd.MM.yyyy; "—" gdy brak.
    fun expiry(date: String?): String {
        // A null, blank or non-numeric value gives "—"; otherwise the seconds are turned into
        // milliseconds for Date and formatted in the device's default time zone.
        val sec = date?.trim()?.toLongOrNull() ?: return "—"
        return SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Date(sec * 1000))
    }

    // Lekko powiększa widok, gdy ma fokus.
    fun focusScale(view: View) {
        view.setOnFocusChangeListener { v, has ->
            val s = if (has) 1.06f else 1f
            v.animate().scaleX(s).scaleY(s).setDuration(120).start()
        }
    }

    private fun dialog(a: Activity, layout: Int): Dialog {
        val d = Dialog(a)
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(layout)
        d.window?.setBackgroundDrawableResource(R.drawable.dlg_bg)
        return d
    }

    fun confirm(a: Activity, title: String, text: String, yes: String, no: String, onYes: () -> Unit) {
        val d = dialog(a, R.layout.dialog_exit)
        d.findViewById<TextView>(R.id.dlgTitle).text = title
        d.findViewById<TextView>(R.id.dlgText).text = text
        val y = d.findViewById<TextView>(R.id.dlgYes)
        y.text = yes
        // Dismisses first, so onYes is free to open another dialog or finish the activity.
        y.setOnClickListener { d.dismiss(); onYes() }
        val n = d.findViewById<TextView>(R.id.dlgNo)
        n.text = no
        n.setOnClickListener { d.dismiss() }
        d.show()
        y.requestFocus()
    }

    // Wybór jednej pozycji strzałkami lewo/prawo; OK zatwierdza.
    fun picker(a: Activity, title: String, items: List<String>, notes: List<String>, current: Int, onPick: (Int) -> Unit) {
        val d = dialog(a, R.layout.dialog_picker)
        d.findViewById<TextView>(R.id.pickTitle).text = title
        val name = d.findViewById<TextView>(R.id.pickName)
        val desc = d.findViewById<TextView>(R.id.pickDesc)
        // Clamps the start index to the list, e.g. current 7 with 3 items starts at 2.
        var i = current.coerceIn(0, items.size - 1)
        // notes may be shorter than items; a missing note shows as empty.
        fun show() { name.text = items[i]; desc.text = notes.getOrElse(i) { "" } }
        // Adding items.size keeps the sum from going negative: a step of -1 from index 0 with 3
        // items gives (0 - 1 + 3) % 3 = 2.
        fun step(by: Int) { i = (i + by + items.size) % items.size; show() }
        show()
        d.findViewById<View>(R.id.pickLeft).setOnClickListener { step(-1) }
        d.findViewById<View>(R.id.pickRight).setOnClickListener { step(1) }
        name.setOnClickListener { d.dismiss(); onPick(i) }
        d.setOnKeyListener { _, code, ev ->
            if (ev.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (code) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { step(-1); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { step(1); true }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { d.dismiss(); onPick(i); true }
                else -> false
            }
        }
        d.show()
        name.requestFocus()
    }

    // Pole tekstowe; pusty tekst pokazuje błąd, inaczej onSend (który sam zamyka okno po sukcesie).
    fun textInput(a: Activity, title: String, text: String, hint: String = "",
                  onSend: (String, Dialog, (String) -> Unit) -> Unit) {
        val d = dialog(a, R.layout.dialog_input)
        d.findViewById<TextView>(R.id.inTitle).text = title
        d.findViewById<TextView>(R.id.inText).text = text
        val edit = d.findViewById<EditText>(R.id.inEdit)
        edit.hint = hint
        val err = d.findViewById<TextView>(R.id.inError)
        val showError: (String) -> Unit = { err.text = it; err.visibility = View.VISIBLE }
        d.findViewById<View>(R.id.inSend).setOnClickListener {
            val t = edit.text.toString().trim()
            // Text that is empty after trimming shows the error and never reaches onSend.
            if (t.isEmpty()) { showError("Wpisz treść wiadomości."); return@setOnClickListener }
            err.visibility = View.GONE
            // The dialog stays open; onSend closes it on success or reports a failure through
            // showError.
            onSend(t, d, showError)
        }
        d.findViewById<View>(R.id.inCancel).setOnClickListener { d.dismiss() }
        d.show()
        edit.requestFocus()
    }

    // Kod PIN: cyfry wypełniają cztery pola, czwarta wywołuje onPin; false = zły kod.
    fun pin(a: Activity, title: String, text: String, onPin: (String, Dialog) -> Boolean) {
        val d = dialog(a, R.layout.dialog_pin)
        d.findViewById<TextView>(R.id.pinTitle).text = title
        val info = d.findViewById<TextView>(R.id.pinText)
        // The default code hint is added only while Parental.isDefault reports the default PIN.
        val base = if (Parental.isDefault(a)) "$text\nDomyślny kod to 0000." else text
        info.text = base
        val boxes = listOf(R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4).map { d.findViewById<TextView>(it) }
        val code = StringBuilder()
        d.setOnKeyListener { _, k, ev ->
            if (ev.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (k) {
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                    // The digit keycodes are consecutive, so subtracting KEYCODE_0 gives the digit
                    // itself; it fills the box at the new length minus one.
                    code.append(k - KeyEvent.KEYCODE_0)
                    boxes[code.length - 1].text = "•"
                    if (code.length == 4) {
                        val v = code.toString()
                        // The buffer is reset before onPin, so the next attempt starts empty; when
                        // onPin returns true, closing the dialog is left to onPin.
                        code.setLength(0)
                        if (!onPin(v, d)) {
                            boxes.forEach { it.text = "" }
                            info.text = "Błędny kod. Spróbuj ponownie.\n$base"
                        }
                    }
                    true
                }
                KeyEvent.KEYCODE_DEL -> {
                    // Removes the last digit and blanks its box; with nothing typed the key is
                    // still consumed.
                    if (code.isNotEmpty()) { code.setLength(code.length - 1); boxes[code.length].text = "" }
                    true
                }
                else -> false
            }
        }
        d.show()
    }

    // Zapisane miejsce od minuty wzwyż: zapytaj, czy wznowić; inaczej od razu od początku.
    fun resumeOrStart(a: Activity, key: String, go: (Long) -> Unit) {
        val pos = Positions.get(a, key)
        // Positions under one minute start at 0 without asking: 59,999 ms starts fresh, while
        // 90,000 ms offers "Wznów od 1:30".
        if (pos < 60_000) { go(0); return }
        val d = dialog(a, R.layout.dialog_exit)
        d.findViewById<TextView>(R.id.dlgTitle).text = "Wznowić oglądanie?"
        d.findViewById<TextView>(R.id.dlgText).text = "Obejrzane do ${time(pos)}."
        val y = d.findViewById<TextView>(R.id.dlgYes)
        y.text = "Wznów od ${time(pos)}"
        y.setOnClickListener { d.dismiss(); go(pos) }
        val n = d.findViewById<TextView>(R.id.dlgNo)
        n.text = "Od początku"
        // Both choices dismiss the dialog before calling go, with 0 or the saved position.
        n.setOnClickListener { d.dismiss(); go(0) }
        d.show()
        y.requestFocus()
    }
}
