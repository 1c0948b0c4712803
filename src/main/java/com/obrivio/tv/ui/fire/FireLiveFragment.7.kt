package com.obrivio.tv.ui.fire

import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.device.DeviceProfileRegistry
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.PlayerActivity
import com.obrivio.tv.ui.SparkHomeActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FireLiveFragment : Fragment() {
    private val categories = mutableListOf<XtreamCategory>()

    private lateinit var tabAdapter: FireLiveTabsAdapter

    private var xtreamClient: XtreamClient? = null
    private var activeCategoryId: String = ""
    private var focusedCategoryIndex = 0
    private var focusedChannelIndex = 0
    private var selectedChannel: XtreamChannel? = null
    private var launchingFullscreen = false
    private var isFullscreen = false

    private var tuneJob: Job? = null
    private var lastFullscreenTransitionMs: Long = 0L
    private var fullscreenTransitionInFlight: Boolean = false

    private lateinit var prefs: AppPreferences

    private lateinit var playerView: PlayerView
    private lateinit var nowNext: TextView
    private lateinit var description: TextView
    private lateinit var progress: ProgressBar

    private fun buildZipTokens(rawZip: String): Set<String> {
        val digits = rawZip.filter { it.isDigit() }
        // For example, "12345-6789" gives {"123456789", "123"}. Exactly three digits yields a
        // single token, and fewer than three yields none.
        if (digits.length < 3) return emptySet()
        return linkedSetOf(digits, digits.take(3))
    }

    private fun refreshSystemCategoriesOnly() {
        if (activeCategoryId == sysFavoritesId) return
        val focused = focusedCategoryIndex
        updateChannelsForCategory(activeCategoryId, false)
        // lastIndex is -1 for an empty list, so the floor keeps the index at 0.
        focusedCategoryIndex = focused.coerceIn(0, categories.lastIndex.coerceAtLeast(0))
        tabAdapter.submitList(categories.toList())
    }

    private fun scheduleTune(channel: XtreamChannel, index: Int) {
        // Each call cancels the pending one, so only the last channel chosen within 250 ms is
        // actually tuned.
        tuneJob?.cancel()
        tuneJob = lifecycleScope.launch {
            delay(250)
            tunePreview(channel, index, true)
        }
    }

    private val tag = "FireLiveFragment"

    private var epgJob: Job? = null

    private val nowTitleByChannelId: HashMap<String, String> = hashMapOf()

    private val sysFavoritesId = "-98"

    private val lastChannelIdByCategoryId = linkedMapOf<String, String>()

    private fun isFireTvSafeMode(): Boolean {
        val capabilities = DeviceProfileRegistry.current(requireContext())
        // Both the flag and a level of at least 2 are required.
        return capabilities.isFireTvSafeMode && capabilities.fireTvSafeModeLevel >= 2
    }

private fun tunePreview(channel: XtreamChannel, index: Int, enforceDebounce: Boolean) {
    if (enforceDebounce && shouldDebounce(channel.id)) return

    val streamUrl = buildStreamUrl(channel)
    
    if (!isValidStreamUrl(streamUrl)) return

    val isFragmentVisible = isResumed && isVisible
    // While hidden, the choice is remembered and persisted but nothing plays.
    if (!isFragmentVisible) {
        Log.d(tag, "tune_preview SKIPPED — fragment not visible id=${channel.id}")
        selectedChannel = channel
        prefs.lastChannelId = channel.id
        prefs.lastLiveName = channel.name
        prefs.lastLiveIndex = index
        return
    }

    Log.d(tag, "tune_preview id=${channel.id} idx=$index")
    // Attach the shared player to this PlayerView, then play the channel.
    LivePlaybackManager.attachToPlayerView(playerView)
    LivePlaybackManager.unmuteForLive()
    Log.d(tag, "LIVE_SHARED_PLAYER_VOLUME context=fire_preview_tune value=${LivePlaybackManager.currentSharedVolume()} mode=${LivePlaybackManager.currentMuteMode()}")
    LivePlaybackManager.play(requireContext(), streamUrl, channel.name, index)
    prefs.lastChannelId = channel.id
    prefs.lastLiveName = channel.name
    prefs.lastLiveIndex = index
    selectedChannel = channel
    // A blank category is not recorded as a last-channel key.
    if (activeCategoryId.isNotBlank()) {
        lastChannelIdByCategoryId[activeCategoryId] = channel.id
    }
    loadNowNext(channel)
}

private fun loadNowNext(channel: XtreamChannel) {
        // Cancelling keeps a slower, stale guide fetch from overwriting the newer channel's text.
        epgJob?.cancel()
        epgJob = lifecycleScope.launch {
            // Without a client, the previous guide text stays on screen.
            val client = xtreamClient ?: return@launch
            val programs = withContext(Dispatchers.IO) { client.fetchPrograms(channel) }
            if (programs.isEmpty()) {
                nowNext.text = "Now playing: ${channel.name}"
                description.text = "Guide data unavailable."
                progress.progress = 0
                nowTitleByChannelId[channel.id] = ""
                return@launch
            }

            val now = System.currentTimeMillis()
            val currentProgram =
                programs.firstOrNull { now in it.startMs..it.endMs } ?: programs.first()
            // Takes the first entry in list order that starts at or after the current program's
            // end.
            val nextProgram = programs.firstOrNull { it.startMs >= currentProgram.endMs }
            // This is the current clock time, not the program's start time.
            val time = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
            nowNext.text = "$time  •  Now: ${currentProgram.title}" +
                    if (nextProgram == null) "" else "  •  Next: ${nextProgram.title}"
            description.text = currentProgram.description.ifBlank { "No program description." }
            nowTitleByChannelId[channel.id] = currentProgram.title ?: ""

            // Worked example: a 60-minute program with 15 minutes elapsed gives 25. A total of at
            // least 1 avoids dividing by zero on a zero-length entry.
            val total = (currentProgram.endMs - currentProgram.startMs).coerceAtLeast(1)
            val elapsed = (now - currentProgram.startMs).coerceAtLeast(0).coerceAtMost(total)
            progress.progress = ((elapsed.toDouble() / total.toDouble()) * 100.0).toInt().coerceIn(0, 100)
        }
    }

    private fun enterFullscreenMode(channel: XtreamChannel, index: Int) {
        Log.i(tag, "FIRE_LIVE_CHANNEL_OK channelId=${channel.id}")
        Log.i(tag, "FULLSCREEN_REQUEST")
        val now = SystemClock.elapsedRealtime()
        // Drops the request while a launch is still queued or within 500 ms of the last one.
        // elapsedRealtime is monotonic, so wall-clock changes cannot reopen the window.
        if (fullscreenTransitionInFlight || now - lastFullscreenTransitionMs < 500L) {
            Log.i(tag, "FULLSCREEN_SKIPPED reason=throttled")
            return
        }
        if (isFullscreen) {
            Log.i(tag, "FULLSCREEN_SKIPPED reason=already_fullscreen")
            return
        }
        fullscreenTransitionInFlight = true
        lastFullscreenTransitionMs = now

        // lastFullscreenTransitionMs is already stamped, so a request right after a missing view
        // is still throttled for 500 ms.
        val fallbackView = view
        if (fallbackView == null) {
            fullscreenTransitionInFlight = false
            isFullscreen = false
            Log.i(tag, "FULLSCREEN_SKIPPED reason=no_view")
            return
        }
        // Posting defers the launch until after the current input event, which is why the fragment
        // state is checked again inside the block.
        fallbackView.post {
            try {
                if (!isAdded || isRemoving || activity?.isFinishing == true || activity?.isDestroyed == true) {
                    Log.i(tag, "FULLSCREEN_SKIPPED reason=inactive")
                    return@post
                }

                // A blank category is sent to the player as "all".
                val retainedCategoryId = activeCategoryId.ifBlank { "all" }
                val streamUrl = buildStreamUrl(channel)
                launchingFullscreen = true
                // Tell the player which home screen launched it.
                val source = if (activity is SparkHomeActivity) "spark" else "fire"
                val intent = Intent(requireContext(), PlayerActivity::class.java).apply {
                    putExtra("extra_playback_mode", "live")
                    putExtra("extra_stream_url", streamUrl)
                    putExtra("extra_channel_id", channel.id)
                    putExtra("extra_category_id", retainedCategoryId)
                    // Negative indices are sent as 0.
                    putExtra("extra_channel_index", index.coerceAtLeast(0))
                    putExtra("extra_source", source)
                    putExtra("extra_guide_channel_id", channel.id)
                    putExtra("extra_guide_category_id", retainedCategoryId)
                    putExtra("extra_guide_channel_position", index.coerceAtLeast(0))
                }
                startActivity(intent)
                Log.i(tag, "FIRE_LIVE_FULLSCREEN_LAUNCH channelId=${channel.id}")
                Log.i(tag, "FULLSCREEN_ENTER")

            } catch (e: Throwable) {
                // ensure state isn't left inconsistent
                isFullscreen = false
                Log.e(tag, "FULLSCREEN_FAIL exception=${e.message}", e)
            } finally {
                fullscreenTransitionInFlight = false
                lastFullscreenTransitionMs = SystemClock.elapsedRealtime()
            }
        }
    }

    private fun exitFullscreenMode(restoreListFocus: Boolean = true) {
        if (!isFullscreen) return

        isFullscreen = false
        applyFullscreenUi(false)
        Log.i(tag, "FULLSCREEN_EXIT")
        if (restoreListFocus) focusChannelAt(focusedChannelIndex)
    }

}
