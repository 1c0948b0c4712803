package com.obrivio.tv.ui.fire

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.PrefMutationEvent
import com.obrivio.tv.data.PrefMutationKind
import com.obrivio.tv.data.PrefsMutationBus
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.SparkHomeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class FireLiveFragment : Fragment(R.layout.fragment_fire_live) {

    private val tag = "FIRE_LIVE"
    private val sysFavoritesId = "__favorites__"
    private val sysLocalId = "__local_channels__"

    private lateinit var prefs: AppPreferences
    private val guideCacheStore by lazy { GuideCacheStore(requireContext()) }
    private lateinit var densityManager: FireDensityManager
    private var xtreamClient: XtreamClient? = null
    private var activeScope: CoroutineScope? = null
    private var backPressCallback: OnBackPressedCallback? = null

    private lateinit var tabsRecycler: RecyclerView
    private lateinit var channelsRecycler: RecyclerView
    private lateinit var tabAdapter: FireLiveTabsAdapter
    private lateinit var channelAdapter: FireLiveChannelsAdapter
    private lateinit var headerContainer: View
    private lateinit var previewSection: LinearLayout
    private lateinit var listsHost: FrameLayout
    private lateinit var listsSection: LinearLayout
    private lateinit var nowNext: TextView
    private lateinit var description: TextView
    private lateinit var progress: ProgressBar
    private lateinit var loadingOverlay: View
    private lateinit var loadingText: TextView
    private lateinit var playerView: PlayerView
    private lateinit var focusQaOverlay: TextView
    private lateinit var recIndicator: TextView
    private lateinit var transportHud: TextView

    private val categories = mutableListOf<XtreamCategory>()
    /**
     * LinkedHashMap keeps categories in insertion order when iterated.
     */
    private val channelsByCategory = LinkedHashMap<String, List<XtreamChannel>>()

    private var activeCategoryId: String = ""
    private var activeChannels: List<XtreamChannel> = emptyList()
    private var selectedChannel: XtreamChannel? = null

    // ── Tune state ──────────────────────────────────────────────────────────
    private var tuneJob: Job? = null
    private var epgJob: Job? = null
    private var lastTuneAtMs = 0L
    private var suppressTuneOnNextChannelFocus = false
    // ───────────────────────────────────────────────────────────────────────

    private var previewDefaultHeightPx = 0
    private var isFullscreen = false
    private var launchingFullscreen = false
    private var fullscreenTransitionInFlight = false
    private var lastFullscreenTransitionMs = 0L

    private var favoritesSnapshotForActiveCategory: List<XtreamChannel>? = null

    // Track last channel for switching
    private val lastChannelIdByCategoryId = LinkedHashMap<String, String>() // key = category_id
    private var lastTunedChannelId: String = ""
    private var pendingRestoreCategoryId: String? = null
    private var pendingRestoreChannelId: String? = null
    private var pendingRestoreChannelIndex: Int? = null
    private var focusedCategoryIndex = 0
    private var focusedChannelIndex = 0
    private var currentFocusIndex = 0
    private var currentFocusPanel = "LIVE_CHANNELS"
    private val nowTitleByChannelId = HashMap<String, String>()

    // Quick channel menu overlay
    private val quickMenuTag = "live_quick_menu"

    // Long-press state for D-pad CENTER
    private var longPressRunnable: Runnable? = null
    private val longPressHandler = Handler(Looper.getMainLooper())
    private val LONG_PRESS_MS = 500L

    // Transport overlay HUD auto-hide
    private val transportHudHandler = Handler(Looper.getMainLooper())

    // REC indicator — live tick + broadcast
    private val recTickHandler = Handler(Looper.getMainLooper())
    private val recTickRunnable = object : Runnable {
        // This runnable re-posts itself every 1000 ms while it is scheduled. removeCallbacks is
        // the only thing that stops the loop.
        override fun run() { updateRecIndicator(); recTickHandler.postDelayed(this, 1000L) }
    }
    /**
     * Refreshes the REC indicator whenever a DVR state broadcast arrives, between the one-second
     * ticks.
     */
    private val dvrStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) { updateRecIndicator() }
    }

    private var localOrRegionalChannelIds: Set<String> = emptySet()

    // Two-letter state code -> lowercase state name
    private val stateNames: Map<String, String> = mapOf(
        "al" to "alabama", "ak" to "alaska", "az" to "arizona", "ar" to "arkansas",
        "ca" to "california", "co" to "colorado", "ct" to "connecticut", "de" to "delaware",
        "fl" to "florida", "ga" to "georgia", "hi" to "hawaii", "id" to "idaho",
        "il" to "illinois", "in" to "indiana", "ia" to "iowa", "ks" to "kansas",
        "ky" to "kentucky", "la" to "louisiana", "me" to "maine", "md" to "maryland",
        "ma" to "massachusetts", "mi" to "michigan", "mn" to "minnesota", "ms" to "mississippi",
        "mo" to "missouri", "mt" to "montana", "ne" to "nebraska", "nv" to "nevada",
        "nh" to "new hampshire", "nj" to "new jersey", "nm" to "new mexico", "ny" to "new york",
        "nc" to "north carolina", "nd" to "north dakota", "oh" to "ohio", "ok" to "oklahoma",
        "or" to "oregon", "pa" to "pennsylvania", "ri" to "rhode island", "sc" to "south carolina",
        "sd" to "south dakota", "tn" to "tennessee", "tx" to "texas", "ut" to "utah",
        "vt" to "vermont", "va" to "virginia", "wa" to "washington", "wv" to "west virginia",
        "wi" to "wisconsin", "wy" to "wyoming", "dc" to "district of columbia"
    )

    // Lowercase state name -> two-letter state code
    private val stateAbbreviations: Map<String, String> = stateNames.entries.associate { it.value to it.key }

    private val prefsMutationListener: (PrefMutationEvent) -> Unit = { event ->
        if (event.kind == PrefMutationKind.CHANNEL_FAVORITE) {
            // Listener callbacks are posted onto the view so the work runs on the main thread. If
            // the view is already gone, view is null and the event is dropped.
            view?.post {
                // The fragment can be detached between posting and running, so the check repeats
                // inside the posted block.
                if (!isAdded) return@post
                if (activeCategoryId == sysFavoritesId) {
                    // Favorites snapshot stays frozen: log the toggle but do not
                    // rebuild activeChannels or re-render the list.
                    Log.d(tag, "FIRE_LIVE_FAVORITES_STICKY activeFavorites id=${event.id} enabled=${event.enabled}")
                    return@post
                }
                refreshSystemCategoriesOnly()
            }
        }
    }

    /* ───────────────── LIFECYCLE ───────────────── */

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefs = AppPreferences.get(requireContext())
        densityManager = FireDensityManager(requireContext())
        tabsRecycler = view.findViewById(R.id.fireLiveCategoryTabs)
        channelsRecycler = view.findViewById(R.id.fireLiveChannelList)
        headerContainer = view.findViewById(R.id.fireLiveHeader)
        previewSection = view.findViewById(R.id.fireLivePreviewSection)
        listsHost = view.findViewById(R.id.fireLiveListsHost)
        listsSection = view.findViewById(R.id.fireLiveListsSection)
        nowNext = view.findViewById(R.id.fireLiveNowNext)
        description = view.findViewById(R.id.fireLiveDescription)
        progress = view.findViewById(R.id.fireLiveProgress)
        loadingOverlay = view.findViewById(R.id.fireLiveLoadingOverlay)
        loadingText = view.findViewById(R.id.fireLiveLoadingText)
        playerView = view.findViewById(R.id.fireLivePlayerView)
        focusQaOverlay = view.findViewById(R.id.fireLiveFocusQaOverlay)
        recIndicator = view.findViewById(R.id.fireLiveRecIndicator)
        transportHud = view.findViewById(R.id.fireLiveTransportHud)
        // The layout height is captured before any resizing so the preview can be restored to it
        // later.
        previewDefaultHeightPx = previewSection.layoutParams.height
        // Register DVR broadcast receiver
        val dvrFilter = IntentFilter("com.obrivio.tv.ACTION_DVR_STATE_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a dynamic receiver can be marked not exported. That keeps other apps
            // from sending it this action.
            requireContext().registerReceiver(dvrStateReceiver, dvrFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(dvrStateReceiver, dvrFilter)
        }
        updateRecIndicator()

        setupAdapters()
        setupFullscreenBackHandling()
        applyDensity()

        bootstrapClient()
        // SupervisorJob keeps one failed child coroutine from cancelling its siblings.
        // Dispatchers.Main runs the work on the UI thread.
        activeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        loadLiveData()
        updateFocusQaOverlay()
    }

    override fun onResume() {
        super.onResume()
        // These flags are cleared on every resume. A flag left set from an earlier fullscreen
        // launch would otherwise stop the next onPause from muting the preview.
        launchingFullscreen = false
        isFullscreen = false
        fullscreenTransitionInFlight = false
        // Subscribed in onResume and unsubscribed in onPause, so favorite toggles are only handled
        // while the fragment is resumed.
        PrefsMutationBus.subscribe(prefsMutationListener)
        applyDensity()
        updateFocusQaOverlay()
        updateRecIndicator()
        // onPause nulls the scope, so a fresh one is created on every resume after a pause.
        if (activeScope == null) {
            activeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        }
        // Only when hosted outside SparkHomeActivity does resume rebind the player surface, unmute
        // and retune the selected channel.
        if (activity !is SparkHomeActivity) {
            rebindMiniPlayerSurface("fire_on_resume")
            LivePlaybackManager.unmuteForLive()
            // enforceDebounce is false so this resume retune is not skipped for coming too soon
            // after lastTuneAtMs.
            selectedChannel?.let { tunePreview(it, focusedChannelIndex, enforceDebounce = false) }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancel any pending long-press before leaving
        longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
        longPressRunnable = null
        // Stops the one-second REC tick so it does not keep running while paused.
        recTickHandler.removeCallbacks(recTickRunnable)
        // A null token removes every pending callback and message on this handler, not just one
        // runnable.
        transportHudHandler.removeCallbacksAndMessages(null)
        PrefsMutationBus.unsubscribe(prefsMutationListener)
        activeScope?.let { scope ->
            runCatching {
                // Cancelling the scope's Job cancels every coroutine launched in it.
                scope.coroutineContext[Job]?.cancel()
            }
        }
        // The scope is cleared after cancelling so a later resume builds a new one instead of
        // reusing a cancelled scope.
        activeScope = null
        tuneJob?.cancel()
        epgJob?.cancel()
        // When pausing because fullscreen is being launched, playback is not muted for home, so
        // audio carries into the fullscreen screen.
        shutdownPreview(muteForHome = !launchingFullscreen)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Jobs are cancelled again here as well as in onPause, because the view can be destroyed
        // on paths where onPause's cancel did not cover newer jobs.
        tuneJob?.cancel()
        epgJob?.cancel()
        backPressCallback?.remove()
        backPressCallback = null
        recTickHandler.removeCallbacks(recTickRunnable)
        transportHudHandler.removeCallbacksAndMessages(null)
        // unregisterReceiver throws if the receiver is not registered, and requireContext throws
        // once detached. runCatching keeps teardown going in both cases.
        runCatching { requireContext().unregisterReceiver(dvrStateReceiver) }
    }

}
