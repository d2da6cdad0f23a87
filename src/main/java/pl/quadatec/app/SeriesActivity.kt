/*
 * Shows one series taken from Store.series: header text and poster come from that item, while
 * seasons, episodes and cast come from api.seriesInfo in load. Both lists share the seasons list
 * and the selSeason index. The episode adapter reads its rows from seasons[selSeason], so every
 * change of selSeason is followed by epAdapter.notifyDataSetChanged inside selectSeason. Focusing
 * a season selects it. OK or right on a season moves focus to the first episode, and left on an
 * episode returns to the selected season row. Focusing an episode previews it, and clicking it
 * plays it through UiUtil.resumeOrStart.
 */
package pl.quadatec.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Szczegóły serialu: lista sezonów i lista odcinków wybranego sezonu.
 */
class SeriesActivity : Activity() {
    private lateinit var api: Xtream
    private lateinit var series: VodItem
    private lateinit var seasonList: RecyclerView
    private lateinit var epList: RecyclerView
    private lateinit var status: TextView

    /**
     * Pairs of season number and that season's episodes. While this is empty, both adapters report
     * zero rows.
     */
    private var seasons: List<Pair<Int, List<Episode>>> = emptyList()
    /**
     * Index into seasons, not the season number. Starting at 0 keeps epAdapter's getOrNull lookup
     * valid when seasons is empty.
     */
    private var selSeason = 0
    /**
     * Makes Cast.fill run at most once per activity instance.
     */
    private var castShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a series the activity finishes and returns before setContentView, so none of the
        // lateinit fields are initialised.
        series = Store.series ?: run { finish(); return }
        api = Xtream(Prefs(this))
        setContentView(R.layout.activity_series)

        findViewById<TextView>(R.id.sName).text = series.name
        // Empty fields are dropped and a rating gets a star. For example year "2019", rating ""
        // and genre "Drama" give "2019   •   Drama".
        val meta = listOfNotNull(
            series.year.ifEmpty { null },
            series.rating.ifEmpty { null }?.let { "★ $it" },
            series.genre.ifEmpty { null }
        ).joinToString("   •   ")
        findViewById<TextView>(R.id.sMeta).text = meta
        findViewById<TextView>(R.id.sPlot).text = series.plot
        Images.load(series.poster, findViewById(R.id.cover), R.drawable.logo_placeholder)

        seasonList = findViewById(R.id.seasonList)
        epList = findViewById(R.id.epList)
        status = findViewById(R.id.status)
        seasonList.layoutManager = LinearLayoutManager(this)
        epList.layoutManager = LinearLayoutManager(this)
        // With animators cleared, notifyItemChanged and notifyDataSetChanged rebind rows in place
        // without change animations.
        seasonList.itemAnimator = null
        epList.itemAnimator = null
        seasonList.adapter = seasonAdapter
        epList.adapter = epAdapter
        load()
    }

    override fun onResume() {
        super.onResume()
        // Rebinding reads Positions again, so episode badges show positions saved while a player
        // was open.
        if (seasons.isNotEmpty()) epAdapter.notifyDataSetChanged()   // odznaki ⟲
    }

    private fun load() {
        Bg.run({ api.seriesInfo(series.id) }) { result ->
            val data = result.getOrNull()
            // A failed call and a missing season list both end as an empty list.
            seasons = data?.seasons ?: emptyList()
            if (data != null && !castShown) {
                castShown = true
                Cast.fill(this, findViewById(R.id.cast), findViewById(R.id.castHeader),
                    data.cast, 6, series.name, series.year, true)
            }
            if (seasons.isEmpty()) {
                // A null result means the fetch failed, while a non-null result with no seasons
                // means the series has no episodes. In both cases the status view stays visible.
                status.text = if (result.getOrNull() == null) {
                    "Nie udało się pobrać odcinków.\nSprawdź internet i spróbuj ponownie."
                } else "Brak odcinków tego serialu"
                return@run
            }
            status.visibility = View.GONE
            seasonAdapter.notifyDataSetChanged()
            // Here selSeason is already 0, so selectSeason notifies the same row twice before it
            // fills the episode list.
            selectSeason(0)
            // Domyślny focus zawsze na liście sezonów — od niej zaczyna się nawigacja.
            seasonList.post {
                // Posting waits until the list has laid out, because before layout there is no
                // holder for position 0 and the lookup returns null.
                seasonList.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
        }
    }

    private fun selectSeason(pos: Int) {
        // Rejects stale positions such as RecyclerView.NO_POSITION (-1), which
        // bindingAdapterPosition returns for a holder that is no longer bound.
        if (pos < 0 || pos >= seasons.size) return
        val prev = selSeason
        selSeason = pos
        // Both the old and the new row are rebound so the activated highlight moves.
        seasonAdapter.notifyItemChanged(prev)
        seasonAdapter.notifyItemChanged(pos)
        findViewById<TextView>(R.id.epHeader).text =
            "Sezon ${seasons[pos].first}  (${seasons[pos].second.size})"
        epAdapter.notifyDataSetChanged()
        epList.scrollToPosition(0)
        // Podgląd pierwszego odcinka sezonu.
        seasons[pos].second.firstOrNull()?.let { showEpisode(it) }
    }

    /** Pokazuje szczegóły odcinka pod kursorem. */
    private fun showEpisode(e: Episode) {
        Images.load(e.image ?: series.poster, findViewById(R.id.epThumb), R.drawable.logo_placeholder)
        // code pads to two digits, so season 1 episode 3 gives "S01E03". An empty title falls back
        // to the series name.
        findViewById<TextView>(R.id.epTitle).text = "${code(e)}   ${e.title.ifEmpty { series.name }}"
        findViewById<TextView>(R.id.epMeta).text = listOfNotNull(
            e.duration.ifEmpty { null },
            e.rating.ifEmpty { null }?.let { "★ $it" }
        ).joinToString("   •   ")
        findViewById<TextView>(R.id.desc).text = e.plot.ifEmpty { series.plot.ifEmpty { "Brak opisu odcinka" } }
    }

    /** Przenosi focus na pierwszy odcinek wybranego sezonu. */
    private fun focusFirstEpisode() {
        val eps = seasons.getOrNull(selSeason)?.second ?: return
        if (eps.isEmpty()) return
        // Posting lets epList lay out the newly selected season's rows first.
        epList.post { epList.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
    }

    // ----- Sezony -----
    private val seasonAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = seasons.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(p.context).inflate(R.layout.item_category, p, false)
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val tv = h.itemView as TextView
            tv.text = "Sezon ${seasons[pos].first}   (${seasons[pos].second.size})"
            // The activated state marks the selected season.
            tv.isActivated = pos == selSeason

            // Sezon zmienia się tylko wtedy, gdy focus trafia na inny niż wybrany.
            tv.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus && h.bindingAdapterPosition != selSeason) selectSeason(h.bindingAdapterPosition)
            }
            // OK: wybierz sezon i przejdź na listę odcinków.
            tv.setOnClickListener { selectSeason(h.bindingAdapterPosition); focusFirstEpisode() }
            // Left is consumed but does nothing, which keeps focus on the season list. Right jumps
            // to the episodes.
            tv.setOnKeyListener { _, code, e -> edgeKey(seasonList, h.bindingAdapterPosition, code, e, left = null, right = { focusFirstEpisode() }) }
        }
    }

    // ----- Odcinki wybranego sezonu -----
    private val epAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // Returns zero while seasons is empty or selSeason is out of range.
        override fun getItemCount() = seasons.getOrNull(selSeason)?.second?.size ?: 0
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(p.context).inflate(R.layout.item_program, p, false)
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            // Lista czytana przy bindowaniu — po zmianie sezonu adapter zawsze
            // przeładowuje się przez notifyDataSetChanged.
            val eps = seasons[selSeason].second
            val e = eps[pos]
            val v = h.itemView
            v.findViewById<TextView>(R.id.time).text = "Odc. ${e.num}"
            v.findViewById<TextView>(R.id.title).text =
                e.title.ifEmpty { code(e) }
            // seen is read as milliseconds. At 60000 or more the tag shows the resume badge, for
            // example 90000 gives "⟲ " followed by UiUtil.time(90000). Below that the tag shows
            // the duration.
            val seen = Positions.get(this@SeriesActivity, key(e))
            v.findViewById<TextView>(R.id.tag).text =
                if (seen >= 60_000) "⟲ ${UiUtil.time(seen)}" else e.duration

            v.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) showEpisode(e) }
            // The list captured at bind time is indexed by the holder's current position.
            v.setOnClickListener { play(eps[h.bindingAdapterPosition]) }
            v.setOnKeyListener { _, code, ev ->
                edgeKey(epList, h.bindingAdapterPosition, code, ev,
                    left = { seasonList.findViewHolderForAdapterPosition(selSeason)?.itemView?.requestFocus() },
                    right = null)
            }
        }
    }

    /**
     * The same key feeds Positions.get, UiUtil.resumeOrStart and the PlayerActivity "resume"
     * extra.
     */
    private fun key(e: Episode) = "ep_${e.id}"
    private fun code(e: Episode) = "S%02dE%02d".format(e.season, e.num)

    private fun play(e: Episode) {
        UiUtil.resumeOrStart(this, key(e)) { startMs ->
            val url = api.episodeUrl(e.id, e.ext)
            val title = "${series.name} ${code(e)}"
            // When Players.launch returns true, nothing more is done. Otherwise the built-in
            // PlayerActivity is started with the resume position.
            if (Players.launch(this, Players.SERIES, url, title)) return@resumeOrStart
            startActivity(
                Intent(this, PlayerActivity::class.java)
                    .putExtra("url", api.episodeUrl(e.id, e.ext))
                    .putExtra("title", series.name)
                    .putExtra("sub", "${code(e)}   •   ${e.title}")
                    .putExtra("resume", key(e))
                    .putExtra("start", startMs)
                    .putExtra("icon", R.drawable.ic_series)
            )
        }
    }

    /** Obsługa pilota na brzegach listy. */
    private fun edgeKey(
        list: RecyclerView, pos: Int, code: Int, e: KeyEvent,
        left: (() -> Unit)?, right: (() -> Unit)?
    ): Boolean {
        // Key-up and other actions return false, so only key-down presses are handled here.
        if (e.action != KeyEvent.ACTION_DOWN) return false
        return when (code) {
            // Up and down move focus through FocusUtil.move by one row. All four D-pad keys return
            // true even when the side callback is null, so the default focus search never handles
            // them.
            KeyEvent.KEYCODE_DPAD_DOWN -> { FocusUtil.move(list, pos, 1); true }
            KeyEvent.KEYCODE_DPAD_UP -> { FocusUtil.move(list, pos, -1); true }
            KeyEvent.KEYCODE_DPAD_LEFT -> { left?.invoke(); true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { right?.invoke(); true }
            else -> false
        }
    }
}
