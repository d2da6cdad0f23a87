package pl.quadatec.app

import java.net.HttpURLConnection
import java.net.URL

// Pomiar jakości internetu urządzenia:
//  • serwer: ping na pingUrl z ustawień,
//  • w świat: przepustowość pobrania (Cloudflare speed test).
// Poziom 0–5 → kolor + etykieta.
object NetMeter {

    data class Info(val level: Int, val mbps: Double) // level 0..5, mbps = -1 jeśli nieznane

    // kolory: szara, czerwona, pomarańczowa, żółta, jasnozielona, zielona
    val COLORS = listOf(0xFF6B6B6B.toInt(), 0xFFFF4D4D.toInt(), 0xFFFF8A2A.toInt(), 0xFFFFD83D.toInt(), 0xFFA6F56B.toInt(), 0xFF3DFF9A.toInt())
    val LABELS = listOf("Brak internetu", "Internet bardzo słaby", "Internet słaby", "Internet wystarczający (HD)", "Internet dobry (Full HD)", "Internet bardzo dobry")
    val HINTS = listOf(
        "Sprawdź, czy dekoder ma internet – kabel LAN wpięty albo Wi‑Fi połączone.",
        "Podłącz TV kablem LAN i wyłącz inne pobierania w domu – może brakować płynności.",
        "Rozważ kabel LAN zamiast Wi‑Fi – w HD może się doczytywać.",
        "", "", ""
    )

    // Blokująca (odpal z wątku w tle). Zwraca poziom + zmierzone Mb/s.
    fun measure(prefs: Prefs): Info {
        /**
         * A missing pingUrl is treated the same as an unreachable server.
         */
        val lan = prefs.pingUrl?.let { Net.ping(it) } ?: -1L
        val mbps = runCatching {
            val t0 = System.nanoTime()
            val url = URL("https://speed.cloudflare.com/__down?bytes=3000000")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 4000; conn.readTimeout = 9000
            var bytes = 0L
            conn.inputStream.use { input ->
                val buf = ByteArray(16384)
                var n: Int
                while (input.read(buf).also { n = it } >= 0) bytes += n
            }
            conn.disconnect()
            // The time includes connecting. For example, 3,000,000 bytes in 2 s gives 24,000,000
            // bits / 2 / 1e6 = 12 Mb/s.
            val sec = (System.nanoTime() - t0) / 1e9
            (bytes * 8.0) / sec / 1e6
        }.getOrDefault(-1.0)

        /**
         * Level 0 is returned only when both probes failed.
         */
        if (lan < 0 && mbps < 0) return Info(0, -1.0)
        /**
         * An unknown throughput (-1) maps to 2, so a reachable server alone still counts as
         * working but weak. For example, 35 Mb/s gives 3.
         */
        val t = when { mbps < 0 -> 2; mbps < 10 -> 1; mbps < 20 -> 2; mbps < 50 -> 3; mbps < 100 -> 4; else -> 5 }
        /**
         * Server latency caps the level: unreachable or over 1500 ms gives at most 1, and over 600
         * ms gives at most 3. For example, 120 Mb/s with 800 ms gives 3.
         */
        val level = when { lan < 0 || lan > 1500 -> minOf(t, 1); lan > 600 -> minOf(t, 3); else -> t }
        return Info(level, mbps)
    }

    // Czy poziom oznacza słaby internet (1–2).
    fun weak(lvl: Int) = lvl in 1..2
}
