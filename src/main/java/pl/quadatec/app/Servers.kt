package pl.quadatec.app

import org.json.JSONObject

/** Obsługa listy zapasowych serwerów oraz wybór najszybszego. */
object Servers {

    /** Wysyła ping do każdego adresu równolegle i zwraca czasy (-1 = niedostępny). */
    fun check(urls: List<String>): List<Long> {
        val results = LongArray(urls.size) { -1L }
        val threads = urls.mapIndexed { i, u ->
            Thread { results[i] = Net.ping(u) }.also { it.start() }
        }
        // Each join waits at most 6 s per thread, so a stuck ping leaves its slot at -1 and counts
        // as unreachable; threads still running may write later into the discarded array.
        threads.forEach { it.join(6000) }
        return results.toList()
    }

    /** Wybiera najszybszy działający serwer i zapisuje go. Zwraca true, gdy adres się zmienił. */
    fun pickFastest(prefs: Prefs): Boolean {
        // Duplicates are removed so each address is pinged once and the times line up with indices
        // of this list.
        val all = prefs.allUrls.distinct()
        if (all.isEmpty()) return false
        val times = check(all)
        // Servers whose ping gave -1 are skipped; if none answered, the saved address stays
        // unchanged and false is returned.
        val best = all.indices
            .filter { times[it] >= 0 }
            .minByOrNull { times[it] }
            ?: return false
        val newUrl = all[best]
        if (newUrl == prefs.serverUrl) return false
        prefs.serverUrl = newUrl
        return true
    }

    /** Gwarantuje działający serwer podstawowy: jeśli obecny nie odpowiada, bierze najszybszy.
     *  Zwraca true, gdy adres się zmienił. */
    fun ensure(prefs: Prefs): Boolean {
        val cur = prefs.serverUrl
        if (cur != null && Net.ping(cur) >= 0) return false
        return pickFastest(prefs)
    }

    /** Odświeża listę zapasowych serwerów, nazwę źródła, klucz TMDB, promo z panelu.
     *  Jeśli bieżącego serwera nie ma na nowej liście, ustawia pierwszy z listy. */
    fun refresh(prefs: Prefs) {
        val tk = prefs.token ?: return
        val resp = Link.call(JSONObject().put("a", "sources").put("tk", tk), 20000)
        val arr = resp.optJSONArray("servers") ?: return
        // Blank entries are dropped; an empty result leaves all preferences untouched.
        val list = (0 until arr.length()).map { arr.getString(it) }.filter { it.isNotBlank() }
        if (list.isEmpty()) return
        prefs.allUrls = list
        resp.optString("sourceName").takeIf { it.isNotBlank() }?.let { prefs.sourceName = it }
        // A present but blank "tmdb" clears the stored key, while an absent field keeps it.
        if (resp.has("tmdb")) prefs.tmdbKey = resp.optString("tmdb").trim().ifEmpty { null }
        resp.optJSONObject("promo")?.let { prefs.promo = it.toString() }
        val cur = prefs.serverUrl
        if (cur == null || cur !in list) prefs.serverUrl = list.first()
    }
}
