package com.obrivio.tv.ui

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.AttributeSet
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.obrivio.tv.ui.household.HoldScreenCache

/**
 * Ambient backdrop for the login screen: three stacked rows of poster art
 * that slowly drift sideways, the whole stack slightly rotated and scaled.
 *
 *   - Every cell is a fixed-size rounded tile; each row loops endlessly.
 *   - Rows alternate direction (even rows drift left, odd rows right), each
 *     row moved by one shared Choreographer frame clock.
 *   - Tiles that leave the screen are recycled to the far end one at a
 *     time and given the next poster from the row's pool.
 *
 * Posters come from [HoldScreenCache]. On low-RAM devices or with
 * animations turned off the wall still renders but stays still.
 */
class PosterWallView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val ui = Handler(Looper.getMainLooper())

    private val rowViews = ArrayList<FrameLayout>(3)
    private val tickers = ArrayList<RowTicker>()
    private val ground2 = 0xFF14141C.toInt()
    private val speeds = floatArrayOf(15f, 11f, 19f) // dp/s, multi-parallax
    private var loaded = false
    private var choreoCb: Choreographer.FrameCallback? = null

    private val lowMotion: Boolean by lazy {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val animScale = runCatching {
            // getFloat throws when the setting is absent; the default of 1 then counts as normal
            // motion.
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE)
        }.getOrDefault(1f)
        (am?.isLowRamDevice == true) || animScale == 0f
    }

    init {
        clipChildren = false
        val wrapper = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
            alpha = 0.9f
            rotation = -6f
            scaleX = 1.16f
            scaleY = 1.16f
        }
        val stack = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
        }
        repeat(3) {
            rowViews.add(FrameLayout(context).apply { clipChildren = false })
        }
        rowViews.forEach { row ->
            stack.addView(
                row,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(210)).apply {
                    topMargin = dp(7); bottomMargin = dp(7)
                },
            )
        }
        wrapper.addView(stack, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(wrapper, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Fetch the ranked pool and arm the crawl. Idempotent. */
    fun load() {
        if (loaded) return
        loaded = true
        // Paint instantly from the cached rows when any row has posters;
        // otherwise collect them in the background.
        val cachedRows = HoldScreenCache.cachedRows()
        if (cachedRows != null && cachedRows.any { it.isNotEmpty() }) {
            paint(cachedRows)
            return
        }
        // A daemon thread never keeps the process alive. Results go back through ui because
        // paint() touches views.
        Thread {
            val rows = runCatching { HoldScreenCache.collectPosterUrls(context) }.getOrNull()
            ui.post {
                if (rows == null) {
                    // Clearing the flag on failure is what lets a later load() try again.
                    loaded = false // allow a later load() to retry
                } else paint(rows)
            }
        }.apply { isDaemon = true }.start()
    }

    /** Build each row's tiles from its own pool, falling back to the first
     * non-empty pool for rows that have none. */
    private fun paint(poolRows: List<List<String>>) {
        if (poolRows.none { it.isNotEmpty() }) {
            // No posters at all: hide the wall.
            visibility = GONE
            return
        }
        val densePool = poolRows.first { it.isNotEmpty() }
        rowViews.forEachIndexed { idx, rowView ->
            val pool = poolRows.getOrNull(idx)?.takeIf { it.isNotEmpty() } ?: densePool
            // Each row is built from its own queued message rather than inline.
            rowView.post { buildRow(rowView, idx, pool) }
        }
    }

    // Tile size and spacing in dp.
    private val tileW get() = dp(132)
    private val tileH get() = dp(198)
    private val gap get() = dp(12)

    private fun buildRow(rv: FrameLayout, index: Int, pool: List<String>) {
        // A row that already has tiles is never rebuilt, so a repeated paint() cannot duplicate
        // them.
        if (pool.isEmpty() || rv.childCount > 0) return
        val w = resources.displayMetrics.widthPixels
        val span = tileW + gap
        // Example: a 1920 px wide screen at density 2 gives span 264 + 24 = 288 px, so 2880 / 288
        // = 10, plus 3 spare, is 13 tiles.
        val needed = (w * 1.5f / span).toInt() + 3 // cover 1.5 screen widths plus spare slots
        val slots = List(needed) { makeTile().also { rv.addView(it, FrameLayout.LayoutParams(tileW, tileH)) } }
        val r = RowTicker(
            tiles = slots,
            span = span,
            speed = speeds[index % speeds.size] * resources.displayMetrics.density,
            leftward = index % 2 == 0, // even rows drift left, odd rows right
            pool = pool,
            screenW = w,
        )
        r.layoutInitial()
        tickers.add(r)
        // If the view is not attached yet, onAttachedToWindow() starts the clock once tickers
        // exist.
        if (!lowMotion && isAttachedToWindow) ensureChoreographer()
    }

    private fun makeTile(): ImageView = ImageView(context).apply {
        // Tiles stay invisible until their first poster arrives.
        scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0f
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, o: Outline) {
                o.setRoundRect(0, 0, v.width, v.height, dp(8).toFloat())
            }
        }
    }

    // ── Row engine ──

    private inner class RowTicker(
        val tiles: List<ImageView>,
        val span: Int,
        val speed: Float,
        val leftward: Boolean,
        val pool: List<String>,
        val screenW: Int,
    ) {
        private var cursor = 0
        // Current x of each tile, by tile index.
        private val xs = FloatArray(tiles.size)
        /**
         * Both bounds lie well past the screen edges because the whole stack is rotated and scaled
         * up, which brings off-screen tiles into view.
         */
        private val leftBound = -span * 1.7f
        private val rightBound = screenW * 1.35f + span

        fun layoutInitial() {
            // Tiles start left of the screen edge; on a 1920 px screen the first tile sits at
            // -345.6 px.
            var x = screenW * -0.18f
            for (i in tiles.indices) {
                xs[i] = x
                tiles[i].translationX = x
                swap(tiles[i], instant = true)
                x += span
            }
        }

        private fun nextUrl(): String {
            // The cursor walks the pool in order and wraps, so short pools repeat.
            val u = pool[cursor % pool.size]; cursor++
            return u
        }

        private fun swap(iv: ImageView, instant: Boolean = false) {
            val url = nextUrl()
            // The bitmap is applied on the main looper. A null bitmap leaves the tile showing its
            // previous poster, or nothing.
            VodPosterLoader.load(url, tileW, tileH) { bmp ->
                if (bmp != null) ui.post { if (instant) fadeIn(iv, bmp) else crossfade(iv, bmp) }
            }
        }

        fun advance(dt: Float) {
            val dx = speed * dt * if (leftward) -1f else 1f
            // Move every tile and track the extremes, then recycle tiles past
            // the bound to just beyond the far end.
            var maxX = -Float.MAX_VALUE
            var minX = Float.MAX_VALUE
            for (i in tiles.indices) {
                xs[i] += dx
                if (xs[i] > maxX) maxX = xs[i]
                if (xs[i] < minX) minX = xs[i]
            }
            // maxX and minX are updated after each recycle, so several tiles passing the bound in
            // one frame line up one span apart instead of landing on the same spot.
            for (i in tiles.indices) {
                if (leftward && xs[i] < leftBound) {
                    xs[i] = maxX + span; maxX = xs[i]; swap(tiles[i])
                } else if (!leftward && xs[i] > rightBound) {
                    xs[i] = minX - span; minX = xs[i]; swap(tiles[i])
                }
                tiles[i].translationX = xs[i]
            }
        }
    }

    private fun fadeIn(iv: ImageView, bmp: Bitmap) {
        iv.setImageBitmap(bmp)
        iv.animate().alpha(1f).setDuration(260L).start()
    }

    private fun crossfade(iv: ImageView, bmp: Bitmap) {
        // A tile with no image yet fades in from zero instead of dipping first.
        if (iv.drawable == null) { fadeIn(iv, bmp); return }
        iv.animate().alpha(0.35f).setDuration(160L).withEndAction {
            iv.setImageBitmap(bmp)
            iv.animate().alpha(1f).setDuration(220L).start()
        }.start()
    }

    // ── Choreographer (one frame clock for every row) ──

    private fun ensureChoreographer() {
        if (choreoCb != null) return
        choreoCb = object : Choreographer.FrameCallback {
            var last = 0L
            override fun doFrame(frameTimeNanos: Long) {
                if (last == 0L) last = frameTimeNanos
                // The first frame gives dt = 0. The 0.05 s cap limits the jump after a stall; at
                // 15 dp/s a row moves at most 0.75 dp in one frame.
                val dt = ((frameTimeNanos - last) / 1_000_000_000.0).toFloat().coerceAtMost(0.05f)
                last = frameTimeNanos
                for (t in tickers) t.advance(dt)
                // Reposting through choreoCb rather than this lets stopChoreographer() end the
                // loop by clearing the field.
                choreoCb?.let { Choreographer.getInstance().postFrameCallback(it) }
            }
        }
        choreoCb?.let { Choreographer.getInstance().postFrameCallback(it) }
    }

    private fun stopChoreographer() {
        choreoCb?.let { Choreographer.getInstance().removeFrameCallback(it) }
        choreoCb = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!lowMotion && tickers.isNotEmpty()) ensureChoreographer()
    }
    override fun onDetachedFromWindow() { stopChoreographer(); super.onDetachedFromWindow() }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
