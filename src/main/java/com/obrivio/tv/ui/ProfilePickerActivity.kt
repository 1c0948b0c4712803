package com.obrivio.tv.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView
import com.obrivio.tv.R
import com.obrivio.tv.admin.TelemetryCounters
import com.obrivio.tv.data.HouseholdProfileSync
import com.obrivio.tv.ui.premium.HudsonPremiumActivity
import com.obrivio.tv.ui.remote.DiscoverableProfilesDirectory
import com.obrivio.tv.ui.tvbox.TvBoxHomeActivity

class ProfilePickerActivity : AppCompatActivity() {

    private lateinit var profileContainer: LinearLayout
    private lateinit var pickerSub: TextView
    private lateinit var pickerHint: TextView
    private lateinit var bgImageA: ImageView
    private lateinit var bgImageB: ImageView
    private var pickerClock: TextView? = null
    private var bgFlipped = false
    private var bgIndex = 0
    private var backdropShown = false
    private var panAnimator: ObjectAnimator? = null
    private var panDirection = 1f
    private val bgHandler = Handler(Looper.getMainLooper())
    private var backdropItems: List<ProfilePickerBackdropStore.BackdropItem> = emptyList()
    /** true while a featured-TV trailer is playing inside pickerFeaturedTrailerView */
    private var featuredActive = false
    private var featuredTrailerPlayer: FeaturedTrailerPlayer? = null
    private var currentFeaturedItem: FeaturedManifestStore.Item? = null
    private val featuredImmersive = FeaturedImmersiveController()
    private var idleTrailerCount = 0
    private var backdropOnlyMode = false
    private var initialFocusApplied = false
    /** Poster wall behind the picker — null when it could not be attached. */
    private var posterWall: PosterWallView? = null

    // Avatar crop overlay state.
    private var cropOverlayRoot: FrameLayout? = null
    private var cropPreviewImage: ImageView? = null
    private var cropActiveCardAvatar: ImageView? = null
    private var cropJustDismissed = false
    private var cropOffsetX = 0f
    private var cropOffsetY = 0f
    private var cropProfileName = ""
    private val avatarCropPrefs: SharedPreferences by lazy { loadAvatarCropPrefs(this) }

    private var discoverableProfilesDirectory: DiscoverableProfilesDirectory? = null
    private var discoverableProfiles: List<DiscoverableProfilesDirectory.DiscoverableProfile> = emptyList()

    // Transport-bar refs (watch later / hide). Null until bound.
    private var pickerBackdropLogo: ImageView? = null
    private var pickerBackdropType: TextView? = null
    private var pickerBackdropTitle: TextView? = null
    private var pickerWatchLaterBtn: TextView? = null
    private val watchLaterHintHandler = Handler(Looper.getMainLooper())
    private val watchLaterHintHide = Runnable { hideWatchLaterHint() }

    // Whether the who's-watching column stays pinned visible; persisted in its own prefs file.
    private val WW_PREFS = "hudson_who_watching"
    private val KEY_COLUMN_PINNED = "column_pinned"

    private fun isWwColumnPinned() =
        getSharedPreferences(WW_PREFS, MODE_PRIVATE).getBoolean(KEY_COLUMN_PINNED, false)

    private fun setWwColumnPinned(v: Boolean) =
        getSharedPreferences(WW_PREFS, MODE_PRIVATE).edit().putBoolean(KEY_COLUMN_PINNED, v).apply()

    private fun showColumnPinHint() {
        val hint = findViewById<TextView?>(R.id.pickerColumnPinHint) ?: return
        // The text describes what LEFT would do next, so it is the opposite of the current pinned
        // state.
        hint.text = if (isWwColumnPinned()) "◀  LEFT to let column auto-hide"
                    else                    "◀  LEFT to keep column visible"
        // Cancels any running fade so the fade-in starts from the current alpha.
        hint.animate().cancel()
        hint.animate().alpha(1f).setDuration(240).start()
        hint.postDelayed({ hint.animate().alpha(0f).setDuration(500).start() }, 3500)
    }

    /** Launch the configured home screen, skipping the who's-watching step. */
    private fun launchConfiguredHome() {
        val preferences = com.obrivio.tv.data.AppPreferences.get(this)
        // First match wins: if several home flags are set, premium beats TV box, then spark, then
        // fire.
        val destination: Class<*> = when {
            preferences.isPremiumHome -> HudsonPremiumActivity::class.java
            preferences.isTvBoxHome -> TvBoxHomeActivity::class.java
            preferences.isSparkHome -> SparkHomeActivity::class.java
            preferences.isFireHome -> FireHomeActivity::class.java
            else -> HomeActivity::class.java
        }
        startActivity(Intent(this, destination).apply {
            putExtra("hudson.extra.SKIP_WHO_WATCHING", true)
        })
    }

    // ── onCreate ──────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the picker is showing.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_profile_picker)
        // Show the column pin hint about 1.5s after the picker settles.
        findViewById<android.view.View?>(R.id.pickerColumnPinHint)
            ?.postDelayed({ showColumnPinHint() }, 1500)

        // Backfill: devices that have credentials but no onboardingComplete
        // flag are treated as set up so they aren't bounced into FirstRun.
        val earlyPrefs = com.obrivio.tv.data.AppPreferences.get(this)
        // Backfill only when both username and password are non-blank; either one alone leaves the
        // flag false.
        if (!earlyPrefs.onboardingComplete && earlyPrefs.username.isNotBlank() && earlyPrefs.password.isNotBlank()) {
            earlyPrefs.onboardingComplete = true
            TelemetryCounters.inc(this, "onboarding_backfills")
            android.util.Log.i("ProfilePicker", "onboardingComplete backfilled at picker entry (device was credentialed but flag was false)")
        }

        // Leaves before bindViews, so the lateinit views are never set on this path.
        if (!earlyPrefs.onboardingComplete) {
            startActivity(Intent(this, FirstRunActivity::class.java))
            finish()
            return
        }

        bindViews()

        // Prime crossfade alpha so the first load has something to flip from.
        // A = front (visible), B = back (transparent)
        bgImageA.alpha = 1f; bgImageA.visibility = View.VISIBLE
        bgImageB.alpha = 0f; bgImageB.visibility = View.VISIBLE
        // Both layers start Ken-Burns zoomed.
        listOf(bgImageA, bgImageB).forEach { iv -> iv.scaleX = 1.12f; iv.scaleY = 1.12f }

        // Insert the poster wall just beneath pickerFeaturedTrailerView.
        runCatching {
            val featuredView  = findViewById<View>(R.id.pickerFeaturedTrailerView)
            val homeBackdrop  = findViewById<ImageView>(R.id.pickerFeaturedBackdropView)
            val rootLayout    = (featuredView?.parent as? androidx.constraintlayout.widget.ConstraintLayout)
            if (rootLayout != null) {
                val wall = PosterWallView(this)
                val lp = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(
                    androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                    androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                ).also { p ->
                    p.topToTop       = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                    p.bottomToBottom = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                    p.startToStart   = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                    p.endToEnd       = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                }
                // Opaque near-black base so the wall hides whatever lies beneath it.
                wall.setBackgroundColor(0xFF0A0A0D.toInt())
                // Adding at the trailer view's own index puts the wall before it in draw order, so
                // the trailer paints over the wall and the wall covers everything earlier.
                val insertIdx = rootLayout.indexOfChild(featuredView)
                rootLayout.addView(wall, insertIdx, lp)
                posterWall = wall
                wall.load()
                // Clear the layers that would otherwise paint over or under the wall.
                homeBackdrop?.alpha = 0f
                (featuredView as? PlayerView)?.setBackgroundColor(0)
                // Undoes the priming above: with a wall present, both crossfade layers stay
                // invisible.
                bgImageA.alpha = 0f
                bgImageB.alpha = 0f
            }
        }

        ProfilesStore.ensureDefaults(this)
        seedProfileFromOnboarding()
        // Runs on every create, so the Guest avatar is reset each time the picker opens.
        ProfilesStore.setAvatar(this, "Guest", R.drawable.avatar_hudson_fun_alien)
        maybeShowWelcomeCustomization()

        // Pause any playback left running when the picker opens.
        runCatching { LivePlaybackManager.pauseForVod(this) }
        runCatching { VodPlaybackController.pauseIfPlaying() }

        // Wire the featured-TV trailer into pickerFeaturedTrailerView.
        val pickerTrailerView = findViewById<androidx.media3.ui.PlayerView>(R.id.pickerFeaturedTrailerView)
        if (pickerTrailerView != null) tryAttachFeaturedTrailer(pickerTrailerView)

        ProfilePickerBackdropStore.warmup(this)

        tryShowFirstBackdrop()

        renderProfiles()
        startClockTicker()
        HouseholdProfileSync.syncNow(this) { created, changed, _ ->
            if (isFinishing || isDestroyed) return@syncNow
            if (changed || created.isNotEmpty()) {
                renderProfiles()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and unregistered in onPause, so profile edits re-render only
        // while the picker is in front. The listener is held in a field because SharedPreferences
        // keeps listeners only weakly.
        getSharedPreferences("hudson_profiles", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(profileStoreListener)
        // Reconcile backdrop style on every resume.
        applyBackdropStyle()

        // Backdrop-only skins: nothing else moves.
        if (backdropStyleSuppressesSlides()) return

        // Replaces the list only when the store has items, so an empty store keeps what is already
        // loaded.
        val prefetched = ProfilePickerBackdropStore.backdropItems
        if (prefetched.isNotEmpty()) backdropItems = prefetched

        if (backdropItems.isNotEmpty()) {
            // removeCallbacks before postDelayed keeps a single pending slide, so repeated resumes
            // never stack loops; the next slide comes 15 s after resume.
            if (!backdropShown) {
                // Nothing on screen yet — show the first slide now.
                showFirstBackdropNow(backdropItems[0])
            } else {
                // Already on screen — just restart the loop.
                bgHandler.removeCallbacks(slideRunnable)
                bgHandler.postDelayed(slideRunnable, SLIDE_INTERVAL_MS)
            }
        } else {
            // Cache miss → fetch and show the first backdrop when it arrives.
            tryShowFirstBackdrop()
        }
        // Discoverable remote profiles directory.
        if (discoverableProfilesDirectory == null) {
            // Built once and reused across resumes; the callback hops to the main thread before
            // touching views.
            discoverableProfilesDirectory = DiscoverableProfilesDirectory(this) { profiles ->
                runOnUiThread { discoverableProfiles = profiles; renderProfiles() }
            }
        }
        // Started on every resume, stopped in onPause and closed only in onDestroy.
        discoverableProfilesDirectory?.start()
    }

    /** After 5 featured-TV trailer idles with zero input, collapse the
     * ambient cycle to static backdrops only: trailers stop and the
     * featured chrome hides. */
    private fun switchToBackdropsOnly() {
        // Guard makes this a one-way switch; later idle counts cannot run the teardown twice.
        if (backdropOnlyMode) return
        backdropOnlyMode = true
        android.util.Log.i("ProfilePicker", "idle: $IDLE_TRAILER_LIMIT featured trailers, no input — backdrops only")
        // Posted to the main-looper handler so the player release and view changes run on the main
        // thread, whatever thread reached the idle limit.
        bgHandler.post {
            runCatching { featuredTrailerPlayer?.release() }
            featuredTrailerPlayer = null
            featuredActive = false
            featuredImmersive.forceShowAndDisableHide()
            featuredImmersive.stop()
            // With a poster wall the slideshow is not restarted, since slideRunnable would return
            // at once anyway.
            if (posterWall != null) {
                // Hide the trailer surface and the now-empty chrome so only the wall shows.
                runCatching {
                    findViewById<View>(R.id.pickerFeaturedTrailerView)?.visibility = View.GONE
                    findViewById<View>(R.id.pickerMeta)?.visibility               = View.GONE
                    findViewById<View>(R.id.pickerMetaLabel)?.visibility          = View.GONE
                }
            } else {
                bgImageA.visibility = View.VISIBLE
                if (backdropItems.isNotEmpty()) {
                    bgHandler.removeCallbacks(slideRunnable)
                    bgHandler.postDelayed(slideRunnable, SLIDE_INTERVAL_MS)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        getSharedPreferences("hudson_profiles", Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(profileStoreListener)
        bgHandler.removeCallbacks(slideRunnable)
        stopPanAnimator()
        discoverableProfilesDirectory?.stop()
        // Only stopped here so the player can come back on resume; released in onDestroy.
        featuredTrailerPlayer?.stop()
        featuredImmersive.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        discoverableProfilesDirectory?.close()
        discoverableProfilesDirectory = null
        featuredTrailerPlayer?.release()
        featuredTrailerPlayer = null
        // Only resume if nobody else has since started VOD.
        if (VodPlaybackController.player == null) {
            runCatching { LivePlaybackManager.resumeAfterVod(this) }
        }
    }

    // ── Companion ─────────────────────────────────────────────────────────────

    companion object {
        const val EXTRA_SWITCH_MODE = "extra_profile_switch_mode"
        /**
         * One slide every 15 s; the 1.2 s crossfade fits well inside that gap.
         */
        private const val SLIDE_INTERVAL_MS = 15_000L
        private const val CROSSFADE_MS      = 1_200L
        /**
         * Number of trailer idles with no input before switchToBackdropsOnly.
         */
        private const val IDLE_TRAILER_LIMIT = 5
        private const val PROFILES_KEY = "profiles_json_v1"
    }

    // ── Background slideshow ──────────────────────────────────────────────────

    /** Advances the backdrop every SLIDE_INTERVAL_MS while no trailer or poster wall is up. */
    private val slideRunnable = object : Runnable {
        override fun run() {
            // Returning here does not repost, so the loop ends while a trailer plays or a poster
            // wall exists; only onResume or switchToBackdropsOnly restarts it.
            if (featuredActive || posterWall != null) return
            if (backdropItems.isNotEmpty()) advanceBackdrop()
            bgHandler.postDelayed(this, SLIDE_INTERVAL_MS)
        }
    }

    private val APPLE_EASE_IN_OUT = PathInterpolator(0.25f, 0.10f, 0.25f, 1f)

    /** Re-renders the profiles whenever profiles_json_v1 changes in ProfilesStore's file. */
    private val profileStoreListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == PROFILES_KEY) {
                runOnUiThread { renderProfiles() }
            }
        }
}
