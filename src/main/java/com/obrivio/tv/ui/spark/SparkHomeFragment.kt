package com.obrivio.tv.ui.spark

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.WatchPartyFragment
import com.obrivio.tv.ui.fire.FireContentType
import com.obrivio.tv.ui.fire.FireLiveFragment
import com.obrivio.tv.ui.fire.FirePlaybackController
import com.obrivio.tv.ui.fire.FireProviderRepository
import com.obrivio.tv.ui.fire.FireRowSection
import kotlinx.coroutines.Job

class SparkHomeFragment : Fragment() {

    /**
     * The label is display text only. Saved state stores name, so renaming a constant stops a
     * saved tab from being restored.
     */
    enum class SparkTab(val label: String) {
        HOME("Home"),
        MOVIES("Movies"),
        TV("TV Shows"),
        LIVE("Live TV"),
        MY_LIST("My List"),
        WATCH_PARTY("WatchParty"),
        SEARCH("Search"),
        SETTINGS("Settings")
    }

    private lateinit var browseContent: View

    private lateinit var emptyLabel: TextView
    private var hasCompletedInitialBrowseLoad: Boolean = false
    private lateinit var heroBackdrop: ImageView
    private var heroBanner: android.view.View? = null
    private var heroScrim: android.view.View? = null
    private var heroTextBlock: android.view.View? = null
    private var heroLogo: ImageView? = null
    private var heroEnrichJob: kotlinx.coroutines.Job? = null
    private lateinit var heroMeta: TextView
    private lateinit var heroOverview: TextView
    private lateinit var heroTitle: TextView

    private lateinit var liveContainer: FrameLayout

    private var liveFragment: FireLiveFragment? = null
    private var liveTuneJob: kotlinx.coroutines.Job? = null
    private lateinit var loadingView: ProgressBar

    private var searchFragment: SparkSearchFragment? = null
    /**
     * NONE is used because these are only touched on the main thread. requireContext throws if the
     * fragment is not attached, so the first access must come after attach.
     */
    private val prefs by lazy(LazyThreadSafetyMode.NONE) { AppPreferences.get(requireContext()) }

    private val providerRepo by lazy(LazyThreadSafetyMode.NONE) { FireProviderRepository(requireContext()) }
    private val playbackController by lazy(LazyThreadSafetyMode.NONE) { FirePlaybackController() }
    private lateinit var profileAvatar: ImageView
    private lateinit var profileChip: android.view.View
    private lateinit var profileName: TextView
    private lateinit var rowsRecycler: RecyclerView
    /**
     * Every non-MOVIE item is stored and read through the series preferences, so toggling and
     * querying always use the same bucket for a given type. The focus callback records the row,
     * column and tab so focus can be restored on resume.
     */
    private val rowsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        SparkRowsAdapter(
            ::onItemClicked,
            { rowIndex, col ->
                lastFocusedRowIndex = rowIndex
                // Columns are keyed by row index only. They are reused only when the restoring tab
                // matches lastFocusedBrowseTab.
                lastFocusedColumnIndexByRow[rowIndex] = col
                lastFocusedBrowseTab = selectedTab
            },
            ::onItemSelected,
            ::focusTopTabs,
            {
                // Moving up out of the rows lands on the hero banner only when it exists, is shown
                // and can take focus. Otherwise focus goes to the profile chip.
                heroBanner?.apply {
                    if (visibility == View.VISIBLE && isFocusable) {
                        requestFocus()
                    } else {
                        profileChip.requestFocus()
                    }
                } ?: profileChip.requestFocus()
            },
            { item ->
                if (item.type == FireContentType.MOVIE) {
                    prefs.toggleMovieFavorite(item.id)
                } else {
                    prefs.toggleSeriesFavorite(item.id)
                }
            },
            { item ->
                if (item.type == FireContentType.MOVIE) {
                    prefs.toggleMovieWatchLater(item.id)
                } else {
                    prefs.toggleSeriesWatchLater(item.id)
                }
            },
            { item ->
                if (item.type == FireContentType.MOVIE) {
                    prefs.toggleMovieClassic(item.id)
                } else {
                    prefs.toggleSeriesClassic(item.id)
                }
            },
            { item ->
                if (item.type == FireContentType.MOVIE) prefs.isMovieFavorite(item.id) else prefs.isSeriesFavorite(item.id)
            },
            { item ->
                if (item.type == FireContentType.MOVIE) prefs.isMovieWatchLater(item.id) else prefs.isSeriesWatchLater(item.id)
            },
            { item ->
                if (item.type == FireContentType.MOVIE) prefs.isMovieClassic(item.id) else prefs.isSeriesClassic(item.id)
            }
        )
    }
    private lateinit var searchContainer: FrameLayout
    private var selectedTab: SparkTab = SparkTab.HOME
    private var sectionHeader: android.view.View? = null
    private lateinit var sectionLabel: TextView
    private lateinit var topTabs: LinearLayout
    private var railLastActive: SparkTab? = null
    private var railLastFocused: SparkTab? = null

    /** Rows already built for each tab. */
    private val rowCache = LinkedHashMap<SparkTab, List<FireRowSection>>()
    private var deferredRefreshJob: kotlinx.coroutines.Job? = null
    private var focusedTab: SparkTab? = null
    private var loadJob: kotlinx.coroutines.Job? = null
    private var lastBrowseFocusRestoreAtMs: Long = 0L
    private var lastFocusedBrowseTab: SparkTab = SparkTab.HOME
    private val lastFocusedColumnIndexByRow = LinkedHashMap<Int, Int>()
    private var lastFocusedRowIndex: Int = 0
    private var lastHeroItemId: String? = null
    private var miniPlayerActive: Boolean = false

    private var miniPlayerChannel: TextView? = null
    private var miniPlayerHint: TextView? = null
    private var miniPlayerInfo: android.view.View? = null

    private var miniPlayerStop: TextView? = null
    private var miniPlayerStub: ViewStub? = null
    private var miniPlayerView: PlayerView? = null

    private lateinit var settingsContainer: FrameLayout

    private var settingsFragment: SparkSettingsFragment? = null

    private lateinit var watchPartyContainer: FrameLayout
    private var watchPartyFragment: WatchPartyFragment? = null

    private val tabBuiltAtMs = HashMap<SparkTab, Long>()
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private val TAB_STALE_MS = 3_600_000L

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_spark_home, container, false)
    }

    /**
     * bindViews must run first because every setup and render step reads the lateinit views it
     * assigns.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupRows()
        setupTabs()
        setupProfileChip()
        setupBackNavigation()
        renderProfileChip()

        // Restore last selected tab on config change
        val restored = savedInstanceState?.getString("spark_tab")?.let { name ->
            SparkTab.entries.find { it.name == name }
        }
        // A missing or unknown saved name falls back to the startup tab from preferences.
        selectedTab = restored ?: startupTabFromPrefs()
        selectTab(selectedTab, triggerExternal = false)
        scheduleDeferredPrewarm()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detach the adapter so it no longer references the old view tree.
        if (::rowsRecycler.isInitialized) rowsRecycler.adapter = null
    }

    override fun onPause() {
        super.onPause()
        deferredRefreshJob?.cancel()
    }

    override fun onResume() {
        super.onResume()

        val intent = activity?.intent
        // Both extras are required. If the source extra is absent, Kotlin's nullable equals
        // returns false instead of throwing.
        val shouldReturnToInlineLive =
            intent?.getBooleanExtra("extra_return_to_live_guide", false) == true &&
                intent.getStringExtra("extra_source")
                    .equals("spark", ignoreCase = true)

        if (shouldReturnToInlineLive) {
            // The extras are cleared so a later resume does not jump back into live again.
            intent?.removeExtra("extra_return_to_live_guide")
            intent?.removeExtra("extra_source")

            // Rail chrome is redrawn only when the tab actually changes.
            if (selectedTab != SparkTab.LIVE) {
                selectedTab = SparkTab.LIVE
                renderRailChrome()
            }

            browseContent.visibility = View.GONE
            liveContainer.visibility = View.VISIBLE
            settingsContainer.visibility = View.GONE
            searchContainer.visibility = View.GONE

            ensureLiveFragment()
            // The live fragment is reused after returning from fullscreen, so its player is
            // rebound and unmuted rather than retuned.
            liveFragment?.apply {
                // Reattach the preserved live player to this host's mini-player surface.
                rebindMiniPlayerSurface("spark_return_from_fullscreen")
                LivePlaybackManager.unmuteForLive()
                requestInitialFocusFromHost()
            }
        }

        renderProfileChip()
        syncLiveAudioForSelectedTab()
        // Focus is restored only for browse tabs, and only when the visible tab is the one where
        // focus was last recorded.
        if (
            selectedTab == lastFocusedBrowseTab &&
            selectedTab !in setOf(SparkTab.LIVE, SparkTab.SETTINGS, SparkTab.SEARCH, SparkTab.WATCH_PARTY) &&
            shouldRestoreBrowseFocusOnResume()
        ) {
            restoreBrowseFocus()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This key must match the one read in onViewCreated.
        outState.putString("spark_tab", selectedTab.name)
    }

    private fun bindViews(root: View) {
        val context = root.context

        // Views missing from the layout resolve to null.
        fun <T : View> optional(id: Int): T? = root.findViewById(id)

        topTabs = optional<LinearLayout>(R.id.sparkTopTabs)
            ?: LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        profileChip = optional<View>(R.id.sparkProfileChip) ?: View(context)
        profileAvatar = optional<ImageView>(R.id.sparkProfileAvatar) ?: ImageView(context)
        profileName = optional<TextView>(R.id.sparkProfileName) ?: TextView(context)
        sectionLabel = optional<TextView>(R.id.sparkSectionLabel) ?: TextView(context)
        heroBackdrop = optional<ImageView>(R.id.sparkHeroBackdrop) ?: ImageView(context)
        heroTitle = optional<TextView>(R.id.sparkHeroTitle) ?: TextView(context)
        heroMeta = optional<TextView>(R.id.sparkHeroMeta) ?: TextView(context)
        heroOverview = optional<TextView>(R.id.sparkHeroOverview) ?: TextView(context)
        rowsRecycler = optional<RecyclerView>(R.id.sparkRowsRecycler) ?: RecyclerView(context)
        loadingView = optional<ProgressBar>(R.id.sparkLoading) ?: ProgressBar(context)
        emptyLabel = optional<TextView>(R.id.sparkEmpty) ?: TextView(context)
        browseContent = optional<View>(R.id.sparkBrowseContent) ?: View(context)
        liveContainer = optional<FrameLayout>(R.id.sparkLiveContainer) ?: FrameLayout(context)
        settingsContainer = optional<FrameLayout>(R.id.sparkSettingsContainer) ?: FrameLayout(context)
        searchContainer = optional<FrameLayout>(R.id.sparkSearchContainer) ?: FrameLayout(context)
        watchPartyContainer = optional<FrameLayout>(R.id.sparkWatchPartyContainer) ?: FrameLayout(context)
        miniPlayerStub = optional(R.id.sparkMiniPlayerStub)
        miniPlayerInfo = optional(R.id.sparkMiniPlayerInfo)
        miniPlayerChannel = optional(R.id.sparkMiniPlayerChannel)
        miniPlayerHint = optional(R.id.sparkMiniPlayerHint)
        miniPlayerStop = optional(R.id.sparkMiniPlayerStop)
        heroBanner = optional(R.id.sparkHeroBanner)
        heroScrim = optional(R.id.sparkHeroScrim)
        heroTextBlock = optional(R.id.sparkHeroTextBlock)
        sectionHeader = optional(R.id.sparkSectionHeader)
    }
}
