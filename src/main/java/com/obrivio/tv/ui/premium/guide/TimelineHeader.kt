/*
 * Draws a time ruler. For each slot step from windowStart up to the window end, it draws a tick
 * and an h:mm label at a horizontal position proportional to that time's offset in the window. It
 * then draws a vertical now line if the current time lies inside the window. setWindow replaces
 * the window and slot length and calls invalidate, so onDraw repaints with the new values.
 */
package com.obrivio.tv.ui.premium.guide

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import com.obrivio.tv.ui.premium.PremiumPalette
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Time ruler above the guide grid — a tick and time label per slot, plus a "now" line. */
class TimelineHeader @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var windowStart = 0L
    private var windowMs = 2L * 60 * 60 * 1000
    private var slotMs = 30L * 60 * 1000
    private val density = resources.displayMetrics.density
    private val fmt = SimpleDateFormat("h:mm", Locale.getDefault())
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = PremiumPalette.ink2; textSize = 12f * this@TimelineHeader.density
    }
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = PremiumPalette.stroke; strokeWidth = 1f * density
    }
    private val nowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = PremiumPalette.rec; strokeWidth = 2f * density
    }

    fun setWindow(startMs: Long, lenMs: Long, slotLenMs: Long = 30L * 60 * 1000) {
        windowStart = startMs; windowMs = lenMs; slotMs = slotLenMs
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        var t = windowStart
        while (t < windowStart + windowMs) {
            // Offset fraction times width: with a two-hour window and 30-minute slots, ticks land
            // at 0, 0.25, 0.5 and 0.75 of the width, and the end time gets no tick because the
            // loop test is strict.
            val x = ((t - windowStart).toFloat() / windowMs) * w
            canvas.drawLine(x, h * 0.35f, x, h, tickPaint)
            canvas.drawText(fmt.format(Date(t)), x + 8f * density, h * 0.62f, labelPaint)
            t += slotMs
        }
        val now = System.currentTimeMillis()
        if (now in windowStart..(windowStart + windowMs)) {
            val nx = ((now - windowStart).toFloat() / windowMs) * w
            canvas.drawLine(nx, 0f, nx, h, nowPaint)
        }
    }
}
