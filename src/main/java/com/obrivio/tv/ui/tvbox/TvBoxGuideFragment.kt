/*
 * Runs the TvBox home's guide: a category rail, a channel list and a time-aligned programme grid
 * that scroll together, a live preview player, a mini-menu search over channels and EPG, and On
 * Demand shelves swapped in by mode. loadData hands each catalogue to show, which filters it,
 * builds the rail, keeps the selected category by id and calls showCategory. showCategory submits
 * the channels to channelAdapter and redraws the grid, and ProgramRowAdapter takes its row count
 * and channels from channelAdapter.items, so the two lists stay index-aligned. The context menus
 * share menuChannel, menuProgram, menuVod and menuAnchor, which the hide methods clear, and onBack
 * closes overlays in a fixed order before leaving On Demand or the search drawer.
 */
package com.obrivio.tv.ui.tvbox

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.catchup.CatchupBookmarkStore
import com.obrivio.tv.catchup.CatchupSavedActivity
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ContentIdNormalizer
import com.obrivio.tv.data.FreePreviewCatalog
import com.obrivio.tv.data.GuideCacheEntry
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.LiveFavoritesCache
import com.obrivio.tv.data.LocalStationsManager
import com.obrivio.tv.data.MiniMenuSearch
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.data.cleanChannelName
import com.obrivio.tv.databinding.FragmentTvboxGuideBinding
import com.obrivio.tv.guide.GuideProgramRowView
import com.obrivio.tv.guide.TvGuideEpgManager
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.DVR.DvrMeta
import com.obrivio.tv.ui.DVR.DvrRecorder
import com.obrivio.tv.ui.HudsonBrand
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.ReminderManager
import com.obrivio.tv.ui.TrailerModeActivity
import com.obrivio.tv.ui.liveFiltered
import com.obrivio.tv.ui.manualepg.LocalStationFinder
import com.obrivio.tv.ui.manualepg.SportsActivity
import com.obrivio.tv.ui.share.ShareSheetActivity
import com.obrivio.tv.ui.showNotificationInbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The TvBox guide: a category rail over the live channels of the selected category (with the
 * programme airing now) and their programme grid, the live preview, and the mini-menu search.
 */
class TvBoxGuideFragment : Fragment() {

    /**
     * LIVE shows the channel rail and grid. MOVIES and SERIES both show the shelves, and
     * switchMode picks the movie or series caches by this value.
     */
    enum class GuideMode { LIVE, MOVIES, SERIES }

    /**
     * One rail entry. count is the number of channels in the category, as counted by
     * buildCategoryRailModel, and is shown beside the category name.
     */
    data class CategoryItem(val id: String, val name: String, val count: Int)

    /** One VOD shelf: a category's titles. */
    data class GenreRow(
        val name: String,
        val items: List<VodItem>,
        val isSeries: Boolean,
        val secondaryProviderBadge: Boolean = false,
    )

    /**
     * Set only between onCreateView and onDestroyView. The binding getter throws outside that
     * window, so coroutine code checks isAdded or reads _binding directly.
     */
    private var _binding: FragmentTvboxGuideBinding? = null
    private val binding get() = _binding!!

    /**
     * The live-filtered channels from the last show. hideChannel also removes entries from it
     * locally.
     */
    internal var allChannels: List<XtreamChannel> = emptyList()
    /**
     * Read by the VOD search watcher and by switchMode's coroutine, which drops its result when
     * the mode changed during a load.
     */
    internal var currentMode = GuideMode.LIVE
    /**
     * With the post-increment in loadData, only the first load that finds no channels (0 < 1)
     * schedules a heal. Every later one sees 1 or more.
     */
    internal var channelHealAttempts = 0
    internal var categories: List<CategoryItem> = emptyList()
    /**
     * Index into categories. show restores it by id after a reload, and moveCategory wraps it
     * around both ends.
     */
    internal var selectedCategory = 0
    /**
     * The list and categories that filterAndShowVod draws from. switchMode fills them from the
     * per-mode caches below or from the disk cache.
     */
    internal var allVodItems: List<VodItem> = emptyList()
    internal var allVodCategories: List<XtreamCategory> = emptyList()
    internal var cachedMovieItems: List<VodItem> = emptyList()
    internal var cachedMovieCategories: List<XtreamCategory> = emptyList()
    internal var cachedSeriesItems: List<VodItem> = emptyList()
    internal var cachedSeriesCategories: List<XtreamCategory> = emptyList()
    /**
     * Resolved through requireContext on every read, so it throws once the fragment is detached.
     */
    internal val prefs get() = AppPreferences.get(requireContext())
    /**
     * A long press on a shelf title opens the title's options, anchored to the pressed view.
     */
    private val shelfAdapter = VodShelfAdapter { item, isSeries, v -> showVodMenu(item, isSeries, v) }
    /**
     * OK tunes the channel and a long press opens its options menu.
     */
    private val channelAdapter = ChannelAdapter({ ch -> tune(ch) }, { ch -> showChannelMenu(ch) })
    /** The channel whose options are open. */
    private var menuChannel: XtreamChannel? = null
    /** The programme, or the On Demand title (and whether it is a series), whose options are open; the row they came from. */
    private var menuProgram: Pair<XtreamChannel, TvGuideEpgManager.GuideProgram>? = null
    /**
     * The Boolean is isSeries, which decides between the movie and series lists and the share
     * type.
     */
    private var menuVod: Pair<VodItem, Boolean>? = null
    /**
     * The view that gets focus back when hideMenu closes a programme or title menu.
     */
    private var menuAnchor: View? = null
    /** The channel rows' padding above and below (Settings' guide row size). */
    private var channelRowPadDp = 8
    /**
     * The drawer is closed before tuning, so the search overlays are gone when playback changes.
     */
    private val searchAdapter = SearchResultAdapter { ch -> closeSearch(); tune(ch) }
    /**
     * A tap tunes the result's channel. A long press opens the programme menu only when the result
     * carries a programme, because program is nullable.
     */
    private val epgResultAdapter = EpgResultAdapter({ r -> closeSearch(); tune(r.channel) }, { r, v -> r.program?.let { showProgramMenu(r.channel, it, v) } })
    /**
     * Rail rows select by id, so a click still works after the rail has been rebuilt in another
     * order.
     */
    private val categoryAdapter = com.obrivio.tv.ui.CategoryAdapter({ c -> selectCategory(c.id) })
    private val programAdapter = ProgramRowAdapter()
    /** The grid's window starts here (an hour before the half hour, so programmes just ended are in view). */
    private var guideStartMs = 0L
    /**
     * Guards the two-way scroll sync against re-entry. See onScrolled.
     */
    private var scrollSyncing = false
    /** The mini-menu search in flight. */
    private var searchJob: Job? = null

    // Live info panel: TMDB art, synopsis and credits a programme title has been given (blank when
    // nothing was found), and the channel the panel shows.
    internal val epgArtByTitle = java.util.concurrent.ConcurrentHashMap<String, String>()
    /**
     * Keys are lower-cased programme titles. A blank value records a lookup that found nothing, so
     * containsKey stops it being fetched again. They are read on the main thread while the lookups
     * started in showLiveInfo run on Dispatchers.IO.
     */
    internal val epgDescByTitle = java.util.concurrent.ConcurrentHashMap<String, String>()
    internal val epgCreditsByTitle = java.util.concurrent.ConcurrentHashMap<String, String>()
    /**
     * applyLiveSynopsis and applyLiveCredits compare against this, so a late answer for a channel
     * left behind is dropped.
     */
    internal var liveInfoChannelId = ""
    /**
     * Both return null after onDestroyView, so callers running late get nothing instead of an
     * exception.
     */
    internal val infoArtScrim: View? get() = _binding?.tvboxGuideInfoScrim
    internal val infoArtFeather: View? get() = _binding?.tvboxGuideProgramFeather

    // VOD: the credits request in flight for the playing title, the secondary providers' catalogue
    // (TRex) and the ids that only secondary providers serve.
    internal var vodNowCreditsSeq = 0L
    internal var vodSelectedProviderId = "primary-xtream"
    internal var vodTrexMovies: List<VodItem> = emptyList()
    internal var vodTrexSeries: List<VodItem> = emptyList()
    internal var vodTrexMovieCats: List<XtreamCategory> = emptyList()
    internal var vodTrexSeriesCats: List<XtreamCategory> = emptyList()
    internal var vodTrexReady = false
    internal var vodTrexBuilding = false
    internal var vodSecondaryIdSet: HashSet<String> = HashSet()
    internal var vodIndexReady = false
    internal var vodIndexBuilding = false

    /**
     * The root is inflated without attaching to the container, and the fragment manager adds it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentTvboxGuideBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Every list gets a vertical LinearLayoutManager. The channel list and programme grid also
        // depend on equal row heights, which the programme rows' bind sets, for the scroll sync to
        // keep them level.
        binding.tvboxGuideChannels.layoutManager = LinearLayoutManager(requireContext())
        binding.tvboxGuideChannels.adapter = channelAdapter
        binding.miniMenuSearchResults.layoutManager = LinearLayoutManager(requireContext())
        binding.miniMenuSearchResults.adapter = searchAdapter
        binding.tvboxEpgResultsList.layoutManager = LinearLayoutManager(requireContext())
        binding.tvboxEpgResultsList.adapter = epgResultAdapter
        binding.tvboxVodShelf.layoutManager = LinearLayoutManager(requireContext())
        binding.tvboxVodShelf.adapter = shelfAdapter
        binding.tvboxGuideCategories.layoutManager = LinearLayoutManager(requireContext())
        binding.tvboxGuideCategories.adapter = categoryAdapter
        // The shared category rows aren't focusable of themselves; on this home the remote has to reach them.
        binding.tvboxGuideCategories.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            // Runs for each row as it attaches, so rows created or recycled later also become
            // reachable by the remote.
            override fun onChildViewAttachedToWindow(view: View) { view.isFocusable = true }
            override fun onChildViewDetachedFromWindow(view: View) {}
        })
        binding.tvboxGuideProgramGrid.layoutManager = LinearLayoutManager(requireContext())
        binding.tvboxGuideProgramGrid.adapter = programAdapter
        // Each programme row stays beside its channel's row.
        val scrollSync = object : RecyclerView.OnScrollListener() {
            // A scroll of one list is replayed by dy on the other. That replay fires onScrolled on
            // the other list, which returns at the guard. For example, the channels scroll 40 px,
            // the grid scrolls 40 px, and the grid's callback sees scrollSyncing as true and
            // stops.
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (scrollSyncing) return
                scrollSyncing = true
                (if (rv === binding.tvboxGuideChannels) binding.tvboxGuideProgramGrid else binding.tvboxGuideChannels).scrollBy(0, dy)
                scrollSyncing = false
            }
        }
        binding.tvboxGuideChannels.addOnScrollListener(scrollSync)
        binding.tvboxGuideProgramGrid.addOnScrollListener(scrollSync)
        // 2 dp a minute turned into pixels. At density 2 that is 4 px a minute, so a half hour
        // spans 120 px.
        binding.tvboxTimeHeader.pxPerMin = PX_PER_MIN * resources.displayMetrics.density
        binding.tvboxSidebarMovies.setOnClickListener { switchMode(GuideMode.MOVIES) }
        binding.tvboxSidebarSeries.setOnClickListener { switchMode(GuideMode.SERIES) }
        binding.tvboxSidebarFavs.setOnClickListener { showFavorites() }
        // The button's own text becomes the shelf label prefix, with the profile's movie and
        // series watch-later ids as the filters.
        binding.tvboxSidebarWatchLater.setOnClickListener { showVodList(binding.tvboxSidebarWatchLater.text, prefs.movieWatchLaterIds, prefs.seriesWatchLaterIds) }
        binding.tvboxSidebarClassics.setOnClickListener { showVodList(binding.tvboxSidebarClassics.text, prefs.movieClassicIds, prefs.seriesClassicIds) }
        binding.tvboxSidebarSports.setOnClickListener { startActivity(Intent(requireContext(), SportsActivity::class.java)) }
        binding.tvboxSidebarLocal.setOnClickListener { showLocal() }
        binding.tvboxSidebarTrailerMode.setOnClickListener { startActivity(Intent(requireContext(), TrailerModeActivity::class.java)) }
        binding.tvboxNavNotif.setOnClickListener { (requireActivity() as AppCompatActivity).showNotificationInbox() }
        binding.miniMenuBtnNotifications.setOnClickListener { (requireActivity() as AppCompatActivity).showNotificationInbox() }
        binding.miniMenuBtnSaved.setOnClickListener { startActivity(Intent(requireContext(), CatchupSavedActivity::class.java)) }
        // Flips the stored side first, then re-lays out, so the preview moves at once.
        binding.tvboxNavSwapPip.setOnClickListener { prefs.tvboxPipOnRight = !prefs.tvboxPipOnRight; applyGuideLayout() }
        binding.tvboxNavOnDemand.setOnClickListener { switchMode(GuideMode.MOVIES) }
        binding.tvboxNavDvr.setOnClickListener { com.obrivio.tv.ui.NavigationRouter.openDvr(requireActivity()) }
        // Nothing happens when the host is not a TvBoxHomeActivity or has no lobby, because both
        // calls are safe calls.
        binding.tvboxNavWatchParty.setOnClickListener { home?.watchPartyLobby()?.toggle() }
        binding.tvboxNavAppStore.setOnClickListener { com.obrivio.tv.ui.NavigationRouter.openSparkMenu(requireActivity()) }
        binding.tvboxNavSettings.setOnClickListener { com.obrivio.tv.ui.NavigationRouter.openSettings(requireActivity()) }
        binding.tvboxNavProfileAvatar.setOnClickListener { com.obrivio.tv.ui.NavigationRouter.openWhoWatching(requireActivity()) }
        binding.miniMenuBtnOnDemand.setOnClickListener { switchMode(GuideMode.MOVIES) }
        binding.miniMenuBtnDvr.setOnClickListener { com.obrivio.tv.ui.NavigationRouter.openDvr(requireActivity()) }
        binding.miniMenuBtnWatchParty.setOnClickListener { home?.watchPartyLobby()?.toggle() }
        binding.miniMenuBtnSettings.setOnClickListener { com.obrivio.tv.ui.NavigationRouter.openSettings(requireActivity()) }
        binding.miniMenuBtnProfile.setOnClickListener { com.obrivio.tv.ui.NavigationRouter.openWhoWatching(requireActivity()) }
        binding.tvboxVodSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Only the On Demand shelves react to this field. In live mode typing does nothing.
            override fun afterTextChanged(s: android.text.Editable?) { if (currentMode != GuideMode.LIVE) filterAndShowVod() }
        })
        // The arrows step the rail by one, wrapping at both ends like D-pad LEFT and RIGHT on the
        // channel list.
        binding.tvboxCatArrowLeft.setOnClickListener { moveCategory(-1) }
        binding.tvboxCatArrowRight.setOnClickListener { moveCategory(1) }
        binding.miniMenuBtnSearch.setOnClickListener { openSearch() }
        // Each action runs only while a channel menu is open, then hideChannelMenu clears
        // menuChannel and returns focus to the row.
        binding.liveChCtxRecord.setOnClickListener { menuChannel?.let { recordNow(it) }; hideChannelMenu() }
        binding.liveChCtxReminder.setOnClickListener { menuChannel?.let { remindNext(it) }; hideChannelMenu() }
        binding.liveChCtxFavorite.setOnClickListener { menuChannel?.let { toggleFavorite(it) }; hideChannelMenu() }
        binding.liveChCtxHide.setOnClickListener { menuChannel?.let { hideChannel(it) }; hideChannelMenu() }
        binding.epgCtxTune.setOnClickListener {
            // The programme is read before hideMenu, because hideMenu sets menuProgram to null.
            val (ch, p) = menuProgram ?: return@setOnClickListener
            hideMenu(binding.epgCtxOverlay)
            closeSearch()
            openProgram(ch, p)
        }
        binding.epgCtxFavorite.setOnClickListener { menuProgram?.let { (ch, p) -> bookmark(ch, p) }; hideMenu(binding.epgCtxOverlay) }
        // The lambda picks the series or movie toggle by the flag. Its return value, true when the
        // title was added, chooses the toast in toggleVodList.
        binding.vodCtxFavorite.setOnClickListener { toggleVodList(binding.vodCtxFavorite.text) { id, s -> if (s) prefs.toggleSeriesFavorite(id) else prefs.toggleMovieFavorite(id) } }
        binding.vodCtxWatchLater.setOnClickListener { toggleVodList(binding.vodCtxWatchLater.text) { id, s -> if (s) prefs.toggleSeriesWatchLater(id) else prefs.toggleMovieWatchLater(id) } }
        binding.vodCtxClassics.setOnClickListener { toggleVodList(binding.vodCtxClassics.text) { id, s -> if (s) prefs.toggleSeriesClassic(id) else prefs.toggleMovieClassic(id) } }
        binding.vodCtxShare.setOnClickListener {
            // The share type is "series" or "movie" from the menu's flag, and the menu closes even
            // when no title was open.
            menuVod?.let { (item, s) -> ShareSheetActivity.launch(requireContext(), item.id, if (s) "series" else "movie", item.name, item.coverUrl) }
            hideMenu(binding.vodContextMenuOverlay)
        }
        binding.miniMenuSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submits and every keystroke both search. runSearch cancels the previous job, so only
            // the latest query's results are shown.
            override fun onQueryTextSubmit(query: String?): Boolean { runSearch(query.orEmpty()); return true }
            override fun onQueryTextChange(newText: String?): Boolean { runSearch(newText.orEmpty()); return true }
        })
        binding.tvboxGuideChannels.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { moveCategory(-1); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { moveCategory(1); true }
                else -> false
            }
        }
        // runCatching means a failure to attach the shared player does not stop the rest of the
        // view setup.
        runCatching { LivePlaybackManager.attachToPlayerView(binding.tvboxGuidePip) }
        bindWeatherPanel(binding)
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // Re-applied on every resume, so preview side, size and row size changes made in Settings
        // take effect on return.
        applyGuideLayout()
    }

    /** Settings' preview side (Swap PiP flips it) and size, and the channel rows' size. */
    private fun applyGuideLayout() {
        val pip = binding.tvboxGuidePipWrap
        val row = pip.parent as ViewGroup
        // An index above 0 means the preview sits on the right. When that disagrees with the
        // preference, it is moved to the end for right or to the start for left.
        if ((row.indexOfChild(pip) > 0) != prefs.tvboxPipOnRight) {
            row.removeView(pip)
            row.addView(pip, if (prefs.tvboxPipOnRight) row.childCount else 0)
        }
        val dens = resources.displayMetrics.density
        // Heights in dp by size. Widths follow with integer arithmetic at 16:9, for example 150 ×
        // 16 / 9 = 266 dp by default, 320 for medium, 384 for large and 448 for extra large,
        // before scaling by density.
        val h = when (prefs.tvboxPipSize) { "medium" -> 180; "large" -> 216; "xlarge" -> 252; else -> 150 }
        pip.layoutParams = pip.layoutParams.apply { width = (h * 16 / 9 * dens).toInt(); height = (h * dens).toInt() }
        // The row holding the preview takes the same height, so the preview fills it.
        row.layoutParams = row.layoutParams.apply { height = (h * dens).toInt() }
        val pad = if (prefs.tvboxGuideRowSize == "slim") 4 else 8
        // Both adapters are rebound only when the padding actually changes, so channel rows and
        // programme rows keep equal heights.
        if (pad != channelRowPadDp) { channelRowPadDp = pad; channelAdapter.notifyItemRangeChanged(0, channelAdapter.itemCount); programAdapter.notifyItemRangeChanged(0, programAdapter.itemCount) }
    }

    /**
     * Null when the host is another activity. Every use goes through a safe call or returns early.
     */
    private val home get() = activity as? TvBoxHomeActivity

    /** Shows the cached guide at once, then the panel's fresh catalogue (or the free preview catalog). */
    fun loadData() {
        val store = GuideCacheStore(requireContext())
        binding.tvboxGuideLoading.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            // Preview mode shows the free catalogue and stops, and no cached or fresh guide is
            // loaded.
            if (home?.previewMode == true) {
                val (cats, chs) = withContext(Dispatchers.IO) { FreePreviewCatalog.xtreamCatalog(requireContext()) }
                show(GuideCacheEntry(System.currentTimeMillis(), cats, chs))
                return@launch
            }
            // The last-known guide is shown first, then the fresh one replaces it. Only the fresh
            // one is marked, so show builds its rail with buildFreshCategoryRail.
            withContext(Dispatchers.IO) { loadLastKnownGuide(store) }?.let { show(it) }
            val fresh = withContext(Dispatchers.IO) { loadFreshGuideEntry(store) }
            if (fresh != null && isAdded) show(fresh, fresh = true)
            // The fragment may have been detached during the IO work, so the binding is touched
            // only while it is added.
            if (isAdded) {
                binding.tvboxGuideLoading.visibility = View.GONE
                if (allChannels.isEmpty() && channelHealAttempts++ < 1) healChannelsAfterDelay(HEAL_DELAY_MS)
            }
        }
    }

    private suspend fun show(loaded: GuideCacheEntry, fresh: Boolean = false) {
        // liveFiltered narrows the categories and channels together. The copy keeps the rest of
        // the loaded entry.
        val entry = liveFiltered(requireContext(), loaded.categories, loaded.channels).let { (cats, chans) -> loaded.copy(categories = cats, channels = chans) }
        // The rail is built off the main thread. A null rail leaves the previous channels and rail
        // on screen.
        val rail = withContext(Dispatchers.Default) {
            if (fresh) buildFreshCategoryRail(entry) else buildCategoryRails(entry)
        } ?: return
        if (!isAdded) return
        // The selected id is taken before categories is replaced, so the choice can be found again
        // in the new rail.
        val keepId = categories.getOrNull(selectedCategory)?.id
        allChannels = entry.channels
        categories = rail
        // The shared category adapter takes XtreamCategory, so only id and name are passed and the
        // counts stay in categories.
        categoryAdapter.submitList(rail.map { XtreamCategory(it.id, it.name) })
        // For example, "12" at index 3 that moves to index 5 gives 5. A category that no longer
        // exists gives -1, which is raised to the first entry.
        selectedCategory = rail.indexOfFirst { it.id == keepId }.coerceAtLeast(0)
        binding.tvboxGuideLoading.visibility = View.GONE
        // The empty state shows only when the filtered catalogue has no channels at all.
        binding.tvboxEmptyState.visibility = if (allChannels.isEmpty()) View.VISIBLE else View.GONE
        home?.onChannelsLoaded(allChannels)
        showCategory()
    }

    /** The category rail: the panel's categories that hold channels, in the panel's order. */
    internal fun buildCategoryRailModel(entry: GuideCacheEntry): List<CategoryItem> {
        // Built from the channels' own category ids, so counting needs one pass over the channels.
        val counts = entry.channels.groupingBy { it.categoryId }.eachCount()
        // Keeps the panel's order and drops categories with no channels.
        val known = entry.categories.filter { (counts[it.id] ?: 0) > 0 }
            .map { CategoryItem(it.id, it.name, counts[it.id] ?: 0) }
        val knownIds = known.map { it.id }.toSet()
        // Ids used by channels but absent from the panel's categories come last, in the order
        // their first channel appears. They are named by that channel's categoryName, or by the id
        // when that is blank. For example, channels in "77" with no category "77" give one extra
        // entry.
        val orphans = counts.keys.filter { it !in knownIds }
            .map { id -> CategoryItem(id, entry.channels.first { it.categoryId == id }.categoryName.ifBlank { id }, counts[id] ?: 0) }
        return known + orphans
    }

    fun selectCategory(categoryId: String) {
        val i = categories.indexOfFirst { it.id == categoryId }
        // An id not in the rail is ignored, and the current selection stays.
        if (i < 0) return
        selectedCategory = i
        showCategory()
    }

    private fun moveCategory(step: Int) {
        if (categories.isEmpty()) return
        // Adding size before the modulo keeps the result non-negative. With 5 categories, 0 − 1
        // gives (0 − 1 + 5) % 5 = 4.
        selectedCategory = (selectedCategory + step + categories.size) % categories.size
        showCategory()
    }

    private fun showCategory() {
        // An empty rail gives null, which shows every channel under a blank label.
        val cat = categories.getOrNull(selectedCategory)
        binding.tvboxCatLabel.text = cat?.name.orEmpty()
        binding.tvboxCatCount.text = cat?.count?.toString().orEmpty()
        categoryAdapter.selectedId = cat?.id
        channelAdapter.submit(if (cat == null) allChannels else allChannels.filter { it.categoryId == cat.id })
        showGrid()
        // The EPG for the newly shown channels is requested after the rows are drawn, and the rows
        // update when it arrives.
        viewLifecycleOwner.lifecycleScope.launch { pendingCategoryEpg() }
    }

    /** The sidebar's favourites: the favourite channels (cloud-synced ones too) in place of a category's. */
    private fun showFavorites() {
        // Both the stored ids and the channel ids are normalised, so a favourite saved under
        // another form of the id still matches.
        val ids = prefs.channelFavoriteIds.map { ContentIdNormalizer.normalize(it) }.toSet()
        showChannels(binding.tvboxSidebarFavs.text, allChannels.filter { ContentIdNormalizer.normalize(it.id) in ids })
    }

    /** The sidebar's Local: the lineup's likely local stations, as Live TV's Local folder (the ZIP of Settings, else the one detected). */
    private fun showLocal() {
        // The application context and a snapshot of the lineup are captured, because the work
        // below runs on the IO dispatcher.
        val ctx = requireContext().applicationContext
        val lineup = allChannels
        viewLifecycleOwner.lifecycleScope.launch {
            val market = withContext(Dispatchers.IO) {
                // When no ZIP is stored, autoDetect runs and the stored ZIP is read again. An
                // empty string is passed on if there is still none.
                val zip = LocalStationsManager.getZip(ctx) ?: LocalStationsManager.autoDetect(ctx).let { LocalStationsManager.getZip(ctx) }
                LocalStationFinder.lookupZip(zip.orEmpty())
            }
            // A null market gives an empty list, so the label shows with a count of 0.
            showChannels(binding.tvboxSidebarLocal.text, market?.let { m -> LocalStationFinder.findStations(m, lineup).map { it.ch } }.orEmpty())
        }
    }

    /** [channels] under [label] in place of a category's. */
    private fun showChannels(label: CharSequence, channels: List<XtreamChannel>) {
        // Switches to live first so the channel list is visible before it is replaced.
        switchMode(GuideMode.LIVE)
        binding.tvboxCatLabel.text = label
        binding.tvboxCatCount.text = channels.size.toString()
        channelAdapter.submit(channels)
        showGrid()
        viewLifecycleOwner.lifecycleScope.launch { pendingCategoryEpg() }
    }

    /** The sidebar's Watch later / Classics: the profile's list (shared with the Premium home's My Stuff), a shelf of its movies and one of its series. */
    private fun showVodList(label: CharSequence, movieIds: List<String>, seriesIds: List<String>) {
        val store = VodCacheStore(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            val (movies, series) = withContext(Dispatchers.IO) {
                // Both kinds are read from the last-known VOD caches and filtered by the list's
                // ids. A missing cache counts as empty.
                store.loadLastKnown("movies")?.items.orEmpty().filter { it.id in movieIds } to
                    store.loadLastKnown("series")?.items.orEmpty().filter { it.id in seriesIds }
            }
            // A shelf appears only for a kind with at least one title, labelled, for example,
            // "Watch later · Movies".
            shelfAdapter.submit(listOfNotNull(
                GenreRow("$label · ${binding.tvboxSidebarMovies.text}", movies, false).takeIf { movies.isNotEmpty() },
                GenreRow("$label · ${binding.tvboxSidebarSeries.text}", series, true).takeIf { series.isNotEmpty() }))
        }
    }

    /** Fetches the EPG of the shown category's channels, then redraws the rows with what airs now. */
    internal suspend fun fetchEpgForCurrentCategory() {
        val prefs = AppPreferences.get(requireContext())
        val shown = channelAdapter.items
        // Nothing is fetched for an empty list or without a configured server URL.
        if (shown.isEmpty() || prefs.baseUrl.isBlank()) return
        val ctx = requireContext().applicationContext
        // A failed fetch is swallowed, and the rows are still warmed and refreshed below with
        // whatever guide data is already held.
        runCatching {
            withContext(Dispatchers.IO) {
                TvGuideEpgManager.fetchSubset(ctx, XtreamClient(prefs.baseUrl, prefs.username, prefs.password), shown)
            }
        }
        if (!isAdded) return
        withContext(Dispatchers.IO) { warmChannelsAndRefresh(ctx, shown.map { it.streamId }, this@TvBoxGuideFragment) }
    }

    fun refreshEpgPreservingFocus() {
        // Both lists are rebound in place with new now-playing titles and programmes, and their
        // contents are not replaced.
        channelAdapter.notifyItemRangeChanged(0, channelAdapter.itemCount)
        programAdapter.notifyItemRangeChanged(0, programAdapter.itemCount)
    }

    /** The time header and the shown channels' programme rows, from an hour before the half hour. */
    private fun showGrid() {
        // Rounds down to the half hour, then goes back an hour. At 10:47 the grid starts at 9:30.
        guideStartMs = System.currentTimeMillis() / HALF_HOUR_MS * HALF_HOUR_MS - 2 * HALF_HOUR_MS
        binding.tvboxTimeHeader.startTimeMs = guideStartMs
        binding.tvboxTimeHeader.invalidate()
        // Every programme row is rebound so it picks up the new start time.
        programAdapter.notifyDataSetChanged()
    }

    /** The preview the picture plays in while the guide shows. */
    internal val preview: androidx.media3.ui.PlayerView? get() = _binding?.tvboxGuidePip

    /** OK on a channel: another channel plays in the preview, the one playing goes full screen. */
    private fun tune(ch: XtreamChannel) {
        val h = home ?: return
        // When the chosen channel is the one playing and a stream URL is current, OK goes full
        // screen instead of tuning again.
        if (h.allChannels.getOrNull(h.currentIdx)?.id == ch.id && LivePlaybackManager.propCurrentUrl() != null) {
            h.showFullScreen()
            return
        }
        // The index is -1 when the home's list lacks the channel. It is passed on as it is.
        val idx = h.allChannels.indexOfFirst { it.id == ch.id }
        h.tuneToChannel(ch, idx)
    }

    /** The channel panel and the preview's caption show the channel tuned, however it was tuned. */
    internal fun showTuned(ch: XtreamChannel) {
        binding.tvboxGuideChName.text = cleanChannelName(ch.name)
        binding.tvboxGuidePipNowPlaying.text = nowTitle(ch).orEmpty()
        showLiveInfo(ch)
    }

    /** OK on a programme: one that has ended on a channel with an archive plays from its start as catch-up (while Catch-up is on in the settings), else its channel plays, as in the other guides. */
    private fun openProgram(ch: XtreamChannel, p: TvGuideEpgManager.GuideProgram) {
        // Catch-up needs all three: the programme has ended, Catch-up is on in the settings and
        // the channel has an archive. Anything else tunes the channel live.
        if (p.endMs <= System.currentTimeMillis() && prefs.catchUpEnabled && ch.tvArchive) home?.playCatchup(ch.streamId, p.startMs, p.endMs) else tune(ch)
    }

    /** A channel's options (OK held on its row). */
    private fun showChannelMenu(ch: XtreamChannel) {
        menuChannel = ch
        binding.liveChCtxTitle.text = cleanChannelName(ch.name)
        binding.liveChCtxOverlay.visibility = View.VISIBLE
        // Focus starts on Record so the remote is inside the menu.
        binding.liveChCtxRecord.requestFocus()
    }

    /** Favourite or not, as Live TV's toggle (a favourite stored under another form of the id is the one toggled). */
    private fun toggleFavorite(ch: XtreamChannel) {
        // The stored form of the id is toggled when one matches after normalising. Otherwise the
        // channel's own id is stored.
        val stored = prefs.channelFavoriteIds.firstOrNull { ContentIdNormalizer.normalize(it) == ContentIdNormalizer.normalize(ch.id) }
        // The toggle returns the new state, which drives both the favourites cache update and the
        // toast.
        val now = prefs.toggleChannelFavorite(stored ?: ch.id)
        LiveFavoritesCache.onFavoriteToggled(requireContext(), ch, now, viewLifecycleOwner.lifecycleScope)
        HudsonBrand.toast(requireContext(), if (now) "Added to Favorites" else "Removed from Favorites")
    }

    /** Hides the channel from the guides (Live TV's and this one). */
    private fun hideChannel(ch: XtreamChannel) {
        // The hidden flag is stored, and the channel is also removed from the in-memory list so
        // the guide updates without a reload.
        prefs.setLiveChannelHidden(ch.id, true)
        allChannels = allChannels.filter { it.id != ch.id }
        showCategory()
    }

    /** A programme's options (OK held on its row): Tune, Favourite. */
    internal fun showProgramMenu(ch: XtreamChannel, p: TvGuideEpgManager.GuideProgram, anchor: View?) {
        menuProgram = ch to p
        menuAnchor = anchor
        binding.epgCtxTitle.text = "${p.title} — ${cleanChannelName(ch.name)}"
        binding.epgCtxOverlay.visibility = View.VISIBLE
        binding.epgCtxTune.requestFocus()
    }

    /** Bookmarks the programme for Saved (catch-up), or takes its bookmark off. */
    private fun bookmark(ch: XtreamChannel, p: TvGuideEpgManager.GuideProgram) {
        // The bookmark id comes from the stream id and start time, so the same airing toggles one
        // bookmark. The toggle returns true when it was added.
        val added = CatchupBookmarkStore.toggle(requireContext(), CatchupBookmarkStore.Bookmark(
            CatchupBookmarkStore.idFor(ch.streamId, p.startMs), ch.streamId, cleanChannelName(ch.name), p.title,
            p.description, p.startMs, p.endMs, System.currentTimeMillis(), ch.streamIcon))
        HudsonBrand.toast(requireContext(), (if (added) "Saved: " else "Removed from Saved: ") + p.title)
    }

    /** An On Demand title's options (OK held on it): the profile's lists, Share. */
    private fun showVodMenu(item: VodItem, isSeries: Boolean, anchor: View) {
        menuVod = item to isSeries
        menuAnchor = anchor
        binding.vodCtxTitle.text = item.name
        binding.vodContextMenuOverlay.visibility = View.VISIBLE
        // Focus starts on the first list action.
        binding.vodCtxFavorite.requestFocus()
    }

    /** Puts the open title on the profile's [list] or takes it off, as the Premium quick menu does. */
    private fun toggleVodList(list: CharSequence, toggle: (String, Boolean) -> Boolean) {
        // The toggle returns true when the title was added. Nothing is toasted when no title is
        // open, but the menu still closes.
        menuVod?.let { (item, isSeries) ->
            HudsonBrand.toast(requireContext(), (if (toggle(item.id, isSeries)) "Added to " else "Removed from ") + list)
        }
        hideMenu(binding.vodContextMenuOverlay)
    }

    /** Closes a programme's or title's options; the focus goes back to their row. */
    private fun hideMenu(overlay: View) {
        overlay.visibility = View.GONE
        // Both the programme and title state are cleared whichever overlay is closing, so neither
        // survives into the next menu.
        menuProgram = null
        menuVod = null
        menuAnchor?.requestFocus()
        menuAnchor = null
    }

    private fun hideChannelMenu() {
        val ch = menuChannel
        menuChannel = null
        binding.liveChCtxOverlay.visibility = View.GONE
        // Focus goes back to the channel's row.
        val row = binding.tvboxGuideChannels.findViewHolderForAdapterPosition(channelAdapter.items.indexOf(ch))?.itemView
        if (row == null || !row.requestFocus()) binding.tvboxGuideChannels.requestFocus()
    }

    /** Records the channel now, as the DVR screen's Record does. */
    private fun recordNow(ch: XtreamChannel) {
        // Nothing is recorded when there is no host or it gives no URL. The channel name serves as
        // both channel and title in the metadata.
        val url = home?.streamUrl(ch) ?: return
        DvrRecorder.start(requireContext(), url, ch.name, metaJson = DvrMeta(channel = ch.name, title = ch.name).toJson())
        HudsonBrand.toast(requireContext(), "⏺ Recording “${cleanChannelName(ch.name)}”")
    }

    /** Sets the reminder for the channel's next programme, or clears it when it is set. */
    private fun remindNext(ch: XtreamChannel) {
        val now = System.currentTimeMillis()
        // The next programme is the one with the earliest start after now, so one already airing
        // is never chosen.
        val next = TvGuideEpgManager.get(ch).filter { it.startMs > now }.minByOrNull { it.startMs }
        if (next == null) { HudsonBrand.toast(requireContext(), "No upcoming programme"); return }
        // The toggle returns true when the reminder was set and false when an existing one was
        // removed.
        val set = ReminderManager.toggle(requireContext(), ReminderManager.Reminder(ch.streamId, ch.name, next.title, next.startMs, next.endMs))
        HudsonBrand.toast(requireContext(), (if (set) "Reminder set: " else "Reminder removed: ") + next.title)
    }

    /** The live info panel: the programme airing now, then its TMDB art, synopsis and credits. */
    private fun showLiveInfo(ch: XtreamChannel) {
        // The channel id is recorded first, so any lookup answer for the previous channel is
        // ignored from here on.
        liveInfoChannelId = ch.id
        val prog = TvGuideEpgManager.getProgramAt(TvGuideEpgManager.epgKeyFor(ch), System.currentTimeMillis())
        binding.tvboxGuideProgramTitle.text = prog?.title.orEmpty()
        binding.tvboxGuideProgramDesc.text = prog?.description.orEmpty()
        // Credits and backdrop are hidden until cached or fetched values arrive for this title.
        binding.tvboxGuideProgramCredits.visibility = View.GONE
        binding.tvboxGuideProgramBackdrop.visibility = View.GONE
        val title = prog?.title?.trim().orEmpty()
        val token = prefs.tmdbReadToken
        // Without a title or a TMDB token, only the guide's own title and description are shown.
        if (title.isEmpty() || token.isBlank()) return
        // Caches are keyed by the lower-cased title, so "News at Six" and "NEWS AT SIX" share one
        // lookup.
        val key = title.lowercase()
        val needArt = prefs.guideArtBackdrop && !epgArtByTitle.containsKey(key)
        // The synopsis is looked up only when the guide has none and the title has not been tried
        // before.
        val needDesc = prog?.description.isNullOrBlank() && !epgDescByTitle.containsKey(key)
        val needCredits = !epgCreditsByTitle.containsKey(key)
        // Cached non-blank values are applied at once. Credits are applied even when blank, which
        // keeps the line hidden.
        epgArtByTitle[key]?.takeIf { it.isNotBlank() && prefs.guideArtBackdrop }?.let { applyProgramBackdrop(it, true) }
        epgDescByTitle[key]?.takeIf { it.isNotBlank() }?.let { applyLiveSynopsis(it, ch.id) }
        epgCreditsByTitle[key]?.let { applyLiveCredits(it.takeIf { l -> l.isNotBlank() }, ch.id) }
        // A lookup starts only for the pieces never tried for this title, and it runs on the IO
        // dispatcher.
        if (!needArt && !needDesc && !needCredits) return
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            upgradeLiveArt(token, title, needDesc, needCredits, key, ch.id, needArt, true)
        }
    }

    internal fun applyProgramBackdrop(url: String, withBlurFill: Boolean) {
        // It may be called after the view is gone, and then it does nothing.
        val b = _binding ?: return
        val bd = b.tvboxGuideProgramBackdrop
        bd.visibility = View.VISIBLE
        bd.alpha = 1f
        // The tag records which URL this backdrop is loading.
        bd.tag = url
        // The blurred fill view is handed to the listener only when asked for. Otherwise the
        // listener receives null.
        val fill = if (withBlurFill) b.tvboxGuideProgramBackdropFill else null
        coil.Coil.imageLoader(bd.context).enqueue(
            coil.request.ImageRequest.Builder(bd.context).data(url).target(bd)
                .listener(GuideProgramBackdropListener(bd, fill, this, this, bd)).build()
        )
    }

    internal fun applyLiveSynopsis(desc: String, channelId: String) {
        // An answer for a channel other than the one shown is dropped.
        if (channelId != liveInfoChannelId) return
        _binding?.tvboxGuideProgramDesc?.text = desc
    }

    internal fun applyLiveCredits(line: String?, channelId: String) {
        if (channelId != liveInfoChannelId) return
        val cv = _binding?.tvboxGuideProgramCredits ?: return
        cv.text = line.orEmpty()
        // A null or blank line hides the credits view rather than showing an empty gap.
        cv.visibility = if (line.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /** "Dir. A · B, C, D" — the parts that are known. */
    internal fun buildCreditsLine(director: String, cast: List<String>): String =
        listOfNotNull(director.takeIf { it.isNotBlank() }?.let { "Dir. $it" },
            cast.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.joinToString(", "))
            .joinToString("  ·  ")

    /** TMDB details of a VOD title (by its name), or null without a token or a match. */
    internal fun fetchVodEnrichmentBackground(id: String, title: String): VodEnrichment? = runCatching {
        // runCatching is inline, so these returns leave the method with null. Any exception thrown
        // on the way also gives null.
        val token = AppPreferences.get(requireContext()).tmdbReadToken
        if (token.isBlank()) return null
        val client = com.obrivio.tv.network.TmdbClient(token)
        val match = client.searchBestMovie(title, null) ?: return null
        val d = client.getMovieDetails(match.tmdbId) ?: return null
        // A failed cast request gives an empty cast, and the other details are kept.
        val cast = runCatching { client.getMovieCast(match.tmdbId, 3).map { it.name } }.getOrDefault(emptyList())
        // A zero vote average or runtime becomes an empty string rather than "0.0" or "0 min". The
        // rating is formatted to one decimal in the default locale.
        VodEnrichment(title = d.title, synopsis = d.overview, posterUrl = match.posterUrl.orEmpty(), year = d.year,
            genre = d.genres.joinToString(", "), rating = if (d.voteAverage > 0) "%.1f".format(d.voteAverage) else "",
            duration = if (d.runtimeMinutes > 0) "${d.runtimeMinutes} min" else "", director = d.director, cast = cast,
            fromTmdb = true)
    }.getOrNull()

    // ── Mini-menu search ──────────────────────────────────────────────────

    private fun openSearch() {
        binding.miniMenuSearchDrawer.visibility = View.VISIBLE
        // Focus goes to the query field so typing starts at once.
        binding.miniMenuSearchView.requestFocus()
    }

    private fun closeSearch() {
        // The running search is cancelled so late results cannot fill the drawer after it has
        // closed.
        searchJob?.cancel()
        binding.miniMenuSearchDrawer.visibility = View.GONE
        // The query is cleared without submitting, and the EPG results overlay is hidden with the
        // drawer.
        binding.miniMenuSearchView.setQuery("", false)
        binding.tvboxEpgResultsOverlay.visibility = View.GONE
    }

    /** Channel hits for [q]; an empty result with a real query shows the "nothing found" line. */
    internal fun runSearch(q: String) {
        // A snapshot of the channels is searched, so a reload during the search does not change
        // what it reads.
        val snap = allChannels
        searchJob?.cancel()
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            // Only channel hits are kept from the mini-menu search, and no other result lists are
            // passed in.
            val hits = withContext(Dispatchers.Default) { searchMiniMenuResults(q, snap, emptyList(), emptyList()) }
                .filterIsInstance<MiniMenuSearch.Result.Channel>().map { it.channel }
            // After the Default-dispatcher work the fragment may be detached, so nothing is drawn
            // then.
            if (!isAdded) return@launch
            searchAdapter.submit(hits)
            showEpgResults(q, snap)
            binding.miniMenuSearchEmpty.visibility =
                if (hits.isEmpty() && q.trim().length >= 2) View.VISIBLE else View.GONE
        }
    }

    /** Programmes (now and later) whose title holds [q], and channels whose name does: channel hits first, then what airs now, then by time. */
    private suspend fun showEpgResults(q: String, channels: List<XtreamChannel>) {
        val query = q.trim()
        // Queries shorter than two characters give no results, which hides the overlay.
        val results = if (query.length < 2) emptyList() else withContext(Dispatchers.Default) {
            val now = System.currentTimeMillis()
            val fmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
            channels.flatMap { ch ->
                val chMatch = cleanChannelName(ch.name).contains(query, ignoreCase = true)
                TvGuideEpgManager.get(ch).filter { it.endMs > now && (chMatch || it.title.contains(query, ignoreCase = true)) }
                    .take(if (chMatch) 1 else 3)
                    .map { p -> EpgResult(ch, p.title, fmt.format(java.util.Date(p.startMs)), p.startMs <= now, chMatch, p) }
            }.sortedWith(TimeOrderComparator(NowFirstComparator(ChannelMatchFirstComparator()))).take(50)
        }
        if (!isAdded) return
        epgResultAdapter.submit(results)
        binding.tvboxEpgResultsCount.text = results.size.toString()
        // The overlay shows only when there is at least one result.
        binding.tvboxEpgResultsOverlay.visibility = if (results.isEmpty()) View.GONE else View.VISIBLE
    }

    // ── VOD shelves ───────────────────────────────────────────────────────

    /** Live rails or the movie / series shelves: the cached list at once, then the panel's. */
    fun switchMode(mode: GuideMode) {
        // The mode is recorded before the binding check, so a pending load can see that it went
        // stale.
        currentMode = mode
        if (_binding == null) return
        val live = mode == GuideMode.LIVE
        binding.tvboxLiveContent.visibility = if (live) View.VISIBLE else View.GONE
        binding.tvboxOnDemandLayout.visibility = if (live) View.GONE else View.VISIBLE
        // Live mode only swaps the visible layout, and nothing is loaded.
        if (live) return
        val isMovies = mode == GuideMode.MOVIES
        val modeStr = if (isMovies) "movies" else "series"
        // The in-memory cache for the kind is used at once. The disk cache below is read only when
        // it is empty.
        allVodItems = if (isMovies) cachedMovieItems else cachedSeriesItems
        allVodCategories = if (isMovies) cachedMovieCategories else cachedSeriesCategories
        viewLifecycleOwner.lifecycleScope.launch {
            if (allVodItems.isEmpty()) {
                withContext(Dispatchers.IO) { VodCacheStore(requireContext()).loadLastKnown(modeStr) }?.let {
                    allVodItems = it.items
                    allVodCategories = it.categories
                }
            }
            // Stops when the fragment has been detached or the mode changed while the disk cache
            // was read, so a stale kind is not drawn.
            if (!isAdded || currentMode != mode) return@launch
            filterAndShowVod()
            // The spinner shows only when there is nothing yet to show.
            binding.tvboxVodLoading.visibility = if (allVodItems.isEmpty()) View.VISIBLE else View.GONE
            val scope = this
            // The coroutine's own scope is passed on, so work launched by loadVodData ends with
            // this coroutine's lifecycle scope.
            withContext(Dispatchers.IO) { loadVodData(scope, isMovies, modeStr) }
            if (isAdded) binding.tvboxVodLoading.visibility = View.GONE
        }
    }

    /** One shelf a category, in the panel's order, narrowed by the VOD search line. */
    internal fun filterAndShowVod() {
        val q = binding.tvboxVodSearch.text?.toString().orEmpty().trim()
        // Matching is a case-insensitive substring of the name. An empty query keeps every title.
        val items = if (q.isEmpty()) allVodItems else allVodItems.filter { it.name.contains(q, ignoreCase = true) }
        val byCat = items.groupBy { it.categoryId }
        val isSeries = currentMode == GuideMode.SERIES
        // Shelves follow the category order. Categories with no matching titles are dropped, and
        // titles whose category is not listed are not shown.
        val rows = allVodCategories.mapNotNull { c -> byCat[c.id]?.let { GenreRow(c.name, it, isSeries) } }
        shelfAdapter.submit(rows)
    }

    /** Closes the open search drawer, or goes back from the VOD shelves to live; false when there was nothing to close. */
    fun onBack(): Boolean {
        // Each press closes one layer, in this order: weather panel, channel menu, programme or
        // title menu, On Demand back to live, then the search drawer. False lets the activity
        // handle Back.
        if (closeWeatherPanel(binding)) return true
        if (binding.liveChCtxOverlay.visibility == View.VISIBLE) {
            hideChannelMenu()
            return true
        }
        for (overlay in listOf(binding.epgCtxOverlay, binding.vodContextMenuOverlay)) {
            if (overlay.visibility == View.VISIBLE) { hideMenu(overlay); return true }
        }
        if (currentMode != GuideMode.LIVE) {
            switchMode(GuideMode.LIVE)
            return true
        }
        if (binding.miniMenuSearchDrawer.visibility != View.VISIBLE) return false
        closeSearch()
        return true
    }

    override fun onDestroyView() {
        // The preview is detached while the binding still exists, and a failure there does not
        // stop the teardown.
        runCatching { LivePlaybackManager.detachFromPlayerView(binding.tvboxGuidePip) }
        _binding = null
        super.onDestroyView()
    }

    /**
     * Null when no programme covers the current time for the channel's EPG key.
     */
    internal fun nowTitle(ch: XtreamChannel): String? =
        TvGuideEpgManager.getProgramAt(TvGuideEpgManager.epgKeyFor(ch), System.currentTimeMillis())?.title

    /**
     * Inner, so binding reads the fragment's channelRowPadDp and nowTitle.
     */
    inner class ChannelAdapter(private val onClick: (XtreamChannel) -> Unit, private val onLongClick: (XtreamChannel) -> Unit) : RecyclerView.Adapter<ChannelAdapter.VH>() {
        inner class VH(root: LinearLayout, val logo: ImageView, val name: TextView, val now: TextView) : RecyclerView.ViewHolder(root)

        var items: List<XtreamChannel> = emptyList()
            private set

        fun submit(list: List<XtreamChannel>) {
            // The diff runs against the old list before items is replaced, so only changed rows
            // are rebound.
            val diff = androidx.recyclerview.widget.DiffUtil.calculateDiff(ChannelDiffCallback(items, list))
            items = list
            diff.dispatchUpdatesTo(this)
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val ctx = parent.context
            val dens = ctx.resources.displayMetrics.density
            // The 32 dp logo height, plus the row padding, is what the programme rows copy to stay
            // level.
            val logo = ImageView(ctx).apply { layoutParams = LinearLayout.LayoutParams((48 * dens).toInt(), (32 * dens).toInt()) }
            val name = TextView(ctx).apply { setTextColor(Color.WHITE); textSize = 16f; setPadding((12 * dens).toInt(), 0, 0, 0) }
            val now = TextView(ctx).apply { setTextColor(0xFF8FA6D8.toInt()); textSize = 13f; setPadding((12 * dens).toInt(), 0, 0, 0) }
            val root = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                isFocusable = true
                setBackgroundResource(com.obrivio.tv.R.drawable.lay2_row_focus)
                addView(logo); addView(name); addView(now)
            }
            return VH(root, logo, name, now)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val ch = items[position]
            val dens = holder.itemView.resources.displayMetrics.density
            // Padding is set on every bind, so a row-size change reaches recycled rows through
            // notifyItemRangeChanged.
            holder.itemView.setPadding((12 * dens).toInt(), (channelRowPadDp * dens).toInt(), (12 * dens).toInt(), (channelRowPadDp * dens).toInt())
            holder.name.text = cleanChannelName(ch.name)
            holder.now.text = nowTitle(ch).orEmpty()
            // Clears a recycled row's old logo, so a channel with no icon shows no logo.
            holder.logo.setImageDrawable(null)
            if (ch.streamIcon.isNotBlank()) {
                val fallback = android.graphics.drawable.ColorDrawable(0xFF2A3A52.toInt())
                coil.Coil.imageLoader(holder.logo.context).enqueue(
                    coil.request.ImageRequest.Builder(holder.logo.context).data(ch.streamIcon).target(holder.logo)
                        .listener(ChannelLogoListener(ch, holder, fallback)).build()
                )
            }
            // The listeners are set again on every bind so they act on this row's current channel.
            // The long press returns true so it does not also count as a click.
            holder.itemView.setOnClickListener { onClick(ch) }
            holder.itemView.setOnLongClickListener { onLongClick(ch); true }
        }
    }

    /**
     * The programme grid: a [GuideProgramRowView] for each shown channel, along the time header. LEFT and
     * RIGHT step through the programmes in view (LEFT past the first goes back to the channels), OK opens one.
     */
    inner class ProgramRowAdapter : RecyclerView.Adapter<ProgramRowAdapter.VH>() {
        inner class VH(val row: GuideProgramRowView) : RecyclerView.ViewHolder(row)

        /**
         * One programme row for each shown channel, by the same index, which is why every channel
         * update also redraws the grid.
         */
        override fun getItemCount() = channelAdapter.items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val row = GuideProgramRowView(parent.context)
                        row.isFocusable = true
            row.pxPerMin = binding.tvboxTimeHeader.pxPerMin
            return VH(row)
        }

        /** The programmes of the row in view, by their index in the row's list. */
        private fun inView(row: GuideProgramRowView): List<Int> {
            // The window's end is its start plus the row's width in minutes. 1200 px at 4 px a
            // minute gives 300 minutes. Programmes that overlap the window at all are kept, by
            // their index in the channel's list.
            val endMs = guideStartMs + (row.width / row.pxPerMin * 60_000f).toLong()
            return TvGuideEpgManager.get(row.streamId).withIndex().filter { it.value.endMs > guideStartMs && it.value.startMs < endMs }.map { it.index }
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val ch = channelAdapter.items[position]
            val row = holder.row
            // Level with its channel row: the logo's 32 dp and the rows' padding (Settings' guide row size).
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((32 + 2 * channelRowPadDp) * row.resources.displayMetrics.density).toInt())
            // The EPG key becomes the row's streamId, which every later get() in this adapter
            // uses.
            row.streamId = TvGuideEpgManager.epgKeyFor(ch)
            row.channelName = cleanChannelName(ch.name)
            row.startTimeMs = guideStartMs
            // A recycled row that is not focused loses any highlighted programme left from another
            // channel.
            if (!row.hasFocus()) row.focusedProgramIdx = -1
            row.invalidate()
            row.setOnFocusChangeListener { _, has ->
                // Focus lands on the programme airing now.
                val shown = inView(row)
                val now = System.currentTimeMillis()
                row.isHighlighted = has
                // On focus the first programme in view that has not ended is picked, else the last
                // in view, else -1. With [4, 5, 6] in view and programme 4 over, 5 is picked.
                row.focusedProgramIdx = if (!has) -1 else shown.firstOrNull { TvGuideEpgManager.get(row.streamId)[it].endMs > now } ?: shown.lastOrNull() ?: -1
                row.invalidate()
            }
            row.setOnKeyListener { _, keyCode, event ->
                val step = when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> -1
                    KeyEvent.KEYCODE_DPAD_RIGHT -> 1
                    else -> return@setOnKeyListener false
                }
                val shown = inView(row)
                // Steps through the in-view indices. With 5 focused in [4, 5, 6], RIGHT gives 6,
                // and RIGHT again gives 3, which is out of range.
                val next = shown.indexOf(row.focusedProgramIdx) + step
                // Out of range, or on key-up, false is returned, so the normal focus search moves
                // on, which for LEFT from the first programme goes back to the channel list.
                if (event.action != KeyEvent.ACTION_DOWN || next !in shown.indices) return@setOnKeyListener false
                row.focusedProgramIdx = shown[next]
                row.invalidate()
                true
            }
            // With nothing focused, -1 gives null and the click does nothing.
            row.setOnClickListener { TvGuideEpgManager.get(row.streamId).getOrNull(row.focusedProgramIdx)?.let { openProgram(ch, it) } }
        }
    }

    /** The On Demand shelves: a category's name, then its titles; [onLongClick] opens a title's options. */
    class VodShelfAdapter(private val onLongClick: (VodItem, Boolean, View) -> Unit) : RecyclerView.Adapter<VodShelfAdapter.VH>() {
        class VH(val box: LinearLayout) : RecyclerView.ViewHolder(box)

        var rows: List<GenreRow> = emptyList()
            private set

        fun submit(list: List<GenreRow>) {
            val diff = androidx.recyclerview.widget.DiffUtil.calculateDiff(VodShelfRowDiffCallback(rows, list))
            rows = list
            diff.dispatchUpdatesTo(this)
        }

        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL })

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = rows[position]
            // Rows are rebuilt from scratch on each bind because the number of titles varies
            // between shelves.
            holder.box.removeAllViews()
            // OK on a shelf's name opens the library of its kind; OK on a title its details.
            holder.box.addView(rowText(holder.box, 15f, 10).apply {
                text = row.name
                // The shelf's name opens the full library of its kind.
                setOnClickListener { v -> com.obrivio.tv.ui.NavigationRouter.openVodLibrary(v.context as android.app.Activity, if (row.isSeries) "series" else "movies") }
            })
            // A shelf lists at most its first 12 titles.
            for (item in row.items.take(12)) holder.box.addView(rowText(holder.box, 14f, 4).apply {
                text = item.name
                // Doubles the left padding, from 16 dp to 32 dp, to indent titles under the shelf
                // name.
                setPadding(paddingLeft * 2, paddingTop, paddingRight, paddingBottom)
                setOnClickListener { v ->
                    val a = v.context as android.app.Activity
                    // The details screens receive the item's id, name, cover, category and
                    // provider. Movies also get the container extension, "mp4" when none is set.
                    if (row.isSeries) com.obrivio.tv.ui.NavigationRouter.openSeriesDetails(a, item.id, item.name, item.coverUrl.orEmpty(), item.categoryId, item.sourceProviderId)
                    else com.obrivio.tv.ui.NavigationRouter.openMovieDetails(a, item.id, item.name, item.coverUrl.orEmpty(), item.categoryId, item.containerExtension ?: "mp4", item.sourceProviderId)
                }
                // Passes the pressed view so hideMenu can return focus to it.
                setOnLongClickListener { v -> onLongClick(item, row.isSeries, v); true }
            })
        }
    }

    /** Lines of text (channel search hits, chat lines); a tap on a channel line opens it. */
    class SearchResultAdapter(private val onClick: (XtreamChannel) -> Unit) : RecyclerView.Adapter<SearchResultAdapter.VH>() {
        class VH(val text: TextView) : RecyclerView.ViewHolder(text)

        var items: List<XtreamChannel> = emptyList()
            private set
        /**
         * A line for each row. items runs in parallel only when channels were submitted.
         */
        private var lines: List<String> = emptyList()

        fun submit(list: List<XtreamChannel>) {
            items = list
            lines = list.map { cleanChannelName(it.name) }
            notifyDataSetChanged()
        }

        fun submitLines(list: List<String>) {
            // In lines mode items is empty, so getOrNull below gives null and a tap does nothing.
            items = emptyList()
            lines = list
            notifyDataSetChanged()
        }

        override fun getItemCount() = lines.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(rowText(parent, 16f, 10))

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.text.text = lines[position]
            val ch = items.getOrNull(position)
            // The listener is set again on each bind, capturing this position's channel.
            holder.text.setOnClickListener { if (ch != null) onClick(ch) }
        }
    }

    /** A mini-menu search hit in the guide data: a programme on [channel]. */
    data class EpgResult(
        val channel: XtreamChannel,
        val programTitle: String,
        val timeStr: String,
        val isNow: Boolean,
        val isChannelMatch: Boolean,
        val program: TvGuideEpgManager.GuideProgram? = null,
    )

    /** The EPG search results: "HH:mm  Title — Channel"; a tap tunes the channel, OK held opens the programme's options. */
    class EpgResultAdapter(private val onClick: (EpgResult) -> Unit, private val onLongClick: (EpgResult, View) -> Unit) : RecyclerView.Adapter<EpgResultAdapter.VH>() {
        class VH(val text: TextView) : RecyclerView.ViewHolder(text)

        var items: List<EpgResult> = emptyList()
            private set

        fun submit(list: List<EpgResult>) {
            // The diff is computed synchronously while items still holds the old list. Only then
            // is the list swapped and the changes dispatched.
            val diff = androidx.recyclerview.widget.DiffUtil.calculateDiff(EpgResultDiffCallback(this, list))
            items = list
            diff.dispatchUpdatesTo(this)
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(rowText(parent, 15f, 8))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val r = items[position]
            // "● " marks a programme already airing, for example "● 20:00  Evening News — Channel
            // One".
            holder.text.text = (if (r.isNow) "● " else "") + "${r.timeStr}  ${r.programTitle} — ${cleanChannelName(r.channel.name)}"
            holder.text.setOnClickListener { onClick(r) }
            holder.text.setOnLongClickListener { v -> onLongClick(r, v); true }
        }
    }

    /** TMDB details of a VOD title for the info panel. */
    data class VodEnrichment(
        val title: String,
        val synopsis: String,
        val posterUrl: String,
        val year: String,
        val genre: String,
        val rating: String,
        val duration: String,
        val director: String,
        val cast: List<String>,
        val fromTmdb: Boolean,
    )

    companion object {
        /**
         * A single heal retry waits five seconds after a load that found no channels.
         */
        private const val HEAL_DELAY_MS = 5_000L
        /**
         * 1,800,000 ms. showGrid rounds the clock down to this and starts two of them earlier.
         */
        private const val HALF_HOUR_MS = 30 * 60_000L
        /** The grid's scale in dp a minute. */
        private const val PX_PER_MIN = 2f
        @Volatile var sessionWrestlingIds: Set<String>? = null
        @Volatile var sessionSportsMatchIds: Set<String>? = null
    }
}

/** A focusable white text row, as the guide's plain lists use. */
private fun rowText(parent: ViewGroup, size: Float, verticalPadDp: Int): TextView {
    // Shared by the plain list adapters. The sides are always 16 dp and only the vertical padding
    // varies, for example 10 dp for search hits and 4 dp for shelf titles.
    val dens = parent.context.resources.displayMetrics.density
    return TextView(parent.context).apply {
        setTextColor(Color.WHITE)
        textSize = size
        isFocusable = true
        // The focus drawable marks the focused row, since these rows have no focus listener of
        // their own.
        setBackgroundResource(com.obrivio.tv.R.drawable.lay2_row_focus)
        setPadding((16 * dens).toInt(), (verticalPadDp * dens).toInt(), (16 * dens).toInt(), (verticalPadDp * dens).toInt())
    }
}
