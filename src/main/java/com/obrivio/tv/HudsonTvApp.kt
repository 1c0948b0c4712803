/*
 * Boots the app process: onCreate does quick synchronous setup on the main thread, covering theme,
 * crash tracking, session flags, lifecycle tracking, device profiles and overlays, then hands
 * everything else to initInBackground on an IO coroutine. initInBackground decides safe mode
 * first, and later steps read that flag to skip heavy warmups and prefetches on a device that
 * keeps failing to start. Work is staggered with fixed delays from 1.5 s to 45 s, and three
 * endless jittered loops poll chat, admin commands and heartbeats. A counter of started activities
 * drives foreground and background transitions, and onTrimMemory sheds rebuildable caches
 * according to pressure level.
 */
package com.obrivio.tv

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.preference.PreferenceManager
import androidx.work.Configuration

import coil.Coil
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.ImageRequest

import com.obrivio.tv.admin.AdminChatManager
import com.obrivio.tv.admin.AdminConfig
import com.obrivio.tv.admin.AdminHeartbeat
import com.obrivio.tv.admin.AdminLogCollector
import com.obrivio.tv.admin.AdminPushListener
import com.obrivio.tv.admin.AppStartTime
import com.obrivio.tv.admin.ChannelHealthTracker
import com.obrivio.tv.admin.CrashTracker
import com.obrivio.tv.admin.RecoveryGuard
import com.obrivio.tv.admin.UpdateManager
import com.obrivio.tv.branding.BrandAssets
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ContentRefreshWorker
import com.obrivio.tv.data.DeviceVideoCaps
import com.obrivio.tv.data.EntitlementStore
import com.obrivio.tv.data.FeatureFlags
import com.obrivio.tv.data.FixMatchManifestStore
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.HouseholdIdentity
import com.obrivio.tv.data.HouseholdPortal
import com.obrivio.tv.data.HousekeepingWorker
import com.obrivio.tv.data.IntroSkipStore
import com.obrivio.tv.data.LiveAlternateUrls
import com.obrivio.tv.data.LocalStationsCatalog
import com.obrivio.tv.data.PluginRegistry
import com.obrivio.tv.data.StorageHousekeeper
import com.obrivio.tv.data.TelemetryReporter
import com.obrivio.tv.data.ThemeManager
import com.obrivio.tv.data.TmdbEnrichmentCache
import com.obrivio.tv.data.watchnext.WatchNextChannel
import com.obrivio.tv.data.watchnext.WatchNextSync
import com.obrivio.tv.device.DeviceProfileRegistry
import com.obrivio.tv.guide.EpgOrchestrator
import com.obrivio.tv.guide.EpgRefreshWorker
import com.obrivio.tv.guide.TvGuideEpgManager
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.network.XtreamServiceCallbacks
import com.obrivio.tv.ui.DVR.DvrStateStore
import com.obrivio.tv.ui.FeaturedManifestStore
import com.obrivio.tv.ui.FeaturedTrailerStore
import com.obrivio.tv.ui.HouseholdManager
import com.obrivio.tv.ui.ImeHelper
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.ProfilePickerBackdropStore
import com.obrivio.tv.ui.TrailerModeActivity
import com.obrivio.tv.ui.multiview.MultiviewCapability
import com.obrivio.tv.ui.premium.vod.SessionStore
import com.obrivio.tv.ui.remote.AdminChatNotification
import com.obrivio.tv.ui.remote.ChatOverlayController
import com.obrivio.tv.ui.remote.CrashJournal
import com.obrivio.tv.ui.remote.InternalLogBuffer
import com.obrivio.tv.ui.remote.PlaybackLanSyncManager
import com.obrivio.tv.ui.remote.RemoteForegroundDispatcher
import com.obrivio.tv.ui.remote.RemoteServerService
import com.obrivio.tv.ui.remote.VolumeOverlayController
import com.obrivio.tv.watchparty.RemoteWatchPartyManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Also acts as the WorkManager Configuration.Provider, supplying a default configuration.
 */
class HudsonTvApp : Application(), Configuration.Provider {

    /**
     * SupervisorJob stops one failed child from cancelling its siblings, so a throw in one warmup
     * or poll loop leaves the rest running. Nothing here cancels this scope, so it lasts as long
     * as the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Number of activities between onStart and onStop, where 0 means nothing is visible. It is
     * changed only from lifecycle callbacks, which run on the main thread.
     */
    private var startedActivities = 0


    override fun onCreate() {
        super.onCreate()



        // Loaded before any other setup; runCatching keeps a failing theme store from aborting
        // launch.
        runCatching { ThemeManager.load(this) }

        // Reading startedAt touches AppStartTime at the very start of launch; the value itself is
        // discarded.
        AppStartTime.startedAt
        CrashTracker.init(this)
        CrashJournal.install(this)           
        InternalLogBuffer.initialize(this)   
        // Counts this launch for the crash-loop guard, whose isReducedMode is read later to decide
        // safe mode.
        runCatching { RecoveryGuard.noteBootAttempt(this) }

        AdminLogCollector.info("APP", "APP_STARTED", "App launched v11.1.8")

        // A session still marked active at launch means the previous one ended uncleanly.
        run {
            val prefs = getSharedPreferences(PREFS_WW_STATE, MODE_PRIVATE)
            if (prefs.getBoolean(KEY_SESSION_ACTIVE, false)) {
                prefs.edit().putBoolean(KEY_UNCLEAN_EXIT, true).apply()
            }
            // Set to active for this run right after the check, so the next launch sees true
            // unless onActivityStopped has cleared it on backgrounding.
            prefs.edit().putBoolean(KEY_SESSION_ACTIVE, true).apply()
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Computed before the increment: only the 0→1 step counts as entering the
                // foreground, not a switch between activities.
                val becameForeground = (startedActivities == 0)
                startedActivities++
                if (startedActivities < 0) startedActivities = 0
                AppForeground.set(true)
                if (becameForeground) {
                    runCatching { SessionStore.noteForeground(this@HudsonTvApp) }

                }
                // Re-marked on every start, so coming back from background restores the flag that
                // the last stop cleared.
                getSharedPreferences(PREFS_WW_STATE, MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_SESSION_ACTIVE, true)
                    .apply()

                if (becameForeground) {
                    // Playback resumes only on the foreground transition, matching the single
                    // pause in onActivityStopped.
                    LivePlaybackManager.resumeAfterBackground(this@HudsonTvApp)
                }
            }

            override fun onActivityResumed(activity: Activity) {
                HouseholdManager.onActivityResumed(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                HouseholdManager.onActivityPaused(activity)
            }
            override fun onActivityStopped(activity: Activity) {
                // When the last started activity stops, the count reaches 0 and the app counts as
                // backgrounded. Clamping keeps an extra stop from leaving the count negative.
                startedActivities--
                if (startedActivities <= 0) {
                    startedActivities = 0
                    AppForeground.set(false)


                    runCatching { SessionStore.noteBackground(this@HudsonTvApp) }






                    // Cleared on backgrounding, so a process killed while in the background is not
                    // flagged as an unclean exit at the next launch.
                    getSharedPreferences(PREFS_WW_STATE, MODE_PRIVATE)
                        .edit()
                        .putBoolean(KEY_SESSION_ACTIVE, false)
                        .apply()



                    LivePlaybackManager.pauseForBackground(this@HudsonTvApp)



                    // Guide caches are rebuildable, so they are dropped as soon as nothing is
                    // visible.
                    runCatching { releaseHeavyGuideCachesForBackground() }
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })

        // Initialized synchronously because initInBackground and several launches below read
        // DeviceProfileRegistry.current.
        com.obrivio.tv.device.DeviceProfileRegistry.initialize(this)
        DeviceVideoCaps.initialize(this)

        // Probe multiview decoder capabilities off the main thread.
        runCatching {
            appScope.launch(Dispatchers.IO) {
                runCatching { MultiviewCapability.probe(this@HudsonTvApp) }
            }
        }

        runCatching {
            // The EPG storage mode is applied before any guide work starts; a failure leaves
            // TvGuideEpgManager in its existing mode.
            val mode = AppPreferences.get(this).epgDbMode
            TvGuideEpgManager.enableDbMode(this, mode)
        }

        RemoteForegroundDispatcher.install(this)

        VolumeOverlayController.install(this)

        ChatOverlayController.install(this)

        AdminChatNotification.install(this)



        EpgOrchestrator.noteAppLaunch()
        // onCreate returns without waiting; all remaining startup runs here on an IO thread.
        appScope.launch(Dispatchers.IO) { initInBackground() }
    }


    /**
     * Runs the remaining startup steps in order on an IO thread. safeModeActive is set near the
     * top, and every later `if (!safeModeActive)` gate depends on that order; a gate moved above
     * the safe-mode block would read the companion's initial false.
     */
    private fun initInBackground() {
        runCatching { WatchNextSync.syncNow(this) }


        runCatching { WatchNextChannel.sync(this) }

        runCatching { DvrStateStore.reconcile(this) }

        // Starts the delayed content refresh 12 s later through the main looper, in a fresh scope
        // rather than appScope.
        Handler(Looper.getMainLooper()).postDelayed({
            CoroutineScope(Dispatchers.IO).launch {
                com.obrivio.tv.data.ContentRefreshWorker.runDelayedStartup(this@HudsonTvApp)
            }
        }, 12_000L)

        runCatching { CrashJournal.uploadPendingCrashes(this) }

        runCatching { EntitlementStore.refresh(this) }

        runCatching {
            val prefs = AppPreferences.get(this)
            val fails = prefs.startupFailCount
            // Enter safe mode after repeated startup failures or when the crash-loop guard trips.
            safeModeActive = fails >= SAFE_MODE_THRESHOLD || RecoveryGuard.isReducedMode
            // Record the low-end signal in the same boot window as safe mode.
            runCatching {
                com.obrivio.tv.HudsonTvApp.lowEndHardware =
                    com.obrivio.tv.device.DeviceProfileRegistry.current(this).isLowEndHardware
            }
            // The counter is bumped here and only the 15 s timer below resets it. Example: the
            // first boot reads 0 and stores 1; a crash before 15 s makes the next boot read 1 and
            // store 2; the third boot reads 2, which meets SAFE_MODE_THRESHOLD and enters safe
            // mode.
            prefs.startupFailCount = fails + 1




            // A boot that survives 15 s counts as successful.
            Handler(Looper.getMainLooper()).postDelayed({
                runCatching {
                    AppPreferences.get(this).startupFailCount = 0
                }
            }, 15_000L)

            if (safeModeActive) {
                android.util.Log.w("HudsonTvApp",
                    "SAFE MODE — recovering after $fails startup failures; clearing caches")
                runCatching {
                    // Safe mode wipes the guide cache and blanks lastChannelId, so startup has no
                    // stored channel to resume.
                    GuideCacheStore(this).clear()
                }
                runCatching {
                    prefs.lastChannelId = ""
                }






                runCatching {
                    // When the loop guard and the fail count both hold, the log names the loop
                    // guard.
                    val trigger = if (RecoveryGuard.isReducedMode)
                        "crash-loop guard (${RecoveryGuard.loopCount()} launches/90s)"
                    else "$fails startup failures"
                    AdminLogCollector.error(
                        "STARTUP", "SAFE_MODE",
                        "Auto-entered safe mode via $trigger — no user action; " +
                            "caches cleared, auto-resume reset, heavy features off this boot"
                    )
                }
            }
        }








        runCatching {
            val prefs = AppPreferences.get(this)
            // A device that already has both credentials is treated as onboarded; an empty display
            // name falls back to "User".
            if (!prefs.onboardingComplete &&
                prefs.username.isNotBlank() && prefs.password.isNotBlank()
            ) {
                prefs.onboardingComplete = true
                if (prefs.userName.isBlank()) prefs.userName = "User"
                android.util.Log.i("HudsonTvApp",
                    "onboardingComplete back-filled (credentialed device)")
            }
        }


        runCatching { com.obrivio.tv.data.BedtimeAlarmScheduler.rearmAll(this) }





        // Hosting starts 8 s after launch and is skipped entirely in safe mode.
        if (!safeModeActive) Handler(Looper.getMainLooper()).postDelayed({
            runCatching { HouseholdManager.startHostingIfReady(this) }
        }, 8_000L)




        runCatching {
            // Restore and household sync share one runCatching, so a throw from restoreIfNeeded
            // also skips syncOnLaunch and only the warning is logged.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    com.obrivio.tv.data.ProfileStateBackup.restoreIfNeeded(this@HudsonTvApp)
                    com.obrivio.tv.data.HouseholdProfileSync.syncOnLaunch(this@HudsonTvApp)
                }.onFailure {
                    android.util.Log.w("HudsonTvApp",
                        "ProfileStateBackup.restoreIfNeeded threw: ${it.message}")
                }
            }
        }





        runCatching { LocalStationsCatalog.warmUp(this) }












        // Whenever plugin state changes, an active watch party is left if its feature flag is now
        // off.
        PluginRegistry.addListener {
            if (!FeatureFlags.watchPartyEnabled(this) && RemoteWatchPartyManager.isActive) {
                runCatching { RemoteWatchPartyManager.leave(this) }
            }
        }




        runCatching {
            val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            // One-time migration guarded by plugin_migration_v: below 1, the two stored flags are
            // removed so their plugin defaults apply, and the version is set to 1 so this block
            // never runs again.
            if (prefs.getInt("plugin_migration_v", 0) < 1) {
                prefs.edit().apply {
                    remove("flag_dvr_enabled")

                    remove("flag_watch_party_enabled")
                    putInt("plugin_migration_v", 1)
                }.apply()
                android.util.Log.i("HudsonTvApp", "Plugin migration v1 applied — defaults restored")
            }
        }


        runCatching {
            val ctx = applicationContext
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            // Reapplies each plugin's stored enabled state, using the plugin's default when no
            // value is stored yet.
            PluginRegistry.all.forEach { plugin ->
                val enabled = prefs.getBoolean(plugin.id.prefsKey, plugin.defaultEnabled)
                PluginRegistry.setEnabled(this, plugin.id, enabled)
            }
        }




        ChannelHealthTracker.init(this)




        runCatching {
            val crashes = CrashTracker.countLast24h(this)
            val prev = UpdateManager.getPreviousVersion(this)
            // Logged only with 3 or more crashes in the last 24 hours and a known previous version
            // to return to.
            if (crashes >= 3 && prev != null) {
                AdminLogCollector.error("UPDATE", "UPDATE_UNSTABLE",
                    "v11.1.8 crashed $crashes times — may need rollback to v$prev")
            }
        }


        ImeHelper.ensureTvKeyboard(this)
        val prefs = AppPreferences.get(this)






        val bootPrefs = getSharedPreferences("hudson_tv_prefs", MODE_PRIVATE)
        // One-time reset: developer mode is forced off once, and the boot flag stops it from being
        // reset again.
        if (!bootPrefs.getBoolean("pref_dev_mode_reset_v10_2_7", false)) {
            prefs.developerMode = false
            bootPrefs.edit().putBoolean("pref_dev_mode_reset_v10_2_7", true).apply()
        }


        // Records the install time; the name suggests an existing value is kept.
        prefs.ensureInstalledAt()

        com.obrivio.tv.ui.ProfilesStore.ensureDefaults(this)

        getSharedPreferences("hudson_avatar_crop", MODE_PRIVATE)


        appScope.launch(Dispatchers.IO) {
            // Safe mode or low-end hardware caps image traffic at 2 concurrent requests, otherwise
            // 4, with the same limit per host.
            val safeMode = safeModeActive || DeviceProfileRegistry.current(this@HudsonTvApp).isLowEndHardware
            val requestConcurrency = if (safeMode) 2 else 4
            val dispatcher = Dispatcher().apply {
                maxRequests = requestConcurrency
                maxRequestsPerHost = requestConcurrency
            }
            val okHttp = OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .build()

            val ramMb = DeviceProfileRegistry.current(this@HudsonTvApp).totalRamMb
            // Share of memory given to Coil's memory cache, by RAM. Example: 2048 MB falls in
            // 1536–3071 and gets 0.08; 1024 MB gets 0.05; 0 or any value from 3072 up gets 0.10.
            val memFraction = when {
                ramMb in 1L until 1536L -> 0.05
                ramMb in 1536L until 3072L -> 0.08
                else -> 0.10
            }

            val imageLoader = ImageLoader.Builder(this@HudsonTvApp)
                .okHttpClient(okHttp)
                .components {
                    add(SvgDecoder.Factory())
                    // ImageDecoderDecoder needs API 28 (P), so older devices use GifDecoder for
                    // animated images instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        add(ImageDecoderDecoder.Factory())
                    } else {
                        add(GifDecoder.Factory())
                    }
                }
                .memoryCache {
                    MemoryCache.Builder(this@HudsonTvApp)
                        .maxSizePercent(memFraction)
                        .build()
                }
                .diskCache {
                    DiskCache.Builder()
                        .directory(cacheDir.resolve("coil_image_cache"))
                        .maxSizeBytes(150L * 1024 * 1024)
                        .build()
                }
                .precision(coil.size.Precision.INEXACT)
                .respectCacheHeaders(false)
                .allowHardware(true)
                .error(R.drawable.tile_background)
                .fallback(R.drawable.tile_background)
                .build()

            // coilConfigured flips only after setImageLoader on Main, so onTrimMemory clears image
            // memory only once this loader is installed.
            withContext(Dispatchers.Main) {

                Coil.setImageLoader(imageLoader)
                coilConfigured = true
            }
        }

        if (!safeModeActive) appScope.launch(Dispatchers.IO) {
            // Full content prefetch waits 45 s and is skipped in safe mode.
            kotlinx.coroutines.delay(45_000)
            com.obrivio.tv.data.ContentPrefetcher.prefetchAll(this@HudsonTvApp, appScope)
        }


        if (!safeModeActive) appScope.launch(Dispatchers.IO) {
            val legacy = runCatching {
                DeviceProfileRegistry.current(this@HudsonTvApp).legacyMode
            }.getOrDefault(false)






            coroutineScope {
                com.obrivio.tv.ui.fire.refreshFastRows(this@HudsonTvApp)
            }


            // Legacy devices still get the fast rows refreshed, but skip the row preload and
            // cover-art prewarm.
            if (legacy) return@launch










            kotlinx.coroutines.delay(3_000)
            runCatching {
                com.obrivio.tv.ui.fire.FastRowCache.preloadAll(this@HudsonTvApp)
            }
            // Runs after preloadAll because it reads rows from FastRowCache's memory cache and
            // skips modes that have none.
            prewarmCoverArt()
        }

        // The remote server starts even in safe mode.
        RemoteServerService.start(this)

        if (!safeModeActive) appScope.launch {
            kotlinx.coroutines.delay(2_000)
            if (!DeviceProfileRegistry.current(this@HudsonTvApp).legacyMode) {
                ProfilePickerBackdropStore.warmup(this@HudsonTvApp)
            }
        }


        if (!safeModeActive) appScope.launch {
            kotlinx.coroutines.delay(4_000)
            runCatching {

                FeaturedManifestStore.refreshFromR2(this@HudsonTvApp)
                FeaturedTrailerStore.prewarmSuspend(this@HudsonTvApp)
            }.onFailure {
                android.util.Log.w("FeaturedBoot", "pre-warm failed: ${it.message}")
            }
        }





        // Avatar and rail manifests refresh even in safe mode. Each step has its own runCatching,
        // so one failure is logged and the next still runs.
        appScope.launch {
            kotlinx.coroutines.delay(5_000)
            runCatching {
                com.obrivio.tv.ui.AvatarManifestStore.refreshFromR2(this@HudsonTvApp)
            }.onFailure {
                android.util.Log.w("AvatarBoot", "avatar manifest refresh failed: ${it.message}")
            }
        }


        appScope.launch {
            kotlinx.coroutines.delay(5_500)
            runCatching {
                FixMatchManifestStore.refreshFromR2(this@HudsonTvApp)
            }.onFailure {
                android.util.Log.w("RailsBoot", "fixmatch refresh failed: ${it.message}")
            }
            runCatching {
                com.obrivio.tv.ui.premium.vod.RailsManifestStore.refreshFromR2(this@HudsonTvApp)
            }.onFailure {
                android.util.Log.w("RailsBoot", "rails refresh failed: ${it.message}")
            }
            runCatching {
                IntroSkipStore.refreshFromR2(this@HudsonTvApp)
            }.onFailure {
                android.util.Log.w("RailsBoot", "introskip refresh failed: ${it.message}")
            }
            runCatching {
                com.obrivio.tv.fingerprint.FingerprintWorker.maybeStart(this@HudsonTvApp)
            }.onFailure {
                android.util.Log.w("RailsBoot", "fp worker start failed: ${it.message}")
            }
        }






        if (!safeModeActive) {
            Handler(Looper.getMainLooper()).postDelayed({
                // Obtaining the manager 8 s in creates it early, before any channel is played;
                // skipped in safe mode.
                runCatching { LivePlaybackManager.get(this@HudsonTvApp) }
            }, 8_000L)
        }


        PlaybackLanSyncManager.start(this)



        EpgRefreshWorker.schedule(this)






        ContentRefreshWorker.scheduleNightly(this)
        // Nightly refresh is always scheduled, but the catch-up run is skipped in safe mode.
        if (!safeModeActive) ContentRefreshWorker.maybeCatchUp(this)





        HousekeepingWorker.scheduleDaily(this)
        runCatching {
            // Storage sweep on launch; the same sweep runs with MEMORY_PRESSURE from onTrimMemory.
            StorageHousekeeper.sweep(this, StorageHousekeeper.Reason.LAUNCH)
        }



        runCatching { BrandAssets.init(this) }


        if (!safeModeActive) appScope.launch {
            kotlinx.coroutines.delay(1_500)
            // Enrichment cache starts 1.5 s in and uses appScope for its own background work.
            runCatching { TmdbEnrichmentCache.init(this@HudsonTvApp, appScope) }
        }


        if (!safeModeActive) appScope.launch {
            kotlinx.coroutines.delay(4_000)
            runCatching { warmUpstreamConnections() }


            // Trailer prewarm runs after the connection warmup in the same coroutine, so it begins
            // only after every HEAD request has finished or timed out.
            runCatching { TrailerModeActivity.prewarm(this@HudsonTvApp) }
        }


        if (!safeModeActive) runCatching {
            // Chains onto the existing handler: the crash is recorded first, then the previous
            // handler runs, so default crash handling is preserved.
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                runCatching { TelemetryReporter.recordCrash(this@HudsonTvApp) }
                previousHandler?.uncaughtException(t, e)
            }
            TelemetryReporter.maybeReport(this, appScope)
        }
        run { runCatching { LiveAlternateUrls.init(this) } }


        runCatching {
            val missing = mutableListOf<String>()
            // If any of the four build-time fields is blank, cloud sync is turned off and the
            // reason recorded for diagnostics; a complete set clears any stale error.
            if (AdminConfig.R2_ENDPOINT.isBlank())   missing += "R2_ENDPOINT"
            if (AdminConfig.R2_ACCESS_KEY.isBlank()) missing += "R2_ACCESS_KEY"
            if (AdminConfig.R2_SECRET_KEY.isBlank()) missing += "R2_SECRET_KEY"
            if (AdminConfig.R2_BUCKET.isBlank())     missing += "R2_BUCKET"
            if (missing.isNotEmpty()) {
                val msg = "Missing build-time fields: ${missing.joinToString(", ")}"
                com.obrivio.tv.admin.AdminConfig.enabled = false
                com.obrivio.tv.admin.AdminDiagnostics.recordConfigError(this, msg)
                android.util.Log.e("AdminBoot", "Cloud sync disabled — $msg. Rebuild with local.properties populated.")
            } else {
                com.obrivio.tv.admin.AdminDiagnostics.clearConfigError(this)
            }
        }


        runCatching { AdminHeartbeat.schedule(this) }

        AdminPushListener.start(this, appScope)




        appScope.launch(Dispatchers.IO) {
            runCatching { HouseholdIdentity.reconcileHouseholdFromCreds(this@HudsonTvApp) }
        }


        // The callback is set before init so it is already in place when init runs; each update
        // restarts the inbox and syncs share codes.
        com.obrivio.tv.share.ShareCodeService.setOnCodesUpdated {
            com.obrivio.tv.share.ShareInbox.start(this, appScope)
            appScope.launch { syncShareCodes(this@HudsonTvApp) }
        }
        com.obrivio.tv.share.ShareCodeService.init(this, appScope)
        com.obrivio.tv.share.ShareInbox.start(this, appScope)

        HouseholdPortal.startConfigSync(this, appScope)

                // Stores the failure time whenever the client reports its direct path failed; the
                // listener below clears it when server info succeeds.
                XtreamServiceCallbacks.setMarkProviderDirectFailed {
            runCatching {
                AppPreferences.get(this).providerDirectFailedAtMs = System.currentTimeMillis()
                android.util.Log.w(
                    "XtreamClient",
                    "DIRECT path marked broken for the next hour; routing via proxy"
                )
            }.onFailure { e ->
                android.util.Log.w("XtreamClient", "directFailed persist err: ${e.message}")
            }
        }

        XtreamClient.setAppCtxForUa(applicationContext)

        XtreamClient.setServerInfoListener { url ->
            runCatching {
                val p = AppPreferences.get(this)

                // The backup URL is rewritten only when the reported URL is non-blank and differs,
                // so repeated server_info responses do not churn preferences.
                if (url.isNotBlank() && p.providerBackupUrl != url) {
                    val prev = p.providerBackupUrl
                    p.providerBackupUrl = url
                    android.util.Log.i(
                        "XtreamClient",
                        "DISCOVERED_UPSTREAM was=$prev now=$url"
                    )
                }

                // A successful server_info response proves the direct path works, so any recorded
                // failure time is reset to 0.
                if (p.providerDirectFailedAtMs > 0L) {
                    p.providerDirectFailedAtMs = 0L
                    android.util.Log.i(
                        "XtreamClient",
                        "DIRECT path validated by server_info — cleared cooldown"
                    )
                }






                // The stream base override is reapplied after every server_info response from
                // whatever streamBaseUrl the preferences now hold.
                com.obrivio.tv.network.ProviderClient
                    .setPrimaryStreamBaseOverride(p.streamBaseUrl)
            }.onFailure { e ->
                android.util.Log.w("XtreamClient", "server_info persist failed: ${e.message}")
            }
        }

        runCatching {
            // Applies the stored stream base once at launch, before any server_info response has
            // arrived.
            com.obrivio.tv.network.ProviderClient
                .setPrimaryStreamBaseOverride(AppPreferences.get(this).streamBaseUrl)
        }


        // Poll faster while a not-yet-onboarded device is within its first 30 minutes.
        val startupAt = System.currentTimeMillis()
        // True only while onboarding is incomplete and less than 30 minutes (1,800,000 ms) have
        // passed since this startup.
        fun inFastTriage() =
            !AppPreferences.get(this).onboardingComplete &&
                (System.currentTimeMillis() - startupAt) < 30 * 60 * 1_000L

        // Chat poll loop: first poll at 15 s, then every 10 s in fast triage, 60 s until
        // onboarded, and 300 s after that, each ±20% jitter. Runs until the process ends.
        appScope.launch {
            kotlinx.coroutines.delay(15_000)
            while (true) {
                runCatching { AdminChatManager.pollForNewMessages(this@HudsonTvApp) }
                val nominal = when {
                    inFastTriage() -> 10_000L
                    !AppPreferences.get(this@HudsonTvApp).onboardingComplete -> 60_000L
                    else -> 300_000L
                }
                kotlinx.coroutines.delay(jitter(nominal))
            }
        }



        // Command poll loop with the same intervals as chat, starting after 8 s instead of 15 s.
        appScope.launch(Dispatchers.IO) {
            kotlinx.coroutines.delay(8_000)
            while (true) {
                runCatching { com.obrivio.tv.admin.AdminHeartbeat.pollCommandsNow(this@HudsonTvApp) }
                val nominal = when {
                    inFastTriage() -> 10_000L
                    !AppPreferences.get(this@HudsonTvApp).onboardingComplete -> 60_000L
                    else -> 300_000L
                }
                kotlinx.coroutines.delay(jitter(nominal))
            }
        }

        // Heartbeat goes out immediately, then waits between sends: 15 s in fast triage, 60 s
        // until onboarded, 300 s after that, each jittered.
        appScope.launch(Dispatchers.IO) {
            runCatching { com.obrivio.tv.admin.AdminHeartbeat.sendHeartbeatNow(this@HudsonTvApp) }
            while (true) {
                val nominal = when {
                    inFastTriage() -> 15_000L
                    !AppPreferences.get(this@HudsonTvApp).onboardingComplete -> 60_000L
                    else -> 300_000L
                }
                kotlinx.coroutines.delay(jitter(nominal))
                runCatching { com.obrivio.tv.admin.AdminHeartbeat.sendHeartbeatNow(this@HudsonTvApp) }
            }
        }
    }


    /**
     * Queues up to 12 images from each of the first 3 cached sections per browse mode (at most 36
     * per mode) into Coil's memory and disk caches at 200×300.
     */
    private fun prewarmCoverArt() {
        val ctx = this
        val loader = Coil.imageLoader(ctx)
        com.obrivio.tv.ui.fire.FireBrowseMode.entries.forEach { mode ->
            val sections = com.obrivio.tv.ui.fire.FastRowCache.getMemCached(mode) ?: return@forEach
            sections.take(3).forEach { section ->
                section.items.take(12).forEach { item ->
                    val url = item.imageUrl.ifBlank { item.backdropUrl }.trim()
                    if (url.isBlank()) return@forEach
                    loader.enqueue(
                        ImageRequest.Builder(ctx)
                            .data(url)
                            .memoryCachePolicy(coil.request.CachePolicy.ENABLED)
                            .diskCachePolicy(coil.request.CachePolicy.ENABLED)
                            .size(200, 300)
                            .precision(coil.size.Precision.INEXACT)
                            .allowHardware(false)
                            .build()
                    )
                }
            }
        }
    }


    /**
     * Opens connections early by sending a HEAD request to each host with 3 s connect and read
     * timeouts. Failures are ignored, and `use` closes each response.
     */
    private fun warmUpstreamConnections() {
        val hosts = mutableListOf<String>()


        hosts += "https://image.tmdb.org/"


        hosts += "https://trailers.media-worker.example/health"


        hosts += "https://trailer-extractor.example/"


        runCatching {
            val upstream = AppPreferences.get(this).baseUrl.trim().trimEnd('/')
            // The provider endpoint is added only when a base URL is set; trailing slashes are
            // trimmed so the path joins with exactly one slash.
            if (upstream.isNotBlank()) hosts += "$upstream/player_api.php"
        }

        val warm = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build()
        for (host in hosts) {
            runCatching {
                warm.newCall(Request.Builder().url(host).head().build()).execute()
                    .use { }  
            }

        }
        // The count is hosts attempted, including any that failed.
        android.util.Log.i("HudsonTvApp", "preconnect warmed ${hosts.size} hosts")
    }

    /**
     * Called on backgrounding and on background trim levels; the in-memory EPG is dropped only
     * when the guide runs in DB mode, since the data then also lives in the database.
     */
    private fun releaseHeavyGuideCachesForBackground() {
        runCatching { GuideCacheStore.invalidateHotCache() }
        if (TvGuideEpgManager.dbMode) {
            runCatching { TvGuideEpgManager.dropInMemoryForMemoryPressure() }
        }
    }

    /**
     * Sheds caches by pressure level; levels not listed here do nothing. Every step is wrapped so
     * a failing cache cannot throw from the callback.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        when (level) {
            // Early pressure only signals quiet mode without the strong flag and drops the catalog
            // cache.
            TRIM_MEMORY_RUNNING_MODERATE -> {
                // Early pressure while running: drop only the catalog cache.
                runCatching { XtreamClient.invalidateCatalogCache() }
                runCatching { com.obrivio.tv.data.PlaybackQuietMode.signalMemoryPressure(false) }
                android.util.Log.i(
                    "HudsonTvApp",
                    "trim: RUNNING_MODERATE — catalog cache dropped"
                )
            }
            // Low or critical pressure while visible sets quiet mode strongly and drops catalog,
            // enrichment and Coil memory caches.
            TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_RUNNING_CRITICAL -> {
                // Low memory while in use: quiet optional work and shed rebuildable caches.
                runCatching { com.obrivio.tv.data.PlaybackQuietMode.signalMemoryPressure(true) }
                runCatching { XtreamClient.invalidateCatalogCache() }
                runCatching { TmdbEnrichmentCache.dropForMemoryPressure() }
                if (coilConfigured) {
                    runCatching { Coil.imageLoader(this).memoryCache?.clear() }
                }
                android.util.Log.w(
                    "HudsonTvApp",
                    "trim: $level — purged enrichment + Coil + catalog caches"
                )
            }
            // UI-hidden and background levels also drop guide caches and start a storage sweep on
            // IO; quiet mode gets the mild signal.
            TRIM_MEMORY_UI_HIDDEN,
            TRIM_MEMORY_BACKGROUND,
            TRIM_MEMORY_MODERATE,
            TRIM_MEMORY_COMPLETE -> {
                // Backgrounded: drop image and guide caches, then sweep storage.
                runCatching { com.obrivio.tv.data.PlaybackQuietMode.signalMemoryPressure(false) }
                if (coilConfigured) {
                    runCatching { Coil.imageLoader(this).memoryCache?.clear() }
                }
                runCatching { releaseHeavyGuideCachesForBackground() }
                android.util.Log.i(
                    "HudsonTvApp",
                    "trim: $level — Coil + guide catalog/EPG dropped on backgrounding"
                )
                runCatching {
                    appScope.launch(Dispatchers.IO) {
                        StorageHousekeeper.sweep(this@HudsonTvApp, StorageHousekeeper.Reason.MEMORY_PRESSURE)
                    }
                }
            }
        }
    }





    private fun installDebugStrictMode() {}

    /**
     * A fresh default configuration on each read.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        // Preference file and keys holding the session-active and unclean-exit flags written by
        // onCreate and the lifecycle callbacks.
        private const val PREFS_WW_STATE        = "hudson_who_watching_state"
        private const val KEY_SESSION_ACTIVE    = "session_active_v1"
        private const val KEY_UNCLEAN_EXIT      = "unclean_exit_v1"



        // Startup failures counted before this boot that trigger safe mode: 2 means the third
        // consecutive launch without a 15 s survival enters it.
        private const val SAFE_MODE_THRESHOLD = 2

        // Set on Main once the custom Coil loader is installed; @Volatile makes that write visible
        // to onTrimMemory.
        @JvmField @Volatile internal var coilConfigured: Boolean = false

        // Written once per process in initInBackground; all later safe-mode gates read it.
        @Volatile var safeModeActive: Boolean = false



        // Copied from the device profile during the safe-mode check.
        @Volatile var lowEndHardware: Boolean = false


        // Spreads a delay by ±20% to stagger polling across devices. Example: 300,000 ms gives a
        // spread of 60,000 ms and a delay in [240,000, 360,000); 10,000 ms gives [8,000, 12,000).
        // A spread of 0 returns the nominal value unchanged.
        private fun jitter(nominalMs: Long): Long {
            val spread = (nominalMs * 0.2).toLong()
            if (spread <= 0L) return nominalMs
            val offset = (Math.random() * (2 * spread)).toLong() - spread
            return nominalMs + offset
        }
    }
}
