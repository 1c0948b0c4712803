package com.obrivio.tv.ui.fire

import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.ui.DVR.DvrRecorder
import com.obrivio.tv.ui.DVR.DvrStateStore
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.multiview.LiveQuickMenuFragment
import java.util.concurrent.TimeUnit

class FireLiveFragment : Fragment() {

    internal lateinit var prefs: AppPreferences
    private lateinit var tag: String
    private lateinit var quickMenuTag: String

    private lateinit var playerView: PlayerView
    private lateinit var previewSection: LinearLayout
    private lateinit var headerContainer: View
    private lateinit var listsHost: FrameLayout
    private lateinit var nowNext: TextView
    private lateinit var progress: ProgressBar
    private lateinit var description: TextView
    private lateinit var tabsRecycler: RecyclerView
    private lateinit var transportHud: TextView
    private lateinit var recIndicator: TextView

    private lateinit var recTickHandler: Handler
    private lateinit var recTickRunnable: Runnable

    private lateinit var transportHudHandler: Handler

    private lateinit var activeChannels: List<XtreamChannel>

    private var selectedChannel: XtreamChannel? = null
    private var focusedChannelIndex: Int = 0

    private var previewDefaultHeightPx: Int = 0
    private var isFullscreen: Boolean = false
    private var backPressCallback: OnBackPressedCallback? = null
    private var lastTunedChannelId: String? = null
    private var lastTuneAtMs: Long = 0L
    private fun isTimeshiftAllowed(): Boolean = prefs.timeShiftEnabled
    private fun isDvrEnabled(): Boolean = !isFireTvSafeMode()

    private fun togglePausePlay() {
        if (!isTimeshiftAllowed()) {
            showTransportHud("❚❚")
            return
        }
        LivePlaybackManager.enableTimeshift(true)
        val player = LivePlaybackManager.get(requireContext())
        if (player.isPlaying) {
            LivePlaybackManager.pauseTimeshift()
            showTransportHud("❚❚")
        } else {
            LivePlaybackManager.resumeTimeshift()
            // Resets speed so a previous fast-forward or rewind rate does not carry over after
            // resume.
            LivePlaybackManager.setTimeshiftSpeed(1.0f)
            showTransportHud("▶")
        }
    }


    private fun toggleRecord() {
        val ctx = requireContext()
        if (!isDvrEnabled()) {
            Toast.makeText(ctx, "DVR not available on this device", Toast.LENGTH_SHORT).show()
            return
        }
        val channel = selectedChannel
        if (channel == null) {
            Toast.makeText(ctx, "No channel selected", Toast.LENGTH_SHORT).show()
            return
        }
        if (DvrStateStore.isRecording(ctx)) {
            DvrRecorder.stop(ctx)
            Toast.makeText(ctx, "Recording stopped — saved to DVR", Toast.LENGTH_SHORT).show()
        } else {
            val url = LivePlaybackManager.propCurrentUrl()
            if (url == null) {
                Toast.makeText(ctx, "Stream not ready", Toast.LENGTH_SHORT).show()
                return
            }
            // Recording needs the current stream URL; a null URL leaves the recording state
            // unchanged.
            DvrRecorder.start(ctx, url, channel.name)
            Toast.makeText(ctx, "Recording started: ${channel.name}", Toast.LENGTH_SHORT).show()
        }
        // Runs after both start and stop so the indicator matches the new state.
        updateRecIndicator()
    }

    private fun showTransportHud(message: String) {
        if (!isAdded) return
        // Cancels a pending fade so the new message gets its full 1500 ms on screen.
        transportHudHandler.removeCallbacksAndMessages(null)
        transportHud.text = message
        transportHud.visibility = View.VISIBLE
        transportHud.alpha = 1f
        transportHudHandler.postDelayed({
            // The fragment may be detached during the 1500 ms delay.
            if (!isAdded) return@postDelayed
            transportHud.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    transportHud.visibility = View.GONE
                }
                .start()
        }, 1500)
    }

    private fun updateRecIndicator() {
        if (!isAdded) return
        val ctx = context ?: return
        val isRecording = DvrStateStore.isRecording(ctx)
        // Clears any queued tick before posting a new one, so this method never leaves two ticks
        // pending.
        recTickHandler.removeCallbacks(recTickRunnable)
        if (isRecording) {
            val elapsedMs = System.currentTimeMillis() - DvrStateStore.getStartedAtMs(ctx)
            val mins = TimeUnit.MILLISECONDS.toMinutes(elapsedMs)
            // Seconds wrap at 60 but minutes do not, e.g. 125000 ms shows 2:05 and 75 minutes
            // shows 75:00.
            val secs = TimeUnit.MILLISECONDS.toSeconds(elapsedMs) % 60
            recIndicator.text = String.format("● REC %d:%02d", mins, secs)
            recIndicator.visibility = View.VISIBLE
            recTickHandler.postDelayed(recTickRunnable, 1_000)
        } else {
            recIndicator.visibility = View.GONE
        }
    }

    private fun showLiveQuickMenu() {
        val fm: FragmentManager = activity?.supportFragmentManager ?: return
        // Prevents stacking a second quick menu on top of an open one.
        if (fm.findFragmentByTag(quickMenuTag) != null) return
        Log.d(tag, "FIRE_LIVE quick_menu open")
        val menu = LiveQuickMenuFragment.newInstance()
        menu.setDvrAllowed(isDvrEnabled())
        menu.setOnRecordToggle { toggleRecord() }
        menu.setOnDismiss {
            // Posted so focus returns to the player after the menu has been removed.
            if (isFullscreen) playerView.post { playerView.requestFocus() }
        }
        fm.beginTransaction()
            .add(android.R.id.content, menu, quickMenuTag)
            .commitAllowingStateLoss()
    }

    private fun applyFullscreenUi(fullscreen: Boolean) {
        val lp = previewSection.layoutParams as? LinearLayout.LayoutParams ?: return

        if (fullscreen) {
            headerContainer.visibility = View.GONE
            listsHost.visibility = View.GONE
            nowNext.visibility = View.GONE
            progress.visibility = View.GONE
            description.visibility = View.GONE
            // Height 0 with weight 1 lets the preview take all remaining space in the parent
            // LinearLayout.
            lp.height = 0
            lp.weight = 1f
        } else {
            headerContainer.visibility = View.VISIBLE
            listsHost.visibility = View.VISIBLE
            nowNext.visibility = View.VISIBLE
            progress.visibility = View.VISIBLE
            description.visibility = View.VISIBLE
            // Falls back to WRAP_CONTENT when no default height was recorded (0 or less).
            lp.height = if (previewDefaultHeightPx > 0) previewDefaultHeightPx else ViewGroup.LayoutParams.WRAP_CONTENT
            lp.weight = 0f
        }
        // Reassigning the params makes the view lay out again with the new size.
        previewSection.layoutParams = lp
    }

    private fun setupFullscreenBackHandling() {
        // Drops any earlier callback so repeated setup never leaves two callbacks both handling
        // one back press.
        backPressCallback?.remove()
        backPressCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isFullscreen) {
                    exitFullscreenMode()
                    return
                }

                val parentHome = parentFragment as? FireHomeFragment
                if (parentHome?.handleBackToHomeFromLive() == true) {
                    return
                }

                // Disabling first keeps the dispatcher from calling this callback again, which
                // would loop. The next callback or the activity's default then handles back, and
                // re-enabling keeps this callback active for later presses.
                isEnabled = false
                requireActivity().onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback!!)
    }

    private fun zapRelative(delta: Int) {
        if (activeChannels.isEmpty()) return
        // Clamps at both ends with no wrap-around; at the first or last channel the next line
        // returns without retuning.
        val next = (focusedChannelIndex + delta).coerceIn(0, activeChannels.lastIndex)
        if (next == focusedChannelIndex) return
        val channel = activeChannels[next]
        focusedChannelIndex = next
        selectedChannel = channel
        // Zapping skips the debounce, so every accepted step tunes.
        tunePreview(channel, next, enforceDebounce = false)
        Log.d(tag, "FIRE_LIVE_ZAP channelId=${channel.id} idx=$next fullscreen=$isFullscreen")
    }

    private fun stepGuideChannel(delta: Int) {
        if (activeChannels.isEmpty()) return
        val next = (focusedChannelIndex + delta).coerceIn(0, activeChannels.lastIndex)
        if (next == focusedChannelIndex) return
        val channel = activeChannels[next]
        focusedChannelIndex = next
        selectedChannel = channel
        tunePreview(channel, next, enforceDebounce = false)
        focusChannelAt(next)
        Log.d(tag, "FIRE_LIVE_GUIDE_STEP channelId=${channel.id} idx=$next")
    }

    private fun focusCategoriesSafely(preferredIndex: Int) {
        Log.d(tag, "CAT_FOCUS_REQUEST")
        val rv = tabsRecycler
        val total = rv.adapter?.itemCount ?: 0
        if (!isAdded || view == null || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            Log.d(tag, "CAT_FOCUS_SKIPPED reason=not_resumed")
            return
        }
        if (!rv.isShown || !rv.isAttachedToWindow) {
            Log.d(tag, "CAT_FOCUS_SKIPPED reason=not_attached")
            return
        }
        if (total <= 0) {
            Log.d(tag, "CAT_FOCUS_SKIPPED reason=empty")
            return
        }
        // Clamps the requested index, e.g. 9 with 4 chips becomes 3.
        val target = preferredIndex.coerceIn(0, total - 1)

        // Posting defers the scroll and focus until after the pending layout. State is checked
        // again inside because the fragment or window may change before the post runs.
        rv.post {
            try {
                if (!isAdded || activity?.isFinishing == true || activity?.isDestroyed == true) {
                    Log.d(tag, "CAT_FOCUS_SKIPPED reason=inactive")
                    return@post
                }
                if (!rv.isShown || !rv.isAttachedToWindow) {
                    Log.d(tag, "CAT_FOCUS_SKIPPED reason=not_attached")
                    return@post
                }
                (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(target, 0)
                // The holder can still be null if the scroll has not laid out the item yet; that
                // case is skipped rather than retried.
                val vh = rv.findViewHolderForAdapterPosition(target)
                val v = vh?.itemView
                if (v == null || !v.isFocusable) {
                    Log.d(tag, "CAT_FOCUS_SKIPPED reason=no_target")
                    return@post
                }
                safeRequestFocus(v, "category_chip_$target")
                Log.d(tag, "CAT_FOCUS_SUCCESS index=$target")
            } catch (t: Throwable) {
                Log.e(tag, "CAT_FOCUS_FAIL exception=${t.message}", t)
            }
        }
    }

    // Ignores a repeated tune of the same channel within 250 ms.
    private fun shouldDebounce(channelId: String): Boolean {
        // Blank ids are never debounced and never recorded.
        if (channelId.isBlank()) return false
        val now = SystemClock.elapsedRealtime()
        val debounced = channelId == lastTunedChannelId && (now - lastTuneAtMs) < 250L
        // The timestamp moves only on an accepted tune, so the 250 ms window counts from the last
        // accepted tune, not from the last press.
        if (!debounced) {
            lastTunedChannelId = channelId
            lastTuneAtMs = now
        }
        return debounced
    }

}
