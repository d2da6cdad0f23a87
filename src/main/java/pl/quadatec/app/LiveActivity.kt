/*
 * Runs a three-panel live-TV browser: categories on the left, the channels of the chosen category
 * in the middle, and a live preview with a short programme guide for the focused channel.
 * loadCategories feeds selectCategory, which fills `channels` from a per-category cache, the
 * favourites or recent lists, or a background fetch. showChannels then picks a start row, and
 * setSelectedChannel schedules the guide and preview runnables on the shared main-looper handler.
 * Because focus changes are debounced through reposted runnables, fast scrolling only does work
 * once focus settles, and loadSeq drops late channel results. Parental checks gate both categories
 * and channels, and play hands the list and index to Store, which onResume reads back.
 */
package pl.quadatec.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * The type under which Recent keeps the channels played from Live TV.
 */
private const val RECENT_LIVE = "live"

/**
 * Keeps all browsing state in fields read directly by the two inner adapters, so every change to
 * `categories`, `channels`, `selCat` or `selCh` must be followed by a matching notify call.
 */
class LiveActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var api: Xtream
    private lateinit var catList: RecyclerView
    private lateinit var chList: RecyclerView
    private lateinit var chStatus: TextView
    private lateinit var chHeader: TextView
    private lateinit var previewView: PlayerView
    private lateinit var previewStatus: TextView
    /**
     * Id of the channel currently loaded into the preview player. Null means nothing is loaded or
     * the last load failed, which makes startPreview load again.
     */
    private var previewId: String? = null
    /**
     * Every delayed task is posted here, so removeCallbacks on the same Runnable instance cancels
     * a pending run before it is reposted.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var categories: List<Category> = emptyList()
    /**
     * Keyed by category id and filled only by successful fetches. Entries live as long as the
     * activity.
     */
    private val channelCache = HashMap<String, List<Channel>>()
    private var channels: List<Channel> = emptyList()
    /**
     * Both indexes use -1 for "nothing selected". selCat indexes `categories` and selCh indexes
     * `channels`.
     */
    private var selCat = -1
    private var selCh = -1

    private val catAdapter = CatAdapter()
    private val chAdapter = ChAdapter()

    /**
     * Single long-lived instances, because removeCallbacks matches by identity. A fresh lambda per
     * post could never be cancelled.
     */
    private val previewTask = Runnable { startPreview() }
    private val epgTask = Runnable { loadEpg() }

    // ID kanałów oznaczonych jako "dla dorosłych" (z ulubionych / ostatnio oglądanych)
    private val adultIds = HashSet<String>()

    /**
     * Once Parental.unlocked is set, nothing is locked. Otherwise a channel is locked by its own
     * name, by an adult flag remembered in adultIds, or by the name of the currently selected
     * category. The last check only covers channels shown inside that category.
     */
    private fun chLocked(ch: Channel): Boolean {
        if (Parental.unlocked) return false
        if (Parental.isAdult(ch.name) || ch.id in adultIds) return true
        // kanał gdzieś z "dla dorosłych" w nazwie kategorii
        return Parental.isAdult(categories.getOrNull(selCat)?.name)
    }

    /**
     * Handles an explicit confirm (click or DPAD right) on a category. It cancels the pending
     * focus-driven selection so that selection cannot fire afterwards, and routes locked
     * categories through the PIN prompt first.
     */
    private fun enterCategory(pos: Int) {
        handler.removeCallbacks(catSelectTask)
        val c = categories.getOrNull(pos) ?: return
        if (catLocked(c)) {
            Parental.unlock(this) {
                selCat = -1          // wymuś otwarcie (ponowna próba z tego samego pos by nie przeszła)
                selectCategory(pos)
            }
            return
        }
        selectCategory(pos)
        // The list is still empty while channels load in the background, so focus only jumps to
        // the channel list when the category was cached or virtual. selCh of -1 falls back to row
        // 0.
        if (channels.isNotEmpty()) focusRow(chList, selCh.coerceAtLeast(0))
    }
    /**
     * Reads pendingCat when it runs, not when it is posted. Only the last category focused within
     * the 350 ms delay actually gets selected.
     */
    private val catSelectTask = Runnable {
        pendingCat?.let { selectCategory(it) }
    }
    private var pendingCat: Int? = null
    /**
     * Bumped by every selectCategory call. A fetch callback whose captured value no longer matches
     * belongs to an abandoned category and is ignored.
     */
    private var loadSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        api = Xtream(prefs)
        setContentView(R.layout.activity_live)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        catList = findViewById(R.id.catList)
        chList = findViewById(R.id.chList)
        chStatus = findViewById(R.id.chStatus)
        chHeader = findViewById(R.id.chHeader)
        catList.layoutManager = LinearLayoutManager(this)
        chList.layoutManager = LinearLayoutManager(this)
        catList.adapter = catAdapter
        chList.adapter = chAdapter
        // Without an animator, notifyItemChanged redraws the activated marker at once instead of
        // cross-fading the row.
        catList.itemAnimator = null
        chList.itemAnimator = null

        // podgląd: dopasuj wysokość do szerokości (16:9), nie rozciągaj obrazu
        previewView = findViewById(R.id.preview)
        previewStatus = findViewById(R.id.previewStatus)
        // Keeps the preview box at 16:9 of its width. For example, a width of 1280 gives a height
        // of 1280*9/16 = 720. The inequality check stops the update from re-triggering itself once
        // the height is already right.
        findViewById<View>(R.id.previewBox).addOnLayoutChangeListener { v, l, _, r, _, _, _, _, _ ->
            val h = (r - l) * 9 / 16
            if (h > 0 && v.layoutParams.height != h) { v.post {  // poza layout-pass – bez warningu
                    val lp = v.layoutParams; lp.height = h; v.layoutParams = lp
                } }
        }

        // Categories are fetched once per activity instance. Everything else cascades from that
        // callback.
        loadCategories()
    }

    // ===== podgląd na żywo (środkowy panel) =====
    private var preview: ExoPlayer? = null
    /**
     * Runs through previewTask after the selection delay. The player is built lazily once and
     * reused for every channel until releasePreview frees it. Its listener only updates the status
     * line and clears previewId on error.
     */
    private fun startPreview() {
        val ch = channels.getOrNull(selCh) ?: return
        if (chLocked(ch)) {
            // Stopping the player and clearing previewId means that, after unlocking, the next run
            // loads the channel again from scratch.
            preview?.stop(); previewId = null
            previewStatus.text = "🔒  Kanał zablokowany – OK i kod PIN"; return
        }
        val p = preview ?: Media.build(this).also {
            preview = it
            previewView.player = it
            it.playWhenReady = true
            it.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        Player.STATE_BUFFERING -> previewStatus.text = "Ładuję podgląd…"
                        Player.STATE_READY -> previewStatus.text = ""
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    previewStatus.text = "Brak podglądu – OK, aby spróbować na pełnym ekranie"
                    // Clearing the id makes the next startPreview for this same channel retry
                    // rather than hit the early return below.
                    previewId = null
                }
            })
        }
        // Skips reloading when the same channel is already loaded and active, e.g. when onResume
        // reposts the task for an unchanged selection. STATE_IDLE after stop or an error forces a
        // reload.
        if (previewId == ch.id && p.playbackState != Player.STATE_IDLE) return
        previewId = ch.id
        previewStatus.text = "Ładuję podgląd…"
        p.setMediaItem(MediaItem.fromUri(api.liveUrl(ch.id)))
        p.prepare()
        p.play()
    }

    /**
     * Detaching the view and nulling `preview` makes the next startPreview build a fresh player.
     */
    private fun releasePreview() {
        preview?.release(); preview = null; previewId = null
        previewView.player = null
    }

    override fun onPause() {
        // The pending task is cancelled first so it cannot rebuild a player after the release
        // while the activity is paused.
        handler.removeCallbacks(previewTask)
        releasePreview()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // wróciłeś z pełnego ekranu – pokaż tam, gdzie skończyłeś
        if (channels.isNotEmpty() && Store.channels === channels && Store.index != selCh) {
            setSelectedChannel(Store.index)
            focusRow(chList, Store.index)
        } else if (selCh >= 0) {
            handler.removeCallbacks(previewTask)
            handler.postDelayed(previewTask, 400)
        }
    }

    /**
     * Fetches categories in the background. On the first failure it calls Servers.ensure and
     * retries once if that returns true; otherwise it rethrows, so the callback sees a failed
     * Result.
     */
    private fun loadCategories() {
        chStatus.text = "Ładuję kategorie…"
        chStatus.visibility = View.VISIBLE
        Bg.run({
            try { api.liveCategories() } catch (t: Throwable) {
                if (Servers.ensure(Prefs(this))) api.liveCategories() else throw t
            }
        }) { r ->
            categories = r.getOrNull() ?: emptyList()
            // The favourites and recent virtual categories are only prepended when the server
            // returned at least one category. With none, the status text explains the failure or
            // the empty server.
            if (categories.isNotEmpty()) {
                categories = listOf(
                    Category(Favs.CAT_ID, Favs.CAT_NAME),
                    Category(Recent.CAT_ID, Recent.CAT_NAME)
                ) + categories
            }
            if (categories.isEmpty()) {
                chStatus.text = if (r.isFailure)
                    "Nie udało się pobrać listy kanałów.\nSprawdź internet i spróbuj ponownie."
                else "Brak kategorii na serwerze"
                return@run
            }
            catAdapter.notifyDataSetChanged()
            // Restores the last used category by id. A missing id gives -1, which falls back to 0,
            // normally the favourites entry.
            val start = categories.indexOfFirst { it.id == prefs.lastCategory }.let { if (it >= 0) it else 0 }
            selectCategory(start)
            focusRow(catList, start)
        }
    }

    /**
     * Repeated or out-of-range positions are ignored. This is why enterCategory resets selCat
     * before retrying the same position after a PIN.
     */
    private fun selectCategory(pos: Int) {
        if (pos == selCat || pos < 0 || pos >= categories.size) return
        val old = selCat
        selCat = pos
        // Only the old and new rows are rebound, so the activated marker moves without rebinding
        // the whole list.
        if (old >= 0) catAdapter.notifyItemChanged(old)   // TYLKO zdejmij markę ze starego
        catAdapter.notifyItemChanged(pos)                 // i nałóż na nowy – bez migania listy
        val cat = categories[pos]
        prefs.lastCategory = cat.id
        chHeader.text = cat.name

        // szybka wymiana kategorii: porzuć stare ładowanie
        val seq = ++loadSeq

        // A locked category shows no channels at all and stops any running preview. The PIN is
        // asked for only when the user confirms the category.
        if (catLocked(cat)) {                      // blokada rodzicielska
            channels = emptyList(); selCh = -1
            handler.removeCallbacks(previewTask)
            preview?.stop(); previewId = null
            chAdapter.notifyDataSetChanged()
            chStatus.text = "🔒  Kategoria zablokowana (blokada rodzicielska).\nNaciśnij OK i wpisz kod PIN."
            chStatus.visibility = View.VISIBLE
            previewStatus.text = ""
            return
        }

        // Virtual categories are rebuilt from storage on every selection, never cached, so they
        // reflect the latest favourites and history.
        if (cat.id == Favs.CAT_ID) { showChannels(favChannels()); return }
        if (cat.id == Recent.CAT_ID) { showChannels(recentChannels()); return }

        // pamięć podręczna – wraca bez migotania
        channelCache[cat.id]?.let { showChannels(it); return }

        // Clears the old channels and stops the preview before fetching, so a stale channel is
        // never previewed under the new header.
        channels = emptyList(); selCh = -1
        handler.removeCallbacks(previewTask)
        preview?.stop(); previewId = null
        chAdapter.notifyDataSetChanged()
        chStatus.text = "Ładuję kanały…"
        chStatus.visibility = View.VISIBLE
        Bg.run({ api.liveChannels(cat.id) }) { r ->
            if (seq != loadSeq) return@run                 // użytkownik zdążył zmienić kategorię
            val list = r.getOrNull() ?: emptyList()
            // Failures are not cached, so selecting the category again retries the fetch.
            if (r.isSuccess) channelCache[cat.id] = list
            showChannels(list)
            // showChannels has already set the empty-list text, so the failure message overwrites
            // it.
            if (r.isFailure) { chStatus.text = "Nie udało się pobrać kanałów"; chStatus.visibility = View.VISIBLE }
        }
    }

    /**
     * Resets the selection, then starts on the last played channel if it is in the list, else on
     * row 0. For an empty list it shows a hint that depends on the category id.
     */
    private fun showChannels(list: List<Channel>) {
        channels = list
        selCh = -1
        chAdapter.notifyDataSetChanged()
        chList.scrollToPosition(0)
        chHeader.text = (categories.getOrNull(selCat)?.name ?: "Kanały") + "  (${list.size})"
        chStatus.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        if (list.isNotEmpty()) {
            val start = list.indexOfFirst { it.id == prefs.lastChannel }.let { if (it >= 0) it else 0 }
            setSelectedChannel(start)
            chList.scrollToPosition(start)
        } else {
            chStatus.text = when (categories.getOrNull(selCat)?.id) {
                Favs.CAT_ID -> "Nie masz jeszcze ulubionych kanałów.\nPrzytrzymaj OK na kanale, aby go dodać."
                Recent.CAT_ID -> "Tu pojawią się kanały, które ostatnio oglądałeś."
                else -> "Brak kanałów w tej kategorii"
            }
        }
    }

    /**
     * Shows the cached guide header at once. It reposts the full guide after 250 ms and the
     * preview after 700 ms, cancelling earlier posts. Focusing five rows 100 ms apart therefore
     * starts only the fifth row's preview, 700 ms after the last move.
     */
    private fun setSelectedChannel(pos: Int) {
        if (pos < 0 || pos >= channels.size) return
        val old = selCh
        selCh = pos
        if (old >= 0 && old != pos) chAdapter.notifyItemChanged(old)
        chAdapter.notifyItemChanged(pos)
        handler.removeCallbacks(epgTask)
        showEpgHeader(channels[pos])
        handler.postDelayed(epgTask, 250)  // EPG dopiero gdy zatrzymasz fokus
        handler.removeCallbacks(previewTask)
        handler.postDelayed(previewTask, 700)  // opóźniony start podglądu – przy przewijaniu nie startuje niepotrzebnie
    }

    /**
     * A null cache entry makes showEpg display the loading placeholder until loadEpg finishes.
     */
    private fun showEpgHeader(ch: Channel) {
        findViewById<TextView>(R.id.epgChannel).text = ch.name
        Images.load(ch.logo, findViewById(R.id.epgLogo), R.drawable.logo_placeholder)
        // z cache EPG od razu – przy powrocie do kanału info wraca natychmiast
        showEpg(Store.epgCached(ch.id))
    }

    /**
     * Fetches the short guide only when none is cached. The result, or an empty list on failure,
     * is stored before being shown.
     */
    private fun loadEpg() {
        val ch = channels.getOrNull(selCh) ?: return
        if (Store.epgCached(ch.id) != null) return  // mamy z cache
        Bg.run({ api.shortEpg(ch.id) }) { r ->
            val list = r.getOrNull() ?: emptyList()
            Store.putEpg(ch.id, list)
            // Compares by id rather than index because the list or selection may have changed
            // while the request was in flight.
            if (channels.getOrNull(selCh)?.id == ch.id) showEpg(list)
        }
    }

    /**
     * A null list shows "loading" and an empty list shows "no programme". Otherwise up to six
     * entries are listed, the first styled as the current show with a progress bar, and its
     * description fills the text below.
     */
    private fun showEpg(list: List<Program>?) {
        val box = findViewById<ViewGroup>(R.id.epgBox)
        box.removeAllViews()
        val desc = findViewById<TextView>(R.id.epgDesc)
        if (list.isNullOrEmpty()) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_epg, box, false)
            row.findViewById<TextView>(R.id.title).text =
                if (list == null) "Ładuję program…" else "Brak programu dla tego kanału"
            row.findViewById<TextView>(R.id.title).setTextColor(getColor(R.color.text_dim))
            box.addView(row)
            desc.text = ""
            return
        }
        for ((i, p) in list.take(6).withIndex()) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_epg, box, false)
            row.findViewById<TextView>(R.id.time).text = Program.hm(p.start)
            row.findViewById<TextView>(R.id.title).text = p.title
            if (i == 0) {
                row.setBackgroundResource(R.drawable.epg_now_bg)
                row.findViewById<TextView>(R.id.time).setTextColor(getColor(R.color.accent))
                row.findViewById<View>(R.id.badge).visibility = View.VISIBLE
                val pb = row.findViewById<ProgressBar>(R.id.progress)
                pb.visibility = View.VISIBLE
                pb.progress = p.progress()
            }
            box.addView(row)
        }
        desc.text = list[0].desc
    }

    /**
     * Row state comes straight from the activity's fields. isActivated marks the selected
     * category.
     */
    private inner class CatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = categories.size
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val tv = h.itemView as TextView
            tv.text = categories[pos].name
            tv.isActivated = pos == selCat
            // ZAWSZE świeże listenery – dzięki temu callback używa aktualnej pozycji
            tv.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Focus only queues the category for 350 ms, so holding DPAD down through the
                    // list does not load each category on the way.
                    pendingCat = h.bindingAdapterPosition
                    handler.removeCallbacks(catSelectTask)
                    handler.postDelayed(catSelectTask, 350)
                }
            }
            tv.setOnClickListener { enterCategory(h.bindingAdapterPosition) }
            // Left is passed as null, but rowKey still consumes DPAD left, so focus cannot leave
            // the category list that way.
            tv.setOnKeyListener { _, kc, e ->
                rowKey(catList, h.bindingAdapterPosition, kc, e,
                    left = null,
                    right = {
                        // potwierdź kategorię i skocz do listy kanałów
                        enterCategory(h.bindingAdapterPosition)
                    })
            }
        }
    }

    /**
     * Rebuilds channels from the stored JSON snapshots. Logos not starting with "http" become
     * null. Stored adult flags are copied into adultIds so those channels stay locked outside
     * their original category; the set only ever grows.
     */
    private fun favChannels(): List<Channel> = Favs.list(this, Favs.LIVE).map { o ->
        if (o.optBoolean("adult")) adultIds.add(o.optString("id"))
        Channel(o.optString("id"), o.optString("num"), o.optString("name"),
            o.optString("logo").let { if (it.startsWith("http")) it else null },
            o.optBoolean("archive"), o.optInt("archiveDays"))
    }

    private fun recentChannels(): List<Channel> = Recent.list(this, RECENT_LIVE).map { o ->
        if (o.optBoolean("adult")) adultIds.add(o.optString("id"))
        Channel(o.optString("id"), o.optString("num"), o.optString("name"),
            o.optString("logo").let { if (it.startsWith("http")) it else null },
            o.optBoolean("archive"), o.optInt("archiveDays"))
    }

    // kategoria "dla dorosłych": BLOKADA (nie ukrywanie), rozpoznawana po nazwie (Parental)
    private fun catLocked(c: Category?): Boolean =
        c != null && !Parental.unlocked && Parental.isAdult(c.name)
    /**
     * Stores a snapshot that includes an adult flag computed the same way as chLocked. Outside the
     * favourites view, only the toggled row is rebound to update its star.
     */
    private fun toggleFav(pos: Int) {
        val ch = channels.getOrNull(pos) ?: return
        val added = Favs.toggle(this, Favs.LIVE, ch.id, JSONObject()
            .put("id", ch.id).put("num", ch.num).put("name", ch.name)
            .put("logo", ch.logo ?: "").put("archive", ch.archive)
            .put("archiveDays", ch.archiveDays)
            .put("adult", ch.id in adultIds || Parental.isAdult(ch.name) || Parental.isAdult(categories.getOrNull(selCat)?.name)))
        UiUtil.toast(this, (if (added) "★  Dodano do ulubionych: " else "Usunięto z ulubionych: ") + ch.name)
        // In the favourites view the list itself changes. The selection stays at the same index,
        // clamped to the new end: removing the third of three channels at pos 2 leaves np = 1. If
        // nothing is left, focus returns to the category list.
        if (categories.getOrNull(selCat)?.id == Favs.CAT_ID) {
            channels = favChannels()
            chAdapter.notifyDataSetChanged()
            chHeader.text = "${Favs.CAT_NAME}  (${channels.size})"
            if (channels.isEmpty()) {
                selCh = -1
                chStatus.text = "Nie masz jeszcze ulubionych kanałów.\nPrzytrzymaj OK na kanale, aby go dodać."
                chStatus.visibility = View.VISIBLE
                focusRow(catList, selCat)
            } else {
                // znów trzeba potwierdzić focus i załadować info o NOWYM kanale
                val np = pos.coerceAtMost(channels.size - 1)
                // With selCh at -1, setSelectedChannel has no previous row to rebind. The whole
                // list was already rebound above.
                selCh = -1
                setSelectedChannel(np)
                // Posted so focus is requested after the rebound rows are laid out.
                chList.post { focusRow(chList, np) }
            }
        } else chAdapter.notifyItemChanged(pos)
    }

    /**
     * Only channels with an archive open the archive screen. The channel is passed through Store
     * rather than the Intent.
     */
    private fun openArchive(pos: Int) {
        val ch = channels.getOrNull(pos) ?: return
        if (!ch.archive) return
        Store.archiveChannel = ch
        startActivity(Intent(this, ArchiveActivity::class.java))
    }

    /**
     * A locked channel asks for the PIN first. After unlocking it looks the channel up again by
     * id, since the list may have changed meanwhile, and retries.
     */
    private fun play(pos: Int) {
        if (pos < 0 || pos >= channels.size) return
        if (chLocked(channels[pos])) {
            val id = channels[pos].id
            Parental.unlock(this) {
                val np = channels.indexOfFirst { it.id == id }
                if (np >= 0) play(np)
            }
            return
        }
        // Remembers the channel for showChannels' start row and logs it to the recent list with
        // the same adult flag as favourites.
        prefs.lastChannel = channels[pos].id
        // log historii oglądania
        Recent.add(this, RECENT_LIVE, JSONObject().put("id", channels[pos].id)
            .put("num", channels[pos].num).put("name", channels[pos].name)
            .put("logo", channels[pos].logo ?: "").put("archive", channels[pos].archive)
            .put("archiveDays", channels[pos].archiveDays)
            .put("adult", channels[pos].id in adultIds || Parental.isAdult(channels[pos].name) || Parental.isAdult(categories.getOrNull(selCat)?.name)))
        // When Players.launch returns true, nothing is stored in Store and the built-in player is
        // not started.
        if (Players.launch(this, Players.LIVE, api.liveUrl(channels[pos].id), channels[pos].name)) return
        // The same list object is stored, which is what onResume's identity check relies on when
        // the user comes back.
        Store.channels = channels
        Store.index = pos
        // kanały, które chLocked blokuje bez odblokowania — odtwarzacz przy zappingu też prosi o PIN
        Store.adultIds = channels.filter { it.id in adultIds || Parental.isAdult(it.name) ||
            Parental.isAdult(categories.getOrNull(selCat)?.name) }.map { it.id }.toSet()
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    /**
     * Focuses a row that is already on screen. Otherwise it scrolls the row to a third of the list
     * height from the top (300 px in a 900 px list) and requests focus on the next frame, once the
     * row exists.
     */
    private fun focusRow(rv: RecyclerView, pos: Int) {
        if (pos < 0) return
        val lm = rv.layoutManager as LinearLayoutManager
        val vh = rv.findViewHolderForAdapterPosition(pos)
        if (vh != null && vh.itemView.isShown) { vh.itemView.requestFocus(); return }
        lm.scrollToPositionWithOffset(pos, rv.height / 3)
        rv.post { rv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
    }

    /**
     * Only key-down events are handled. Up and down go to FocusUtil.move. Left and right are
     * consumed even when their action is null, so default focus search never runs for them. Other
     * keys return false, leaving OK to the click listener.
     */
    private fun rowKey(rv: RecyclerView, pos: Int, kc: Int, e: KeyEvent,
                       left: (() -> Unit)?, right: (() -> Unit)?): Boolean {
        if (e.action != KeyEvent.ACTION_DOWN) return false
        when (kc) {
            KeyEvent.KEYCODE_DPAD_UP -> FocusUtil.move(rv, pos, -1)
            KeyEvent.KEYCODE_DPAD_DOWN -> FocusUtil.move(rv, pos, 1)
            KeyEvent.KEYCODE_DPAD_LEFT -> left?.invoke()
            KeyEvent.KEYCODE_DPAD_RIGHT -> right?.invoke()
            else -> return false
        }
        return true
    }

    override fun onDestroy() {
        // Removing every callback ensures no preview, guide or category task runs after the
        // activity is destroyed.
        Parental.unlocked = false   // po wyjściu blokada znów obowiązuje
        handler.removeCallbacksAndMessages(null)
        releasePreview()
        super.onDestroy()
    }

    /**
     * The favourite star is read from Favs at bind time, which is why toggleFav rebinds the row.
     */
    private inner class ChAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = channels.size
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val ch = channels[pos]
            val root = h.itemView
            root.findViewById<TextView>(R.id.num).text = ch.num
            root.findViewById<TextView>(R.id.name).text = ch.name
            Images.load(ch.logo, root.findViewById(R.id.logo), R.drawable.logo_placeholder)
            root.isActivated = pos == selCh
            val rec = root.findViewById<View>(R.id.archive)
            rec.visibility = if (ch.archive) View.VISIBLE else View.GONE
            // fokus na wierszu wybiera kanał (EPG + podgląd)
            root.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus && h.bindingAdapterPosition != selCh) setSelectedChannel(h.bindingAdapterPosition)
            }
            root.findViewById<View>(R.id.star).visibility =
                if (Favs.has(this@LiveActivity, Favs.LIVE, ch.id)) View.VISIBLE else View.GONE
            root.setOnClickListener { play(h.bindingAdapterPosition) }
            // Returning true consumes the long press so the click, which would start playback,
            // does not also fire.
            root.setOnLongClickListener { toggleFav(h.bindingAdapterPosition); true }

            root.setOnKeyListener { _, kc, e ->
                rowKey(chList, h.bindingAdapterPosition, kc, e,
                    left = { focusRow(catList, selCat) },
                    right = { if (channels.getOrNull(h.bindingAdapterPosition)?.archive == true) rec.requestFocus() })
            }
            // Focusing the archive button also selects its channel, so the guide and preview
            // follow.
            rec.setOnFocusChangeListener { _, hasFocus -> if (hasFocus && h.bindingAdapterPosition != selCh) setSelectedChannel(h.bindingAdapterPosition) }
            rec.setOnClickListener { openArchive(h.bindingAdapterPosition) }
            // The archive button mirrors the row's navigation: up and down move between rows, left
            // returns to the row, and right is consumed.
            rec.setOnKeyListener { _, kc, e ->
                if (e.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val p = h.bindingAdapterPosition
                when (kc) {
                    KeyEvent.KEYCODE_DPAD_UP -> FocusUtil.move(chList, p, -1)
                    KeyEvent.KEYCODE_DPAD_DOWN -> FocusUtil.move(chList, p, 1)
                    KeyEvent.KEYCODE_DPAD_LEFT -> root.requestFocus()
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {}
                    else -> return@setOnKeyListener false
                }
                true
            }
        }
    }
}
