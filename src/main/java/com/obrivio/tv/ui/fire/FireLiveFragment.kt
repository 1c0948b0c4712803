/*
 * Runs a live-TV guide screen with a category column, a channel column and a small preview player
 * that shares one player with the rest of the app through LivePlaybackManager. loadLiveData
 * applies a cached guide and then a fresh provider catalog, both through applyLiveDataSnapshot.
 * That method puts two synthetic categories, Favorites and Local Channels, ahead of the provider
 * categories and picks the category and channel to restore. updateChannelsForCategory fills
 * activeChannels. A focused row is tuned after a short delay by tunePreview, which plays the
 * stream and loads now/next guide text. The shared state is activeCategoryId, activeChannels,
 * selectedChannel, focusedChannelIndex and the one-shot pendingRestore fields. Stored preferences
 * carry the last channel between sessions. onPause cancels the coroutine scope and detaches the
 * preview, and onResume rebuilds them.
 */
package com.obrivio.tv.ui.fire

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.LiveFavoritesCache
import com.obrivio.tv.data.PrefMutationEvent
import com.obrivio.tv.data.PrefMutationKind
import com.obrivio.tv.data.PrefsMutationBus
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.device.DeviceProfileRegistry
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.DVR.DvrRecorder
import com.obrivio.tv.ui.DVR.DvrStateStore
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.PlayerActivity
import com.obrivio.tv.ui.SparkHomeActivity
import com.obrivio.tv.ui.multiview.LiveQuickMenuFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class FireLiveFragment : Fragment(R.layout.fragment_fire_live) {
    private val tag = "FIRE_LIVE"
    /**
     * Id of the synthetic Favorites category. No provider supplies it; applyLiveDataSnapshot
     * always inserts it first, and its channel list is derived from saved favorite ids, never read
     * from channelsByCategory.
     */
    private val sysFavoritesId = "__favorites__"
    /**
     * Id of the synthetic Local Channels category, always inserted second; its rows are the
     * channels whose ids are in localOrRegionalChannelIds.
     */
    private val sysLocalId = "__local_channels__"

    lateinit var prefs: AppPreferences
    /**
     * Lazy, so the context is only requested on first use, after the fragment is attached.
     */
    internal val guideCacheStore by lazy { GuideCacheStore(requireContext()) }
    private lateinit var densityManager: FireDensityManager
    private var xtreamClient: XtreamClient? = null
    /**
     * Main-thread scope for catalog loading. It is created in onViewCreated or onResume and
     * cancelled and nulled in onPause; loadLiveData starts no coroutine while it is null.
     */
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
     * Provider category id to its channels, in catalog order. The synthetic ids are never keys
     * here, so lookups for them yield nothing.
     */
    private val channelsByCategory = LinkedHashMap<String, List<XtreamChannel>>()

    /**
     * Id of the category whose channels are listed; callers set it before calling
     * updateChannelsForCategory, which relies on it to decide whether to reuse the favorites
     * snapshot.
     */
    private var activeCategoryId: String = ""
    /**
     * Rows currently shown in the channel list; every index clamp in this class uses its bounds.
     */
    private var activeChannels: List<XtreamChannel> = emptyList()
    /**
     * Channel that OK, record and fullscreen act on; it can change on focus before any tune
     * happens.
     */
    private var selectedChannel: XtreamChannel? = null

    // ── Tune state ──────────────────────────────────────────────────────────
    private var tuneJob: Job? = null
    private var epgJob: Job? = null
    private var liveLoadJob: Job? = null
    /**
     * Together with lastTunedChannelId, this is the last accepted tune that shouldDebounce
     * measures against.
     */
    private var lastTuneAtMs = 0L
    /**
     * One-shot flag: the next onChannelFocused call clears it and skips tuning, so moving focus by
     * code only highlights a row and leaves the current stream playing.
     */
    private var suppressTuneOnNextChannelFocus = false
    // ───────────────────────────────────────────────────────────────────────

    private var previewDefaultHeightPx = 0
    private var isFullscreen = false
    /**
     * Set just before the player activity is started, so that the onPause caused by the launch
     * leaves audio unmuted; onResume clears it.
     */
    private var launchingFullscreen = false
    /**
     * Throttle state for enterFullscreenMode: a launch in progress or one within the last 500 ms
     * blocks another.
     */
    private var fullscreenTransitionInFlight = false
    private var lastFullscreenTransitionMs = 0L
    // Favorites list kept while the favorites category stays active.
    private var favoritesSnapshotForActiveCategory: List<XtreamChannel>? = null

    // Track last channel for switching
    private val lastChannelIdByCategoryId = LinkedHashMap<String, String>() // key = category_id
    /**
     * Channel id of the last tune that shouldDebounce accepted.
     */
    private var lastTunedChannelId: String = ""
    /**
     * The three pendingRestore fields form a one-shot restore request set by
     * handleReturnFromFullscreen. applyLiveDataSnapshot and updateChannelsForCategory read it, and
     * they clear it only once the request has been applied.
     */
    private var pendingRestoreCategoryId: String? = null
    private var pendingRestoreChannelId: String? = null
    private var pendingRestoreChannelIndex: Int? = null
    /**
     * Last focused tab index; it is clamped before use because the tab list is replaced on each
     * load.
     */
    private var focusedCategoryIndex = 0
    private var focusedChannelIndex = 0
    /**
     * currentFocusIndex and currentFocusPanel only feed focus logging and the QA overlay; no
     * navigation decision reads them.
     */
    private var currentFocusIndex = 0
    private var currentFocusPanel = "LIVE_CHANNELS"
    /**
     * Title of the current program per channel id, written by loadNowNext; empty when no guide
     * data came back.
     */
    private val nowTitleByChannelId = HashMap<String, String>()

    // Quick channel menu overlay
    private val quickMenuTag = "live_quick_menu"

    // Long-press state for D-pad CENTER
    private var longPressRunnable: Runnable? = null
    /**
     * Main-looper handler, so the long-press runnable runs on the UI thread and can open the quick
     * menu directly.
     */
    private val longPressHandler = Handler(Looper.getMainLooper())
    private val LONG_PRESS_MS = 500L

    // Transport overlay HUD auto-hide
    private val transportHudHandler = Handler(Looper.getMainLooper())

    // REC indicator — live tick + broadcast
    private val recTickHandler = Handler(Looper.getMainLooper())
    /**
     * Repaints the REC label and reposts itself every second. updateRecIndicator removes pending
     * ticks before posting, so at most one tick stays queued.
     */
    private val recTickRunnable = object : Runnable {
        override fun run() { updateRecIndicator(); recTickHandler.postDelayed(this, 1000L) }
    }
    /**
     * Repaints the REC label when a DVR state broadcast arrives; it is registered in onViewCreated
     * and unregistered in onDestroyView.
     */
    private val dvrStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) { updateRecIndicator() }
    }

    /**
     * Ids of channels classed as local or regional, rebuilt on each snapshot; both the Local
     * Channels list and category resolution read it.
     */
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

    /**
     * Reacts only to favorite toggles from the preference bus. The work is posted to the view so
     * that it runs on the UI thread after the current event, and it is dropped when the fragment
     * has left.
     */
    private val prefsMutationListener: (PrefMutationEvent) -> Unit = { event ->
        if (event.kind == PrefMutationKind.CHANNEL_FAVORITE) {
            view?.post {
                if (!isAdded) return@post
                // While Favorites is shown, a toggle leaves the visible list unchanged; other
                // categories get their rows rebuilt so the favorite marks refresh.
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
        // The views are bound first because every later step, such as adapters, density and
        // loading text, touches them.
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
        // Captured before any fullscreen layout change, so it stays the normal preview height.
        previewDefaultHeightPx = previewSection.layoutParams.height
        // Register DVR broadcast receiver
        val dvrFilter = IntentFilter("com.obrivio.tv.ACTION_DVR_STATE_CHANGED")
        // The flag-taking overload is used on API 33 and later; with RECEIVER_NOT_EXPORTED only
        // broadcasts from this app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(dvrStateReceiver, dvrFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(dvrStateReceiver, dvrFilter)
        }
        // Draws the REC label at once instead of waiting for a broadcast, and starts the tick when
        // a recording is already running.
        updateRecIndicator()

        // Adapters must exist before applyDensity and before any load result calls submitList on
        // them.
        setupAdapters()
        setupFullscreenBackHandling()
        applyDensity()

        // The client must be built before loadLiveData, which checks it, and the scope must exist
        // because loadLiveData starts nothing without it.
        bootstrapClient()
        activeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        loadLiveData()
        updateFocusQaOverlay()
    }

    /**
     * Clears fullscreen flags because returning from the player activity lands here. It subscribes
     * to the preference bus until onPause and reapplies density and labels in case settings
     * changed meanwhile.
     */
    override fun onResume() {
        super.onResume()
        launchingFullscreen = false
        isFullscreen = false
        fullscreenTransitionInFlight = false
        PrefsMutationBus.subscribe(prefsMutationListener)
        applyDensity()
        updateFocusQaOverlay()
        updateRecIndicator()
        // The scope is recreated after onPause. A reload only starts when the earlier catalog job
        // was cancelled, for example by the scope cancel in onPause.
        if (activeScope == null) {
            activeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
            if (liveLoadJob?.isCancelled == true) loadLiveData()
        }
        // Under SparkHomeActivity the preview is not rebound or retuned here; that host drives it
        // through requestInitialFocusFromHost.
        if (activity !is SparkHomeActivity) {
            rebindMiniPlayerSurface("fire_on_resume")
            LivePlaybackManager.unmuteForLive()
            selectedChannel?.let { tunePreview(it, focusedChannelIndex, enforceDebounce = false) }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancel any pending long-press before leaving
        longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
        longPressRunnable = null
        recTickHandler.removeCallbacks(recTickRunnable)
        transportHudHandler.removeCallbacksAndMessages(null)
        PrefsMutationBus.unsubscribe(prefsMutationListener)
        // Cancelling the scope's job stops both catalog coroutines. tuneJob and epgJob run on
        // lifecycleScope, so they are cancelled separately below.
        activeScope?.let { scope ->
            runCatching {
                scope.coroutineContext[Job]?.cancel()
            }
        }
        activeScope = null
        tuneJob?.cancel()
        epgJob?.cancel()
        // When the pause comes from a fullscreen launch, the shared player keeps its sound for the
        // player activity; otherwise it is muted for the home screen.
        shutdownPreview(muteForHome = !launchingFullscreen)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        tuneJob?.cancel()
        epgJob?.cancel()
        // Removing the back callback here keeps it from outliving the view it closes over.
        backPressCallback?.remove()
        backPressCallback = null
        recTickHandler.removeCallbacks(recTickRunnable)
        transportHudHandler.removeCallbacksAndMessages(null)
        // Wrapped because unregistering a receiver that is not registered throws.
        runCatching { requireContext().unregisterReceiver(dvrStateReceiver) }
    }

    /**
     * Called by the host screen to place focus and start the preview. It returns early until
     * onViewCreated has set up prefs and adapters.
     */
    fun requestInitialFocusFromHost() {
        if (!::prefs.isInitialized || !::tabAdapter.isInitialized) return
        Log.i(
            tag,
            "REQUEST_INITIAL_FOCUS activeChannels=${activeChannels.size} " +
                "lastChannelId=${prefs.lastChannelId} " +
                "selectedChannel=${selectedChannel?.name ?: ""}"
        )
        if (activeChannels.isNotEmpty()) {
            // Row choice in order: the selected channel, then the saved last channel, then the
            // current index if still valid, then 0. Example: ten rows, no selection, saved id at
            // index 6, so index 6; saved id absent and old index 12, so index 0.
            val selectedId = selectedChannel?.id
                ?: prefs.lastChannelId.trim().takeIf { it.isNotBlank() }
            val channelIndex = selectedId?.let { id ->
                activeChannels.indexOfFirst { it.id == id }
            } ?: -1
            focusedChannelIndex = when {
                channelIndex >= 0 -> channelIndex
                focusedChannelIndex in activeChannels.indices -> focusedChannelIndex
                else -> 0
            }.coerceIn(0, activeChannels.lastIndex)

            activeChannels.getOrNull(focusedChannelIndex)?.let { channel ->
                selectedChannel = channel
                rebindMiniPlayerSurface("spark_initial_focus")
                LivePlaybackManager.unmuteForLive()
                tunePreview(channel, focusedChannelIndex, enforceDebounce = false)
            }
            focusChannelAt(focusedChannelIndex)
            return
        }

        // First-run case with no saved channel: land on Favorites when it has any channels,
        // otherwise fall through to focusing the category column.
        if (prefs.lastChannelId.trim().isBlank()) {
            val favoritesIndex = categories.indexOfFirst { it.id == sysFavoritesId }
            if (favoritesIndex >= 0) {
                // Favorites are rebuilt from all loaded channels, de-duplicated by id, because
                // activeChannels is empty on this path.
                val allChannels = channelsByCategory.values
                    .flatten()
                    .distinctBy { it.id }
                val favoriteChannels = buildFavoriteChannels(allChannels)
                if (favoriteChannels.isNotEmpty()) {
                    focusedCategoryIndex = favoritesIndex
                    activeCategoryId = sysFavoritesId
                    tabAdapter.setSelectedId(sysFavoritesId)
                    updateChannelsForCategory(sysFavoritesId, focusFirstChannel = true)
                    Log.d(tag, "FIRE_LIVE_INITIAL_FOCUS landing=favorites")
                    return
                }
            }
        }

        // Clamped to the tab count; with no tabs it becomes 0, and focusCategoriesSafely then
        // skips.
        focusedCategoryIndex = focusedCategoryIndex.coerceIn(0, (tabAdapter.itemCount - 1).coerceAtLeast(0))
        focusCategoriesSafely(focusedCategoryIndex)
    }

    /**
     * Restores guide position after the player activity, and also serves remote tune commands. Ids
     * are trimmed, a negative index becomes 0, and the request is stored as pending so a catalog
     * load that lands later still honours it.
     */
    fun handleReturnFromFullscreen(channelId: String?, categoryId: String?, channelIndex: Int) {
        Log.i(tag, "LIVE_RETURN_FROM_FULLSCREEN channelId=${channelId ?: ""} categoryId=${categoryId ?: ""} index=$channelIndex")
        val normalizedChannelId = channelId?.trim().orEmpty()
        val normalizedCategoryId = categoryId?.trim().orEmpty()
        val safeChannelIndex = channelIndex.coerceAtLeast(0)

        pendingRestoreChannelId = normalizedChannelId.takeIf { it.isNotBlank() }
        pendingRestoreCategoryId = normalizedCategoryId.takeIf { it.isNotBlank() }
        pendingRestoreChannelIndex = safeChannelIndex

        // Category choice: the given id if it is a known tab. Otherwise the channel's own category
        // from the shared dataset, if that is a known tab, else nothing. Example: blank category
        // and channel id 42 in category 7 gives 7.
        val resolvedCategoryId = when {
            normalizedCategoryId.isNotBlank() && categories.any { it.id == normalizedCategoryId } -> normalizedCategoryId
            normalizedChannelId.isNotBlank() -> {
                LivePlaybackManager.findChannelById(normalizedChannelId)
                    ?.categoryId
                    ?.takeIf { categoryIdCandidate ->
                        categories.any { it.id == categoryIdCandidate }
                    }
                    .orEmpty()
            }
            else -> ""
        }

        if (resolvedCategoryId.isNotBlank()) {
            activeCategoryId = resolvedCategoryId
            focusedCategoryIndex = categories.indexOfFirst { it.id == resolvedCategoryId }.coerceAtLeast(0)
            prefs.lastLiveCategoryId = resolvedCategoryId
            if (normalizedChannelId.isNotBlank()) {
                prefs.lastChannelId = normalizedChannelId
                lastChannelIdByCategoryId[resolvedCategoryId] = normalizedChannelId
            }
            tabAdapter.setSelectedId(activeCategoryId)
            updateChannelsForCategory(activeCategoryId, focusFirstChannel = false)
            Log.i(tag, "LIVE_GUIDE_RESTORE_POSITION categoryId=$activeCategoryId categoryIndex=$focusedCategoryIndex")
        }

        // Without rows, for example before the catalog loads, it falls back to initial focus; the
        // pending fields stay set for applyLiveDataSnapshot.
        if (activeChannels.isEmpty()) {
            requestInitialFocusFromHost()
            return
        }

        // Id match wins over the passed index. Example: eight rows, id found at 4, so 4; id
        // missing and index 12, so 12, clamped below to 7.
        val resolvedChannelIndex = normalizedChannelId
            .takeIf { it.isNotBlank() }
            ?.let { id -> activeChannels.indexOfFirst { channel -> channel.id == id } }
            ?.takeIf { it >= 0 }
            ?: safeChannelIndex

        val restoredChannelIndex = resolvedChannelIndex.coerceIn(0, activeChannels.lastIndex)
        focusedChannelIndex = restoredChannelIndex
        val restoredChannel = activeChannels.getOrNull(restoredChannelIndex)
        selectedChannel = restoredChannel
        restoredChannel?.id?.takeIf { it.isNotBlank() }?.let {
            lastChannelIdByCategoryId[activeCategoryId] = it
        }
        selectedChannel?.id?.takeIf { it.isNotBlank() }?.let { prefs.lastChannelId = it }

        // Prevent focus listener from restarting playback while we only restore guide focus.
        suppressTuneOnNextChannelFocus = true
        rebindMiniPlayerSurface("fire_return_from_fullscreen")
        focusChannelAt(restoredChannelIndex)
        // Posted so that the check runs after focusChannelAt's own posted scroll; it only logs
        // whether focus arrived.
        channelsRecycler.post {
            val targetHolder = channelsRecycler.findViewHolderForAdapterPosition(restoredChannelIndex)
            val focused = targetHolder?.itemView?.hasFocus() == true || channelsRecycler.hasFocus()
            Log.i(
                tag,
                "LIVE_GUIDE_RESTORE_FOCUS channelId=${selectedChannel?.id ?: ""} index=$restoredChannelIndex focused=$focused"
            )
        }
        Log.i(tag, "FIRE_LIVE_RETURN_RESTORE channelId=${selectedChannel?.id ?: ""} categoryId=$activeCategoryId index=$restoredChannelIndex")
    }

    fun handleRemoteLiveCommand(cmd: String, payload: String?) {
        // Commands are matched after trimming and lowercasing; unknown commands are ignored.
        when (cmd.trim().lowercase()) {
            "live:open" -> {
                if (activeChannels.isNotEmpty()) {
                    val targetIndex = focusedChannelIndex.coerceIn(0, activeChannels.lastIndex)
                    focusChannelAt(targetIndex)
                } else {
                    updateChannelsForCategory(activeCategoryId, focusFirstChannel = true)
                }
            }
            "live:channel_next", "live:next" -> {
                // Next and previous tune without moving focus in fullscreen, and move the guide
                // focus otherwise.
                if (isFullscreen) zapRelative(+1) else stepGuideChannel(+1)
            }
            "live:channel_previous", "live:previous" -> {
                if (isFullscreen) zapRelative(-1) else stepGuideChannel(-1)
            }
            "live:selectcategory" -> {
                // A missing or malformed payload becomes an empty object, so optString returns an
                // empty id and nothing changes.
                val json = runCatching { JSONObject(payload.orEmpty()) }.getOrNull() ?: JSONObject()
                val targetCategoryId = json.optString("categoryId").trim()
                if (targetCategoryId.isNotBlank()) {
                    if (categories.any { it.id == targetCategoryId }) {
                        activeCategoryId = targetCategoryId
                        focusedCategoryIndex = categories.indexOfFirst { it.id == targetCategoryId }.coerceAtLeast(0)
                        tabAdapter.setSelectedId(targetCategoryId)
                        updateChannelsForCategory(targetCategoryId, focusFirstChannel = true)
                    }
                }
            }
            "live:tune" -> {
                // Channel id lookup order: top-level channelId, then data.channelId, then
                // channel.id. The category id uses the same three places.
                val json = runCatching { JSONObject(payload.orEmpty()) }.getOrNull() ?: JSONObject()
                val targetChannelId = json.optString("channelId").ifBlank {
                    json.optJSONObject("data")?.optString("channelId").orEmpty().ifBlank {
                        json.optJSONObject("channel")?.optString("id").orEmpty()
                    }
                }.trim()
                val targetCategoryId = json.optString("categoryId").ifBlank {
                    json.optJSONObject("data")?.optString("categoryId").orEmpty().ifBlank {
                        json.optJSONObject("channel")?.optString("categoryId").orEmpty()
                    }
                }.trim()
                // Reuses the return-from-fullscreen path to pick the category and row, with the
                // saved index as the fallback position.
                handleReturnFromFullscreen(
                    channelId = targetChannelId,
                    categoryId = targetCategoryId,
                    channelIndex = prefs.lastLiveIndex
                )
                // Only the requested channel is tuned; a fallback position is just focused.
                selectedChannel?.takeIf { it.id == targetChannelId }
                    ?.let { tunePreview(it, focusedChannelIndex, enforceDebounce = false) }
            }
        }
    }

    /**
     * Saves the selected channel, name and index, then unbinds the shared player from this view.
     * Each player call is wrapped so that one failure does not block the rest.
     */
    fun shutdownPreview(muteForHome: Boolean = true) {
        selectedChannel?.let {
            prefs.setLastChannelId(it.id)
            prefs.setLastLiveName(it.name)
            prefs.setLastLiveIndex(focusedChannelIndex)
        }
        Log.d(tag, "LIVE_REBIND_EXIT_FULLSCREEN_START fire_shutdown_preview")
        runCatching {
            LivePlaybackManager.detachFromPlayerView(playerView)
        }
        runCatching {
            playerView.setPlayer(null)
        }
        if (muteForHome) {
            runCatching {
                LivePlaybackManager.muteForHome()
            }
            Log.d(
                tag,
                "LIVE_GUIDE_AUDIO_STATE state=home_muted source=fire_shutdown volume=${LivePlaybackManager.currentSharedVolume()} mode=${LivePlaybackManager.currentMuteMode()}"
            )
        } else {
            Log.d(
                tag,
                "LIVE_GUIDE_AUDIO_STATE state=skip_home_mute source=fire_fullscreen_launch volume=${LivePlaybackManager.currentSharedVolume()} mode=${LivePlaybackManager.currentMuteMode()}"
            )
        }
    }

    /**
     * Reattaches the shared player to this view after another surface used it. Steps: notify the
     * switch, detach, clear, attach, then hide the controller. A failure anywhere is logged and
     * not thrown.
     */
    fun rebindMiniPlayerSurface(reason: String) {
        runCatching {
            Log.d(tag, "LIVE_REBIND_EXIT_FULLSCREEN_START reason=$reason")
            runCatching {
                LivePlaybackManager.notifySurfaceSwitch()
            }
            runCatching {
                LivePlaybackManager.detachFromPlayerView(playerView)
            }
            runCatching {
                playerView.setPlayer(null)
            }
            Log.d(tag, "LIVE_REBIND_FULLSCREEN_VIEW_PLAYER_NULL reason=$reason")
            Log.i(tag, "LIVE_SHARED_PLAYER_REATTACH reason=$reason")
            LivePlaybackManager.attachToPlayerView(playerView)
            playerView.useController = false
            playerView.hideController()
            playerView.controllerAutoShow = false
            playerView.controllerHideOnTouch = true
            playerView.setKeepContentOnPlayerReset(false)
            playerView.setKeepContentOnPlayerReset(true)
            // Posted so that the redraw and relayout happen after the attach has been laid out.
            playerView.post {
                playerView.invalidate()
                playerView.requestLayout()
                Log.d(
                    tag,
                    "LIVE_REBIND_VIDEO_RENDER_READY reason=$reason attached=${playerView.isAttachedToWindow}"
                )
            }
            Log.d(tag, "LIVE_REBIND_SHARED_PLAYER_REBOUND reason=$reason")
        }.onFailure {
            Log.e(tag, "LIVE_REBIND_FAIL reason=$reason exception=${it.message}", it)
        }
    }

    /**
     * The client stays null when any of URL, user or password is blank. loadLiveData then shows a
     * provider message, and loadNowNext does nothing.
     */
    private fun bootstrapClient() {
        val base = prefs.baseUrl.trim()
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        xtreamClient = if (base.isBlank() || user.isBlank() || pass.isBlank()) {
            null
        } else {
            XtreamClient(base, user, pass)
        }
    }

    /**
     * Selecting a tab runs the same handler as focusing it, then sends focus to the channel list.
     */
    private fun setupAdapters() {
        // The adapters report to the category and channel handlers below; choosing a category
        // moves focus to its first channel.
        tabAdapter = FireLiveTabsAdapter(
            onFocused = { category, position -> onCategoryFocused(category, position) },
            onSelected = { category, position ->
                onCategoryFocused(category, position)
                focusChannelAt(0)
            }
        )

        channelAdapter = FireLiveChannelsAdapter(
            isFavorite = { channel -> isChannelFavorite(channel) },
            onFocused = { channel, position -> onChannelFocused(channel, position) },
            onClicked = { channel, position -> onChannelActivated(channel, position) },
            onFavoriteToggle = { channel, position -> onChannelFavoriteToggled(channel, position) },
            onLeftBoundary = { onChannelsBackToCategories() }
        )

        tabsRecycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        tabsRecycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // Item and layout animations are off, so rows have settled when focus is requested right
        // after submitList.
        tabsRecycler.itemAnimator = null
        tabsRecycler.layoutAnimation = null
        // Up and left point back at the tab list itself, so the D-pad cannot leave it that way;
        // right goes to the channel list.
        tabsRecycler.nextFocusUpId = tabsRecycler.id
        tabsRecycler.nextFocusLeftId = tabsRecycler.id
        tabsRecycler.nextFocusRightId = channelsRecycler.id
        tabsRecycler.adapter = tabAdapter
        tabsRecycler.setOnKeyListener { _, keyCode, event -> onCategoryKey(keyCode, event) }

        channelsRecycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        channelsRecycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        channelsRecycler.itemAnimator = null
        channelsRecycler.layoutAnimation = null
        // Only left leaves the channel list, to the tabs; up and right stay inside.
        channelsRecycler.nextFocusUpId = channelsRecycler.id
        channelsRecycler.nextFocusLeftId = tabsRecycler.id
        channelsRecycler.nextFocusRightId = channelsRecycler.id
        channelsRecycler.adapter = channelAdapter
        channelsRecycler.setOnKeyListener { _, keyCode, event ->
            onChannelKey(keyCode, event)
        }

        playerView.useController = false
        // Keys are handled on ACTION_DOWN only. OK, Enter and Start open fullscreen for the
        // selected channel, left returns to the list, and unlisted keys fall through.
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    selectedChannel?.let { enterFullscreenMode(it, focusedChannelIndex) }
                    true
                }
                KeyEvent.KEYCODE_BUTTON_START -> {
                    selectedChannel?.let { enterFullscreenMode(it, focusedChannelIndex) }
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    channelsRecycler.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    playerView.showController()
                    true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    togglePausePlay()
                    true
                }
                KeyEvent.KEYCODE_VOLUME_MUTE -> {
                    LivePlaybackManager.muteForHome()
                    true
                }
                else -> false
            }
        }
    }

      /**
       * Records focus for logging and the QA overlay, then switches the listed category when a
       * different tab gains focus.
       */
      private fun onCategoryFocused(category: XtreamCategory, position: Int) {
        focusedCategoryIndex = position.coerceAtLeast(0)
        logFocusTransition(currentFocusPanel, currentFocusIndex, "LIVE_CATEGORIES", focusedCategoryIndex)
        currentFocusPanel = "LIVE_CATEGORIES"
        currentFocusIndex = focusedCategoryIndex
        updateFocusQaOverlay()
        // Re-focusing the active category keeps focus on the tab, without reloading its list.
        if (activeCategoryId == category.id) {
            return
        }
        // Any real category change drops the favorites snapshot, so entering Favorites always
        // rebuilds it from the current favorite ids.
        if (category.id != sysFavoritesId) {
            favoritesSnapshotForActiveCategory = null
        } else if (category.id == sysFavoritesId && activeCategoryId != sysFavoritesId) {
            favoritesSnapshotForActiveCategory = null
        }
        activeCategoryId = category.id
        tabAdapter.setSelectedId(category.id)
        updateChannelsForCategory(category.id, focusFirstChannel = true)
    }

    private fun isChannelFavorite(channel: XtreamChannel): Boolean = prefs.isChannelFavorite(channel.id)

    /**
     * Every focus change updates the selection. Playback only follows after scheduleTune's delay,
     * unless the one-shot suppress flag is set.
     */
    private fun onChannelFocused(channel: XtreamChannel, position: Int) {
        logFocusTransition(currentFocusPanel, currentFocusIndex, "LIVE_CHANNELS", position)
        currentFocusPanel = "LIVE_CHANNELS"
        currentFocusIndex = position
        updateFocusQaOverlay()
        focusedChannelIndex = position
        selectedChannel = channel
        if (suppressTuneOnNextChannelFocus) {
            suppressTuneOnNextChannelFocus = false
            Log.d(tag, "FIRE_LIVE_PREVIEW_HOLD category_switch channelId=${channel.id}")
        } else {
            scheduleTune(channel, position)
        }
    }

    /**
     * Tunes at once with no debounce, so the stream is already playing when the fullscreen player
     * takes over the shared player.
     */
    private fun onChannelActivated(channel: XtreamChannel, position: Int) {
        focusedChannelIndex = position
        selectedChannel = channel
        tunePreview(channel, position, enforceDebounce = false)
        enterFullscreenMode(channel, position)
    }

    /**
     * The toast text follows the boolean returned by the toggle.
     */
    private fun onChannelFavoriteToggled(channel: XtreamChannel, position: Int) {
        val added = prefs.toggleChannelFavorite(channel.id)
        Toast.makeText(requireContext(), if (added) "Added to Favorites" else "Removed from Favorites", Toast.LENGTH_SHORT).show()
        selectedChannel = channel
        focusedChannelIndex = position
        // In Favorites a removed channel leaves the frozen snapshot while an added one changes
        // nothing. Example: five rows, remove position 4, four rows remain and focus moves to 3.
        // If the list empties, focus goes to the tabs.
        if (activeCategoryId == sysFavoritesId) {
            val updated = if (added) activeChannels.toList() else activeChannels.filterNot { it.id == channel.id }
            favoritesSnapshotForActiveCategory = updated
            updateChannelsForCategory(sysFavoritesId, focusFirstChannel = false)
            if (activeChannels.isNotEmpty()) {
                focusedChannelIndex = position.coerceIn(0, activeChannels.lastIndex)
                focusChannelAt(focusedChannelIndex)
            } else {
                focusCategoriesSafely(focusedCategoryIndex)
            }
        } else {
            // Redraws the toggled row's mark, then rebuilds the list, since in Local Channels or
            // provider lists membership does not change.
            channelAdapter.notifyItemChanged(position)
            updateChannelsForCategory(activeCategoryId, focusFirstChannel = false)
            // With an empty list lastIndex is -1, so the bound becomes 0; focusChannelAt then
            // returns early.
            focusChannelAt(position.coerceIn(0, activeChannels.lastIndex.coerceAtLeast(0)))
        }
    }

    private fun onChannelsBackToCategories() {
        Log.d(tag, "FIRE_LIVE_FOCUS channels->cat")
        focusCategoriesSafely(focusedCategoryIndex)
    }

    /**
     * Right moves into the channel list at the remembered row. Left is consumed so focus stays in
     * the column. Other keys reach the recycler.
     */
    private fun onCategoryKey(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            Log.d(tag, "FIRE_LIVE_FOCUS cat->channels")
            logFocusTransition(currentFocusPanel, currentFocusIndex, "LIVE_CHANNELS", focusedChannelIndex.coerceAtLeast(0))
            currentFocusPanel = "LIVE_CHANNELS"
            currentFocusIndex = focusedChannelIndex.coerceAtLeast(0)
            updateFocusQaOverlay()
            focusChannelAt(focusedChannelIndex.coerceAtLeast(0))
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return true
        return false
    }

    /**
     * Long-press detection for OK: the first ACTION_DOWN (repeatCount 0) schedules the quick menu
     * after LONG_PRESS_MS, and ACTION_UP cancels it. It returns false, so a short press still
     * reaches the row's click handling.
     */
    private fun onOkKey(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                    longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                    longPressRunnable = Runnable { showLiveQuickMenu() }
                    longPressHandler.postDelayed(longPressRunnable!!, LONG_PRESS_MS)
                }
                KeyEvent.ACTION_UP -> {
                    longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                    longPressRunnable = null
                }
            }
        }
        return false // Let recycler handle click
    }

    /**
     * Every OK press arms the long-press timer first. Further handling applies only in fullscreen;
     * otherwise false lets the list handle the key.
     */
    private fun onChannelKey(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                    longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                    longPressRunnable = Runnable { showLiveQuickMenu() }
                    longPressHandler.postDelayed(longPressRunnable!!, LONG_PRESS_MS)
                }
                KeyEvent.ACTION_UP -> {
                    longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
                    longPressRunnable = null
                }
            }
        }

        if (!isFullscreen) return false
        if (event.action != KeyEvent.ACTION_DOWN) return false

        val isOkKey = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
        when {
            isOkKey && event.repeatCount == 0 -> {
                togglePausePlay()
                return true
            }
            // Up and down zap one channel; invertChannelZap swaps the direction.
            keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == 166 -> {
                zapRelative(if (prefs.invertChannelZap) 1 else -1)
                return true
            }
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == 167 -> {
                zapRelative(if (prefs.invertChannelZap) -1 else 1)
                return true
            }
            keyCode == KeyEvent.KEYCODE_MEDIA_RECORD -> {
                toggleRecord()
                return true
            }
            keyCode == KeyEvent.KEYCODE_BACK -> {
                exitFullscreenMode()
                return true
            }
        }
        return false
    }

    /**
     * Both adapters get the same density config, derived from the saved UI scale.
     */
    private fun applyDensity() {
        val density = densityManager.currentConfig(prefs.fireUiScale)
        tabAdapter.setDensity(density)
        channelAdapter.setDensity(density)
    }

    /**
     * Two coroutines on the main scope. One applies the cached guide as soon as it is read, and
     * one fetches the provider catalog. The cached copy is used only when it has categories,
     * channels and at least one non-empty group.
     */
    private fun loadLiveData() {
        setLoadingState(true, "HudsonTV loading channels...")
        val scope = activeScope ?: return
        scope.launch {
            val cached = withContext(Dispatchers.IO) { loadCachedGuideEntry() }
            if (cached != null && cached.categories.isNotEmpty() && cached.channels.isNotEmpty()) {
                val grouped = linkedMapOf<String, List<XtreamChannel>>()
                cached.categories.forEach { category ->
                    val items = cached.channels.filter { it.categoryId == category.id }
                    if (items.isNotEmpty()) grouped[category.id] = items
                }
                if (grouped.isNotEmpty()) {
                    applyLiveDataSnapshot(
                        providerCategories = cached.categories,
                        grouped = grouped,
                        firstChannel = cached.channels.firstOrNull(),
                        allowFocus = true
                    )
                }
            }
        }

        // Without credentials only the cached guide can show; the loading overlay is hidden and a
        // provider message shown.
        val client = xtreamClient
        if (client == null) {
            Log.w(tag, "load_live_data skipped: missing provider creds")
            nowNext.text = "Provider issue"
            description.text = "Missing provider credentials."
            progress.progress = 0
            setLoadingState(false)
            return
        }
        liveLoadJob = scope.launch {
            // The result's first item is the category list, its second the grouped channels and
            // its third the first channel, matching the arguments below.
            val loadResult = withContext(Dispatchers.IO) { loadLiveCatalog(client) }
            val loadedChannels = loadResult.second.values.flatten()
            if (loadedChannels.isNotEmpty()) {
                // Saved in a child IO coroutine so the UI update does not wait for it; saving only
                // happens when at least one channel came back.
                launch(Dispatchers.IO) { saveLoadedChannels(loadResult) }
            }
            // Focus is only moved when no channel is selected yet; for example after the cached
            // snapshot has selected one, the fresh catalog leaves focus where the user is.
            val allowFocus = selectedChannel == null
            applyLiveDataSnapshot(
                providerCategories = loadResult.first,
                grouped = loadResult.second,
                firstChannel = loadResult.third,
                allowFocus = allowFocus
            )
            setLoadingState(false)
        }
    }

    /**
     * Applies a freshly loaded live snapshot: rebuilds the category and channel lists, works out
     * which category and channel to restore or focus, and updates the tabs and the info text.
     */
    private fun applyLiveDataSnapshot(
        providerCategories: List<XtreamCategory>,
        grouped: Map<String, List<XtreamChannel>>,
        firstChannel: XtreamChannel?,
        allowFocus: Boolean
    ) {
        Log.i(tag, "live_loaded categories=${providerCategories.size} groups=${grouped.size} first=${firstChannel?.id.orEmpty()}")

        // A channel listed in several groups counts once, so the shared dataset and system lists
        // hold no duplicate ids.
        val allChannels = grouped.values.flatten().distinctBy { it.id }
        localOrRegionalChannelIds = buildLocalOrRegionalIds(providerCategories, allChannels)

        // The two synthetic categories always occupy tab positions 0 and 1, ahead of the provider
        // categories.
        categories.clear()
        categories.add(XtreamCategory(sysFavoritesId, "Favorites"))
        categories.add(XtreamCategory(sysLocalId, "Local Channels"))
        categories += providerCategories

        channelsByCategory.clear()
        channelsByCategory.putAll(grouped)

        // The shared manager gets the full tab list and every channel with a playable URL;
        // originalIndex is the position in this de-duplicated list. handleReturnFromFullscreen
        // looks channels up in this dataset.
        LivePlaybackManager.setLiveDataset(
            categories = categories.map { LivePlaybackManager.LiveCategoryRef(it.id, it.name) },
            channels = allChannels.mapIndexed { index, ch ->
                LivePlaybackManager.LiveChannelRef(
                    id = ch.id,
                    name = ch.name,
                    categoryId = ch.categoryId,
                    streamUrl = buildStreamUrl(ch),
                    originalIndex = index
                )
            }
        )

        tabAdapter.submitList(categories.toList())

        if (categories.isNotEmpty()) {
            val preferredId = pendingRestoreChannelId?.takeIf { it.isNotBlank() } ?: prefs.lastChannelId.trim()
            val preferredChannel = preferredId.takeIf { it.isNotBlank() }?.let { id -> allChannels.firstOrNull { it.id == id } }

            // Category order of choice: a valid pending restore, then the preferred channel's home
            // (Favorites if it is a favorite, else Local if local, else its provider category),
            // then the first provider category with channels, then the first tab.
            val resolvedCategoryId = pendingRestoreCategoryId
                ?.takeIf { req -> req.isNotBlank() && categories.any { it.id == req } }
                ?: run {
                    if (preferredChannel != null && prefs.isChannelFavorite(preferredChannel.id) && categories.any { it.id == sysFavoritesId }) sysFavoritesId
                    else if (preferredChannel != null && localOrRegionalChannelIds.contains(preferredChannel.id) && categories.any { it.id == sysLocalId }) sysLocalId
                    else if (preferredChannel != null && categories.any { it.id == preferredChannel.categoryId }) preferredChannel.categoryId
                    else null
                }
                ?: categories.firstOrNull { grouped[it.id].orEmpty().isNotEmpty() }?.id
                ?: categories.firstOrNull { it.id == sysFavoritesId || it.id == sysLocalId || grouped[it.id].orEmpty().isNotEmpty() }?.id
                ?: categories.first().id
            activeCategoryId = resolvedCategoryId
            focusedCategoryIndex = categories.indexOfFirst { it.id == resolvedCategoryId }.coerceAtLeast(0)
            tabAdapter.setSelectedId(resolvedCategoryId)
            updateChannelsForCategory(resolvedCategoryId, focusFirstChannel = false)
        }

        // Recomputed here because this section also runs when the category block above was
        // skipped.
        val preferredId = pendingRestoreChannelId?.takeIf { it.isNotBlank() } ?: prefs.lastChannelId.trim()
        val preferredChannel = preferredId.takeIf { it.isNotBlank() }?.let { id -> allChannels.firstOrNull { it.id == id } }

        val initial = preferredChannel ?: firstChannel
        Log.i(tag, "LIVE_RESUME preferredId=$preferredId found=${preferredChannel != null} initial=${initial?.name.orEmpty()} allChannels=${allChannels.size} lastCategoryId=${prefs.lastLiveCategoryId}")
        // With nothing to show, the text reports it; pending restore is cleared only when focus
        // may move, so a later load can still apply it.
        if (initial == null) {
            nowNext.text = "No channels"
            description.text = "No live channels returned from provider."
            progress.progress = 0
            if (allowFocus) {
                focusCategoriesSafely(focusedCategoryIndex)
                pendingRestoreCategoryId = null
                pendingRestoreChannelId = null
                pendingRestoreChannelIndex = null
            }
            return
        }

        selectedChannel = initial
        // When the category chosen above does not list the initial channel, the view switches to
        // the channel's own category by the same rules.
        if (activeChannels.none { it.id == initial.id }) {
            val categoryIdForChannel = pendingRestoreCategoryId
                ?.takeIf { it.isNotBlank() && categories.any { cat -> cat.id == it } }
                ?: run {
                    if (prefs.isChannelFavorite(initial.id) && categories.any { it.id == sysFavoritesId }) sysFavoritesId
                    else if (localOrRegionalChannelIds.contains(initial.id) && categories.any { it.id == sysLocalId }) sysLocalId
                    else if (categories.any { it.id == initial.categoryId }) initial.categoryId
                    else null
                }
            if (categoryIdForChannel != null) {
                activeCategoryId = categoryIdForChannel
                focusedCategoryIndex = categories.indexOfFirst { it.id == categoryIdForChannel }.coerceAtLeast(0)
                tabAdapter.setSelectedId(categoryIdForChannel)
                updateChannelsForCategory(categoryIdForChannel, focusFirstChannel = false)
            }
        }

        // Row choice: the channel's own row, else the pending index clamped to the list, else 0.
        // Example: channel not listed, pending index 9, six rows, so 5.
        val channelIndex = activeChannels.indexOfFirst { it.id == initial.id }.takeIf { it >= 0 }
            ?: pendingRestoreChannelIndex?.takeIf { activeChannels.isNotEmpty() }?.coerceIn(0, activeChannels.lastIndex)
            ?: 0
        focusedChannelIndex = channelIndex
        // Tunes even when focus may not move; tunePreview itself only records the channel when the
        // fragment is not resumed and visible.
        tunePreview(initial, channelIndex, enforceDebounce = false)

        if (allowFocus) {
            focusChannelAt(channelIndex)
            pendingRestoreCategoryId = null
            pendingRestoreChannelId = null
            pendingRestoreChannelIndex = null
        }
    }

    companion object {
        const val PANEL_CHANNELS = "LIVE_CHANNELS"
        private const val LOADING_MESSAGE_DEFAULT = "HudsonTV loading channels..."
    }

    /**
     * Replaces activeChannels and picks the selected row. While Favorites stays active its
     * snapshot is reused, so toggles do not reshuffle it. Local Channels is rebuilt each time, and
     * provider categories clear the snapshot.
     */
    private fun updateChannelsForCategory(categoryId: String, focusFirstChannel: Boolean) {
        val allLoadedChannels = channelsByCategory.values.flatten().distinctBy { it.id }
        activeChannels = when (categoryId) {
            sysFavoritesId -> {
                if (activeCategoryId == sysFavoritesId && favoritesSnapshotForActiveCategory != null) {
                    favoritesSnapshotForActiveCategory.orEmpty()
                } else {
                    buildFavoriteChannels(allLoadedChannels).also { snapshot ->
                        favoritesSnapshotForActiveCategory = snapshot
                    }
                }
            }
            sysLocalId -> buildLocalChannels(allLoadedChannels)
            else -> {
                favoritesSnapshotForActiveCategory = null
                channelsByCategory[categoryId].orEmpty()
            }
        }
        val categoryName = categories.firstOrNull { it.id == categoryId }?.name.orEmpty()
        Log.d(tag, "FIRE_LIVE_CATEGORY_SELECTED id=$categoryId name=$categoryName filteredCount=${activeChannels.size}")
        Log.d(tag, "live_category_dataset categories=${categories.size} adapterCount=${tabAdapter.itemCount}")
        channelAdapter.submitList(activeChannels.toList())

        // Row choice: a channel id (pending restore, then this category's last channel, the
        // selection, the saved id) if listed. Then an index (pending, then saved), then the first
        // row with a valid URL, then 0. Example: pending index 3 and saved id absent gives 3.
        if (activeChannels.isNotEmpty()) {
            val resolvedRestoreId = pendingRestoreChannelId?.takeIf { it.isNotBlank() }
            val desiredIndex = pendingRestoreChannelIndex?.coerceAtLeast(0)
                ?: prefs.lastLiveIndex.takeIf { it >= 0 }
            val desiredChannelId = resolvedRestoreId
                ?: lastChannelIdByCategoryId[categoryId]
                ?: selectedChannel?.id
                ?: prefs.lastChannelId.trim().takeIf { it.isNotBlank() }
            val targetIndex = desiredChannelId
                ?.let { id -> activeChannels.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
                ?: desiredIndex
                ?: activeChannels.indexOfFirst { isValidStreamUrl(buildStreamUrl(it)) }.takeIf { it >= 0 }
                ?: 0
            val safeIndex = targetIndex.coerceIn(0, activeChannels.lastIndex)
            focusedChannelIndex = safeIndex
            selectedChannel = activeChannels.getOrNull(safeIndex)
            // When a pending channel id is not in this list, the fallback row is not stored as the
            // last channel, and the request stays pending.
            val targetMatchedIntent = resolvedRestoreId == null || selectedChannel?.id == resolvedRestoreId
            if (targetMatchedIntent) {
                selectedChannel?.id?.takeIf { it.isNotBlank() }?.let { lastChannelIdByCategoryId[categoryId] = it }
                selectedChannel?.id?.takeIf { it.isNotBlank() }?.let { prefs.lastChannelId = it }
            }
            // Saved for every non-empty list, even when the row did not match the request.
            prefs.lastLiveIndex = safeIndex
            // The flag moves focus to the resolved row, not always row 0. Tuning is suppressed,
            // and the overlay shows for 180 ms while the list settles.
            if (focusFirstChannel) {
                setLoadingState(true, "HudsonTV loading channels...")
                suppressTuneOnNextChannelFocus = true
                logFocusTransition(
                    fromPanel = currentFocusPanel,
                    fromIndex = currentFocusIndex,
                    toPanel = PANEL_CHANNELS,
                    toIndex = safeIndex
                )
                currentFocusPanel = PANEL_CHANNELS
                currentFocusIndex = safeIndex
                updateFocusQaOverlay()
                focusChannelAt(safeIndex)
                channelsRecycler.postDelayed({ setLoadingState(false) }, 180)
                // Once the requested target is applied, the one-shot restore request is cleared.
                if (targetMatchedIntent) {
                    pendingRestoreCategoryId = null
                    pendingRestoreChannelId = null
                    pendingRestoreChannelIndex = null
                }
            }
        } else {
            nowNext.text = "No channels"
            description.text = "No channels in this category."
            progress.progress = 0
            setLoadingState(false)
        }
    }

    /**
     * Returns quietly when called before the views are bound. The message defaults to the standard
     * loading text.
     */
    private fun setLoadingState(show: Boolean, message: String = LOADING_MESSAGE_DEFAULT) {
        if (!::loadingOverlay.isInitialized) return
        loadingText.text = message
        loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
        // Dim the lists while the overlay is shown.
        listsSection.alpha = if (show) 0.55f else 1f
    }

    /**
     * With no loaded channels it falls back to the cached favorites list. Otherwise rows keep
     * catalog order, not the order they were favorited, and no saved ids gives an empty list.
     */
    private fun buildFavoriteChannels(source: List<XtreamChannel>): List<XtreamChannel> {
        if (source.isEmpty()) return LiveFavoritesCache.get().orEmpty()
        val favIds = prefs.channelFavoriteIds.toSet()
        if (favIds.isEmpty()) return emptyList()
        return source.filter { it.id in favIds }
    }

    private fun buildLocalChannels(source: List<XtreamChannel>): List<XtreamChannel> {
        if (source.isEmpty()) return emptyList()
        return source.filter { it.id in localOrRegionalChannelIds }
    }

    /**
     * A channel is local when its category name mentions local, regional or broadcast. The same
     * holds when its name plus category text contains a listed network or keyword, the user's
     * state as a whole word, or a zip token.
     */
    private fun buildLocalOrRegionalIds(providerCategories: List<XtreamCategory>, allChannels: List<XtreamChannel>): Set<String> {
        if (allChannels.isEmpty()) return emptySet()
        // Whole-word patterns, built once rather than per channel.
        val userStatePatterns = buildStateTokens(prefs.userState).map { Regex("\\b${Regex.escape(it)}\\b") }
        val userZipTokens = buildZipTokens(prefs.userZip)
        val categoryNameById = linkedMapOf<String, String>()
        providerCategories.forEach { category ->
            categoryNameById[category.id] = category.name.lowercase()
        }
        val localCategoryIds = categoryNameById
            .filterValues {
                // Category names were lowercased above, so these checks ignore case.
                it.contains("local") || it.contains("regional") || it.contains("broadcast")
            }
            .keys

        return allChannels.filter { channel ->
            val name = channel.name.lowercase()
            val categoryName = categoryNameById[channel.categoryId].orEmpty()
            // The joined text starts with the channel name. A check with a leading space, such as
            // " abc", therefore needs a space before the word. Example: channel "wxyz abc 7" in
            // "us news" gives "wxyz abc 7 us news", which matches.
            val text = "$name $categoryName"
            channel.categoryId in localCategoryIds ||
                text.contains(" local ") ||
                text.contains(" regional ") ||
                text.contains(" broadcast ") ||
                text.contains(" abc") ||
                text.contains(" cbs") ||
                text.contains(" nbc") ||
                text.contains(" fox") ||
                text.contains(" pbs") ||
                text.contains(" cw ") ||
                text.contains(" univision") ||
                text.contains(" telemundo") ||
                userStatePatterns.any { it.containsMatchIn(text) } ||
                userZipTokens.any { token -> text.contains(token) }
        }.map { it.id }.toSet()
    }

    /**
     * Expands a state setting to its name and code. Examples: "tx" gives {"tx","texas"}; "Texas"
     * gives {"texas","tx"}; an unknown "ontario" gives {"ontario","on"}. Tokens shorter than two
     * letters are dropped, and blank input gives none.
     */
    private fun buildStateTokens(rawState: String): Set<String> {
        val value = rawState.trim().lowercase()
        if (value.isBlank()) return emptySet()
        val fullName = stateNames[value] ?: value
        val abbr = stateAbbreviations[value] ?: stateAbbreviations[fullName] ?: value.take(2)
        return listOf(value, fullName, abbr.lowercase()).filter { it.length >= 2 }.toSet()
    }

    /**
     * Keeps digits only. Example: "90210" gives {"90210","902"}, so channels naming the
     * three-digit prefix also match. Fewer than three digits gives none.
     */
    private fun buildZipTokens(rawZip: String): Set<String> {
        val digits = rawZip.filter { it.isDigit() }
        if (digits.length < 3) return emptySet()
        return linkedSetOf(digits, digits.take(3))
    }

    /**
     * Rebuilds the current list without moving focus, then resubmits the tabs; when Favorites is
     * active the snapshot stays frozen.
     */
    private fun refreshSystemCategoriesOnly() {
        if (activeCategoryId == sysFavoritesId) return
        val focused = focusedCategoryIndex
        updateChannelsForCategory(activeCategoryId, false)
        // Kept within the tab range, because the rebuild can move the stored index.
        focusedCategoryIndex = focused.coerceIn(0, categories.lastIndex.coerceAtLeast(0))
        tabAdapter.submitList(categories.toList())
    }

    private fun scheduleTune(channel: XtreamChannel, index: Int) {
        // Cancels the previous pending tune, so fast scrolling only tunes the row where focus
        // rests for 250 ms.
        tuneJob?.cancel()
        tuneJob = lifecycleScope.launch {
            delay(250)
            tunePreview(channel, index, true)
        }
    }

    /**
     * True only when the device profile reports safe mode at level 2 or higher; DVR is then
     * disabled.
     */
    private fun isFireTvSafeMode(): Boolean {
        val capabilities = DeviceProfileRegistry.current(requireContext())
        return capabilities.isFireTvSafeMode && capabilities.fireTvSafeModeLevel >= 2
    }

/**
 * Plays a channel in the preview. A debounced repeat or an unplayable URL stops it, and while the
 * fragment is hidden only the choice is remembered. Otherwise the shared player is attached,
 * unmuted and started, the choice saved, and guide text loaded.
 */
private fun tunePreview(channel: XtreamChannel, index: Int, enforceDebounce: Boolean) {
    if (enforceDebounce && shouldDebounce(channel.id)) return

    val streamUrl = buildStreamUrl(channel)
    
    if (!isValidStreamUrl(streamUrl)) return

    // isResumed and isVisible together keep playback from starting behind another screen; the
    // saved choice still lets a later resume tune it.
    val isFragmentVisible = isResumed && isVisible
    if (!isFragmentVisible) {
        Log.d(tag, "tune_preview SKIPPED — fragment not visible id=${channel.id}")
        selectedChannel = channel
        prefs.lastChannelId = channel.id
        prefs.lastLiveName = channel.name
        prefs.lastLiveIndex = index
        return
    }

    Log.d(tag, "tune_preview id=${channel.id} idx=$index")
    // Attach the shared player to this PlayerView, then play the channel.
    LivePlaybackManager.attachToPlayerView(playerView)
    LivePlaybackManager.unmuteForLive()
    Log.d(tag, "LIVE_SHARED_PLAYER_VOLUME context=fire_preview_tune value=${LivePlaybackManager.currentSharedVolume()} mode=${LivePlaybackManager.currentMuteMode()}")
    LivePlaybackManager.play(requireContext(), streamUrl, channel.name, index)
    prefs.lastChannelId = channel.id
    prefs.lastLiveName = channel.name
    prefs.lastLiveIndex = index
    selectedChannel = channel
    // Stored per category only when a category is active, so an empty id never becomes a key.
    if (activeCategoryId.isNotBlank()) {
        lastChannelIdByCategoryId[activeCategoryId] = channel.id
    }
    loadNowNext(channel)
}

private fun loadNowNext(channel: XtreamChannel) {
        // Cancels the previous request, so a late reply for an earlier channel cannot overwrite
        // this channel's text.
        epgJob?.cancel()
        epgJob = lifecycleScope.launch {
            val client = xtreamClient ?: return@launch
            val programs = withContext(Dispatchers.IO) { loadShortEpg(client, channel) }
            if (programs.isEmpty()) {
                nowNext.text = "Now playing: ${channel.name}"
                description.text = "Guide data unavailable."
                progress.progress = 0
                nowTitleByChannelId[channel.id] = ""
                return@launch
            }

            val now = System.currentTimeMillis()
            val currentProgram =
                programs.firstOrNull { now in it.startMs..it.endMs } ?: programs.first()
            // Next is the first program starting at or after the current one's end.
            val nextProgram = programs.firstOrNull { it.startMs >= currentProgram.endMs }
            // The time shown is the present wall-clock time, not the program's start.
            val time = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
            nowNext.text = "$time  •  Now: ${currentProgram.title}" +
                    if (nextProgram == null) "" else "  •  Next: ${nextProgram.title}"
            description.text = currentProgram.description.ifBlank { "No program description." }
            nowTitleByChannelId[channel.id] = currentProgram.title ?: ""

            // Progress in percent. Example: a 60-minute program that started 15 minutes ago gives
            // 25. The total is at least 1 ms to avoid dividing by zero.
            val total = (currentProgram.endMs - currentProgram.startMs).coerceAtLeast(1)
            val elapsed = (now - currentProgram.startMs).coerceAtLeast(0).coerceAtMost(total)
            progress.progress = ((elapsed.toDouble() / total.toDouble()) * 100.0).toInt().coerceIn(0, 100)
        }
    }

    /**
     * Starts the player activity for the channel. It is throttled: a request during a launch, or
     * within 500 ms of the last one, is dropped. Example: a second OK press 300 ms after the first
     * does nothing.
     */
    private fun enterFullscreenMode(channel: XtreamChannel, index: Int) {
        Log.i(tag, "FIRE_LIVE_CHANNEL_OK channelId=${channel.id}")
        Log.i(tag, "FULLSCREEN_REQUEST")
        val now = SystemClock.elapsedRealtime()
        if (fullscreenTransitionInFlight || now - lastFullscreenTransitionMs < 500L) {
            Log.i(tag, "FULLSCREEN_SKIPPED reason=throttled")
            return
        }
        if (isFullscreen) {
            Log.i(tag, "FULLSCREEN_SKIPPED reason=already_fullscreen")
            return
        }
        fullscreenTransitionInFlight = true
        lastFullscreenTransitionMs = now

        val fallbackView = view
        if (fallbackView == null) {
            fullscreenTransitionInFlight = false
            isFullscreen = false
            Log.i(tag, "FULLSCREEN_SKIPPED reason=no_view")
            return
        }
        // Posted so that the launch runs after the current key event; the checks inside drop it if
        // the fragment or activity went away meanwhile.
        fallbackView.post {
            try {
                if (!isAdded || isRemoving || activity?.isFinishing == true || activity?.isDestroyed == true) {
                    Log.i(tag, "FULLSCREEN_SKIPPED reason=inactive")
                    return@post
                }

                // A blank category is sent as "all".
                val retainedCategoryId = activeCategoryId.ifBlank { "all" }
                val streamUrl = buildStreamUrl(channel)
                // Set before startActivity, so the onPause that follows keeps the preview's audio.
                launchingFullscreen = true
                // Tell the player which home screen launched it.
                val source = if (activity is SparkHomeActivity) "spark" else "fire"
                val intent = Intent(requireContext(), PlayerActivity::class.java).apply {
                    putExtra("extra_playback_mode", "live")
                    putExtra("extra_stream_url", streamUrl)
                    putExtra("extra_channel_id", channel.id)
                    putExtra("extra_category_id", retainedCategoryId)
                    putExtra("extra_channel_index", index.coerceAtLeast(0))
                    putExtra("extra_source", source)
                    putExtra("extra_guide_channel_id", channel.id)
                    putExtra("extra_guide_category_id", retainedCategoryId)
                    putExtra("extra_guide_channel_position", index.coerceAtLeast(0))
                }
                startActivity(intent)
                Log.i(tag, "FIRE_LIVE_FULLSCREEN_LAUNCH channelId=${channel.id}")
                Log.i(tag, "FULLSCREEN_ENTER")

            } catch (e: Throwable) {
                // ensure state isn't left inconsistent
                isFullscreen = false
                Log.e(tag, "FULLSCREEN_FAIL exception=${e.message}", e)
            } finally {
                // Always clears the in-flight flag and restarts the 500 ms throttle window,
                // whether the launch succeeded or threw.
                fullscreenTransitionInFlight = false
                lastFullscreenTransitionMs = SystemClock.elapsedRealtime()
            }
        }
    }

    /**
     * Does nothing unless in fullscreen. Otherwise it restores the normal layout and, by default,
     * puts focus back on the current row.
     */
    private fun exitFullscreenMode(restoreListFocus: Boolean = true) {
        if (!isFullscreen) return

        isFullscreen = false
        applyFullscreenUi(false)
        Log.i(tag, "FULLSCREEN_EXIT")
        if (restoreListFocus) focusChannelAt(focusedChannelIndex)
    }
    private fun isTimeshiftAllowed(): Boolean = prefs.timeShiftEnabled
    private fun isDvrEnabled(): Boolean = !isFireTvSafeMode()

    /**
     * With timeshift off, only the pause glyph is shown and playback continues. Otherwise
     * timeshift is switched on and the shared player's state decides between pause and resume at
     * normal speed.
     */
    private fun togglePausePlay() {
        if (!isTimeshiftAllowed()) {
            showTransportHud("❚❚")
            return
        }
        LivePlaybackManager.enableTimeshift(true)
        val player = LivePlaybackManager.get(requireContext())
        if (player.isPlaying) {
            LivePlaybackManager.pauseTimeshift()
            showTransportHud("❚❚")
        } else {
            LivePlaybackManager.resumeTimeshift()
            LivePlaybackManager.setTimeshiftSpeed(1.0f)
            showTransportHud("▶")
        }
    }

    /**
     * Recording needs DVR support and a selected channel. If a recording runs it is stopped; else
     * one starts from the shared player's current URL, not a URL rebuilt from the channel.
     */
    private fun toggleRecord() {
        val ctx = requireContext()
        if (!isDvrEnabled()) {
            Toast.makeText(ctx, "DVR not available on this device", Toast.LENGTH_SHORT).show()
            return
        }
        val channel = selectedChannel
        if (channel == null) {
            Toast.makeText(ctx, "No channel selected", Toast.LENGTH_SHORT).show()
            return
        }
        if (DvrStateStore.isRecording(ctx)) {
            DvrRecorder.stop(ctx)
            Toast.makeText(ctx, "Recording stopped — saved to DVR", Toast.LENGTH_SHORT).show()
        } else {
            val url = LivePlaybackManager.propCurrentUrl()
            if (url == null) {
                Toast.makeText(ctx, "Stream not ready", Toast.LENGTH_SHORT).show()
                return
            }
            DvrRecorder.start(ctx, url, channel.name)
            Toast.makeText(ctx, "Recording started: ${channel.name}", Toast.LENGTH_SHORT).show()
        }
        updateRecIndicator()
    }

    private fun showTransportHud(message: String) {
        if (!isAdded) return
        // Clears a pending hide, so repeated presses restart the 1.5 s timer instead of fading the
        // new text early.
        transportHudHandler.removeCallbacksAndMessages(null)
        transportHud.text = message
        transportHud.visibility = View.VISIBLE
        transportHud.alpha = 1f
        transportHudHandler.postDelayed({
            if (!isAdded) return@postDelayed
            transportHud.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    transportHud.visibility = View.GONE
                }
                .start()
        }, 1500)
    }

    /**
     * Shows elapsed recording time as minutes and seconds. Example: 125 000 ms gives "● REC 2:05".
     * While recording, a tick is queued one second out; otherwise the label hides and no tick
     * stays queued.
     */
    private fun updateRecIndicator() {
        if (!isAdded) return
        val ctx = context ?: return
        val isRecording = DvrStateStore.isRecording(ctx)
        recTickHandler.removeCallbacks(recTickRunnable)
        if (isRecording) {
            val elapsedMs = System.currentTimeMillis() - DvrStateStore.getStartedAtMs(ctx)
            val mins = TimeUnit.MILLISECONDS.toMinutes(elapsedMs)
            val secs = TimeUnit.MILLISECONDS.toSeconds(elapsedMs) % 60
            recIndicator.text = String.format("● REC %d:%02d", mins, secs)
            recIndicator.visibility = View.VISIBLE
            recTickHandler.postDelayed(recTickRunnable, 1_000)
        } else {
            recIndicator.visibility = View.GONE
        }
    }

    /**
     * At most one menu at a time: an existing tag match stops a second one. It is added over the
     * activity's content view, and on dismiss in fullscreen focus goes back to the player.
     */
    private fun showLiveQuickMenu() {
        val fm: FragmentManager = activity?.supportFragmentManager ?: return
        if (fm.findFragmentByTag(quickMenuTag) != null) return
        Log.d(tag, "FIRE_LIVE quick_menu open")
        val menu = LiveQuickMenuFragment.newInstance()
        menu.dvrAllowed = isDvrEnabled()
        menu.onRecordToggle = { toggleRecord() }
        menu.onDismiss = {
            if (isFullscreen) playerView.post { playerView.requestFocus() }
        }
        // commitAllowingStateLoss lets the commit succeed when the long-press fires from a handler
        // after state has been saved.
        fm.beginTransaction()
            .add(android.R.id.content, menu, quickMenuTag)
            .commitAllowingStateLoss()
    }

    /**
     * Fullscreen hides everything but the preview and gives it weight 1 with zero height, so it
     * fills the parent layout. Normal mode restores the captured height. Both require LinearLayout
     * params; with others it does nothing.
     */
    private fun applyFullscreenUi(fullscreen: Boolean) {
        val lp = previewSection.layoutParams as? LinearLayout.LayoutParams ?: return

        if (fullscreen) {
            headerContainer.visibility = View.GONE
            listsHost.visibility = View.GONE
            nowNext.visibility = View.GONE
            progress.visibility = View.GONE
            description.visibility = View.GONE
            lp.height = 0
            lp.weight = 1f
        } else {
            headerContainer.visibility = View.VISIBLE
            listsHost.visibility = View.VISIBLE
            nowNext.visibility = View.VISIBLE
            progress.visibility = View.VISIBLE
            description.visibility = View.VISIBLE
            lp.height = if (previewDefaultHeightPx > 0) previewDefaultHeightPx else ViewGroup.LayoutParams.WRAP_CONTENT
            lp.weight = 0f
        }
        previewSection.layoutParams = lp
    }

    /**
     * Back order: leave fullscreen, else let the parent home fragment handle it. Otherwise this
     * callback turns itself off, re-dispatches so the next handler runs without looping back, and
     * turns on again.
     */
    private fun setupFullscreenBackHandling() {
        backPressCallback?.remove()
        backPressCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isFullscreen) {
                    exitFullscreenMode()
                    return
                }

                val parentHome = parentFragment as? FireHomeFragment
                if (parentHome?.handleBackToHomeFromLive() == true) {
                    return
                }

                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }

        // Tied to the view lifecycle owner, so the dispatcher drops it when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback!!)
    }

    /**
     * Moves the playing channel without wrapping. Example: at row 0 of five, -1 stays 0 and
     * nothing is tuned; at row 2, +1 tunes row 3 immediately.
     */
    private fun zapRelative(delta: Int) {
        if (activeChannels.isEmpty()) return
        val next = (focusedChannelIndex + delta).coerceIn(0, activeChannels.lastIndex)
        if (next == focusedChannelIndex) return
        val channel = activeChannels[next]
        focusedChannelIndex = next
        selectedChannel = channel
        tunePreview(channel, next, enforceDebounce = false)
        Log.d(tag, "FIRE_LIVE_ZAP channelId=${channel.id} idx=$next fullscreen=$isFullscreen")
    }

    /**
     * Same clamping as zapRelative, but also moves guide focus; the focus change is not
     * suppressed, so onChannelFocused may schedule a second, debounced tune of the same row.
     */
    private fun stepGuideChannel(delta: Int) {
        if (activeChannels.isEmpty()) return
        val next = (focusedChannelIndex + delta).coerceIn(0, activeChannels.lastIndex)
        if (next == focusedChannelIndex) return
        val channel = activeChannels[next]
        focusedChannelIndex = next
        selectedChannel = channel
        tunePreview(channel, next, enforceDebounce = false)
        focusChannelAt(next)
        Log.d(tag, "FIRE_LIVE_GUIDE_STEP channelId=${channel.id} idx=$next")
    }

    /**
     * Focuses a tab, checking lifecycle, visibility and item count before posting and again inside
     * the post, since state can change in between. The index is clamped; for example 9 with four
     * tabs gives 3.
     */
    private fun focusCategoriesSafely(preferredIndex: Int) {
        Log.d(tag, "CAT_FOCUS_REQUEST")
        val rv = tabsRecycler
        val total = rv.adapter?.itemCount ?: 0
        if (!isAdded || view == null || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            Log.d(tag, "CAT_FOCUS_SKIPPED reason=not_resumed")
            return
        }
        if (!rv.isShown || !rv.isAttachedToWindow) {
            Log.d(tag, "CAT_FOCUS_SKIPPED reason=not_attached")
            return
        }
        if (total <= 0) {
            Log.d(tag, "CAT_FOCUS_SKIPPED reason=empty")
            return
        }
        val target = preferredIndex.coerceIn(0, total - 1)

        rv.post {
            try {
                if (!isAdded || activity?.isFinishing == true || activity?.isDestroyed == true) {
                    Log.d(tag, "CAT_FOCUS_SKIPPED reason=inactive")
                    return@post
                }
                if (!rv.isShown || !rv.isAttachedToWindow) {
                    Log.d(tag, "CAT_FOCUS_SKIPPED reason=not_attached")
                    return@post
                }
                (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(target, 0)
                val vh = rv.findViewHolderForAdapterPosition(target)
                val v = vh?.itemView
                if (v == null || !v.isFocusable) {
                    Log.d(tag, "CAT_FOCUS_SKIPPED reason=no_target")
                    return@post
                }
                safeRequestFocus(v, "category_chip_$target")
                Log.d(tag, "CAT_FOCUS_SUCCESS index=$target")
            } catch (t: Throwable) {
                Log.e(tag, "CAT_FOCUS_FAIL exception=${t.message}", t)
            }
        }
    }

    // Ignores a repeated tune of the same channel within 250 ms.
    private fun shouldDebounce(channelId: String): Boolean {
        // Blank ids are never debounced and never recorded. The time is only recorded on
        // acceptance, so the window counts from the last accepted tune. Example: A at 0 ms, A
        // again at 200 ms is skipped, and at 300 ms it plays.
        if (channelId.isBlank()) return false
        val now = SystemClock.elapsedRealtime()
        val debounced = channelId == lastTunedChannelId && (now - lastTuneAtMs) < 250L
        if (!debounced) {
            lastTunedChannelId = channelId
            lastTuneAtMs = now
        }
        return debounced
    }

    /**
     * Source of the URL, in order: a stream id that already has a network scheme, then the
     * channel's playable URL, then "<base>/live/<user>/<pass>/<streamId>.ts" from saved settings,
     * with the trailing slash trimmed from base.
     */
    private fun buildStreamUrl(channel: XtreamChannel): String {
        val streamId = channel.streamId.trim()
        if (streamId.startsWith("http", true) ||
            streamId.startsWith("rtsp", true) ||
            streamId.startsWith("udp", true)
        ) return streamId

        if (channel.playableUrl.isNotBlank()) return channel.playableUrl

        // Fall back to the Xtream live URL built from the saved account settings
        val baseUrl = prefs.baseUrl.trim().trimEnd('/')
        val username = prefs.username.trim()
        val password = prefs.password.trim()

        // With incomplete settings the bare stream id comes back; isValidStreamUrl then rejects it
        // unless it carries a scheme.
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
            return streamId
        }

        return "$baseUrl/live/$username/$password/${streamId}.ts"
    }

    /**
     * Prefix checks ignore case, and "http" also admits https.
     */
    private fun isValidStreamUrl(url: String): Boolean =
        url.isNotBlank() && (
            url.startsWith("http", true) || url.startsWith("rtsp", true) || url.startsWith("udp", true) ||
                url.startsWith("content://", true) || url.startsWith("file://", true)
            )

    /**
     * Clamps the index, records focus state at once, then posts the scroll and focus, so they run
     * after any pending list update is laid out.
     */
    private fun focusChannelAt(index: Int) {
        if (activeChannels.isEmpty()) return
        val safeIndex = index.coerceIn(0, activeChannels.lastIndex)
        focusedChannelIndex = safeIndex
        val channelId = activeChannels.getOrNull(safeIndex)?.id.orEmpty()
        Log.i(tag, "LIVE_GUIDE_RESTORE_CHANNEL channelId=$channelId index=$safeIndex")
        Log.d(tag, "LIVE_GUIDE_RESTORE_POSITION channelIndex=$safeIndex total=${activeChannels.size}")
        logFocusTransition(currentFocusPanel, currentFocusIndex, "LIVE_CHANNELS", safeIndex)
        currentFocusPanel = "LIVE_CHANNELS"
        currentFocusIndex = safeIndex
        updateFocusQaOverlay()

        channelsRecycler.post {
            val layoutManager = channelsRecycler.layoutManager as? LinearLayoutManager
            layoutManager?.scrollToPositionWithOffset(safeIndex, 0)
            Log.i(tag, "LIVE_GUIDE_RESTORE_SCROLL channelIndex=$safeIndex")
            val immediateHolder = channelsRecycler.findViewHolderForAdapterPosition(safeIndex)
            val immediateView = immediateHolder?.itemView
            if (immediateView != null) {
                Log.i(tag, "LIVE_GUIDE_RESTORE_FOCUS channelId=$channelId index=$safeIndex")
                safeRequestFocus(immediateView, "channel_focus_$safeIndex")
            } else {
                // The row may not be laid out yet after scrolling; retry once shortly after
                channelsRecycler.postDelayed({
                    val delayedHolder = channelsRecycler.findViewHolderForAdapterPosition(safeIndex)
                    val delayedView = delayedHolder?.itemView
                    if (delayedView != null) {
                        Log.i(tag, "LIVE_GUIDE_RESTORE_FOCUS channelId=$channelId index=$safeIndex retry=true")
                        safeRequestFocus(delayedView, "channel_focus_retry_$safeIndex")
                    } else {
                        Log.w(tag, "LIVE_GUIDE_RESTORE_FOCUS skipped channelId=$channelId index=$safeIndex reason=view_holder_missing")
                    }
                }, 48)
            }
        }
    }

    /**
     * Posts the request and rechecks inside the post that the fragment is active and the view
     * attached, shown and focusable.
     */
    private fun safeRequestFocus(target: android.view.View?, reason: String) {
        if (target == null) {
            Log.d(tag, "CAT_FOCUS_SKIPPED reason=$reason target=null")
            return
        }
        view?.post {
            try {
                if (!isAdded || activity?.isFinishing == true || activity?.isDestroyed == true) {
                    Log.d(tag, "CAT_FOCUS_SKIPPED reason=$reason inactive")
                    return@post
                }
                if (!target.isAttachedToWindow || !target.isShown || !target.isFocusable) {
                    Log.d(tag, "CAT_FOCUS_SKIPPED reason=$reason attached=${target.isAttachedToWindow} shown=${target.isShown} focusable=${target.isFocusable}")
                    return@post
                }
                target.requestFocus()
            } catch (t: Throwable) {
                Log.e(tag, "CAT_FOCUS_FAIL reason=$reason exception=${t.message}", t)
            }
        }
    }

    private fun logFocusTransition(fromPanel: String?, fromIndex: Int, toPanel: String, toIndex: Int) {
        Log.d(tag, "FOCUS_QA fromPanel=$fromPanel fromIndex=$fromIndex -> toPanel=$toPanel toIndex=$toIndex")
    }

    /**
     * Shows a focus readout only when QA mode is on. Example: third of 20 channels gives "FOCUS
     * LIVE_CHANNELS #2" and "Channel 3 / 20". The count is at least 1, so an empty list never
     * shows "/ 0".
     */
    private fun updateFocusQaOverlay() {
        if (!prefs.fireFocusQaMode) {
            focusQaOverlay.visibility = View.GONE
            return
        }

        val panelLabel = when (currentFocusPanel) {
            "LIVE_CATEGORIES" -> "Category ${currentFocusIndex + 1} / ${categories.size.coerceAtLeast(1)}"
            "LIVE_CHANNELS" -> "Channel ${currentFocusIndex + 1} / ${activeChannels.size.coerceAtLeast(1)}"
            else -> ""
        }

        focusQaOverlay.visibility = View.VISIBLE
        focusQaOverlay.text = "FOCUS ${currentFocusPanel} #${currentFocusIndex.coerceAtLeast(0)}${if (panelLabel.isBlank()) "" else "\n$panelLabel"}"
    }
}
