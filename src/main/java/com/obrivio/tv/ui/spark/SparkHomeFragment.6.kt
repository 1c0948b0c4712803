package com.obrivio.tv.ui.spark

import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.obrivio.tv.ui.fire.FireBrowseMode
import com.obrivio.tv.ui.fire.FireRowSection
import kotlinx.coroutines.Dispatchers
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

    /**
     * Only written inside withContext(Dispatchers.Main) here, so early rows are stored before the
     * final list is returned.
     */
    private val rowCache = LinkedHashMap<SparkTab, List<FireRowSection>>()
    private lateinit var loadingView: ProgressBar

    /**
     * Returns the rows for a tab. Every repository failure is caught and treated as no data, so
     * the worst result is an empty list. LIVE, WATCH_PARTY, SEARCH and SETTINGS get no rows here.
     * MOVIES and TV may render rows on the main thread before returning.
     */
    private suspend fun buildRowsForTab(tab: SparkTab, allowForceRefresh: Boolean): List<FireRowSection> {
        return when (tab) {
            SparkTab.HOME -> {
                val dashboard = runCatching {
                    // A cached dashboard, even one with no rows, skips the build; only a null
                    // cache triggers one.
                    getProviderRepo().getHomeDashboardCache() ?: getProviderRepo().buildHomeDashboardState()
                }.getOrNull()
                dashboard?.rows.orEmpty()
            }
            SparkTab.MOVIES -> {
                val quickState = runCatching {
                    getProviderRepo().loadCachedHomeState(FireBrowseMode.MOVIES)
                }.getOrNull()
                if (quickState != null && quickState.rows.isNotEmpty()) {
                    // Show the cached rows right away, then optionally refresh them.
                    withContext(Dispatchers.Main) {
                        rowCache[SparkTab.MOVIES] = quickState.rows
                        submitAndPreload(quickState.rows)
                        loadingView.visibility = View.GONE
                        // The hero gets the first item of the first row, or null when that row has
                        // no items.
                        renderHero(quickState.rows.firstOrNull()?.items?.firstOrNull())
                    }
                    // Without a forced refresh the cached rows are final and no build runs.
                    if (!allowForceRefresh) return quickState.rows
                    val fresh = runCatching {
                        getProviderRepo().buildHomeState(FireBrowseMode.MOVIES, true)
                    }.getOrNull()
                    // A failed or empty refresh keeps the cached rows already on screen instead of
                    // blanking them.
                    return fresh?.rows?.takeIf { it.isNotEmpty() } ?: quickState.rows
                }
                // No cached rows: show the dashboard while the full state is built.
                val dashboard = runCatching {
                    getProviderRepo().buildHomeDashboardState()
                }.getOrNull()
                // An empty dashboard is not shown, so the loading view stays visible here until
                // the full build finishes.
                if (dashboard != null && dashboard.rows.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        rowCache[SparkTab.MOVIES] = dashboard.rows
                        submitAndPreload(dashboard.rows)
                        loadingView.visibility = View.GONE
                        renderHero(dashboard.rows.firstOrNull()?.items?.firstOrNull())
                    }
                }
                val refreshed = runCatching {
                    getProviderRepo().buildHomeState(FireBrowseMode.MOVIES, allowForceRefresh)
                }.getOrNull()
                // Fallback order is built rows, then dashboard rows, then an empty list.
                refreshed?.rows?.takeIf { it.isNotEmpty() } ?: dashboard?.rows.orEmpty()
            }
            // Same flow as MOVIES, with FireBrowseMode.TV and rowCache keyed by TV.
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
            SparkTab.MY_LIST -> {
                val dashboard = runCatching {
                    getProviderRepo().buildHomeDashboardState()
                }.getOrNull()
                // Always rebuilds the dashboard rather than reading its cache, then keeps only
                // what filterMyListRows returns.
                filterMyListRows(dashboard?.rows.orEmpty())
            }
            else -> emptyList()
        }
    }
}
