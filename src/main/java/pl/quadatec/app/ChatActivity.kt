/*
 * Shows a support chat: it fetches the conversation from the backend through `Link.call` on `Bg`
 * and draws each message as a bubble in `list` inside `scroll`. New messages are typed into a
 * `UiUtil.textInput` dialog, sent with the action "chat_send", and the reply is drawn the same
 * way. Every request body comes from `base`, which joins the action name, stored access code and
 * token with the fields from `DeviceId.fill`. The `loading` flag stops refresh presses from
 * starting overlapping loads.
 */
package pl.quadatec.app

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class ChatActivity : Activity() {
    private lateinit var prefs: Prefs
    private lateinit var list: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var status: TextView
    /**
     * Set when `load` starts and cleared in its callback; `compose` does not check or change it.
     */
    private var loading: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `prefs` must exist before the first `load` call below, because `base` reads the code and
        // token from it.
        prefs = Prefs(this)
        setContentView(R.layout.activity_chat)
        list = findViewById(R.id.chatList)
        scroll = findViewById(R.id.chatScroll)
        status = findViewById(R.id.chatStatus)
        val btnWrite = findViewById<View>(R.id.chatWrite)
        val btnRefresh = findViewById<View>(R.id.chatRefresh)
        UiUtil.focusScale(btnWrite)
        UiUtil.focusScale(btnRefresh)
        btnWrite.setOnClickListener { compose() }
        btnRefresh.setOnClickListener { load() }
        // D-pad scrolls the conversation; at the bottom, down moves focus to the write button
        scroll.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Returning true consumes the key, so the ScrollView's own focus search does
                    // not run. The 220 step is in raw pixels and is not scaled by density.
                    if (!scroll.canScrollVertically(1)) btnWrite.requestFocus()
                    else scroll.smoothScrollBy(0, 220); return@setOnKeyListener true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    scroll.smoothScrollBy(0, -220); return@setOnKeyListener true
                }
                else -> return@setOnKeyListener false
            }
        }
        btnWrite.requestFocus()
        load()
    }
    /**
     * Missing code or token is sent as an empty string rather than left out. The same object is
     * returned, so callers such as `compose` can chain more `put` calls onto it.
     */
    private fun base(a: String): JSONObject {
        return DeviceId.fill(
            this,
            JSONObject().put("a", a)
                .put("code", prefs.accessCode ?: "")
                .put("tk", prefs.token ?: "")
        )
    }

    private fun load() {
        if (loading) return
        loading = true
        status.text = "Wczytuję…"
        Bg.run({ Link.call(base("chat"), 20000) }) { r ->
            loading = false
            // `loading` is already cleared, so a finishing activity skips only the view updates.
            if (isFinishing) return@run
            // Status is cleared only after `render` succeeds. On failure the exception message is
            // shown, or the fallback text if the message is null.
            if (r.isSuccess) { render(r.getOrThrow()); status.text = "" }
            val e = r.exceptionOrNull()
            if (e != null) status.text =
                e.message ?: "Nie udało się wczytać – sprawdź internet."
        }
    }

    private fun compose() {
        UiUtil.textInput(
            this,
            "Napisz do nas",
            "Opisz pytanie lub problem. Odpowiedź pojawi się w tym oknie (Ustawienia → Napisz do nas).",
            "Wpisz wiadomość…"
        ) { text, dlg, err ->
            Bg.run({ Link.call(base("chat_send").put("text", text), 20000) }) { r ->
                if (r.isSuccess) {
                    // The dialog closes only on success. On failure `err` shows the message inside
                    // the still open dialog, so the typed text can be sent again.
                    dlg.dismiss()
                    // The send reply is rendered as a full conversation, so it must carry the same
                    // "msgs" array that `load` receives.
                    render(r.getOrThrow())
                    UiUtil.toast(this@ChatActivity, "Wiadomość wysłana")
                }
                val e = r.exceptionOrNull()
                if (e != null) err(
                    e.message ?: "Nie udało się wysłać – sprawdź internet."
                )
            }
        }
    }

    private fun render(body: JSONObject) {
        // Each call rebuilds the list from scratch, so the last response fully replaces what was
        // shown.
        list.removeAllViews()
        val arr = body.optJSONArray("msgs")
        // A missing or empty "msgs" array shows one hint line instead of bubbles.
        if (arr == null || arr.length() == 0) {
            val empty = TextView(this)
            empty.text = "Brak wiadomości. Naciśnij „Napisz wiadomość”, aby zadać pytanie."
            empty.setTextColor(getColor(R.color.text_dim))
            empty.textSize = 14f
            list.addView(empty)
            return
        }
        // Dimensions below are given in dp and multiplied by density. For example, 14 at density
        // 2.0 gives 28 px of padding.
        val d = resources.displayMetrics.density
        // The format has no year. "at" is read as epoch milliseconds, and a missing value becomes
        // 0.
        val fmt = SimpleDateFormat("dd.MM HH:mm", Locale("pl", "PL"))
        var i = 0
        while (i < arr.length()) {
            val m = arr.getJSONObject(i)
            val fromMe = m.optBoolean("me")
            val b = LinearLayout(this)
            b.orientation = LinearLayout.VERTICAL
            b.setPadding((14 * d).toInt(), (10 * d).toInt(), (14 * d).toInt(), (10 * d).toInt())
            val bg = GradientDrawable()
            bg.cornerRadius = 14 * d
            bg.setColor(if (fromMe) 0x33FFFFFF else 0x263DFF9A)
            b.background = bg
            val who = TextView(this)
            who.text = (if (fromMe) "Ty" else "Wioska TV") + "  ·  " + fmt.format(Date(m.optLong("at")))
            who.setTextColor(getColor(if (fromMe) R.color.text_dim else R.color.accent))
            who.textSize = 11f
            b.addView(who)
            val txt = TextView(this)
            txt.text = m.optString("text")
            txt.setTextColor(getColor(R.color.text))
            txt.textSize = 15f
            txt.setPadding(0, (4 * d).toInt(), 0, 0)
            b.addView(txt)
            // Bubbles have a fixed width. Gravity places the user's own messages at the end and
            // the others at the start.
            val lp = LinearLayout.LayoutParams((620 * d).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.gravity = if (fromMe) Gravity.END else Gravity.START
            lp.setMargins(0, (8 * d).toInt(), 0, 0)
            list.addView(b, lp)
            i++
        }
        // Posting delays the scroll until after layout has measured the new children, so it
        // reaches the real bottom.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }
}
