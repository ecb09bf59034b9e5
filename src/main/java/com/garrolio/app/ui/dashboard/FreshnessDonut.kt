/*
 * Draws a donut chart of counts with the total centred inside over an ACTIFS caption; each draw
 * lays a light grey ring, then coloured arcs clockwise from the top, then the text.
 */
package com.garrolio.app.ui.dashboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.garrolio.app.ui.components.GeoUi
import kotlin.math.min

/**
 * counts and total are fixed at construction; total feeds only the centre text and content
 * description, never the arc proportions.
 */
class FreshnessDonut @JvmOverloads constructor(context: Context, private val counts: List<Int> = emptyList(), private val total: Int = 0) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    private val numberFont = GeoUi.font(context, true)
    private val labelFont = GeoUi.font(context)
    init { contentDescription = "$total beacons actifs" }
    override fun onDraw(canvas: Canvas) {
        val size = min(width, height) * 0.75f
        bounds.set((width - size) / 2f, (height - size) / 2f, (width + size) / 2f, (height + size) / 2f)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = size * 0.16f
        paint.color = Color.rgb(238, 241, 245); canvas.drawOval(bounds, paint)
        // Arcs are sized against the sum of counts, and coercing it to 1 lets an empty or all-zero
        // list draw no arcs instead of dividing by zero.
        val sum = counts.sum().coerceAtLeast(1); var start = -90f
        counts.forEachIndexed { index, value ->
            val sweep = 360f * value / sum; paint.color = colors[index]
            // Each arc is drawn 2 degrees short to leave a gap, while start still advances by the
            // full sweep: counts 3 and 1 give arcs of 268 and 88 degrees.
            canvas.drawArc(bounds, start, (sweep - 2f).coerceAtLeast(0f), false, paint); start += sweep
        }
        paint.style = Paint.Style.FILL; paint.color = Color.rgb(10, 19, 51); paint.textAlign = Paint.Align.CENTER
        paint.typeface = numberFont; paint.textSize = 25f * resources.displayMetrics.scaledDensity
        val numberWidth = paint.measureText(total.toString())
        val maxWidth = size * 0.58f
        // Scales the number down so its width fits within 58% of the ring diameter.
        if (numberWidth > maxWidth) paint.textSize *= maxWidth / numberWidth
        canvas.drawText(total.toString(), width / 2f, height / 2f + 3f * resources.displayMetrics.density, paint)
        paint.typeface = labelFont; paint.textSize = 11f * resources.displayMetrics.scaledDensity
        canvas.drawText("ACTIFS", width / 2f, height / 2f + 20f * resources.displayMetrics.density, paint)
    }
    /**
     * Arc colours are picked by the same index as counts.
     */
    companion object { val colors = listOf("#a6e22e", "#f6b73c", "#94a3b8", "#d7dce5").map { Color.parseColor(it) } }
}
