package com.obrivio.tv.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obrivio.tv.data.AppPreferences
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pause art screensaver for VOD.
 *
 * When playback has been paused for 2 minutes, a full-screen
 * Ken Burns backdrop appears: the title's artwork (TMDB stills when an API
 * token is supplied, otherwise the item's supplied artwork). ANY remote
 * input dismisses it instantly — it can never trap you.
 *
 * Skipped entirely on low-RAM devices and on devices with at most 1.5 GB
 * of memory, and when turned off in the app preferences.
 */
class VodPauseScreensaver(
    private val activity: Activity,
    private val root: ViewGroup,
    private val scope: CoroutineScope,
) {
    data class Content(
        val title: String,
        val isSeries: Boolean,
        /** Fallback poster/backdrop URLs (may be empty). */
        val fallbackArt: List<String>,
        val tmdbToken: String,
        /** Known TMDB id; when set, the title search is skipped. */
        val tmdbId: String = "",
    )

    private val main = Handler(Looper.getMainLooper())

    /**
     * 1_610_612_736 bytes is 1.5 GiB. The range starts at 1 so a reported total of 0 is not
     * treated as low memory, and any failure reading the service counts as not low.
     */
    private val lowRam: Boolean by lazy {
        runCatching {
            val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.isLowRamDevice ||
                (ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }.totalMem in 1L..1_610_612_736L)
        }.getOrDefault(false)
    }

    private var content: Content? = null
    private var overlay: View? = null
    private var imgA: ImageView? = null
    private var imgB: ImageView? = null
    /** Which of the two layers is currently on screen (crossfade target). */
    private var showingA = true
    private var clockView: TextView? = null
    private var photos: List<String> = emptyList()
    private var photoIndex = 0
    /** Title key the current `photos` list was fetched for. */
    private var fetchedForTitle: String? = null
    /** True only while paused and screensaver enabled — gates everything. */
    private var armed = false

    private val showRunnable = Runnable { show() }
    private val cycleRunnable = object : Runnable {
        override fun run() { advance(); main.postDelayed(this, CYCLE_MS) }
    }
    private val clockRunnable = object : Runnable {
        override fun run() { tickClock(); main.postDelayed(this, 30_000L) }
    }

    /**
     * Resolves the photo list ahead of time and queues the first 12
     * images into Coil's cache, so the screensaver can open without a
     * black gap.
     */
    fun prefetch(content: Content) {
        if (lowRam || !AppPreferences.get(activity).vodPauseScreensaverEnabled) return
        this.content = content
        // Skips the network only when the list was fetched for this same title and id and is
        // non-empty, so an empty result is retried on the next call.
        if (fetchedForTitle == cacheKey(content) && photos.isNotEmpty()) return
        // This runs whether or not the overlay is showing and never checks `armed`. If the result
        // lands while the overlay is up, the cycle restarts from the first photo.
        scope.launch {
            val fetched = withContext(Dispatchers.IO) { fetchPhotos(content) }
                .ifEmpty { content.fallbackArt.filter { it.startsWith("http", true) } }
            photos = fetched
            fetchedForTitle = cacheKey(content)
            photoIndex = 0
            // Warm Coil's cache with the first dozen images so the
            // crossfades don't wait on downloads.
            val loader = coil.Coil.imageLoader(activity)
            fetched.take(12).forEach { url ->
                runCatching {
                    loader.enqueue(
                        coil.request.ImageRequest.Builder(activity).data(url).build(),
                    )
                }
            }
            // The overlay may have opened while this fetch was in flight. Restart the cycle so it
            // uses the fresh list.
            if (overlay != null) beginCycle()
        }
    }

    fun onPaused(content: Content) {
        if (lowRam || !AppPreferences.get(activity).vodPauseScreensaverEnabled) return
        this.content = content
        armed = true
        restartTimer()
    }

    fun onResumed() {
        armed = false
        main.removeCallbacks(showRunnable)
        hide()
    }

    /** Any remote input: dismiss if visible, and re-arm the timer. */
    fun onUserInteraction() {
        if (overlay != null) {
            hide()
            if (armed) restartTimer()
        } else if (armed) {
            restartTimer()
        }
    }

    fun release() {
        armed = false
        main.removeCallbacks(showRunnable)
        hide()
    }

    private fun restartTimer() {
        main.removeCallbacks(showRunnable)
        main.postDelayed(showRunnable, DELAY_MS)
    }

    private fun dp(v: Int): Int =
        (v * activity.resources.displayMetrics.density).toInt()

    private fun show() {
        // A delayed show can still fire after a dismissal or a resume. The `armed` check keeps it
        // from opening then, and the `overlay` check keeps a second overlay from stacking.
        if (overlay != null || !armed) return
        val c = content ?: return

        val frame = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Needed so `requestFocus()` below can take focus on a TV without touch. The key
            // listener then sees every remote key.
            isFocusableInTouchMode = true
            isClickable = true
        }

        // Two stacked layers for the crossfade.
        val a = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val b = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0f }
        frame.addView(a, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        frame.addView(b, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        // Scrim: bottom gradient so the labels stay readable over the art.
        val scrim = View(activity).apply {
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(0xE6000000.toInt(), 0x00000000),
            )
        }
        frame.addView(scrim, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(320)).apply {
            gravity = Gravity.BOTTOM
        })

        // Wordmark + clock, top corners.
        val watermark = TextView(activity).apply {
            text = HudsonBrand.wordmark()
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTextColor(Color.WHITE)
            letterSpacing = 0.03f
            alpha = 0f
        }
        frame.addView(watermark, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.START
            setMargins(dp(40), dp(34), 0, 0)
        })
        clockView = TextView(activity).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(0xCCFFFFFF.toInt())
        }
        frame.addView(clockView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.END
            setMargins(0, dp(36), dp(40), 0)
        })

        // Lower-left labelling: pause badge and title.
        val labels = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        labels.addView(TextView(activity).apply {
            text = "❚❚  PAUSED"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTextColor(GOLD)
            letterSpacing = 0.18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, dp(8))
        })
        labels.addView(TextView(activity).apply {
            text = c.title.ifBlank { "Now Playing" }
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 34f)
            setTextColor(Color.WHITE)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            maxLines = 2
            ellipsize = android.text.TextUtils.TruncateAt.END
        })
        frame.addView(labels, FrameLayout.LayoutParams(dp(900), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM or Gravity.START
            setMargins(dp(40), 0, dp(40), dp(44))
        })

        // Any key/click exits immediately — guaranteed OFF.
        frame.setOnKeyListener { _: View?, _: Int, _: KeyEvent? ->
            onUserInteraction(); true
        }
        frame.setOnClickListener { onUserInteraction() }

        root.addView(frame)
        overlay = frame
        imgA = a
        imgB = b
        showingA = true
        frame.requestFocus()

        frame.alpha = 0f
        frame.animate().alpha(1f).setDuration(700).start()
        watermark.animate().alpha(1f).setStartDelay(450).setDuration(1200).start()
        tickClock()
        main.postDelayed(clockRunnable, 30_000L)

        loadAndStart(c)
    }

    private fun loadAndStart(c: Content) {
        if (photos.isNotEmpty() && fetchedForTitle == cacheKey(c)) {
            beginCycle(); return
        }
        scope.launch {
            val fetched = withContext(Dispatchers.IO) { fetchPhotos(c) }
            // Dismissed mid-fetch: drop the result, don't touch a dead view.
            if (overlay == null) return@launch
            photos = fetched.ifEmpty { c.fallbackArt.filter { it.startsWith("http", true) } }
            fetchedForTitle = cacheKey(c)
            photoIndex = 0
            beginCycle()
        }
    }

    /**
     * For example, "Heat" with id "949" gives "Heat|949". A blank id still yields a distinct key
     * per title.
     */
    private fun cacheKey(c: Content): String = c.title + "|" + c.tmdbId

    /** Runs on IO. Searches for the best title match unless a known id
     *  is supplied; returns [] when there is no token, no match, or the
     *  request fails. */
    private fun fetchPhotos(c: Content): List<String> {
        val token = c.tmdbToken.trim()
        if (token.isBlank()) return emptyList()
        // `runCatching` is inline, so the `return emptyList()` calls inside it return from
        // `fetchPhotos` itself. Any exception also ends as an empty list.
        return runCatching {
            val client = com.obrivio.tv.network.TmdbClient(token)
            // A non-blank known id wins. Otherwise a blank title returns empty before any search
            // is made.
            val id = c.tmdbId.trim().ifBlank { null }
                ?: if (c.title.isBlank()) return emptyList() else {
                    if (c.isSeries) client.searchBestTv(c.title, null)?.tmdbId
                    else client.searchBestMovie(c.title, null)?.tmdbId
                } ?: return emptyList()
            if (c.isSeries) client.getTvPhotos(id, 20) else client.getMoviePhotos(id, 20)
        }.getOrElse { emptyList() }
    }

    private fun beginCycle() {
        if (photos.isNotEmpty()) {
            // Always starts on the first photo, on whichever layer is currently visible. Callers
            // reset `photoIndex` to 0 to match.
            showImage(if (showingA) imgA else imgB, photos[0])
            main.removeCallbacks(cycleRunnable)
            // A single photo is shown without cycling. `advance()` would also refuse to cycle
            // fewer than 2.
            if (photos.size > 1) main.postDelayed(cycleRunnable, CYCLE_MS)
        }
    }

    private fun advance() {
        if (photos.size < 2 || overlay == null) return
        // Wraps around. With 3 photos the index goes 0, 1, 2, 0.
        photoIndex = (photoIndex + 1) % photos.size
        val incoming = if (showingA) imgB else imgA
        val outgoing = if (showingA) imgA else imgB
        showImage(incoming, photos[photoIndex])
        incoming?.animate()?.alpha(1f)?.setDuration(FADE_MS)?.start()
        outgoing?.animate()?.alpha(0f)?.setDuration(FADE_MS)?.start()
        showingA = !showingA
    }

    private fun showImage(view: ImageView?, url: String) {
        if (view == null) return
        // The crossfade is done by our own alpha animation on the two
        // stacked layers, so Coil's crossfade is turned off.
        coil.Coil.imageLoader(view.context).enqueue(
            coil.request.ImageRequest.Builder(view.context)
                .data(url).target(view)
                .crossfade(false)
                .build(),
        )
        // Slow Ken Burns push-in; cancelled/overwritten by next cycle.
        view.scaleX = 1f; view.scaleY = 1f
        // The zoom lasts 10_000 + 1_200 = 11_200 ms. That way the outgoing layer keeps moving
        // through its fade instead of freezing at 1.08.
        view.animate().scaleX(1.08f).scaleY(1.08f).setDuration(CYCLE_MS + FADE_MS).start()
    }

    private fun tickClock() {
        clockView?.text = clockFmt.format(Date())
    }

    private fun hide() {
        // Runnables are cancelled even when no overlay exists, so no cycle or clock tick survives
        // a hide.
        main.removeCallbacks(cycleRunnable)
        main.removeCallbacks(clockRunnable)
        val o = overlay ?: return
        // Fields are cleared before the fade-out starts. `advance()` and `tickClock()` then stop
        // touching the dying view straight away.
        overlay = null
        imgA = null; imgB = null; clockView = null
        o.animate().alpha(0f).setDuration(300).withEndAction {
            // The parent check avoids removing a view that has already been detached from `root`.
            runCatching { if (o.parent === root) root.removeView(o) }
        }.start()
    }

    private val clockFmt = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())

    companion object {
        // 2 × 60 × 1000 = 120_000 ms of pause before the overlay appears.
        private const val DELAY_MS = 2L * 60L * 1000L
        private const val CYCLE_MS = 10_000L
        private const val FADE_MS = 1_200L
        private const val GOLD = 0xFFFFD55A.toInt()
    }
}
