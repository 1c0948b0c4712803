/*
 * Runs the who's-watching screen. It shows local profile cards and cards for profiles found on the
 * home network in profileContainer; picking one, after an optional PIN, sets the active profile,
 * starts sync pulls, then either returns RESULT_OK in switch mode or opens the configured home
 * activity. Behind the column sits a PosterWallView when one can be inserted, otherwise an A/B
 * crossfading slideshow run by slideRunnable on bgHandler, with a featured trailer player that
 * takes over the title and stops the slideshow. onResume and onPause start and stop the listener,
 * network directory, slideshow and trailer in pairs, and dispatchKeyEvent routes remote keys.
 */
package com.obrivio.tv.ui

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.text.format.DateFormat
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import coil.Coil
import coil.load
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.obrivio.tv.R
import com.obrivio.tv.admin.TelemetryCounters
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.HouseholdProfileSync
import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.TmdbEnrichmentCache
import com.obrivio.tv.data.VodFavoritesSyncManager
import com.obrivio.tv.data.VodProgressSyncManager
import com.obrivio.tv.ui.ProfilePickerBackdropStore.BackdropItem
import com.obrivio.tv.ui.premium.HudsonPremiumActivity
import com.obrivio.tv.ui.remote.DiscoverableProfilesDirectory
import com.obrivio.tv.ui.remote.PlaybackLanSyncManager
import com.obrivio.tv.ui.tvbox.TvBoxHomeActivity
import com.obrivio.tv.watchparty.RemoteWatchPartyManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Lets the user pick a local profile or one discovered on the home network. */
class ProfilePickerActivity : AppCompatActivity() {
    /**
     * Rebuilt from scratch by every renderProfiles call. Its parent may be a ScrollView, which
     * scrollCardIntoView and the scroll-restore step rely on. dispatchKeyEvent checks
     * isInitialized because onCreate can return for first run before bindViews assigns it.
     */
    private lateinit var profileContainer: LinearLayout
    /**
     * Both texts are rewritten by renderProfiles to match how many network profiles were found.
     */
    private lateinit var pickerSub: TextView
    private lateinit var pickerHint: TextView
    /**
     * The two stacked slideshow layers. advanceBackdrop always loads the next slide into the layer
     * that is behind and fades it over the front one, so neither layer is ever removed or
     * re-created.
     */
    private lateinit var bgImageA: ImageView
    private lateinit var bgImageB: ImageView

    private lateinit var pickerClock: TextView
    /**
     * false while bgImageA is the front layer. advanceBackdrop reads it to pick incoming and
     * outgoing layers, then flips it, so the layers alternate A, B, A.
     */
    private var bgFlipped = false
    /**
     * Index of the slide on screen. advanceBackdrop adds one modulo the list size before loading,
     * so after showFirstBackdropNow(items[0]) with bgIndex 0 the first advance shows items[1].
     */
    private var bgIndex = 0
    /**
     * Set once showFirstBackdropNow has put a slide up. It ends the retry loop in
     * tryShowFirstBackdrop and makes onResume restart the timer instead of showing slide 0 again.
     */
    private var backdropShown = false
    /**
     * At most one drift animator exists; startPanAnimator cancels this one before creating the
     * next, so only the newest front layer drifts once a crossfade ends.
     */
    private var panAnimator: ObjectAnimator? = null
    /**
     * Holds 1 or -1. advanceBackdrop negates it for each slide, so consecutive slides drift in
     * opposite directions.
     */
    private var panDirection = 1f
    /**
     * Main-looper handler shared by slideRunnable, the backdrops-only switch and the crop-dismiss
     * flag reset. onPause removes only slideRunnable from it.
     */
    private val bgHandler = Handler(Looper.getMainLooper())
    /**
     * Current slide list copied from ProfilePickerBackdropStore; stays empty until the store has
     * items, and slideRunnable then only reposts itself.
     */
    private var backdropItems: List<ProfilePickerBackdropStore.BackdropItem> = emptyList()
    /** true while a featured-TV trailer is playing inside pickerFeaturedTrailerView */
    private var featuredActive = false
    // true when onPause stopped the featured player, so onResume starts it again
    private var featuredPaused = false

    // the attached featured player, null until one attaches
    private var featuredTrailerPlayer: FeaturedTrailerPlayer? = null
    /**
     * Last item reported by the featured player's onItem callback. The Watch Later toggle reads
     * it, and the menu keys act only while it is a trailer.
     */
    private var currentFeaturedItem: FeaturedManifestStore.Item? = null

    // ── Watch Later add-hint ──────────────────────────────────────────────────
    private val featuredImmersive = FeaturedImmersiveController()

    // ── Featured title info ────────────────────────────────────────────────────
    // Posts a title update to the UI thread. Always sets "NOW FEATURING" as the label,
    // hides the logo and shows the plain title text.
    private var idleTrailerCount = 0

    // true once backdrop-only mode has been switched on
    private var backdropOnlyMode = false
    /**
     * Becomes true once a posted requestFocus on a local card succeeds. Until then renderProfiles
     * aims focus at the active profile; afterwards it aims at the card that held focus before the
     * rebuild.
     */
    private var initialFocusApplied = false
    /** Poster wall behind the picker — null when it could not be attached. */
    private var posterWall: PosterWallView? = null

    // Avatar crop overlay state.
    private var cropOverlayRoot: FrameLayout? = null
    /**
     * The ImageView inside the crop overlay; D-pad presses move it through updateCropPreview.
     */
    private var cropPreviewImage: ImageView? = null
    /**
     * The card avatar that opened the overlay; commitPhotoCrop copies the final offset onto it so
     * the card changes without a re-render.
     */
    private var cropActiveCardAvatar: ImageView? = null
    // Swallows the OK key-up right after the crop overlay is dismissed
    private var cropJustDismissed = false
    /**
     * Offsets in pixels, not dp. They start from the saved values for the profile, change by
     * dp(12) per D-pad press and are saved only on commit.
     */
    private var cropOffsetX = 0f
    private var cropOffsetY = 0f
    /**
     * Profile name under which commitPhotoCrop stores the offsets.
     */
    private var cropProfileName = ""

    /**
     * Lazy so the prefs file is opened only once a context exists. It holds two floats per
     * profile, under the keys name plus "_x" and name plus "_y".
     */
    private val avatarCropPrefs: SharedPreferences by lazy {
        getSharedPreferences("hudson_avatar_crop", Context.MODE_PRIVATE)
    }

    /** Directory of discoverable profiles, if one has been started. */
    private var discoverableProfilesDirectory: DiscoverableProfilesDirectory? = null
    /**
     * Latest list delivered by the directory callback; replaced whole on each update and then
     * rendered.
     */
    private var discoverableProfiles: List<DiscoverableProfilesDirectory.DiscoverableProfile> = emptyList()
    /**
     * The title block is shared by slides and trailers: showBackdropMeta writes it for slides,
     * showFeaturedMeta for trailers, and featuredActive decides which of the two may write.
     */
    private lateinit var pickerBackdropLogo: ImageView
    private lateinit var pickerBackdropType: TextView
    private lateinit var pickerBackdropTitle: TextView
    private lateinit var pickerWatchLaterBtn: TextView
    /**
     * A handler of its own, so the hint's hide timer can be cancelled and re-posted without
     * touching slideshow callbacks on bgHandler.
     */
    private val watchLaterHintHandler = Handler(Looper.getMainLooper())
    /**
     * One Runnable instance, so removeCallbacks can cancel a pending hide before a new one is
     * posted.
     */
    private val watchLaterHintHide = Runnable { hideWatchLaterHint() }

    // Whether the who's-watching column stays pinned visible; persisted in its own prefs file.
    private val WW_PREFS = "hudson_who_watching"
    /**
     * Read in both the key handler and FeaturedImmersiveController.start, so a pin set here also
     * stops auto-hide the next time the controller starts.
     */
    private val KEY_COLUMN_PINNED = "column_pinned"

    /**
     * Held as one instance so showColumnPinHint can drop a pending fade before posting again;
     * showing the hint twice then restarts the 3.5 s wait instead of fading early.
     */
    private val columnPinHintFade = Runnable {
        findViewById<TextView?>(R.id.pickerColumnPinHint)?.animate()?.alpha(0f)?.setDuration(500)?.start()
    }

    /**
     * Read from prefs on each call, default false, meaning the column auto-hides.
     */
    private fun isWwColumnPinned() =
        getSharedPreferences(WW_PREFS, MODE_PRIVATE).getBoolean(KEY_COLUMN_PINNED, false)

    /**
     * apply() writes to disk in the background, but the in-memory value changes at once, so the
     * next isWwColumnPinned call already sees it.
     */
    private fun setWwColumnPinned(v: Boolean) =
        getSharedPreferences(WW_PREFS, MODE_PRIVATE).edit().putBoolean(KEY_COLUMN_PINNED, v).apply()

    /**
     * The text names what LEFT would do next, so it depends on the current pin state.
     */
    private fun showColumnPinHint() {
        val hint = findViewById<TextView?>(R.id.pickerColumnPinHint) ?: return
        hint.text = if (isWwColumnPinned()) "◀  LEFT to let column auto-hide"
                    else                    "◀  LEFT to keep column visible"
        // Cancelling first lets the fade-in start from whatever alpha a running fade-out reached.
        hint.animate().cancel()
        hint.animate().alpha(1f).setDuration(240).start()
        hint.removeCallbacks(columnPinHintFade)
        hint.postDelayed(columnPinHintFade, 3500)
    }

    /** Launch the configured home screen, skipping the who's-watching step. */
    private fun launchConfiguredHome() {
        // Flags are checked in this order, so when several are true the premium home wins over the
        // TV box home, and so on; with none set HomeActivity opens.
        val preferences = com.obrivio.tv.data.AppPreferences.get(this)
        val destination: Class<*> = when {
            preferences.isPremiumHome -> HudsonPremiumActivity::class.java
            preferences.isTvBoxHome -> TvBoxHomeActivity::class.java
            preferences.isSparkHome -> SparkHomeActivity::class.java
            preferences.isFireHome -> FireHomeActivity::class.java
            else -> HomeActivity::class.java
        }
        // Every home launched from here gets this extra set to true.
        startActivity(Intent(this, destination).apply {
            putExtra("hudson.extra.SKIP_WHO_WATCHING", true)
        })
    }

    // ── onCreate ──────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters here: the first-run check runs before bindViews, the poster wall is
        // inserted before the trailer is attached, and the profiles store is prepared before the
        // first renderProfiles.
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
        // Example: flag false with username and password both non-blank → the flag becomes true, a
        // telemetry counter is bumped and the next check passes. A blank password leaves the flag
        // false and sends the user to FirstRunActivity.
        if (!earlyPrefs.onboardingComplete && earlyPrefs.username.isNotBlank() && earlyPrefs.password.isNotBlank()) {
            earlyPrefs.onboardingComplete = true
            TelemetryCounters.inc(this, "onboarding_backfills")
            android.util.Log.i("ProfilePicker", "onboardingComplete backfilled at picker entry (device was credentialed but flag was false)")
        }

        // Finishing inside onCreate makes the framework skip onResume and onPause and go to
        // onDestroy, which touches only nullable fields, so the unassigned lateinit views are
        // never read.
        if (!earlyPrefs.onboardingComplete) {
            startActivity(Intent(this, FirstRunActivity::class.java))
            finish()
            return
        }

        // Must run before any view field is used below.
        bindViews()

        // Prime crossfade alpha so the first load has something to flip from.
        // A = front (visible), B = back (transparent)
        bgImageA.alpha = 1f; bgImageA.visibility = View.VISIBLE
        // B starts visible but fully transparent, so the first crossfade in advanceBackdrop only
        // has to animate alpha.
        bgImageB.alpha = 0f; bgImageB.visibility = View.VISIBLE
        // Both layers start Ken-Burns zoomed.
        listOf(bgImageA, bgImageB).forEach { iv -> iv.scaleX = 1.12f; iv.scaleY = 1.12f }

        // Insert the poster wall just beneath pickerFeaturedTrailerView.
        runCatching {
            // Any failure in this block, such as a missing view or a parent that is not a
            // ConstraintLayout, leaves posterWall null and the slideshow in charge.
            val featuredView  = findViewById<View>(R.id.pickerFeaturedTrailerView)
            val homeBackdrop  = findViewById<ImageView>(R.id.pickerFeaturedBackdropView)
            // The wall is inserted only when the trailer view sits directly in a ConstraintLayout;
            // otherwise rootLayout is null and nothing is added.
            val rootLayout    = (featuredView?.parent as? androidx.constraintlayout.widget.ConstraintLayout)
            if (rootLayout != null) {
                val wall = PosterWallView(this)
                // MATCH_CONSTRAINT with all four edges tied to the parent makes the wall fill the
                // whole layout.
                val lp = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(
                    androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                    androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                ).also { p ->
                    p.topToTop       = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                    p.bottomToBottom = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                    p.startToStart   = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                    p.endToEnd       = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
                }
                wall.setBackgroundColor(0xFF0A0A0D.toInt())
                // Children draw in index order, so adding the wall at the trailer view's index
                // pushes the trailer one place up and it draws over the wall.
                val insertIdx = rootLayout.indexOfChild(featuredView)
                rootLayout.addView(wall, insertIdx, lp)
                // From here on a non-null posterWall stops slideRunnable and tryShowFirstBackdrop
                // and changes what switchToBackdropsOnly hides.
                posterWall = wall
                wall.load()
                // Clear the layers that would otherwise paint over or under the wall.
                homeBackdrop?.alpha = 0f
                (featuredView as? PlayerView)?.setBackgroundColor(0)
                // The slideshow layers are made transparent so they do not cover the wall.
                bgImageA.alpha = 0f
                bgImageB.alpha = 0f
            }
        }

        // Runs before the onboarding seed and the Guest avatar call, so the store's defaults exist
        // before either writes to it.
        ProfilesStore.ensureDefaults(this)
        seedProfileFromOnboarding()
        // Runs on every onCreate, so Guest's avatar is set to this drawable each time the picker
        // is created.
        ProfilesStore.setAvatar(this, "Guest", R.drawable.avatar_hudson_fun_alien)
        // Reads the profile list after the seeding above, so a seeded onboarding profile means
        // more than one profile and no welcome dialog.
        maybeShowWelcomeCustomization()

        // Pause any playback left running when the picker opens.
        runCatching { LivePlaybackManager.pauseForVod(this) }
        // Each pause is wrapped in runCatching so a failing playback controller cannot stop the
        // picker from opening; onDestroy resumes live playback.
        runCatching { VodPlaybackController.pauseIfPlaying() }

        // Wire the featured-TV trailer into pickerFeaturedTrailerView.
        val pickerTrailerView = findViewById<androidx.media3.ui.PlayerView>(R.id.pickerFeaturedTrailerView)
        // Layouts without the trailer view skip the featured player entirely.
        if (pickerTrailerView != null) tryAttachFeaturedTrailer(pickerTrailerView)

        // Warming up first gives tryShowFirstBackdrop a chance to find items already cached and
        // show one at once.
        ProfilePickerBackdropStore.warmup(this)

        // Returns at once when the poster wall was inserted.
        tryShowFirstBackdrop()

        // The first render: with initialFocusApplied still false it asks for focus on the active
        // profile's card.
        renderProfiles()
        // The ticker lives in lifecycleScope, so it ends when the activity is destroyed.
        startClockTicker()
        // The callback may arrive after the activity has gone, hence the isFinishing and
        // isDestroyed guard; cards are rebuilt only when profiles were created or changed.
        HouseholdProfileSync.syncNow(this) { created, changed, _ ->
            if (isFinishing || isDestroyed) return@syncNow
            if (changed || created.isNotEmpty()) {
                renderProfiles()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so edits to the profiles file made while paused
        // trigger no render from this listener.
        getSharedPreferences("hudson_profiles", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(profileStoreListener)
        // Reconcile backdrop style on every resume.
        applyBackdropStyle()

        // Discoverable remote profiles directory.
        if (discoverableProfilesDirectory == null) {
            // Created once and reused across resumes. Its callback moves to the UI thread before
            // storing the list and rendering, since views must be touched on the main thread.
            discoverableProfilesDirectory = DiscoverableProfilesDirectory(this) { profiles ->
                runOnUiThread { discoverableProfiles = profiles; renderProfiles() }
            }
        }
        // Started on every resume and stopped in onPause, so discovery runs only while the screen
        // is in front.
        discoverableProfilesDirectory?.start()

        // Set by onPause when a player existed; the immersive controller is restarted too because
        // onPause stopped it.
        if (featuredPaused) {
            featuredPaused = false
            // stop() leaves the player started, so start() alone would do nothing.
            featuredTrailerPlayer?.let { it.release(); it.start(); featuredImmersive.start() }
        }

        // Backdrop-only skins: nothing else moves.
        if (backdropStyleSuppressesSlides()) return

        // Prefers the store's latest list, so slides fetched while paused are picked up.
        val prefetched = ProfilePickerBackdropStore.backdropItems
        if (prefetched.isNotEmpty()) backdropItems = prefetched

        // With no items the code falls back to tryShowFirstBackdrop, which polls the store.
        if (backdropItems.isNotEmpty()) {
            // showFirstBackdropNow also posts slideRunnable, so both branches leave the loop
            // scheduled 15 s out.
            if (!backdropShown) {
                // Nothing on screen yet — show the first slide now.
                showFirstBackdropNow(backdropItems[0])
            } else {
                // Already on screen — just restart the loop.
                bgHandler.removeCallbacks(slideRunnable)
                // Removing first keeps exactly one pending slideRunnable no matter how often
                // onResume runs.
                bgHandler.postDelayed(slideRunnable, SLIDE_INTERVAL_MS)
            }
        } else {
            // Cache miss → fetch and show the first backdrop when it arrives.
            tryShowFirstBackdrop()
        }
    }

    /** After 5 featured-TV trailer idles with zero input, collapse the
     * ambient cycle to static backdrops only: trailers stop and the
     * featured chrome hides. */
    private fun switchToBackdropsOnly() {
        // Guard so the switch runs only once even if onItem keeps reporting trailers.
        if (backdropOnlyMode) return
        backdropOnlyMode = true
        android.util.Log.i("ProfilePicker", "idle: $IDLE_TRAILER_LIMIT featured trailers, no input — backdrops only")
        // Posted rather than run inline, so the player is released after the onItem callback that
        // triggered this has returned.
        bgHandler.post {
            runCatching { featuredTrailerPlayer?.release() }
            featuredTrailerPlayer = null
            featuredActive = false
            // forceShowAndDisableHide brings the column back and cancels any pending hide before
            // stop() marks the controller not running; after that DPAD LEFT no longer toggles the
            // pin.
            featuredImmersive.forceShowAndDisableHide()
            featuredImmersive.stop()
            // With a poster wall only the trailer surface and its labels are hidden; the slideshow
            // stays off because slideRunnable returns while the wall exists.
            if (posterWall != null) {
                // Hide the trailer surface and the now-empty chrome so only the wall shows.
                runCatching {
                    findViewById<View>(R.id.pickerFeaturedTrailerView)?.visibility = View.GONE
                    findViewById<View>(R.id.pickerMeta)?.visibility               = View.GONE
                    findViewById<View>(R.id.pickerMetaLabel)?.visibility          = View.GONE
                }
            } else {
                // Without a wall the slideshow takes over again: featuredActive is now false, so
                // the reposted slideRunnable will advance slides.
                bgImageA.visibility = View.VISIBLE
                if (backdropItems.isNotEmpty()) {
                    bgHandler.removeCallbacks(slideRunnable)
                    bgHandler.postDelayed(slideRunnable, SLIDE_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Undoes what onResume started, in roughly the same pairs: listener, slideshow timer, drift,
     * network directory and featured playback.
     */
    override fun onPause() {
        super.onPause()
        getSharedPreferences("hudson_profiles", Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(profileStoreListener)
        // Only slideRunnable is removed; the crop-flag reset and a pending backdrops-only switch
        // stay queued on bgHandler.
        bgHandler.removeCallbacks(slideRunnable)
        stopPanAnimator()
        discoverableProfilesDirectory?.stop()
        // Recorded before stop() so onResume knows a player existed and should be restarted.
        featuredPaused = featuredTrailerPlayer != null
        featuredTrailerPlayer?.stop()
        featuredImmersive.stop()
    }

    /**
     * The directory is closed, not just stopped, and the player released, since neither is reused
     * after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Setting the field to null lets a later onResume on a new instance build a fresh
        // directory.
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
        /**
         * renderProfiles reads this extra through the same literal string; when true, selection
         * returns RESULT_OK instead of opening a home screen.
         */
        const val EXTRA_SWITCH_MODE = "extra_profile_switch_mode"
        /**
         * Time between slide changes, and also the delay before the first advance after a slide is
         * shown.
         */
        private const val SLIDE_INTERVAL_MS = 15_000L
        /**
         * Both layers fade over this time in opposite directions, so the outgoing one is still
         * visible until the incoming one is opaque.
         */
        private const val CROSSFADE_MS      = 1_200L
        /**
         * onItem switches only when the count exceeds this, so the sixth trailer in a row with no
         * key press triggers backdrops-only mode.
         */
        private const val IDLE_TRAILER_LIMIT = 5
        /**
         * Key in the "hudson_profiles" prefs file that profileStoreListener watches.
         */
        private const val PROFILES_KEY = "profiles_json_v1"
        /**
         * Shared by local and network cards; the add tile runs its own copy. Focused cards go to
         * scale 1.06 and alpha 1, unfocused ones to scale 1 and alpha 0.55, over 150 ms.
         */
        private fun applyFocusVisual(
            focusRing: View?,
            name: TextView,
            card: FrameLayout,
            hasFocus: Boolean,
        ) {
            focusRing?.visibility = if (hasFocus) View.VISIBLE else View.GONE
            name.setTextColor(if (hasFocus) 0xFFFFD55A.toInt() else 0xFFFFFFFF.toInt())
            card.animate()
                .scaleX(if (hasFocus) 1.06f else 1f)
                .scaleY(if (hasFocus) 1.06f else 1f)
                .alpha(if (hasFocus) 1f else 0.55f)
                .setDuration(150)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    // ── Background slideshow ──────────────────────────────────────────────────

    /** Advances the backdrop every SLIDE_INTERVAL_MS while no trailer or poster wall is up. */
    private val slideRunnable = object : Runnable {
        // Returning without reposting ends the loop while a trailer owns the title or a wall
        // exists; only showFirstBackdropNow, onResume or switchToBackdropsOnly post it again.
        override fun run() {
            if (featuredActive || posterWall != null) return
            if (backdropItems.isNotEmpty()) advanceBackdrop()
            // Reposts even with an empty list, so the loop keeps waiting for slides.
            bgHandler.postDelayed(this, SLIDE_INTERVAL_MS)
        }
    }

    /**
     * Curve used for the featured title fades and the immersive panel slide.
     */
    private val APPLE_EASE_IN_OUT = PathInterpolator(0.25f, 0.10f, 0.25f, 1f)

    /** Re-renders the profiles whenever profiles_json_v1 changes in ProfilesStore's file. */
    private val profileStoreListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == PROFILES_KEY) {
                // The listener can fire from an apply() on another thread, so the render is sent
                // to the UI thread.
                runOnUiThread { renderProfiles() }
            }
        }

    /**
     * A different curve, used for the Watch Later hint and button fades.
     */
    private val appleEaseInOut = PathInterpolator(0.4f, 0f, 0.2f, 1f)

    /**
     * Tries the personalized queue first when a profile is selected, and the manifest queue
     * otherwise or when the personalized one will not attach. Whichever attaches becomes
     * featuredTrailerPlayer and takes the title from the slideshow.
     */
    private fun tryAttachFeaturedTrailer(pickerTrailerView: PlayerView) {
        val pickerBackdropView = findViewById<ImageView>(R.id.pickerFeaturedBackdropView)
        // Runs for each item the player shows: stores it, writes the title, shows the Watch Later
        // button only for trailers and counts trailers toward the idle limit, which any key press
        // resets.
        val onItem: (FeaturedManifestStore.Item) -> Unit = { featured ->
            currentFeaturedItem = featured
            showFeaturedMeta(featured.title)
            if (featured.isTrailer) showWatchLaterButton() else hideWatchLaterButton()
            if (featured.isTrailer && !backdropOnlyMode) {
                // Example: trailers 1 through 5 only raise the count; the sixth makes it 6, above
                // the limit of 5, and the screen switches to backdrops only.
                idleTrailerCount++
                if (idleTrailerCount > IDLE_TRAILER_LIMIT) switchToBackdropsOnly()
            }
        }
        // Setting featuredActive also makes showBackdropMeta and slideRunnable return early from
        // now on.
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
        // This branch returns after launching, so the manifest path below runs only when there is
        // no selected profile or as the fallback inside the coroutine.
        if (activeProfile != null) {
            // lifecycleScope cancels the build if the activity is destroyed first.
            lifecycleScope.launch {
                // Any Throwable from the builder, including its own errors, falls back to the
                // manifest's item list, so attachItems always gets a list.
                val personalized = try {
                    PersonalizedFeaturedQueueBuilder.build(this@ProfilePickerActivity, activeProfile, 2)
                } catch (e: Throwable) {
                    android.util.Log.w("ProfilePicker", "personalized build failed: ${e.message}")
                    FeaturedManifestStore.current(this@ProfilePickerActivity).items
                }
                // Prevents building a player for an activity that is already finishing.
                if (isFinishing) return@launch
                val p = FeaturedTrailerPlayer.build(this@ProfilePickerActivity, pickerTrailerView, pickerBackdropView, onItem)
                val m = FeaturedManifestStore.current(this@ProfilePickerActivity)
                // Shuffle and cycle limits come from the manifest even for the personalized list.
                if (p.attachItems(personalized, shuffle = m.isShuffle, cycleMax = m.maxPerCycle)) {
                    featuredTrailerPlayer = p
                    takeOverTitleOwnership()
                    p.start()
                    featuredImmersive.start()
                } else {
                    // personalized queue didn't attach -> generic manifest
                    tryAttachFromManifest(pickerTrailerView, pickerBackdropView, onItem, takeOverTitleOwnership)
                }
            }
            // Stops here so the generic manifest path is not also started at once.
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
        // The first attempt runs synchronously; only on failure does a coroutine retry in the
        // background.
        fun attemptAttach() {
            val p = FeaturedTrailerPlayer.build(this, pickerTrailerView, pickerBackdropView, onItem)
            if (p.attach()) {
                featuredTrailerPlayer = p
                takeOverTitleOwnership()
                p.start()
                featuredImmersive.start()
                return
            }
            // Retries build a new player each time rather than re-attaching the failed one.
            lifecycleScope.launch {
                // The deadline is checked before each wait, so a last attempt can still run
                // shortly after 15 s.
                val deadline = System.currentTimeMillis() + 15_000
                var delayMs = 500L
                // The loop ends early once any path has set featuredTrailerPlayer, or when
                // lifecycleScope is cancelled.
                while (isActive && featuredTrailerPlayer == null && System.currentTimeMillis() < deadline) {
                    delay(delayMs)
                    val retryPlayer = FeaturedTrailerPlayer.build(this@ProfilePickerActivity, pickerTrailerView, pickerBackdropView, onItem)
                    if (retryPlayer.attach()) {
                        featuredTrailerPlayer = retryPlayer
                        takeOverTitleOwnership()
                        retryPlayer.start()
                        featuredImmersive.start()
                        break
                    }
                    // Waits grow 500, 750, 1125, 1687, then 2500 ms each; attempts land near 0.5,
                    // 1.25, 2.4, 4.1, 6.6, 9.1, 11.6, 14.1 and 16.6 s, nine retries in all.
                    delayMs = (delayMs * 1.5).toLong().coerceAtMost(2500L)
                }
            }
        }
        // The same call serves the no-profile path and the personalized fallback.
        attemptAttach()
    }

    // MARK: - Watch Later menu hint

    private fun showWatchLaterHint() {
        // One fade-in, then hide after a delay.
        runOnUiThread {
            // Returns quietly when the layout has no hint view.
            val hint = findViewById<TextView>(R.id.pickerAddWatchLaterHint) ?: return@runOnUiThread
            hint.text = "≡  MENU to add to Watch Later"
            hint.visibility = View.VISIBLE
            hint.animate().cancel()
            // Start delay 350 ms plus a 550 ms fade: the hint is fully shown about 0.9 s after the
            // call.
            hint.animate().alpha(1f).setStartDelay(350).setDuration(550)
                .setInterpolator(appleEaseInOut).start()
            watchLaterHintHandler.removeCallbacks(watchLaterHintHide)
            // 5,350 ms covers the 900 ms fade-in plus about 4.45 s fully visible.
            watchLaterHintHandler.postDelayed(watchLaterHintHide, 5_350L)
        }
    }

    private fun hideWatchLaterHint() {
        runOnUiThread {
            val hint = findViewById<TextView>(R.id.pickerAddWatchLaterHint) ?: return@runOnUiThread
            // A manual hide cancels the pending timed hide, so the two never overlap.
            watchLaterHintHandler.removeCallbacks(watchLaterHintHide)
            hint.animate().cancel()
            hint.animate().alpha(0f).setDuration(400).setInterpolator(appleEaseInOut)
                .withEndAction { hint.visibility = View.GONE }
                .start()
        }
    }

    // MARK: - Watch Later action button

    private fun showWatchLaterButton() {
        // Each new item re-runs the fade; cancel() stops a half-finished fade-out so its end
        // action does not set GONE after this.
        runOnUiThread {
            val btn = pickerWatchLaterBtn ?: return@runOnUiThread
            btn.visibility = View.VISIBLE
            btn.animate().cancel()
            btn.animate().alpha(1f).setStartDelay(350).setDuration(500)
                .setInterpolator(appleEaseInOut).start()
        }
    }

    /**
     * Called when a non-trailer item starts showing.
     */
    private fun hideWatchLaterButton() {
        runOnUiThread {
            val btn = pickerWatchLaterBtn ?: return@runOnUiThread
            // Don't hide while the user is focused on it
            if (btn.hasFocus()) return@runOnUiThread
            btn.animate().cancel()
            // GONE is set only after the fade, so the button stays in layout and focusable until
            // then.
            btn.animate().alpha(0f).setDuration(300).setInterpolator(appleEaseInOut)
                .withEndAction { pickerWatchLaterBtn?.visibility = View.GONE }
                .start()
        }
    }

    /**
     * Adds or removes the current trailer from movie Watch Later, preferring a catalog movie ID
     * over the raw featured ID, and shows a hint telling which case applied.
     */
    private fun toggleCurrentFeaturedIntoWatchLater() {
        val item = currentFeaturedItem ?: return
        // Only trailers with a non-blank tmdbId can be saved; other items are ignored.
        if (!item.isTrailer || item.tmdbId.isBlank()) return

        val prefs = AppPreferences.get(this)

        // Resolve to a Xtream movie ID. Order:
        //   1. TMDB enrichment cache direct hit.
        //   2. Normalized-title fallback into the same cache.
        //   3. Title match against TrailerModeActivity's prewarmed movie catalog.
        //   4. Final fallback: save the raw TMDB id.
        val ready = TmdbEnrichmentCache.ready
        // The title lookup runs only when the ID lookup misses.
        val directHit = TmdbEnrichmentCache.movieById(item.tmdbId)
        val titleHit = if (directHit == null) TmdbEnrichmentCache.findMovieByTitle(item.title) else null
        // The prewarmed-catalog match runs only when both cache lookups miss; any failure inside
        // becomes null.
        val xtreamId: String? = if (directHit == null && titleHit == null) {
            // Last-ditch title match against the prewarmed trailer catalog.
            runCatching {
                val norm = MergedVodCatalog.normalizeMovieKey(item.title)
                TrailerModeActivity.prewarmedMoviesPublic()
                    ?.firstOrNull { MergedVodCatalog.normalizeMovieKey(it.title) == norm }
                    ?.xtreamId
            }.getOrNull()
        } else null
        // Example: no cache hit and a catalog match with xtreamId "123" saves "123"; when
        // everything misses, the item's own tmdbId is saved and matched is false.
        val savedId: String = directHit?.id ?: when {
            titleHit != null -> titleHit.id
            else -> xtreamId ?: item.tmdbId
        }
        // true when any of the three lookups resolved an ID.
        val matched = directHit != null || titleHit != null || xtreamId != null
        // Returns whether the ID is in the list after the toggle: true means added, false removed.
        val added = prefs.toggleMovieWatchLater(savedId)
        android.util.Log.i("WatchLater", "WW toggle: title=\"${item.title}\" itemTmdb=${item.tmdbId} cacheReady=$ready directHit=${directHit?.id ?: "no"} titleHit=${titleHit?.id ?: "no"} → savedId=$savedId nowInList=$added")

        val hintView = findViewById<android.widget.TextView>(com.obrivio.tv.R.id.pickerAddWatchLaterHint) ?: return
        // Checked in order: removal wins, then a matched add, then an unmatched add while the
        // cache is still loading, then an unmatched add after loading.
        hintView.text = when {
            !added -> "✗  Removed from Watch Later"
            matched -> "✓  ${item.title} → Watch Later"
            !ready -> "⚠  Catalog loading — try again in a moment"
            else -> "⚠  ${item.title} — saved (not in your catalog)"
        }
        hintView.visibility = View.VISIBLE
        hintView.animate().cancel()
        hintView.animate().alpha(1f).setDuration(220).start()
        watchLaterHintHandler.removeCallbacks(watchLaterHintHide)
        // A matched add hides after 2.5 s; every other case stays 4.5 s so the longer message can
        // be read.
        watchLaterHintHandler.postDelayed(watchLaterHintHide, if (matched) 2500L else 4500L)
    }

    /**
     * Always sets "NOW FEATURING" as the type, hides the logo and shows plain title text after a
     * 350 ms fade-out, then fades the new title in over 550 ms.
     */
    private fun showFeaturedMeta(title: String) {
        runOnUiThread {
            // Cancelling drops a pending end action from showBackdropMeta, since end actions run
            // only when an animation ends normally, so a slide title cannot overwrite the featured
            // one.
            pickerBackdropTitle.animate().cancel()
            pickerBackdropType.animate().cancel()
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

    /**
     * Shows the first slide now if the store has items; otherwise polls the store in a coroutine
     * until items appear.
     */
    private fun tryShowFirstBackdrop() {
        // The wall replaces the slideshow, so nothing is shown.
        if (posterWall != null) return
        val existing = ProfilePickerBackdropStore.backdropItems
        if (existing.isNotEmpty()) {
            backdropItems = existing
            showFirstBackdropNow(existing[0])
            return
        }
        // No deadline: it polls until items appear, a slide is already shown or the scope is
        // cancelled.
        lifecycleScope.launch {
            var delayMs = 500L
            while (true) {
                // backdropShown lets onResume's own first slide end this loop.
                if (!isActive || backdropShown) return@launch
                delay(delayMs)
                // Re-warms the store before every check.
                ProfilePickerBackdropStore.warmup(this@ProfilePickerActivity)
                val items = ProfilePickerBackdropStore.backdropItems
                if (items.isNotEmpty()) {
                    backdropItems = items
                    showFirstBackdropNow(items[0])
                    return@launch
                }
                // Waits grow 500, 750, 1125, 1687, 2530, 3795 ms, then stay at the 5 s cap.
                delayMs = (delayMs * 1.5).toLong().coerceAtMost(5_000L)
            }
        }
    }

    /**
     * Always uses bgImageA as the front layer and leaves bgFlipped and bgIndex as they are.
     */
    private fun showFirstBackdropNow(item: ProfilePickerBackdropStore.BackdropItem) {
        bgImageA.alpha = 1f
        bgImageA.visibility = View.VISIBLE
        loadIntoLayer(bgImageA, item)
        startPanAnimator(bgImageA)
        showBackdropMeta(item)
        backdropShown = true
        bgHandler.removeCallbacks(slideRunnable)
        // Any pending slideRunnable is replaced, so the next advance comes a full 15 s after this
        // slide.
        bgHandler.postDelayed(slideRunnable, SLIDE_INTERVAL_MS)
    }

    /**
     * Keys are handled in layers: interaction tracking, Watch Later toggle, column pin, swallowing
     * the OK release after a crop, card focus movement, and finally the crop overlay controls when
     * it is open.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key presses count as user interaction for the immersive controller.
        if (event.action == KeyEvent.ACTION_DOWN && featuredImmersive.isRunning()) {
            featuredImmersive.onUserInteraction()
        }
        // Any key press resets the idle trailer counter.
        if (event.action == KeyEvent.ACTION_DOWN) idleTrailerCount = 0
        // Menu / Bookmark / Y key while a featured trailer is showing → toggle it in Watch Later.
        when (event.keyCode) {
            // Menu, bookmark and the Y button all toggle Watch Later.
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_BOOKMARK,
            KeyEvent.KEYCODE_BUTTON_Y -> {
                // Ignored while the crop overlay is open; with no trailer showing the key goes on
                // to the later handlers.
                if (event.action == KeyEvent.ACTION_DOWN && cropOverlayRoot == null) {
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
            featuredImmersive.isRunning() && cropOverlayRoot == null
        ) {
            // LEFT is kept for leaving the Watch Later button, which points its left focus at
            // profileContainer.
            val focused = currentFocus
            // A null focus also toggles the pin.
            if (focused == null || focused.id != com.obrivio.tv.R.id.pickerWatchLaterBtn) {
                val pinned = isWwColumnPinned()
                setWwColumnPinned(!pinned)
                // Example: pinned false → the pin becomes true, the column is shown and auto-hide
                // is off; pressing again sets it false and restarts the 10 s hide timer.
                if (!pinned) featuredImmersive.forceShowAndDisableHide() else featuredImmersive.resumeAutoHide()
                val message = if (!pinned) "★ Pinned — profile column stays visible"
                    else "Unpinned — column will auto-hide"
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                showColumnPinHint()
                return true
            }
        }
        // Both the DPAD_CENTER and ENTER codes count as OK here and in the card listener.
        val isOkEvent = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER
        // The overlay commits on OK key-down, so the matching key-up would reach the focused card,
        // whose listener clicks on release and would select the profile.
        if (cropJustDismissed && isOkEvent && event.action == KeyEvent.ACTION_UP) return true

        // D-pad UP/DOWN moves focus between the visible profile cards while the crop overlay is closed.
        if (event.action == KeyEvent.ACTION_DOWN && cropOverlayRoot == null &&
            (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN || event.keyCode == KeyEvent.KEYCODE_DPAD_UP) &&
            this::profileContainer.isInitialized
        ) {
            // Movement is done by hand over visible, focusable children, so non-focusable section
            // labels are skipped.
            val container = profileContainer
            val children = (0 until container.childCount).map { container.getChildAt(it) }
            val focusable = children.filter { it.visibility == View.VISIBLE && it.isFocusable }
            // findFocus covers focus held by a child view inside a card.
            val idx = focusable.indexOfFirst { it.hasFocus() || it.findFocus() != null }
            if (idx >= 0) {
                val next = idx + if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
                // Example: three focusable cards with focus on index 2; DOWN gives 3, out of
                // range, so focus stays put.
                if (next >= 0 && next < focusable.size) {
                    focusable[next].requestFocus()
                    scrollCardIntoView(focusable[next])
                }
                // Consumed even at either end, so UP and DOWN never move focus out of the column.
                return true
            }
        }

        // With no overlay every remaining key goes through normal dispatch.
        if (cropOverlayRoot == null) return super.dispatchKeyEvent(event)
        // While the overlay is open every key-up is consumed.
        if (event.action != KeyEvent.ACTION_DOWN) return true

        // Example: at density 2.0 each press moves the preview 24 px.
        val step = dp(12).toFloat()
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT  -> { cropOffsetX -= step; updateCropPreview(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { cropOffsetX += step; updateCropPreview(); return true }
            KeyEvent.KEYCODE_DPAD_UP    -> { cropOffsetY -= step; updateCropPreview(); return true }
            KeyEvent.KEYCODE_DPAD_DOWN  -> { cropOffsetY += step; updateCropPreview(); return true }
            // OK saves the offsets and closes the overlay.
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER      -> { commitPhotoCrop(); return true }
            // BACK closes the overlay without saving, restoring neither the preview nor the card.
            KeyEvent.KEYCODE_BACK       -> { dismissCropOverlay(); return true }
        }
        // Any other key-down is consumed as well, so nothing behind the overlay reacts.
        return true
    }

    /**
     * Sets every lateinit view field and wires the Watch Later button; must run before any method
     * that reads them.
     */
    private fun bindViews() {
        bgImageA = findViewById(R.id.bgImageA)
        bgImageB = findViewById(R.id.bgImageB)

        pickerClock = findViewById(R.id.pickerClock)

        pickerBackdropLogo = findViewById(R.id.pickerBackdropLogo)
        pickerBackdropTitle = findViewById(R.id.pickerBackdropTitle)
        pickerBackdropType = findViewById(R.id.pickerBackdropType)

        profileContainer = findViewById(R.id.profileContainer)

        pickerSub = findViewById(R.id.pickerSub)
        pickerHint = findViewById(R.id.pickerHint)

        pickerWatchLaterBtn = findViewById(R.id.pickerWatchLaterBtn)
        // The background is rebuilt on each focus change because focused and unfocused states use
        // different fill and stroke.
        pickerWatchLaterBtn.background = watchLaterBackground(focused = false)
        // Focus on the button counts as interaction, so the column does not hide while the user is
        // on it.
        pickerWatchLaterBtn.setOnFocusChangeListener { v, hasFocus ->
            v as TextView
            v.setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
            v.background = watchLaterBackground(focused = hasFocus)
            v.animate()
                .scaleX(if (hasFocus) 1.06f else 1.0f)
                .scaleY(if (hasFocus) 1.06f else 1.0f)
                .setDuration(150)
                .start()

            if (hasFocus) {
                if (featuredImmersive.isRunning()) featuredImmersive.onUserInteraction()
            }
        }
        pickerWatchLaterBtn.setOnClickListener {
            toggleCurrentFeaturedIntoWatchLater()
        }
        // LEFT from the button goes back to the profile column.
        pickerWatchLaterBtn.nextFocusLeftId = R.id.profileContainer

        // Optional in the layout, so the field is nullable.
        val wm: android.widget.TextView? = findViewById(R.id.pickerHeaderWordmark)
        wm?.text = HudsonBrand.wordmark()
    }

    /**
     * Builds a fresh drawable each call; the stroke is added only unfocused, while the focused
     * state is a solid fill.
     */
    private fun watchLaterBackground(focused: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dp(22).toFloat()
            setColor(if (focused) 0xFFFFD55A.toInt() else 0x66000000)
            if (!focused) setStroke(dp(1), 0x55FFFFFF)
        }
    }

    /**
     * Shows the welcome dialog only while the flag is unset and the store holds exactly one
     * profile named Guest; every other case sets the flag so the check never runs again.
     */
    private fun maybeShowWelcomeCustomization() {
        val prefs = AppPreferences.get(this)
        if (prefs.welcomeCustomizationShown) return

        val profiles = ProfilesStore.getProfiles(this)
        if (profiles.size != 1) {
            prefs.welcomeCustomizationShown = true
            return
        }
        if (!profiles[0].name.equals("Guest", ignoreCase = true)) {
            prefs.welcomeCustomizationShown = true
            return
        }

        // Posted so the dialog opens after onCreate finishes and the window exists.
        bgImageA.post { showWelcomeCustomizationDialog() }
    }

    /**
     * Builds a name field and a 2 × 5 avatar grid in code; Continue renames Guest and stores the
     * avatar, Skip only sets the flag. Both buttons mark the welcome as shown.
     */
    private fun showWelcomeCustomizationDialog() {
        val avatars = listOf(
            R.drawable.avatar_hudson_queen,
            R.drawable.avatar_hudson_king,
            R.drawable.avatar_hudson_legacy,
            R.drawable.avatar_hudson_hero_m,
            R.drawable.avatar_hudson_hero_f,
            R.drawable.avatar_hudson_lux_f_1,
            R.drawable.avatar_hudson_lux_m_1,
            R.drawable.avatar_hudson_f_1,
            R.drawable.avatar_hudson_m_1,
            R.drawable.avatar_hudson_fun_alien,
            R.drawable.avatar_hudson_fun_zombie,
            R.drawable.avatar_hudson_fun_hulk,
            R.drawable.avatar_hudson_fun_jason,
        )

        // Defaults to the first tile, so pressing Continue without picking still stores an avatar.
        var selectedAvatar = R.drawable.avatar_hudson_queen

        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(12))
        }

        val title = android.widget.TextView(this).apply {
            text = HudsonBrand.goldTv("HudsonTV — Welcome")
            textSize = 20f
            setTextColor(Color.WHITE)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, dp(4))
        }
        layout.addView(title)

        val subtitle = android.widget.TextView(this).apply {
            text = "Let's set up your profile. You can change it anytime."
            textSize = 13f
            setTextColor(Color.WHITE)
            alpha = 0.7f
            setPadding(0, 0, 0, dp(14))
        }
        layout.addView(subtitle)

        val nameInput = android.widget.EditText(this).apply {
            hint = "What should we call you?"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setSingleLine(true)
            filters = arrayOf(android.text.InputFilter.LengthFilter(24))
            setTextColor(Color.WHITE)
            setHintTextColor(0x88FFFFFF.toInt())
        }
        val nameLp = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(18) }
        layout.addView(nameInput, nameLp)

        val avatarLabel = android.widget.TextView(this).apply {
            text = "Pick your avatar"
            textSize = 13f
            setTextColor(Color.WHITE)
            alpha = 0.85f
            setPadding(0, 0, 0, dp(8))
        }
        layout.addView(avatarLabel)

        val tilePx = dp(64)
        val gapPx = dp(8)
        val avatarViews = mutableListOf<android.widget.ImageView>()

        // Focus wins over selection; selection wins over the idle ring.
        fun paintRing(iv: android.widget.ImageView, drawableRes: Int, focused: Boolean) {
            // A focused ring wins over the selected ring, which wins over the idle ring; width and
            // colour follow the same order.
            val isSelected = (drawableRes == selectedAvatar)
            val strokeColor = when {
                focused -> 0xFFFFE36A.toInt()
                isSelected -> 0xFFFFFFFF.toInt()
                else -> 0x33FFFFFF
            }
            val strokeWidth = when {
                focused -> dp(5)
                isSelected -> dp(4)
                else -> dp(2)
            }
            val ring = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(Color.TRANSPARENT)
                setStroke(strokeWidth, strokeColor)
            }
            iv.background = ring
            iv.animate()
                .scaleX(if (focused) 1.08f else 1.0f)
                .scaleY(if (focused) 1.08f else 1.0f)
                .setDuration(120)
                .start()
        }

        // 2 rows of 5: tile positions read avatars[0] to avatars[9].
        val rowsCount = 2
        val perRow = 5
        for (rowIdx in 0 until rowsCount) {
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER
                setPadding(0, dp(4), 0, dp(4))
            }
            for (i in 0 until perRow) {
                // Example: rowIdx 1, i 2 → index 7.
                val idx = rowIdx * perRow + i
                val res = avatars[idx]

                val iv = android.widget.ImageView(this).apply {
                    val lp = android.widget.LinearLayout.LayoutParams(tilePx, tilePx).apply {
                        leftMargin = gapPx / 2
                        rightMargin = gapPx / 2
                    }
                    layoutParams = lp
                    scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                    setPadding(dp(4), dp(4), dp(4), dp(4))
                    isFocusable = true
                    isFocusableInTouchMode = true
                    isClickable = true

                    // Loaded through Coil with a circle crop, since the raw drawables are not
                    // round.
                    val imageLoader = coil.Coil.imageLoader(context)
                    val request = coil.request.ImageRequest.Builder(context)
                        .data(res)
                        .target(this)
                        .transformations(coil.transform.CircleCropTransformation())
                        .build()
                    imageLoader.enqueue(request)

                    contentDescription = "Avatar option"

                    // Focus repaints only this tile.
                    onFocusChangeListener = android.view.View.OnFocusChangeListener { v, hasFocus ->
                        paintRing(v as android.widget.ImageView, res, hasFocus)
                    }

                    // Clicking only records the choice and repaints every ring; nothing is saved
                    // until Continue.
                    setOnClickListener {
                        selectedAvatar = res
                        for (other in avatarViews) {
                            paintRing(other, avatars[avatarViews.indexOf(other)], other.isFocused)
                        }
                    }
                }
                avatarViews.add(iv)
                row.addView(iv)
                // Gives each tile its idle or selected ring before any focus arrives.
                paintRing(iv, res, focused = false)
            }
            layout.addView(row)
        }

        // Not cancelable, so BACK does nothing and the user must press Continue or Skip.
        val dlg = android.app.AlertDialog.Builder(
            this,
            com.obrivio.tv.R.style.Theme_HudsonTV_Dialog_Solid
        ).setView(layout)
            .setCancelable(false)
            .setPositiveButton("Continue") { _, _ ->
                val raw = nameInput.text?.toString()?.trim().orEmpty()
                // Example: "ann" renames Guest to "ann", makes it active and sets its avatar; a
                // blank entry or "guest" keeps Guest and only changes its avatar.
                if (raw.isNotBlank() && !raw.equals("Guest", ignoreCase = true)) {
                    ProfilesStore.renameProfile(this@ProfilePickerActivity, "Guest", raw)
                    ProfilesStore.setActive(this@ProfilePickerActivity, raw)
                    ProfilesStore.setAvatar(this@ProfilePickerActivity, raw, selectedAvatar)
                } else {
                    ProfilesStore.setAvatar(this@ProfilePickerActivity, "Guest", selectedAvatar)
                }
                // Set on Continue and on Skip, so the dialog appears once.
                AppPreferences.get(this@ProfilePickerActivity).welcomeCustomizationShown = true
            }
            .setNegativeButton("Skip") { _, _ ->
                AppPreferences.get(this@ProfilePickerActivity).welcomeCustomizationShown = true
            }
            .create()

        // Puts focus on the first tile so the remote can navigate at once.
        dlg.setOnShowListener {
            avatarViews.firstOrNull()?.requestFocus()
        }

        dlg.show()
    }

    /**
     * Adds the name entered during onboarding as a profile unless it is blank, is Guest, or
     * already exists in any letter case.
     */
    private fun seedProfileFromOnboarding() {
        val prefs = AppPreferences.get(this)
        val newName = prefs.profileName.trim()
        // Example: " Ann " becomes "Ann"; "guest" is ignored.
        if (newName.isBlank() || newName.equals("Guest", ignoreCase = true)) return

        val profiles = ProfilesStore.getProfiles(this)

        // Case-insensitive, so "ann" blocks a second "Ann".
        val alreadyHasName = profiles.any { it.name.equals(newName, ignoreCase = true) }
        if (alreadyHasName) return

        // The stored avatar id string is mapped to a drawable below.
        val avatarRes = avatarResFromId(prefs.profileAvatarId)
        ProfilesStore.addProfile(this, newName, avatarRes)
    }

    /**
     * Case-insensitive: the id is lowercased with Locale.US. Examples: "F1" → avatar_f_1, "Trophy"
     * → avatar_hudson_legacy, an unknown id → avatar_hudson_f_1.
     */
    private fun avatarResFromId(id: String): Int {
        return when (id.lowercase(Locale.US)) {
            "f1" -> R.drawable.avatar_f_1
            "f2" -> R.drawable.avatar_f_2
            "f3" -> R.drawable.avatar_f_3
            "m2" -> R.drawable.avatar_m_2
            "m3" -> R.drawable.avatar_m_3

            "hf1" -> R.drawable.avatar_hudson_f_1
            "hm1" -> R.drawable.avatar_hudson_m_1
            "hm3" -> R.drawable.avatar_hudson_m_3

            "shulk" -> R.drawable.avatar_hudson_fun_shulk

            "queen",
            "king",
            "hero_m",
            "hero_f",
            "legacy",
            "trophy",
            "zombie",
            "freddy",
            "jason",
            "alien",
            "hulk",
            "couple",
            "lux_f_1",
            "lux_m_1",
            "lux_m_2",
            "hudson_queen",
            "hudson_king",
            "hudson_hero_m",
            "hudson_hero_f",
            "hudson_m_1",
            "hudson_f_1",
            "hudson_m_3",
            "hudson_fun_zombie",
            "hudson_fun_freddy",
            "hudson_fun_jason",
            "hudson_fun_alien",
            "hudson_fun_hulk",
            "hudson_lux_couple",
            "hudson_lux_f_1",
            "hudson_lux_m_1",
            "hudson_lux_m_2",
            "hudson_fun_shulk",
            "hudson_legacy" -> {
                // Short and long aliases share one drawable, for example "king" and "hudson_king".
                when (id.lowercase(Locale.US)) {
                    "queen", "hudson_queen" -> R.drawable.avatar_hudson_queen
                    "king", "hudson_king" -> R.drawable.avatar_hudson_king
                    "hero_m", "hudson_hero_m" -> R.drawable.avatar_hudson_hero_m
                    "hero_f", "hudson_hero_f" -> R.drawable.avatar_hudson_hero_f
                    "lux_f_1", "hudson_lux_f_1" -> R.drawable.avatar_hudson_lux_f_1
                    "lux_m_1", "hudson_lux_m_1" -> R.drawable.avatar_hudson_lux_m_1
                    "lux_m_2", "hudson_lux_m_2" -> R.drawable.avatar_hudson_lux_m_2
                    "legacy", "trophy", "hudson_legacy" -> R.drawable.avatar_hudson_legacy
                    "zombie", "hudson_fun_zombie" -> R.drawable.avatar_hudson_fun_zombie
                    "freddy", "hudson_fun_freddy" -> R.drawable.avatar_hudson_fun_freddy
                    "jason", "hudson_fun_jason" -> R.drawable.avatar_hudson_fun_jason
                    "alien", "hudson_fun_alien" -> R.drawable.avatar_hudson_fun_alien
                    "hulk", "hudson_fun_hulk" -> R.drawable.avatar_hudson_fun_hulk
                    "couple", "hudson_lux_couple" -> R.drawable.avatar_hudson_lux_couple
                    "hudson_fun_shulk" -> R.drawable.avatar_hudson_fun_shulk
                    "hudson_m_1" -> R.drawable.avatar_hudson_m_1
                    "hudson_m_3" -> R.drawable.avatar_hudson_m_3
                    "hudson_f_1" -> R.drawable.avatar_hudson_f_1
                    else -> R.drawable.avatar_hudson_queen
                }
            }

            else -> R.drawable.avatar_hudson_f_1
        }
    }

    /**
     * Subtle “ken burns” drift: a slow, continuous horizontal wander on the
     * newly-shown layer (scale stays fixed so no zoom/blur) so the backdrop
     * never feels frozen between slide changes.
     */
    private fun startPanAnimator(view: View) {
        // Cancelling the old animator first keeps one drift running.
        stopPanAnimator()
        // Travel is 2.4% of screen width, at least 24 px; on a 1920 px screen that is about 46 px
        // each way.
        val travel = (resources.displayMetrics.widthPixels * 0.024f).coerceAtLeast(24f)
        // Runs from -travel to +travel times panDirection over 25 s, then back, forever.
        panAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -travel * panDirection, travel * panDirection).apply {
            duration = 25_000L
            interpolator = LinearInterpolator()
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }

    /**
     * Safe to call with nothing running.
     */
    private fun stopPanAnimator() {
        panAnimator?.cancel()
        panAnimator = null
    }

    /**
     * Called on every resume. "gold" and "off" clear both layers and paint a fixed background on
     * A; any other value restores the 1.12 zoom and leaves the images to the slideshow.
     */
    private fun applyBackdropStyle() {
        val style = AppPreferences.get(this).whosWatchingBackdropStyle
        // Stops the timer so no slide loads over the gradient.
        if (style == "gold") {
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
            // Same clearing as above but with a flat colour.
            bgHandler.removeCallbacks(slideRunnable)
            bgImageA.setImageDrawable(null)
            bgImageB.setImageDrawable(null)
            bgImageA.scaleX = 1f
            bgImageA.scaleY = 1f
            bgImageA.background = null
            bgImageA.setBackgroundColor(0xFF0C0C20.toInt())
            bgImageA.alpha = 1f
            bgImageB.alpha = 0f
        } else {
            // Any other style uses the slideshow images.
            bgImageA.background = null

            // Only the zoom is restored here; images come back when onResume shows or advances a
            // slide.
            bgImageA.scaleX = 1.12f
            bgImageA.scaleY = 1.12f
            bgImageB.scaleX = 1.12f
            bgImageB.scaleY = 1.12f
        }
    }

    /**
     * Must match the two styles applyBackdropStyle treats as static.
     */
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
        // Refreshes from the store on each advance, so newly fetched slides join the rotation.
        ProfilePickerBackdropStore.warmup(this)
        val fresh = ProfilePickerBackdropStore.getBackdropItems()
        // Compared by identity: the list is replaced only when the store hands back a different
        // list object.
        if (fresh.isNotEmpty() && fresh !== backdropItems) {
            backdropItems = fresh
            // Example: bgIndex 7 and a new list of 5 → reset to 0, and the advance below shows
            // item 1.
            if (bgIndex >= backdropItems.size) bgIndex = 0
        }
        // Nothing to show yet; slideRunnable keeps polling.
        if (backdropItems.isEmpty()) return

        // Example: 3 slides with bgIndex 2 → 0, wrapping to the first.
        bgIndex = (bgIndex + 1) % backdropItems.size
        val item     = backdropItems[bgIndex]
        // bgFlipped false means A is front, so B receives the next slide.
        val incoming = if (!bgFlipped) bgImageB else bgImageA
        val outgoing = if (!bgFlipped) bgImageA else bgImageB

        // The load is started before the fade; Coil fills the layer when the image arrives.
        loadIntoLayer(incoming, item)

        // Alternate pan direction per slide.
        panDirection = -panDirection
        // Same travel formula as startPanAnimator.
        val travel = (resources.displayMetrics.widthPixels * 0.024f).coerceAtLeast(24f)
        // Matches the start value of the drift that begins after the fade, so the layer does not
        // jump when it starts.
        incoming.translationX = -travel * panDirection
        incoming.alpha = 0f
        incoming.visibility = View.VISIBLE

        // Crossfade incoming in over the outgoing layer — seamless, no black gap.
        incoming.animate()
            .alpha(1f)
            .setDuration(CROSSFADE_MS)
            .setInterpolator(DecelerateInterpolator(1.5f))
            .setListener(object : android.animation.AnimatorListenerAdapter() {
                // Starts the drift on the new front layer and updates the title only once it is
                // fully opaque.
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    stopPanAnimator()
                    // The outgoing layer's drift keeps running until this point.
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
                // The listener set on a view's animator stays in place for later animations, so
                // this empty one replaces the drift-starting listener this layer got as incoming,
                // keeping its fade-out from restarting the drift or the title.
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // Once fully invisible, leave it at alpha=0 - next cycle will reuse it.
                }
            })
            .start()

        // Flip active layer for next cycle
        bgFlipped = !bgFlipped
    }

    /**
     * Wide backdrops fill and zoom; any other image is shown whole with no zoom, so a poster is
     * not cropped.
     */
    private fun loadIntoLayer(layer: ImageView, item: BackdropItem) {
        // The 1.12 zoom leaves room for the drift without showing edges.
        if (item.isWideBackdrop) {
            layer.scaleType = ImageView.ScaleType.CENTER_CROP
            layer.scaleX = 1.12f
            layer.scaleY = 1.12f
        } else {
            // FIT_CENTER with scale 1 shows the entire image.
            layer.scaleType = ImageView.ScaleType.FIT_CENTER
            layer.scaleX = 1f
            layer.scaleY = 1f
        }
        // Bundled slides load from their local resource; remote slides from their URL.
        val source: Any = item.localResId ?: item.url
        // Bundled slides load from their local resource; otherwise the URL is used.
        val request = ImageRequest.Builder(layer.context)
            .data(source)
            .target(layer)
            .crossfade(false) // we handle the crossfade at the ImageView level
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .build()
        // Enqueued without waiting; a slow load appears whenever it finishes.
        Coil.imageLoader(layer.context).enqueue(request)
    }

    /**
     * Title/type fade is suppressed while a featured title is showing in the
     * backdrop.
     */
    private fun showBackdropMeta(item: BackdropItem) {
        // While a featured trailer owns the title, slides leave it alone.
        if (featuredActive) return
        // Fade out existing content first
        pickerBackdropLogo.animate().alpha(0f).setDuration(250).start()
        // New content is written in the end action, after the 250 ms fade-out, so the text never
        // changes while visible.
        pickerBackdropTitle.animate().alpha(0f).setDuration(250).withEndAction {
            pickerBackdropType.text = item.mediaType

            when {
                // Priority is logo, then title, then nothing.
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
                // Used when no logo URL is set.
                item.title.isNotBlank() -> {
                    pickerBackdropLogo.visibility  = View.GONE
                    pickerBackdropTitle.visibility = View.VISIBLE
                    pickerBackdropTitle.text       = item.title
                    pickerBackdropTitle.animate().alpha(1f).setDuration(500).start()
                }
                else -> {
                    pickerBackdropLogo.visibility  = View.GONE
                    pickerBackdropTitle.visibility = View.GONE
                    // With neither logo nor title the type label is cleared too.
                    pickerBackdropType.text = ""
                }
            }
        }.start()
    }

    /**
     * Updates once now, then at each minute boundary.
     */
    private fun startClockTicker() {
        updateClock()
        // Launch in lifecycleScope so it is automatically cancelled on onDestroy()
        // and never touches a destroyed Activity window.
        lifecycleScope.launch {
            // Ends when lifecycleScope is cancelled.
            while (isActive) {
                // Tick at minute boundaries, waiting at least one second.
                val now = System.currentTimeMillis()
                // Example: at 12:00:10.000 it waits 50 s; at 12:00:59.500 the 500 ms wait is
                // raised to 1 s, firing at 12:01:00.5.
                val msIntoMinute = now % 60_000L
                // The lower bound prevents a near-zero wait right at a boundary.
                val waitMs = (60_000L - msIntoMinute).coerceIn(1_000L, 60_000L)
                delay(waitMs)
                updateClock()
            }
        }
    }

    private fun updateClock() {
        // Read on every tick, so a change of the 24-hour setting shows by the next minute.
        val is24h = DateFormat.is24HourFormat(this)

        // Example output: "Tue 14:05" in 24-hour mode, "Tue 2:05 PM" otherwise.
        val pattern = if (is24h) "EEE HH:mm" else "EEE h:mm a"

        pickerClock.text = SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
    }

    /**
     * Throws away and rebuilds every card: local profiles first, then the optional add tile, then
     * a section of network-only profiles. Focus and scroll position are captured first and
     * restored after.
     */
    private fun renderProfiles() {
        // Walks up from the focused view to the direct child of the container and reads its tag.
        // Local cards carry the profile id; network cards and the add tile have no tag, giving
        // null.
        val focusedProfileId = profileContainer.findFocus().let { focused ->
            if (focused != null) {
                generateSequence(focused) { it.parent as? View }
                    .firstOrNull { it.parent == profileContainer }
                    ?.tag as? String
            } else null
        }
        // Saved before the views are removed, since removal can reset the scroll.
        val scrollView = profileContainer.parent as? ScrollView
        val currentScroll = scrollView?.scrollY ?: 0

        // All listeners and pending hold runnables on the old cards go with them.
        profileContainer.removeAllViews()

        // Local profiles in store order; that order is the card order.
        val all = ProfilesStore.getProfiles(this)
        // First discovered profile wins for each normalized name
        val discoverable = LinkedHashMap<String, DiscoverableProfilesDirectory.DiscoverableProfile>()
        // One card per trimmed, lowercased name; the first entry wins and blank names are dropped.
        // Example: "Ann" and " ann " from two devices keep only the first.
        for (profile in discoverableProfiles) {
            val key = profile.name.trim().lowercase(Locale.US)
            if (key.isNotBlank() && !discoverable.containsKey(key)) {
                discoverable[key] = profile
            }
        }
        // Names that already exist locally are not listed again; those local cards get the NETWORK
        // badge instead.
        val filteredDiscoverable = discoverable.values.filter { candidate ->
            all.none { it.name.equals(candidate.name, ignoreCase = true) }
        }
        // Same key as EXTRA_SWITCH_MODE.
        val isSwitchMode = intent.getBooleanExtra("extra_profile_switch_mode", false)
        // Three cases: nothing discovered, discovered names all local, or at least one
        // network-only name.
        pickerSub.text = when {
            discoverable.isEmpty() -> "Select a profile"
            filteredDiscoverable.isEmpty() -> "Local profiles plus your home network"
            else -> "Select a local or home-network profile"
        }
        // The extra hint appears only when there are network-only cards.
        pickerHint.text = if (filteredDiscoverable.isEmpty()) {
            "Hold OK to edit avatar"
        } else {
            "Hold OK to edit avatar \u2022 Network profiles are ready to attach"
        }

        // The name the store reports as active, compared ignoring case.
        val activeName = ProfilesStore.getActiveName(this)
        // -1 is raised to 0, so the first card is focused when the active name is missing.
        val startIdx = all.indexOfFirst { it.name.equals(activeName, ignoreCase = true) }.coerceAtLeast(0)
        val focusIdx = if (initialFocusApplied) {
            // After the active card took focus, focus stays on the same profile id. If that card is
            // gone or a network card had focus, this is -1 and no card requests focus.
            all.indexOfFirst { it.id == focusedProfileId }
        } else {
            startIdx
        }

        all.forEachIndexed { idx, profile ->
            val card = layoutInflater.inflate(R.layout.item_who_profile, profileContainer, false) as FrameLayout
            // The tag is what the next render uses to restore focus.
            card.tag = profile.id
            val avatarClip = card.findViewById<FrameLayout>(R.id.avatarClip)
            val avatar = card.findViewById<ImageView>(R.id.cardAvatar)
            val nameTv = card.findViewById<TextView>(R.id.cardName)
            val metaTv = card.findViewById<TextView>(R.id.cardMeta)
            val badgeTv = card.findViewById<TextView>(R.id.cardBadge)
            val focusRing = card.findViewById<View>(R.id.cardAvatarFocusRing)
            val editBtn = card.findViewById<ImageView?>(R.id.cardEditBtn)

            // The oval background doubles as the outline, so the avatar is clipped to a circle.
            val maskBg = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF111111.toInt()) }
            avatarClip.background = maskBg
            avatarClip.outlineProvider = ViewOutlineProvider.BACKGROUND
            avatarClip.clipToOutline = true

            // The saved crop offset is applied only when a photo file exists.
            val avatarFile = ProfilesStore.resolveAvatarFile(this, profile)
            loadAvatar(avatar, avatarFile, profile.name, getAvatarOffset(profile.name))
            nameTv.text = profile.name
            // Looks in the full deduplicated map, so a local name found on the network gets the
            // badge and device name.
            val matchingDiscovery = discoverable[profile.name.trim().lowercase(Locale.US)]
            if (matchingDiscovery != null) {
                badgeTv.visibility = View.VISIBLE
                badgeTv.text = "NETWORK"
                metaTv.isVisible = true
                metaTv.text = "Available on ${matchingDiscovery.deviceName}"
            } else if (HouseholdProfileSync.isNewProfile(this, profile.name)) {
                badgeTv.visibility = View.GONE
                metaTv.visibility = View.VISIBLE
                metaTv.text = "\u2726 New from your household"
                // The colour is set only in this branch; each render inflates fresh cards, so it
                // does not carry over.
                metaTv.setTextColor(0xFFFFD55A.toInt())
            } else {
                badgeTv.visibility = View.GONE; metaTv.visibility = View.GONE; metaTv.text = ""
            }

            // Dim until focused: focused = scale 1.06, alpha 1.0; unfocused = alpha 0.55
            card.alpha = 1f
            card.isFocusable = true
            card.isFocusableInTouchMode = true
            // RIGHT from any local card goes to the Watch Later button.
            card.nextFocusRightId = R.id.pickerWatchLaterBtn
            editBtn?.visibility = View.GONE
            card.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                applyFocusVisual(focusRing, nameTv, card, hasFocus)
                if (hasFocus) scrollCardIntoView(card)
            }
            // A freshly inflated card is never focused, so every card starts dimmed until focus
            // arrives.
            if (!card.isFocused) {
                card.alpha = 0.55f; card.scaleX = 1f; card.scaleY = 1f
            }
            // Goes through the PIN check in selectProfile.
            card.setOnClickListener { selectProfile(profile.name, isSwitchMode) }
            editBtn?.setOnClickListener { openProfileEdit(profile.name, avatarFile, avatar) }
            // Touch long-press opens the same editor the OK hold does.
            card.setOnLongClickListener { openProfileEdit(profile.name, avatarFile, avatar); true }

            // Holding OK opens the editor; a short press still selects the profile
            var pendingHold: Runnable? = null
            // Shared by the two key branches below: set when the hold runnable fires, so the
            // release does not also click.
            var holdConsumed = false
            // Example: OK held past the long-press timeout → the editor opens and the release does
            // nothing; a short press → the release removes the runnable and clicks, selecting the
            // profile.
            card.setOnKeyListener { v, keyCode, event ->
                val isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                if (!isOk) return@setOnKeyListener false
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        // Auto-repeat downs while holding have repeatCount above 0 and do not post
                        // another runnable.
                        if (event.repeatCount == 0) {
                            holdConsumed = false
                            val runnable = Runnable {
                                holdConsumed = true
                                openProfileEdit(profile.name, avatarFile, avatar)
                            }
                            pendingHold = runnable
                            // Uses the system long-press timeout, so it matches touch long-press
                            // timing.
                            v.postDelayed(runnable, ViewConfiguration.getLongPressTimeout().toLong())
                        }
                        // Every OK event is consumed so default click handling cannot run as well.
                        true
                    }
                    // The pending hold is removed before deciding, so a release just before the
                    // timeout cancels the editor.
                    KeyEvent.ACTION_UP -> {
                        pendingHold?.let { v.removeCallbacks(it) }
                        pendingHold = null
                        if (!holdConsumed) v.performClick()
                        holdConsumed = false
                        true
                    }
                    else -> false
                }
            }

            // Cards are added in store order, matching the indices used for focusIdx.
            profileContainer.addView(card)
            // Posted because the card is not laid out yet, so an immediate focus request could be
            // lost. Renders before the window shows (onResume's) drop the card and its request, so
            // the active profile is focused until one request lands; later renders keep the user's
            // current focus.
            if (idx == focusIdx) card.post { if (card.requestFocus()) initialFocusApplied = true }
        }

        // The add tile, when enabled, sits between local cards and the network section.
        if (AppPreferences.get(this).whosWatchingShowAddTile) {
            appendAddProfileTile()
        }

        // The labelled section appears only when at least one network-only profile exists.
        if (filteredDiscoverable.isNotEmpty()) {
            profileContainer.addView(buildSectionLabel("On Your Network"))
            filteredDiscoverable.forEach { profile ->
                val card = layoutInflater.inflate(R.layout.item_who_profile, profileContainer, false) as FrameLayout
                val avatarClip = card.findViewById<FrameLayout>(R.id.avatarClip)
                val avatar = card.findViewById<ImageView>(R.id.cardAvatar)
                val nameTv = card.findViewById<TextView>(R.id.cardName)
                val metaTv = card.findViewById<TextView>(R.id.cardMeta)
                val badgeTv = card.findViewById<TextView>(R.id.cardBadge)
                val focusRing = card.findViewById<View>(R.id.cardAvatarFocusRing)
                val editBtn = card.findViewById<ImageView?>(R.id.cardEditBtn)

                val maskBg = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF111111.toInt()) }
                avatarClip.background = maskBg
                avatarClip.outlineProvider = ViewOutlineProvider.BACKGROUND
                avatarClip.clipToOutline = true

                val localMatch = ProfilesStore.getProfiles(this)
                    .firstOrNull { it.name.equals(profile.name, ignoreCase = true) }
                val avatarFile = localMatch?.let { ProfilesStore.resolveAvatarFile(this, it) }
                val avatarUrl = localMatch?.let { ProfilesStore.avatarUrlOf(it) }
                when {
                    // Avatar sources are tried in order: local photo file, local avatar URL, the
                    // network profile's avatarRes, then a default from the name.
                    avatarFile != null -> loadAvatar(avatar, avatarFile, profile.name, getAvatarOffset(profile.name))
                    !avatarUrl.isNullOrBlank() -> {
                        avatar.translationX = 0f; avatar.translationY = 0f; avatar.scaleType = ImageView.ScaleType.CENTER_CROP
                        Coil.imageLoader(avatar.context).enqueue(
                            ImageRequest.Builder(avatar.context).data(avatarUrl).target(avatar)
                                .placeholder(R.drawable.avatar_hudson_queen)
                                .error(R.drawable.avatar_hudson_queen)
                                .transformations(CircleCropTransformation()).build()
                        )
                    }
                    profile.avatarRes != 0 -> {
                        avatar.translationX = 0f; avatar.translationY = 0f; avatar.scaleType = ImageView.ScaleType.CENTER_CROP
                        Coil.imageLoader(avatar.context).enqueue(
                            ImageRequest.Builder(avatar.context).data(profile.avatarRes).target(avatar)
                                .transformations(CircleCropTransformation()).build()
                        )
                    }
                    else -> {
                        avatar.translationX = 0f; avatar.translationY = 0f; avatar.scaleType = ImageView.ScaleType.CENTER_CROP
                        Coil.imageLoader(avatar.context).enqueue(
                            ImageRequest.Builder(avatar.context).data(avatarResForName(profile.name)).target(avatar)
                                .transformations(CircleCropTransformation()).build()
                        )
                    }
                }
                nameTv.text = profile.name
                metaTv.isVisible = true
                // "authority" sources get their own label; any other kind is shown as home
                // network.
                metaTv.text = if (profile.sourceKind == "authority") "Home authority • ${profile.deviceName}" else "Home network • ${profile.deviceName}"
                badgeTv.isVisible = true
                // Reads the store again, so the badge reflects the store at render time.
                badgeTv.text = if (ProfilesStore.getProfiles(this).any { it.name.equals(profile.name, ignoreCase = true) }) "ADDED" else "NETWORK"
                editBtn?.isVisible = false

                card.isFocusable = true
                card.isFocusableInTouchMode = true
                card.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    applyFocusVisual(focusRing, nameTv, card, hasFocus)
                    if (hasFocus) scrollCardIntoView(card)
                }
                if (!card.isFocused) {
                    card.alpha = 0.55f
                    card.scaleX = 1f
                    card.scaleY = 1f
                }
                card.setOnClickListener { selectDiscoverableProfile(profile, isSwitchMode) }
                // Returns false for every key, so OK falls through to normal click handling and
                // network cards have no hold-to-edit.
                card.setOnKeyListener { _, _, _ -> false }
                profileContainer.addView(card)
            }
        }

        // Posted so the new cards are laid out first; skipped when the list was at the top.
        if (scrollView != null && currentScroll > 0) {
            scrollView.post { scrollView.scrollTo(0, currentScroll) }
        }
    }

    /**
     * A photo file is shown cropped with its saved offset and falls back to the name default on
     * error; with no file the stored drawable is shown unless it is 0 or the launcher icon.
     */
    private fun loadAvatar(view: ImageView, file: File?, name: String, offset: Pair<Float, Float> = 0f to 0f) {
        // Offsets apply only to photos; other images are reset to 0 below.
        if (file != null) {
            view.translationX = offset.first; view.translationY = offset.second
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            Coil.imageLoader(view.context).enqueue(
                ImageRequest.Builder(view.context).data(file).target(view)
                    .crossfade(false).diskCachePolicy(CachePolicy.ENABLED)
                    .error(avatarResForName(name)).build()
            )
        } else {
            // Looks the profile up by name ignoring case and takes its avatarRes, else the
            // name-based default.
            val res = ProfilesStore.getProfiles(this)
                .firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?.avatarRes?.takeIf { it != 0 && it != com.obrivio.tv.R.mipmap.ic_launcher_round }
                ?: avatarResForName(name)
            // Clears offsets left over from a photo when this view is reused.
            view.translationX = 0f; view.translationY = 0f
            view.scaleType = ImageView.ScaleType.FIT_CENTER
            Coil.imageLoader(view.context).enqueue(
                ImageRequest.Builder(view.context).data(res).target(view).build()
            )
        }
    }

    /**
     * A non-blank stored PIN sends the user through the PIN pad first; a blank one selects at
     * once.
     */
    private fun selectProfile(name: String, switchMode: Boolean) {
        val profileStore = AppPreferences.get(this)
        // PINs are stored per profile name.
        val existingPin = profileStore.getProfilePin(name)
        if (existingPin.isNotBlank()) {
            // On a wrong or cancelled PIN nothing is selected and the picker stays open.
            promptForProfilePin(name, existingPin) { validated ->
                if (validated) {
                    commitProfileSelection(name, switchMode)
                }
            }
            return
        }
        commitProfileSelection(name, switchMode)
    }

    /**
     * Clears the household "new" marker, sets the active profile, records the pick time and starts
     * sync pulls before leaving.
     */
    private fun commitProfileSelection(name: String, switchMode: Boolean) {
        HouseholdProfileSync.clearNewProfile(this, name)
        ProfilesStore.setActive(this, name)
        AppPreferences.get(this).setWhosWatchingLastPickAtMs(System.currentTimeMillis())
        // Each pull is wrapped in runCatching so a failing sync cannot block the switch.
        runCatching { PlaybackLanSyncManager.pullFromPeersNow(applicationContext) }
        runCatching { VodProgressSyncManager.maybePullOnLaunch(applicationContext) }
        runCatching { VodFavoritesSyncManager.maybePullOnLaunch(applicationContext) }
        // The display name used in watch parties follows the chosen profile.
        RemoteWatchPartyManager.setDisplayName(this, name)
        // Switch mode returns RESULT_OK to the caller; otherwise the configured home opens. Both
        // paths finish the picker.
        if (switchMode) {
            setResult(RESULT_OK)
            finish()
        } else {
            launchConfiguredHome()
            finish()
        }
    }

    /**
     * A null entry means the pad was cancelled and reports false without a toast; otherwise the
     * digits must equal the stored PIN exactly.
     */
    private fun promptForProfilePin(name: String, expectedPin: String, onResult: (Boolean) -> Unit) {
        PinPad.show(
            this,
            "PIN required",
            "Enter the 4-digit PIN for $name",
        ) { enteredPin ->
            if (enteredPin == null) {
                // Cancel gives a silent false.
                onResult(false)
                return@show
            }
            // Plain string comparison.
            if (enteredPin == expectedPin) {
                onResult(true)
            } else {
                Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show()
                onResult(false)
            }
        }
    }

    /**
     * Creates a matching local profile when none exists with that name, makes it active, tells the
     * directory it was activated and runs a LAN push and pulls before leaving like
     * commitProfileSelection.
     */
    private fun selectDiscoverableProfile(
        profile: DiscoverableProfilesDirectory.DiscoverableProfile,
        switchMode: Boolean,
    ) {
        // Name matching ignores case, like the rest of the picker.
        val profiles = ProfilesStore.getProfiles(this)
        if (profiles.none { it.name.equals(profile.name, ignoreCase = true) }) {
            ProfilesStore.addProfile(
                this,
                profile.name,
                if (profile.avatarRes != 0) profile.avatarRes else avatarResForName(profile.name),
            )
        }
        ProfilesStore.setActive(this, profile.name)
        AppPreferences.get(this).setWhosWatchingLastPickAtMs(System.currentTimeMillis())
        // The directory is told which profile was chosen.
        discoverableProfilesDirectory?.activateProfile(profile)
        // forceSyncNow runs before the pulls.
        PlaybackLanSyncManager.forceSyncNow(applicationContext)
        PlaybackLanSyncManager.pullFromPeersNow(applicationContext)
        VodProgressSyncManager.maybePullOnLaunch(applicationContext)
        VodFavoritesSyncManager.maybePullOnLaunch(applicationContext)
        if (switchMode) {
            setResult(RESULT_OK)
            finish()
        } else {
            launchConfiguredHome()
            finish()
        }
    }

    /**
     * A plain, non-focusable label, so dispatchKeyEvent's focus filter skips it.
     */
    private fun buildSectionLabel(text: String): TextView =
        TextView(this).apply {
            this.text = text
            textSize = 11f
            alpha = 0.72f
            setTextColor(0xD9FFFFFF.toInt())
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(8), dp(18), dp(8), dp(6))
        }

    /**
     * Single entry point for the long-press, hold and edit-button paths.
     */
    private fun openProfileEdit(name: String, photoFile: File?, avatarView: ImageView) {
        showProfileEditMenu(name, photoFile, avatarView)
    }

    /**
     * Options are built in display order and the list index picked maps back to the same entry.
     */
    private fun showProfileEditMenu(name: String, photoFile: File?, avatarView: ImageView) {
        val prefs = AppPreferences.get(this)
        val isGuest = name.equals("Guest", ignoreCase = true)
        val hasPin = prefs.getProfilePin(name).isNotBlank()

        // Pairs of label and action.
        val opts = mutableListOf<Pair<String, () -> Unit>>()
        opts += "✏  Rename" to { showRenameProfileDialog(name) }
        if (photoFile != null) {
            opts += "🖼  Reframe photo" to { showPhotoCropOverlay(name, photoFile, avatarView) }
        } else {
            opts += "🖼  Change avatar" to { showAvatarPicker(name, avatarView) }
        }
        // The label depends on whether a PIN exists; both open the same dialog.
        opts += (if (hasPin) "🔒  Change / remove PIN" else "🔒  Set PIN") to {
            showProfilePinDialog(name)
        }
        // Guest cannot be deleted from this menu.
        if (!isGuest) {
            opts += "🗑  Delete profile" to { showDeleteProfileConfirm(name) }
        }

        // Labels are taken in the same order as opts.
        val labels = opts.map { it.first }.toTypedArray()
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle(name)
            .setItems(labels) { _, which -> opts[which].second() }
            .setNegativeButton("Close", null)
            .show()
    }

    /**
     * Prefills the old name; a blank or unchanged name closes without doing anything.
     */
    private fun showRenameProfileDialog(oldName: String) {
        val input = EditText(this).apply {
            setText(oldName)
            // Puts the cursor at the end of the prefilled name.
            setSelection(text?.length ?: 0)
            hint = "Profile name"
            setSingleLine()
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0x88FFFFFF.toInt())
        }
        val pad = dp(20)
        val wrapper = android.widget.FrameLayout(this).apply {
            setPadding(pad, dp(8), pad, 0); addView(input)
        }
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle("Rename $oldName")
            .setView(wrapper)
            .setPositiveButton("Save") { _, _ ->
                val newName = input.text?.toString()?.trim().orEmpty()
                // The comparison is case-sensitive, so "ann" to "Ann" still goes to the store.
                if (newName.isBlank() || newName == oldName) return@setPositiveButton
                // A false result is reported as the name being taken.
                if (ProfilesStore.renameProfile(this, oldName, newName)) {
                    // Moves the PIN to the new name, since PINs are keyed by name.
                    AppPreferences.get(this).renameProfilePin(oldName, newName)
                    renderProfiles()
                    // Re-render on the next frame and once more shortly after.
                    profileContainer.post { renderProfiles() }
                    profileContainer.postDelayed({ renderProfiles() }, 200)
                    Toast.makeText(this, "Renamed to \u201c$newName\u201d", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Couldn't rename \u2014 name already in use", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Blank input removes the PIN, exactly four digits sets it, anything else is rejected and the
     * PIN stays unchanged.
     */
    private fun showProfilePinDialog(profileName: String) {
        val ctx = this@ProfilePickerActivity
        val prefs = AppPreferences.get(ctx)
        val existing = prefs.getProfilePin(profileName)
        val input = EditText(ctx).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = if (existing.isBlank()) "4-digit PIN (leave blank to skip)" else "New 4-digit PIN (blank to remove)"
            setSingleLine()
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0x88FFFFFF.toInt())
            // The length filter caps input at four characters; shorter input reaches the check
            // below.
            filters = arrayOf(InputFilter.LengthFilter(4))
        }
        val container = FrameLayout(ctx).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(input)
        }
        AlertDialog.Builder(ctx, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle(if (existing.isBlank()) "Set PIN for $profileName" else "Change PIN for $profileName")
            .setView(container)
            .setPositiveButton("Save") { _, _ ->
                val raw = input.text?.toString()?.trim().orEmpty()
                // Example: "" → removed even when none existed; "1234" → saved; "123" → "PIN must
                // be 4 digits".
                when {
                    raw.isBlank() -> {
                        prefs.setProfilePin(profileName, "")
                        Toast.makeText(ctx, "PIN removed", Toast.LENGTH_SHORT).show()
                    }
                    // The digit check also covers characters the keyboard might allow.
                    raw.length == 4 && raw.all { it.isDigit() } -> {
                        prefs.setProfilePin(profileName, raw)
                        Toast.makeText(ctx, "PIN saved", Toast.LENGTH_SHORT).show()
                    }
                    else -> Toast.makeText(ctx, "PIN must be 4 digits", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Deletes the profile and its PIN after confirmation; a false result from the store is
     * reported as the last profile.
     */
    private fun showDeleteProfileConfirm(profileName: String) {
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle("Delete $profileName?")
            .setMessage("This removes the profile and its PIN. Favorites and watch history persist (shared across profiles in this build).")
            .setPositiveButton("Delete") { _, _ ->
                val ctx = this@ProfilePickerActivity
                // The PIN is cleared only when the store actually removed the profile.
                val removed = ProfilesStore.deleteProfile(ctx, profileName)
                if (removed) {
                    AppPreferences.get(ctx).clearProfilePin(profileName)
                    renderProfiles()
                    Toast.makeText(ctx, "Deleted “$profileName”", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(ctx, "Can't delete the last profile", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Builds the add tile from the same card layout, clearing the avatar and laying a "+" text
     * over it.
     */
    private fun appendAddProfileTile() {
        val card = layoutInflater.inflate(R.layout.item_who_profile, profileContainer, false)
            as FrameLayout
        val clip = card.findViewById<FrameLayout>(R.id.avatarClip)
        val img = card.findViewById<ImageView>(R.id.cardAvatar)
        val nameView = card.findViewById<TextView>(R.id.cardName)
        val metaTv = card.findViewById<TextView>(R.id.cardMeta)
        val badge = card.findViewById<TextView>(R.id.cardBadge)
        val focusRing = card.findViewById<View>(R.id.cardAvatarFocusRing)
        val editBtn = card.findViewById<ImageView>(R.id.cardEditBtn)

        // Ring on the "+" tile
        val ring = GradientDrawable().apply {
            // The tile gets a ring of its own in place of the dark circle mask.
            shape = GradientDrawable.OVAL
            setColor(0x33FFD55A)
            setStroke(dp(2), 0xFFFFD55A.toInt())
        }
        clip.background = ring
        clip.outlineProvider = ViewOutlineProvider.BACKGROUND
        clip.clipToOutline = true

        // Big "+" in the centre
        img.scaleType = ImageView.ScaleType.CENTER
        // No image is set; the "+" overlay is the visible mark.
        img.setImageDrawable(null)
        img.translationX = 0f
        img.translationY = 0f
        img.contentDescription = "Add Profile"
        img.post { }

        nameView.text = "Add Profile"
        nameView.setTextColor(0xFFFFD55A.toInt())
        metaTv.visibility = View.GONE
        badge.visibility = View.GONE
        editBtn?.visibility = View.GONE

        // Draw the plus glyph via a TextView overlay so we don't need drawables.
        // Re-use `clip` as the container: overlay a TextView on top of the ImageView.
        val plus = TextView(this).apply {
            text = "+"
            textSize = 36f
            setTextColor(0xFFFFD55A.toInt())
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        // Added to the clip container, so the "+" is clipped to the circle with the rest.
        clip.addView(plus)

        card.isFocusable = true
        card.isFocusableInTouchMode = true
        // Same scale and alpha values as applyFocusVisual, but the name colour is left alone.
        card.setOnFocusChangeListener { _, hasFocus ->
            // Scroll the focused card into view.
            if (hasFocus) scrollCardIntoView(card)
            focusRing?.visibility = if (hasFocus) View.VISIBLE else View.GONE
            card.animate().scaleX(if (hasFocus) 1.06f else 1.0f)
                .scaleY(if (hasFocus) 1.06f else 1.0f)
                .alpha(if (hasFocus) 1.0f else 0.55f)
                .setDuration(150).setInterpolator(DecelerateInterpolator()).start()
        }
        // Starts dimmed like the other cards.
        if (!card.isFocused) { card.alpha = 0.55f; card.scaleX = 1f; card.scaleY = 1f }
        // The dialog adds the profile and re-renders.
        card.setOnClickListener { showAddProfileDialog() }
        // Down and up of OK are both consumed, but the click fires only on release, so there is no
        // hold behaviour.
        card.setOnKeyListener { v, keyCode, event ->
            when (keyCode) {
                // Any other key falls through to default handling.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (event.action == KeyEvent.ACTION_UP) v.performClick(); true
                }
                else -> false
            }
        }
        profileContainer.addView(card)
    }

    /**
     * Adds a profile with a name-based default avatar; blank input closes without doing anything.
     */
    private fun showAddProfileDialog() {
        val ctx = this@ProfilePickerActivity
        val input = EditText(ctx).apply {
            hint = "New profile name"
            setSingleLine()
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0x88FFFFFF.toInt())
        }
        val container = FrameLayout(ctx).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(input)
        }
        AlertDialog.Builder(ctx, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle("Add Profile")
            .setMessage("Pick a name. You can edit the avatar after.")
            .setView(container)
            .setPositiveButton("Add") { _, _ ->
                val name = input.text?.toString()?.trim().orEmpty()
                // Whitespace-only names are ignored.
                if (name.isBlank()) return@setPositiveButton
                // A false result is reported as the name being taken.
                val ok = ProfilesStore.addProfile(ctx, name, avatarResForName(name))
                if (ok) {
                    renderProfiles()
                    Toast.makeText(ctx, "Added “$name”", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(ctx, "Couldn't add — name already in use", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Show a full-screen crop preview overlay with repositionable avatar.
     */
    private fun showPhotoCropOverlay(profileName: String, avatarFile: File, cardAvatar: ImageView) {
        // Don't open multiple overlays
        if (cropOverlayRoot != null) { return }

        // Starts from the saved offset, so reopening shows the last framing.
        val (savedX, savedY) = getAvatarOffset(profileName)
        cropProfileName = profileName
        cropOffsetX = savedX
        cropOffsetY = savedY
        cropActiveCardAvatar = cardAvatar

        // Added to the window's decor view, so it covers the whole screen above the content.
        val rootLayout = window.decorView as FrameLayout
        val ctx = this@ProfilePickerActivity

        // Semi-transparent overlay background
        val overlay = android.widget.FrameLayout(ctx).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(0xCC000000.toInt())
            // Taking focus moves it off the cards; dispatchKeyEvent still handles every key while
            // the overlay exists.
            isFocusable = true
            isFocusableInTouchMode = true
        }

        // Title hint
        val titleHint = android.widget.TextView(ctx).apply {
            text = "← ↑ → ↓  to reposition  ·  OK to save  ·  Back to cancel"
            textSize = 13f
            setTextColor(0xFFCCCCCC.toInt())
            gravity = android.view.Gravity.CENTER
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL
            ).apply {
                topMargin = dp(52)
            }
        }

        // Circle crop preview
        val previewSize = dp(220)
        // An oval outline with clipToOutline clips the moving image to a circle.
        val previewFrame = android.widget.FrameLayout(ctx).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(previewSize, previewSize, android.view.Gravity.CENTER)
            // The outline follows the frame's size at layout time.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            clipToOutline = true
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(0xFF1A1A1A.toInt())
            }
        }
        // The image is as large as the frame, so translation shows a different part of the photo.
        val preview = ImageView(ctx).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(previewSize, previewSize)
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The same pixel offset is later applied to the card avatar, which has a different
            // size.
            translationX = cropOffsetX
            translationY = cropOffsetY
        }
        // Loaded without a circle crop, since the frame does the clipping.
        Coil.imageLoader(ctx).enqueue(
            ImageRequest.Builder(ctx)
                .data(avatarFile)
                .target(preview)
                .apply { crossfade(false); diskCachePolicy(CachePolicy.ENABLED) }
                .build()
        )
        // The ring sits over the frame, so the moving image never covers it.
        val ringBorder = View(ctx).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(previewSize, previewSize, android.view.Gravity.CENTER)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(0x00000000)
                setStroke(dp(3), 0xFFFFE36A.toInt())
            }
        }
        // Kept so updateCropPreview can move it.
        cropPreviewImage = preview
        previewFrame.addView(preview)
        overlay.addView(titleHint)
        overlay.addView(previewFrame)
        overlay.addView(ringBorder)
        // Added last, so it draws over everything in the decor view.
        rootLayout.addView(overlay)
        // From here on dispatchKeyEvent routes keys to the crop controls.
        cropOverlayRoot = overlay
        overlay.requestFocus()
    }

    /** Apply the current crop offsets to the preview. */
    private fun updateCropPreview() {
        // Only moves the preview; nothing is stored until commit.
        cropPreviewImage?.translationX = cropOffsetX
        cropPreviewImage?.translationY = cropOffsetY
    }

    /** Commit the crop offsets to preferences, apply to card avatar, and dismiss overlay. */
    private fun commitPhotoCrop() {
        // Saves first, so a later render reads the same offset through getAvatarOffset.
        saveAvatarOffset(cropProfileName, cropOffsetX, cropOffsetY)
        // Updates the card at once without a full re-render.
        cropActiveCardAvatar?.translationX = cropOffsetX
        cropActiveCardAvatar?.translationY = cropOffsetY
        // Dismissing also arms the OK key-up swallow.
        dismissCropOverlay()
    }

    /** Remove the crop overlay view from the window and clear state. */
    private fun dismissCropOverlay() {
        // Clears all overlay state and arms the short window in which an OK release is swallowed.
        cropOverlayRoot?.let { overlay ->
            (window.decorView as android.widget.FrameLayout).removeView(overlay)
        }
        // Nulling the root returns key handling to the normal paths.
        cropOverlayRoot = null
        cropPreviewImage = null
        cropActiveCardAvatar = null
        // Flag the dismissal; cleared again after 400 ms.
        cropJustDismissed = true
        // Posted on bgHandler, which onPause does not clear of this callback.
        bgHandler.postDelayed({ cropJustDismissed = false }, 400)
    }

    // ── Avatar crop offset helpers ────────────────────────────────────────────

    private fun getAvatarOffset(profileName: String): Pair<Float, Float> {
        // Example: "Ann" reads "Ann_x" and "Ann_y", each 0 when missing.
        val p = avatarCropPrefs
        return Pair(p.getFloat("${profileName}_x", 0f), p.getFloat("${profileName}_y", 0f))
    }

    /**
     * apply() stores asynchronously; the values can be read back at once.
     */
    private fun saveAvatarOffset(profileName: String, x: Float, y: Float) {
        avatarCropPrefs.edit()
            .putFloat("${profileName}_x", x)
            .putFloat("${profileName}_y", y)
            .apply()
    }

    /**
     * Shows bundled avatars followed by remote ones in a scrolling grid of five per row. A pick is
     * saved to the store at once; Done only closes the dialog.
     */
    private fun showAvatarPicker(profileName: String, avatarView: ImageView) {
        val hudsonOriginals = listOf(
            R.drawable.avatar_hudson_queen,
            R.drawable.avatar_hudson_king,
            R.drawable.avatar_hudson_legacy,
            R.drawable.avatar_hudson_hero_m,
            R.drawable.avatar_hudson_hero_f,
            R.drawable.avatar_hudson_lux_m_1,
            R.drawable.avatar_hudson_lux_f_1,
            R.drawable.avatar_hudson_lux_couple,
            R.drawable.avatar_hudson_lux_m_2,
            R.drawable.avatar_hudson_f_1,
            R.drawable.avatar_hudson_m_1,
            R.drawable.avatar_hudson_m_3,
            R.drawable.avatar_hudson_fun_alien,
            R.drawable.avatar_hudson_fun_hulk,
            R.drawable.avatar_hudson_fun_shulk,
            R.drawable.avatar_hudson_fun_zombie,
            R.drawable.avatar_hudson_fun_jason,
            R.drawable.avatar_hudson_fun_freddy,
        )
        // Remote avatars come after the bundled list.
        val remoteAvatars = AvatarManifestStore.avatars(this@ProfilePickerActivity)

        // Bundled first, so tile indices 0 to 17 are drawables and the rest URLs.
        val choices: List<AvatarChoice> =
            hudsonOriginals.map { AvatarChoice(resId = it) } +
                remoteAvatars.map { AvatarChoice(url = it.url) }

        val pad = dp(20)

        // Clipping is turned off down the tree so scaled-up focused tiles are not cut off.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, dp(12))
            clipChildren = false
            clipToPadding = false
        }

        val title = TextView(this).apply {
            text = HudsonBrand.goldTv("HudsonTV — Choose Your Avatar")
            textSize = 20f
            setTextColor(Color.WHITE)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, dp(4))
        }
        root.addView(title)

        val hint = TextView(this).apply {
            text = "Pick your face — $profileName"
            textSize = 13f
            alpha = 0.65f
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, dp(16))
        }
        root.addView(hint)

        // The scroll area is 60% of screen height.
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            clipChildren = false
            clipToPadding = false
            // Lets the tiles inside take focus.
            descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (resources.displayMetrics.heightPixels * 0.60f).toInt()
            )
        }

        val grid = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        scroll.addView(grid)
        root.addView(scroll)

        val dp82 = dp(82)
        val sideGap = dp(7)

        val choiceViews = mutableListOf<FrameLayout>()
        val imageViews = mutableListOf<ImageView>()
        var row: LinearLayout? = null
        // Starts from the name-based default's key, so that tile is highlighted and focused first
        // even if the profile uses another avatar.
        var selectedAvatarKey: String? = AvatarChoice(resId = avatarResForName(profileName)).key()

        // Finds the choice by the tile's index in choiceViews, so a tile must be in that list
        // before its first paint.
        fun paintTile(fl: FrameLayout, focused: Boolean) {
            val idx = choiceViews.indexOf(fl)
            val c = choices[idx]
            val isSelected = c.key() == selectedAvatarKey
            fl.foreground = ringFor(this, focused, isSelected)
            fl.animate().scaleX(if (focused) 1.10f else 1.0f).scaleY(if (focused) 1.10f else 1.0f).setDuration(140).setInterpolator(DecelerateInterpolator()).start()
        }

        // Saves the pick to the store straight away and updates the card avatar in place.
        fun applyChoiceToProfile(choice: AvatarChoice, imageView: ImageView) {
            // Updated before the repaint below, so the new tile gets the selected ring.
            selectedAvatarKey = choice.key()

            // Reset any leftover offset on the profile avatar.
            imageView.translationX = 0f
            imageView.translationY = 0f

            // Drawables are saved with setAvatar, URLs with setAvatarUrl.
            if (choice.resId != null) {
                imageView.load(choice.resId) {
                    transformations(CircleCropTransformation())
                }
                // Stored as a drawable id.
                ProfilesStore.setAvatar(this, profileName, choice.resId)
            } else if (choice.url != null) {
                imageView.load(choice.url) {
                    placeholder(R.drawable.avatar_hudson_queen)
                    error(R.drawable.avatar_hudson_queen)
                    transformations(CircleCropTransformation())
                }
                // Stored as a URL.
                ProfilesStore.setAvatarUrl(this, profileName, choice.url)
            }
            // Repaints every tile, keeping focus rings on the focused one.
            choiceViews.forEach { paintTile(it, it.isFocused) }
        }

        choices.forEachIndexed { i, choice ->
            // Five tiles per row.
            if (i % 5 == 0) {
                // A new row starts at every index divisible by 5. Example: index 7 goes to the
                // second row, fourth place.
                row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER
                    clipChildren = false
                    clipToPadding = false
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(10); bottomMargin = dp(10) }
                    descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
                }
                grid.addView(row)
            }

            // Fills its tile; focus and selection are drawn by the container, not the image.
            val iv = ImageView(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = "Avatar option ${i + 1}"
            }
            // Bundled drawables first; otherwise the URL with the fallback drawable on error.
            choice.resId?.let { res ->
                iv.load(res) {
                    transformations(CircleCropTransformation())
                }
            } ?: iv.load(choice.url) {
                placeholder(R.drawable.avatar_hudson_queen)
                error(R.drawable.avatar_hudson_queen)
                transformations(CircleCropTransformation())
            }
            imageViews.add(iv)

            // Le focus/sélection ne dépend PAS du bitmap. C'est le container qui peint l'anneau.
            val tileContainer = FrameLayout(this).apply {
                // Each tile is 82 dp wide with 7 dp on each side.
                layoutParams = LinearLayout.LayoutParams(dp82, dp82).apply { setMargins(sideGap, 0, sideGap, 0) }
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
                // The oval background gives clipToOutline a circle to clip the image to.
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xFF161616.toInt())
                }
                clipToOutline = true
            }
            tileContainer.addView(iv)
            // Added before paintTile runs, as paintTile requires.
            choiceViews.add(tileContainer)
            row?.addView(tileContainer)

            // Focus changes repaint the ring.
            tileContainer.setOnFocusChangeListener { v, hasFocus ->
                paintTile(v as FrameLayout, hasFocus)
            }
            tileContainer.setOnClickListener {
                applyChoiceToProfile(choice, avatarView)
            }
            // OK applies the choice on release.
            tileContainer.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    applyChoiceToProfile(choice, avatarView)
                    true
                } else {
                    false
                }
            }
            // First paint, giving each tile its idle or selected ring.
            paintTile(tileContainer, false)
        }

        // Done closes only; choices are already saved.
        val dialog = AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Solid)
            .setView(root)
            .setPositiveButton("Done", null)
            .create()

        dialog.setOnShowListener {
            // Resizes to 86% × 88% of the screen; runCatching covers a missing window.
            runCatching {
                val m = resources.displayMetrics
                dialog.window?.setLayout((m.widthPixels * 0.86f).toInt(), (m.heightPixels * 0.88f).toInt())
            }
            // Falls back to the first tile when the selected key is not in the list.
            val selectedIndex = choices.indexOfFirst { it.key() == selectedAvatarKey }.takeIf { it >= 0 } ?: 0
            choiceViews.getOrNull(selectedIndex)?.requestFocus()

            // OK/Enter/A reaching the window root clicks the focused tile.
            dialog.window?.decorView?.setOnKeyListener { _, keyCode, event ->
                if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) && event.action == KeyEvent.ACTION_UP) {
                    // Clicks the focused tile when the OK key reaches the window root instead of
                    // the tile; the A button is covered here too.
                    val focused = choiceViews.firstOrNull { it.isFocused }
                    if (focused != null) {
                        focused.performClick()
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
        }
        dialog.show()
    }

    /**
     * One choice holds either a drawable id or a URL.
     */
    private data class AvatarChoice(val resId: Int? = null, val url: String? = null) {
        /**
         * The prefix keeps a drawable key distinct from a URL key, as "res:" plus the id or "url:"
         * plus the URL.
         */
        fun key(): String = if (resId != null) "res:$resId" else "url:${url.orEmpty()}"
    }

    /**
     * Same rule as the welcome dialog's rings: focused over selected over idle.
     */
    private fun ringFor(activity: ProfilePickerActivity, focused: Boolean, selected: Boolean): GradientDrawable {
        val color = when {
            focused -> 0xFFFFE36A.toInt()
            selected -> 0xFFFFFFFF.toInt()
            else -> 0x55FFFFFF
        }
        // Widths in dp, converted through the activity's dp().
        val width = when {
            focused -> 5
            selected -> 4
            else -> 2
        }
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            setStroke(activity.dp(width), color)
        }
    }

    /**
     * Gives Guest a fixed drawable and every other name one of five drawables chosen from its
     * lowercased hash.
     */
    private fun avatarResForName(name: String): Int {
        if (name.equals("Guest", ignoreCase = true)) {
            return R.drawable.avatar_hudson_fun_alien
        }

        val hudsonPool = intArrayOf(
            R.drawable.avatar_hudson_queen,
            R.drawable.avatar_hudson_king,
            R.drawable.avatar_hudson_f_1,
            R.drawable.avatar_hudson_m_1,
            R.drawable.avatar_hudson_m_3
        )

        // Depends only on the lowercased name, so "Ann" and "ann" always get the same avatar.
        return hudsonPool[kotlin.math.abs(name.lowercase(Locale.US).hashCode()) % hudsonPool.size]
    }

    /**
     * Truncates toward zero. Example: density 1.5 gives dp(12) = 18 and dp(1) = 1.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Keeps one card height of space above or below the focused card; does nothing when the
     * container has no ScrollView parent.
     */
    private fun scrollCardIntoView(card: View) {
        val scroll = profileContainer.parent as? ScrollView ?: return

        // Posted so the card's top and bottom reflect the latest layout.
        card.post {
            // Zero when the content fits, and nothing scrolls.
            val maxScrollY = (profileContainer.height - scroll.height).coerceAtLeast(0)
            if (maxScrollY == 0) return@post

            // Keep one card height of margin around the focused card.
            val pad = card.height
            val visibleTop = scroll.scrollY
            val visibleBottom = visibleTop + scroll.height
            var target = scroll.scrollY

            // Example: card top 500, height 200, scrollY 400 → 300 is above the view, so the
            // target is 300.
            if (card.top - pad < visibleTop) {
                target = card.top - pad
            } else if (card.bottom + pad > visibleBottom) {
                target = card.bottom + pad - scroll.height
            }

            // Clamped so the scroll never passes either end.
            target = target.coerceIn(0, maxScrollY)
            // Skips the call when no scroll is needed.
            if (target != scroll.scrollY) {
                scroll.smoothScrollTo(0, target)
            }
        }
    }

    // ── Featured immersive auto-hide ──────────────────────────────────────────
    /**
     * Animación de salida-entrada del panel izquierdo al estilo "cinema
     * immersive": si el usuario queda idle 10 s, fade-out + slide-left del
     * panel; al interactuar vuelve a entrar. DESACTIVADO automáticamente si
     * la columna W/W está pinned al arrancar.
     */
    private inner class FeaturedImmersiveController {
        /**
         * Hides the left panel after 10 s with no interaction and brings it back on the next key
         * or Watch Later focus. Pinning the column, or being in backdrops-only mode, turns the
         * hide off.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * True between start and stop; dispatchKeyEvent reports interaction and handles the pin
         * only while true.
         */
        private var isRunning = false
        /**
         * Tracks the panel so hide and show each run at most once in a row.
         */
        private var panelHidden = false
        /**
         * Readable from outside, set only inside.
         */
        var autoHideDisabled = false
            private set
        /**
         * One instance, so scheduleHide can cancel it before posting again.
         */
        private val hideRunnable = Runnable { hidePanel() }

        /**
         * Idle time before hiding; each interaction restarts it.
         */
        private val IDLE_THRESHOLD_MS = 10_000L
        private val HIDE_DURATION_MS  = 700L
        private val SHOW_DURATION_MS  = 450L

        fun isRunning(): Boolean = isRunning

        /**
         * Takes the pin state when it starts; repeated calls while running do nothing.
         */
        fun start() {
            if (isRunning) return
            isRunning = true
            // A pinned column never schedules a hide.
            autoHideDisabled = isWwColumnPinned()
            if (!autoHideDisabled) scheduleHide()
        }

        /**
         * Each interaction shows the panel if hidden and restarts the 10 s timer.
         */
        fun onUserInteraction() {
            if (!isRunning) return
            if (panelHidden) showPanel()
            if (!autoHideDisabled) scheduleHide()
        }

        /**
         * Used both for pinning and for backdrops-only mode.
         */
        fun forceShowAndDisableHide() {
            autoHideDisabled = true
            handler.removeCallbacks(hideRunnable)
            if (panelHidden) showPanel()
        }

        /**
         * Only schedules when running; when stopped the timer waits for the next start.
         */
        fun resumeAutoHide() {
            autoHideDisabled = false
            if (isRunning) scheduleHide()
        }

        /**
         * Removing first keeps at most one pending hide.
         */
        private fun scheduleHide() {
            handler.removeCallbacks(hideRunnable)
            // Checked again here, so a pin set after a schedule call still blocks it.
            if (autoHideDisabled) return
            handler.postDelayed(hideRunnable, IDLE_THRESHOLD_MS)
        }

        /**
         * Slides the panel left by its own width and fades it and the scrim out over 700 ms.
         */
        private fun hidePanel() {
            if (panelHidden) return
            panelHidden = true
            val panel = findViewById<View>(R.id.leftPanel) ?: return
            val scrim = findViewById<View>(R.id.leftScrim)
            // The translation equals the panel's width, moving it fully off its left edge.
            panel.animate()
                .translationX(-panel.width.toFloat())
                .alpha(0f)
                .setDuration(HIDE_DURATION_MS)
                .setInterpolator(APPLE_EASE_IN_OUT)
                .start()
            // The scrim is optional in the layout.
            scrim?.animate()?.alpha(0f)?.setDuration(HIDE_DURATION_MS)?.start()
        }

        /**
         * Undoes the hide: back to translation 0 and full alpha over 450 ms.
         */
        private fun showPanel() {
            if (!panelHidden) return
            panelHidden = false
            val panel = findViewById<View>(R.id.leftPanel) ?: return
            val scrim = findViewById<View>(R.id.leftScrim)
            panel.animate()
                .translationX(0f)
                .alpha(1f)
                .setDuration(SHOW_DURATION_MS)
                .setInterpolator(APPLE_EASE_IN_OUT)
                .start()
            scrim?.animate()?.alpha(1f)?.setDuration(SHOW_DURATION_MS)?.start()
        }

        /**
         * Only cancels the pending hide and marks stopped; the panel keeps its current position.
         */
        fun stop() {
            handler.removeCallbacks(hideRunnable)
            isRunning = false
        }
    }
}
