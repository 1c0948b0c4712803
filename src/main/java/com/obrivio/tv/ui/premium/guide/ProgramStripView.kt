package com.obrivio.tv.ui.premium.guide

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import com.obrivio.tv.guide.TvGuideEpgManager
import com.obrivio.tv.ui.premium.PremiumPalette

/**
 * One channel's programme strip: blocks positioned by time within a window, with title labels,
 * record/auto-tune dots, a D-pad selectable block and a now-line from the live clock.
 */
class ProgramStripView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    data class Block(
        val title: String,
        val startMs: Long,
        val endMs: Long,
        val record: Boolean,
        val autoTune: Boolean,
    ) {
        /** Cached ellipsized title + the width it was cut for, so onDraw doesn't re-measure every frame. */
        var label: String? = null
        var labelWidth: Float = -1f
    }

    private val density = resources.displayMetrics.density
    private val blockPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val nowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = PremiumPalette.gold; strokeWidth = 1.5f * density
    }
    private val selPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = PremiumPalette.gold
        strokeWidth = 2.0f * density
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = PremiumPalette.ink; textSize = 15.5f * this@ProgramStripView.density
    }
    private val subPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = PremiumPalette.ink3; textSize = 12.5f * this@ProgramStripView.density
    }
    private val rect = RectF()

    private var blocks: List<Block> = emptyList()
    private var windowStart = 0L
    private var windowMs = 2 * 60 * 60 * 1000L  // 2h unless told otherwise
    private var noData = false

    /** Index of the selected programme block, or -1 when none is selected; reset on every new dataset. */
    var selectedIndex = -1
        private set

    private val fx get() = PremiumPalette.fx(context)

    /** Full reload — replaces the blocks with the programmes overlapping the window. */
    fun setData(
        programs: List<TvGuideEpgManager.GuideProgram>,
        markFor: (TvGuideEpgManager.GuideProgram) -> Pair<Boolean, Boolean>,
        windowStartMs: Long,
        windowLenMs: Long,
    ) {
        windowStart = windowStartMs
        // Kept at one or more so xFor never divides by zero.
        windowMs = windowLenMs.coerceAtLeast(1L)
        // Keeps programmes that overlap the window at all. With a 10:00–12:00 window, 09:30–10:30
        // is kept but one ending exactly at 10:00 is dropped.
        blocks = programs
            .filter { it.endMs > windowStart && it.startMs < windowStart + windowMs }
            .map {
                val (rec, tune) = markFor(it)
                Block(it.title, it.startMs, it.endMs, rec, tune)
            }
        noData = blocks.isEmpty()
        // Indices into the previous list mean nothing for the new one.
        selectedIndex = -1
        invalidate()
    }

    /** X coordinate for a ms timestamp, clamped to the view's width. */
    private fun xFor(ms: Long): Float =
        ((ms - windowStart).toFloat() / windowMs * width).coerceIn(0f, width.toFloat())

    /** Index of the block that covers the current wall-clock time (0 if none does), or -1 when there are no blocks. */
    private fun indexOfNow(): Int {
        if (blocks.isEmpty()) return -1
        val now = System.currentTimeMillis()
        // The end is exclusive, so a programme ending at now is not matched. If no block covers
        // now, index 0 is used.
        return blocks.indexOfFirst { now in it.startMs until it.endMs }.takeIf { it >= 0 } ?: 0
    }

    /** Move the D-pad selection: delta=-1 left, delta=1 right. Returns true if a move happened. */
    fun moveSelection(delta: Int): Boolean {
        if (blocks.isEmpty()) return false
        // With no valid selection, the move is relative to the block covering now. If now falls in
        // block 2, delta=1 selects block 3, not block 2.
        val base = if (selectedIndex < 0 || selectedIndex >= blocks.size) {
            indexOfNow()
        } else selectedIndex
        val next = base + delta
        // There is no wrap-around. At either end the selection stays unchanged and false is
        // returned.
        if (next < 0 || next >= blocks.size) return false
        selectedIndex = next
        invalidate()
        return true
    }

    /** Clear the selection. */
    fun clearSelection() {
        if (selectedIndex != -1) { selectedIndex = -1; invalidate() }
    }

    /** The start timestamp of the selected block, or null when nothing is selected. */
    fun selectedStartMs(): Long? = blocks.getOrNull(selectedIndex)?.startMs

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val pad = 4f * density
        val r = if (fx.lite) 4f * density else 8f * density
        if (noData) {
            canvas.drawText("No guide data", pad + 6f * density, h / 2f + 5f * density, subPaint)
            drawNowLine(canvas, h)
            return
        }
        blocks.forEachIndexed { index, b ->
            val left = xFor(b.startMs) + pad
            val right = xFor(b.endMs) - pad
            // After clamping, a block fully outside the window or narrower than twice the pad has
            // no width left and is skipped.
            if (right <= left) return@forEachIndexed
            rect.set(left, pad, right, h - pad)
            val selected = index == selectedIndex
            blockPaint.color = if (selected) PremiumPalette.goldWash else PremiumPalette.navy3
            canvas.drawRoundRect(rect, r, r, blockPaint)
            // gold focus ring on the selected block
            if (selected) canvas.drawRoundRect(rect, r, r, selPaint)
            var x = left + 10f * density
            val maxW = right - x - 10f * density
            // The title and dots are only drawn when more than 20dp of text space remains.
            if (maxW > 20f * density) {
                // Cache the ellipsized label so it is only recomputed when the available width changes.
                if (b.label == null || b.labelWidth != maxW) {
                    b.label = TextUtils.ellipsize(
                        b.title, textPaint, maxW, TextUtils.TruncateAt.END,
                    ).toString()
                    b.labelWidth = maxW
                }
                canvas.drawText(b.label ?: b.title, x, pad + 22f * density, textPaint)
                val dotY = h - pad - 12f * density
                if (b.record) {
                    dotPaint.color = PremiumPalette.rec
                    canvas.drawCircle(x + 4f * density, dotY, 4f * density, dotPaint)
                    // This shifts x so the auto-tune dot sits beside the record dot instead of on
                    // top of it.
                    x += 16f * density
                }
                if (b.autoTune) {
                    dotPaint.color = PremiumPalette.tune
                    canvas.drawCircle(x + 4f * density, dotY, 4f * density, dotPaint)
                }
            }
        }
        // Only draws the now-line when the clock is inside the window.
        drawNowLine(canvas, h)
    }

    private fun drawNowLine(canvas: Canvas, h: Float) {
        val now = System.currentTimeMillis()
        // Both window edges count as inside.
        if (now < windowStart || now > windowStart + windowMs) return
        val x = xFor(now)
        canvas.drawLine(x, 0f, x, h, nowPaint)
        dotPaint.color = PremiumPalette.gold
        canvas.drawCircle(x, 3f * density, 3.25f * density, dotPaint)
    }
}
