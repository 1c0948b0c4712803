package com.obrivio.tv.ui.premium

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.load
import coil.transform.CircleCropTransformation
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.data.cleanChannelName
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * A slim, passive "reel" of the current channel group that gently
 * scrolls through the list so the viewer sees where they are in the
 * playlist while zapping.
 *
 * The reel eases continuously to each new centre and re-centres
 * seamlessly, rather than stepping. Stops are crisp (no overshoot or
 * settle), while rapid zapping stays fluid because the animation
 * retargets from the live position.
 */
class PremiumChannelStrip(context: Context) : LinearLayout(context) {

    private val dpToPx = { dp: Int -> (dp * resources.displayMetrics.density).toInt() }

    companion object {
        private const val VISIBLE = 3 // visible slots in the viewport
        /**
         * Must be VISIBLE + 2. applyFrame offsets the reel by exactly one spare cell above the
         * viewport.
         */
        private const val N = 5 // rendered window (3 = exactly the viewport; +/-1 margin)
        /**
         * Must equal N / 2 so the spare cells are split evenly above and below.
         */
        private const val CENTER = 2 // index of the middle cell in the window
        private const val SLOT_DP = 60
        private const val PLATE_DP = 50
        private const val LOGO_DP = 48
        private const val PANEL_W = 100
        private const val AUTO_HIDE_MS = 2800L
        private const val FADE_MS = 200L
        private const val SHOWN_ALPHA = 0.94f
    }

    private data class Cell(val slot: FrameLayout, val logo: ImageView, val num: TextView)

    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hideNow() }
    private val cells = ArrayList<Cell>(N)
    private val reel: LinearLayout
    private val nameNum: TextView
    private val nameText: TextView

    private var channels: List<XtreamChannel> = emptyList()
    /** Animated fractional position: the group index the gold plate sits on. */
    private var pos = 0f
    /** The group index cell[CENTER] currently represents (for rebinding). */
    private var base = 0
    private var anim: ValueAnimator? = null
    private var shown = false

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(10))
        clipChildren = false
        clipToPadding = false
        visibility = GONE
        alpha = 0f

        // The scroll viewport: exactly VISIBLE slots tall, clipping any
        // overflow so partially-"off" cells slide out cleanly.
        val window = FrameLayout(context).apply {
            // 3 slots of 60 dp, which is 180 dp. The 5-cell reel inside is 300 dp, and the
            // overflow is clipped.
            layoutParams = LayoutParams(dpToPx(80), dpToPx(SLOT_DP) * Companion.VISIBLE)
            clipChildren = true
            clipToPadding = true
        }
        reel = LinearLayout(context).apply { orientation = VERTICAL }
        // Build all N cells, then translate the whole reel so the
        // gold plate locks onto the viewport's vertical centre.
        repeat(N) {
            val cell = buildCell()
            reel.addView(cell.slot)
            cells.add(cell)
        }
        window.addView(reel, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))

        // The gold plate is fixed over the viewport centre, not the reel.
        window.addView(View(context).apply {
            // 58 dp, which fits inside the 60 dp slot pitch.
            layoutParams = FrameLayout.LayoutParams(dpToPx(PLATE_DP + 8), dpToPx(PLATE_DP + 8), Gravity.CENTER)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.TRANSPARENT)
                setStroke(dpToPx(2), PremiumPalette.gold)
            }
        })
        addView(window)

        nameNum = TextView(context).apply {
            setTextColor(PremiumPalette.gold)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setShadowLayer(7f, 0f, 1f, 0xE6000000.toInt())
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(8)
            }
        }
        nameText = TextView(context).apply {
            setTextColor(PremiumPalette.ink)
            textSize = 10f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
            setShadowLayer(6f, 0f, 1f, 0xE6000000.toInt())
            layoutParams = LayoutParams(dpToPx(84), LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(1)
            }
        }
        addView(nameNum)
        addView(nameText)
    }

    private fun getPitchPx(): Int = dpToPx(SLOT_DP)

    /** One reusable slot cell: a logo plate or a number fallback. */
    private fun buildCell(): Cell {
        val slot = FrameLayout(context).apply {
            layoutParams = LayoutParams(dpToPx(80), dpToPx(SLOT_DP))
        }
        val logo = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(dpToPx(LOGO_DP), dpToPx(LOGO_DP), Gravity.CENTER)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val num = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(dpToPx(LOGO_DP), dpToPx(LOGO_DP), Gravity.CENTER)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xFF141A2A.toInt())
            }
            setTextColor(PremiumPalette.ink)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            visibility = GONE
        }
        slot.addView(logo)
        slot.addView(num)
        return Cell(slot, logo, num)
    }

    private fun wrap(index: Int, size: Int): Int =
        if (size == 0) 0 else ((index % size) + size) % size

    /** Paint one cell for a (possibly out-of-range, wrapped) group index. */
    private fun bind(cell: Cell, index: Int) {
        // The index wraps, so the reel repeats the group past both ends. With no channels the cell
        // is left as it was.
        val channel = channels.getOrNull(wrap(index, channels.size)) ?: return
        val icon = channel.streamIcon.trim()
        if (icon.isNotBlank()) {
            cell.num.visibility = GONE
            cell.logo.visibility = View.VISIBLE
            cell.logo.load(icon) {
                // No crossfade, so a rebound cell does not blend in the previous channel's image.
                crossfade(false)
                transformations(CircleCropTransformation())
            }
        } else {
            cell.logo.visibility = GONE
            // Cells are reused, so the previous channel's logo is cleared when falling back to the
            // number.
            cell.logo.setImageDrawable(null)
            cell.num.visibility = View.VISIBLE
            // If num is not positive, the first three characters of the cleaned name are shown
            // instead.
            cell.num.text = if (channel.num > 0) channel.num.toString()
            else cleanChannelName(channel.name).take(3).uppercase()
        }
    }

    private fun rebindWindow() {
        // Binds indices base-2 through base+2, with cell CENTER holding base.
        for (i in 0 until N) bind(cells[i], base + (i - CENTER))
    }

    /** Place the reel so [pos] is centred, and dim cells by distance. */
    private fun applyFrame() {
        // Keep cells covering the current viewport: re-centre the base
        // whenever pos crosses into another row.
        val newBase = floor(pos).toInt()
        // Cells are rebound only when pos crosses a whole index, not on every frame, so image
        // loads happen once per row.
        if (newBase != base) {
            base = newBase
            rebindWindow()
        }
        val frac = pos - base // fractional offset within the window
        val pitch = getPitchPx().toFloat()
        // Centre cell is index CENTER; shifting the reel up one pitch puts
        // it in the viewport's middle slot, plus the fractional offset.
        reel.translationY = -(frac * pitch + pitch)
        // Focus falloff: cells nearer the viewport centre are brighter.
        val viewportCenter = (Companion.VISIBLE * pitch) / 2f
        for (i in 0 until N) {
            val cellCenter = reel.translationY + (i + 0.5f) * pitch
            val dist = abs(cellCenter - viewportCenter) / pitch
            // A cell one pitch from centre gets 0.4. From 1.4 pitches out, alpha stays at the 0.16
            // floor.
            cells[i].slot.alpha = (1f - dist * 0.6f).coerceIn(0.16f, 1f)
        }
    }

    /**
     * Show the strip on [index], a position in [channels] (full group,
     * size taken from the list).
     */
    fun update(channels: List<XtreamChannel>, index: Int, delta: Int) {
        // With fewer than two channels the strip is hidden, and the old list is kept.
        if (channels.size < 2) { hideNow(); return }
        this.channels = channels

        val ch = channels.getOrNull(wrap(index, channels.size))
        nameNum.text = ch?.let { if (it.num > 0) "CH ${it.num}" else "" } ?: ""
        nameText.text = ch?.name?.let { cleanChannelName(it) } ?: ""
        handler.removeCallbacks(hideRunnable)
        visibility = View.VISIBLE
        if (alpha < SHOWN_ALPHA) {
            // Cancelling a running hide fade also drops its end action, so the strip is not set
            // GONE or marked unshown after it is shown again.
            animate().cancel()
            animate().alpha(SHOWN_ALPHA).setDuration(FADE_MS).start()
        }

        // The first show after hiding snaps straight to index. Only later calls animate, starting
        // from the current pos.
        if (!shown) {
            anim?.cancel()
            pos = index.toFloat()
            base = index
            rebindWindow()
            applyFrame()
            shown = true
        } else {
            // Pick the copy of index nearest one delta step from pos, so wrapping across the
            // group's ends moves by a single step.
            val k = ((pos + delta - index) / channels.size).roundToInt()
            animateTo((index + k * channels.size).toFloat())
        }

        // The earlier callback was removed above, so the hide timer restarts from the most recent
        // zap.
        handler.postDelayed(hideRunnable, AUTO_HIDE_MS)
    }

    /**
     * Ease the reel from the live [pos] toward [target]. Because the
     * animation always starts from the current position, a quick
     * multi-tap simply retargets instead of snapping or queuing.
     */
    private fun animateTo(target: Float) {
        val from = pos
        val distance = abs(target - from)
        if (distance < 0.001f) return
        anim?.cancel()
        val animator = ValueAnimator.ofFloat(from, target).apply {
            // Fixed per-STEP duration so every zap feels identical and
            // crisp; only multi-step retargets (rapid holding) extend
            // it. Decelerating ease lands cleanly with no overshoot.
            duration = (150L + (distance * 80f).toLong()).coerceIn(150L, 520L)
            interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener { (it.animatedValue as Float).let { p -> pos = p; applyFrame() } }
        }
        animator.start()
        anim = animator
    }

    private fun hideNow() {
        handler.removeCallbacks(hideRunnable)
        anim?.cancel()
        animate().cancel()
        animate().alpha(0f).setDuration(FADE_MS).withEndAction {
            visibility = GONE
            // Clearing shown here makes the next update snap instead of animating from a stale
            // pos.
            shown = false
        }.start()
    }

    /** Snap invisible immediately, bypassing the fade animation. */
    fun dismiss() {
        handler.removeCallbacks(hideRunnable)
        anim?.cancel()
        animate().cancel()
        alpha = 0f
        visibility = GONE
        shown = false
    }

    fun destroy() {
        anim?.cancel()
        // Removes the pending auto-hide as well. Any alpha fade already running is not cancelled
        // here.
        handler.removeCallbacksAndMessages(null)
    }
}
