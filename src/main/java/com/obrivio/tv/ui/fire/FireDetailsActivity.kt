/*
 * Builds the detail screen for one movie, series or live item, starting from the fields passed in
 * the launching intent. onCreate fills a FireContentItem from the extras, binds the views and
 * draws it once with renderBase. A background thread then fetches enrichment and draws the
 * enriched item again. The action buttons read and toggle follow, favorite and watch-later state
 * in AppPreferences, with refreshActions re-deriving every button after each change. The series
 * follow button also depends on a cached and then refreshed TMDB airing status. The tabs below the
 * actions load cast, similar titles or photos into one horizontal RecyclerView.
 */
package com.obrivio.tv.ui.fire

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.ImageLoader
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.data.WatchTrackingStore
import com.obrivio.tv.domain.media.TrailerState
import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.ui.fire.state.FireDetailsDataViewModel
import com.obrivio.tv.ui.fire.loadTab as loadMoreTab
import com.obrivio.tv.ui.fire.state.toProviderItem
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.LazyThreadSafetyMode

/**
 * Assumes it is started with the EXTRA_* string extras. A missing extra becomes an empty string,
 * and an unknown type becomes MOVIE.
 */
class FireDetailsActivity : AppCompatActivity() {

    /**
     * Intent keys that parseItem reads, each with getStringExtra, so callers must put every value
     * as a String.
     */
    companion object {
        const val EXTRA_ID = "fire_extra_id"
        const val EXTRA_TITLE = "fire_extra_title"
        const val EXTRA_TYPE = "fire_extra_type"
        const val EXTRA_CATEGORY_ID = "fire_extra_category_id"
        const val EXTRA_IMAGE_URL = "fire_extra_image_url"
        const val EXTRA_BACKDROP_URL = "fire_extra_backdrop_url"
        const val EXTRA_OVERVIEW = "fire_extra_overview"
        const val EXTRA_YEAR = "fire_extra_year"
        const val EXTRA_RATING = "fire_extra_rating"
        const val EXTRA_RUNTIME_OR_SEASONS = "fire_extra_runtime_or_seasons"
        const val EXTRA_PLAYABLE_URL = "fire_extra_playable_url"
        const val EXTRA_TMDB_ID = "fire_extra_tmdb_id"
        /**
         * Key in the "hudson_tv_prefs" file under which markCollectionsDirty stores the
         * millisecond time of the latest collection change.
         */
        private const val KEY_COLLECTIONS_DIRTY_AT = "fire_vod_collections_dirty_at"
    }

    /**
     * Which list the lower RecyclerView shows. The value is kept in activeTab and passed to
     * loadMoreTab.
     */
    internal enum class MoreTab { CAST, SIMILAR, PHOTOS }

    private val tag = "FIRE_DETAILS"
    private val trackStatusPrefs by lazy(LazyThreadSafetyMode.NONE) {
        applicationContext.getSharedPreferences("fire_track_status_cache", Context.MODE_PRIVATE)
    }
    private val detailsDataVm: FireDetailsDataViewModel by viewModels()

    internal lateinit var prefs: AppPreferences
    private lateinit var watchTrackingStore: WatchTrackingStore
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var densityManager: FireDensityManager
    private lateinit var densityConfig: FireDensityConfig
    private lateinit var progressStore: VodProgressStore
    private lateinit var playbackController: FirePlaybackController
    internal lateinit var tmdbService: FireTmdbEnrichmentService
    internal lateinit var imageLoader: ImageLoader


    internal lateinit var moreAdapter: FireDetailsMoreAdapter

    /**
     * Placeholder with empty id and title until parseItem runs in onCreate. It is replaced again
     * when enrichment finishes, so click handlers always read the latest value.
     */
    internal var item: FireContentItem = FireContentItem(
        id = "",
        title = "",
        type = FireContentType.MOVIE
    )
    /**
     * Enrichment result. It stays null until the background lookup in enrichAndMaybeAutoplay
     * returns, and it also stays null if that lookup fails. FireMetadataResolver takes it
     * alongside the item.
     */
    private var heroModel: FireHeroModel? = null
    /**
     * Updated by selectTab. The tab focus listener compares each tab against it to pick a
     * background level.
     */
    private var activeTab: MoreTab = MoreTab.CAST
    private var compactMode: Boolean = false
    /**
     * True when trailers are turned off in preferences, or when this is an emulator build with the
     * emulator switch on. onCreate computes it and onResume recomputes it.
     */
    private var disableTrailersOnEmulator: Boolean = false
    private var isEmulatorBuild: Boolean = false
    /**
     * Gates both the visibility of the follow button and its click handler. It is only true for
     * series whose status passes isTrackableStatus.
     */
    internal var canTrackSeries: Boolean = false

    private lateinit var root: View
    private lateinit var visualRegion: View

    internal lateinit var heroStill: ImageView
    private lateinit var heroLogo: ImageView
    private lateinit var titleView: TextView
    private lateinit var metaView: TextView
    private lateinit var overviewView: TextView

    private lateinit var playBtn: TextView
    private lateinit var resumeBtn: TextView

    private lateinit var trailerBtn: TextView
    private lateinit var followBtn: TextView
    private lateinit var favoriteBtn: TextView
    private lateinit var watchLaterBtn: TextView
    private lateinit var watchedBadge: TextView

    private lateinit var taglineView: TextView
    private lateinit var genresView: TextView
    private lateinit var contentRatingView: TextView

    private lateinit var tabCast: TextView
    private lateinit var tabSimilar: TextView
    private lateinit var tabPhotos: TextView
    private lateinit var moreRecycler: RecyclerView
    private var trailerAutoplayJob: Job? = null

    /**
     * The order below matters. bindViews must run before anything touches a view, and parseItem
     * must run before item is handed to the view model or rendered. applyDensity resets button
     * texts, then ends with refreshActions so state-dependent labels win. refreshTrackAvailability
     * and the enrichment may each call refreshActions or renderBase again later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fire_details)

        prefs = AppPreferences.get(this)
        watchTrackingStore = WatchTrackingStore(this)
        sharedPrefs = getSharedPreferences("hudson_tv_prefs", Context.MODE_PRIVATE)
        densityManager = FireDensityManager(this)
        progressStore = VodProgressStore(this)
        playbackController = FirePlaybackController()

        tmdbService = FireTmdbEnrichmentService(this)
        imageLoader = FireImageLoaderProvider.get(this)
        isEmulatorBuild = prefs.isEmulatorBuild
        // Same expression as in onResume. For example, trailers enabled, emulator build and the
        // emulator switch on gives true.
        disableTrailersOnEmulator = !prefs.fireTrailersEnabled ||
            (isEmulatorBuild && prefs.disableTrailersOnEmulator)

        bindViews()
        parseItem()
        // The view model receives the intent-derived item only. The enriched item that arrives
        // later is not re-bound here.
        detailsDataVm.bind(item.toProviderItem())
        observeDetailsState()
        setupActions()
        setupTabs()
        renderBase(item)
        applyDensity()
        refreshActions()
        refreshTrackAvailability()
        // setupTabs has already called selectTab(CAST), which loads that tab too, so CAST is
        // requested here as well.
        loadTab(activeTab)
        enrichAndMaybeAutoplay()

        // Posted so it runs after the first layout pass, once refreshActions has decided whether
        // resume is visible. When it is, resume gets initial focus; otherwise play does.
        root.post {
            val initial = if (resumeBtn.visibility == View.VISIBLE) resumeBtn else playBtn
            safeRequestFocus(initial, "initial_action_focus")
        }
    }

    /**
     * onStop, onPause and onDestroy each cancel any pending trailer job. Calling cancel on a
     * finished or null job has no effect.
     */
    override fun onStop() {
        super.onStop()
        trailerAutoplayJob?.cancel()
    }

    override fun onPause() {
        super.onPause()
        trailerAutoplayJob?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        trailerAutoplayJob?.cancel()
    }

    /**
     * Trailer preferences may change while another screen is on top, so the flag is read again
     * every time the screen returns.
     */
    override fun onResume() {
        super.onResume()
        disableTrailersOnEmulator = !prefs.fireTrailersEnabled ||
            (isEmulatorBuild && prefs.disableTrailersOnEmulator)
    }

    /**
     * Every findViewById cast here relies on the view types in activity_fire_details. A wrong type
     * fails at startup with a ClassCastException.
     */
    private fun bindViews() {
        root = findViewById(R.id.fireDetailsRoot)
        visualRegion = findViewById(R.id.fireDetailsVisualRegion)

        heroStill = findViewById(R.id.fireDetailsHeroStill)
        heroLogo = findViewById(R.id.fireDetailsLogo)
        titleView = findViewById(R.id.fireDetailsTitle)
        metaView = findViewById(R.id.fireDetailsMeta)
        overviewView = findViewById(R.id.fireDetailsOverview)

        playBtn = findViewById(R.id.btnFireDetailsPlay)
        resumeBtn = findViewById(R.id.btnFireDetailsResume)
        trailerBtn = findViewById(R.id.btnFireDetailsTrailer)
        followBtn = findViewById(R.id.btnFireDetailsFollow)
        favoriteBtn = findViewById(R.id.btnFireDetailsFavorite)
        watchLaterBtn = findViewById(R.id.btnFireDetailsWatchLater)
        watchedBadge = findViewById(R.id.fireDetailsWatchedBadge)
        // Corner radius is 16dp converted to pixels. For example, density 2.0 gives 32px.
        watchedBadge.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = resources.displayMetrics.density * 16f
            setColor(0xFFD7A31B.toInt())
        }

        taglineView = findViewById(R.id.fireDetailsTagline)
        genresView = findViewById(R.id.fireDetailsGenres)
        contentRatingView = findViewById(R.id.fireDetailsContentRating)

        tabCast = findViewById(R.id.tabCast)
        tabSimilar = findViewById(R.id.tabSimilar)
        tabPhotos = findViewById(R.id.tabPhotos)
        moreRecycler = findViewById(R.id.fireDetailsMoreRecycler)
        // Entries whose item is null, such as cast or photo rows that carry no content item, are
        // ignored on click. Others open a new details screen through playbackController.
        moreAdapter = FireDetailsMoreAdapter { entry ->
            val selected = entry.item ?: return@FireDetailsMoreAdapter
            playbackController.openDetails(this, selected)
        }
        // Horizontal grid. The 2 rows set here are overwritten with 1 by applyDensity and
        // selectTab.
        moreRecycler.layoutManager = GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false)
        // No item animator, so rows swap in without animating when a tab's data is replaced.
        moreRecycler.itemAnimator = null
        moreRecycler.adapter = moreAdapter
    }

    /**
     * Collection runs in lifecycleScope, so it stops when the activity is destroyed.
     */
    private fun observeDetailsState() {
        lifecycleScope.launch {
            detailsDataVm.uiState.collect {
                // State updates are observed but not rendered here.
            }
        }
    }

    private fun parseItem() {
        item = FireContentItem(
            id = intent.getStringExtra(EXTRA_ID).orEmpty(),
            title = intent.getStringExtra(EXTRA_TITLE).orEmpty(),
            type = runCatching {
                // valueOf throws for an empty or unknown name, and runCatching turns that into
                // MOVIE. For example, a missing EXTRA_TYPE gives a movie.
                FireContentType.valueOf(intent.getStringExtra(EXTRA_TYPE).orEmpty())
            }.getOrElse { FireContentType.MOVIE },
            categoryId = intent.getStringExtra(EXTRA_CATEGORY_ID).orEmpty(),
            imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL).orEmpty(),
            backdropUrl = intent.getStringExtra(EXTRA_BACKDROP_URL).orEmpty(),
            overview = intent.getStringExtra(EXTRA_OVERVIEW).orEmpty(),
            year = intent.getStringExtra(EXTRA_YEAR).orEmpty(),
            rating = intent.getStringExtra(EXTRA_RATING).orEmpty(),
            runtimeOrSeasons = intent.getStringExtra(EXTRA_RUNTIME_OR_SEASONS).orEmpty(),
            playableUrl = intent.getStringExtra(EXTRA_PLAYABLE_URL).orEmpty(),
            tmdbId = intent.getStringExtra(EXTRA_TMDB_ID).orEmpty()
        )
    }

    /**
     * Every toggle handler follows the same order: change preferences, then refreshActions to
     * redraw from the stored state, then markCollectionsDirty.
     */
    private fun setupActions() {
        playBtn.setOnClickListener { playbackController.play(this, item) }

        resumeBtn.setOnClickListener { playbackController.resume(this, item) }

        trailerBtn.setOnClickListener { /* intentionally no-op */ }
        visualRegion.setOnClickListener { /* intentionally no-op */ }

        followBtn.setOnClickListener {
            // The button is already hidden unless these hold. The check also keeps a click from
            // toggling follow for movies, live items or finished series.
            if (item.type != FireContentType.SERIES || !canTrackSeries) return@setOnClickListener
            prefs.toggleSeriesFollow(item.id)
            refreshActions()
            markCollectionsDirty()
        }

        favoriteBtn.setOnClickListener {
            when (item.type) {
                FireContentType.MOVIE -> prefs.toggleMovieFavorite(item.id)
                FireContentType.SERIES -> prefs.toggleSeriesFavorite(item.id)
                FireContentType.LIVE -> Unit
            }
            // Runs before the toast so the message reflects the stored state after the toggle. A
            // LIVE item is never toggled, so its toast always says "Removed from Favorites".
            refreshActions()
            Toast.makeText(
                this,
                if (isFavorite(item)) "Added to Favorites" else "Removed from Favorites",
                Toast.LENGTH_SHORT
            ).show()
            markCollectionsDirty()
        }

        watchLaterBtn.setOnClickListener {
            when (item.type) {
                FireContentType.MOVIE -> prefs.toggleMovieWatchLater(item.id)
                FireContentType.SERIES -> prefs.toggleSeriesWatchLater(item.id)
                FireContentType.LIVE -> Unit
            }
            refreshActions()
            Toast.makeText(
                this,
                if (isWatchLater(item)) "Added to Watch Later" else "Removed from Watch Later",
                Toast.LENGTH_SHORT
            ).show()
            markCollectionsDirty()
        }

        // Acts only on key-down, so the matching key-up passes through. DPAD_DOWN jumps from any
        // action button to the cast tab and consumes the key. DPAD_UP returns false, leaving the
        // default focus search.
        val actionNav = View.OnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@OnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> false
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    safeRequestFocus(tabCast, "actions_to_tabs_down")
                    true
                }
                else -> false
            }
        }
        listOf(playBtn, resumeBtn, trailerBtn, followBtn, favoriteBtn, watchLaterBtn)
            .forEach { it.setOnKeyListener(actionNav) }

        // Each focus change scales the button to 108% when focused and back to 100% when not, over
        // 120ms. The text colour is white in both cases. Only the icon tint depends on focus and
        // state.
        val focusVisual = View.OnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.08f else 1f).scaleY(if (hasFocus) 1.08f else 1f).setDuration(120).start()
            (v as? TextView)?.setTextColor(Color.WHITE)
            updateActionIconTint(v as? TextView, hasFocus)
        }
        listOf(playBtn, resumeBtn, trailerBtn, followBtn, favoriteBtn, watchLaterBtn)
            .forEach { it.onFocusChangeListener = focusVisual }
    }

    /**
     * The tint is picked from focus plus selected/activated state. A focused active button and an
     * unfocused active button get the same colour. A focused inactive button is white, and an
     * unfocused inactive button gets the dimmer value.
     */
    private fun updateActionIconTint(view: TextView?, hasFocus: Boolean) {
        view ?: return
        val isActive = view.isSelected || view.isActivated
        val tintColor = when {
            hasFocus && isActive -> 0xFFFFD54A.toInt()
            hasFocus -> Color.WHITE
            isActive -> 0xFFFFD54A.toInt()
            else -> 0xCCFFFFFF.toInt()
        }
        // mutate() gives each drawable its own state, so tinting one button does not change other
        // views that share the same drawable resource.
        view.compoundDrawablesRelative.filterNotNull().forEach { drawable ->
            val wrapped = DrawableCompat.wrap(drawable.mutate())
            DrawableCompat.setTint(wrapped, tintColor)
        }
    }

    /**
     * Tabs respond both to clicks and to focus. Moving focus onto a tab with the D-pad selects it
     * and loads its list.
     */
    private fun setupTabs() {
        tabCast.setOnClickListener { selectTab(MoreTab.CAST) }
        tabSimilar.setOnClickListener { selectTab(MoreTab.SIMILAR) }
        tabPhotos.setOnClickListener { selectTab(MoreTab.PHOTOS) }

        val tabViews = listOf(tabCast, tabSimilar, tabPhotos)
        val tabMap = mapOf(
            R.id.tabCast to MoreTab.CAST,
            R.id.tabSimilar to MoreTab.SIMILAR,
            R.id.tabPhotos to MoreTab.PHOTOS
        )

        // selectTab runs before the backgrounds are painted, so activeTab already points at the
        // newly focused tab. The focused tab gets the strongest background level, the active one
        // the middle level, and the rest the lowest.
        val focusTab = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) tabMap[v.id]?.let { selectTab(it) }
            tabViews.forEach { tab ->
                val isActiveTab = tabMap[tab.id] == activeTab
                tab.setBackgroundColor(
                    when {
                        tab === v && hasFocus -> 0x55FFFFFF
                        isActiveTab -> 0x44FFFFFF
                        else -> 0x22FFFFFF
                    }
                )
            }
            v.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f).setDuration(120).start()
        }
        tabViews.forEach { it.onFocusChangeListener = focusTab }
        // Sets the initial active tab and backgrounds. It also triggers the first CAST load.
        selectTab(MoreTab.CAST)
    }

    /**
     * Every call reloads the tab, even when it is already active. Focus moving back onto the same
     * tab therefore fetches again.
     */
    private fun selectTab(tab: MoreTab) {
        activeTab = tab
        (moreRecycler.layoutManager as? GridLayoutManager)?.spanCount = 1
        // Repaints only two levels, active and inactive. The focus level is added afterwards by
        // the focus listener when focus is the trigger.
        listOf(tabCast to MoreTab.CAST, tabSimilar to MoreTab.SIMILAR, tabPhotos to MoreTab.PHOTOS)
            .forEach { (tv, t) -> tv.setBackgroundColor(if (t == tab) 0x44FFFFFF else 0x22FFFFFF) }
        loadTab(tab)
    }

    /**
     * Each call starts a separate coroutine, so quick tab changes can overlap. Each ends when the
     * activity's lifecycleScope is cancelled.
     */
    private fun loadTab(tab: MoreTab) {
        // LoadTab.kt fetches the tab's entries and fills the adapter.
        lifecycleScope.launch {
            loadMoreTab(tab)
        }
    }

    /**
     * Called once with the intent data and again after enrichment. Every optional field is either
     * filled or hidden with GONE, so a second call also clears fields that became blank.
     */
    private fun renderBase(data: FireContentItem) {
        // Most text fields come from the resolver, which sees both the item and heroModel. Genres,
        // by contrast, are read straight from the item.
        val resolved = FireMetadataResolver.resolve(data, heroModel)
        titleView.text = resolved.title
        // Blank parts are skipped. For example, year "2019", rating "7.4" and an empty runtime
        // give "2019  •  ★ 7.4". If all three are blank, the meta line is hidden.
        val chips = mutableListOf<String>()
        val year = resolved.year.trim()
        val rating = resolved.rating.trim()
        val runtime = resolved.runtimeOrSeasons.trim()
        if (year.isNotBlank()) chips += year
        if (rating.isNotBlank()) chips += "★ $rating"
        if (runtime.isNotBlank()) chips += runtime
        if (chips.isNotEmpty()) {
            metaView.text = chips.joinToString("  •  ")
            metaView.visibility = View.VISIBLE
        } else {
            metaView.visibility = View.GONE
        }
        val tagline = resolved.tagline.trim()
        if (tagline.isNotBlank()) {
            taglineView.text = tagline
            taglineView.visibility = View.VISIBLE
        } else {
            taglineView.visibility = View.GONE
        }
        val content = resolved.contentRating.trim()
        if (content.isNotBlank()) {
            contentRatingView.text = content
            contentRatingView.visibility = View.VISIBLE
        } else {
            contentRatingView.visibility = View.GONE
        }
        // At most the first three genres are shown. For example, five genres show as "A · B · C".
        val genreText = data.genres.take(3).joinToString(" · ")
        if (genreText.isNotBlank()) {
            genresView.text = genreText
            genresView.visibility = View.VISIBLE
        } else {
            genresView.visibility = View.GONE
        }
        overviewView.text = resolved.overview
        overviewView.visibility = View.VISIBLE
        overviewView.alpha = 1f
        Log.i(
            tag,
            "PIPELINE_FOCUS mediaType=${data.type.name} providerItemId=${data.id} " +
                "title=${data.title} providerTmdbId=${data.tmdbId}"
        )

        // The image policy picks the URL and cache key for the 16:9 hero slot. The same key is
        // used for both memory and disk cache.
        val heroChoice = FireImagePolicy.choose(data, FireImageSlot.HERO_RIGHT_16X9)
        val heroImage = heroChoice.url
        heroStill.scaleType = ImageView.ScaleType.FIT_CENTER
        heroStill.setBackgroundColor(Color.BLACK)
        Log.i(tag, "IMAGE_HERO source=${heroChoice.source} scale=${heroChoice.scale} url=$heroImage")
        // Only http(s) URLs are requested. Any other value leaves whatever image the view already
        // shows, such as the one from the first render.
        if (heroImage.startsWith("http", ignoreCase = true)) {
            imageLoader.enqueue(
                ImageRequest.Builder(this)
                    .data(heroImage)
                    .size(960, 540)
                    .memoryCacheKey(heroChoice.cacheKey)
                    .diskCacheKey(heroChoice.cacheKey)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .crossfade(false)
                    .target(heroStill)
                    .build()
            )
        }
        heroStill.alpha = 1f

        // A usable logo replaces the text title. Otherwise the title text is shown and the logo
        // hidden.
        val logoUrl = resolved.logoUrl.orEmpty()
        if (logoUrl.startsWith("http", ignoreCase = true)) {
            titleView.visibility = View.GONE
            heroLogo.visibility = View.VISIBLE
            heroLogo.alpha = 1f
            imageLoader.enqueue(
                ImageRequest.Builder(this)
                    .data(logoUrl)
                    .size(320, 180)
                    .crossfade(false)
                    .target(heroLogo)
                    .build()
            )
        } else {
            heroLogo.visibility = View.GONE
            titleView.visibility = View.VISIBLE
        }
    }

    /**
     * The enrichment call runs on a plain thread, blocking it on Dispatchers.IO until the result
     * returns. All view work then moves back to the UI thread. The runnable keeps a reference to
     * the activity until it ends.
     */
    private fun enrichAndMaybeAutoplay() {
        Thread {
            android.util.Log.w("DETAILS_ENRICH", "START item=${item.title.take(30)} id=${item.id} tokenSet=${prefs.tmdbReadToken.isNotBlank()}")
            // Any exception is logged and turned into a null model. The UI step then keeps the
            // existing item and re-renders it unchanged.
            val model = runCatching {
                kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
                    tmdbService.enrichHero(item)
                }
            }.onFailure {
                android.util.Log.e("DETAILS_ENRICH", "FAILED", it)
            }.getOrNull()

            runOnUiThread {
                heroModel = model
                // The enriched item replaces item only when a model exists. Later clicks and
                // refreshActions then use its ids, title and URLs.
                val updated = heroModel?.item ?: item
                android.util.Log.w("DETAILS_ENRICH", "DONE heroModel=${heroModel != null} overview=${updated.overview.take(40)} year=${updated.year} rating=${updated.rating}")
                item = updated
                renderBase(item)
                Log.i(
                    tag,
                    "PIPELINE_HYDRATED mediaType=${item.type.name} providerItemId=${item.id} " +
                        "title=${item.title} providerTmdbId=${debugProviderTmdb(item)} " +
                        "resolvedTmdbId=${heroModel?.item?.tmdbId.orEmpty()} " +
                        "matchSource=${heroModel?.matchSource.orEmpty()} " +
                        "detailsEndpoint=${heroModel?.detailsEndpointUsed.orEmpty()} " +
                        "videosEndpoint=${heroModel?.videosEndpointUsed.orEmpty()} " +
                        "overviewLen=${item.overview.length} videosCount=${heroModel?.videosCount ?: 0}"
                )

                // Repeats the logo choice from renderBase using the newly set heroModel. The
                // outcome matches what renderBase has just decided.
                val logoUrl = FireMetadataResolver.resolve(item, heroModel).logoUrl.orEmpty()
                if (logoUrl.startsWith("http", ignoreCase = true)) {
                    heroLogo.visibility = View.VISIBLE
                    titleView.visibility = View.GONE
                    imageLoader.enqueue(
                        ImageRequest.Builder(this)
                            .data(logoUrl)
                            .size(320, 180)
                            .crossfade(false)
                            .target(heroLogo)
                            .build()
                    )
                } else {
                    heroLogo.visibility = View.GONE
                    titleView.visibility = View.VISIBLE
                }
                // The trailer button stays hidden after enrichment, and the view model's trailer
                // state is reset to IDLE.
                trailerBtn.visibility = View.GONE
                detailsDataVm.setTrailerState(TrailerState.IDLE)
            }
        }.start()
    }

    private fun debugProviderTmdb(item: FireContentItem): String {
        return item.tmdbId
    }

    /**
     * Only cancels any pending job and logs. No new job is scheduled here.
     */
    private fun scheduleTrailerAutoplay() {
        trailerAutoplayJob?.cancel()
        Log.i(tag, "TRAILER_AUTOPLAY_CANCELLED itemId=${item.id} reason=disabled")
    }

    /**
     * Leaves the hero still image fully visible, hides the trailer button and logs. No trailer is
     * started.
     */
    private fun playTrailer() {
        trailerAutoplayJob?.cancel()
        trailerBtn.visibility = View.GONE
        heroStill.alpha = 1f
        Log.i(tag, "TRAILER_UNAVAILABLE_REASON itemId=${item.id} reason=disabled")
    }

    /**
     * Derives every action button from stored state: resume progress, watched status, follow,
     * favorite and watch-later. It is safe to call repeatedly.
     */
    internal fun refreshActions() {
        val progress = progressFor(item)
        // Resume shows only past the first 30s and more than 90s before the end. For example, a
        // 6,000,000ms film at 120,000ms shows resume, but at 5,950,000ms (past 5,910,000) it does
        // not. A duration under 120,000ms never leaves a resume window.
        val hasResume = progress != null && progress.positionMs > 30_000L && progress.durationMs > 0L &&
            progress.positionMs < (progress.durationMs - 90_000L)
        resumeBtn.visibility = if (hasResume) View.VISIBLE else View.GONE
        playBtn.text = if (hasResume) "⊙  Play From Beginning" else "▶  Play"
        playBtn.setTextColor(if (hasResume) 0xCCFFFFFF.toInt() else Color.WHITE)

        // Movies are looked up by the content key first and then by the raw id, so status saved
        // under either key counts. Series and live items never show the badge.
        val watched = when (item.type) {
            FireContentType.MOVIE -> {
                val key = progressStore.buildMovieContentKey(
                    movieId = item.id,
                    playableUrl = item.playableUrl,
                    titleFallback = item.title
                )
                watchTrackingStore.getStatus(key).watched || watchTrackingStore.getStatus(item.id).watched
            }
            FireContentType.SERIES,
            FireContentType.LIVE -> false
        }
        // The badge and the resume button never show together. Resumable progress wins.
        watchedBadge.visibility = if (watched && !hasResume) View.VISIBLE else View.GONE

        // Followed state is read even when the button is hidden. The alpha of 0.5 applies only to
        // a button that is already GONE.
        val isSeriesFollowed = item.type == FireContentType.SERIES && prefs.isSeriesFollowed(item.id)
        val showFollow = item.type == FireContentType.SERIES && canTrackSeries
        followBtn.text = if (isSeriesFollowed) "✔" else "＋"
        followBtn.visibility = if (showFollow) View.VISIBLE else View.GONE
        followBtn.alpha = if (showFollow) 1f else 0.5f

        val isFavorite = when (item.type) {
            FireContentType.MOVIE -> prefs.movieFavoriteIds.contains(item.id)
            FireContentType.SERIES -> prefs.seriesFavoriteIds.contains(item.id)
            FireContentType.LIVE -> false
        }
        favoriteBtn.isSelected = isFavorite
        favoriteBtn.isActivated = isFavorite
        favoriteBtn.text = if (isFavorite) "★" else "☆"
        val isWatchLater = when (item.type) {
            FireContentType.MOVIE -> prefs.movieWatchLaterIds.contains(item.id)
            FireContentType.SERIES -> prefs.seriesWatchLaterIds.contains(item.id)
            FireContentType.LIVE -> false
        }
        watchLaterBtn.isSelected = isWatchLater
        watchLaterBtn.isActivated = isWatchLater
        watchLaterBtn.text = "⏱"

        // Icons are re-tinted with each button's current focus, because selected/activated may
        // have just changed while focus stayed put.
        updateActionIconTint(playBtn, playBtn.hasFocus())
        updateActionIconTint(resumeBtn, resumeBtn.hasFocus())
        updateActionIconTint(trailerBtn, trailerBtn.hasFocus())
        updateActionIconTint(followBtn, followBtn.hasFocus())
        updateActionIconTint(favoriteBtn, favoriteBtn.hasFocus())
        updateActionIconTint(watchLaterBtn, watchLaterBtn.hasFocus())
    }

    /**
     * For a movie, progress saved under the content key takes priority, and the plain id is the
     * fallback. Series use only the id, and live items have no progress.
     */
    private fun progressFor(item: FireContentItem): VodProgressStore.ProgressEntry? {
        return when (item.type) {
            FireContentType.MOVIE -> {
                val contentKey = progressStore.buildMovieContentKey(
                    movieId = item.id,
                    playableUrl = item.playableUrl,
                    titleFallback = item.title
                )
                progressStore.getProgress(contentKey) ?: progressStore.getProgress(item.id)
            }
            FireContentType.SERIES -> progressStore.getProgress(item.id)
            FireContentType.LIVE -> null
        }
    }

    /**
     * Same lookup as the favorite block in refreshActions. Used after a toggle to pick the toast
     * text.
     */
    private fun isFavorite(item: FireContentItem): Boolean = when (item.type) {
        FireContentType.MOVIE -> prefs.movieFavoriteIds.contains(item.id)
        FireContentType.SERIES -> prefs.seriesFavoriteIds.contains(item.id)
        FireContentType.LIVE -> false
    }

    private fun isWatchLater(item: FireContentItem): Boolean = when (item.type) {
        FireContentType.MOVIE -> prefs.movieWatchLaterIds.contains(item.id)
        FireContentType.SERIES -> prefs.seriesWatchLaterIds.contains(item.id)
        FireContentType.LIVE -> false
    }

    /**
     * apply() writes the timestamp asynchronously. Each toggle overwrites it with the newer time.
     */
    private fun markCollectionsDirty() {
        sharedPrefs.edit().putLong(KEY_COLLECTIONS_DIRTY_AT, System.currentTimeMillis()).apply()
    }

    /**
     * Applies fixed sizes to the action buttons. Only the title size depends on the density
     * config's compact flag. Each button's compound drawables are cleared, so the glyph text is
     * the only icon.
     */
    private fun applyDensity() {
        densityConfig = densityManager.currentConfig(prefs.getFireUiScale())
        compactMode = densityConfig.actionCompact
        val d = resources.displayMetrics.density
        // Converts dp to whole pixels by truncation. For example, density 1.5 turns 44dp into 66px
        // and 52dp into 78px.
        fun dp(v: Float): Int = (v * d).toInt()

        // The four icon buttons become squares of this size. Play and resume fill the width at
        // 52dp tall.
        val followSize = 44f
        listOf(followBtn, favoriteBtn, watchLaterBtn, trailerBtn).forEach { b ->
            val lp = b.layoutParams as ViewGroup.MarginLayoutParams
            lp.width = dp(followSize)
            lp.height = dp(followSize)
            b.layoutParams = lp
            b.setTextSize(18f)
            b.maxLines = 1
            b.gravity = Gravity.CENTER
            b.includeFontPadding = false
            b.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        val primaryHeight = dp(52f)
        listOf(playBtn, resumeBtn).forEach { b ->
            val lp = b.layoutParams as ViewGroup.MarginLayoutParams
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = primaryHeight
            b.layoutParams = lp
            b.setTextSize(16f)
            b.maxLines = 1
            b.gravity = Gravity.CENTER
            b.includeFontPadding = false
            b.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // Default labels. refreshActions at the end replaces the play and favorite labels with
        // state-dependent ones.
        playBtn.text = "▶  Play"
        resumeBtn.text = "▶  Resume"
        favoriteBtn.text = "☆"
        watchLaterBtn.text = "⏱"
        trailerBtn.text = "▷"
        trailerBtn.visibility = View.GONE
        titleView.setTextSize(if (compactMode) 24f else 28f)
        metaView.setTextSize(13f)
        overviewView.setTextSize(14f)

        (moreRecycler.layoutManager as? GridLayoutManager)?.spanCount = 1
        // Must come after the label resets above. Otherwise a resumable or favourite item would
        // show the default text.
        refreshActions()
    }

    /**
     * Decides canTrackSeries in up to two steps, calling refreshActions after each. Non-series
     * items are switched off at once.
     */
    private fun refreshTrackAvailability() {
        if (item.type != FireContentType.SERIES) {
            canTrackSeries = false
            refreshActions()
            return
        }
        // The cached status is applied first so the follow button is right straight away. A
        // non-blank network result then replaces it. A blank id skips both, and a null status counts as
        // trackable.
        val tmdbId = item.tmdbId.trim().ifBlank { null }
        val cachedStatus = tmdbId?.let { trackStatusPrefs.getString(it, null) }
        canTrackSeries = isTrackableStatus(cachedStatus)
        refreshActions()
        // From here tmdbId is non-null, so the coroutine always has an id to store and query.
        if (tmdbId.isNullOrBlank()) return

        // The network call runs on IO. With no read token, status is null, and a failed request
        // also yields null.
        lifecycleScope.launch(Dispatchers.IO) {
            val token = prefs.tmdbReadToken.trim()
            val status = if (token.isBlank()) {
                null
            } else {
                runCatching {
                    TmdbClient(token).getTvAiringInfo(tmdbId)?.status?.trim()
                }.getOrNull()
            }
            // Only a non-blank status is cached, so a failed lookup never erases an earlier cached
            // value.
            if (!status.isNullOrBlank()) {
                trackStatusPrefs.edit().putString(tmdbId, status).apply()
            }
            withContext(Dispatchers.Main) {
                // For example, cached "Ended" and fetched "Returning Series" give true. If the
                // fetch fails, the cached "Ended" still gives false.
                canTrackSeries = isTrackableStatus(status?.takeIf { it.isNotBlank() } ?: cachedStatus)
                refreshActions()
            }
        }
    }

    internal fun isTrackableStatus(status: String?): Boolean {
        // Only finished series are excluded from follow tracking.
        val normalized = status?.trim()?.lowercase(Locale.ROOT)
        // Comparison ignores case and surrounding spaces, so " Ended " gives false. Null, blank or
        // any other text gives true.
        return when (normalized) {
            "ended", "canceled", "cancelled" -> false
            else -> true
        }
    }

    /**
     * Returns whether focus was actually taken. Every refusal is logged with the caller's reason,
     * and none throws.
     */
    private fun safeRequestFocus(target: View?, reason: String): Boolean {
        if (isFinishing || isDestroyed) {
            Log.w(tag, "DETAILS_FOCUS_SKIPPED reason=$reason cause=activity_not_ready")
            return false
        }
        val safeTarget = target ?: run {
            Log.w(tag, "DETAILS_FOCUS_SKIPPED reason=$reason cause=target_null")
            return false
        }
        // A view that is detached, hidden (on itself or through any parent) or unfocusable is
        // skipped, not just left without focus.
        if (!safeTarget.isAttachedToWindow || !safeTarget.isShown || !safeTarget.isFocusable) {
            Log.w(
                tag,
                "DETAILS_FOCUS_SKIPPED reason=$reason cause=target_unready attached=${safeTarget.isAttachedToWindow} shown=${safeTarget.isShown} focusable=${safeTarget.isFocusable}"
            )
            return false
        }
        // An exception from requestFocus is logged and reported as false.
        return runCatching { safeTarget.requestFocus() }
            .onFailure { error -> Log.e(tag, "DETAILS_FOCUS_FAIL reason=$reason", error) }
            .getOrDefault(false)
    }

}
