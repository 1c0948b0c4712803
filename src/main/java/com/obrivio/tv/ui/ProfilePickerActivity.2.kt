package com.obrivio.tv.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import com.obrivio.tv.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ProfilePickerActivity : AppCompatActivity() {
    companion object

    private val bgHandler = Handler(Looper.getMainLooper())

    private lateinit var slideRunnable: Runnable
    private lateinit var watchLaterHintHandler: Handler
    private lateinit var watchLaterHintHide: Runnable

    // true once a featured player has taken over the title from the static slideshow
    private var featuredActive = false

    // true once backdrop-only mode has been switched on
    private var backdropOnlyMode = false

    // trailers shown so far; more than 5 switches to backdrop-only mode
    private var idleTrailerCount = 0

    // the attached featured player, null until one attaches
    private var featuredTrailerPlayer: FeaturedTrailerPlayer? = null

    private var currentFeaturedItem: FeaturedManifestStore.Item? = null

    private var pickerWatchLaterBtn: TextView? = null

    private val appleEaseInOut = PathInterpolator(0.4f, 0f, 0.2f, 1f)

    private val featuredImmersive = FeaturedImmersiveController()

    private fun tryAttachFeaturedTrailer(pickerTrailerView: PlayerView) {
        val pickerBackdropView = findViewById<ImageView>(R.id.pickerFeaturedBackdropView)
        val onItem: (FeaturedManifestStore.Item) -> Unit = { featured ->
            currentFeaturedItem = featured
            showFeaturedMeta(featured.title)
            if (featured.isTrailer) showWatchLaterButton() else hideWatchLaterButton()
            if (featured.isTrailer && !backdropOnlyMode) {
                // Counted only for trailers and only before backdrop-only mode, so the sixth
                // trailer triggers the switch once.
                idleTrailerCount++
                if (idleTrailerCount > 5) switchToBackdropsOnly()
            }
        }
        // slideRunnable is lateinit, so it must be initialised before any attach succeeds, or
        // removeCallbacks throws.
        val takeOverTitleOwnership: () -> Unit = {
            featuredActive = true
            // stop the static slide rotation; the player now drives the title
            bgHandler.removeCallbacks(slideRunnable)
        }

        // --- Personalized path -------------------------------------------------
        // If a profile is selected, build a personalized trailer queue for it.
        // If that fails, fall back to the manifest items.
        val activeProfile = com.obrivio.tv.data.ProfileStore(this).getSelectedProfile()
        android.util.Log.i("ProfilePicker", "featured-attach: selected profile=${activeProfile?.id ?: "<none>"} (${activeProfile?.name ?: "n/a"})")
        if (activeProfile != null) {
            lifecycleScope.launch {
                val personalized = try {
                    PersonalizedFeaturedQueueBuilder.build(this@ProfilePickerActivity, activeProfile, 2)
                } catch (e: Throwable) {
                    android.util.Log.w("ProfilePicker", "personalized build failed: ${e.message}")
                    FeaturedManifestStore.current(this@ProfilePickerActivity).items
                }
                // build() suspends, so the activity may have started closing meanwhile; attaching
                // a player then would be wasted.
                if (isFinishing) return@launch
                val p = FeaturedTrailerPlayer.build(this@ProfilePickerActivity, pickerTrailerView, pickerBackdropView, onItem)
                val m = FeaturedManifestStore.current(this@ProfilePickerActivity)
                if (p.attachItems(personalized, isShuffle = m.isShuffle, maxPerCycle = m.maxPerCycle)) {
                    featuredTrailerPlayer = p
                    takeOverTitleOwnership()
                    p.start()
                    featuredImmersive.start()
                } else {
                    // personalized queue didn't attach -> generic manifest
                    tryAttachFromManifest(pickerTrailerView, pickerBackdropView, onItem, takeOverTitleOwnership)
                }
            }
            // Returns so the manifest path isn't also started here; for a selected profile, the
            // fallback runs only inside the coroutine above.
            return
        }

        // No active profile -> generic manifest queue.
        tryAttachFromManifest(pickerTrailerView, pickerBackdropView, onItem, takeOverTitleOwnership)
    }

    // Attach the picker trailer to the manifest queue; if that fails, retry with a
    // growing delay (500 ms up to 2.5 s) for up to 15 seconds. Shared by the
    // no-profile path and the personalized fallback.
    private fun tryAttachFromManifest(
        pickerTrailerView: PlayerView,
        pickerBackdropView: ImageView,
        onItem: (FeaturedManifestStore.Item) -> Unit,
        takeOverTitleOwnership: () -> Unit
    ) {
        fun attemptAttach() {
            // The first attempt runs at once, so a ready manifest attaches with no delay; retries
            // only start if it fails.
            val p = FeaturedTrailerPlayer.build(this, pickerTrailerView, pickerBackdropView, onItem)
            if (p.attach()) {
                featuredTrailerPlayer = p
                takeOverTitleOwnership()
                p.start()
                featuredImmersive.start()
                return
            }
            lifecycleScope.launch {
                val deadline = System.currentTimeMillis() + 15_000
                var delayMs = 500L
                // Stops as soon as any path has set featuredTrailerPlayer, when the activity scope
                // is cancelled, or when the 15 s deadline passes, so only one player ends up
                // attached.
                while (isActive && featuredTrailerPlayer == null && System.currentTimeMillis() < deadline) {
                    delay(delayMs)
                    val p2 = FeaturedTrailerPlayer.build(this@ProfilePickerActivity, pickerTrailerView, pickerBackdropView, onItem)
                    if (p2.attach()) {
                        featuredTrailerPlayer = p2
                        takeOverTitleOwnership()
                        p2.start()
                        featuredImmersive.start()
                        break
                    }
                    // Backoff grows by 1.5x and is capped: 500, 750, 1125, 1687, then 2500 ms each
                    // time. Waits end at about 500, 1250, 2375, 4062, 6562, 9062, 11562, 14062 and
                    // 16562 ms, so there are at most nine retries.
                    delayMs = (delayMs * 1.5).toLong().coerceAtMost(2500L)
                }
            }
        }
        attemptAttach()
    }

    // MARK: - Watch Later menu hint

    private fun showWatchLaterHint() {
        // One fade-in, then hide after a delay.
        runOnUiThread {
            val hint = findViewById<TextView>(R.id.pickerAddWatchLaterHint) ?: return@runOnUiThread
            hint.text = "≡  MENU to add to Watch Later"
            hint.visibility = View.VISIBLE
            // Cancelling drops a running fade-out, and its end action doesn't run, so a pending
            // hide can't set GONE after this show.
            hint.animate().cancel()
            hint.animate().alpha(1f).setStartDelay(350).setDuration(550)
                .setInterpolator(appleEaseInOut).start()
            // Removing before posting restarts the timer on repeated shows instead of stacking
            // hides. 5350 ms is the 350 ms start delay plus 5 s.
            watchLaterHintHandler.removeCallbacks(watchLaterHintHide)
            watchLaterHintHandler.postDelayed(watchLaterHintHide, 5_350L)
        }
    }

    private fun hideWatchLaterHint() {
        runOnUiThread {
            val hint = findViewById<TextView>(R.id.pickerAddWatchLaterHint) ?: return@runOnUiThread
            watchLaterHintHandler.removeCallbacks(watchLaterHintHide)
            hint.animate().cancel()
            hint.animate().alpha(0f).setDuration(400).setInterpolator(appleEaseInOut)
                .withEndAction { hint.visibility = View.GONE }
                .start()
        }
    }

    // MARK: - Watch Later action button

    private fun showWatchLaterButton() {
        // runOnUiThread runs at once on the main thread and posts otherwise, so onItem may call
        // this from any thread.
        runOnUiThread {
            val btn = pickerWatchLaterBtn ?: return@runOnUiThread
            btn.visibility = View.VISIBLE
            btn.animate().cancel()
            btn.animate().alpha(1f).setStartDelay(350).setDuration(500)
                .setInterpolator(appleEaseInOut).start()
        }
    }

    private fun hideWatchLaterButton() {
        runOnUiThread {
            val btn = pickerWatchLaterBtn ?: return@runOnUiThread
            // Don't hide while the user is focused on it
            if (btn.hasFocus()) return@runOnUiThread
            // Cancelling a running fade-in first, so the fade-out starts from the current alpha.
            btn.animate().cancel()
            btn.animate().alpha(0f).setDuration(300).setInterpolator(appleEaseInOut)
                .withEndAction { pickerWatchLaterBtn?.visibility = View.GONE }
                .start()
        }
    }
}
