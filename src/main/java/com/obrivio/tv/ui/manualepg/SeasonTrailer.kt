package com.obrivio.tv.ui.manualepg

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.ui.HudsonBrand
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.TrailerWorkerClient
import com.obrivio.tv.ui.widget.BrandedPlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays a show's trailer in a full-screen overlay. TrailerWorkerClient
 * resolves the trailer and BrandedPlayerView plays it.
 *
 * [prewarm] resolves a few trailers ahead of time so that a later tap
 * can start playback sooner.
 */
object SeasonTrailer {

    /** One trailer at a time: further calls to [play] are ignored
     *  until the current one is closed. */
    @Volatile private var active: Boolean = false

    private const val GOLD = HudsonBrand.BRAND_GOLD          // gold accent

    /**
     * Open the trailer overlay for [title]. A veil covers the whole
     * content view while the trailer is resolved, then a
     * BrandedPlayerView plays it. BACK closes the veil or the player.
     */
    fun play(activity: AppCompatActivity, tmdbId: String?, title: String) {
        // The check and the set that follows run on the main thread. Every exit path (BACK on the
        // veil, a finishing activity, no trailer, teardown) must reset active, or later calls to
        // play are ignored for good.
        if (active) return
        active = true

        val veil = FrameLayout(activity).apply {
            setBackgroundColor(0xD9060D1C.toInt())
            // The veil must be able to take focus, or its key listener never sees BACK while the
            // trailer is resolving.
            isFocusable = true
            isFocusableInTouchMode = true
        }
        veil.addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(
                    ProgressBar(activity).apply {
                        indeterminateTintList = ColorStateList.valueOf(GOLD)
                    },
                    LinearLayout.LayoutParams(dp(activity, 54), dp(activity, 54)),
                )
                addView(TextView(activity).apply {
                    text = "▶  Loading trailer"
                    textSize = 15f
                    setTextColor(0xFFE9EEF8.toInt())
                    gravity = Gravity.CENTER
                    setPadding(0, dp(activity, 16), 0, dp(activity, 2))
                })
                addView(TextView(activity).apply {
                    text = title
                    textSize = 13f
                    setTextColor(0xFF8F9AB8.toInt())
                    gravity = Gravity.CENTER
                })
            },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        root.addView(veil, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Fade the veil in instead of popping it up.
        veil.alpha = 0f
        veil.animate().alpha(1f).setDuration(180).start()
        veil.requestFocus()

        var job: Job? = null
        var veilUp = true
        // Removes the veil at most once.
        fun dropVeil() {
            if (veilUp) {
                veilUp = false
                (veil.parent as? ViewGroup)?.removeView(veil)
            }
        }
        veil.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                // Cancelling the job keeps a late result from opening the player after the user
                // has already backed out.
                job?.cancel()
                dropVeil()
                active = false
                true
            } else false
        }

        // The launch is tied to the activity's lifecycle scope.
        job = activity.lifecycleScope.launch {
            val resolved = withContext(Dispatchers.IO) {
                // find → resolve runs off the main thread.
                val id = tmdbId?.takeIf { it.isNotBlank() }
                    ?: TrailerWorkerClient.findTvId(title)
                // A null or blank id from either source leaves resolved null, which ends in the
                // "No trailer" toast.
                id?.takeIf { it.isNotBlank() }?.let { TrailerWorkerClient.resolve(it, "tv") }
            }
            // The activity may have started finishing while the lookup ran on IO, so stop before
            // adding any views to it.
            if (activity.isFinishing) {
                dropVeil()
                active = false
                return@launch
            }
            if (resolved == null) {
                dropVeil()
                active = false
                com.obrivio.tv.ui.HudsonBrand.toast(activity, "No trailer available for “$title” yet")
                return@launch
            }

            // Pause any live playback so two players aren't fighting
            // for the audio track.
            runCatching { LivePlaybackManager.pauseForVod(activity) }

            val player = BrandedPlayerView(activity)
            // Tear down exactly once, whichever fires first:
            // BACK-exit, playback error, or activity destruction.
            var torn = false
            // This is assigned after addObserver so teardown can unregister the observer. If
            // teardown runs before then, nothing is removed.
            var lifecycleObs: LifecycleEventObserver? = null
            fun teardown() {
                if (torn) return
                torn = true
                lifecycleObs?.let { activity.lifecycle.removeObserver(it) }
                runCatching { player.release() }
                (player.parent as? ViewGroup)?.removeView(player)
                runCatching { LivePlaybackManager.resumeAfterVod(activity) }
                active = false
            }
            val obs = LifecycleEventObserver { _, e ->
                if (e == Lifecycle.Event.ON_DESTROY) teardown()
            }
            activity.lifecycle.addObserver(obs)
            lifecycleObs = obs
            player.setOnExit { teardown() }
            player.setOnError { msg ->
                com.obrivio.tv.ui.HudsonBrand.toast(activity, "Trailer didn't play ($msg)")
                teardown()
            }
            root.addView(player, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            player.start(
                url = resolved.playUrl,
                drm = emptyMap(),
                live = false,
                title = title,
                subtitle = "Trailer",
            )
            player.metaLine = "▶ Trailer   ·   BACK to close"
            player.requestFocus()
            // Remove the veil last: until the player holds focus the
            // BACK key has nowhere to land.
            dropVeil()
        }
        // A lookup cut short by the scope (activity destroyed) still frees the slot.
        job?.invokeOnCompletion { cause -> if (cause != null && veilUp) active = false }
    }

    /**
     * Resolves trailers for [shows] ahead of time. Runs at most once
     * every six hours (tracked in SharedPreferences) and resolves at
     * most four trailers that are not yet stored.
     */
    fun prewarm(activity: AppCompatActivity, shows: List<SeasonPassDiscover.PopShow>) {
        val prefs = activity.getSharedPreferences("season_trailer_prewarm", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // 6 * 3600_000 ms = 21,600,000 ms, which is six hours. When "at" has never been written it
        // defaults to 0, so the first call always runs.
        if (now - prefs.getLong("at", 0L) < 6 * 3600_000L) return
        // The time is stamped before any work starts. A run that fails or is cut short still
        // blocks further runs for six hours.
        prefs.edit().putLong("at", now).apply()
        activity.lifecycleScope.launch(Dispatchers.IO) {
            var parked = 0
            for (s in shows) {
                if (parked >= 4) break
                // Shows with a blank id are skipped and do not count toward the four.
                val id = s.tmdbId.takeIf { it.isNotBlank() } ?: continue
                runCatching {
                    if (!TrailerWorkerClient.hasStored(id, "tv")) {
                        TrailerWorkerClient.resolve(id, "tv")
                        // Only a resolve that returns counts. One that throws skips the increment,
                        // and shows already stored are not counted.
                        parked++
                    }
                }
            }
        }
    }

    /**
     * At density 2.0, 54 dp gives 108 px. Fractions are truncated toward zero.
     */
    private fun dp(ctx: android.content.Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
}
