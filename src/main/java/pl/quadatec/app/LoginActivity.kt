/*
 * Signs in through Link in one of two modes, switched by modeSwitch: a username and password, or a
 * single access code. login checks the fields for the current mode and builds a request with a =
 * "login". DeviceId.fill adds device data before Bg.run sends it, and the button stays disabled
 * with a spinner showing while the request is pending. A reply without a token is shown as an
 * error. A reply with one is written to Prefs by save, and the screen is replaced by HomeActivity.
 */
package pl.quadatec.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject

/** Logowanie przez panel: kontem (login + hasło) albo kodem dostępu. */
class LoginActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var user: EditText
    private lateinit var pass: EditText
    private lateinit var code: EditText
    private lateinit var status: TextView
    /**
     * false means username and password mode; only the modeSwitch click flips it.
     */
    private var codeMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_login)
        user = findViewById(R.id.username)
        pass = findViewById(R.id.password)
        code = findViewById(R.id.code)
        status = findViewById(R.id.status)
        findViewById<View>(R.id.modeSwitch).setOnClickListener { codeMode = !codeMode; showMode() }
        findViewById<View>(R.id.loginBtn).setOnClickListener { login() }
        showMode()
    }

    private fun showMode() {
        user.visibility = if (codeMode) View.GONE else View.VISIBLE
        pass.visibility = user.visibility
        code.visibility = if (codeMode) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.modeSwitch).text = if (codeMode) "Mam login i hasło" else "Mam kod dostępu"
        // Clears any message left over from the other mode.
        status.text = ""
        (if (codeMode) code else user).requestFocus()
    }

    private fun login() {
        val u = user.text.toString().trim()
        // Unlike the username and the code, the password is not trimmed, so its spaces are kept as
        // typed.
        val pw = pass.text.toString()
        val c = code.text.toString().trim()
        val req = JSONObject().put("a", "login")
        if (codeMode) {
            if (c.isEmpty()) { status.text = "Wpisz kod dostępu"; return }
            req.put("code", c)
        } else {
            if (u.isEmpty() || pw.isEmpty()) { status.text = "Wpisz login i hasło"; return }
            req.put("u", u).put("pw", pw)
        }
        val btn = findViewById<View>(R.id.loginBtn)
        val spinner = findViewById<View>(R.id.spinner)
        // Keeps a second request from starting; the callback re-enables the button on every
        // outcome.
        btn.isEnabled = false
        spinner.visibility = View.VISIBLE
        status.text = "Logowanie…"
        Bg.run({ Link.call(DeviceId.fill(this, req)) }) { res ->
            if (isFinishing) return@run
            btn.isEnabled = true
            spinner.visibility = View.GONE
            // A thrown failure shows its own message, or a fallback text when it has none.
            val j = res.getOrElse { status.text = it.message ?: "Brak połączenia z usługą – sprawdź internet."; return@run }
            // A missing or empty token counts as failure; the server's "error" text is shown when
            // it is present.
            if (j.optString("token").isEmpty()) { status.text = j.optString("error", "Logowanie nieudane"); return@run }
            // Konto IPTV: wpisane, a przy kodzie dostępu — z odpowiedzi.
            if (codeMode) save(j, j.optString("u"), j.optString("pw"), c) else save(j, u, pw, null)
            startActivity(Intent(this, HomeActivity::class.java))
            // Finishing removes the login screen, so Back from home does not return to it.
            finish()
        }
    }

    private fun save(j: JSONObject, u: String, pw: String, accessCode: String?) {
        // Gives null for a JSON null, a missing key or a blank value, so these settings hold null
        // rather than an empty string.
        fun s(k: String) = if (j.isNull(k)) null else j.optString(k).ifBlank { null }
        val servers = j.optJSONArray("servers")
        // Without a "servers" array the list is empty, and serverUrl below becomes null.
        val urls = if (servers == null) emptyList() else (0 until servers.length()).map { servers.optString(it) }
        prefs.token = j.optString("token")
        prefs.username = u
        prefs.password = pw
        prefs.allUrls = urls
        prefs.serverUrl = urls.firstOrNull()
        prefs.sourceName = s("sourceName")
        prefs.displayName = s("name")
        prefs.expDate = s("exp")
        // Stored only in code mode; a password login writes null and clears any earlier code.
        prefs.accessCode = accessCode
        prefs.ext = j.optBoolean("ext")
        prefs.m3uUrl = s("m3u")
        Tvs.save(prefs, j, u, pw)
    }
}
