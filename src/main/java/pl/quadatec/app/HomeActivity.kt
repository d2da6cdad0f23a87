/*
 * Builds the home screen: four tiles that open the live, movie, series and settings screens, a
 * horizontal carousel of fresh movies, a network quality line and a row of TV buttons. onCreate
 * wires the tiles and the carousel, fills the TV row, then starts loadFresh, measureNet and a
 * one-off Servers.refresh whose result is ignored. FreshAdapter reads the activity's fresh list
 * directly, so each reload replaces that list and notifies the adapter. Choosing another TV reruns
 * fillTvs, loadFresh and measureNet so all three reflect the new source. A carousel click goes
 * through play, which records the movie in Recent before offering to resume.
 */
package pl.quadatec.app

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/** Ekran główny: kafelki, rząd świeżych filmów, stan internetu i wybór TV. */
class HomeActivity : Activity() {

    private lateinit var prefs: Prefs
    /**
     * Replaced as a whole and never changed in place; after every assignment the adapter must be
     * notified, because it reads this list for its count and its items.
     */
    private var fresh: List<VodItem> = emptyList()
    private val adapter = FreshAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_home)

        // The series tile opens the same VodActivity as the movie tile, told apart only by
        // EXTRA_SERIES set to true.
        val tiles = listOf(
            R.id.tileLive to Intent(this, LiveActivity::class.java),
            R.id.tileVod to Intent(this, VodActivity::class.java),
            R.id.tileSeries to Intent(this, VodActivity::class.java).putExtra(VodActivity.EXTRA_SERIES, true),
            R.id.tileSettings to Intent(this, SettingsActivity::class.java))
        for ((id, target) in tiles) {
            val v = findViewById<View>(id)
            UiUtil.focusScale(v)
            // Each Intent is built once in onCreate and reused for every click on its tile.
            v.setOnClickListener { startActivity(target) }
        }

        val carousel = findViewById<RecyclerView>(R.id.carousel)
        carousel.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        carousel.adapter = adapter

        fillTvs()
        loadFresh()
        measureNet()
        // raz przy otwarciu: lista serwerów, nazwa źródła, klucz TMDB i promo z panelu (błędy pomijane, jak w ustawieniach)
        Bg.run({ Servers.refresh(prefs) }) { _ -> }
        // Gives the remote's D-pad a starting point on the Live tile.
        findViewById<View>(R.id.tileLive).requestFocus()
    }

    private fun loadFresh() {
        // The result handler returns early once the activity is finishing, so it never touches the
        // views of a closing screen.
        Bg.run({ Fresh.movies(this, prefs) }) { res ->
            if (isFinishing) return@run
            // A failed load and an empty result end the same way: an empty list, which hides both
            // the header and the carousel below.
            fresh = res.getOrNull().orEmpty()
            adapter.notifyDataSetChanged()
            val vis = if (fresh.isEmpty()) View.GONE else View.VISIBLE
            findViewById<View>(R.id.freshHeader).visibility = vis
            findViewById<View>(R.id.carousel).visibility = vis
        }
    }

    private fun measureNet() {
        val text = findViewById<TextView>(R.id.netText)
        text.text = "Sprawdzam internet…"
        Bg.run({ NetMeter.measure(prefs) }) { res ->
            if (isFinishing) return@run
            // A failed measurement falls back to level 0; the level is used as an index into
            // COLORS, LABELS and HINTS alike.
            val lvl = res.getOrNull()?.level ?: 0
            findViewById<View>(R.id.netDot).backgroundTintList = ColorStateList.valueOf(NetMeter.COLORS[lvl])
            // The hint goes on a second line only when NetMeter.weak reports the level as weak.
            text.text = NetMeter.LABELS[lvl] + if (NetMeter.weak(lvl)) "\n" + NetMeter.HINTS[lvl] else ""
        }
    }

    private fun fillTvs() {
        val row = findViewById<LinearLayout>(R.id.tvRow)
        // Needed because fillTvs runs again after every switch; without it the buttons would pile
        // up.
        row.removeAllViews()
        val tvs = Tvs.list(prefs)
        row.visibility = if (tvs.isEmpty()) View.GONE else View.VISIBLE
        for (tv in tvs) {
            val active = tv.id == prefs.activeTv
            row.addView(Button(this).apply {
                text = if (active) "✓ " + tv.name else tv.name
                UiUtil.focusScale(this)
                setOnClickListener {
                    // Checks prefs at click time rather than the captured flag, so clicking the TV
                    // that is already active does nothing.
                    if (tv.id == prefs.activeTv) return@setOnClickListener
                    Tvs.switchTo(this@HomeActivity, prefs, tv)
                    fillTvs()
                    loadFresh()
                    measureNet()
                }
            })
        }
    }

    /** Odtwarza film tak jak VodActivity: ostatnio oglądane, wznowienie, zewnętrzny albo wbudowany odtwarzacz. */
    private fun play(item: VodItem) {
        Recent.add(this, Favs.VOD, JSONObject()
            .put("id", item.id).put("name", item.name).put("poster", item.poster ?: "")
            .put("rating", item.rating).put("year", item.year).put("ext", item.ext)
            .put("plot", item.plot).put("genre", item.genre))
        // The same key is passed to PlayerActivity as "resume", so its saved position is read back
        // here; for example, id 42 gives "vod_42".
        val key = "vod_${item.id}"
        UiUtil.resumeOrStart(this, key) { start ->
            val url = Xtream(prefs).movieUrl(item.id, item.ext)
            // When Players.launch returns true, an external player has taken over and the built-in
            // one is not started.
            if (Players.launch(this, Players.VOD, url, item.name)) return@resumeOrStart
            startActivity(
                Intent(this, PlayerActivity::class.java)
                    .putExtra("url", url)
                    .putExtra("title", item.name)
                    .putExtra("sub", item.year)
                    .putExtra("resume", key)
                    .putExtra("start", start)
                    .putExtra("icon", R.drawable.ic_movie)
            )
        }
    }

    private inner class FreshAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = fresh.size
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_carousel, parent, false)
            UiUtil.focusScale(v)
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val it = fresh[position]
            val v = holder.itemView
            Images.load(it.poster, v.findViewById(R.id.cPoster), R.drawable.ic_movie)
            v.findViewById<TextView>(R.id.cTitle).text = it.name
            v.findViewById<TextView>(R.id.cMeta).text =
                listOfNotNull(it.year.ifEmpty { null }, it.rating.ifEmpty { null }?.let { r -> "★ $r" }).joinToString("   •   ")
            // Uses the holder's position at click time rather than the bound position; getOrNull
            // turns a missing position into a no-op.
            v.setOnClickListener { fresh.getOrNull(holder.bindingAdapterPosition)?.let(::play) }
        }
    }
}
