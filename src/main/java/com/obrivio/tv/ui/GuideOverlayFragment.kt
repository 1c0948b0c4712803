/*
 * A TV guide overlay that lists channels, shows the focused channel's programmes in a second list,
 * and passes tune, close and mini-player-move requests to the hosting activity. Channels come from
 * CurrentChannels.channels, and the starting row comes from the activity's intent extras. Two
 * broadcast receivers, registered in onStart and removed in onStop, keep the REC button and the
 * activated channel row in step with recording state and the live channel. Recording is toggled by
 * sending START or STOP intents to DvrRecordingService, and the button is updated by re-reading
 * DvrStateStore after a short delay.
 */
package com.obrivio.tv.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.DVR.DvrRecordingService
import com.obrivio.tv.ui.DVR.DvrStateStore

class GuideOverlayFragment : Fragment(R.layout.fragment_guide_overlay) {

    companion object {
        fun newInstance(): GuideOverlayFragment = GuideOverlayFragment()
    }

    /**
     * The activity must implement this interface. If it doesn't, onViewCreated returns before any
     * view or adapter is set up, so the lateinit fields stay unassigned.
     */
    interface Host {
        fun onTuneChannelRequested(index: Int, channel: CurrentChannels.Channel)
        fun onGuideCloseRequested()
        fun onMiniPlayerMoveRequested(direction: Int)
    }

    private lateinit var titleNow: TextView
    private lateinit var hint: TextView
    private lateinit var recBtn: TextView

    private lateinit var channelsList: RecyclerView
    private lateinit var programsList: RecyclerView

    private lateinit var channelAdapter: GuideChannelAdapter
    private lateinit var programAdapter: GuideProgramAdapter

    /**
     * Position in the channel list, not an index into the full channel set; it is updated on every
     * focus change and used to place the first focus.
     */
    private var lastSelectedIndex: Int = 0

    /**
     * This receiver only updates the button. refreshRecUi itself returns early when the fragment
     * is detached or the button was never bound.
     */
    private val dvrReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != "com.obrivio.tv.ACTION_DVR_STATE_CHANGED") return
            refreshRecUi()
        }
    }

    private val liveChannelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast can arrive after onStart even when onViewCreated returned early, because
            // the Host check failed, and the adapter was never assigned.
            if (!isAdded || !::channelAdapter.isInitialized) return
            if (intent?.action != "com.obrivio.tv.ACTION_LIVE_CHANNEL_CHANGED") return
            // A missing or whitespace-only id is ignored, so the current activated row stays as it
            // is.
            val newId = intent.getStringExtra("extra_live_channel_id")?.trim().orEmpty()
            if (newId.isBlank()) return
            channelAdapter.setActivatedChannel(newId)
        }
    }

    /**
     * On API 33 and up, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; older
     * versions only have the two-argument form.
     */
    override fun onStart() {
        super.onStart()
        val appContext = context ?: return
        val dvrFilter = IntentFilter("com.obrivio.tv.ACTION_DVR_STATE_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(dvrReceiver, dvrFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(dvrReceiver, dvrFilter)
        }

        val liveFilter = IntentFilter("com.obrivio.tv.ACTION_LIVE_CHANNEL_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(liveChannelReceiver, liveFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(liveChannelReceiver, liveFilter)
        }
        // The receivers were not registered while the fragment was stopped, so recording changes
        // made in that time are picked up here.
        refreshRecUi()
    }

    override fun onStop() {
        super.onStop()
        // If onStart returned early because context was null, nothing was registered, and
        // unregisterReceiver would throw; runCatching absorbs that.
        runCatching { context?.unregisterReceiver(dvrReceiver) }
        runCatching { context?.unregisterReceiver(liveChannelReceiver) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val host = activity as? Host ?: return
        val prefs = AppPreferences.get(requireContext())
        
        titleNow = view.findViewById(R.id.guideTitleNow)
        hint = view.findViewById(R.id.guideHint)
        recBtn = view.findViewById(R.id.guideRecButton)
        channelsList = view.findViewById(R.id.guideChannelsList)
        programsList = view.findViewById(R.id.guideProgramsList)

        channelsList.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        programsList.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        programAdapter = GuideProgramAdapter()
        
        // Focusing a row only previews it, updating the header and programmes, while selecting it
        // also tunes through the host using the channel's originalIndex rather than the row
        // position idx, then re-reads the recording state 250 ms later.
        channelAdapter = GuideChannelAdapter(
            onFocusChannel = { idx, ch ->
                lastSelectedIndex = idx
                updateHeader(ch, prefs.favoritesOnly)
                programAdapter.submitList(ch.programs)
            },
            onSelectChannel = { idx, ch ->
                host.onTuneChannelRequested(ch.originalIndex, ch)
                updateHeader(ch, prefs.favoritesOnly)
                programAdapter.submitList(ch.programs)
                view.postDelayed({ refreshRecUi() }, 250L)
            }
        )

        channelsList.adapter = channelAdapter
        programsList.adapter = programAdapter

        // The REC handlers capture this same list, so the adapter's selected index can be looked
        // up in it directly.
        val filtered = CurrentChannels.channels
        channelAdapter.submitList(filtered)

        // The row marked as active prefers extra_channel_id, while the selection below prefers
        // extra_guide_channel_id; the two can therefore point at different rows.
        val initialActive = activity?.intent?.getStringExtra("extra_channel_id") ?: activity?.intent?.getStringExtra("extra_guide_channel_id")
        channelAdapter.setActivatedChannel(initialActive)

        recBtn.setOnClickListener { toggleRecordingFromGuide(filtered) }
        recBtn.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    toggleRecordingFromGuide(filtered); true
                }
                else -> false
            }
        }

        // With no channels, the root view takes focus so BACK and LEFT/RIGHT still reach the host,
        // and list focus setup is skipped.
        if (filtered.isEmpty()) {
            titleNow.text = if (prefs.favoritesOnly) "Favorites" else "Guide"
            hint.text = if (prefs.favoritesOnly) "No favorite channels • Change Settings to show all" else "No channels loaded"
            view.isFocusableInTouchMode = true
            view.requestFocus()
            view.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> { host.onGuideCloseRequested(); true }
                    KeyEvent.KEYCODE_DPAD_LEFT -> { host.onMiniPlayerMoveRequested(-1); true }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { host.onMiniPlayerMoveRequested(+1); true }
                    else -> false
                }
            }
            refreshRecUi()
            return
        }

        val prefGuideId = activity?.intent?.getStringExtra("extra_guide_channel_id") ?: activity?.intent?.getStringExtra("extra_channel_id")
        // An id match wins. Otherwise extra_guide_channel_position is used if it is 0 or more,
        // else extra_channel_index, clamped to the list. Example: 5 channels, no match, position
        // -1, index 9 gives 9, clamped to 4.
        val desiredByIdx = if (prefGuideId != null) filtered.indexOfFirst { it.id == prefGuideId } else -1
        val desiredPosInFiltered = when {
            desiredByIdx >= 0 -> desiredByIdx
            else -> {
                val playingIdx = activity?.intent?.getIntExtra("extra_guide_channel_position", -1) ?: -1
                val prefIdx = activity?.intent?.getIntExtra("extra_channel_index", 0) ?: 0
                (if (playingIdx >= 0) playingIdx else prefIdx).coerceIn(0, maxOf(0, filtered.size - 1))
            }
        }

        lastSelectedIndex = desiredPosInFiltered.coerceIn(0, maxOf(0, filtered.size - 1))
        channelAdapter.setSelectedIndex(lastSelectedIndex)
        val selectedCh = filtered.getOrNull(lastSelectedIndex)
        if (selectedCh != null) updateHeader(selectedCh, prefs.favoritesOnly) else {
            titleNow.text = "Guide"
            hint.text = "No channels loaded"
        }

        view.isFocusableInTouchMode = true
        view.requestFocus()
        // Keys are acted on only at ACTION_UP. LEFT and RIGHT pass -1 and +1 to move the mini
        // player.
        view.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> { host.onGuideCloseRequested(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { host.onMiniPlayerMoveRequested(-1); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { host.onMiniPlayerMoveRequested(+1); true }
                else -> false
            }
        }

        // Swallow UP/DOWN at the list edges so focus stays inside the list.
        channelsList.setOnKeyListener { v, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // This uses the adapter's selected index, not the layout's focus. Returning true
            // consumes the DOWN event so default focus search cannot leave the list. Example: with
            // 10 channels, DOWN at index 9 is consumed, while at index 4 it passes through.
            val count = channelAdapter.itemCount
            if (count <= 0) return@setOnKeyListener false
            val pos = channelAdapter.getSelectedIndex()
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> if (pos <= 0) return@setOnKeyListener true
                KeyEvent.KEYCODE_DPAD_DOWN -> if (pos >= count - 1) return@setOnKeyListener true
            }
            false
        }

        programsList.setOnKeyListener { v, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val count = programAdapter.itemCount
            if (count <= 0) return@setOnKeyListener false
            // The programme list has no selection index, so the edges are judged from visible
            // positions. If no row is fully visible, as with one tall row, partially visible
            // positions are used instead. Example: UP is consumed when the first visible position
            // is 0.
            val lm = programsList.layoutManager as? LinearLayoutManager ?: return@setOnKeyListener false
            var first = lm.findFirstCompletelyVisibleItemPosition()
            if (first == RecyclerView.NO_POSITION) first = lm.findFirstVisibleItemPosition()
            var last = lm.findLastCompletelyVisibleItemPosition()
            if (last == RecyclerView.NO_POSITION) last = lm.findLastVisibleItemPosition()
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> if (first <= 0) return@setOnKeyListener true
                KeyEvent.KEYCODE_DPAD_DOWN -> if (last >= count - 1) return@setOnKeyListener true
            }
            false
        }

        // Posted because view holders do not exist until the first layout. Before that,
        // findViewHolderForAdapterPosition returns null. The selected row is read first: focusing
        // the list focuses its first row, which moves the selection there.
        channelsList.scrollToPosition(lastSelectedIndex)
        channelsList.post {
            val selected = lastSelectedIndex
            channelsList.requestFocus()
            channelsList.findViewHolderForAdapterPosition(selected)?.itemView?.requestFocus()
        }

        refreshRecUi()
    }

    /**
     * The label and alpha come only from DvrStateStore. The idle REC state is slightly dimmed so
     * STOP stands out while recording.
     */
    private fun refreshRecUi() {
        if (!isAdded || !::recBtn.isInitialized) return
        val isRec = DvrStateStore.isRecording(requireContext())
        recBtn.text = if (isRec) "STOP" else "REC"
        recBtn.alpha = if (isRec) 1.0f else 0.92f
    }

    /**
     * The stream URL comes from the activity intent, not from the selected channel; the channel
     * supplies only the title. A blank URL shows a toast and sends nothing.
     */
    private fun toggleRecordingFromGuide(filtered: List<CurrentChannels.Channel>) {
        val ctx = context ?: return
        val streamUrl = activity?.intent?.getStringExtra("extra_stream_url")?.trim().orEmpty()
        if (streamUrl.isBlank()) {
            Toast.makeText(ctx, "No stream URL to record.", Toast.LENGTH_SHORT).show()
            return
        }
        // getOrNull turns an out-of-range selection into the "Live TV" fallback title instead of
        // throwing.
        val selectedCh = filtered.getOrNull(channelAdapter.getSelectedIndex())
        val title = selectedCh?.name?.trim().orEmpty().ifBlank { "Live TV" }
        val isRec = DvrStateStore.isRecording(ctx)
        val i = Intent(ctx, DvrRecordingService::class.java).apply {
            // Only START carries the URL and title; STOP is sent bare, since it is chosen from the
            // current DvrStateStore state.
            action = if (isRec) "com.obrivio.tv.dvr.action.STOP" else "com.obrivio.tv.dvr.action.START"
            if (!isRec) {
                putExtra("extra_stream_url", streamUrl)
                putExtra("extra_channel_title", title)
            }
        }
        // Only a START uses startForegroundService on API 26 and up; a STOP always goes through
        // startService.
        if (!isRec && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(ctx, i)
        } else {
            ctx.startService(i)
        }
        // The state broadcast also triggers a refresh; this delayed call re-reads DvrStateStore
        // after the service has had time to change its state.
        view?.postDelayed({ refreshRecUi() }, 150L)
    }

    private fun updateHeader(channel: CurrentChannels.Channel, favoritesOnly: Boolean) {
        titleNow.text = channel.name
        // The hint lists the key bindings and adds a "Favorites only" prefix when the favorites
        // filter preference is on.
        hint.text = if (favoritesOnly) "Favorites only • BACK closes • OK tunes • REC toggles • ▲▼ zap • ◀▶ moves mini" else "BACK closes • OK tunes • REC toggles • ▲▼ zap • ◀▶ moves mini"
    }
}
