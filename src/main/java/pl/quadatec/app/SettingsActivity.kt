/*
 * Shows and edits the app's settings. Each row's click listener opens a picker, text input or
 * confirm dialog from UiUtil, writes the choice to the shared Prefs object (or to Players,
 * Parental and other helpers), then calls refreshSubs so the row subtitles show the stored values.
 * Slow work runs through Bg.run, whose callback gets a Result and updates the views: measuring and
 * deleting cache files, checking server reachability, and sending chat or suggestion requests.
 * prefs must be created in onCreate before anything reads it, and the testing flag lets only one
 * source check run at a time. In ext mode the chat, promo and suggestion rows are hidden and
 * onResume skips the chat badge request.
 */
package pl.quadatec.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.Locale
import org.json.JSONObject

class SettingsActivity : Activity() {

    /**
     * Created in onCreate before any listener or onResume reads it; every settings read and write
     * on this screen goes through this one instance.
     */
    private lateinit var prefs: Prefs
    /**
     * Set while a source check is running, so a second click or call to testSources returns at
     * once; the result callback clears it.
     */
    private var testing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_settings)

        findViewById<TextView>(R.id.setAccount).text = prefs.getShownName()
        findViewById<TextView>(R.id.setExpiry).text = "Ważne do: " + UiUtil.expiry(prefs.expDate)
        // A null or blank source name shows a dash instead of an empty label.
        findViewById<TextView>(R.id.setServer).text = "Serwer: " + (prefs.sourceName?.ifBlank { null } ?: "—")
        findViewById<TextView>(R.id.setVersion).text = "Wersja aplikacji " + BuildConfig.VERSION_NAME

        // Only the rows in this list get the focus scaling; setPromo and setSourcesBox are not in
        // it.
        for (id in listOf(R.id.setFormat, R.id.setBuffer, R.id.setSpeed, R.id.setPin, R.id.setUpdate, R.id.setReset, R.id.setLogout,
                R.id.setPlayer, R.id.setAspect, R.id.setContact, R.id.setCache, R.id.setChat)) {
            UiUtil.focusScale(findViewById(id))
        }

        findViewById<View>(R.id.setChat).setOnClickListener {
            startActivity(Intent(this, ChatActivity::class.java))
        }

        findViewById<View>(R.id.setCache).setOnClickListener { clearCache() }

        findViewById<View>(R.id.setPromo).setOnClickListener { showPromo() }
        fillPromo()

        findViewById<View>(R.id.setUpdate).setOnClickListener {
            startActivity(Intent(this, UpdateActivity::class.java))
        }
        findViewById<View>(R.id.setLogout).setOnClickListener { confirmLogout() }
        findViewById<View>(R.id.setSpeed).setOnClickListener {
            startActivity(Intent(this, SpeedTestActivity::class.java))
        }

        // The picker preselects TS only when the stored format is exactly "ts"; any other value,
        // including null, preselects HLS, and saving always writes "ts" or "hls".
        findViewById<View>(R.id.setFormat).setOnClickListener {
            UiUtil.picker(this, "Format strumienia kanałów",
                listOf("HLS  (zalecany)", "TS"),
                listOf(
                    "Domyślny. Strumień dzielony na krótkie części – lepiej znosi chwilowe spadki internetu i zwykle startuje stabilniej.",
                    "Ciągły strumień MPEG-TS. Czasem startuje szybciej, ale jest bardziej wrażliwy na przerwy w internecie. Wybierz, jeśli HLS nie działa."),
                if (prefs.streamFormat == "ts") 1 else 0) { i ->
                    prefs.streamFormat = if (i == 1) "ts" else "hls"
                    refreshSubs()
                    UiUtil.toast(this, "Zapisano: " + if (i == 1) "TS" else "HLS")
                }
        }

        findViewById<View>(R.id.setBuffer).setOnClickListener {
            UiUtil.picker(this, "Buforowanie",
                Media.BUFFERS.map { it.name }, Media.BUFFERS.map { it.desc }, prefs.bufferLevel) { i ->
                    prefs.bufferLevel = i
                    refreshSubs()
                    // The toast cuts the buffer name at its first double space, so a name shaped
                    // like "A  (b)" shows as "A".
                    UiUtil.toast(this, "Zapisano: " + Media.BUFFERS[i].name.substringBefore("  "))
                }
        }

        findViewById<View>(R.id.setPin).setOnClickListener { changePin() }

        findViewById<View>(R.id.setReset).setOnClickListener { factoryReset() }

        findViewById<View>(R.id.setSourcesBox).setOnClickListener {
            // Runs a manual check and hands the tested URLs and their timings to pickServer;
            // testSources calls it only when at least two URLs were checked.
            testSources(true) { urls, res -> pickServer(urls, res) }
        }

        findViewById<View>(R.id.setPlayer).setOnClickListener { pickPlayer() }

        findViewById<View>(R.id.setAspect).setOnClickListener {
            UiUtil.picker(this, "Proporcje obrazu", ASPECTS, listOf(
                "Cały obraz widoczny, przy innych proporcjach mogą być czarne pasy.",
                "Obraz powiększony do pełnego ekranu, brzegi mogą być lekko przycięte.",
                "Obraz rozciągnięty na cały ekran (może być zniekształcony)."),
                prefs.aspect) { i ->
                    prefs.aspect = i
                    refreshSubs()
                    UiUtil.toast(this, "Zapisano: " + ASPECTS[i])
                }
        }

        // propozycje zmian – wysyłane na serwer akcją "suggest"
        findViewById<View>(R.id.setContact).setOnClickListener {
            // The callback receives the typed text, the open dialog and an error reporter; the
            // dialog is dismissed only on success, while a failure keeps it open and shows the
            // exception message, or a fallback text when there is none.
            UiUtil.textInput(this, "Propozycje zmian",
                "Brakuje Ci jakiejś funkcji? Coś działa nie tak? Napisz – przeczytamy każdą propozycję.") { text, dlg, err ->
                    val req = DeviceId.fill(this, JSONObject().put("a", "suggest").put("text", text)
                        .put("code", prefs.accessCode ?: "").put("tk", prefs.token ?: ""))
                    Bg.run({ Link.call(req, 20_000) }) { res ->
                        res.onSuccess {
                            dlg.dismiss()
                            UiUtil.confirm(this, "Dziękujemy!",
                                "Twoja propozycja została wysłana.", "OK", "Zamknij") {}
                        }.onFailure { err(it.message ?: "Nie udało się wysłać – sprawdź internet.") }
                    }
                }
        }

        // tryb ext: ukryj czat, promo i propozycje; przy adresie M3U także wybór źródeł
        if (prefs.ext) {
            for (id in listOf(R.id.setChat, R.id.setPromo, R.id.setContact)) findViewById<View>(id).visibility = View.GONE
            if (prefs.m3uUrl != null) findViewById<View>(R.id.setSourcesBox).visibility = View.GONE
        }

        // Subtitles are filled here once, before the first background source check starts.
        refreshSubs()
        // test źródeł tylko, gdy nie ma adresu M3U
        if (prefs.m3uUrl == null) testSources(false)
        findViewById<View>(R.id.setFormat).requestFocus()
    }

    override fun onResume() {
        super.onResume()
        showCacheSize()
        // In ext mode the chat row is hidden, so no badge request is sent.
        if (prefs.ext) return
        // odznaka czatu: sprawdza, czy są nieprzeczytane odpowiedzi
        val sub = findViewById<TextView>(R.id.setChatSub)
        val req = DeviceId.fill(this, JSONObject().put("a", "chat").put("peek", 1)
            .put("code", prefs.accessCode ?: "").put("tk", prefs.token ?: ""))
        Bg.run({ Link.call(req, 15_000) }) { res ->
            if (isFinishing) return@run
            // A failed request or a missing "unread" field counts as zero, so errors show the
            // plain "wiadomości" label.
            val unread = res.getOrNull()?.optInt("unread") ?: 0
            sub.text = if (unread > 0) "● nowa odpowiedź" else "wiadomości"
            sub.setTextColor(getColor(if (unread > 0) R.color.accent else R.color.text_dim))
        }
    }

    /**
     * Sums file lengths recursively; a plain file returns its own length, and a directory whose
     * listFiles returns null counts as zero.
     */
    private fun dirSize(f: File): Long =
        if (f.isDirectory) (f.listFiles() ?: emptyArray()).sumOf { dirSize(it) } else f.length()

    /**
     * Converts bytes to mebibytes with one decimal; Locale.US fixes the decimal dot, so 1572864
     * bytes gives "1.5 MB".
     */
    private fun mb(b: Long) = String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024.0))

    private fun showCacheSize() {
        val sub = findViewById<TextView>(R.id.setCacheSub)
        // Adds the internal cache and the external cache when it exists; if the background sum
        // fails, the subtitle falls back to the generic label.
        Bg.run({ dirSize(cacheDir) + (externalCacheDir?.let { dirSize(it) } ?: 0L) }) { res ->
            if (isFinishing) return@run
            val bytes = res.getOrNull()
            sub.text = if (bytes == null) "pamięć podręczna" else "zajmuje " + mb(bytes)
        }
    }

    private fun clearCache() {
        UiUtil.confirm(this, "Wyczyścić pamięć podręczną?",
            "Co to da: usuniemy zapisane na urządzeniu okładki, opisy filmów, listę kanałów i program TV oraz pobrane pliki aktualizacji. Pomaga, gdy okładki lub opisy się nie odświeżają, lista jest nieaktualna albo aplikacja zwalnia lub brakuje miejsca.\n\nCo się NIE zmieni: logowanie, ulubione, ostatnio oglądane, miejsca wznawiania, PIN i ustawienia zostają. Pierwsze wejście do list i filmów może potrwać chwilę dłużej, bo wszystko pobierze się od nowa.",
            "Wyczyść", "Anuluj") {
            Bg.run({
                // The size is measured before deleting, so the toast can report how much was
                // freed.
                val before = dirSize(cacheDir) + (externalCacheDir?.let { dirSize(it) } ?: 0L)
                // Only the children are deleted; the cache directories themselves stay in place.
                cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
                // czyści też zapisane dane TMDB i Cast
                Tmdb.clear(this)
                Cast.clear(this)
                (before - (dirSize(cacheDir) + (externalCacheDir?.let { dirSize(it) } ?: 0L))).coerceAtLeast(0L)
            }) { res ->
                Images.clear(); Store.clear(); VodIndex.clear()
                // After the disk work returns, the callback above clears the in-memory Images,
                // Store and VodIndex caches. freed is the size before minus the size left
                // afterwards, clamped at zero so a negative difference never shows: 50 MB before
                // and 2 MB after gives 48 MB.
                val freed = res.getOrNull()
                UiUtil.toast(this, "Wyczyszczono pamięć podręczną" + (freed?.let { " (zwolniono " + mb(it) + ")" } ?: ""))
                // Re-measures, so the subtitle shows the size left after clearing.
                showCacheSize()
            }
        }
    }

    /**
     * Chains three PIN dialogs. The first returns false without dismissing unless the entry equals
     * Parental.pin. The second accepts any entry and opens the third. The new PIN is saved only
     * when the third entry equals the second; otherwise the third dialog stays open.
     */
    private fun changePin() {
        UiUtil.pin(this, "Zmiana kodu PIN", "Wpisz obecny kod.") { entered, d ->
            if (entered != Parental.pin(this)) return@pin false
            d.dismiss()
            UiUtil.pin(this, "Nowy kod PIN", "Wpisz nowy 4-cyfrowy kod.") { pin, d2 ->
                d2.dismiss()
                UiUtil.pin(this, "Powtórz nowy kod", "Wpisz nowy kod jeszcze raz.") { confirm, d3 ->
                    if (confirm != pin) return@pin false
                    d3.dismiss()
                    Parental.setPin(this, pin)
                    refreshSubs()
                    UiUtil.toast(this, "Zapisano nowy kod PIN")
                    true
                }
                true
            }
            true
        }
    }

    /**
     * Rewrites every row subtitle from the stored values and is called after each saved choice.
     * bufferLevel must be a valid index into Media.BUFFERS, while aspect is clamped to 0..2 before
     * indexing ASPECTS.
     */
    private fun refreshSubs() {
        findViewById<TextView>(R.id.setFormatSub).text =
            if (prefs.streamFormat == "ts") "TS" else "HLS"
        findViewById<TextView>(R.id.setPinSub).text = "zmień kod"
        // Double spaces in the buffer name collapse to one for the shorter subtitle.
        findViewById<TextView>(R.id.setBufferSub).text = Media.BUFFERS[prefs.bufferLevel].name.replace("  ", " ")
        findViewById<TextView>(R.id.setAspectSub).text = ASPECTS[prefs.aspect.coerceIn(0, 2)]
        findViewById<TextView>(R.id.setPlayerSub).text = Players.label(this, Players.LIVE)
    }

    // Wybor odtwarzacza dla kazdej kategorii treści + lista zainstalowanych odtwarzaczy
    // oraz komunikat o braku
    private fun pickPlayer() {
        // cats and labels are parallel lists, so index i in the first picker picks both the
        // category and the title of the second picker.
        val cats = listOf(Players.LIVE, Players.VOD, Players.SERIES, Players.UHD)
        val labels = listOf("Telewizja na żywo", "Filmy", "Seriale", "Filmy i seriale 4K")
        UiUtil.picker(this, "Odtwarzacz – wybierz kategorię", labels,
            cats.map { "Teraz: " + Players.label(this, it) }, 0) { i ->
                val external = Players.installed(this)
                val names = listOf("Wioska (wbudowany)") + external.map { it.second }
                val notes = listOf("Zalecany. Obsługuje dźwięk 5.1, archiwum, wznawianie i zmianę kanałów pilotem.") +
                    external.map { "Zewnętrzny odtwarzacz zainstalowany na urządzeniu." }
                // A stored value that matches no installed entry gives -1 + 1 = 0, the built-in
                // row; a match at external index 1 preselects row 2.
                val cur = external.indexOfFirst { it.first == Players.get(this, cats[i]) } + 1
                UiUtil.picker(this, labels[i], names, notes, cur) { j ->
                    Players.set(this, cats[i], if (j == 0) "" else external[j - 1].first)
                    refreshSubs()
                    UiUtil.toast(this, "${labels[i]}: ${names[j]}")
                }
                // With nothing installed, the second picker holds only the built-in row, and this
                // toast explains why.
                if (external.isEmpty())
                    UiUtil.toast(this, "Nie wykryto zewnętrznych odtwarzaczy (VLC, MX Player, Just Player…)")
            }
    }

    /**
     * Missing or unparsable promo JSON yields an empty object, so the title and text fall back to
     * the constants and "on" defaults to true.
     */
    private fun promoJson(): JSONObject = try { JSONObject(prefs.promo ?: "{}") } catch (_: Throwable) { JSONObject() }
    private fun promoTitle(j: JSONObject) = j.optString("title").ifBlank { PROMO_TITLE }
    private fun promoText(j: JSONObject) = j.optString("text").ifBlank { PROMO_TEXT }

    private fun fillPromo() {
        val j = promoJson()
        // The section is visible unless ext mode hides it or the stored JSON explicitly sets "on" to false.
        findViewById<View>(R.id.setPromo).visibility = if (!prefs.ext && j.optBoolean("on", true)) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.setPromoTitle).text = promoTitle(j)
        findViewById<TextView>(R.id.setPromoText).text = promoText(j)
    }

    private fun showPromo() {
        val j = promoJson()
        val contact = j.optString("contact").trim()
        // A non-blank contact is appended after a blank line; otherwise a generic hint to ask the
        // provider is added.
        val msg = promoText(j) + (if (contact.isNotEmpty()) "\n\n" + contact else "\n\nZapytaj swojego dostawcę o szczegóły.")
        UiUtil.confirm(this, promoTitle(j), msg, "OK", "Zamknij") {}
    }

    private fun pickServer(urls: List<String>, res: List<Long>) {
        if (urls.size < 2) return  // jedno źródło – wybór niepotrzebny
        val items = listOf("Automatycznie (najszybszy)") +
            urls.indices.map { i -> "Źródło ${i + 1}  " + if (res[i] >= 0) "(${res[i]} ms)" else "(nie działa)" }
        val notes = listOf("Zalecane. Aplikacja sama wybiera najszybszy działający serwer przy każdym uruchomieniu i po naciśnięciu „Odśwież”.") +
            urls.indices.map { i ->
                if (res[i] >= 0) "Zawsze używaj tego serwera. Gdy przestanie działać, aplikacja i tak przełączy się na działający."
                else "Ten serwer teraz nie odpowiada – lepiej wybierz inny."
            }
        // In manual mode the preselected row is the stored URL's index plus one, and a URL missing
        // from the list gives -1 + 1 = 0, the automatic row; without manual mode row 0 is
        // preselected.
        val current = if (prefs.serverManual) urls.indexOf(prefs.serverUrl) + 1 else 0
        UiUtil.picker(this, "Wybór serwera", items, notes, current.coerceAtLeast(0)) { i ->
            if (i == 0) {   // auto – przełącz na najszybsze i sprawdź źródła
                prefs.serverManual = false
                // The source list is redrawn only after pickFastest returns, whatever its result.
                Bg.run({ Servers.pickFastest(prefs) }) { testSources(false) }
                UiUtil.toast(this, "Serwer: automatycznie (najszybszy)")
            } else {        // ręczny wybór – przypnij ten serwer
                prefs.serverManual = true
                // Row i maps back to urls[i - 1], since row 0 is the automatic entry.
                prefs.serverUrl = urls[i - 1]
                UiUtil.toast(this, "Serwer: Źródło $i")
                testSources(false)
            }
        }
    }

    /**
     * Shows a placeholder row, then in the background refreshes the server list and checks each
     * URL; if the active server is missing or failed, it lets Servers.pickFastest switch. The
     * callback draws one row per URL, where a negative time means no response, and passes the
     * results to after only when there are at least two URLs.
     */
    private fun testSources(manual: Boolean, after: ((List<String>, List<Long>) -> Unit)? = null) {
        if (testing) return
        testing = true
        val box = findViewById<LinearLayout>(R.id.setSources)
        box.removeAllViews()
        box.addView(srcRow("Sprawdzam źródła…", getColor(R.color.text_dim)))
        Bg.run({
            // A refresh failure is ignored, so the check still runs against the stored list.
            try { Servers.refresh(prefs) } catch (_: Throwable) {}   // najpierw odświeża listę serwerów
            // Duplicates are dropped; an empty list falls back to checking serverUrl alone, or
            // nothing when it is null.
            val urls = prefs.allUrls.distinct().ifEmpty { listOfNotNull(prefs.serverUrl) }
            val res = Servers.check(urls)
            // With urls [a, b], serverUrl b and res [40, -1], index 1 has -1, so ok is false and
            // changed takes pickFastest's result; with serverUrl a, ok is true and changed stays
            // false.
            val changed = urls.indexOf(prefs.serverUrl).let { it >= 0 && res[it] >= 0 }
                .let { ok -> if (ok) false else Servers.pickFastest(prefs) }   // wybrany padł -> przełącz na najszybszy
            Triple(urls, res, changed)
        }) { out ->
            testing = false
            if (isFinishing) return@run
            box.removeAllViews()
            val checked = out.getOrNull()
            if (checked == null) {
                // If the background block threw, only an error row is shown and after is not
                // called.
                box.addView(srcRow("Nie udało się sprawdzić źródeł", getColor(R.color.error))); return@run }
            val (urls, res, changed) = checked
            fillPromo()   // po sprawdzeniu źródeł odśwież sekcję promo
            // Read after the check, so it reflects any switch pickFastest made.
            val active = prefs.serverUrl
            urls.forEachIndexed { i, u ->
                val ms = res[i]
                val state = if (ms >= 0) "●  działa  (${ms} ms)" else "✕  nie działa"
                val tail = if (u == active) "   —  AKTYWNE" + (if (prefs.serverManual) " (wybrane ręcznie)" else "") else ""
                box.addView(srcRow("Źródło ${i + 1}     $state$tail", getColor(if (ms >= 0) R.color.net_good else R.color.error)))
            }
            // A switch is always reported; otherwise the plain confirmation appears only for
            // manual checks without an after callback, because pickServer follows those.
            if (changed) UiUtil.toast(this, "Przełączono na działające źródło")
            else if (manual && after == null) UiUtil.toast(this, "Sprawdzono źródła")
            if (after != null) if (urls.size >= 2) after(urls, res) else UiUtil.toast(this, "Masz tylko jeden serwer – wybór niepotrzebny")
        }
    }

    /**
     * Builds one plain text row for the source box; setPadding takes pixel values.
     */
    private fun srcRow(text: String, color: Int) = TextView(this).apply {
        this.text = text; setTextSize(12f); setTextColor(color)
        setPadding(0, 3, 0, 3)
    }

    // Ustawienia fabryczne: czyści wybrane pliki ustawień; logowanie zostaje.
    private fun factoryReset() {
        UiUtil.confirm(this, "Ustawienia fabryczne?",
            "Zostaną przywrócone ustawienia domyślne: format strumienia, buforowanie, kod blokady rodzicielskiej, ulubione i miejsca wznawiania. Logowanie zostaje.",
            "Przywróć", "Anuluj") {
                // Each listed SharedPreferences file is emptied with an asynchronous apply; this
                // method does not call prefs.clear.
                listOf("wioska_dev", "wioska_fav", "wioska_pos", "wioska_nav").forEach {
                    getSharedPreferences(it, MODE_PRIVATE).edit().clear().apply()
                }
                Parental.unlocked = false   // blokada rodzicielska wraca do stanu domyślnego
                Favs.resetCache()
                refreshSubs()
                UiUtil.toast(this, "Przywrócono ustawienia fabryczne")
            }
    }

    private fun confirmLogout() {
        UiUtil.confirm(this, "Wylogować?", "Będziesz musiał ponownie podać login i hasło.", "Wyloguj", "Anuluj") {
            // Stored prefs are cleared before the login screen starts; NEW_TASK with CLEAR_TASK
            // removes the existing task's activities, so Back cannot return here.
            prefs.clear()
            startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
    }

    companion object {
        /**
         * Used whenever the stored promo JSON has a blank or missing title or text.
         */
        private const val PROMO_TITLE = "Masz problemy z tą telewizją? Zbyt częste przerwy?"
        private const val PROMO_TEXT  = "Polecamy promocyjny pakiet dwóch różnych telewizji w bardzo korzystnej cenie. Gdy jedna ma awarię, jednym kliknięciem przechodzisz na drugą i oglądasz dalej – bez nerwów i bez czekania."

        /**
         * The order matches the prefs.aspect values 0, 1 and 2 and the three notes given in the
         * aspect picker.
         */
        private val ASPECTS = listOf("Dopasuj", "Powiększ", "Rozciągnij")
    }
}
