package pl.quadatec.app

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.json.JSONObject

/**
 * Odtwarzacz pełnoekranowy. Bez extra "url" gra listę kanałów z Store (zapping strzałkami
 * góra/dół i przyciskami kanałów); z "url" gra film, odcinek albo archiwum ("title", "sub",
 * "icon", "start" w ms, "resume" = klucz pozycji w Positions).
 */
class PlayerActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var api: Xtream
    private lateinit var view: PlayerView
    private lateinit var player: ExoPlayer
    private val handler = Handler(Looper.getMainLooper())
    private val hideInfo = Runnable { findViewById<View>(R.id.infoBar).visibility = View.GONE }

    /** Null = kanały z Store. */
    private var url: String? = null
    private var resume: String? = null
    // tytuł i adres do raportu błędu
    private var name = ""
    private var playing = ""
    // tryb bezpieczny (Media.build(safe = true)) próbujemy tylko raz
    private var safeTried = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        prefs = Prefs(this)
        api = Xtream(prefs)
        view = findViewById(R.id.playerView)
        // 0 dopasuj, 1 powiększ, 2 rozciągnij — jak wybór "Proporcje obrazu" w ustawieniach
        view.resizeMode = when (prefs.aspect) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        attach(Media.build(this))
        url = intent.getStringExtra("url")
        resume = intent.getStringExtra("resume")
        val u = url
        if (u == null) {
            // na żywo: kontrolki odtwarzacza nie zabierają strzałek
            view.useController = false
            if (Store.channels.isEmpty()) { finish(); return }
            tune(Store.index)
        } else {
            name = intent.getStringExtra("title") ?: ""
            findViewById<TextView>(R.id.infoChannel).text = name
            findViewById<TextView>(R.id.infoNow).text = intent.getStringExtra("sub") ?: ""
            findViewById<ImageView>(R.id.infoLogo).setImageResource(intent.getIntExtra("icon", R.drawable.ic_archive))
            findViewById<View>(R.id.infoNext).visibility = View.GONE
            findViewById<View>(R.id.infoProgress).visibility = View.GONE
            showInfo()
            start(u, intent.getLongExtra("start", 0L))
        }
    }

    private fun attach(p: ExoPlayer) {
        player = p
        view.player = p
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // obejrzane do końca — następnym razem od początku
                if (state == Player.STATE_ENDED) resume?.let { Positions.clear(this@PlayerActivity, it) }
            }
            override fun onPlayerError(error: PlaybackException) = failed(error)
        })
    }

    private fun start(u: String, pos: Long = 0L) {
        playing = u
        player.setMediaItem(MediaItem.fromUri(u), pos)
        player.prepare()
        player.play()
    }

    /**
     * Błąd renderera/dźwięku: raz od nowa z Media.build(safe = true) od tego samego miejsca.
     * Każdy inny (albo powtórny) błąd: jeden raport Diag.send i komunikat.
     */
    private fun failed(e: PlaybackException) {
        if (!safeTried && (e as? ExoPlaybackException)?.type == ExoPlaybackException.TYPE_RENDERER) {
            safeTried = true
            val pos = player.currentPosition
            player.release()
            attach(Media.build(this, safe = true))
            start(playing, pos)
            return
        }
        Diag.send(this, JSONObject().put("error", e.errorCodeName).put("message", e.message ?: "")
            .put("title", name).put("url", playing))
        UiUtil.toast(this, "Nie udało się odtworzyć: $name")
    }

    /** Kanał z Store.channels; indeks zawija się na końcach listy. */
    private fun tune(i: Int) {
        val n = Store.channels.size
        Store.index = (i % n + n) % n
        val ch = Store.channels[Store.index]
        prefs.lastChannel = ch.id
        name = ch.name
        findViewById<TextView>(R.id.infoChannel).text = "${ch.num}  ${ch.name}"
        Images.load(ch.logo, findViewById(R.id.infoLogo), R.drawable.logo_placeholder)
        showEpg(ch)
        showInfo()
        if (!Parental.isAdult(ch.name) && ch.id !in Store.adultIds) { start(api.liveUrl(ch.id)); return }
        // kanał dla dorosłych: poprzedni nie gra dalej pod oknem PIN-u
        player.stop()
        Parental.unlock(this) { start(api.liveUrl(ch.id)) }
    }

    /** EPG z pamięci Store, a gdy go nie ma — krótki EPG z serwera. */
    private fun showEpg(ch: Channel) {
        val now = findViewById<TextView>(R.id.infoNow)
        val next = findViewById<TextView>(R.id.infoNext)
        val pb = findViewById<ProgressBar>(R.id.infoProgress)
        val list = Store.epgCached(ch.id)
        if (list == null) {
            now.text = "Ładuję program…"; next.text = ""; pb.progress = 0
            Bg.run({ api.shortEpg(ch.id) }) { r ->
                Store.putEpg(ch.id, r.getOrNull() ?: emptyList())
                if (Store.channels.getOrNull(Store.index)?.id == ch.id) showEpg(ch)
            }
            return
        }
        val p = list.getOrNull(0)
        now.text = if (p == null) "Brak programu dla tego kanału" else "${p.timeRange()}  ${p.title}"
        next.text = list.getOrNull(1)?.let { "Następnie: ${Program.hm(it.start)}  ${it.title}" } ?: ""
        pb.progress = p?.progress() ?: 0
    }

    private fun showInfo() {
        findViewById<View>(R.id.infoBar).visibility = View.VISIBLE
        handler.removeCallbacks(hideInfo)
        handler.postDelayed(hideInfo, 5000)
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (e.action == KeyEvent.ACTION_DOWN) when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP ->
                if (url == null) { tune(Store.index - 1); return true }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN ->
                if (url == null) { tune(Store.index + 1); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> showInfo()
        }
        return super.dispatchKeyEvent(e)
    }

    override fun onResume() {
        super.onResume()
        player.play()
    }

    override fun onPause() {
        // Pozycja zapisywana przy każdym wyjściu z ekranu, chyba że film się skończył.
        resume?.let { if (player.playbackState != Player.STATE_ENDED) Positions.put(this, it, player.currentPosition) }
        player.pause()
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacks(hideInfo)
        player.release()
        super.onDestroy()
    }
}
