package com.obrivio.tv.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.EntitlementStore
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.TmdbEnrichmentCache
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.device.DeviceProfileRegistry
import com.obrivio.tv.ui.onboarding.OnboardingActivity
import com.obrivio.tv.ui.premium.HudsonPremiumActivity
import com.obrivio.tv.ui.premium.PremiumWelcomeActivity
import com.obrivio.tv.ui.premium.vod.PremiumVodPreloadCache
import com.obrivio.tv.ui.tvbox.TvBoxHomeActivity

/**
 * Splash screen that plays the packaged vanity opener video, then routes to
 * onboarding, the who's-watching picker or the user's chosen home. Any remote
 * key skips the opener; a watchdog routes home if the video never completes.
 */
class SplashActivity : Activity() {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This flag is one-way. The watchdog, completion, error, key presses and the retry posts all
     * call routeToHome, but only the first call that clears the gates starts an activity.
     */
    private var routed = false

    // Set when the user skips with a remote key; bypasses the setup-launch hold.
    @Volatile private var userSkipped: Boolean = false

    // True once the opener VideoView has been added to the window.
    private var videoAttached = false
    private var cacheGateFirstCheckAt = 0L
    private var videoW = 0
    private var videoH = 0
    private var inner: FrameLayout? = null
    private var isSetupLaunch = false
    private var setupLabel: TextView? = null
    private var setupGateStartAt = 0L

    private val watchdog = Runnable {
        routeToHome()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Preload Premium VOD artwork while the opener plays; skipped on
        // devices with less than 1.5 GB of RAM.
        runCatching {
            val mi = ActivityManager.MemoryInfo()
            (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
            // totalMem is in bytes, so this is 1.5 × 10^9 bytes.
            if (mi.totalMem >= 1_500_000_000L) {
                PremiumVodPreloadCache.prefetch(applicationContext)
            }
        }
        @Suppress("DEPRECATION")
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        // Warm the last-watched live channel's stream while the opener plays.
        // Legacy-mode devices skip this.
        if (!DeviceProfileRegistry.current(this).legacyMode) {
            kickLivePrewarm()
        }

        // Full-screen black root; the video goes into a centred inner frame
        // sized to ~62 % of the screen height.
        val full = FrameLayout(this).apply {
            setBackgroundColor(0xFF000000.toInt())
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        val dm = resources.displayMetrics
        // For example, a 1080 px display gives videoH 669 and videoW 1189.
        videoH = (dm.heightPixels * 0.62f).toInt()
        // 16:9 ratio.
        videoW = (videoH * 16f / 9f).toInt()
        val innerFrame = FrameLayout(this).apply {
            setBackgroundColor(0xFF000000.toInt())
            layoutParams = FrameLayout.LayoutParams(videoW, videoH, Gravity.CENTER)
        }
        inner = innerFrame
        full.addView(innerFrame)
        // A setup launch is one where the stored setup marker doesn't match
        // this build: show a caption and hold on the opener until the cache
        // is ready (see [routeToHome]).
        isSetupLaunch = runCatching {
            val sp = getSharedPreferences(SETUP_PREFS, Context.MODE_PRIVATE)
            // A missing key reads as -1, so a first launch counts as a setup launch. If reading
            // prefs fails, this is treated as a normal boot.
            sp.getInt(SETUP_KEY_VC, -1) != 11228
        }.getOrDefault(false)
        if (isSetupLaunch) {
            setupGateStartAt = System.currentTimeMillis()
            val caption = TextView(this).apply {
                text = "Setting up your library…"
                setTextColor(Color.parseColor("#CCFFFFFF"))
                textSize = 16f
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                ).apply { bottomMargin = (dm.heightPixels * 0.12f).toInt() }
            }
            setupLabel = caption
            full.addView(caption)
        }
        setContentView(full)
        // Setup launches get a longer watchdog than normal boots.
        val watchdogDelay = if (isSetupLaunch) SETUP_MAX_MS + 2_000L else MAX_DWELL_MS
        mainHandler.postDelayed(watchdog, watchdogDelay)
        // Video is attached once the window has focus — see [onWindowFocusChanged].
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) attachVanityVideo()
    }

    /**
     * Adds the opener VideoView and its corner mask to the inner frame.
     * Called once, when the window first gains focus.
     */
    private fun attachVanityVideo() {
        // videoAttached is set before the frame check, so later focus gains (after a dialog, or on
        // returning to the window) never add a second VideoView. Once routed is set, no video is
        // added at all.
        if (videoAttached || routed) return
        videoAttached = true
        val innerFrame = inner ?: return
        val video = VideoView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER,
            )
            setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.vanity_opener}"))
            // Looping is kept off so the completion listener fires and routes home.
            setOnPreparedListener { mp ->
                mp.isLooping = false
                // Make sure the opener plays at full volume.
                runCatching { mp.setVolume(1f, 1f) }
                start()
            }
            setOnCompletionListener { routeToHome() }
            setOnErrorListener { _, what, extra ->
                Log.w("VanityOpener", "video error what=$what extra=$extra — skipping to home")
                routeToHome()
                // Returning true marks the error handled. The framework then neither shows its
                // error dialog nor calls the completion listener, so routing happens once, here.
                true
            }
        }
        innerFrame.addView(video)
        // Black mask over the bottom-right corner of the video.
        val matteH = (videoH * 0.09f).toInt()         // 9 % of video height
        val matteRight = (videoW * 0.14f).toInt()     // 14 % of video width
        val margin = (videoW * 0.01f).toInt()
        val matte = View(this).apply {
            setBackgroundColor(0xFF000000.toInt())
            layoutParams = FrameLayout.LayoutParams(
                matteRight, matteH, Gravity.END or Gravity.BOTTOM,
            ).apply {
                bottomMargin = margin
                rightMargin = margin
            }
        }
        innerFrame.addView(matte)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (!routed) {
            Log.d("VanityOpener", "skip via key=$keyCode")
            // A remote press counts as an explicit skip of the setup hold.
            userSkipped = true
            routeToHome()
            // Keys are consumed until routed, Back included, so a press during the setup hold
            // can't finish the activity without routing.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun routeToHome() {
        if (routed) return
        // Setup launch: stay on the opener for at least SETUP_MIN_MS and until
        // the enrichment cache is ready, but never longer than SETUP_MAX_MS.
        if (isSetupLaunch && !userSkipped) {
            val elapsed = System.currentTimeMillis() - setupGateStartAt
            // If reading readiness throws, the cache counts as ready so the splash never waits on
            // a failure.
            val cacheReady = runCatching { TmdbEnrichmentCache.ready }.getOrDefault(true)
            // The hard cap overrides the readiness wait.
            val tooSoon = elapsed < SETUP_MIN_MS
            val underCap = elapsed < SETUP_MAX_MS
            // With elapsed 3_000 ms and the cache ready, it still waits until 6_000 ms. With
            // elapsed 7_000 ms and the cache not ready, it retries every 300 ms. From 28_000 ms it
            // goes on whatever the cache says.
            if (tooSoon || (underCap && !cacheReady)) {
                mainHandler.postDelayed({ routeToHome() }, 300L)
                return
            }
        }
        // If the cache is still not ready, give it up to ~1.5s more before routing.
        val isReady = runCatching { TmdbEnrichmentCache.ready }.getOrDefault(true)
        if (!isReady) {
            // Zero means the grace timer hasn't started. It starts at the first not-ready check,
            // including after the setup cap or a key skip. Those paths can therefore still wait up
            // to 1.5 s more.
            if (cacheGateFirstCheckAt == 0L) cacheGateFirstCheckAt = System.currentTimeMillis()
            val waited = System.currentTimeMillis() - cacheGateFirstCheckAt
            if (waited < 1500L) {
                mainHandler.postDelayed({ routeToHome() }, 150L)
                return
            } else {
                Log.w("SplashActivity", "Cache gate timed out after ${waited}ms; routing home anyway")
            }
        }
        // routed is set before anything is started, so retry posts that are still queued return at
        // the top guard instead of routing twice.
        routed = true
        mainHandler.removeCallbacks(watchdog)
        // Mark setup as done so later boots take the normal path.
        if (isSetupLaunch) runCatching {
            getSharedPreferences(SETUP_PREFS, Context.MODE_PRIVATE)
                .edit().putInt(SETUP_KEY_VC, 11228).apply()
        }
        // Make sure the default profiles exist before any home reads them.
        runCatching { ProfilesStore.ensureDefaults(this) }
        val prefs = AppPreferences.get(this)
        // Users who already have credentials count as onboarded.
        val hasHudsonCreds = prefs.username.isNotBlank() && prefs.password.isNotBlank()
        if (hasHudsonCreds && !prefs.onboardingComplete) {
            prefs.onboardingComplete = true
            if (prefs.userName.isBlank()) prefs.userName = "User"
        }
        // True fresh install: no credentials, no profile name, no provider URL.
        val isFreshInstall = !hasHudsonCreds && prefs.userName.isBlank() && prefs.baseUrl.isBlank()
        // Pick the user's home.
        val target = when {
            prefs.isPremiumHome -> HudsonPremiumActivity::class.java
            prefs.isTvBoxHome   -> TvBoxHomeActivity::class.java
            prefs.isSparkHome   -> SparkHomeActivity::class.java
            prefs.isFireHome    -> FireHomeActivity::class.java
            else                -> HomeActivity::class.java
        }
        if (!isFreshInstall && prefs.onboardingComplete) {
            if (prefs.userName.isBlank()) prefs.userName = "User"
            // Restore the last active profile and clear the unclean-exit flag,
            // then show the who's-watching picker unless a profile was picked
            // within the auto-pick window.
            val wwState = getSharedPreferences("hudson_who_watching_state", Context.MODE_PRIVATE)
            val uncleanExit = wwState.getBoolean("unclean_exit_v1", false)
            // An absent or blank id leaves the active profile as it is.
            val lastProfileId = wwState.getString("last_profile_id_v1", "")?.trim().orEmpty()
            if (lastProfileId.isNotBlank()) {
                ProfilesStore.setActive(this, lastProfileId)
            }
            if (uncleanExit) {
                wwState.edit().putBoolean("unclean_exit_v1", false).apply()
            }
            val pickerEnabled = prefs.showWhosWatchingOnLaunch
            // For example, 4 hours gives 14_400_000 ms. A pick made 2 h ago skips the picker. A
            // value of 0 or less disables the window, so the picker then shows whenever it is
            // enabled.
            val isWithinQuickRelaunchWindow = prefs.whosWatchingAutoPickWithinHours > 0 &&
                (System.currentTimeMillis() - prefs.whosWatchingLastPickAtMs) <
                    prefs.whosWatchingAutoPickWithinHours * 60L * 60L * 1000L
            val shouldShowPicker = pickerEnabled && !isWithinQuickRelaunchWindow
            if (shouldShowPicker) {
                startActivity(Intent(this, ProfilePickerActivity::class.java))
            } else {
                startActivity(Intent(this, target).putExtra("hudson.extra.SKIP_WHO_WATCHING", true))
            }
            finish()
            return
        }
        // No full unlock and no credentials: open the home in preview mode,
        // going through the Premium welcome first if it hasn't been seen.
        val canPreview = !runCatching {
            EntitlementStore.hasFullUnlock(this)
        }.getOrDefault(false) && !hasHudsonCreds
        if (canPreview) {
            if (prefs.userName.isBlank()) prefs.userName = "Guest"
            if (prefs.isPremiumHome && !prefs.welcomeSeen) {
                startActivity(Intent(this, PremiumWelcomeActivity::class.java))
                finish()
                return
            }
            startActivity(Intent(this, target)
                .putExtra("hudson.extra.SKIP_WHO_WATCHING", true)
                .putExtra(EXTRA_PREVIEW_MODE, true))
            finish()
            return
        }
        // Everyone else goes through the onboarding wizard.
        startActivity(Intent(this, OnboardingActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // This stops the watchdog and any queued route retries from routing out of an activity
        // that is already destroyed.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // ── Live stream warm pool ─────────────────────────────────────────────
    // When the user previously watched a channel on this device, start the
    // first stream fetch in parallel with the vanity opener.
    private fun kickLivePrewarm() {
        runCatching {
            val appCtx = applicationContext
            // Cache lookup and URL building run off the main thread; the
            // player prewarm itself is posted back to main.
            Thread {
                runCatching {
                    val prefs = AppPreferences.get(appCtx)
                    // A blank id becomes null, so the prewarm is skipped.
                    val targetChannel = prefs.lastChannelId.trim().ifBlank { null }
                    if (targetChannel == null) {
                        Log.d("VanityOpener", "PREWARM skip — no lastChannelId")
                        return@Thread
                    }
                    val snap = GuideCacheStore(appCtx).get()
                    val ch = snap?.channels?.firstOrNull { it.id == targetChannel }
                    if (ch == null) {
                        Log.d("VanityOpener", "PREWARM skip — channel '$targetChannel' not in cache (${snap?.channels?.size ?: 0} channels)")
                        return@Thread
                    }
                    val url = buildLiveStreamUrl(appCtx, ch, prefs)
                    if (url.isBlank()) {
                        Log.d("VanityOpener", "PREWARM skip — blank URL for channel ${ch.id}")
                        return@Thread
                    }
                    Handler(Looper.getMainLooper()).post {
                        runCatching {
                            LivePlayerHolder.prewarmLiveUrl(
                                appCtx,
                                url,
                                ch.id,
                                ch.categoryId,
                            )
                        }.onFailure { Log.w("VanityOpener", "PREWARM(main) error: ${it.message}") }
                    }
                }.onFailure { Log.w("VanityOpener", "PREWARM error: ${it.message}", it) }
            }.apply {
                name = "live-prewarm"
                // As a daemon, the thread never keeps the process alive on its own.
                isDaemon = true
                start()
            }
        }.onFailure { Log.w("VanityOpener", "PREWARM kick error: ${it.message}") }
    }

    // Builds the live stream URL: a streamId that is already a URL is used
    // as-is, then the channel's playable URL, then base/live/user/pass/streamId.ts.
    private fun buildLiveStreamUrl(
        ctx: Context,
        ch: XtreamChannel,
        prefs: AppPreferences,
    ): String {
        val streamId = ch.streamId.trim()
        // The match is case-insensitive, and the "http" check also covers "https".
        if (streamId.startsWith("http", true) ||
            streamId.startsWith("rtsp", true) ||
            streamId.startsWith("udp", true)
        ) return streamId
        if (ch.playableUrl.isNotBlank()) return ch.playableUrl
        // Trailing slashes are stripped so joining with "/live" never yields a double slash.
        val base = prefs.baseUrl.trim().trimEnd('/')
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        // An empty result makes the caller skip the prewarm.
        if (base.isBlank() || user.isBlank() || pass.isBlank()) return ""
        return "$base/live/$user/$pass/$streamId.ts"
    }

    companion object {
        const val EXTRA_PREVIEW_MODE = "extra_preview_mode"

        private const val VANITY_ENABLED: Boolean = true

        private const val MAX_DWELL_MS = 12_000L

        // Setup-launch marker storage.
        private const val SETUP_PREFS = "hudson_setup"
        private const val SETUP_KEY_VC = "last_setup_vc"
        // Minimum time the opener stays on screen during a setup launch.
        private const val SETUP_MIN_MS = 6_000L
        // Hard cap on the setup-launch hold.
        private const val SETUP_MAX_MS = 28_000L

        // Who's-watching state, kept outside [AppPreferences].
        private const val PREFS_WW_STATE = "hudson_who_watching_state"
        private const val KEY_UNCLEAN_EXIT = "unclean_exit_v1"
        private const val KEY_LAST_PROFILE_ID = "last_profile_id_v1"
    }
}
