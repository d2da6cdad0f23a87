/*
 * Shows a TV-friendly catalog of movies or series, chosen by the intent, as a list of categories
 * next to a poster grid with a details panel. loadCategories fetches the server categories, puts
 * search, favourites, recent and all entries in front, and restores the saved category.
 * selectCategory then fills the grid from local lists, stored search results, the session cache or
 * a background fetch. showCategory applies a result only while its loadSeq number is still
 * current. Tile focus drives setSelected, which debounces showDetails. showDetails may fetch movie
 * info in the background. Focus movement is handled by key listeners on each row and tile.
 */
package pl.quadatec.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * Which catalog an instance shows is fixed by EXTRA_SERIES in onCreate, and everything derived
 * from isSeries assumes it does not change afterwards.
 */
class VodActivity : Activity() {

    /**
     * Both delayed tasks, the category selection and the details refresh, are posted here, so
     * onDestroy can drop them in one call.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Remembers the last selected category (per type) across sessions
    private val nav by lazy { getSharedPreferences("wioska_nav", MODE_PRIVATE) }

    private lateinit var api: Xtream
    private lateinit var catList: RecyclerView
    private lateinit var list: RecyclerView
    private lateinit var status: TextView

    /**
     * Holds the four synthetic entries first and then the server categories, or stays empty when
     * the server returned none.
     */
    private var categories: List<Category> = emptyList()
    private var items: List<VodItem> = emptyList()
    /**
     * A value of -1 means nothing is selected. A selected position is marked activated when its
     * row or tile is bound.
     */
    private var selCat = -1
    private var selItem = -1
    /**
     * Each selectCategory bumps this number. For example, if category A is picked (seq 1) and then
     * B (seq 2) before A's fetch returns, A's result is dropped in showCategory.
     */
    private var loadSeq = 0 // discards results from a stale category selection

    /**
     * Keyed by category id. It holds only non-empty lists and lives as long as the activity.
     */
    private val cache = HashMap<String, List<VodItem>>()
    // Lazy: isSeries is only known once onCreate() has run.
    private val idxKey by lazy { VodIndex.key(Prefs(this), isSeries) }

    /**
     * Keyed by item id and filled only for movies, because series never request info here.
     */
    private val infoCache = HashMap<String, VodInfo>()

    private val catAdapter = CatAdapter()
    private val itemAdapter = ItemAdapter()

    private var isSeries = false
    /**
     * Keeps favourites and recents for movies and for series in separate lists.
     */
    private val favType get() = if (isSeries) Favs.SERIES else Favs.VOD
    /**
     * The saved category is stored under a separate key for each type, so movies and series each
     * restore their own category.
     */
    private val navKey get() = if (isSeries) "seriesCat" else "vodCat"

    /**
     * The category position most recently focused. catSelectTask selects it after the 350 ms focus
     * delay, and goToItems applies it at once.
     */
    private var pendingCat: Int? = null
    private val catSelectTask = Runnable { pendingCat?.let(::selectCategory) }
    private val detailTask = Runnable { showDetails() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be set before anything reads favType, navKey or idxKey.
        isSeries = intent.getBooleanExtra(EXTRA_SERIES, false)
        api = Xtream(Prefs(this))
        setContentView(R.layout.activity_vod)

        catList = findViewById(R.id.catList)
        list = findViewById(R.id.list)
        status = findViewById(R.id.status)
        catList.layoutManager = LinearLayoutManager(this)
        // A grid of SPAN columns. gridKey and the tile sizing do their position arithmetic with
        // the same SPAN.
        list.layoutManager = GridLayoutManager(this, SPAN)
        // With the animators off, the frequent notifyItemChanged calls made on selection redraw
        // rows in place.
        catList.itemAnimator = null
        list.itemAnimator = null
        catList.adapter = catAdapter
        list.adapter = itemAdapter

        findViewById<TextView>(R.id.listHeader).text = if (isSeries) "Seriale" else "Filmy"
        findViewById<TextView>(R.id.hint).text =
            (if (isSeries) "OK – sezony i odcinki" else "OK – odtwórz") +
                "   •   przytrzymaj OK – ulubione"

        loadCategories()
    }

    override fun onResume() {
        super.onResume()
        // Pick up watch-progress changes we made in the player.
        if (selItem >= 0) showDetails()
    }

    private fun loadCategories() {
        status.text = "Ładuję kategorie…"
        // The action string picks the series or the movie category endpoint.
        Bg.run({ api.categories(if (isSeries) "get_series_categories" else "get_vod_categories") }) { result ->
            categories = result.getOrNull().orEmpty()
            // The synthetic entries are added only when the server returned categories. After a
            // failed or empty response, the status message stays and there is nothing to navigate.
            if (categories.isNotEmpty()) {
                categories = listOf(
                    Category(SEARCH_ID, "🔍  Szukaj"),
                    Category(Favs.CAT_ID, Favs.CAT_NAME),
                    Category(Recent.CAT_ID, Recent.CAT_NAME),
                    Category(ALL_ID, "☰  Wszystkie")
                ) + categories
            }
            if (categories.isEmpty()) {
                status.text = when {
                    result.isFailure -> "Nie udało się pobrać listy.\nSprawdź internet i spróbuj ponownie."
                    isSeries -> "Brak seriali na tym koncie"
                    else -> "Brak filmów na tym koncie"
                }
                return@run
            }
            catAdapter.notifyDataSetChanged()

            // Warm the full-catalog index in the background; a failure here is ignored.
            Bg.run({ VodIndex.get(this, idxKey) { fetchAll() } }) { _ -> }

            // Restore the last selected category for this type and focus it.
            val startPos = nav.getString(navKey, null)
                ?.let { id -> categories.indexOfFirst { it.id == id } }?.takeIf { it >= 0 } ?: 0
            // selCat is still -1 at this point, so selectCategory always passes its guard here.
            selectCategory(startPos)
            (catList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(startPos, 0)
            // Posted so the row's view holder exists after the scroll has been laid out.
            catList.post { catList.findViewHolderForAdapterPosition(startPos)?.itemView?.requestFocus() }
        }
    }

    private fun selectCategory(pos: Int) {
        // Out-of-range positions and re-picking the current category are ignored. runSearch resets
        // selCat to -1 to get past this check.
        if (pos !in categories.indices || pos == selCat) return
        val prev = selCat
        selCat = pos
        // Rebinding both rows moves the activated highlight from the old category to the new one.
        catAdapter.notifyItemChanged(prev)
        catAdapter.notifyItemChanged(pos)

        val cat = categories[pos]
        // Saved on every selection so that the next loadCategories can restore it.
        nav.edit().putString(navKey, cat.id).apply()
        val header = findViewById<TextView>(R.id.listHeader)
        header.text = cat.name
        // The number is taken before any branch, so even an instant local category cancels a fetch
        // that is still running for another one.
        val seq = ++loadSeq

        // Favourites are local — show instantly, no network
        if (cat.id == Favs.CAT_ID) {
            showCategory(seq, header, cat, Favs.list(this, favType).map(::toVodItem), failed = false)
            return
        }
        // Recently viewed — local too
        if (cat.id == Recent.CAT_ID) {
            showCategory(seq, header, cat, Recent.list(this, favType).map(::toVodItem), failed = false)
            return
        }

        // Search results persist across visits.
        if (cat.id == SEARCH_ID) {
            showCategory(seq, header, cat, searchResults, failed = false)
            return
        }

        // Already fetched this session — show instantly, no spinner
        cache[cat.id]?.let { showCategory(seq, header, cat, it, failed = false); return }

        // Clears the grid so the previous category's tiles are not left showing while this one
        // loads.
        items = emptyList()
        itemAdapter.notifyDataSetChanged()
        status.visibility = View.VISIBLE
        status.text = "Ładuję…"

        // "Wszystkie" is served from the shared full-catalog index, reused between
        // plain browsing and search.
        fun fetch(): List<VodItem> =
            if (cat.id == ALL_ID) VodIndex.get(this, idxKey) { fetchAll() }.items
            else if (isSeries) api.seriesList(cat.id) else api.vodStreams(cat.id)

        // The callback passes a failure as an empty list with failed set, so showCategory can tell
        // an error apart from an empty category.
        Bg.run(::fetch) { result ->
            val loaded = result.getOrNull().orEmpty()
            // Only non-empty results are cached, so the next visit retries.
            if (loaded.isNotEmpty()) cache[cat.id] = loaded
            showCategory(seq, header, cat, loaded, result.isFailure)
        }
    }

    /** Applies loaded [loaded] items to the grid for [cat]. [failed] is true on a fetch
     *  error (as opposed to a genuinely empty category), which changes the empty-state copy. */
    private fun showCategory(seq: Int, header: TextView, cat: Category,
                             loaded: List<VodItem>, failed: Boolean) {
        // Drops results from a selection that has since been replaced.
        if (seq != loadSeq) return
        items = loaded
        // The reset is followed by setSelected(0) when the list is not empty, which moves the
        // highlight to the first tile and schedules its details.
        selItem = -1
        itemAdapter.notifyDataSetChanged()
        list.scrollToPosition(0)
        // For example, a search for "mat" with 3 hits gives "Szukaj: „mat”  (3)". Any other
        // category shows its name and the count.
        header.text =
            if (cat.id == SEARCH_ID && searchQuery.isNotEmpty()) "Szukaj: „$searchQuery”  (${items.size})"
            else "${cat.name}  (${items.size})"
        if (items.isEmpty()) {
            status.visibility = View.VISIBLE
            // failed is checked first, so a fetch error in any category shows the error text
            // rather than that category's empty-state message.
            status.text = when {
                failed -> "Nie udało się pobrać listy.\nSpróbuj ponownie."
                cat.id == Favs.CAT_ID -> "Nie masz jeszcze ulubionych.\nPrzytrzymaj OK na okładce, aby dodać."
                cat.id == Recent.CAT_ID -> "Tu pojawią się ${if (isSeries) "seriale" else "filmy"}, które ostatnio oglądałeś."
                cat.id == SEARCH_ID && searchQuery.isEmpty() -> "Naciśnij OK na „Szukaj” i wpisz tytuł\n(albo jego fragment)."
                cat.id == SEARCH_ID -> "Nic nie znaleziono dla „$searchQuery”.\nNaciśnij OK na „Szukaj”, aby spróbować inaczej."
                else -> "Pusta kategoria"
            }
            // INVISIBLE hides the stale details but keeps their layout space.
            findViewById<View>(R.id.details).visibility = View.INVISIBLE
        } else {
            status.visibility = View.GONE
            setSelected(0)
        }
    }

    private fun setSelected(pos: Int) {
        // Each call restarts the 250 ms timer, so while tiles are scrolled through quickly only
        // the last position loads its details.
        if (pos !in items.indices) return
        val prev = selItem
        selItem = pos
        itemAdapter.notifyItemChanged(prev)
        itemAdapter.notifyItemChanged(pos)
        handler.removeCallbacks(detailTask)
        handler.postDelayed(detailTask, 250) // debounce fast scrolling
    }

    /**
     * Builds the snapshot stored by Recent and Favs, which toVodItem reads back. A null poster is
     * stored as "", and toVodItem turns it back into null.
     */
    private fun itemJson(v: VodItem): JSONObject =
        JSONObject()
            .put("id", v.id).put("name", v.name).put("poster", v.poster ?: "")
            .put("rating", v.rating).put("year", v.year).put("ext", v.ext)
            .put("plot", v.plot).put("genre", v.genre)

    /**
     * The same key is used for the Positions lookup, the resume prompt and the player's resume
     * extra, so progress the player saves shows up here.
     */
    private fun resumeKey(item: VodItem) = "vod_${item.id}"

    private fun showDetails() {
        // Reads selItem when the task runs, not when it was posted, so a debounced run shows the
        // latest tile.
        val item = items.getOrNull(selItem) ?: return
        val panel = findViewById<View>(R.id.details)
        panel.visibility = View.VISIBLE

        findViewById<TextView>(R.id.dTitle).text = item.name

        // Series always go through fillInfo with null info and use only the list item's own
        // fields.
        val info = if (isSeries) null else infoCache[item.id]
        fillInfo(item, info)

        // Watch progress (movies only).
        val resumeV = findViewById<TextView>(R.id.dResume)
        val pos = if (isSeries) 0L else Positions.get(this, resumeKey(item))
        // Progress under one minute is hidden. For example, 45,000 ms is hidden and 125,000 ms is
        // shown.
        resumeV.visibility = if (pos < 60_000) View.GONE else View.VISIBLE
        resumeV.text = "⟲ Obejrzane do ${UiUtil.time(pos)}"

        // Info is requested only when it is not cached. The result is cached even if the selection
        // has moved, but it is painted only if the same id is still selected.
        if (!isSeries && info == null) {
            val id = item.id
            Bg.run({ api.vodInfo(id) }) { result ->
                result.getOrNull()?.let { fresh ->
                    infoCache[id] = fresh
                    if (items.getOrNull(selItem)?.id == id) fillInfo(items[selItem], fresh)
                }
            }
        }
    }

    /**
     * Each field prefers a non-empty value from info and otherwise falls back to the list item.
     * For example, an info year of "" falls back to item.year.
     */
    private fun fillInfo(item: VodItem, info: VodInfo?) {
        Images.load(info?.poster ?: item.poster, findViewById(R.id.dPoster), R.drawable.logo_placeholder)
        val year = info?.year?.ifEmpty { null } ?: item.year
        val rating = info?.rating?.ifEmpty { null } ?: item.rating
        // Empty parts are dropped before joining. For example, year "2019", rating "7.1" and no
        // duration give "2019   •   ★ 7.1".
        findViewById<TextView>(R.id.dMeta).text = listOfNotNull(
            year.ifEmpty { null },
            rating.ifEmpty { null }?.let { "★ $it" },
            info?.duration?.ifEmpty { null }
        ).joinToString("   •   ")

        findViewById<TextView>(R.id.dGenre).text = info?.genre?.ifEmpty { null } ?: item.genre
        findViewById<TextView>(R.id.dPeople).text =
            info?.director?.ifEmpty { null }?.let { "Reżyseria: $it" } ?: ""
        // Rebuild the cast block only when it shows a different title or cast.
        val castBox = findViewById<LinearLayout>(R.id.cast)
        // Compares against the name|cast string held in the tag. Missing info shows as "null" in
        // that string, so the block is rebuilt once the info arrives.
        if (castBox.tag != "${item.name}|${info?.cast}") {
            Cast.fill(this, castBox, findViewById(R.id.castHeader),
                info?.cast, 6, item.name, year, isSeries)
        }

        // A movie with no plot and no info yet shows the loading text. It is replaced when
        // fillInfo runs again with the fetched info.
        findViewById<TextView>(R.id.dPlot).text = info?.plot?.ifEmpty { null }
            ?: item.plot.ifEmpty { if (isSeries || info != null) "Brak opisu" else "Ładuję opis…" }
    }

    private fun open(pos: Int) {
        val item = items.getOrNull(pos) ?: return
        // The item is recorded in the recent list before anything is launched.
        Recent.add(this, favType, itemJson(item))
        if (isSeries) {
            // The item is handed to SeriesActivity through Store, not through the intent.
            Store.setSeries(item)
            startActivity(Intent(this, SeriesActivity::class.java))
        } else {
            // resumeOrStart supplies the start position passed on as the "start" extra.
            UiUtil.resumeOrStart(this, resumeKey(item)) { start ->
                val info = infoCache[item.id]
                // A non-empty container extension from info wins over the one from the list.
                val ext = info?.ext?.ifEmpty { null } ?: item.ext
                // An external player may take over playback; otherwise use the built-in one.
                if (Players.launch(this, Players.VOD, api.movieUrl(item.id, ext), item.name)) return@resumeOrStart
                startActivity(
                    Intent(this, PlayerActivity::class.java)
                        .putExtra("url", api.movieUrl(item.id, ext))
                        .putExtra("title", item.name)
                        .putExtra("sub",
                            listOf(item.year, categories.getOrNull(selCat)?.name ?: "")
                                .filter { it.isNotEmpty() }.joinToString("   •   "))
                        .putExtra("resume", resumeKey(item))
                        .putExtra("start", start)
                        .putExtra("icon", R.drawable.ic_movie)
                )
            }
        }
    }

    /**
     * These persist for the activity's lifetime and are what the search category shows on each
     * visit.
     */
    private var searchQuery = ""
    private var searchResults: List<VodItem> = emptyList()

    /**
     * An empty category id is used for the full-catalog request.
     */
    private fun fetchAll(): List<VodItem> =
        if (isSeries) api.seriesList("") else api.vodStreams("")

    private fun askSearch() {
        val input = EditText(this).apply {
            setText(searchQuery)
            setSelection(text.length)
            hint = if (isSeries) "Tytuł serialu" else "Tytuł filmu"
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setSingleLine(true)
        }
        // Converts 20 dp to pixels. For example, at density 2.0 the sides get 40 px and the top
        // gets 20 px.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val box = FrameLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        val dialog = AlertDialog.Builder(
            this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(if (isSeries) "Szukaj serialu" else "Szukaj filmu")
            .setView(box)
            .setPositiveButton("Szukaj") { _, _ -> runSearch(input.text.toString()) }
            .setNegativeButton("Anuluj", null)
            .create()
        // Unlike the positive button, the keyboard's search action does not close the dialog by
        // itself, so this listener dismisses it before searching.
        input.setOnEditorActionListener { _, _, _ ->
            dialog.dismiss()
            runSearch(input.text.toString())
            true
        }
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()
        input.requestFocus()
    }

    private fun runSearch(raw: String) {
        val query = raw.trim()
        // Trims first and then requires two characters. For example, " a " becomes "a" and is
        // rejected with a toast.
        if (query.length < 2) {
            UiUtil.toast(this, "Wpisz co najmniej 2 litery")
            return
        }
        searchQuery = query
        status.visibility = View.VISIBLE
        // If the index is already in memory the lookup is instant — don't warn of a fetch
        // that isn't going to happen.
        val cached = VodIndex.peek(idxKey) != null
        status.text = "Szukam „$query”…" +
            if (cached) "" else "\nPierwsze wyszukiwanie pobiera pełną listę – kolejne będą natychmiastowe."
        Bg.run({
            // Full catalog index (reused + kept warm), filtered locally.
            val index = VodIndex.get(this, idxKey) { fetchAll() }
            // Turns an empty index into a failure, so the user sees the network error text instead
            // of "nothing found".
            if (index.items.isEmpty()) throw IllegalStateException("empty")
            VodIndex.search(index, query)
        }) { result ->
            if (isFinishing) return@run
            if (result.isFailure) {
                status.text = "Nie udało się pobrać listy.\nSprawdź internet i spróbuj ponownie."
                return@run
            }
            searchResults = result.getOrNull().orEmpty()
            // Jump to the Szukaj category to show (or re-show) the results.
            val pos = categories.indexOfFirst { it.id == SEARCH_ID }
            selCat = -1 // force refresh even if it was already selected
            selectCategory(pos)
            // With hits, focus goes to the first tile after layout. Otherwise focus returns to the
            // search row.
            if (searchResults.isNotEmpty()) list.post { focusRow(list, 0) }
            else focusRow(catList, pos)
        }
    }

    /** Toggle favourite for the focused VOD/series item. */
    private fun toggleFav(pos: Int) {
        val item = items.getOrNull(pos) ?: return
        val added = Favs.toggle(this, favType, item.id, itemJson(item))
        UiUtil.toast(this, if (added) "★  Dodano do ulubionych: ${item.name}" else "Usunięto z ulubionych: ${item.name}")
        // Only the favourites view is rebuilt. Anywhere else, rebinding the tile is enough to
        // update its star.
        if (categories.getOrNull(selCat)?.id == Favs.CAT_ID) {
            // Live-remove from the favourites view so it's immediate.
            items = Favs.list(this, favType).map(::toVodItem)
            itemAdapter.notifyDataSetChanged()
            findViewById<TextView>(R.id.listHeader).text = "${Favs.CAT_NAME}  (${items.size})"
            selItem = -1
            if (items.isEmpty()) {
                status.visibility = View.VISIBLE
                status.text = "Nie masz jeszcze ulubionych.\nPrzytrzymaj OK na okładce, aby dodać."
                findViewById<View>(R.id.details).visibility = View.INVISIBLE
                focusRow(catList, selCat)
            } else {
                // Keeps focus near the removed tile. For example, removing position 4 out of 5
                // leaves 4 items, so np is 3.
                val np = pos.coerceAtMost(items.size - 1)
                setSelected(np)
                list.post { FocusUtil.focus(list, np) }
            }
        } else {
            itemAdapter.notifyItemChanged(pos)
        }
    }

    /**
     * Missing keys read as empty strings. The poster is kept only when it starts with "http".
     */
    private fun toVodItem(j: JSONObject) = VodItem(
        id = j.optString("id"), name = j.optString("name"),
        poster = j.optString("poster").takeIf { it.startsWith("http") },
        rating = j.optString("rating"), year = j.optString("year"),
        ext = j.optString("ext"), plot = j.optString("plot"), genre = j.optString("genre")
    )

    // ---- D-pad navigation (explicit, predictable focus chain) -----------------

    private fun goToItems() {
        // Cancels the delayed selection and applies it immediately, so the grid belongs to the
        // focused category before focus moves there.
        handler.removeCallbacks(catSelectTask)
        pendingCat?.let(::selectCategory) // ensure category data is current
        // With no selection yet (-1), focus goes to the first tile.
        if (items.isNotEmpty()) focusRow(list, selItem.coerceAtLeast(0))
    }

    private fun focusRow(rv: RecyclerView, pos: Int) {
        // A position of -1, meaning no selected category or tile, is ignored.
        if (pos < 0) return
        val holder = rv.findViewHolderForAdapterPosition(pos)
        // A visible holder is focused at once. Otherwise the list is scrolled first, and focus is
        // requested after the next layout.
        if (holder != null && holder.itemView.isShown) {
            holder.itemView.requestFocus(); return
        }
        val lm = rv.layoutManager as LinearLayoutManager
        // GridLayoutManager extends LinearLayoutManager, so the cast works for both lists. The
        // category list scrolls the row to a third of its height.
        if (lm is GridLayoutManager) lm.scrollToPosition(pos) else lm.scrollToPositionWithOffset(pos, rv.height / 3)
        rv.post { rv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
    }

    private fun gridKey(pos: Int, keyCode: Int, e: KeyEvent): Boolean {
        // Only key-down events are handled. Key-up events return false and pass through.
        if (e.action != KeyEvent.ACTION_DOWN) return false
        val n = items.size
        when (keyCode) {
            // In the first column, left jumps to the category list.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (pos % SPAN == 0) focusRow(catList, selCat) else FocusUtil.focus(list, pos - 1)
            // Right at the last column or at the end of the list is consumed without moving focus.
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (pos % SPAN != SPAN - 1 && pos + 1 < n) FocusUtil.focus(list, pos + 1)
            KeyEvent.KEYCODE_DPAD_UP -> { val t = pos - SPAN; if (t >= 0) FocusUtil.focus(list, t) }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                val t = pos + SPAN
                if (t < n) FocusUtil.focus(list, t) else {
                    // From a partly filled row, down moves to the last tile. For example, with
                    // SPAN 4 and 10 items, pos 7 goes to 9, while pos 9 stays put because it is
                    // already in the last row.
                    val lastRow = (n - 1) / SPAN; val target = (pos / SPAN + 1).coerceAtMost(lastRow)
                    if (target > pos / SPAN) FocusUtil.focus(list, n - 1)
                }
            }
            else -> return false
        }
        return true
    }

    private fun rowKey(rv: RecyclerView, pos: Int, keyCode: Int, e: KeyEvent,
                       left: (() -> Unit)?, right: (() -> Unit)?): Boolean {
        // Up and down move within the list through FocusUtil. A null side callback still consumes
        // the key, so focus cannot leave that way.
        if (e.action != KeyEvent.ACTION_DOWN) return false
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> FocusUtil.move(rv, pos, -1)
            KeyEvent.KEYCODE_DPAD_DOWN -> FocusUtil.move(rv, pos, 1)
            KeyEvent.KEYCODE_DPAD_LEFT -> left?.invoke()
            KeyEvent.KEYCODE_DPAD_RIGHT -> right?.invoke()
            else -> return false
        }
        return true
    }

    // ---- Adapters -------------------------------------------------------------

    private inner class CatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = categories.size
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val tv = holder.itemView as TextView
            tv.text = categories[position].name
            tv.isActivated = position == selCat
            // Focusing a row only schedules its selection after 350 ms, so scrolling past
            // categories does not start a fetch for each one.
            tv.setOnFocusChangeListener { _, has ->
                if (has) { pendingCat = holder.bindingAdapterPosition; handler.removeCallbacks(catSelectTask); handler.postDelayed(catSelectTask, 350) }
            }
            // Enter opens the category's items; on "Szukaj" it selects it and opens the
            // search dialog instead.
            tv.setOnClickListener {
                val p = holder.bindingAdapterPosition
                // On the search entry, a click selects it and opens the dialog instead of moving
                // into the grid.
                if (categories.getOrNull(p)?.id == SEARCH_ID) {
                    selectCategory(p)
                    askSearch()
                } else {
                    pendingCat = p
                    goToItems()
                }
            }
            tv.setOnKeyListener { _, code, ev ->
                rowKey(catList, holder.bindingAdapterPosition, code, ev, null) { goToItems() }
            }
        }
    }

    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_vod_tile, parent, false)
            val dp = parent.resources.displayMetrics.density
            // The tile width is the inner width divided by SPAN, minus 14 dp, and the poster
            // height is 3/2 of that. For example, 1200 px at density 1 gives 286, and then 429. A
            // parent not yet measured gives a negative width and leaves the height alone.
            val tileW = (parent.width - parent.paddingStart - parent.paddingEnd) / SPAN - (14 * dp).toInt()
            if (tileW > 0) v.findViewById<View>(R.id.posterBox).layoutParams.height = tileW * 3 / 2
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val it = items[position]
            val v = holder.itemView
            v.findViewById<TextView>(R.id.name).text = it.name
            v.findViewById<TextView>(R.id.rating).apply {
                text = "★ ${it.rating}"; visibility = if (it.rating.isNotEmpty()) View.VISIBLE else View.GONE
            }
            v.findViewById<View>(R.id.star).visibility =
                if (Favs.has(this@VodActivity, favType, it.id)) View.VISIBLE else View.GONE
            Images.load(it.poster, v.findViewById(R.id.poster), R.drawable.ic_movie)
            v.isActivated = position == selItem

            // Focus drives selection. The comparison avoids restarting the details timer for a
            // tile that is already selected.
            v.setOnFocusChangeListener { _, has -> if (has && holder.bindingAdapterPosition != selItem) setSelected(holder.bindingAdapterPosition) }
            v.setOnClickListener { open(holder.bindingAdapterPosition) }
            v.setOnLongClickListener { toggleFav(holder.bindingAdapterPosition); true }
            v.setOnKeyListener { _, code, ev -> gridKey(holder.bindingAdapterPosition, code, ev) }
        }
    }
    override fun onDestroy() {
        // Drops the pending category and details tasks so they cannot run after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SERIES = "series"
        const val ALL_ID = "__all"
        const val SEARCH_ID = "__search"
        /**
         * Used by the grid's layout manager, the tile sizing and the column arithmetic in gridKey.
         */
        const val SPAN = 4
    }
}
