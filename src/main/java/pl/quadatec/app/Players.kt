package pl.quadatec.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

// Zewnętrzny odtwarzacz wideo — wybór osobnego odtwarzacza per kategoria
// (FILMY=VOD, SERIE=SERIES, KANAŁY=LIVE, UHD/4K=UHD), lista znanych odtwarzaczy i uruchamianie przez Intent.
object Players {
    const val LIVE = "live"; const val VOD = "vod"; const val SERIES = "series"; const val UHD = "uhd"

    // Odtwarzacze znane po package name.
    val KNOWN = listOf(
        "org.videolan.vlc" to "VLC",
        "com.mxtech.videoplayer.pro" to "MX Player Pro",
        "com.mxtech.videoplayer.ad" to "MX Player",
        "com.brouken.player" to "Just Player",
        "is.xyz.mpv" to "mpv",
        "org.xbmc.kodi" to "Kodi"
    )

    private fun sp(c: Context) = c.getSharedPreferences("wioska_dev", Context.MODE_PRIVATE)

    // Zainstalowane odtwarzacze (z KNOWN).
    fun installed(c: Context): List<Pair<String, String>> =
        KNOWN.filter { runCatching { c.packageManager.getPackageInfo(it.first, 0) }.isSuccess }

    /**
     * Keys are "player_" plus the category, for example "player_vod". An empty string means no
     * external player is chosen.
     */
    fun get(c: Context, cat: String): String = sp(c).getString("player_$cat", "") ?: ""
    fun set(c: Context, cat: String, pkg: String) = sp(c).edit().putString("player_$cat", pkg).apply()
    /**
     * An empty or unlisted package shows "Wioska".
     */
    fun label(c: Context, cat: String): String = KNOWN.firstOrNull { it.first == get(c, cat) }?.second ?: "Wioska"

    // Wykrywanie 4K/UHD po tytule — do trasowania na osobny odtwarzacz UHD.
    fun isUhd(name: String?) = name != null && Regex("(?i)(\\b4k\\b|uhd|2160)").containsMatchIn(name)

    // Uruchom zewnętrzny odtwarzacz. Zwraca true, jeśli udało się wystartować.
    fun launch(a: Activity, cat: String, url: String, title: String): Boolean {
        // Live streams are never rerouted. A VOD or series title matching isUhd goes to the UHD
        // player only when one is set; otherwise it keeps its own category.
        val ucat = if (cat != LIVE && isUhd(title) && get(a, UHD).isNotEmpty()) UHD else cat
        val pkg = get(a, ucat)
        // With no player for the category, false is returned without any intent.
        if (pkg.isEmpty()) return false
        // The intent is bound to one package. If that app is missing or cannot open it,
        // startActivity throws and false is returned after the toast.
        val i = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
            .setPackage(pkg).putExtra("title", title).putExtra("secure_uri", true)
        return try { a.startActivity(i); true }
        catch (e: Exception) { UiUtil.toast(a, "Nie można uruchomić odtwarzacza – gram w Wiosce"); false }
    }
}
