package com.obrivio.tv.ui.spark

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.R
import com.obrivio.tv.ui.WatchPartyFragment
import com.obrivio.tv.ui.fire.FireLiveFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SparkHomeFragment : Fragment() {

    /**
     * Declaration order matters because renderRailChrome matches each entry's ordinal to the child
     * at the same index in topTabs. Reordering entries restyles the wrong views.
     */
    enum class SparkTab(val label: String) {
        HOME("Home"),
        MOVIES("Movies"),
        TV("TV Shows"),
        LIVE("Live TV"),
        MY_LIST("My List"),
        WATCH_PARTY("WatchParty"),
        SEARCH("Search"),
        SETTINGS("Settings"),
    }

    private lateinit var topTabs: LinearLayout
    private lateinit var sectionLabel: TextView
    private lateinit var emptyLabel: TextView
    private lateinit var loadingView: ProgressBar

    private lateinit var browseContent: View
    private lateinit var liveContainer: FrameLayout
    private lateinit var settingsContainer: FrameLayout
    private lateinit var searchContainer: FrameLayout
    private lateinit var watchPartyContainer: FrameLayout
    private var selectedTab: SparkTab = SparkTab.HOME
    /**
     * This is null when no rail tab holds focus, and then only the active tab is highlighted.
     */
    private var focusedTab: SparkTab? = null
    private var loadJob: Job? = null

    // Cache the last rendered tab pair; refresh labels only when it changes.
    private var railLastActive: SparkTab? = null
    private var railLastFocused: SparkTab? = null
    private var watchPartyFragment: WatchPartyFragment? = null
    private var liveFragment: FireLiveFragment? = null
    private var settingsFragment: SparkSettingsFragment? = null
    private var searchFragment: SparkSearchFragment? = null
    private var liveTuneJob: Job? = null

    private fun showWatchPartyTab() {
        // The browse load is cancelled because its views are hidden. Each show method hides every
        // other container, so exactly one stays visible.
        loadJob?.cancel()
        loadingView.visibility = View.GONE
        emptyLabel.visibility = View.GONE
        browseContent.visibility = View.GONE
        liveContainer.visibility = View.GONE
        settingsContainer.visibility = View.GONE
        searchContainer.visibility = View.GONE
        watchPartyContainer.visibility = View.VISIBLE
        ensureWatchPartyFragment()
        // Focus is posted so it is requested after the visibility change is applied, because a
        // GONE view cannot take focus.
        watchPartyContainer.post { watchPartyContainer.requestFocus() }
    }

    private fun ensureWatchPartyFragment() {
        // Looking up by tag first reuses a child fragment the manager already holds, such as one
        // restored after recreation, instead of adding a second one to the container.
        val existing = childFragmentManager.findFragmentByTag("spark_watchparty") as? WatchPartyFragment
        if (existing != null) {
            watchPartyFragment = existing
            return
        }
        val f = WatchPartyFragment()
        watchPartyFragment = f
        // commitNow attaches the fragment synchronously, so the focus request that follows can
        // reach it. The state-loss variant does not throw if state was already saved.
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
        // Cancelling the pending request means repeated LIVE selections leave only one delayed
        // focus request.
        liveTuneJob?.cancel()
        // The job is tied to the view lifecycle, so it is cancelled when the view is destroyed.
        liveTuneJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(400)
            // This is re-checked after the 400 ms wait because the user may have left LIVE or the
            // fragment may have detached in the meantime.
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
        // Focus goes to the search input rather than the container.
        searchContainer.post { searchFragment?.requestFocusOnInput() }
    }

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
        sectionLabel.text = active.label
        val count = topTabs.childCount
        for (i in 0 until count) {
            // Index i is both the child position and the ordinal. A non-TextView child is skipped
            // but still uses up its ordinal, and children past the last entry are ignored.
            val tv = topTabs.getChildAt(i) as? TextView ?: continue
            val tab = SparkTab.entries.getOrNull(i) ?: continue
            val isActive = tab == active
            val isFocused = tab == focused
            // Active wins over focused, so a tab that is both gets the active background at full
            // alpha.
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

}
