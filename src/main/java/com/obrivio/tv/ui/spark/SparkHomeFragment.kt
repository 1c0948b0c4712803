/*
 * Hosts the Spark home screen: a rail of tabs under a profile chip, a hero banner above rows of
 * content, and child fragments for live TV, search, settings and WatchParty in sibling containers.
 * Tab changes go through selectTab, which restyles the rail, hands live audio between the live
 * view and an inline mini player, and either shows a child container or loads rows. Rows come from
 * an in-memory or repository cache, else from a background build, and are refreshed silently when
 * stale. The adapter reports focused positions into shared fields used to restore focus, and the
 * first row item feeds the hero.
 */
package com.obrivio.tv.ui.spark

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.load
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import coil.transform.CircleCropTransformation
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.ProfilePickerActivity
import com.obrivio.tv.ui.ProfilesStore
import com.obrivio.tv.ui.TvSearchIndexStore
import com.obrivio.tv.ui.WatchPartyFragment
import com.obrivio.tv.ui.fire.FireBrowseMode
import com.obrivio.tv.ui.fire.FireContentItem
import com.obrivio.tv.ui.fire.FireContentType
import com.obrivio.tv.ui.fire.FireLiveFragment
import com.obrivio.tv.ui.fire.FirePlaybackController
import com.obrivio.tv.ui.fire.FireProviderRepository
import com.obrivio.tv.ui.fire.FireRowSection
import com.obrivio.tv.ui.rebuildFromCachedSources
import java.util.HashMap
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most state lives in fields that outlive the view, while the view references are rebound on each
 * onViewCreated; onDestroyView resets the view-bound fields so the next view tree starts clean.
 */
class SparkHomeFragment : Fragment() {
    /**
     * Declaration order matters: setupTabs inflates one rail view per entry in this order, so a
     * tab's ordinal is its child index in topTabs, which focusTab and renderRailChrome rely on,
     * and entries.first() (HOME) sits at the top of the rail.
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

    /**
     * Container for the hero and the row list; hidden whenever a non-browse tab is shown.
     */
    private lateinit var browseContent: View

    private lateinit var emptyLabel: TextView
    /**
     * Set once any browse tab has shown non-empty rows; scheduleDeferredRefresh does nothing until
     * then.
     */
    private var hasCompletedInitialBrowseLoad: Boolean = false
    private lateinit var heroBackdrop: ImageView
    private var heroBanner: android.view.View? = null
    private var heroScrim: android.view.View? = null

    // Hero banner references for hide/show
    private var heroTextBlock: View? = null
    private var heroLogo: ImageView? = null
    /**
     * Background enrichment for the current hero item; cancelled whenever a different item becomes
     * the hero.
     */
    private var heroEnrichJob: kotlinx.coroutines.Job? = null
    private lateinit var heroMeta: TextView
    private lateinit var heroOverview: TextView
    private lateinit var heroTitle: TextView

    private lateinit var liveContainer: FrameLayout

    /**
     * Reference to the tagged child live fragment; stopMiniPlayer drops it, but ensureLiveFragment
     * recovers it by tag.
     */
    private var liveFragment: FireLiveFragment? = null
    /**
     * Delayed initial-focus request for the live tab; cancelled when leaving LIVE, when LIVE is
     * shown again, or when the mini player stops.
     */
    private var liveTuneJob: kotlinx.coroutines.Job? = null
    private lateinit var loadingView: ProgressBar

    private var searchFragment: SparkSearchFragment? = null
    /**
     * Created on first access with no thread-safety lock, so the first read must happen on a
     * single thread after the fragment is attached, because requireContext throws before that.
     */
    private val prefs by lazy(LazyThreadSafetyMode.NONE) { AppPreferences.get(requireContext()) }
    @JvmName("prefsOf")
    private fun getPrefs(): AppPreferences = prefs

    /**
     * Built lazily on first access, under the same attachment rule as prefs; all row building and
     * cache lookups go through it.
     */
    private val providerRepo by lazy(LazyThreadSafetyMode.NONE) { FireProviderRepository(requireContext()) }
    @JvmName("providerRepoOf")
    private fun getProviderRepo(): FireProviderRepository = providerRepo
    private val playbackController by lazy(LazyThreadSafetyMode.NONE) { FirePlaybackController() }
    private lateinit var profileAvatar: ImageView
    private lateinit var profileChip: android.view.View
    private lateinit var profileName: TextView
    private lateinit var rowsRecycler: RecyclerView
    /**
     * Created once per fragment instance and kept across view recreation; onDestroyView only
     * detaches it from the old RecyclerView. The second argument records which row, which column
     * and which tab last had focus, and restoreBrowseFocus reads these values back.
     */
    private val rowsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        SparkRowsAdapter(
            RenderHeroReference(this),
            { rowIndex, col ->
                lastFocusedRowIndex = rowIndex
                lastFocusedColumnIndexByRow[rowIndex] = col
                lastFocusedBrowseTab = selectedTab
            },
            OpenItemReference(this),
            RequestSelectedRailFocusReference(this),
            {
                // When called, focus goes to the hero banner only if it is visible and focusable,
                // for example while the mini player shows; otherwise, or when the layout has no
                // banner, it goes to the profile chip.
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
                    // Any type other than MOVIE, live included, is stored under the series keys;
                    // the same split applies to the watch-later and classic toggles and to the
                    // three queries below.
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
    /**
     * Tab whose content is shown; focusedTab may differ while the user moves along the rail.
     */
    private var selectedTab: SparkTab = SparkTab.HOME
    private var sectionHeader: android.view.View? = null
    private lateinit var sectionLabel: TextView
    private lateinit var topTabs: LinearLayout

    // Cache the last rendered tab pair; refresh labels only when it changes.
    private var railLastActive: SparkTab? = null
    private var railLastFocused: SparkTab? = null

    /**
     * Rows last submitted per tab. selectTab removes the entry of the tab being left, so an entry
     * exists mainly for the current tab.
     */
    private val rowCache = LinkedHashMap<SparkTab, List<FireRowSection>>()
    private var deferredRefreshJob: kotlinx.coroutines.Job? = null
    /**
     * Rail tab that currently holds focus, or null; drives the focused style in renderRailChrome.
     */
    private var focusedTab: SparkTab? = null
    private var loadJob: kotlinx.coroutines.Job? = null
    /**
     * Time of the last accepted restoreBrowseFocus call, used for its 180 ms debounce.
     */
    private var lastBrowseFocusRestoreAtMs: Long = 0L
    private var lastFocusedBrowseTab: SparkTab = SparkTab.HOME
    /**
     * Maps a row index in rowsRecycler to the column last focused in that row; restoreBrowseFocus
     * reads it for lastFocusedRowIndex and clamps it to the row's size.
     */
    private val lastFocusedColumnIndexByRow = LinkedHashMap<Int, Int>()
    private var lastFocusedRowIndex: Int = 0
    /**
     * Id of the item last shown in the hero; only a change of id can start an enrichment job.
     */
    private var lastHeroItemId: String? = null
    /**
     * True between attachMiniPlayer and detachMiniPlayer; detachMiniPlayer does nothing while it
     * is false.
     */
    private var miniPlayerActive: Boolean = false

    private var miniPlayerChannel: TextView? = null
    private var miniPlayerHint: TextView? = null
    private var miniPlayerInfo: android.view.View? = null

    private var miniPlayerStop: TextView? = null
    /**
     * Inflated lazily by ensureMiniPlayerView; after inflation the stub is no longer in the view
     * tree.
     */
    private var miniPlayerStub: ViewStub? = null

    // Mini player
    private var miniPlayerView: PlayerView? = null

    private lateinit var settingsContainer: FrameLayout

    private var settingsFragment: SparkSettingsFragment? = null

    private lateinit var watchPartyContainer: FrameLayout
    private var watchPartyFragment: WatchPartyFragment? = null

    /**
     * Wall-clock time at which each tab's rows were last built or refreshed; a missing entry means
     * never.
     */
    private val tabBuiltAtMs = HashMap<SparkTab, Long>()
    /**
     * One hour in milliseconds (60 × 60 × 1000); rows older than this are refreshed in the
     * background.
     */
    private val TAB_STALE_MS = 3_600_000L

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_spark_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bindViews must run first, since every later step touches the lateinit views it assigns.
        bindViews(view)
        setupRows()
        // Tabs are built before selectTab, so renderRailChrome and focusTab find the rail
        // children.
        setupTabs()
        setupProfileChip()
        setupBackNavigation()
        renderProfileChip()

        // Restore last selected tab on config change
        val restored = savedInstanceState?.getString("spark_tab")?.let { name ->
            SparkTab.entries.find { it.name == name }
        }
        // A saved tab name wins over the startup preference; a name that matches no entry gives
        // null and also falls back to the preference.
        selectedTab = restored ?: startupTabFromPrefs()
        // selectedTab already equals the argument here, so selectTab keeps this tab's rowCache
        // entry and its audio step only resyncs live audio for the tab.
        selectTab(selectedTab, triggerExternal = false)
        // The search index warm-up is posted with a 1.8 s delay rather than run during view
        // creation.
        scheduleDeferredPrewarm()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detach the adapter so it no longer references the old view tree.
        if (::rowsRecycler.isInitialized) rowsRecycler.adapter = null
        // The live player is detached from the old surface; any failure is ignored.
        miniPlayerView?.let { runCatching { LivePlaybackManager.detachFromPlayerView(it) } }
        // Clearing these makes ensureMiniPlayerView, renderHero and renderRailChrome look up or
        // repaint the views of the next view tree instead of reusing old ones.
        miniPlayerView = null
        miniPlayerActive = false
        heroLogo = null
        railLastActive = null
        railLastFocused = null
    }

    override fun onPause() {
        super.onPause()
        // A pending background refresh is cancelled while paused; only a later loadRowsForTab call
        // schedules one again, not onResume.
        deferredRefreshJob?.cancel()
    }

    override fun onResume() {
        super.onResume()

        val intent = activity?.intent
        // The return-to-live flow needs both extras: the boolean flag and a source equal to spark,
        // ignoring case; a missing source string compares as not equal.
        val shouldReturnToInlineLive =
            intent?.getBooleanExtra("extra_return_to_live_guide", false) == true &&
                intent.getStringExtra("extra_source")
                    .equals("spark", ignoreCase = true)

        if (shouldReturnToInlineLive) {
            // The extras are removed so the next resume of the same activity does not repeat this
            // branch.
            intent?.removeExtra("extra_return_to_live_guide")
            intent?.removeExtra("extra_source")

            // selectTab is bypassed here, so no rows load and no audio transition runs; only the
            // rail is repainted.
            if (selectedTab != SparkTab.LIVE) {
                selectedTab = SparkTab.LIVE
                renderRailChrome()
            }

            browseContent.visibility = View.GONE
            liveContainer.visibility = View.VISIBLE
            settingsContainer.visibility = View.GONE
            searchContainer.visibility = View.GONE

            // The child live fragment is reused by tag when present, so the same instance gets its
            // mini-player surface rebound.
            ensureLiveFragment()
            liveFragment?.apply {
                // Reattach the preserved live player to this host's mini-player surface.
                rebindMiniPlayerSurface("spark_return_from_fullscreen")
                LivePlaybackManager.unmuteForLive()
                requestInitialFocusFromHost()
            }
        }

        renderProfileChip()
        // Runs on every resume: it unmutes for LIVE, or on other tabs resumes a still-set live URL
        // into the mini player, or mutes when nothing is tuned.
        syncLiveAudioForSelectedTab()
        // Browse focus is restored only when the shown tab is the one whose row focus was
        // recorded, the tab is a row tab, and focus currently sits on the rail, on the chip, or
        // nowhere.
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
        // Only the tab name is saved; onViewCreated maps it back to an enum entry.
        outState.putString("spark_tab", selectedTab.name)
    }

    /**
     * Every lateinit view gets a value even when its id is missing from the layout, because a
     * detached fallback view is created, so later writes to it show nothing. Nullable references
     * stay null instead and are used only through safe calls.
     */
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

    /**
     * The active profile is matched by name, ignoring case; with no match the raw active name is
     * shown with the default avatar drawable. A custom avatar file loads through Coil with a
     * circle crop, falling back to the profile's drawable on error or null data; otherwise the
     * drawable itself is loaded with the same crop.
     */
    private fun renderProfileChip() {
        val name = ProfilesStore.getActiveName(requireContext())
        val profile = ProfilesStore.getProfiles(requireContext()).firstOrNull { it.name.equals(name, ignoreCase = true) }
        profileName.text = profile?.name ?: name
        val customFile = profile?.let { ProfilesStore.resolveAvatarFile(requireContext(), it) }
        val fallbackRes = profile?.avatarRes ?: R.drawable.avatar_m_1

        if (customFile != null) {
            val loader = Coil.imageLoader(profileAvatar.context)
            val request = ImageRequest.Builder(profileAvatar.context)
                .data(customFile)
                .target(profileAvatar)
                .crossfade(true)
                .transformations(CircleCropTransformation())
                .error(fallbackRes)
                .fallback(fallbackRes)
                .build()
            loader.enqueue(request)
        } else {
            val loader = Coil.imageLoader(profileAvatar.context)
            val request = ImageRequest.Builder(profileAvatar.context)
                .data(fallbackRes)
                .target(profileAvatar)
                .transformations(CircleCropTransformation())
                .build()
            loader.enqueue(request)
        }
    }

    /**
     * Vertical list of rows; item animations are turned off, so submitting new rows replaces them
     * without animated changes.
     */
    private fun setupRows() {
        val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        rowsRecycler.layoutManager = layoutManager
        rowsRecycler.adapter = rowsAdapter
        rowsRecycler.itemAnimator = null
    }

    /**
     * Clicking opens the profile picker. The focus background applies only if the chip is a
     * LinearLayout, so the plain View fallback from bindViews gets none.
     */
    private fun setupProfileChip() {
        profileChip.isFocusable = true
        profileChip.isFocusableInTouchMode = true
        profileChip.setOnClickListener {
            startActivity(Intent(requireContext(), ProfilePickerActivity::class.java))
        }
        profileChip.setOnFocusChangeListener { view, hasFocus ->
            (view as? LinearLayout)?.setBackgroundResource(
                if (hasFocus) R.drawable.bg_spark_nav_focused else 0
            )
        }
        profileChip.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Only key-down events are handled; returning false for key-up and for other keys lets
            // default handling run. Right moves into the current tab's content, and Down moves to
            // the first rail tab.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    when (selectedTab) {
                        SparkTab.LIVE -> liveContainer.requestFocus()
                        SparkTab.SETTINGS -> settingsContainer.requestFocus()
                        SparkTab.SEARCH -> searchFragment?.requestFocusOnInput()
                        SparkTab.WATCH_PARTY -> watchPartyContainer.requestFocus()
                        else -> rowsRecycler.requestFocus()
                    }
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    focusTab(SparkTab.entries.first())
                    true
                }
                else -> false
            }
        }
    }

    /**
     * The callback is tied to the view lifecycle, so it is removed with the view.
     * confirmBackTileMs lives in this method's closure and starts at 0, so the first qualifying
     * press shows the hint unless the device booted less than 2 s ago.
     */
    private fun setupBackNavigation() {
        var confirmBackTileMs = 0L
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // On Search with focus inside the search area, Back first closes an active soft
                // keyboard and stops there.
                if (selectedTab == SparkTab.SEARCH && searchContainer.hasFocus()) {
                    val imm = ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
                    if (imm?.isActive == true) {
                        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
                        return
                    }
                }

                // Outside the content areas, a second Back within 2 s exits; otherwise focus returns to the profile chip
                if (!(rowsRecycler.hasFocus() || liveContainer.hasFocus() || settingsContainer.hasFocus() || searchContainer.hasFocus())) {
                    val now = SystemClock.elapsedRealtime()
                    // Example: presses 1.5 s apart give 1500 < 2000 and exit; presses 2.5 s apart
                    // show the hint again and restart the window.
                    if (now - confirmBackTileMs < 2000L) {
                        // The callback is disabled before re-dispatching, so the dispatcher passes
                        // the press to the next enabled callback or to the activity's default
                        // handling instead of back into this one.
                        isEnabled = false
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                        return
                    }
                    confirmBackTileMs = now
                    Toast.makeText(requireContext(), "Press Back again to exit", Toast.LENGTH_SHORT).show()
                    return
                }
                // Back from inside a content area only returns focus to the profile chip.
                profileChip.requestFocus()
            }
        })
    }

    /**
     * Rebuilds the rail from scratch with one inflated TextView per tab, in enum order.
     */
    private fun setupTabs() {
        topTabs.removeAllViews()

        SparkTab.entries.forEach { tab ->
            val v = layoutInflater.inflate(R.layout.item_spark_top_tab, topTabs, false) as TextView
            v.text = tab.label
            v.isFocusable = true
            v.isFocusableInTouchMode = true
            v.isClickable = true

            v.setOnClickListener {
                selectTab(tab, triggerExternal = true)
            }

            v.setOnFocusChangeListener { _, hasFocus ->
                focusedTab = if (hasFocus) tab else {
                    if (focusedTab == tab || focusedTab == null) null else focusedTab
                }
                renderRailChrome()
            }

            v.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Up from the first tab leaves the rail for the profile chip; Up from any
                        // other tab uses the default focus search.
                        if (tab == SparkTab.entries.first()) {
                            profileChip.requestFocus()
                            true
                        } else false
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Right selects the tab and moves focus into its content. Search differs:
                        // the first Right only selects it, and showSearchTab then posts focus to
                        // the input, while a Right when Search is already selected focuses the
                        // input directly.
                        when (tab) {
                            SparkTab.LIVE -> {
                                selectTab(tab, triggerExternal = true)
                                liveContainer.requestFocus()
                            }
                            SparkTab.SETTINGS -> {
                                selectTab(tab, triggerExternal = true)
                                settingsContainer.requestFocus()
                            }
                            SparkTab.SEARCH -> {
                                if (selectedTab == SparkTab.SEARCH) {
                                    searchFragment?.requestFocusOnInput()
                                } else {
                                    selectTab(tab, triggerExternal = false)
                                }
                            }
                            SparkTab.WATCH_PARTY -> {
                                selectTab(tab, triggerExternal = true)
                                watchPartyContainer.requestFocus()
                            }
                            else -> {
                                selectTab(tab, triggerExternal = true)
                                rowsRecycler.requestFocus()
                            }
                        }
                        true
                    }
                    // Center and Enter are consumed only for Search; for the other tabs, returning
                    // false leaves the event to default handling, which for a clickable view
                    // reaches the click listener and selectTab.
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        if (tab == SparkTab.SEARCH) {
                            selectTab(tab, triggerExternal = false)
                            true
                        } else false
                    }
                    else -> false
                }
            }

            topTabs.addView(v)
        }

        renderRailChrome()
        // Posted so the initial focus request runs after the new children are attached and laid
        // out.
        topTabs.post { focusTab(selectedTab) }
    }

    /**
     * Central tab switch: it records the new tab first so the helpers below read it, drops the
     * cached rows of the tab being left, hands live audio over, repaints the rail, then shows the
     * matching container. Only the row tabs (HOME, MOVIES, TV, MY_LIST) load rows, and reselecting
     * the same tab keeps its cache and reloads from it.
     */
    private fun selectTab(tab: SparkTab, triggerExternal: Boolean) {
        val previousTab = selectedTab
        selectedTab = tab
        if (previousTab != tab) rowCache.remove(previousTab)
        handleLiveTabAudioTransition(previousTab, tab)
        renderRailChrome()
        when (tab) {
            SparkTab.LIVE -> showLiveTab()
            SparkTab.SETTINGS -> showSettingsTab()
            SparkTab.SEARCH -> showSearchTab()
            SparkTab.WATCH_PARTY -> showWatchPartyTab()
            else -> {
                showBrowseTab()
                loadRowsForTab(tab)
            }
        }
    }

    /**
     * Three cases: the same tab resyncs audio; leaving LIVE cancels pending live focus, shuts the
     * preview down without the home mute and shows the mini player; entering LIVE hides the mini
     * player. A move between two non-live tabs changes nothing here.
     */
    private fun handleLiveTabAudioTransition(previousTab: SparkTab, nextTab: SparkTab) {
        if (previousTab == nextTab) {
            syncLiveAudioForSelectedTab()
            return
        }
        if (previousTab == SparkTab.LIVE && nextTab != SparkTab.LIVE) {
            liveTuneJob?.cancel()
            liveFragment?.shutdownPreview(muteForHome = false)
            attachMiniPlayer()
            return
        }
        if (nextTab == SparkTab.LIVE) {
            detachMiniPlayer()
        }
    }

    /**
     * Audio follows the selected tab and whether LivePlaybackManager still has a current URL; each
     * manager call is wrapped in runCatching, so a playback failure cannot abort a tab switch.
     */
    private fun syncLiveAudioForSelectedTab() {
        if (selectedTab == SparkTab.LIVE) {
            detachMiniPlayer()
            runCatching { LivePlaybackManager.unmuteForLive() }
            return
        }
        if (LivePlaybackManager.propCurrentUrl() != null) {
            runCatching { LivePlaybackManager.resumeAfterVod(requireContext()) }
            attachMiniPlayer()
        } else {
            runCatching { LivePlaybackManager.muteForHome() }
        }
    }

    /**
     * Returns the cached player view, or inflates the stub once. A ViewStub can be inflated only
     * once, so the runCatching absorbs the exception a second inflate throws, and after a failed
     * or non-PlayerView inflation later calls keep returning null.
     */
    private fun ensureMiniPlayerView(): PlayerView? {
        miniPlayerView?.let { return it }
        val stub = miniPlayerStub ?: return null
        val inflated = runCatching { stub.inflate() as? PlayerView }.getOrNull()
        if (inflated != null) miniPlayerView = inflated
        return inflated
    }

    /**
     * Shows the live player inline in the hero banner: it attaches the shared player to the view,
     * wires the stop button and banner keys, hides the hero artwork and text, and grows the
     * banner. It is not guarded by miniPlayerActive, so each call reattaches and replaces the
     * listeners.
     */
    private fun attachMiniPlayer() {
        val pv = ensureMiniPlayerView() ?: return
        runCatching { LivePlaybackManager.attachToPlayerView(pv) }
        // Playback controls are off; the view only reacts to clicks, which open the live tab.
        pv.useController = false
        pv.visibility = View.VISIBLE
        miniPlayerInfo?.visibility = View.VISIBLE
        miniPlayerHint?.visibility = View.VISIBLE
        // A blank saved channel name shows the label Live TV instead.
        miniPlayerChannel?.text = prefs.lastLiveName.ifBlank { "Live TV" }

        // STOP button
        miniPlayerStop?.setOnClickListener { stopMiniPlayer() }
        miniPlayerStop?.isFocusable = true
        miniPlayerStop?.isFocusableInTouchMode = true
        miniPlayerStop?.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                // Left from the stop button returns to the banner, and Right from the banner, set
                // below, comes back, forming a two-stop loop.
                KeyEvent.KEYCODE_DPAD_LEFT -> { heroBanner?.requestFocus(); true }
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> { stopMiniPlayer(); true }
                else -> false
            }
        }

        // Clicking on video or banner opens fullscreen live
        val openFullscreen = View.OnClickListener { selectTab(SparkTab.LIVE, triggerExternal = false) }
        pv.setOnClickListener(openFullscreen)
        heroBanner?.setOnClickListener(openFullscreen)

        // D-pad navigation on hero banner
        heroBanner?.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> { miniPlayerStop?.requestFocus(); true }
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> { selectTab(SparkTab.LIVE, triggerExternal = false); true }
                else -> false
            }
        }

        // Hide the hero backdrop, scrim, text block and section header
        heroBackdrop.visibility = View.GONE
        heroScrim?.visibility = View.GONE
        heroTextBlock?.visibility = View.GONE
        sectionHeader?.visibility = View.GONE
        // The margin goes to 0 while the mini player shows and back to 10 dp in detachMiniPlayer.
        animateBrowseMarginTop(0)

        miniPlayerActive = true
        // Expand banner from thin (148dp) to full height when mini player is active
        animateBannerHeight(270)
    }

    /**
     * Reverses attachMiniPlayer. It returns early if the view was never inflated or is not
     * attached, so calling it on every switch into LIVE costs little. Key listeners are removed
     * and the stop button stops being focusable, so D-pad focus cannot land on hidden controls.
     */
    private fun detachMiniPlayer() {
        val pv = miniPlayerView ?: return
        if (!miniPlayerActive) return
        runCatching { LivePlaybackManager.detachFromPlayerView(pv) }
        pv.visibility = View.GONE
        miniPlayerInfo?.visibility = View.GONE
        miniPlayerHint?.visibility = View.GONE
        // Restore hero banner visuals
        heroBackdrop.visibility = View.VISIBLE
        heroScrim?.visibility = View.VISIBLE
        heroTextBlock?.visibility = View.VISIBLE
        sectionHeader?.visibility = View.VISIBLE
        heroBanner?.setOnKeyListener(null)
        miniPlayerStop?.setOnKeyListener(null)
        miniPlayerStop?.isFocusable = false
        miniPlayerStop?.isFocusableInTouchMode = false
        animateBrowseMarginTop(10)
        miniPlayerActive = false
        // Restore banner to thin strip after mini player closes
        animateBannerHeight(148)
    }

    /** Animate the hero banner height to the target value in dp */
    private fun animateBannerHeight(targetDp: Int) {
        // The banner is taken to be the player view's parent, so nothing animates before the stub
        // has been inflated.
        val container = miniPlayerView?.parent as? View ?: return
        val density = container.resources.displayMetrics.density
        val targetPx = (targetDp * density).toInt()
        // A height that is not a positive pixel size, such as match_parent or wrap_content, is
        // treated as the thin 148 dp. Example at density 2.0: animateBannerHeight(270) runs from
        // 296 px to 540 px over 250 ms.
        val currentPx = if (container.layoutParams.height > 0) container.layoutParams.height
            else (148f * density).toInt()
        if (currentPx == targetPx) return
        ValueAnimator.ofInt(currentPx, targetPx).apply {
            duration = 250L
            interpolator = DecelerateInterpolator()
            // Each frame reassigns the layout params, which requests a new layout at the
            // interpolated height.
            addUpdateListener { anim ->
                val lp = container.layoutParams
                lp.height = anim.animatedValue as Int
                container.layoutParams = lp
            }
        }.start()
    }

    /** Animate browse content top margin to push content down/up when mini player opens/closes */
    private fun animateBrowseMarginTop(targetDp: Int) {
        // The view is looked up again instead of using the browseContent field; nothing happens
        // when the fragment has no view or the params carry no margins. Example at density 1.5: 10
        // dp gives 15 px.
        val browseContent = view?.findViewById<View>(R.id.sparkBrowseContent) ?: return
        val density = browseContent.resources.displayMetrics.density
        val targetPx = (targetDp * density).toInt()
        val lp = browseContent.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val currentPx = lp.topMargin
        if (currentPx == targetPx) return
        ValueAnimator.ofInt(currentPx, targetPx).apply {
            duration = 250L
            interpolator = DecelerateInterpolator()
            addUpdateListener { anim ->
                val lpUpdate = browseContent.layoutParams as? ViewGroup.MarginLayoutParams ?: return@addUpdateListener
                lpUpdate.topMargin = anim.animatedValue as Int
                browseContent.layoutParams = lpUpdate
            }
        }.start()
    }

    /**
     * Stops live playback from the home screen: the preview shuts down with the home mute, the
     * player is released and the mini player is detached. Only the field is cleared; the child
     * fragment stays registered under its tag, so ensureLiveFragment reuses it later. Focus then
     * returns to the selected rail tab.
     */
    private fun stopMiniPlayer() {
        liveTuneJob?.cancel()
        liveFragment?.shutdownPreview(muteForHome = true)
        liveFragment = null
        runCatching { LivePlaybackManager.release() }
        detachMiniPlayer()
        topTabs.post { focusTab(selectedTab) }
    }

    /**
     * Unlike the other show methods it neither cancels loadJob nor touches the loading and empty
     * views, since selectTab calls loadRowsForTab right after, which handles both.
     */
    private fun showBrowseTab() {
        browseContent.visibility = View.VISIBLE
        liveContainer.visibility = View.GONE
        settingsContainer.visibility = View.GONE
        searchContainer.visibility = View.GONE
        watchPartyContainer.visibility = View.GONE
    }

    private fun showWatchPartyTab() {
        // Each non-browse tab cancels any row load still running, hides the browse chrome and
        // shows only its own container; focus is posted so it is requested after the container has
        // become visible.
        loadJob?.cancel()
        loadingView.visibility = View.GONE
        emptyLabel.visibility = View.GONE
        browseContent.visibility = View.GONE
        liveContainer.visibility = View.GONE
        settingsContainer.visibility = View.GONE
        searchContainer.visibility = View.GONE
        watchPartyContainer.visibility = View.VISIBLE
        ensureWatchPartyFragment()
        watchPartyContainer.post { watchPartyContainer.requestFocus() }
    }

    /**
     * Reuses a child fragment found by tag, as when the fragment manager restores children after
     * recreation; otherwise it adds a new one and commits synchronously, so the fragment is in the
     * container before the caller continues. Allowing state loss keeps the commit from throwing
     * when state has already been saved.
     */
    private fun ensureWatchPartyFragment() {
        val existing = childFragmentManager.findFragmentByTag("spark_watchparty") as? WatchPartyFragment
        if (existing != null) {
            watchPartyFragment = existing
            return
        }
        val f = WatchPartyFragment()
        watchPartyFragment = f
        childFragmentManager.beginTransaction()
            .replace(R.id.sparkWatchPartyContainer, f, "spark_watchparty")
            .commitNowAllowingStateLoss()
    }

    private fun showLiveTab() {
        loadJob?.cancel()
        loadingView.visibility = View.GONE
        emptyLabel.visibility = View.GONE
        browseContent.visibility = View.GONE
        liveContainer.visibility = View.VISIBLE
        settingsContainer.visibility = View.GONE
        searchContainer.visibility = View.GONE
        watchPartyContainer.visibility = View.GONE
        ensureLiveFragment()
        liveTuneJob?.cancel()
        // Initial focus inside the live fragment is requested 400 ms later, only if LIVE is still
        // selected and the fragment still added; a newer call cancels the pending job first.
        liveTuneJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(400)
            if (selectedTab == SparkTab.LIVE && isAdded) {
                liveFragment?.requestInitialFocusFromHost()
            }
        }
    }

    private fun showSettingsTab() {
        loadJob?.cancel()
        loadingView.visibility = View.GONE
        emptyLabel.visibility = View.GONE
        browseContent.visibility = View.GONE
        liveContainer.visibility = View.GONE
        settingsContainer.visibility = View.VISIBLE
        searchContainer.visibility = View.GONE
        watchPartyContainer.visibility = View.GONE
        ensureSettingsFragment()
        settingsContainer.post { settingsContainer.requestFocus() }
    }

    private fun showSearchTab() {
        loadJob?.cancel()
        loadingView.visibility = View.GONE
        emptyLabel.visibility = View.GONE
        browseContent.visibility = View.GONE
        liveContainer.visibility = View.GONE
        settingsContainer.visibility = View.GONE
        searchContainer.visibility = View.VISIBLE
        watchPartyContainer.visibility = View.GONE
        ensureSearchFragment()
        // Posted so the input is focused after the container is shown and the search fragment's
        // view exists.
        searchContainer.post { searchFragment?.requestFocusOnInput() }
    }

    /**
     * Same find-by-tag-or-add pattern as ensureWatchPartyFragment, for the search container.
     */
    private fun ensureSearchFragment() {
        val existing = childFragmentManager.findFragmentByTag("spark_search") as? SparkSearchFragment
        if (existing != null) {
            searchFragment = existing
            return
        }
        val f = SparkSearchFragment()
        searchFragment = f
        childFragmentManager.beginTransaction()
            .replace(R.id.sparkSearchContainer, f, "spark_search")
            .commitNowAllowingStateLoss()
    }

    /**
     * Same find-by-tag-or-add pattern, for the live container; stopMiniPlayer and onResume depend
     * on this reuse by tag.
     */
    private fun ensureLiveFragment() {
        val existing = childFragmentManager.findFragmentByTag("spark_live") as? FireLiveFragment
        if (existing != null) {
            liveFragment = existing
            return
        }
        val f = FireLiveFragment()
        liveFragment = f
        childFragmentManager.beginTransaction()
            .replace(R.id.sparkLiveContainer, f, "spark_live")
            .commitNowAllowingStateLoss()
    }

    /**
     * Same find-by-tag-or-add pattern, for the settings container.
     */
    private fun ensureSettingsFragment() {
        val existing = childFragmentManager.findFragmentByTag("spark_settings") as? SparkSettingsFragment
        if (existing != null) {
            settingsFragment = existing
            return
        }
        val f = SparkSettingsFragment()
        settingsFragment = f
        childFragmentManager.beginTransaction()
            .replace(R.id.sparkSettingsContainer, f, "spark_settings")
            .commitNowAllowingStateLoss()
    }

    private fun renderRailChrome() {
        val active = selectedTab
        val focused = focusedTab
        // Labels depend only on (active, focused); skip the mutation pass when neither moved.
        if (active == railLastActive && focused == railLastFocused) return
        railLastActive = active
        railLastFocused = focused
        // The active style wins over the focused one, so a tab that is both gets the active
        // background at full opacity. Others get the focused background at 0.96 alpha when
        // focused, or no background at 0.82 alpha. The section label always names the active tab.
        sectionLabel.text = active.label
        val count = topTabs.childCount
        for (i in 0 until count) {
            // Children are paired with tabs by index, so a child that is not a TextView, or one
            // past the last tab, is skipped.
            val tv = topTabs.getChildAt(i) as? TextView ?: continue
            val tab = SparkTab.entries.getOrNull(i) ?: continue
            val isActive = tab == active
            val isFocused = tab == focused
            if (isActive) {
                tv.setTextColor(0xFFFFFFFF.toInt())
                tv.alpha = 1f
                tv.setBackgroundResource(R.drawable.bg_spark_nav_active)
            } else if (isFocused) {
                tv.setTextColor(0xFFFFFFFF.toInt())
                tv.alpha = 0.96f
                tv.setBackgroundResource(R.drawable.bg_spark_nav_focused)
            } else {
                tv.setTextColor(0xFFFFFFFF.toInt())
                tv.alpha = 0.82f
                tv.setBackgroundResource(0)
            }
        }
    }

    /**
     * Two paths. With rows in rowCache or in a repository cache, they are shown at once and a
     * background refresh may be scheduled; otherwise a spinner shows while a coroutine builds the
     * rows on the IO dispatcher and submits them on the main thread. Each call cancels the
     * previous load and any pending refresh.
     */
    private fun loadRowsForTab(tab: SparkTab) {
        val t0 = android.os.SystemClock.elapsedRealtime()
        loadJob?.cancel()
        deferredRefreshJob?.cancel()
        emptyLabel.visibility = View.GONE
        // The in-memory entry is tried first, then the repository caches; a non-empty result from
        // either is stored back into rowCache.
        val cached = rowCache[tab] ?: cachedRowsForTab(tab)
        val t1 = android.os.SystemClock.elapsedRealtime()
        if (cached.isNotEmpty()) {
            rowCache[tab] = cached
            submitAndPreload(cached)
            val t2 = android.os.SystemClock.elapsedRealtime()
            renderHero(cached.firstOrNull()?.items?.firstOrNull())
            loadingView.visibility = View.GONE
            if (!hasCompletedInitialBrowseLoad) hasCompletedInitialBrowseLoad = true
            android.util.Log.i("SPARK_PERF", "TAB_SWITCH tab=$tab cache=${t1-t0}ms submit=${t2-t1}ms total=${t2-t0}ms rows=${cached.size}")
            // Schedule a silent background refresh if the tab is stale
            val builtAt = tabBuiltAtMs[tab] ?: 0L
            // The first time a tab is shown from cache it is stamped now. HOME and MY_LIST have no
            // browse mode, so they always get a deferred refresh; MOVIES and TV get one only when
            // the session cache for their mode is not complete. Because the stamp comes first,
            // that refresh sees the tab as fresh and passes stale = false.
            if (builtAt == 0L) {
                tabBuiltAtMs[tab] = System.currentTimeMillis()
                // First build: refresh unless the session cache is already complete
                val mode = when (tab) {
                    SparkTab.MOVIES -> FireBrowseMode.MOVIES
                    SparkTab.TV -> FireBrowseMode.TV
                    else -> null
                }
                if (mode == null || !getProviderRepo().hasFullSessionCache(mode)) {
                    scheduleDeferredRefresh(tab)
                }
            } else if (System.currentTimeMillis() - builtAt > TAB_STALE_MS) {
                // Cache is stale — silently refresh in background, don't block UX
                scheduleDeferredRefresh(tab)
            }
            // A tab shown again within the hour, e.g. built 30 minutes ago (1,800,000 ms, not
            // above 3,600,000), schedules no refresh.
            return
        }
        // The spinner stays visible until the built rows arrive; the job runs in the view
        // lifecycle scope, so it is cancelled when the view is destroyed.
        loadingView.visibility = View.VISIBLE
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val rows = withContext(Dispatchers.IO) {
                // The rows come from a helper invoked on the IO dispatcher with this fragment and
                // the tab.
                InitialTabRowsLoad(this@SparkHomeFragment, tab)()
            }
            loadingView.visibility = View.GONE
            rowCache[tab] = rows
            // The build time is recorded, so the hour-based staleness check on later switches
            // counts from now.
            tabBuiltAtMs[tab] = System.currentTimeMillis()
            submitAndPreload(rows)
            val hero = rows.firstOrNull()?.items?.firstOrNull()
            renderHero(hero)
            // The message text is set either way but is visible only when no rows came back; My
            // List has its own wording.
            emptyLabel.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            emptyLabel.text = when (tab) {
                SparkTab.MY_LIST -> "Your library will appear here once you start saving favorites and watch later titles."
                else -> "Nothing to show yet."
            }
            if (rows.isNotEmpty()) hasCompletedInitialBrowseLoad = true
            // With no rows there is nothing to focus in the list, so focus returns to the tab on
            // the rail; otherwise the list takes focus only if nothing in the window holds it.
            if (rows.isEmpty()) {
                focusTab(tab)
            } else if (activity?.currentFocus == null) {
                rowsRecycler.post { rowsRecycler.requestFocus() }
            }
        }
    }

    /**
     * Synchronous lookup with no building: MOVIES and TV read their mode's session state, HOME
     * reads the dashboard cache, and MY_LIST reads the dashboard cache filtered to library rows.
     * Other tabs and missing caches give an empty list, which sends loadRowsForTab down its
     * loading path.
     */
    private fun cachedRowsForTab(tab: SparkTab): List<FireRowSection> = when (tab) {
        SparkTab.MOVIES -> getProviderRepo().getSessionHomeState(FireBrowseMode.MOVIES)?.rows.orEmpty()
        SparkTab.TV -> getProviderRepo().getSessionHomeState(FireBrowseMode.TV)?.rows.orEmpty()
        SparkTab.HOME -> getProviderRepo().getHomeDashboardCache()?.rows.orEmpty()
        SparkTab.MY_LIST -> filterMyListRows(getProviderRepo().getHomeDashboardCache()?.rows.orEmpty())
        else -> emptyList()
    }

    /**
     * Every repository call is wrapped in runCatching, so a failure gives null and falls back to
     * an earlier result or an empty list. UI updates are wrapped in withContext(Dispatchers.Main),
     * so this can run on a background dispatcher while still showing interim rows.
     * allowForceRefresh only affects MOVIES and TV; HOME and MY_LIST ignore it.
     */
    internal suspend fun buildRowsForTab(tab: SparkTab, allowForceRefresh: Boolean): List<FireRowSection> {
        return when (tab) {
            SparkTab.HOME -> {
                val dashboard = runCatching {
                    // HOME prefers the dashboard cache and builds the dashboard only when no cache
                    // exists.
                    getProviderRepo().getHomeDashboardCache() ?: getProviderRepo().buildHomeDashboardState()
                }.getOrNull()
                dashboard?.rows.orEmpty()
            }
            SparkTab.MOVIES -> {
                val quickState = runCatching {
                    getProviderRepo().loadCachedHomeState(FireBrowseMode.MOVIES)
                }.getOrNull()
                // Cached branch: without allowForceRefresh the cached rows are final. With it, a
                // forced build replaces them only when it returns rows; a build that fails or
                // comes back empty leaves the cached rows as the result.
                if (quickState != null && quickState.rows.isNotEmpty()) {
                    // Show the cached rows right away, then optionally refresh them.
                    withContext(Dispatchers.Main) {
                        rowCache[SparkTab.MOVIES] = quickState.rows
                        submitAndPreload(quickState.rows)
                        loadingView.visibility = View.GONE
                        renderHero(quickState.rows.firstOrNull()?.items?.firstOrNull())
                    }
                    if (!allowForceRefresh) return quickState.rows
                    val fresh = runCatching {
                        getProviderRepo().buildHomeState(FireBrowseMode.MOVIES, true)
                    }.getOrNull()
                    return fresh?.rows?.takeIf { it.isNotEmpty() } ?: quickState.rows
                }
                // No cached rows: show the dashboard while the full state is built.
                val dashboard = runCatching {
                    getProviderRepo().buildHomeDashboardState()
                }.getOrNull()
                // Interim dashboard rows are shown only when non-empty, and they become the result
                // if the full build fails or is empty.
                if (dashboard != null && dashboard.rows.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        rowCache[SparkTab.MOVIES] = dashboard.rows
                        submitAndPreload(dashboard.rows)
                        loadingView.visibility = View.GONE
                        renderHero(dashboard.rows.firstOrNull()?.items?.firstOrNull())
                    }
                }
                // Here the flag is passed through as given, whereas the cached branch above always
                // forces when it is allowed.
                val refreshed = runCatching {
                    getProviderRepo().buildHomeState(FireBrowseMode.MOVIES, allowForceRefresh)
                }.getOrNull()
                refreshed?.rows?.takeIf { it.isNotEmpty() } ?: dashboard?.rows.orEmpty()
            }
            // Same flow as MOVIES, using the TV browse mode and the TV cache slot.
            SparkTab.TV -> {
                val quickState = runCatching {
                    getProviderRepo().loadCachedHomeState(FireBrowseMode.TV)
                }.getOrNull()
                if (quickState != null && quickState.rows.isNotEmpty()) {
                    // Show the cached rows right away, then optionally refresh them.
                    withContext(Dispatchers.Main) {
                        rowCache[SparkTab.TV] = quickState.rows
                        submitAndPreload(quickState.rows)
                        loadingView.visibility = View.GONE
                        renderHero(quickState.rows.firstOrNull()?.items?.firstOrNull())
                    }
                    if (!allowForceRefresh) return quickState.rows
                    val fresh = runCatching {
                        getProviderRepo().buildHomeState(FireBrowseMode.TV, true)
                    }.getOrNull()
                    return fresh?.rows?.takeIf { it.isNotEmpty() } ?: quickState.rows
                }
                // No cached rows: show the dashboard while the full state is built.
                val dashboard = runCatching {
                    getProviderRepo().buildHomeDashboardState()
                }.getOrNull()
                if (dashboard != null && dashboard.rows.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        rowCache[SparkTab.TV] = dashboard.rows
                        submitAndPreload(dashboard.rows)
                        loadingView.visibility = View.GONE
                        renderHero(dashboard.rows.firstOrNull()?.items?.firstOrNull())
                    }
                }
                val refreshed = runCatching {
                    getProviderRepo().buildHomeState(FireBrowseMode.TV, allowForceRefresh)
                }.getOrNull()
                refreshed?.rows?.takeIf { it.isNotEmpty() } ?: dashboard?.rows.orEmpty()
            }
            // MY_LIST always builds the dashboard state instead of reading its cache, then keeps
            // only the library rows.
            SparkTab.MY_LIST -> {
                val dashboard = runCatching {
                    getProviderRepo().buildHomeDashboardState()
                }.getOrNull()
                filterMyListRows(dashboard?.rows.orEmpty())
            }
            else -> emptyList()
        }
    }

    /**
     * Keeps, in their original order, the sections whose title contains any of five keywords,
     * ignoring case. Example: Continue Watching and My Favorites pass, Trending Now does not.
     */
    private fun filterMyListRows(sections: List<FireRowSection>): List<FireRowSection> {
        return sections.filter {
            val t = it.title
            t.contains("Continue", ignoreCase = true) || t.contains("Followed", ignoreCase = true) ||
                t.contains("Favorite", ignoreCase = true) || t.contains("Classic", ignoreCase = true) ||
                t.contains("Watch Later", ignoreCase = true)
        }
    }

    /**
     * Schedules a silent rebuild of the tab's rows after 800 ms, replacing any pending refresh.
     * Nothing is scheduled before the first non-empty browse load, or for Search, Settings and
     * Live. The new rows are applied only if non-empty and the tab is still selected when the
     * build finishes.
     */
    private fun scheduleDeferredRefresh(tab: SparkTab) {
        if (!hasCompletedInitialBrowseLoad) return
        if (tab == SparkTab.SEARCH || tab == SparkTab.SETTINGS || tab == SparkTab.LIVE) return

        deferredRefreshJob?.cancel()
        deferredRefreshJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(800)
            // Checked again after the delay, since the user may have switched tabs or the fragment
            // may have been detached.
            if (!isAdded || selectedTab != tab) return@launch
            // A tab that was never built has no entry and counts from 0, so it is always stale.
            // Otherwise, built 61 minutes ago gives 3660000 > 3600000 (TAB_STALE_MS), so it is stale.
            val stale = System.currentTimeMillis() - (tabBuiltAtMs[tab] ?: 0L) > TAB_STALE_MS
            val buildStart = SystemClock.elapsedRealtime()
            // The stale flag is handed to the refresh helper and logged as network.
            val rows = withContext(Dispatchers.IO) { DeferredTabRowsRefresh(this@SparkHomeFragment, tab, stale)() }
            val buildEnd = SystemClock.elapsedRealtime()
            if (rows.isNotEmpty() && selectedTab == tab) {
                // Whether focus was inside the rows is read before submitting, because new rows
                // may rebind the focused views; focus is restored only in that case.
                val focusWasInsideRows = currentFocusIsWithinRows()
                rowCache[tab] = rows
                tabBuiltAtMs[tab] = System.currentTimeMillis()
                submitAndPreload(rows)
                val submitEnd = SystemClock.elapsedRealtime()
                renderHero(rows.firstOrNull()?.items?.firstOrNull())
                Log.i("SPARK_PERF", "DEFERRED_REFRESH tab=$tab build=${buildEnd - buildStart}ms submit=${submitEnd - buildEnd}ms rows=${rows.size} network=$stale")
                if (focusWasInsideRows) restoreBrowseFocus()
            }
        }
    }

    /**
     * Relies on rail children being in enum order; an index at or past the child count, as before
     * the rail is built, does nothing.
     */
    private fun focusTab(tab: SparkTab) {
        val index = SparkTab.entries.indexOf(tab)
        if (index >= 0 && index < topTabs.childCount) {
            topTabs.getChildAt(index)?.requestFocus()
        }
    }

    /**
     * Marks the selected tab as focused before repainting, so its style is right even before its
     * focus callback runs, then moves focus onto it.
     */
    internal fun requestSelectedRailFocus() {
        focusedTab = selectedTab
        renderRailChrome()
        focusTab(selectedTab)
    }

    /**
     * Returns D-pad focus to the last focused tile. Calls within 180 ms of the last accepted one
     * are dropped, and the work runs 120 ms later, returning early if the tab changed since the
     * position was recorded. Only a row currently laid out can be found, so a row scrolled off
     * screen gets no focus.
     */
    private fun restoreBrowseFocus() {
        val now = SystemClock.elapsedRealtime()
        // Ignore restore requests that arrive in quick succession
        if (now - lastBrowseFocusRestoreAtMs < 180) return
        lastBrowseFocusRestoreAtMs = now

        view?.postDelayed({
            if (!isAdded || selectedTab != lastFocusedBrowseTab) return@postDelayed

            val savedRow = rowsRecycler.layoutManager?.findViewByPosition(lastFocusedRowIndex)
            val savedRowRecycler = savedRow?.findViewById<RecyclerView>(R.id.sparkRowRecycler)
            if (savedRowRecycler != null) {
                val itemCount = savedRowRecycler.adapter?.itemCount ?: 0
                if (itemCount > 0) {
                    val savedColumn = lastFocusedColumnIndexByRow[lastFocusedRowIndex] ?: 0
                    // The saved column is clamped to the row's size: column 15 in a row of 8 items
                    // becomes 7, and a row with no saved column uses 0.
                    val targetColumn = savedColumn.coerceIn(0, itemCount - 1)
                    savedRowRecycler.scrollToPosition(targetColumn)
                    // Focus is requested in a posted task, after scrollToPosition has had a chance
                    // to lay the target tile out.
                    savedRowRecycler.post {
                        savedRowRecycler.layoutManager?.findViewByPosition(targetColumn)?.requestFocus()
                    }
                }
            }
        }, 120)
    }

    /**
     * Warms the search index off the main thread: a fresh cache is used as is; otherwise any
     * existing cache is loaded and the index is rebuilt from cached sources. Provider caches are
     * prewarmed in both cases, and any exception is swallowed by runCatching.
     */
    private fun prewarmSearchIndex() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                val store = TvSearchIndexStore(requireContext())
                if (!store.loadCacheIfFresh()) {
                    store.loadCacheIfPresent()
                    store.rebuildFromCachedSources(true)
                }
                store.prewarmProviderCaches(getPrefs())
            }
        }
    }

    /**
     * Runs 1.8 s after being called and only if the fragment is still added; with no view nothing
     * is posted.
     */
    private fun scheduleDeferredPrewarm() {
        view?.postDelayed({
            if (isAdded) prewarmSearchIndex()
        }, 1800)
    }

    /**
     * Maps the stored startup tab, ignoring case; e.g. TV gives the TV tab, and any unrecognized
     * value, settings included, falls back to HOME.
     */
    private fun startupTabFromPrefs(): SparkTab {
        return when (getPrefs().sparkStartupTab.lowercase()) {
            "live" -> SparkTab.LIVE
            "tv" -> SparkTab.TV
            "movies" -> SparkTab.MOVIES
            "my_list" -> SparkTab.MY_LIST
            else -> SparkTab.HOME
        }
    }

    /**
     * Walks up the parent chain and counts the view itself as a match; the walk ends when a parent
     * is not a View, such as at the window root.
     */
    private fun View?.isDescendantOf(ancestor: View): Boolean {
        var current = this
        while (current != null) {
            if (current === ancestor) return true
            current = current.parent as? View
        }
        return false
    }

    private fun currentFocusIsWithinRows(): Boolean {
        val focused = activity?.currentFocus ?: return false
        return focused.isDescendantOf(rowsRecycler)
    }

    /**
     * With nothing focused, restoring is allowed; otherwise only when focus sits on the rail or on
     * the profile chip.
     */
    private fun shouldRestoreBrowseFocusOnResume(): Boolean {
        val focused = activity?.currentFocus ?: return true
        return focused.isDescendantOf(topTabs) || focused == profileChip
    }

    // Warm the image cache for the tiles of the first rows
    private fun preloadRowImages(rows: List<FireRowSection>) {
        val ctx: Context = context ?: return
        val loader = Coil.imageLoader(ctx)
        // At most 3 rows × 12 tiles = 36 requests per call; each uses the tile image or, if blank,
        // the backdrop, decoded at about 200×300 with inexact precision and with both memory and
        // disk caches on.
        for (section in rows.take(3)) {
            for (item in section.items.take(12)) {
                val url = item.imageUrl.ifBlank { item.backdropUrl }.trim()
                if (url.isNotBlank()) {
                    loader.enqueue(
                        ImageRequest.Builder(ctx)
                            .data(url)
                            .memoryCachePolicy(CachePolicy.ENABLED)
                            .diskCachePolicy(CachePolicy.ENABLED)
                            .size(200, 300)
                            .precision(Precision.INEXACT)
                            .allowHardware(true)
                            .build()
                    )
                }
            }
        }
    }

    private fun submitAndPreload(rows: List<FireRowSection>) {
        // Images are queued before the adapter gets the rows, so the loader already holds requests
        // for the first tiles when they bind.
        preloadRowImages(rows)
        rowsAdapter.submitRows(rows)
    }

    /**
     * Fills the hero from an item, or shows a placeholder for null. A logo is used when its URL
     * starts with http in any case, which covers https, else the cleaned title; a logo load error
     * swaps back to the title. Enrichment starts only when the item id differs from the last hero,
     * so resubmitting rows with the same first item does not restart it.
     */
    internal fun renderHero(item: FireContentItem?) {
        // The logo is looked up lazily and cleared in onDestroyView, so each view tree gets its
        // own reference.
        if (heroLogo == null) {
            heroLogo = view?.findViewById(R.id.sparkHeroLogo)
        }

        // ── Placeholder state ───────────────────────────────────────────
        if (item == null) {
            heroLogo?.visibility = View.GONE
            heroBackdrop.setImageResource(R.drawable.tile_background)
            heroTitle.visibility = View.VISIBLE
            heroTitle.text = "HudsonTV"
            heroMeta.text = ""
            heroOverview.text = "Fetching your library from the provider… Your movies, shows, and channels will appear shortly."
            return
        }

        // ── Backdrop ────────────────────────────────────────────────────
        val backdropUrl = item.backdropUrl.ifBlank { item.imageUrl }
        // The backdrop falls back to the tile image; if both are blank the default tile drawable
        // is shown.
        if (backdropUrl.isNotBlank()) {
            heroBackdrop.load(backdropUrl) {
                crossfade(true)
                error(R.drawable.tile_background)
                fallback(R.drawable.tile_background)
            }
        } else {
            heroBackdrop.setImageResource(R.drawable.tile_background)
        }

        // ── Title / Logo ────────────────────────────────────────────────
        val logoUrl = item.logoUrl.trim()
        val hasLogo = logoUrl.startsWith("http", ignoreCase = true)
        val logoView = heroLogo
        if (hasLogo && logoView != null) {
            logoView.visibility = View.VISIBLE
            heroTitle.visibility = View.GONE
            logoView.load(logoUrl) {
                crossfade(true)
                error(R.drawable.tile_background)
                listener(
                    onError = { _, _ ->
                        heroLogo!!.visibility = View.GONE
                        heroTitle.visibility = View.VISIBLE
                        heroTitle.text = cleanHeroTitle(item.title)
                    }
                )
            }
        } else {
            heroLogo?.visibility = View.GONE
            heroTitle.visibility = View.VISIBLE
            heroTitle.text = cleanHeroTitle(item.title)
        }

        // ── Metadata line ───────────────────────────────────────────────
        applyHeroMeta(item)

        // ── TMDB enrichment: only for NEW items, with a small pause ────────
        val itemId = item.id
        if (itemId != lastHeroItemId) {
            lastHeroItemId = itemId
            heroEnrichJob?.cancel()

            // Quick check: does this item already have TMDB-quality data?
            val hasGoodOverview = item.overview.trim().length > 20
            val hasGoodMeta = item.year.isNotBlank() && item.rating.isNotBlank()
            val needsEnrichment = !hasGoodOverview || !hasGoodMeta

            if (needsEnrichment) {
                val token = prefs.tmdbReadToken.trim()
                // Without a read token no job starts, and the hero keeps the item's own data.
                if (token.isNotBlank()) {
                    heroEnrichJob = viewLifecycleOwner.lifecycleScope.launch {
                        // Brief pause before enriching
                        delay(300)
                        // After the pause the item must still be the hero and the fragment still
                        // added; a newer hero would also have cancelled this job.
                        if (lastHeroItemId != itemId || !isAdded) return@launch

                        val enriched = withContext(Dispatchers.IO) {
                            HeroItemTmdbEnricher(token, this@SparkHomeFragment, item)()
                        } ?: return@launch

                        // Checked again after the background call, since the hero may have changed
                        // while it ran; a null result already ended the job above.
                        if (lastHeroItemId == itemId && isAdded) {
                            // Update backdrop only if it actually changed
                            val newBackdrop = enriched.backdropUrl.ifBlank { enriched.imageUrl }
                            if (newBackdrop.isNotBlank() && newBackdrop != backdropUrl) {
                                heroBackdrop.load(newBackdrop) { crossfade(true) }
                            }
                            applyHeroMeta(enriched)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the type label plus year, rating and runtime-or-seasons, skipping blank parts.
     * Example: a movie with year 1995, rating 8.2 and runtime 2h 50m shows Movie  •  1995  •  ★
     * 8.2  •  2h 50m. The overview is cut to its first 250 characters.
     */
    private fun applyHeroMeta(item: FireContentItem) {
        val metaParts = mutableListOf<String>()
        metaParts.add(
            when (item.type) {
                FireContentType.MOVIE -> "Movie"
                FireContentType.SERIES -> "TV Show"
                FireContentType.LIVE -> "Channel"
            }
        )
        if (item.year.isNotBlank()) metaParts.add(item.year)
        if (item.rating.isNotBlank()) metaParts.add("★ ${item.rating}")
        if (item.runtimeOrSeasons.isNotBlank()) metaParts.add(item.runtimeOrSeasons)

        heroMeta.text = metaParts.joinToString("  •  ")

        // Prefer the enriched overview, falling back to the source overview
        val bestOverview = item.overview.trim().ifBlank { item.sourceOverview.trim() }
        heroOverview.text = if (bestOverview.isNotBlank()) {
            bestOverview.take(250)
        } else {
            ""
        }
    }

    /**
     * Applies the cleanups in a fixed order and returns the trimmed raw title if they leave
     * nothing. Example: EN+ - Heat (1995) [4K] loses the EN+ - prefix, then the (1995) year, then
     * the [4K] tag, giving Heat. The prefix pattern needs a run of capitals or digits followed by
     * a dash, colon or bar, so a plain title like Heat is left alone on later passes.
     */
    internal fun cleanHeroTitle(raw: String): String {
        var clean = raw.trim()
        // Strip leading provider numbers: "3048. The Shawshank Redemption"
        clean = clean.replace(Regex("""^\d{1,4}\.\s+"""), "")
        // Strip provider prefixes like "EN+ -", "FR -", "US-"
        repeat(3) {
            // Each pass removes one leading prefix, so up to three stacked prefixes go; e.g. US -
            // FR: Title needs two passes to become Title.
            clean = clean.replace(Regex("""^[A-Z0-9]{1,10}[+\-]*\s*[-–—:|]+\s*"""), "")
        }
        // Years 1900 to 2099 in parentheses are removed together with the space before them.
        clean = clean.replace(Regex("""\s*\((19|20)\d{2}\)"""), "")
        // Strip language/country tags like "(FR)", "(EN)"
        clean = clean.replace(Regex("""\s*\([A-Z]{2,3}\)"""), "")
        // Bracketed text is matched non-greedily, so each bracket pair is removed separately,
        // along with the space before it.
        clean = clean.replace(Regex("""\s*\[.*?\]"""), "")
        // Runs of whitespace left by the removals collapse to a single space.
        clean = clean.replace(Regex("""\s{2,}"""), " ").trim()
        return clean.ifBlank { raw.trim() }
    }

    /**
     * Live items switch to the live tab instead of opening a page; every other type opens details
     * through the playback controller. Nothing happens once the fragment is detached.
     */
    internal fun openItem(item: FireContentItem) {
        if (!isAdded) return
        when (item.type) {
            FireContentType.LIVE -> selectTab(SparkTab.LIVE, triggerExternal = false)
            else -> playbackController.openDetails(requireActivity(), item)
        }
    }
}
