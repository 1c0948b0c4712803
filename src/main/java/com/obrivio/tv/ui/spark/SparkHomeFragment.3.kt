package com.obrivio.tv.ui.spark

import android.animation.ValueAnimator
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.media3.ui.PlayerView
import com.obrivio.tv.R
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.fire.FireLiveFragment
import com.obrivio.tv.ui.fire.FireRowSection
import java.util.LinkedHashMap
import kotlinx.coroutines.Job

class SparkHomeFragment : Fragment() {
    private lateinit var topTabs: LinearLayout
    private lateinit var heroBackdrop: ImageView
    private lateinit var browseContent: View
    private lateinit var liveContainer: FrameLayout
    private lateinit var settingsContainer: FrameLayout
    private lateinit var searchContainer: FrameLayout
    private lateinit var watchPartyContainer: FrameLayout

    private var liveFragment: FireLiveFragment? = null
    private var liveTuneJob: Job? = null
    private var selectedTab = SparkTab.HOME
    private val rowCache = LinkedHashMap<SparkTab, List<FireRowSection>>()

    // Mini player
    private var miniPlayerView: PlayerView? = null
    private var miniPlayerActive: Boolean = false
    private var miniPlayerStub: ViewStub? = null
    private var miniPlayerInfo: View? = null
    private var miniPlayerHint: TextView? = null
    private var miniPlayerChannel: TextView? = null
    private var miniPlayerStop: TextView? = null

    // Hero banner references for hide/show
    private var heroTextBlock: View? = null
    private var sectionHeader: View? = null
    private var heroBanner: View? = null
    private var heroScrim: View? = null

    private enum class SparkTab(val label: String) {
        HOME("Home"),
        MOVIES("Movies"),
        TV("TV Shows"),
        LIVE("Live TV"),
        MY_LIST("My List"),
        WATCH_PARTY("WatchParty"),
        SEARCH("Search"),
        SETTINGS("Settings")
    }

    private fun selectTab(tab: SparkTab, triggerExternal: Boolean) {
        val previousTab = selectedTab
        selectedTab = tab
        // Leaving a tab drops its cached rows, so returning to it reloads them; reselecting the
        // same tab keeps the cache.
        if (previousTab != tab) rowCache.remove(previousTab)
        // Audio and mini-player state switch before the containers do, so the live stream moves
        // between surfaces before the new tab shows.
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

    private fun handleLiveTabAudioTransition(previousTab: SparkTab, nextTab: SparkTab) {
        // Reselecting the current tab only brings audio back in line with that tab, with no attach
        // or detach transition.
        if (previousTab == nextTab) {
            syncLiveAudioForSelectedTab()
            return
        }
        if (previousTab == SparkTab.LIVE && nextTab != SparkTab.LIVE) {
            liveTuneJob?.cancel()
            // The shared player is kept alive here so the mini player can keep showing the same
            // stream; only stopMiniPlayer releases it.
            liveFragment?.shutdownPreview(releaseSharedPlayer = false)
            attachMiniPlayer()
            return
        }
        if (nextTab == SparkTab.LIVE) {
            detachMiniPlayer()
        }
    }

    private fun syncLiveAudioForSelectedTab() {
        if (selectedTab == SparkTab.LIVE) {
            detachMiniPlayer()
            runCatching { LivePlaybackManager.unmuteForLive() }
            return
        }
        // A current URL means a stream is still running, so it resumes in the mini player; with no
        // URL there is nothing to show, so audio is only muted.
        if (LivePlaybackManager.propCurrentUrl() != null) {
            runCatching { LivePlaybackManager.resumeAfterVod(requireContext()) }
            attachMiniPlayer()
        } else {
            runCatching { LivePlaybackManager.muteForHome() }
        }
    }

    private fun ensureMiniPlayerView(): PlayerView? {
        miniPlayerView?.let { return it }
        val stub = miniPlayerStub ?: return null
        // A ViewStub inflates only once, so the result is cached. A failed inflate or a
        // non-PlayerView result gives null, and attachMiniPlayer then does nothing.
        val inflated = runCatching { stub.inflate() as? PlayerView }.getOrNull()
        if (inflated != null) miniPlayerView = inflated
        return inflated
    }

    private fun attachMiniPlayer() {
        val pv = ensureMiniPlayerView() ?: return
        runCatching { LivePlaybackManager.attachToPlayerView(pv) }
        pv.useController = false
        pv.visibility = View.VISIBLE
        miniPlayerInfo?.visibility = View.VISIBLE
        miniPlayerHint?.visibility = View.VISIBLE
        miniPlayerChannel?.text = prefs.lastLiveName.ifBlank { "Live TV" }

        // STOP button
        miniPlayerStop?.setOnClickListener { stopMiniPlayer() }
        miniPlayerStop?.isFocusable = true
        miniPlayerStop?.isFocusableInTouchMode = true
        miniPlayerStop?.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                // Left and right move focus between the banner and the stop button.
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
        animateBrowseMarginTop(0)

        // Set after the views are wired; detachMiniPlayer does nothing while this is false, so
        // repeated detaches are harmless.
        miniPlayerActive = true
        // Expand banner from thin (148dp) to full height when mini player is active
        animateBannerHeight(270)
    }

    private fun detachMiniPlayer() {
        val pv = miniPlayerView ?: return
        // Also stops a detach from re-showing the hero visuals when the mini player was never
        // attached.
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
        // Clears the key routing between banner and stop button that attachMiniPlayer set up.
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
        // The animated container is the player view's parent, so nothing animates until the stub
        // has been inflated.
        val container = miniPlayerView?.parent as? View ?: return
        val density = container.resources.displayMetrics.density
        val targetPx = (targetDp * density).toInt()
        // A height of zero or less (match or wrap content) counts as the 148dp strip. At density
        // 2.0 that is 296px, and a 270dp target is 540px.
        val currentPx = if (container.layoutParams.height > 0) container.layoutParams.height
            else (148f * density).toInt()
        // No animation when already at the target height.
        if (currentPx == targetPx) return
        ValueAnimator.ofInt(currentPx, targetPx).apply {
            duration = 250L
            interpolator = DecelerateInterpolator()
            addUpdateListener { anim ->
                val lp = container.layoutParams
                lp.height = anim.animatedValue as Int
                container.layoutParams = lp
            }
        }.start()
    }

    /** Animate browse content top margin to push content down/up when mini player opens/closes */
    private fun animateBrowseMarginTop(targetDp: Int) {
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

    private fun stopMiniPlayer() {
        liveTuneJob?.cancel()
        // Unlike leaving the live tab, stop releases the shared player, which ends playback.
        liveFragment?.shutdownPreview(releaseSharedPlayer = true)
        liveFragment = null
        runCatching { LivePlaybackManager.release() }
        detachMiniPlayer()
        // Focus is posted so it lands after the hide and relayout changes from the detach.
        topTabs.post { focusTab(selectedTab) }
    }

    private fun showBrowseTab() {
        browseContent.visibility = View.VISIBLE
        liveContainer.visibility = View.GONE
        settingsContainer.visibility = View.GONE
        searchContainer.visibility = View.GONE
        watchPartyContainer.visibility = View.GONE
    }

}
