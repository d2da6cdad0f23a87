package pl.quadatec.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Obsługa wielu TV: każdy TV ma własny token, serwery i konto.
 * Główny TV jest pierwszy na liście. Przełączenie TV podmienia dane w prefs
 * i czyści zapamiętany stan poprzedniego TV.
 */
object Tvs {
    const val MAIN_NAME = "Wioska TV"

    class Tv(
        val id: String,
        val name: String,
        val sourceName: String,
        val servers: List<String>,
        val token: String,
        val u: String,
        val pw: String,
    )

    private fun urls(a: JSONArray?): List<String> =
        if (a == null) emptyList()
        else (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }

    private fun toTv(j: JSONObject) = Tv(
        id = j.optString("id"),
        name = j.optString("name"),
        sourceName = j.optString("sourceName"),
        servers = urls(j.optJSONArray("servers")),
        token = j.optString("token"),
        u = j.optString("u"),
        pw = j.optString("pw"),
    )

    /** Zapisuje wynik parowania: zapamiętuje główny TV i dodatkowe.
     *  Zwraca true, gdy aktywnego dodatkowego TV już nie ma i przywrócono główny. */
    fun save(prefs: Prefs, json: JSONObject, u: String, pw: String): Boolean {
        // An empty or missing "servers" array falls back to the single "server" field; if that is
        // blank too, the main TV gets no servers.
        val servers = urls(json.optJSONArray("servers"))
            .ifEmpty { listOfNotNull(json.optString("server").takeIf { it.isNotBlank() }) }
        // główny TV ma pusty id (klucze pamięci bez sufiksu)
        val main = JSONObject().put("id", "").put("name", MAIN_NAME)
            .put("sourceName", json.optString("sourceName"))
            .put("servers", JSONArray(servers)).put("token", json.optString("token"))
            .put("u", u).put("pw", pw)
        prefs.mainTv = main.toString()
        prefs.tvs = (json.optJSONArray("tvs") ?: JSONArray()).toString()
        // Jeśli aktywny jest dodatkowy TV i nadal jest na liście — odśwież jego dane,
        // w przeciwnym razie wróć do głównego TV.
        val active = prefs.activeTv
        if (active.isEmpty()) return false
        // extras drops entries with no servers or a blank token, so such an active TV counts as
        // gone and the main TV is restored.
        val extra = extras(prefs).firstOrNull { it.id == active }
        if (extra != null) {
            apply(prefs, extra)
            return false
        }
        // Reached only when an extra TV was active and has vanished; a main TV without servers
        // leaves no current server.
        apply(prefs, toTv(main))
        prefs.activeTv = ""
        return true
    }

    private fun extras(prefs: Prefs): List<Tv> {
        val arr = runCatching { JSONArray(prefs.tvs ?: "[]") }.getOrElse { JSONArray() }
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { toTv(it) }
            .filter { it.servers.isNotEmpty() && it.token.isNotBlank() }
    }

    /** Pełna lista TV (główny + dodatkowe). Pusta gdy tylko jeden TV. */
    fun list(prefs: Prefs): List<Tv> {
        val extra = extras(prefs)
        // With no valid extra TVs there is nothing to switch between, so the list stays empty.
        if (extra.isEmpty()) return emptyList()
        // A missing or unparsable main TV, or one without servers, also yields an empty list.
        val main = runCatching { toTv(JSONObject(prefs.mainTv ?: "")) }.getOrNull()
            ?: return emptyList()
        if (main.servers.isEmpty()) return emptyList()
        return listOf(main) + extra
    }

    /** Wgrywa dane TV do prefs (token, serwery, konto, nazwa źródła). */
    private fun apply(prefs: Prefs, tv: Tv) {
        prefs.token = tv.token
        prefs.allUrls = tv.servers
        // Keeps a server the user already picked when it is still among this TV's servers;
        // otherwise takes the first one, or none when there are no servers.
        if (prefs.serverUrl !in tv.servers) prefs.serverUrl = tv.servers.firstOrNull()
        prefs.username = tv.u
        prefs.password = tv.pw
        prefs.sourceName = tv.sourceName
    }

    /** Przełącza aktywny TV: wgrywa jego dane i czyści stan poprzedniego
     *  (ostatnia kategoria i kanał, lista kanałów, ulubione, fresh-cache). */
    fun switchTo(c: Context, prefs: Prefs, tv: Tv) {
        // Clearing first makes apply always fall back to the new TV's first server, since null is
        // never in the list.
        prefs.serverUrl = null      // wymuś ponowne wybranie serwera dla nowych danych
        apply(prefs, tv)
        prefs.activeTv = tv.id
        prefs.serverManual = false  // nowy TV = bez ręcznie wybranego serwera
        prefs.lastCategory = null
        prefs.lastChannel = null
        Store.channels = emptyList()
        Favs.resetCache()
        // fresh-cache bez sufiksu
        File(c.cacheDir, "fresh_vod.json").delete()
    }

    /** Sufiks pamięci serwera per-TV. Pusty dla głównego TV. */
    fun suffix(c: Context): String {
        val id = Prefs(c).activeTv
        // A TV id "abc" gives "_abc"; the main TV's empty id gives no suffix.
        return if (id.isEmpty()) "" else "_" + id
    }
}
