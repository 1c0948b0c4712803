package com.obrivio.tv.ui.spark

import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.ui.TvSearchIndexStore
import com.obrivio.tv.ui.fire.FireRowSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.HashMap
import java.util.LinkedHashMap

class SparkHomeFragment : Fragment() {

    private val rowCache = LinkedHashMap<SparkTab, List<FireRowSection>>()
    private var selectedTab = SparkTab.HOME
    private var focusedTab: SparkTab? = null
    private var hasCompletedInitialBrowseLoad: Boolean = false
    private var deferredRefreshJob: Job? = null
    private val TAB_STALE_MS = 5 * 60_000L // 5 minutes
    private val lastFocusedColumnIndexByRow = LinkedHashMap<Int, Int>()
    private var lastFocusedRowIndex: Int = 0
    private var lastFocusedBrowseTab: SparkTab = SparkTab.HOME
    private var lastBrowseFocusRestoreAtMs: Long = 0L
    private val tabBuiltAtMs = HashMap<SparkTab, Long>()
    private lateinit var topTabs: LinearLayout
    private lateinit var rowsRecycler: RecyclerView

    private fun filterMyListRows(sections: List<FireRowSection>): List<FireRowSection> {
        return sections.filter {
            val t = it.title
            t.contains("Continue", ignoreCase = true) || t.contains("Followed", ignoreCase = true) ||
                t.contains("Favorite", ignoreCase = true) || t.contains("Classic", ignoreCase = true) ||
                t.contains("Watch Later", ignoreCase = true)
        }
    }

    private fun scheduleDeferredRefresh(tab: SparkTab) {
        if (!hasCompletedInitialBrowseLoad) return
        if (tab == SparkTab.SEARCH || tab == SparkTab.SETTINGS || tab == SparkTab.LIVE) return

        // Only the latest refresh may run, so rapid tab changes don't stack rebuilds.
        deferredRefreshJob?.cancel()
        deferredRefreshJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(800)
            // The 800 ms wait lets quick tab hops pass. The check afterwards drops work for a tab
            // that is no longer selected or a detached fragment.
            if (!isAdded || selectedTab != tab) return@launch
            // A tab that was never built has no entry and counts from 0, so it is always stale.
            // Otherwise, built 6 minutes ago gives 360000 > 300000, so it is stale.
            val stale = System.currentTimeMillis() - (tabBuiltAtMs[tab] ?: 0L) > TAB_STALE_MS
            val buildStart = SystemClock.elapsedRealtime()
            val rows = withContext(Dispatchers.IO) { refreshedRows(tab, stale) }
            val buildEnd = SystemClock.elapsedRealtime()
            // The user may switch tabs while rows build on IO. Rows are applied only if this tab
            // is still selected, and an empty result keeps the cached rows.
            if (rows.isNotEmpty() && selectedTab == tab) {
                // Focus is checked before submitting, because replacing the rows can move focus
                // out of the recycler.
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

    private fun focusTab(tab: SparkTab) {
        val index = SparkTab.entries.indexOf(tab)
        // This assumes the tab views are added in the same order as SparkTab entries.
        if (index >= 0 && index < topTabs.childCount) {
            topTabs.getChildAt(index)?.requestFocus()
        }
    }

    internal fun requestSelectedRailFocus() {
        focusedTab = selectedTab
        renderRailChrome()
        focusTab(selectedTab)
    }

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
                    // A saved column can point past a row that has shrunk. For example, saved 12
                    // with 5 items gives 4.
                    val targetColumn = savedColumn.coerceIn(0, itemCount - 1)
                    savedRowRecycler.scrollToPosition(targetColumn)
                    // Focus is requested after the scroll has laid out the target item, because
                    // findViewByPosition returns null for positions not yet bound.
                    savedRowRecycler.post {
                        savedRowRecycler.layoutManager?.findViewByPosition(targetColumn)?.requestFocus()
                    }
                }
            }
        }, 120)
    }

    private fun prewarmSearchIndex() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                val store = TvSearchIndexStore(requireContext())
                // When the cache is not fresh, any older cache is loaded and the index rebuilt.
                // runCatching swallows every failure here, including a detached context.
                if (!store.loadCacheIfFresh()) {
                    store.loadCacheIfPresent()
                    store.rebuildFromCachedSources(true)
                }
                store.prewarmProviderCaches(getPrefs())
            }
        }
    }

    private fun scheduleDeferredPrewarm() {
        view?.postDelayed({
            if (isAdded) prewarmSearchIndex()
        }, 1800)
    }

    private fun startupTabFromPrefs(): SparkTab {
        // Unknown or unmatched values fall back to HOME.
        return when (getPrefs().sparkStartupTab.lowercase()) {
            "live" -> SparkTab.LIVE
            "tv" -> SparkTab.TV
            "movies" -> SparkTab.MOVIES
            "my_list" -> SparkTab.MY_LIST
            else -> SparkTab.HOME
        }
    }

    private fun View?.isDescendantOf(ancestor: View): Boolean {
        var current = this
        while (current != null) {
            if (current === ancestor) return true
            // The walk stops at the root, whose parent is not a View.
            current = current.parent as? View
        }
        return false
    }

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
}
