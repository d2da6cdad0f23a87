package pl.quadatec.app

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Wspolna nawigacja pilotem na siatce/liscie: przejscie o delta pozycji,
 *  ostrozne przewijanie na fokusie. */
object FocusUtil {
    fun move(rv: RecyclerView, pos: Int, delta: Int) = focus(rv, pos + delta)

    fun focus(rv: RecyclerView, target: Int) {
        // No adapter, an out-of-range target or a layout manager that is not linear makes this a
        // no-op.
        val count = rv.adapter?.itemCount ?: return
        if (target < 0 || target >= count) return
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        val vh = rv.findViewHolderForAdapterPosition(target)
        if (vh != null) {
            vh.itemView.requestFocus()
            // juz w calosci widoczny? wtedy bez przewijania do pozycji
            val visible = target in (lm.findFirstCompletelyVisibleItemPosition()..lm.findLastCompletelyVisibleItemPosition())
            if (!visible) rv.smoothScrollToPosition(target)
            else if (lm is GridLayoutManager) {
                // siatka: przesun tylko o wlasna pozycje, zeby wiersz sie nie ucial przy krawedzi
                val v = vh.itemView
                val bottomPad = rv.paddingBottom
                // Row below the padded bottom edge: scroll just enough to show it plus 8px margin,
                // e.g. bottom 1000, height 980, pad 20 scrolls by 48.
                if (v.bottom > rv.height - bottomPad) rv.smoothScrollBy(0, v.bottom - rv.height + bottomPad + 8)
                else if (v.top < rv.paddingTop) rv.smoothScrollBy(0, v.top - rv.paddingTop - 8)
            }
        } else {
            // Target has no view yet; jump there and request focus on the next frame, after layout
            // has bound its holder.
            lm.scrollToPosition(target)
            rv.post { rv.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus() }
        }
    }
}
