/*
 * Full-screen screensaver overlay that rotates through a list of items, showing each one's poster,
 * title, kind/year/library line and overview, plus a fixed text mark and a live clock. show()
 * fades the view in and starts two main-thread loops on one Handler: one rotates items every 12 s
 * and one refreshes the clock every second. hide() removes both loops, stops the poster pan and
 * fades out, and sets GONE only when the fade ends. Poster bitmaps arrive asynchronously, and the
 * poster's tag holds the current URL so late results are dropped. Call setItems before or during
 * display; the next rotation tick reads the new list.
 */
package com.obrivio.tv.ui.attract

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obrivio.tv.ui.VodPosterLoader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * Screensaver overlay:
 * - Fullscreen rotating posters
 * - Fade-in transitions + subtle Ken Burns pan
 * - Shows release year + In-library tag
 * - Bottom-left watermark + bottom-right clock/date
 */
class AttractOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Starts transparent; showItem resets alpha to 0 for each item and fades it in only after a
     * bitmap loads, so an item with no poster shows the black background.
     */
    private val poster = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        alpha = 0f
    }

    private val title = TextView(context).apply {
        setTextColor(0xFFFFFFFF.toInt())
        textSize = 30f
        typeface = Typeface.DEFAULT_BOLD
        setShadowLayer(10f, 0f, 0f, 0xCC000000.toInt())
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Holds the single line built in showItem from kind, optional year and the library tag.
     */
    private val meta = TextView(context).apply {
        setTextColor(0xDDFFFFFF.toInt())
        textSize = 16f
        typeface = Typeface.DEFAULT_BOLD
        setShadowLayer(10f, 0f, 0f, 0xCC000000.toInt())
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    private val overview = TextView(context).apply {
        setTextColor(0xDDFFFFFF.toInt())
        textSize = 16f
        maxLines = 5
        ellipsize = TextUtils.TruncateAt.END
        setShadowLayer(10f, 0f, 0f, 0xCC000000.toInt())
    }

    private val watermark = TextView(context).apply {
        setTextColor(0xCCFFFFFF.toInt())
        textSize = 16f
        typeface = Typeface.MONOSPACE
        setShadowLayer(10f, 0f, 0f, 0xCC000000.toInt())
        text = "HudsonTV"
    }

    private val clock = TextView(context).apply {
        setTextColor(0xCCFFFFFF.toInt())
        textSize = 16f
        typeface = Typeface.MONOSPACE
        setShadowLayer(10f, 0f, 0f, 0xCC000000.toInt())
        text = ""
        gravity = Gravity.END
    }

    private val infoWrap = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.START
    }

    /**
     * Both runnables and the fade end action run on the main thread, so the fields below are only
     * touched from that thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * index is the position of the next item to show, kept within items.size after each tick.
     */
    private var items: List<AttractItem> = emptyList()
    private var index = 0
    private var hiding = false

    private val rotateEveryMs = 12000L
    /**
     * Shows the item at index, then advances with wraparound, e.g. with 3 items index 2 shows
     * items[2] and becomes 0. If the view is not VISIBLE it returns without re-posting, which ends
     * the loop.
     */
    private val rotateRunnable = object : Runnable {
        override fun run() {
            if (visibility != View.VISIBLE) return
            if (items.isNotEmpty()) {
                val item = items[index % items.size]
                showItem(item)
                index = (index + 1) % max(1, items.size)
            }
            ui.postDelayed(this, rotateEveryMs)
        }
    }

    /**
     * Refreshes the clock once per second while visible; like rotateRunnable it stops itself by
     * not re-posting.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            if (visibility != View.VISIBLE) return
            clock.text = nowStamp()
            ui.postDelayed(this, 1000)
        }
    }

    // Ken Burns pan animators
    private var panXAnim: ObjectAnimator? = null
    private var panYAnim: ObjectAnimator? = null

    /**
     * Clickable so the overlay handles touches instead of letting them reach views behind it;
     * focusable so requestFocus in show() can succeed. The view starts hidden and fully
     * transparent.
     */
    init {
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true

        setBackgroundColor(0xFF000000.toInt())
        alpha = 0f
        visibility = GONE

        // Background poster fullscreen
        addView(poster, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Vignette gradient over the poster
        addView(View(context).apply {
            // Runs from nearly opaque black at the bottom to clear at the top, darkening the area
            // behind the bottom-left text.
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(0xE8000000.toInt(), 0x66000000.toInt(), 0x00000000)
            )
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Info block (bottom-left)
        infoWrap.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        infoWrap.addView(meta, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        infoWrap.addView(overview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })

        // The 70 dp bottom margin keeps the info block above the text mark and clock, which sit 18
        // dp from the bottom.
        addView(infoWrap, LayoutParams(dp(980), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.START
            leftMargin = dp(56)
            bottomMargin = dp(70)
        })

        // Watermark (bottom-left)
        addView(watermark, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.START
            leftMargin = dp(22)
            bottomMargin = dp(18)
        })

        // Clock (bottom-right)
        addView(clock, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            rightMargin = dp(22)
            bottomMargin = dp(18)
        })
    }

    /**
     * Only swaps the list and rewinds to its start; the already running rotation loop picks it up
     * on its next tick.
     */
    fun setItems(newItems: List<AttractItem>) {
        items = newItems
        index = 0
    }

    fun show() {
        // During a fade-out the view is still VISIBLE, but hiding is true, so show() proceeds.
        // Cancelling the running animation then drops the pending end action that would set GONE.
        if (visibility == VISIBLE && !hiding) return
        hiding = false
        visibility = VISIBLE
        animate().cancel()
        animate().alpha(1f).setDuration(220).start()

        clock.text = nowStamp()
        // Removing before posting keeps a single copy of each loop when show() interrupts a
        // fade-out.
        ui.removeCallbacks(clockRunnable)
        ui.post(clockRunnable)

        ui.removeCallbacks(rotateRunnable)
        ui.post(rotateRunnable)

        requestFocus()
    }

    fun hide() {
        // A second hide() during the fade-out passes this check and restarts the 200 ms fade from
        // the current alpha.
        if (visibility != VISIBLE) return
        ui.removeCallbacks(rotateRunnable)
        ui.removeCallbacks(clockRunnable)
        stopPan()
        animate().cancel()
        hiding = true
        // Visibility stays VISIBLE until the 200 ms fade ends; the hiding flag lets show() take
        // over while the fade-out is running.
        animate().alpha(0f).setDuration(200).withEndAction { hiding = false; visibility = GONE }.start()
    }

    private fun showItem(item: AttractItem) {
        // The meta line is "kind • year • tag", e.g. type "series", year "2019" and in library
        // gives "TV Show • 2019 • In your library"; a null or blank year on a movie not in the
        // library gives "Movie • Discover".
        title.text = item.title.ifBlank { "New on HudsonTV" }

        val kind = if (item.type == "series") "TV Show" else "Movie"
        val y = item.year?.takeIf { it.isNotBlank() }?.let { "$kind • $it" } ?: kind
        val lib = if (item.isInLibrary) "In your library" else "Discover"
        meta.text = "$y • $lib"

        overview.text = item.overview?.trim().orEmpty()

        val url = item.posterUrl?.trim().orEmpty()
        // The tag is compared in the load callback; any later showItem overwrites it, so an older
        // request's bitmap is discarded.
        poster.tag = url
        poster.alpha = 0f

        // Only URLs starting with "http" in any letter case are loaded; anything else, including
        // empty, clears the poster and stops the pan.
        if (url.startsWith("http", true)) {
            VodPosterLoader.load(url) { bmp ->
                // Ignore results for a poster that is no longer current
                if (poster.tag?.toString() != url) return@load
                if (bmp != null) {
                    poster.setImageBitmap(bmp)
                    poster.animate().alpha(1f).setDuration(240).start()
                    startPan()
                } else {
                    poster.setImageDrawable(null)
                    stopPan()
                }
            }
        } else {
            poster.setImageDrawable(null)
            stopPan()
        }
    }

    /**
     * stopPan first so two animators never drive the same property. The 4% scale-up enlarges the
     * image around its centre before it is shifted. The X and Y cycles differ (9 s and 7.5 s, each
     * reversing), so the combined drift does not retrace a single line.
     */
    private fun startPan() {
        stopPan()
        poster.translationX = 0f
        poster.translationY = 0f
        poster.scaleX = 1.04f
        poster.scaleY = 1.04f

        panXAnim = ObjectAnimator.ofFloat(poster, "translationX", 0f, dp(26).toFloat()).apply {
            duration = 9000
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        panYAnim = ObjectAnimator.ofFloat(poster, "translationY", 0f, dp(14).toFloat()).apply {
            duration = 7500
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    /**
     * Cancelling leaves the poster at its last translation; startPan resets it to zero before the
     * next pan.
     */
    private fun stopPan() {
        panXAnim?.cancel()
        panXAnim = null
        panYAnim?.cancel()
        panYAnim = null
    }

    /**
     * Uses the device's default locale for the full weekday name, abbreviated month with day and
     * year, and 12-hour time with AM/PM, joined by bullets.
     */
    private fun nowStamp(): String {
        val day = SimpleDateFormat("EEEE", Locale.getDefault()).format(Date())
        val date = SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date())
        val time = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
        return "$day • $date • $time"
    }

    /**
     * Converts dp to pixels and truncates, e.g. at density 1.5, dp(22) gives 33 and dp(26) gives
     * 39.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
