package com.obrivio.tv.ui.fire

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel

class FireLiveFragment : Fragment() {
    private val tag = "LiveFragment"

    private lateinit var channelsRecycler: RecyclerView
    private lateinit var focusQaOverlay: TextView
    internal lateinit var prefs: AppPreferences
    private val categories = mutableListOf<XtreamCategory>()
    private var activeChannels = mutableListOf<XtreamChannel>()
    private var focusedChannelIndex: Int = 0
    private var currentFocusPanel: String? = null
    private var currentFocusIndex: Int = 0

    private fun buildStreamUrl(channel: XtreamChannel): String {
        val streamId = channel.streamId.trim()
        // A stream id that is already a full URL is used as is, ahead of playableUrl and the built
        // URL.
        if (streamId.startsWith("http", true) ||
            streamId.startsWith("rtsp", true) ||
            streamId.startsWith("udp", true)
        ) return streamId

        if (channel.playableUrl.isNotBlank()) return channel.playableUrl

        // Fall back to the Xtream live URL built from the saved account settings
        val baseUrl = prefs.baseUrl.trim().trimEnd('/')
        val username = prefs.username.trim()
        val password = prefs.password.trim()

        // With incomplete account settings, the raw stream id is returned unchanged and may not be
        // a URL.
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
            return streamId
        }

        return "$baseUrl/live/$username/$password/${channel.streamId}.ts"
    }

    private fun isValidStreamUrl(url: String): Boolean =
        url.isNotBlank() && (
            url.startsWith("http", true) || url.startsWith("rtsp", true) || url.startsWith("udp", true) ||
                url.startsWith("content://", true) || url.startsWith("file://", true)
            )

    private fun focusChannelAt(index: Int) {
        if (activeChannels.isEmpty()) return
        // coerceIn clamps the index to 0..lastIndex, so 12 with 10 channels becomes 9 and -1
        // becomes 0; the empty check above is needed because coerceIn(0, -1) throws.
        val safeIndex = index.coerceIn(0, activeChannels.lastIndex)
        focusedChannelIndex = safeIndex
        val channelId = activeChannels.getOrNull(safeIndex)?.id.orEmpty()
        Log.i(tag, "LIVE_GUIDE_RESTORE_CHANNEL channelId=$channelId index=$safeIndex")
        Log.d(tag, "LIVE_GUIDE_RESTORE_POSITION channelIndex=$safeIndex total=${activeChannels.size}")
        logFocusTransition(currentFocusPanel, currentFocusIndex, "LIVE_CHANNELS", safeIndex)
        currentFocusPanel = "LIVE_CHANNELS"
        currentFocusIndex = safeIndex
        updateFocusQaOverlay()

        // Posting runs the scroll after the current layout pass; before the row is laid out,
        // findViewHolderForAdapterPosition returns null.
        channelsRecycler.post {
            val layoutManager = channelsRecycler.layoutManager as? LinearLayoutManager
            layoutManager?.scrollToPositionWithOffset(safeIndex, 0)
            Log.i(tag, "LIVE_GUIDE_RESTORE_SCROLL channelIndex=$safeIndex")
            val immediateHolder = channelsRecycler.findViewHolderForAdapterPosition(safeIndex)
            val immediateView = immediateHolder?.itemView
            if (immediateView != null) {
                Log.i(tag, "LIVE_GUIDE_RESTORE_FOCUS channelId=$channelId index=$safeIndex")
                safeRequestFocus(immediateView, "channel_focus_$safeIndex")
            } else {
                // The row may not be laid out yet after scrolling; retry once shortly after
                channelsRecycler.postDelayed({
                    val delayedHolder = channelsRecycler.findViewHolderForAdapterPosition(safeIndex)
                    val delayedView = delayedHolder?.itemView
                    if (delayedView != null) {
                        Log.i(tag, "LIVE_GUIDE_RESTORE_FOCUS channelId=$channelId index=$safeIndex retry=true")
                        safeRequestFocus(delayedView, "channel_focus_retry_$safeIndex")
                    } else {
                        // There is only one retry; if the row is still missing, focus stays where
                        // it was.
                        Log.w(tag, "LIVE_GUIDE_RESTORE_FOCUS skipped channelId=$channelId index=$safeIndex reason=view_holder_missing")
                    }
                }, 48)
            }
        }
    }

    private fun safeRequestFocus(target: android.view.View?, reason: String) {
        if (target == null) {
            Log.d(tag, "CAT_FOCUS_SKIPPED reason=$reason target=null")
            return
        }
        // Focus is posted again so it lands after the scroll, and the checks below run at that
        // later time because the fragment may have been detached in between.
        view?.post {
            try {
                if (!isAdded || activity?.isFinishing == true || activity?.isDestroyed == true) {
                    Log.d(tag, "CAT_FOCUS_SKIPPED reason=$reason inactive")
                    return@post
                }
                // A detached, hidden or non-focusable view cannot take focus, so the request is
                // skipped and the view state is logged instead.
                if (!target.isAttachedToWindow || !target.isShown || !target.isFocusable) {
                    Log.d(tag, "CAT_FOCUS_SKIPPED reason=$reason attached=${target.isAttachedToWindow} shown=${target.isShown} focusable=${target.isFocusable}")
                    return@post
                }
                target.requestFocus()
            } catch (t: Throwable) {
                Log.e(tag, "CAT_FOCUS_FAIL reason=$reason exception=${t.message}", t)
            }
        }
    }

    private fun logFocusTransition(fromPanel: String?, fromIndex: Int, toPanel: String, toIndex: Int) {
        Log.d(tag, "FOCUS_QA fromPanel=$fromPanel fromIndex=$fromIndex -> toPanel=$toPanel toIndex=$toIndex")
    }

    private fun updateFocusQaOverlay() {
        if (!prefs.fireFocusQaMode) {
            focusQaOverlay.visibility = View.GONE
            return
        }

        // coerceAtLeast(1) keeps the total from showing 0, so an empty channel list reads "Channel
        // 1 / 1".
        val panelLabel = when (currentFocusPanel) {
            "LIVE_CATEGORIES" -> "Category ${currentFocusIndex + 1} / ${categories.size.coerceAtLeast(1)}"
            "LIVE_CHANNELS" -> "Channel ${currentFocusIndex + 1} / ${activeChannels.size.coerceAtLeast(1)}"
            else -> ""
        }

        focusQaOverlay.visibility = View.VISIBLE
        focusQaOverlay.text = "FOCUS ${currentFocusPanel} #${currentFocusIndex.coerceAtLeast(0)}${if (panelLabel.isBlank()) "" else "\n$panelLabel"}"
    }
}
