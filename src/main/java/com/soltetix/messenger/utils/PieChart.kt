/*
 * Draws a ring chart. addSlice appends a value and colour, recomputes the total and redraws.
 * onDraw walks the slices clockwise from the top, giving each a sweep in proportion to its share
 * of the total. Each slice fills the ring between the outer radius and the outer radius minus
 * strokeWidthDp.
 */
package com.soltetix.messenger.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import kotlin.math.min

class PieChart @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    val slices: MutableList<Slice> = mutableListOf()
    var total = 0f

    private val paint = Paint().apply { isAntiAlias = true }
    private val bounds = RectF()
    private val path = Path()

    /**
     * Sets the width of the pie chart border.
     */
    var strokeWidthDp: Int = 40
        set(value) {
            field = value
            invalidate()
        }

    fun addSlice(value: Float, color: Int) {
        slices.add(Slice(value, color))
        total = slices.map { it.value }.sum()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = measuredWidth / 2
        val cy = measuredHeight / 2
        // On Android canvases 0° points right and angles grow clockwise, so 270° is the top.
        var angle = 270f
        // The radius fits the smaller padded side; a 300×200 view with no padding gives 100.
        val radius = min(measuredWidth - paddingStart - paddingEnd,
                measuredHeight - paddingTop - paddingBottom) / 2f
        // Converts dp to pixels, so 40 dp at density 2 gives an 80 px ring.
        val strokeWidthPx = strokeWidthDp * context.resources.displayMetrics.density
        val innerRadius = radius - strokeWidthPx

        slices.forEach { slice ->
            val sweep = slice.value / total * 360
            path.reset()
            // Outer arc, then the inner arc drawn backwards to close the ring segment
            bounds.set(cx - radius, cy - radius, cx + radius, cy + radius)
            val spacingAngle = 0f
            if (sweep == 360f)
                path.addArc(bounds, angle + spacingAngle, sweep - spacingAngle)
            else
                path.arcTo(bounds, angle + spacingAngle, sweep - spacingAngle)
            bounds.set(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius)
            if (sweep == 360f)
                // The inner arc runs backwards from the end angle to the start, so both edges join
                // into one closed outline.
                path.addArc(bounds, angle + sweep - spacingAngle, -(sweep - spacingAngle))
            else
                path.arcTo(bounds, angle + sweep - spacingAngle, -(sweep - spacingAngle))
            path.close()

            paint.color = slice.color
            canvas.drawPath(path, paint)
            angle += sweep
        }
    }

    class Slice(val value: Float, val color: Int)
}
