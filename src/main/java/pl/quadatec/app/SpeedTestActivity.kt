/*
 * Runs a network check screen. start() resets the views and spawns a thread that fetches the
 * public IP in parallel, times five TCP connects to the host of the configured ping URL, then runs
 * a ten-second four-thread HTTP download and rates the link in showResult. Background threads
 * share state only through the volatile flags and an AtomicLong byte counter. Every view change is
 * wrapped in a Bg.ui block that checks alive first. running keeps start() from launching a second
 * test and is cleared in showResult, which also re-enables the retry button.
 */
package pl.quadatec.app

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.TextView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class SpeedTestActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var gaugeDown: Gauge
    private lateinit var gaugePing: Gauge

    /**
     * Blocks overlapping tests: start() sets it and returns early while it is set, and only
     * showResult clears it.
     */
    @Volatile private var running = false
    /**
     * Cleared in onDestroy. Every loop and view update checks it, so background threads stop
     * downloading and stop touching views once the screen is gone.
     */
    @Volatile private var alive = true

    private fun tv(id: Int) = findViewById<TextView>(id)

    private val tierIds = intArrayOf(R.id.spTierSD, R.id.spTierHD, R.id.spTierFHD, R.id.spTier4K)
    /**
     * Highlights the first upTo tier labels in the order SD, HD, FHD, 4K and dims the rest; upTo 2
     * lights SD and HD only, and 0 dims all four.
     */
    private fun lightTiers(upTo: Int) {
        for ((i, id) in tierIds.withIndex()) {
            val on = i < upTo
            tv(id).apply {
                backgroundTintList = ColorStateList.valueOf(
                    getColor(if (on) R.color.accent else R.color.surface))
                setTextColor(getColor(if (on) R.color.bg else R.color.text_dim))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_speed)

        // The download gauge scale tops at 120 and is flagged more-is-better; the ping gauge tops
        // at 200 with less-is-better.
        gaugeDown = findViewById<Gauge>(R.id.spGaugeDown).apply {
            max = 120f; unit = "Mb/s"; caption = "Pobieranie"
            decimals = 0; moreIsBetter = true
        }
        gaugePing = findViewById<Gauge>(R.id.spGaugePing).apply {
            max = 200f; unit = "ms"; caption = "Ping do serwera"
            decimals = 0; moreIsBetter = false
        }

        tv(R.id.spAgain).setOnClickListener { start() }
        tv(R.id.spAgain).requestFocus()

        // The test starts as soon as the screen opens; the button repeats it later.
        start()
    }

    override fun onDestroy() {
        alive = false
        super.onDestroy()
    }

    private fun status(s: String): Boolean = Bg.ui {
        if (alive) {
            tv(R.id.spStatus).text = s
        }
    }

    /**
     * Clears every result view before spawning the worker, so a repeat run never shows the
     * previous verdict, advice or tiers.
     */
    private fun start() {
        if (running) return
        running = true
        tv(R.id.spVerdict).visibility = View.INVISIBLE
        findViewById<View>(R.id.spAdvBox).visibility = View.GONE
        gaugeDown.setValue(0f, false)
        gaugePing.setValue(0f, false)
        tv(R.id.spPingSub).text = ""
        tv(R.id.spStatus).visibility = View.VISIBLE
        tv(R.id.spPingVal).text = "—"
        tv(R.id.spIp).text = "—"
        lightTiers(0)
        tv(R.id.spAgain).isEnabled = false

        // runTest blocks on sockets and HTTP, so it must not run on the calling thread.
        Thread { runTest() }.start()
    }

    private fun runTest() {
        // The IP lookup runs on its own thread so that waiting up to 10000 for it does not hold
        // back the ping phase. A failure or a blank reply shows a dash.
        Thread {
            val ip = runCatching {
                Link.call(JSONObject().put("a", "ip"), 10000).optString("ip")
            }.getOrNull()
            Bg.ui {
                if (alive) {
                    tv(R.id.spIp).text = if (ip.isNullOrBlank()) "—" else ip
                }
            }
        }.start()

        var ping = -1L
        var lost = 0
        var resolved = false
        // The port falls back to 443 for https and 80 otherwise when the URL names none. A missing
        // pingUrl parses as empty and throws, as does a failed DNS lookup; either skips the ping
        // phase and goes straight to the download with ping -1. resolved records whether the
        // lookup succeeded, which decides the cable tip later.
        val (host, port) = try {
            val u = URL(prefs.pingUrl ?: "")
            val port = if (u.port > 0) u.port else if (u.protocol == "https") 443 else 80
            status("Łączę z serwerem…")
            val addr = InetAddress.getByName(u.host)
            resolved = true
            addr to port
        } catch (_: Exception) {
            status("Mierzę prędkość pobierania…")
            showResult(ping, lost, download(), resolved)
            return
        }

        val samples = ArrayList<Long>()
        try {
            for (i in 1..5) {
                if (!alive) return
                status("Mierzę ping do serwera… ($i/5)")
                val t0 = System.nanoTime()
                try {
                    // Ping is the time to finish a TCP connect. A connect that fails or exceeds
                    // 3000 ms counts as lost and adds no sample.
                    Socket().use { s ->
                        s.connect(InetSocketAddress(host, port), 3000)
                    }
                    val ms = (System.nanoTime() - t0) / 1_000_000
                    samples.add(ms)
                    Bg.ui {
                        if (alive) {
                            gaugePing.setValue(ms.toFloat())
                        }
                    }
                } catch (_: Exception) {
                    lost++
                }
                Thread.sleep(150)
            }
            if (samples.isNotEmpty()) {
                // The reported ping is the mean of the successful samples, truncated to whole ms;
                // samples 20, 30 and 31 give 27, with a best of 20. If all five fail, ping stays
                // -1.
                ping = samples.average().toLong()
                val best = samples.min()
                val avg = ping
                Bg.ui {
                    if (alive) {
                        gaugePing.setValue(avg.toFloat())
                        tv(R.id.spPingVal).text = "$avg ms"
                        tv(R.id.spPingSub).text = "najlepszy $best ms"
                    }
                }
            }
        } catch (_: Exception) {
            // przerwany pomiar pingu — przechodzimy do pobierania
        }
        status("Mierzę prędkość pobierania…")
        showResult(ping, lost, download(), resolved)
    }

    /**
     * mbps is -1 when the download got too little data, so it falls into the no-speed branches
     * below.
     */
    private fun showResult(
        ping: Long, lost: Int, mbps: Double, resolved: Boolean,
    ): Boolean = Bg.ui {
        if (!alive) return@ui
        running = false
        tv(R.id.spAgain).isEnabled = true
        tv(R.id.spAgain).requestFocus()
        gaugeDown.setValue(if (mbps > 0) mbps.toFloat() else 0f)
        if (ping < 0) {
            gaugePing.setValue(0f, false)
            tv(R.id.spPingVal).text = "—"
        }

        // At 35 Mb/s the value is at least 20, so two tiers (SD, HD) light up.
        val tiers = when {
            mbps >= 100 -> 4
            mbps >= 50 -> 3
            mbps >= 20 -> 2
            mbps >= 10 -> 1
            else -> 0
        }
        lightTiers(tiers)

        // level indexes both labels and colors. It is 0 when both download and ping failed, 1 for
        // no download or under 10 Mb/s, and rises to 5 at 100 Mb/s or more.
        var level = when {
            mbps <= 0 && ping < 0 -> 0
            mbps <= 0 -> 1
            mbps >= 100 -> 5
            mbps >= 50 -> 4
            mbps >= 20 -> 3
            mbps >= 10 -> 2
            else -> 1
        }
        // A missing or slow ping, or two lost connects, lowers the level by one but never below 1.
        // For example, 60 Mb/s gives 4, and with a 180 ms ping it becomes 3.
        if (level > 1 && (ping < 0 || ping > 150 || lost >= 2)) level--

        val labels = listOf("BRAK POŁĄCZENIA", "BARDZO SŁABE", "SŁABE",
            "WYSTARCZAJĄCE", "DOBRE", "SUPER")
        val colors = listOf(R.color.net_none, R.color.net_bad, R.color.net_bad,
            R.color.net_mid, R.color.net_good, R.color.net_good)
        tv(R.id.spVerdict).apply {
            text = labels[level]
            setTextColor(getColor(colors[level]))
            visibility = View.VISIBLE
        }
        tv(R.id.spStatus).visibility = View.GONE

        // The advice box shows for levels 0–2. The cable or Wi-Fi tip is added only when nothing
        // worked, DNS failed or no connect succeeded.
        if (level <= 2) {
            val lines = ArrayList<String>()
            if (level == 0 || !resolved || ping < 0)
                lines.add("•  Sprawdź, czy kabel internetowy jest wpięty albo czy Wi-Fi jest połączone.")
            lines.add("•  Wyjmij wtyczkę routera z gniazdka na 5 minut, potem włóż z powrotem.")
            lines.add("•  Telewizor lub dekoder też wyjmij z gniazdka na minutę (pilot tylko go usypia).")
            lines.add("•  Najlepiej podłącz dekoder kablem do routera zamiast przez Wi-Fi.")
            lines.add("•  Jeśli masz Wi-Fi — postaw router bliżej telewizora.")
            lines.add("•  Nie pomaga? Zadzwoń do swojego dostawcy internetu, żeby wyjaśnić sprawę.")
            lines.add("•  W ciężkich przypadkach można zresetować router do ustawień fabrycznych (uwaga: trzeba potem od nowa ustawić Wi-Fi).")
            tv(R.id.spAdvice).text = lines.joinToString("\n")
            findViewById<View>(R.id.spAdvBox).visibility = View.VISIBLE
        }
    }

    /**
     * Returns Mb/s measured against a ten-second deadline shared by four workers, which add their
     * bytes into total. Returns -1 when fewer than 200000 bytes arrived.
     */
    private fun download(): Double {
        val total = AtomicLong(0)
        val t0 = System.nanoTime()
        val deadline = t0 + 10_000_000_000L
        val threads = ArrayList<Thread>()
        for (i in 0 until 4) {
            val t = Thread { downloadWorker(i, deadline, total) }
            t.start(); threads.add(t)
        }
        var lastBytes = 0L
        var lastT = t0
        var steadyStart = -1L
        var steadyBytes = -1L
        // Polls every 250 ms and stops early once all workers have exited or the screen is
        // destroyed.
        while (alive && System.nanoTime() < deadline) {
            if (threads.isEmpty()) break
            val stopped = threads.all { !it.isAlive }
            if (stopped) break
            Thread.sleep(250)
            val now = System.nanoTime()
            val nowBytes = total.get()
            // Po 2 s rozbiegu zapamiętujemy punkt startowy pomiaru ustalonego
            if (steadyStart < 0 && (now - t0) > 2_000_000_000L) {
                steadyStart = now; steadyBytes = nowBytes
            }
            val dt = now - lastT
            // The live reading uses the bytes received since the last update over at least one
            // second; 2500000 bytes in 1.0 s gives 2500000*8/1/1e6 = 20 Mb/s.
            if (dt >= 1_000_000_000L) {
                val mbps = (nowBytes - lastBytes) * 8.0 / (dt / 1e9) / 1e6
                lastBytes = nowBytes; lastT = now
                val remain = ((deadline - now) / 1e9).toInt().coerceAtLeast(0)
                Bg.ui {
                    if (alive) {
                        gaugeDown.setValue(mbps.toFloat())
                        tv(R.id.spStatus).text = "Mierzę prędkość pobierania… ${remain}s"
                    }
                }
            }
        }
        // Waits up to 6 s for each worker, since a worker blocked in a read can outlast the
        // deadline by up to its 5 s read timeout.
        for (t in threads) t.join(6000)
        val endNs = System.nanoTime()
        val endBytes = total.get()
        if (endBytes < 200_000) return -1.0
        val bytesFinal: Long; val nsFinal: Long
        // The final rate leaves out the first 2 s warm-up when the steady window lasted over 1 s;
        // 30000000 bytes over 8 s gives 30 Mb/s. Otherwise the whole run from t0 is used.
        if (steadyStart >= 0 && endNs - steadyStart > 1_000_000_000L) {
            bytesFinal = endBytes - steadyBytes
            nsFinal = endNs - steadyStart
        } else {
            bytesFinal = endBytes
            nsFinal = endNs - t0
        }
        return bytesFinal * 8.0 / (nsFinal / 1e9) / 1e6
    }

    /**
     * Workers start at index seed % 2, so two begin on the first source and two on the second.
     * Each failure moves a worker to the next source, wrapping around. After sources.size*2 (8)
     * failures in a row the worker gives up; any request that read bytes resets the count.
     */
    private fun downloadWorker(seed: Int, deadline: Long, total: AtomicLong) {
        var idx = seed % 2; var fails = 0
        while (alive && System.nanoTime() < deadline && fails < sources.size * 2) {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(sources[idx % sources.size]).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000; readTimeout = 5000
                    setRequestProperty("User-Agent", "QuadaTec-Android/" + BuildConfig.VERSION_NAME)
                    setRequestProperty("Cache-Control", "no-cache")
                }
                // A non-2xx code is treated like a network error, so the worker rotates to another
                // source.
                if (conn.responseCode !in 200..299) throw IOException("http ${conn.responseCode}")
                val buf = ByteArray(65536)
                var local = 0L
                val input = conn.inputStream
                // Reads until the stream ends, the deadline passes or the screen is gone. A fully
                // read file leads to a fresh request to the same source.
                while (alive && System.nanoTime() < deadline) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total.addAndGet(n.toLong()); local += n
                }
                if (local > 0) fails = 0 else throw IOException("empty")
            } catch (_: Exception) { fails++; idx++ }
            finally { try { conn?.disconnect() } catch (_: Exception) {} }
        }
    }

    private fun fmt(v: Double): String =
        String.format(Locale.US, if (v >= 10) "%.0f" else "%.1f", v)

    private val sources = listOf(
        "https://speed.cloudflare.com/__down?bytes=25000000",
        "https://ash-speed.hetzner.com/100MB.bin",
        "https://fsn1-speed.hetzner.com/100MB.bin",
        "https://proof.ovh.net/files/100Mb.dat",
    )
}
