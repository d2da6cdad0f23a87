/*
 * Shows a channel's catch-up recordings in two D-pad-driven lists: days on the left (newest first)
 * and that day's programmes on the right. onCreate takes the channel from Store, builds the views
 * and calls load, which fetches the full EPG in the background, keeps entries inside the archive
 * window and groups them into days. Both adapters read the shared days list and the selDay index,
 * and selectDay is the one place that changes selDay and refreshes both lists. Pressing a
 * programme starts PlayerActivity with the archive URL from Xtream.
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Archiwum: lewa kolumna = dni (najnowszy u góry), prawa = programy z EPG.
 * EPG filtrujemy do okna archiwum kanału.
 */
class ArchiveActivity : Activity() {

    private lateinit var channel: Channel
    private lateinit var api: Xtream
    /**
     * Filled only by load's callback; each Day's items are sorted newest first.
     */
    private var days: List<Day> = emptyList()
    /**
     * Index into days of the day whose programmes are shown; both adapters read it.
     */
    private var selDay = 0

    private lateinit var dayList: RecyclerView
    private lateinit var progList: RecyclerView
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no channel handed over through Store there is nothing to show, so the activity
        // closes at once.
        channel = Store.archiveChannel ?: run { finish(); return }
        api = Xtream(Prefs(this))
        setContentView(R.layout.activity_archive)

        findViewById<TextView>(R.id.channel).text = channel.name
        findViewById<TextView>(R.id.days).text =
            if (channel.archiveDays > 0) "Nagrania z ostatnich ${channel.archiveDays} dni" else ""
        Images.load(channel.logo, findViewById(R.id.logo), R.drawable.logo_placeholder)

        dayList = findViewById(R.id.dayList)
        progList = findViewById(R.id.progList)
        status = findViewById(R.id.status)
        dayList.layoutManager = LinearLayoutManager(this)
        progList.layoutManager = LinearLayoutManager(this)
        dayList.itemAnimator = null
        progList.itemAnimator = null
        dayList.adapter = dayAdapter
        progList.adapter = progAdapter

        load()
    }

    private fun load() {
        Bg.run({ api.fullEpg(channel.id) }) { res ->
            val now = System.currentTimeMillis() / 1000
            // An archiveDays of 0 means no window, so every already-started entry is kept; with 3
            // days and now = 1,000,000 the window starts at 1,000,000 − 259,200 = 740,800.
            val from = if (channel.archiveDays > 0) now - channel.archiveDays * 86400L else 0L
            val all = res.getOrNull() ?: emptyList()
            // Z okna archiwum; jeśli źródło nie oznacza archiwum flagami,
            // i tak puszczamy wszystko co leży w oknie (po już-emitowanych).
            var items = all.filter { it.start >= from && it.start <= now }
            val marked = items.any { it.hasArchive }
            // Once the source marks any entry, unmarked ones are dropped unless they are still on
            // air (end > now).
            if (marked) items = items.filter { it.hasArchive || it.end > now }
            // Błąd pobierania odróżniamy od pustego archiwum.
            val err = res.isFailure && all.isEmpty()

            // The yyyyMMdd keys have a fixed width, so the descending string sort below is also
            // newest-date-first.
            val dayFmt = SimpleDateFormat("yyyyMMdd", pl)
            val today = dayFmt.format(Date())
            val yesterday = dayFmt.format(Date(System.currentTimeMillis() - 86_400_000))
            val labelFmt = SimpleDateFormat("EEEE, d MMMM", pl)

            days = items.groupBy { dayFmt.format(Date(it.start * 1000)) }
                .toSortedMap(compareByDescending { it })
                .map { (key, list) ->
                    val label = when (key) {
                        today -> "Dziś"
                        yesterday -> "Wczoraj"
                        else -> labelFmt.format(Date(list.first().start * 1000))
                            .replaceFirstChar { it.uppercase(Locale.ROOT) }
                    }
                    // Keeps the first entry's formatted label; items inside a day also go newest
                    // first.
                    Day(key, label, list.sortedByDescending { it.start })
                }

            if (days.isEmpty()) {
                status.text = if (err)
                    "Nie udało się pobrać archiwum.\nSprawdź internet i spróbuj ponownie."
                else
                    "Brak nagrań w archiwum tego kanału"
                // The status text stays visible and the lists stay empty; no day is selected.
                return@run
            }
            status.visibility = View.GONE
            dayAdapter.notifyDataSetChanged()
            selectDay(0)
            // Posted so the focus request runs after the list has laid out its rows.
            dayList.post { dayList.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
        }
    }

    private fun selectDay(pos: Int) {
        // Out-of-range positions (for example RecyclerView.NO_POSITION, which is -1) are ignored.
        if (pos !in days.indices) return
        val old = selDay
        selDay = pos
        // Both the old and new rows are rebound so only one day shows as activated.
        dayAdapter.notifyItemChanged(old)
        dayAdapter.notifyItemChanged(pos)
        findViewById<TextView>(R.id.progHeader).text =
            "${days[pos].label}  (${days[pos].items.size})"
        // The programme adapter reads selDay directly, so a full rebind swaps in the new day's
        // list.
        progAdapter.notifyDataSetChanged()
        progList.scrollToPosition(0)
    }

    private fun play(p: Program) {
        val now = System.currentTimeMillis() / 1000
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("url", api.archiveUrl(channel.id, p))
                .putExtra("title", p.title)
                .putExtra("sub", buildString {
                    append(channel.name).append("   •   ")
                    append(days.getOrNull(selDay)?.label ?: "")
                    append("  ").append(p.timeRange())
                    // A programme still on air is played from its start, and the subtitle says so.
                    if (p.end > now) append("   •   od początku")
                })
        )
    }

    private val dayAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
            ) {}

        override fun getItemCount() = days.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val tv = holder.itemView as TextView
            tv.text = days[position].label
            tv.isActivated = position == selDay
            // Moving focus onto a day selects it, so stepping through days with the D-pad changes
            // the programme list without a click.
            tv.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus && holder.bindingAdapterPosition != selDay)
                    selectDay(holder.bindingAdapterPosition)
            }
            tv.setOnClickListener {
                selectDay(holder.bindingAdapterPosition)
                // A click also selects the day and sends focus to its first programme.
                focusFirstProgram()
            }
            tv.setOnKeyListener { _, kc, ev ->
                edgeKey(dayList, holder.bindingAdapterPosition, kc, ev, right = ::focusFirstProgram)
            }
        }
    }

    private fun focusFirstProgram() {
        val items = days.getOrNull(selDay)?.items ?: return
        if (items.isNotEmpty())
            // Posted so the request runs after the rebind done by selectDay has laid out the rows.
            progList.post { progList.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
    }

    private val progAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_program, parent, false)
            ) {}

        // Reports 0 before load finishes or when there are no days.
        override fun getItemCount() = days.getOrNull(selDay)?.items?.size ?: 0

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Captures the selected day's list at bind time; the click handler indexes into this
            // same list.
            val items = days[selDay].items
            val p = items[position]
            val now = System.currentTimeMillis() / 1000
            holder.itemView.apply {
                findViewById<TextView>(R.id.time).text = p.timeRange()
                findViewById<TextView>(R.id.title).text = p.title
                // end > now marks a programme still being broadcast.
                findViewById<TextView>(R.id.tag).text = if (p.end > now) "TERAZ • od początku" else "▶"
                onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) this@ArchiveActivity.findViewById<TextView>(R.id.desc).text = p.desc
                }
                setOnClickListener { play(items[holder.bindingAdapterPosition]) }
                setOnKeyListener { _, kc, ev ->
                    edgeKey(progList, holder.bindingAdapterPosition, kc, ev,
                        left = { dayList.findViewHolderForAdapterPosition(selDay)?.itemView?.requestFocus() })
                }
            }
        }
    }

    private fun edgeKey(
        list: RecyclerView, pos: Int, code: Int, e: KeyEvent,
        left: (() -> Unit)? = null, right: (() -> Unit)? = null
    ): Boolean {
        // Only key-down is handled; key-up and repeats of other keys fall through to default
        // handling.
        if (e.action != KeyEvent.ACTION_DOWN) return false
        when (code) {
            // Up and down move focus by one row through FocusUtil, starting from the row's current
            // position.
            KeyEvent.KEYCODE_DPAD_UP -> FocusUtil.move(list, pos, -1)
            KeyEvent.KEYCODE_DPAD_DOWN -> FocusUtil.move(list, pos, +1)
            KeyEvent.KEYCODE_DPAD_LEFT -> left?.invoke()
            // All four arrows are consumed even with no callback, so focus never leaves a list in
            // a direction the screen does not handle; other keys such as OK return false and reach
            // the click listener.
            KeyEvent.KEYCODE_DPAD_RIGHT -> right?.invoke()
            else -> return false
        }
        return true
    }

    /**
     * key is the yyyyMMdd grouping key; label is the text shown in the day column and programme
     * header.
     */
    private data class Day(val key: String, val label: String, val items: List<Program>)

    /**
     * Property initializers run at construction, before onCreate, so this locale is ready when
     * load's callback formats dates.
     */
    private val pl = Locale("pl", "PL")
}
