/*
 * Draws the time ruler above a guide grid. It fills the background, then puts a tick and an
 * "h:mma" label at each 30-minute boundary from startTimeMs to the right edge, and draws a
 * vertical line at the current time. Callers set startTimeMs and pxPerMin. Setting them does not
 * trigger a redraw by itself, so a caller needs a redraw after changing them.
 */
package com.obrivio.tv.guide

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.util.Calendar

class GuideTimeHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    // ── Public state ─────────────────────────────────────────────────────────

    var startTimeMs: Long = 0L
    /**
     * Pixels per minute of guide time; a boundary is drawn at (boundary - startTimeMs) in minutes
     * times this value.
     */
    var pxPerMin: Float = 0f

    // ── Paint objects ─────────────────────────────────────────────────────────

    private val bgPaint = Paint().apply {
        color = 0xFF0C0C1F.toInt()
        style = Paint.Style.FILL
    }

    private val tickPaint = Paint().apply {
        color = 0xFF3A3A55.toInt()
        strokeWidth = resources.displayMetrics.density * 1.5f
    }

    private val nowTickPaint = Paint().apply {
        color = 0xFFFF6B35.toInt()
        strokeWidth = resources.displayMetrics.density * 2f
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFAAAAAA.toInt()
        textSize = resources.displayMetrics.density * 11f
    }

    private val nowTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFF6B35.toInt()
        textSize = resources.displayMetrics.density * 11f
        isFakeBoldText = true
    }

    // ── Drawing ───────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until both fields are set, which also avoids dividing by zero when
        // computing endTimeMs.
        if (pxPerMin <= 0f || startTimeMs == 0L) return

        // Background fill
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        val density = resources.displayMetrics.density
        val tickH = height * 0.55f   // tick top
        val labelY = height * 0.45f  // label baseline

        val nowMs = System.currentTimeMillis()

        // Compute end time of visible range (right edge of this view)
        val endTimeMs = startTimeMs + (width / pxPerMin * 60_000f).toLong()

        // Find the first 30-min boundary at or before startTimeMs
        val firstBoundary = startTimeMs - (startTimeMs % (30L * 60L * 1000L))

        // Iterate 30-min boundaries
        var boundary = firstBoundary
        // Boundaries are multiples of 30 minutes since the epoch, starting at or just before
        // startTimeMs, so the first one may lie left of the view.
        while (boundary <= endTimeMs) {
            // For example, a boundary 30 minutes after startTimeMs with pxPerMin 4 gives x = 120.
            val xStart = ((boundary - startTimeMs) / 60_000f) * pxPerMin

            // Draw tick
            if (xStart >= -1f) {  // slight tolerance at the left edge
                // Boundaries are 30 minutes apart, so at most one lies strictly within 15 minutes
                // of now and is highlighted.
                val isNowBucket = Math.abs(boundary - nowMs) < 15L * 60L * 1000L
                val tp = if (isNowBucket) nowTickPaint else tickPaint
                canvas.drawLine(xStart, tickH, xStart, height.toFloat(), tp)

                // Draw label
                val label = formatTime(boundary)
                val labelPaint = if (isNowBucket) nowTextPaint else textPaint
                canvas.drawText(label, xStart + 4f * density, labelY, labelPaint)
            }

            boundary += 30L * 60L * 1000L
        }

        // Now-line (when now falls within this view)
        val nowX = ((nowMs - startTimeMs) / 60_000f) * pxPerMin
        // The now-line is skipped when the current time falls outside the visible span.
        if (nowX in 0f..width.toFloat()) {
            canvas.drawLine(nowX, 0f, nowX, height.toFloat(), nowTickPaint)
        }
    }

    /** Format epoch ms as "h:mma" lowercase, e.g. "9:30a", "12:45p". */
    private fun formatTime(ms: Long): String {
        val cal = Calendar.getInstance()
        cal.timeInMillis = ms
        // HOUR runs 0–11, so noon and midnight read 0 and are shown as 12, e.g. 12:45 pm gives
        // "12:45p".
        var hour = cal.get(Calendar.HOUR)
        if (hour == 0) hour = 12
        val minute = cal.get(Calendar.MINUTE)
        val ampm = if (cal.get(Calendar.AM_PM) == Calendar.AM) "a" else "p"
        return String.format("%d:%02d%s", hour, minute, ampm)
    }
}
