/*
 * Draws a 240° arc gauge with a coloured fill, a needle on a hub, the formatted value with its
 * unit, and a caption. setValue clamps the destination into 0..max and either jumps to it or
 * starts the anim runnable, which eases `shown` toward `target` frame by frame and invalidates
 * each time. onDraw reads only `shown`, so the fill, the needle and the number move together.
 * colorFor picks a colour band from the filled fraction, and all geometry is recomputed from the
 * view size on every draw.
 */
package pl.quadatec.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/**
 * Analogowy miernik wartości (łuk z igłą).
 */
class Gauge @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    /**
     * setValue clamps to this, and onDraw draws the fraction shown / max.
     */
    var max = 100f            // skala 0..max
    /**
     * Spliced into the format string, so 2 turns 12.345 into "12.35".
     */
    var decimals = 0
    var unit = "Mb/s"
    var caption = "Pobieranie"
    var moreIsBetter = true   // false = mniej=lepiej: zielony nisko, czerwony wysoko
    /**
     * target is where the animation heads; shown is the value actually drawn.
     */
    private var target = 0f
    private var shown = 0f
    private val startAngle = 150f
    /**
     * The arc starts at 150° and sweeps 240° to 390° (that is, 30°). This leaves a 120° gap centred
     * at the bottom.
     */
    private val sweep = 240f
    private val density = resources.displayMetrics.density

    private val arcBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; color = 0xFF223129.toInt() }
    private val arcFg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val needle = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val hub = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = 0xFF0B140F.toInt() }
    private val hubRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val big = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true; color = 0xFFF2F7F4.toInt() }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = 0xFF8FA59A.toInt() }
    private val cap = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = 0xFF8FA59A.toInt() }

    /**
     * Removing the pending runnable first keeps a single animation loop running, even when values
     * arrive faster than it settles.
     */
    fun setValue(v: Float, animate: Boolean = true) {
        target = v.coerceIn(0f, max)
        removeCallbacks(anim)
        if (animate) post(anim) else { shown = target; invalidate() }
    }

    private val anim = object : Runnable {
        override fun run() {
            // Each frame closes 18% of the remaining gap. From 0 toward 100, shown goes 18, then
            // 32.76, and so on.
            shown += (target - shown) * 0.18f
            // Within max/400 of the target (0.25 when max is 100) the value snaps and the loop
            // stops reposting.
            if (Math.abs(target - shown) < max / 400f) shown = target else postDelayed(this, 16)
            invalidate()
        }
    }

    /**
     * Five bands on f: below 0.10, below 0.20, below 0.50, below 0.999, and full. With
     * moreIsBetter false, frac 0.3 becomes f 0.7, which falls in the fourth band.
     */
    private fun colorFor(frac: Float): Int {
        val f = if (moreIsBetter) frac else (1f - frac)
        return when {
            f < 0.10f -> 0xFFFF4D4D.toInt()
            f < 0.20f -> 0xFFFF8A2A.toInt()
            f < 0.50f -> 0xFFFFD83D.toInt()
            f < 0.999f -> 0xFFA6F56B.toInt()
            else -> 0xFF3DFF9A.toInt()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val d = density
        val stroke = 12f * d
        val w = width.toFloat(); val h = height.toFloat()
        val size = minOf(w, h)
        val cx = w / 2f
        // Keeps the stroke and a 4 dp margin inside the view. At density 2 and size 400, stroke is
        // 24 and r = 200 - (12 + 8) = 180.
        val r = size / 2f - (stroke / 2f + 4f * d)
        // Moves the centre down by 0.18 r, because the 120° gap sits at the bottom.
        val cy = h / 2f + r * 0.18f
        val rect = RectF(cx - r, cy - r, cx + r, cy + r)

        arcBg.strokeWidth = stroke; arcFg.strokeWidth = stroke
        canvas.drawArc(rect, startAngle, sweep, false, arcBg)
        val frac = (shown / max).coerceIn(0f, 1f)
        arcFg.color = colorFor(frac)
        canvas.drawArc(rect, startAngle, sweep * frac, false, arcFg)

        // igła
        val ang = Math.toRadians((startAngle + sweep * frac).toDouble())
        val needleLen = r - stroke
        val nx = cx + needleLen * cos(ang).toFloat()
        val ny = cy + needleLen * sin(ang).toFloat()
        needle.color = colorFor(frac)
        needle.strokeWidth = 4f * d; needle.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(cx, cy, nx, ny, needle)
        hubRing.color = colorFor(frac); hubRing.strokeWidth = 3f * d
        // The filled hub covers the needle's base, and the ring is drawn over it.
        canvas.drawCircle(cx, cy, 9f * d, hub); canvas.drawCircle(cx, cy, 9f * d, hubRing)

        // tekst: wartość + jednostka nad osią igły, etykieta pod nią
        big.textSize = size * 0.20f
        // Shows a dash only while both values are zero. Locale.US keeps a dot as the decimal
        // separator.
        val txt = if (shown <= 0f && target <= 0f) "—"
                  else "%.${decimals}f".format(Locale.US, shown)
        val ty = cy - r * 0.18f
        canvas.drawText(txt, cx, ty, big)
        small.textSize = size * 0.085f
        canvas.drawText(unit, cx, ty + size * 0.11f, small)
        cap.textSize = size * 0.088f
        canvas.drawText(caption, cx, cy + r * 0.42f, cap)
    }
}
