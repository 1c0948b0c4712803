package com.obrivio.tv.ui

import android.animation.ObjectAnimator
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.ProfilePickerBackdropStore.BackdropItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ProfilePickerActivity : AppCompatActivity() {
    private val bgHandler = Handler(Looper.getMainLooper())
    private var backdropItems: List<BackdropItem> = emptyList()
    private var bgIndex = 0
    private var bgFlipped = false
    /**
     * Always 1 or -1; it is negated each slide so consecutive slides drift opposite ways.
     */
    private var panDirection = 1f
    private var panAnimator: ObjectAnimator? = null
    private var featuredActive = false
    private lateinit var bgImageA:           ImageView
    private lateinit var bgImageB:           ImageView
    private lateinit var pickerBackdropTitle: TextView
    private lateinit var pickerBackdropLogo: ImageView
    private lateinit var pickerBackdropType: TextView
    private lateinit var pickerClock: TextView
    private lateinit var slideRunnable: Runnable

    /**
     * Subtle “ken burns” drift: a slow, continuous horizontal wander on the
     * newly-shown layer (scale stays fixed so no zoom/blur) so the backdrop
     * never feels frozen between slide changes.
     */
    private fun startPanAnimator(view: View) {
        stopPanAnimator()
        // Drift is 2.4% of screen width, at least 24 px. A 1920 px screen drifts 46.08 px each
        // way; an 800 px screen's 19.2 px is raised to 24.
        val travel = (resources.displayMetrics.widthPixels * 0.024f).coerceAtLeast(24f)
        // Runs forever and reverses at each end, so it only stops through stopPanAnimator.
        panAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -travel * panDirection, travel * panDirection).apply {
            duration = 25_000L
            interpolator = LinearInterpolator()
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }

    private fun stopPanAnimator() {
        panAnimator?.cancel()
        panAnimator = null
    }

    private fun applyBackdropStyle() {
        val style = AppPreferences.get(this).whosWatchingBackdropStyle
        if (style == "gold") {
            // Stops pending slide changes; slideRunnable must be initialised before this runs.
            bgHandler.removeCallbacks(slideRunnable)
            bgImageA.setImageDrawable(null)
            bgImageB.setImageDrawable(null)
            bgImageA.scaleX = 1f
            bgImageA.scaleY = 1f
            bgImageA.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFFFFD55A.toInt(), 0xFF8C5A00.toInt(), 0xFF0C0C20.toInt())
            )
            bgImageA.alpha = 1f
            bgImageB.alpha = 0f
        } else if (style == "off") {
            bgHandler.removeCallbacks(slideRunnable)
            bgImageA.setImageDrawable(null)
            bgImageB.setImageDrawable(null)
            bgImageA.scaleX = 1f
            bgImageA.scaleY = 1f
            bgImageA.background = null
            // The drawable is cleared before a plain dark colour replaces the gold gradient.
            bgImageA.setBackgroundColor(0xFF0C0C20.toInt())
            bgImageA.alpha = 1f
            bgImageB.alpha = 0f
        } else {
            // Any other style uses the slideshow images.
            bgImageA.background = null

            // A 1.12 scale adds 6% of width on each side, which covers the 2.4% drift so the layer
            // edges stay off screen.
            bgImageA.scaleX = 1.12f
            bgImageA.scaleY = 1.12f
            bgImageB.scaleX = 1.12f
            bgImageB.scaleY = 1.12f
        }
    }

    private fun backdropStyleSuppressesSlides(): Boolean {
        val style = AppPreferences.get(this).whosWatchingBackdropStyle
        return style == "gold" || style == "off"
    }

    /**
     * Animate to the next slide using a true A/B crossfade with a slow,
     * continuous horizontal Ken Burns drift. Both layers always exist;
     * the incoming one fades in cleanly while the outgoing fades out —
     * no black flash, no jarring swap.
     */
    private fun advanceBackdrop() {
        ProfilePickerBackdropStore.warmup(this)
        val fresh = ProfilePickerBackdropStore.getBackdropItems()
        // Replace the list only when the store hands back a different instance with items; an
        // empty result keeps the current slides. The index is reset if the new list is shorter.
        if (fresh.isNotEmpty() && fresh !== backdropItems) {
            backdropItems = fresh
            if (bgIndex >= backdropItems.size) bgIndex = 0
        }
        if (backdropItems.isEmpty()) return

        // The index advances before use, so slides start from index 1. With 3 items and bgIndex 2,
        // the next slide is item 0.
        bgIndex = (bgIndex + 1) % backdropItems.size
        val item     = backdropItems[bgIndex]
        // When bgFlipped is false, A is the visible layer and B receives the next slide.
        val incoming = if (!bgFlipped) bgImageB else bgImageA
        val outgoing = if (!bgFlipped) bgImageA else bgImageB

        loadIntoLayer(incoming, item)

        // Alternate pan direction per slide.
        panDirection = -panDirection
        val travel = (resources.displayMetrics.widthPixels * 0.024f).coerceAtLeast(24f)
        // Starts the incoming layer at the pan animator's start offset, so the drift that begins
        // after the crossfade does not jump.
        incoming.translationX = -travel * panDirection
        incoming.alpha = 0f
        incoming.visibility = View.VISIBLE

        // Crossfade incoming in over the outgoing layer — seamless, no black gap.
        incoming.animate()
            .alpha(1f)
            .setDuration(CROSSFADE_MS)
            .setInterpolator(DecelerateInterpolator(1.5f))
            .setListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    stopPanAnimator()
                    // The drift starts only once the incoming layer is fully opaque.
                    startPanAnimator(incoming)
                    // Update title/logo in sync with the fully-visible slide
                    showBackdropMeta(item)
                }
            })
            .start()

        // Fade outgoing out simultaneously - it stays visible underneath until
        // incoming is fully opaque, so there is never a black frame between slides.
        outgoing.animate()
            .alpha(0f)
            .setDuration(CROSSFADE_MS)
            .setInterpolator(DecelerateInterpolator(1.5f))
            .setListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // Once fully invisible, leave it at alpha=0 - next cycle will reuse it.
                }
            })
            .start()

        // Flip active layer for next cycle
        bgFlipped = !bgFlipped
    }

    private fun loadIntoLayer(layer: ImageView, item: BackdropItem) {
        // Wide backdrops fill and get the drift margin; others fit whole at natural scale.
        if (item.isWideBackdrop) {
            layer.scaleType = ImageView.ScaleType.CENTER_CROP
            layer.scaleX = 1.12f
            layer.scaleY = 1.12f
        } else {
            layer.scaleType = ImageView.ScaleType.FIT_CENTER
            layer.scaleX = 1f
            layer.scaleY = 1f
        }
        // Bundled slides load from their local resource; remote slides from their URL.
        val source: Any = item.localResId ?: item.url
        val request = ImageRequest.Builder(layer.context)
            .data(source)
            .target(layer)
            .crossfade(false) // we handle the crossfade at the ImageView level
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .build()
        Coil.imageLoader(layer.context).enqueue(request)
    }

    /**
     * Title/type fade is suppressed while a featured title is showing in the
     * backdrop.
     */
    private fun showBackdropMeta(item: BackdropItem) {
        // While a featured title is active, the slide's meta text and logo stay unchanged.
        if (featuredActive) return
        // Fade out existing content first
        pickerBackdropLogo.animate().alpha(0f).setDuration(250).start()
        // The new meta is applied only after the 250 ms fade-out, so old content never visibly
        // swaps in place.
        pickerBackdropTitle.animate().alpha(0f).setDuration(250).withEndAction {
            pickerBackdropType.text = item.mediaType

            when {
                item.logoUrl.isNotBlank() -> {
                    pickerBackdropTitle.visibility = View.GONE
                    pickerBackdropLogo.visibility  = View.VISIBLE
                    val req = ImageRequest.Builder(pickerBackdropLogo.context)
                        .data(item.logoUrl).target(pickerBackdropLogo)
                        .crossfade(false).diskCachePolicy(CachePolicy.ENABLED)
                        .memoryCachePolicy(CachePolicy.ENABLED).build()
                    Coil.imageLoader(pickerBackdropLogo.context).enqueue(req)
                    pickerBackdropLogo.animate().alpha(1f).setDuration(500).start()
                }
                item.title.isNotBlank() -> {
                    pickerBackdropLogo.visibility  = View.GONE
                    pickerBackdropTitle.visibility = View.VISIBLE
                    pickerBackdropTitle.text       = item.title
                    pickerBackdropTitle.animate().alpha(1f).setDuration(500).start()
                }
                else -> {
                    pickerBackdropLogo.visibility  = View.GONE
                    pickerBackdropTitle.visibility = View.GONE
                    // With neither logo nor title, the type label is cleared too, so nothing is
                    // shown.
                    pickerBackdropType.text = ""
                }
            }
        }.start()
    }

    private fun startClockTicker() {
        updateClock()
        // Launch in lifecycleScope so it is automatically cancelled on onDestroy()
        // and never touches a destroyed Activity window.
        lifecycleScope.launch {
            while (isActive) {
                // Tick at minute boundaries, waiting at least one second.
                val now = System.currentTimeMillis()
                val msIntoMinute = now % 60_000L
                // Waits until the next whole minute, but never less than one second. At 59.5 s
                // into a minute, 500 ms is raised to 1,000 ms, so the tick lands 0.5 s into the
                // next minute. Exactly on a boundary, the wait is a full 60,000 ms.
                val waitMs = (60_000L - msIntoMinute).coerceIn(1_000L, 60_000L)
                delay(waitMs)
                updateClock()
            }
        }
    }

    private fun updateClock() {
        val is24h = DateFormat.is24HourFormat(this)

        // The pattern follows the device's 12/24-hour setting, prefixed with the abbreviated
        // weekday.
        val pattern = if (is24h) "EEE HH:mm" else "EEE h:mm a"

        pickerClock.text = SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
    }
}
