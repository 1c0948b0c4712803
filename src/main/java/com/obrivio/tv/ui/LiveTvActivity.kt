package com.obrivio.tv.ui

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ContentIdNormalizer
import com.obrivio.tv.data.EpgProgram
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.LiveFavoritesCache
import com.obrivio.tv.data.LiveFolderStore
import com.obrivio.tv.data.LiveLanguageFilter
import com.obrivio.tv.data.LocalStationsManager
import com.obrivio.tv.data.ParentalGate
import com.obrivio.tv.data.Provider
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.databinding.ActivityLiveTvBinding
import com.obrivio.tv.databinding.DialogLiveSearchBinding
import com.obrivio.tv.guide.TvGuideActivity
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.DVR.DvrRecordingCatalog
import com.obrivio.tv.ui.DVR.DvrStateStore
import com.obrivio.tv.ui.manualepg.LocalStationFinder
import com.obrivio.tv.ui.widget.ChannelLogoFallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/** A guide cache younger than this is shown without a new fetch. */
internal const val GUIDE_CACHE_TTL_MS = 6 * 60 * 60_000L

/**
 * Live TV's filters (the TvBox guide applies them too): hidden categories, adult categories and
 * channels (unless adult content is allowed), and categories whose language is not enabled are left
 * out. They test the provider's own names, which demo mode replaces for display.
 */
internal fun liveFiltered(ctx: Context, cats: List<XtreamCategory>, chans: List<XtreamChannel>): Pair<List<XtreamCategory>, List<XtreamChannel>> {
    val prefs = AppPreferences.get(ctx)
    val hidden = prefs.hiddenLiveCategoryIds
    val hideAdult = prefs.familyMode || prefs.hideAdultChannels || !prefs.showAdultContent
    val visibleCategories = cats.filter { c ->
        val name = c.originalName.ifBlank { c.name }
        c.id !in hidden &&
            !(hideAdult && ParentalGate.isAdultCategoryName(name)) &&
            LiveLanguageFilter.isCategoryLanguageEnabled(ctx, name)
    }
    val visibleIds = visibleCategories.mapTo(HashSet()) { it.id }
    val hiddenChannels = prefs.hiddenLiveChannelIds
    return visibleCategories to chans.filter { ch ->
        ch.categoryId in visibleIds && ch.id !in hiddenChannels && !(hideAdult && ParentalGate.isAdultTitle(ch.originalName.ifBlank { ch.name }))
    }
}

/**
 * Classic Live TV: categories, channels of the selected category, a preview of the tuned channel,
 * live search, favourites and folders, and the DVR panel. Started by NavigationRouter, the remote,
 * the Spark home and a watch-party join with the extras read in [applyIntent].
 */
class LiveTvActivity : AppCompatActivity(), GuideOverlayFragment.Host {

    companion object {
        private const val DIGIT_TUNE_DELAY_MS = 1_500L
        private const val GUIDE_TAG = "live_guide_overlay"
        private const val ID_LOCAL = "__local__"
    }

    internal lateinit var binding: ActivityLiveTvBinding
    internal val guideCacheStore by lazy { GuideCacheStore(this) }
    private val prefs by lazy { AppPreferences.get(this) }

    private var allCategories: List<XtreamCategory> = emptyList()
    private var allChannels: List<XtreamChannel> = emptyList()
    private var visibleCategories: List<XtreamCategory> = emptyList()
    private var visibleChannels: List<XtreamChannel> = emptyList()
    /** The channels of the selected category, in list order. */
    internal var channels: List<XtreamChannel> = emptyList()
    internal var selectedChannel: XtreamChannel? = null
    internal var epgWarmupStartedThisInstance = false
    private var selectedCategoryId: String? = null
    private val nowTitles = HashMap<String, String>()
    /** The panel's programmes of each channel asked so far (the guide overlay lists them). */
    private val programmesOf = HashMap<String, List<EpgProgram>>()
    /** Likely local broadcast channels for the ZIP set in Settings (empty without one). */
    private var localChannels: List<XtreamChannel> = emptyList()

    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var chipAdapter: CategoryChipAdapter
    private lateinit var dvrAdapter: DvrPanelAdapter
    private var searchDialog: Dialog? = null

    private val digitBuffer = StringBuilder()
    private val digitTune = Runnable { tuneByNumber() }

    private val remoteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val cmd = intent?.getStringExtra("extra_cmd").orEmpty()
            val json = runCatching { JSONObject(intent?.getStringExtra("extra_json").orEmpty()) }.getOrNull()
            when (cmd) {
                "live:next" -> stepChannel(+1)
                "live:previous" -> stepChannel(-1)
                "live:selectcategory" -> json?.optString("categoryId")?.trim()?.takeIf { it.isNotBlank() }?.let { selectCategory(it) }
                "live:tune" -> {
                    val data = json?.optJSONObject("data") ?: json?.optJSONObject("channel") ?: json
                    val id = data?.optString("channelId").orEmpty()
                    if (id.isNotBlank()) tuneById(id, data?.optString("categoryId").orEmpty())
                }
            }
        }
    }

    private val dvrReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = refreshDvrPanel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLiveTvBinding.inflate(layoutInflater)
        setContentView(binding.root)

        categoryAdapter = CategoryAdapter(onClick = { selectCategory(it.id) })
        channelAdapter = ChannelAdapter(
            onSearchClick = { openSearch() },
            onClick = { ch, _ -> tune(ch) },
            onFocus = { ch -> showChannelInfo(ch) },
            onLongClick = { ch, _ -> toggleFavorite(ch) },
            isLocked = { ch -> prefs.parentalLockEnabled && ParentalGate.isAdultTitle(ch.name) },
            metaProvider = { ch -> nowTitles[ch.id].orEmpty() },
        )
        chipAdapter = CategoryChipAdapter { selectCategory(it.id) }
        dvrAdapter = DvrPanelAdapter()
        binding.categoryList.layoutManager = LinearLayoutManager(this)
        binding.categoryList.adapter = categoryAdapter
        binding.channelList.layoutManager = LinearLayoutManager(this)
        binding.channelList.adapter = channelAdapter
        binding.categoryChips.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.categoryChips.adapter = chipAdapter
        binding.dvrRecordingList.layoutManager = LinearLayoutManager(this)
        binding.dvrRecordingList.adapter = dvrAdapter
        // The list itself takes no focus (empty, it held it unseen); its rows do.
        binding.dvrRecordingList.isFocusable = false
        binding.btnRetry.setOnClickListener { load(forceFetch = true) }
        LivePlaybackManager.attachToPlayerView(binding.livePreviewPlayer)

        register(remoteReceiver, "com.obrivio.tv.ACTION_REMOTE_INTERNAL")
        register(dvrReceiver, DvrStateStore.ACTION_DVR_STATE_CHANGED)
        refreshDvrPanel()
        load(forceFetch = false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        applyIntent(intent)
    }

    override fun onDestroy() {
        binding.root.removeCallbacks(digitTune)
        runCatching { unregisterReceiver(remoteReceiver) }
        runCatching { unregisterReceiver(dvrReceiver) }
        searchDialog?.dismiss()
        super.onDestroy()
    }

    private fun register(receiver: BroadcastReceiver, action: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(receiver, IntentFilter(action))
        }
    }

    // ── Loading ───────────────────────────────────────────────────────────

    private fun load(forceFetch: Boolean) {
        binding.loadingState.visibility = View.VISIBLE
        binding.errorState.visibility = View.GONE
        lifecycleScope.launch {
            val cached = if (forceFetch) null else withContext(Dispatchers.IO) { loadFreshGuideCache() }
            val entry = cached ?: run {
                val result = withContext(Dispatchers.IO) {
                    fetchLiveCatalog(prefs.baseUrl, prefs.username, prefs.password, firstM3uUrl())
                }
                val (cats, chans) = result.getOrElse { e ->
                    showError(e.message ?: e.javaClass.simpleName)
                    return@launch
                }
                withContext(Dispatchers.IO) {
                    guideCacheStore.put(cats, chans)
                    guideCacheStore.get()
                }
            }
            if (entry == null) { showError("No channels"); return@launch }
            allCategories = entry.categories
            allChannels = entry.channels
            ChannelLogoFallback.remember(allChannels)
            binding.loadingState.visibility = View.GONE
            applyFilters()
            applyIntent(intent)
            if (!epgWarmupStartedThisInstance) launch { runEpgWarmup("startup") }
            launch { loadLocalStations() }
        }
    }

    /** The playlist URL of the first enabled M3U provider, for a device with no Xtream login. */
    private fun firstM3uUrl(): String = ProviderRepository.get(this).enabled()
        .firstOrNull { it.type == Provider.Type.M3U && it.useForLive }?.m3uUrl.orEmpty()

    /** The Local folder: the lineup's likely local stations for the ZIP's market. */
    private suspend fun loadLocalStations() {
        val zip = LocalStationsManager.getZip(this)?.trim().orEmpty()
        if (zip.isBlank()) return
        val market = withContext(Dispatchers.IO) { LocalStationFinder.lookupZip(zip) } ?: return
        localChannels = LocalStationFinder.findStations(market, visibleChannels).map { it.ch }
        if (localChannels.isNotEmpty()) applyFilters()
    }

    private fun showError(message: String) {
        binding.loadingState.visibility = View.GONE
        binding.errorState.visibility = View.VISIBLE
        binding.errorMessage.text = message
    }

    /** The categories and channels [liveFiltered] keeps. */
    internal fun applyFilters() {
        val (cats, chans) = liveFiltered(this, allCategories, allChannels)
        visibleCategories = cats
        visibleChannels = chans
        val folders = LiveFolderStore.getFolders(this).map { XtreamCategory("folder:" + it.id, it.name) }
        val favorites = XtreamCategory(CategoryAdapter.ID_FAVORITES, "Favorites")
        val local = if (localChannels.isEmpty()) emptyList() else listOf(XtreamCategory(ID_LOCAL, "Local"))
        val listed = listOf(favorites) + local + folders + visibleCategories
        categoryAdapter.submitList(listed)
        chipAdapter.submit(listed)
        val keep = selectedCategoryId?.takeIf { id -> listed.any { it.id == id } }
        selectCategory(keep ?: visibleCategories.firstOrNull()?.id ?: CategoryAdapter.ID_FAVORITES)
    }

    private fun channelsOf(categoryId: String): List<XtreamChannel> = when {
        categoryId == CategoryAdapter.ID_FAVORITES -> {
            val ids = prefs.channelFavoriteIds.mapTo(HashSet()) { ContentIdNormalizer.normalize(it) }
            visibleChannels.filter { ContentIdNormalizer.normalize(it.id) in ids }
        }
        categoryId == ID_LOCAL -> localChannels.filter { ch -> visibleChannels.any { it.id == ch.id } }
        categoryId.startsWith("folder:") -> {
            val folder = LiveFolderStore.getFolder(this, categoryId.removePrefix("folder:"))
            val keys = folder?.channels.orEmpty().mapTo(HashSet()) { it.copy(channelId = ContentIdNormalizer.normalize(it.channelId)).key() }
            visibleChannels.filter { LiveFolderStore.ChannelRef(it.sourceProviderId, ContentIdNormalizer.normalize(it.id)).key() in keys }
        }
        else -> visibleChannels.filter { it.categoryId == categoryId }
    }

    internal fun selectCategory(categoryId: String) {
        selectedCategoryId = categoryId
        categoryAdapter.selectedId = categoryId
        channels = channelsOf(categoryId)
        channelAdapter.submitChannels(channels, showSearchRow = false)
        binding.emptyState.visibility = if (channels.isEmpty()) View.VISIBLE else View.GONE
    }

    // ── Intent extras ─────────────────────────────────────────────────────

    private fun applyIntent(intent: Intent?) {
        if (intent == null || allChannels.isEmpty()) return
        val channelId = intent.getStringExtra("wp_join_channel_id")?.takeIf { intent.getBooleanExtra("wp_join", false) }
            ?: intent.getStringExtra("remote_channel_id")?.takeIf { intent.getBooleanExtra("remote_live_tune", false) }
            ?: intent.getStringExtra("extra_channel_id")
            ?: intent.getStringExtra("extra_guide_channel_id")
        val categoryId = intent.getStringExtra("remote_category_id")
            ?: intent.getStringExtra("extra_category_id")
            ?: intent.getStringExtra("extra_guide_category_id")
        if (!channelId.isNullOrBlank()) {
            tuneById(channelId, categoryId.orEmpty())
            return
        }
        if (!categoryId.isNullOrBlank()) selectCategory(categoryId)
        val index = intent.getIntExtra("extra_channel_index", intent.getIntExtra("extra_guide_channel_position", -1))
        channels.getOrNull(index)?.let { tune(it) }
    }

    private fun tuneById(channelId: String, categoryId: String) {
        val ch = visibleChannels.firstOrNull { it.id == channelId || it.streamId == channelId } ?: return
        val cat = categoryId.takeIf { id -> visibleCategories.any { it.id == id } } ?: ch.categoryId
        if (cat != selectedCategoryId) selectCategory(cat)
        tune(ch)
    }

    // ── Tuning ────────────────────────────────────────────────────────────

    private fun streamUrl(ch: XtreamChannel): String {
        if (ch.playableUrl.isNotBlank()) return ch.playableUrl
        val base = prefs.baseUrl.trim().trimEnd('/')
        return "$base/live/${prefs.username.trim()}/${prefs.password.trim()}/${ch.streamId}.m3u8"
    }

    internal fun tune(ch: XtreamChannel) {
        if (ParentalGate.shouldBlock(this, ch.name)) return
        selectedChannel = ch
        val index = channels.indexOfFirst { it.id == ch.id }
        val url = streamUrl(ch)
        channelAdapter.setSelectedId(ch.id)
        // The list's focus follows the zap: a rebound old row that kept it would show its channel again.
        val list = binding.channelList
        if (list.hasFocus()) list.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
            ?: run { list.scrollToPosition(index); list.post { list.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus() } }
        LivePlaybackManager.play(applicationContext, url, ch.name, index)
        NowPlaying.playing(this, ch.name, "live", ch.id, index)
        // The guide overlay's record toggle records the stream named here.
        intent.putExtra("extra_stream_url", url)
        // The guide overlay names and selects the channel these extras give.
        intent.putExtra("extra_channel_id", ch.id).putExtra("extra_guide_channel_id", ch.id)
        LiveUiStateStore(this).setLiveSelection(ch.id, index)
        prefs.lastLiveName = ch.name
        prefs.lastLiveIndex = index
        prefs.lastLiveCategoryId = ch.categoryId
        showChannelInfo(ch)
        lifecycleScope.launch { requestEpgNowFromProvider(ch, "tune", force = false) }
        sendBroadcast(Intent("com.obrivio.tv.ACTION_LIVE_CHANNEL_CHANGED").apply {
            setPackage(packageName)
            putExtra("extra_live_channel_id", ch.id)
        })
    }

    private fun showChannelInfo(ch: XtreamChannel) {
        binding.statusChannel.text = if (ch.num > 0) "${ch.num}  ${ch.name}" else ch.name
        binding.previewLabel.text = ch.name
        binding.statusProgram.text = nowTitles[ch.id].orEmpty()
    }

    private fun stepChannel(delta: Int) {
        if (channels.isEmpty()) return
        val cur = channels.indexOfFirst { it.id == selectedChannel?.id }
        val next = ((if (cur < 0) 0 else cur + delta) + channels.size) % channels.size
        tune(channels[next])
    }

    /** Tunes the channel whose number was typed; without numbers, the n-th visible channel. */
    private fun tuneByNumber() {
        val n = digitBuffer.toString().toIntOrNull()
        digitBuffer.setLength(0)
        if (n == null) return
        val ch = visibleChannels.firstOrNull { it.num == n } ?: visibleChannels.getOrNull(n - 1)
        if (ch == null) {
            Toast.makeText(this, "No channel $n", Toast.LENGTH_SHORT).show()
            return
        }
        tuneById(ch.id, ch.categoryId)
    }

    /** The current programme of [ch] from the panel's short EPG; null when it gives none. */
    internal suspend fun requestEpgNowFromProvider(ch: XtreamChannel, reason: String, force: Boolean): EpgProgram? {
        if (!force && nowTitles.containsKey(ch.id)) return null
        val client = XtreamClient(prefs.baseUrl, prefs.username, prefs.password)
        val now = System.currentTimeMillis()
        val programs = withContext(Dispatchers.IO) { client.getShortEpg(ch.streamId) }.getOrNull() ?: return null
        val current = programs.firstOrNull { now in it.startMs until it.endMs } ?: programs.firstOrNull() ?: return null
        nowTitles[ch.id] = current.title
        programmesOf[ch.id] = programs
        channelAdapter.notifyChannelMetaChanged(ch.id)
        if (selectedChannel?.id == ch.id) binding.statusProgram.text = current.title
        return current
    }

    internal fun isDvrChannel(ch: XtreamChannel): Boolean = ch.sourceProviderId == "dvr" || ch.id.startsWith("dvr:")

    // ── Favourites ────────────────────────────────────────────────────────

    private fun toggleFavorite(ch: XtreamChannel) {
        // A favourite stored under another form of the id (the portal's bare ids) is the one toggled.
        val stored = prefs.channelFavoriteIds.firstOrNull { ContentIdNormalizer.normalize(it) == ContentIdNormalizer.normalize(ch.id) }
        val now = prefs.toggleChannelFavorite(stored ?: ch.id)
        LiveFavoritesCache.onFavoriteToggled(this, ch, now, lifecycleScope)
        Toast.makeText(this, if (now) "Added to Favorites" else "Removed from Favorites", Toast.LENGTH_SHORT).show()
        if (selectedCategoryId == CategoryAdapter.ID_FAVORITES) selectCategory(CategoryAdapter.ID_FAVORITES)
    }

    // ── Live search ───────────────────────────────────────────────────────

    internal fun openSearch() {
        val searchBinding = DialogLiveSearchBinding.inflate(layoutInflater)
        val results = LiveSearchResultAdapter { ch ->
            searchDialog?.dismiss()
            tuneById(ch.id, ch.categoryId)
        }
        searchBinding.liveSearchResults.layoutManager = LinearLayoutManager(this)
        searchBinding.liveSearchResults.adapter = results
        searchBinding.liveSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                results.submit(searchChannels(s?.toString().orEmpty()))
            }
        })
        searchDialog = Dialog(this).apply {
            setContentView(searchBinding.root)
            show()
        }
        searchBinding.liveSearchInput.requestFocus()
    }

    /** Visible channels whose name holds every word of [query], ignoring case. */
    internal fun searchChannels(query: String): List<XtreamChannel> {
        val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        return visibleChannels.filter { ch -> words.all { ch.name.lowercase().contains(it) } }
    }

    // ── DVR panel ─────────────────────────────────────────────────────────

    private fun refreshDvrPanel() {
        val active = DvrStateStore.activeRecordings(this)
        val done = DvrRecordingCatalog.get(this)
        val rows = active.map { DvrRow(it.id, it.title, true) } + done.map { DvrRow(it.id, it.channelTitle, false) }
        dvrAdapter.submit(rows)
        binding.dvrEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        binding.dvrInProgress.visibility = if (active.isNotEmpty()) View.VISIBLE else View.GONE
        binding.recPill.visibility = if (active.isNotEmpty()) View.VISIBLE else View.GONE
        binding.statusRecDot.visibility = if (active.isNotEmpty()) View.VISIBLE else View.GONE
    }

    // ── Guide ─────────────────────────────────────────────────────────────

    /** The views the open guide hides. */
    private var underGuide: List<View> = emptyList()

    private fun openGuide() {
        if (prefs.liveGuideMode == "tvguide") {
            TvGuideActivity.launch(this)
            return
        }
        val fragment = if (GuideStyleStore(this).get() == GuideStyle.TIMELINE) GuideComingSoonFragment() else GuideOverlayFragment.newInstance()
        val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())
        CurrentChannels.channels = visibleChannels.mapIndexed { i, ch ->
            CurrentChannels.Channel(ch.id, ch.name, i, programmesOf[ch.id].orEmpty().map { hhmm.format(it.startMs) + "  " + it.title })
        }
        binding.fullscreenOverlay.visibility = View.VISIBLE
        // The guide covers the screen: what lies under it is hidden, so the remote's focus stays in the guide.
        underGuide = (0 until binding.root.childCount).map { binding.root.getChildAt(it) }
            .filter { it !== binding.fullscreenOverlay && it.visibility == View.VISIBLE }
        underGuide.forEach { it.visibility = View.INVISIBLE }
        supportFragmentManager.beginTransaction()
            .replace(binding.fullscreenOverlay.id, fragment, GUIDE_TAG)
            .commitNow()
    }

    override fun onTuneChannelRequested(index: Int, channel: CurrentChannels.Channel) {
        visibleChannels.getOrNull(index)?.takeIf { it.id == channel.id }?.let { tuneById(it.id, it.categoryId) }
    }

    override fun onGuideCloseRequested() {
        supportFragmentManager.findFragmentByTag(GUIDE_TAG)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
        binding.fullscreenOverlay.visibility = View.GONE
        underGuide.forEach { it.visibility = View.VISIBLE }
        underGuide = emptyList()
        binding.channelList.requestFocus()
    }

    override fun onMiniPlayerMoveRequested(direction: Int) = stepChannel(direction)

    // ── Keys ──────────────────────────────────────────────────────────────

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val guideOpen = supportFragmentManager.findFragmentByTag(GUIDE_TAG) != null
        when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                digitBuffer.append(keyCode - KeyEvent.KEYCODE_0)
                binding.root.removeCallbacks(digitTune)
                binding.root.postDelayed(digitTune, DIGIT_TUNE_DELAY_MS)
                return true
            }
            KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_MENU -> {
                if (guideOpen) onGuideCloseRequested() else openGuide()
                return true
            }
            KeyEvent.KEYCODE_SEARCH -> { openSearch(); return true }
            KeyEvent.KEYCODE_CHANNEL_UP -> { stepChannel(if (prefs.invertChannelZap) -1 else +1); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> { stepChannel(if (prefs.invertChannelZap) +1 else -1); return true }
            KeyEvent.KEYCODE_BACK -> if (guideOpen) { onGuideCloseRequested(); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    // ── Nested adapters (the diff callbacks compare a saved old list with `items`) ──

    /** A row of the DVR panel: an active or a finished recording. */
    data class DvrRow(val id: String, val title: String, val inProgress: Boolean)

    class CategoryChipAdapter(private val onClick: (XtreamCategory) -> Unit) : RecyclerView.Adapter<CategoryChipAdapter.VH>() {
        class VH(val text: TextView) : RecyclerView.ViewHolder(text)
        var items: List<XtreamCategory> = emptyList()
            private set

        fun submit(list: List<XtreamCategory>) {
            val old = items
            items = list
            DiffUtil.calculateDiff(CategoryChipDiffCallback(old, this)).dispatchUpdatesTo(this)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(textRow(parent))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val cat = items[position]
            holder.text.text = cat.name
            holder.text.setOnClickListener { onClick(cat) }
        }
    }

    class DvrPanelAdapter : RecyclerView.Adapter<DvrPanelAdapter.VH>() {
        class VH(val text: TextView) : RecyclerView.ViewHolder(text)
        var items: List<DvrRow> = emptyList()
            private set

        fun submit(list: List<DvrRow>) {
            val old = items
            items = list
            DiffUtil.calculateDiff(DvrRowDiffCallback(old, this)).dispatchUpdatesTo(this)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(textRow(parent))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = items[position]
            holder.text.text = if (row.inProgress) "● ${row.title}" else row.title
        }
    }

    class LiveSearchResultAdapter(private val onClick: (XtreamChannel) -> Unit) : RecyclerView.Adapter<LiveSearchResultAdapter.VH>() {
        class VH(val text: TextView) : RecyclerView.ViewHolder(text)
        var items: List<XtreamChannel> = emptyList()
            private set

        fun submit(list: List<XtreamChannel>) {
            val old = items
            items = list
            DiffUtil.calculateDiff(LiveSearchDiffCallback(old, this)).dispatchUpdatesTo(this)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(textRow(parent))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val ch = items[position]
            holder.text.text = ch.name
            holder.text.setOnClickListener { onClick(ch) }
        }
    }
}

private fun textRow(parent: ViewGroup): TextView = TextView(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    setPadding(22, 12, 22, 12)
    setTextColor(0xFFFFFFFF.toInt())
    setBackgroundResource(com.obrivio.tv.R.drawable.lay2_row_focus)
    isFocusable = true
}
