package com.obrivio.tv.ui

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.TmdbEnrichmentCache
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ProfilePickerActivity : AppCompatActivity() {

    companion object {
        /**
         * One backdrop slide per minute.
         */
        private val SLIDE_INTERVAL_MS = 60_000L
    }

    private lateinit var profileContainer: LinearLayout
    private lateinit var pickerBackdropTitle: TextView
    private lateinit var pickerBackdropType: TextView
    private lateinit var pickerBackdropLogo: ImageView
    private lateinit var bgImageA: ImageView
    private var posterWall: PosterWallView? = null

    private val bgHandler = Handler(Looper.getMainLooper())
    private lateinit var slideRunnable: Runnable
    private var backdropShown = false
    private var backdropItems: List<ProfilePickerBackdropStore.BackdropItem> = emptyList()
    private var currentFeaturedItem: FeaturedManifestStore.Item? = null
    private val APPLE_EASE_IN_OUT = PathInterpolator(0.42f, 0f, 0.58f, 1f)

    // ── Watch Later add-hint ──────────────────────────────────────────────────
    private val featuredImmersive = FeaturedImmersiveController()

    private val watchLaterHintHandler = Handler(Looper.getMainLooper())
    private lateinit var watchLaterHintHide: Runnable

    private fun toggleCurrentFeaturedIntoWatchLater() {
        val item = currentFeaturedItem ?: return
        // Only trailers that carry a TMDB id can be added.
        if (!item.isTrailer || item.tmdbId.isBlank()) return

        val prefs = AppPreferences.get(this)

        // Resolve to a Xtream movie ID. Order:
        //   1. TMDB enrichment cache direct hit.
        //   2. Normalized-title fallback into the same cache.
        //   3. Title match against TrailerModeActivity's prewarmed movie catalog.
        //   4. Final fallback: save the raw TMDB id.
        val ready = TmdbEnrichmentCache.ready
        val directHit = TmdbEnrichmentCache.movieById(item.tmdbId)
        val titleHit = if (directHit == null) TmdbEnrichmentCache.findMovieByTitle(item.title) else null
        val xtreamId: String? = if (directHit == null && titleHit == null) {
            // Last-ditch title match against the prewarmed trailer catalog.
            runCatching {
                val norm = MergedVodCatalog.normalizeMovieKey(item.title)
                TrailerModeActivity.prewarmedMoviesPublic()
                    ?.firstOrNull { MergedVodCatalog.normalizeMovieKey(it.title) == norm }
                    ?.xtreamId
            }.getOrNull()
        } else null
        // Precedence is cache by id, then cache by title, then catalog title match, then the raw
        // TMDB id, so savedId is never null.
        val savedId: String = directHit?.id ?: when {
            titleHit != null -> titleHit.id
            else -> xtreamId ?: item.tmdbId
        }
        // False means only the raw TMDB id was saved; the hint then stays 4.5 s instead of 2.5 s.
        val matched = directHit != null || titleHit != null || xtreamId != null
        val added = prefs.toggleMovieWatchLater(savedId)
        android.util.Log.i("WatchLater", "WW toggle: title=\"${item.title}\" itemTmdb=${item.tmdbId} cacheReady=$ready directHit=${directHit?.id ?: "no"} titleHit=${titleHit?.id ?: "no"} → savedId=$savedId nowInList=$added")

        val hintView = findViewById<android.widget.TextView>(com.obrivio.tv.R.id.pickerAddWatchLaterHint) ?: return
        // A removal message wins even when the id was matched.
        hintView.text = when {
            !added -> "✗  Removed from Watch Later"
            matched -> "✓  ${item.title} → Watch Later"
            !ready -> "⚠  Catalog loading — try again in a moment"
            else -> "⚠  ${item.title} — saved (not in your catalog)"
        }
        hintView.visibility = View.VISIBLE
        // Cancelling the running fade lets rapid presses restart the hint from the current alpha.
        hintView.animate().cancel()
        hintView.animate().alpha(1f).setDuration(220).start()
        // Replaces the pending hide so each press gets a full display period.
        watchLaterHintHandler.removeCallbacks(watchLaterHintHide)
        watchLaterHintHandler.postDelayed(watchLaterHintHide, if (matched) 2500L else 4500L)
    }

    // ── Featured title info ────────────────────────────────────────────────────
    // Posts a title update to the UI thread. Always sets "NOW FEATURING" as the label,
    // hides the logo and shows the plain title text.
    private var idleTrailerCount = 0

    private fun showFeaturedMeta(title: String) {
        runOnUiThread {
            pickerBackdropTitle.animate().cancel()
            pickerBackdropType.animate().cancel()
            // Texts are cancelled first, so an older fade's end action does not swap in a stale
            // title; the new title is set only once the text is fully faded out.
            pickerBackdropTitle.animate().alpha(0f).setDuration(350).setInterpolator(APPLE_EASE_IN_OUT)
                .withEndAction {
                    pickerBackdropType.text = "NOW FEATURING"
                    pickerBackdropLogo.visibility = View.GONE
                    pickerBackdropTitle.visibility = View.VISIBLE
                    pickerBackdropTitle.text = title
                    pickerBackdropTitle.animate().alpha(1f).setDuration(550).setInterpolator(APPLE_EASE_IN_OUT).start()
                }.start()
        }
    }

    private fun tryShowFirstBackdrop() {
        // With a poster wall present, the backdrop slideshow is not started at all.
        if (posterWall != null) return
        val existing = ProfilePickerBackdropStore.backdropItems
        if (existing.isNotEmpty()) {
            backdropItems = existing
            showFirstBackdropNow(existing[0])
            return
        }
        lifecycleScope.launch {
            var delayMs = 500L
            while (true) {
                // The loop ends only when lifecycleScope cancels or another path has already shown
                // a backdrop.
                if (!isActive || backdropShown) return@launch
                delay(delayMs)
                ProfilePickerBackdropStore.warmup(this@ProfilePickerActivity)
                val items = ProfilePickerBackdropStore.backdropItems
                if (items.isNotEmpty()) {
                    backdropItems = items
                    showFirstBackdropNow(items[0])
                    return@launch
                }
                // Backoff between store polls: 500, 750, 1125, 1687, 2530, 3795 ms, then capped at
                // 5000 ms.
                delayMs = (delayMs * 1.5).toLong().coerceAtMost(5_000L)
            }
        }
    }

    private fun showFirstBackdropNow(item: ProfilePickerBackdropStore.BackdropItem) {
        bgImageA.alpha = 1f
        bgImageA.visibility = View.VISIBLE
        loadIntoLayer(bgImageA, item)
        startPanAnimator(bgImageA)
        showBackdropMeta(item)
        backdropShown = true
        // Clearing the callback first keeps a single pending slide timer even if this runs more
        // than once.
        bgHandler.removeCallbacks(slideRunnable)
        bgHandler.postDelayed(slideRunnable, SLIDE_INTERVAL_MS)
    }

    // ── Crop overlay ───────────────────────────────────────────────────────────
    private var cropOverlayRoot: FrameLayout? = null

    private var cropOffsetX = 0f
    private var cropOffsetY = 0f
    // Swallows the OK key-up right after the crop overlay is dismissed
    private var cropJustDismissed = false

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key presses count as user interaction for the immersive controller.
        if (event.action == KeyEvent.ACTION_DOWN && featuredImmersive.isRunning()) {
            featuredImmersive.onUserInteraction()
        }
        // Any key press resets the idle trailer counter.
        if (event.action == KeyEvent.ACTION_DOWN) idleTrailerCount = 0
        // Menu / Bookmark / Y key while a featured trailer is showing → toggle it in Watch Later.
        when (event.keyCode) {
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_BOOKMARK,
            KeyEvent.KEYCODE_BUTTON_Y -> {
                // Only the key-down toggles; the key-up, and keys pressed with no trailer
                // featured, continue to normal dispatch.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val item = currentFeaturedItem
                    if (item != null && item.isTrailer) {
                        toggleCurrentFeaturedIntoWatchLater()
                        return true
                    }
                }
            }
        }
        // D-pad LEFT while the immersive mode runs toggles pinning of the profile column,
        // unless focus is on the Watch Later button.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
            featuredImmersive.isRunning()
        ) {
            val focused = currentFocus
            // With focus on the Watch Later button, LEFT falls through to normal focus handling.
            if (focused == null || focused.id != com.obrivio.tv.R.id.pickerWatchLaterBtn) {
                val pinned = isWwColumnPinned()
                setWwColumnPinned(!pinned)
                if (!pinned) featuredImmersive.forceShowAndDisableHide() else featuredImmersive.resumeAutoHide()
                val message = if (!pinned) "★ Pinned — profile column stays visible"
                    else "Unpinned — column will auto-hide"
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                showColumnPinHint()
                return true
            }
        }
        val isOkEvent = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER
        // The OK key-up that follows closing the crop overlay is swallowed so the release does not
        // also activate whatever view takes focus next.
        if (cropJustDismissed && isOkEvent && event.action == KeyEvent.ACTION_UP) return true

        // D-pad UP/DOWN moves focus between the visible profile cards while the crop overlay is closed.
        if (event.action == KeyEvent.ACTION_DOWN && cropOverlayRoot == null &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN || event.keyCode == KeyEvent.KEYCODE_DPAD_UP) &&
            this::profileContainer.isInitialized
        ) {
            val container = profileContainer
            val children = (0 until container.childCount).map { container.getChildAt(it) }
            val focusable = children.filter { it.visibility == View.VISIBLE && it.isFocusable }
            // -1 when focus is outside the visible cards; the key then falls through to normal
            // dispatch.
            val idx = focusable.indexOfFirst { it.hasFocus() || it.findFocus() != null }
            if (idx >= 0) {
                val next = idx + if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
                if (next >= 0 && next < focusable.size) {
                    focusable[next].requestFocus()
                    scrollCardIntoView(focusable[next])
                }
                // At the first or last card the key is still consumed, so UP/DOWN never moves
                // focus out of the column.
                return true
            }
        }

        if (cropOverlayRoot == null) return super.dispatchKeyEvent(event)
        // While the crop overlay is open, every key-up and repeat is consumed here, so nothing
        // reaches the views underneath.
        if (event.action != KeyEvent.ACTION_DOWN) return true

        // Each D-pad press shifts the crop by 12 dp.
        val step = dp(12).toFloat()
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT  -> { cropOffsetX -= step; updateCropPreview(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { cropOffsetX += step; updateCropPreview(); return true }
            KeyEvent.KEYCODE_DPAD_UP    -> { cropOffsetY -= step; updateCropPreview(); return true }
            KeyEvent.KEYCODE_DPAD_DOWN  -> { cropOffsetY += step; updateCropPreview(); return true }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER      -> { commitPhotoCrop(); return true }
            KeyEvent.KEYCODE_BACK       -> { dismissCropOverlay(); return true }
        }
        // Other key-downs are also consumed while cropping, so keys like MENU or volume do nothing
        // until the overlay closes.
        return true
    }
}
