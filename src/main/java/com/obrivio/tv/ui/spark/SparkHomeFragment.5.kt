package com.obrivio.tv.ui.spark

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.ui.fire.FireBrowseMode
import com.obrivio.tv.ui.fire.FireRowSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SparkHomeFragment : Fragment() {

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

    private lateinit var emptyLabel: TextView
    private lateinit var loadingView: ProgressBar
    private lateinit var rowsRecycler: RecyclerView

    /** Cached full row payloads per tab to avoid reloading when switching. */
    private val rowCache = LinkedHashMap<SparkTab, List<FireRowSection>>()
    private val tabBuiltAtMs = HashMap<SparkTab, Long>()
    private var hasCompletedInitialBrowseLoad = false
    private val TAB_STALE_MS = 0L
    private var loadJob: Job? = null
    private var deferredRefreshJob: Job? = null

    private fun loadRowsForTab(tab: SparkTab) {
        val t0 = android.os.SystemClock.elapsedRealtime()
        // Cancel both jobs so a slower load for a previously chosen tab cannot submit its rows
        // over this tab.
        loadJob?.cancel()
        deferredRefreshJob?.cancel()
        emptyLabel.visibility = View.GONE
        // The in-memory cache wins over the repository session cache. An empty result from either
        // falls through to a full fetch.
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
            // 0 means this tab has never been stamped. Stamping it now sends later visits through
            // the staleness check.
            if (builtAt == 0L) {
                tabBuiltAtMs[tab] = System.currentTimeMillis()
                // First build: refresh unless the session cache is already complete
                val mode = when (tab) {
                    SparkTab.MOVIES -> FireBrowseMode.MOVIES
                    SparkTab.TV -> FireBrowseMode.TV
                    else -> null
                }
                // Only MOVIES and TV can skip the refresh, and only when their session cache is
                // already full.
                if (mode == null || !getProviderRepo().hasFullSessionCache(mode)) {
                    scheduleDeferredRefresh(tab)
                }
            } else if (System.currentTimeMillis() - builtAt > TAB_STALE_MS) {
                // Cache is stale — silently refresh in background, don't block UX
                scheduleDeferredRefresh(tab)
            }
            return
        }
        loadingView.visibility = View.VISIBLE
        // This runs on the view lifecycle, so destroying the view cancels it before it touches the
        // views below.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val rows = withContext(Dispatchers.IO) {
                fetchRowsForTab(tab)
            }
            loadingView.visibility = View.GONE
            // Empty results are cached too, but the isNotEmpty check above ignores them, so the
            // next visit fetches again.
            rowCache[tab] = rows
            tabBuiltAtMs[tab] = System.currentTimeMillis()
            submitAndPreload(rows)
            val hero = rows.firstOrNull()?.items?.firstOrNull()
            renderHero(hero)
            emptyLabel.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            emptyLabel.text = when (tab) {
                SparkTab.MY_LIST -> "Your library will appear here once you start saving favorites and watch later titles."
                else -> "Nothing to show yet."
            }
            if (rows.isNotEmpty()) hasCompletedInitialBrowseLoad = true
            // With no rows there is nothing to focus, so focus returns to the tab to keep D-pad
            // navigation alive.
            if (rows.isEmpty()) {
                focusTab(tab)
            } else if (activity?.currentFocus == null) {
                // Posted so focus is requested after the submitted rows are laid out.
                rowsRecycler.post { rowsRecycler.requestFocus() }
            }
        }
    }

    /**
     * LIVE, WATCH_PARTY, SEARCH and SETTINGS have no session cache and always fetch.
     */
    private fun cachedRowsForTab(tab: SparkTab): List<FireRowSection> = when (tab) {
        SparkTab.MOVIES -> getProviderRepo().getSessionHomeState(FireBrowseMode.MOVIES)?.rows.orEmpty()
        SparkTab.TV -> getProviderRepo().getSessionHomeState(FireBrowseMode.TV)?.rows.orEmpty()
        SparkTab.HOME -> getProviderRepo().homeDashboardCache?.rows.orEmpty()
        SparkTab.MY_LIST -> filterMyListRows(getProviderRepo().homeDashboardCache?.rows.orEmpty())
        else -> emptyList()
    }

}
