package com.obrivio.tv.ui.tvbox

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.InputFilter
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.obrivio.tv.R
import com.obrivio.tv.admin.PlaybackTracker
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ParentalGate
import com.obrivio.tv.device.DeviceProfileRegistry
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.ProfilesStore
import com.obrivio.tv.ui.WatchPartyViewerActivity
import com.obrivio.tv.watchparty.RemoteWatchPartyManager
import com.obrivio.tv.watchparty.transport.WpMessages

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Watch Party lobby overlay, sliding in over [rootContainer].
 *
 * The panel covers:
 *
 *  - Current display name (Profiles store) + an inline rename dialog.
 *  - Public rooms as a RecyclerView, refreshed every 10 s while open.
 *  - Start a new party button (host), when something is playing.
 *  - Enter invite code button (join a room by code).
 *  - Click a row → joins the room, then opens the chat overlay for live
 *    rooms or launches the viewer for VOD rooms once state arrives.
 */
class WatchPartyLobbyPanel(
    private val activity: AppCompatActivity,
    private val rootContainer: FrameLayout,
) {

    private var panel: View? = null

    /**
     * The panel stays inflated after close, so visibility is judged by attachment, not by panel
     * being non-null.
     */
    val isOpen: Boolean get() = panel?.parent != null

    private var roomList: RecyclerView? = null
    private var displayNameView: TextView? = null
    private var startBtn: TextView? = null
    private var noStreamLabel: TextView? = null
    private var progress: ProgressBar? = null
    private var emptyLabel: TextView? = null
    private var enterCodeBtn: TextView? = null
    private var subtitleView: TextView? = null

    private var roomAdapter: RoomAdapter? = null
    private var refreshJob: Job? = null

    /** Pending VOD join. Set by [onRoomSelected] when the joiner clicks a
     *  VOD row; cleared + consumed when the next SessionStarted for the
     *  joiner arrives, or by the 5 s fallback in [onRoomSelected]. */
    private var pendingVodJoinRoom: RemoteWatchPartyManager.ActiveRoom? = null

    fun toggle() = if (isOpen) close() else open()

    fun open() {
        if (isOpen) return
        // The panel view is inflated only once and then reused. inflate() also starts the event
        // collector, so inflating on every open would add another collector each time.
        val v = panel ?: inflate().also { panel = it }
        rootContainer.addView(v)
        slideIn(v)
        bindContent()
        startRefreshLoop()
        // Set an initial focus target. Order: the host "Start a Party" button
        // if visible, else the first row of the list if we have any, else the
        // invite-code button, else the display-name row.
        rootContainer.post {
            activity.currentFocus?.clearFocus()
            val firstRow = if ((roomAdapter?.itemCount ?: 0) > 0) {
                roomList?.findViewHolderForAdapterPosition(0)?.itemView
            } else {
                null
            }
            // When startBtn is visible it always wins. Otherwise the first row is used, then
            // enterCodeBtn. displayNameView is reached only if those are all null.
            val target = (if (startBtn?.isVisible == true) startBtn else firstRow ?: enterCodeBtn)
                ?: displayNameView
            target?.requestFocus()
        }
    }

    fun close() {
        val v = panel ?: return
        if (v.parent == null) return
        // The view is kept in panel for reuse. Detaching and cancelling the refresh loop wait
        // until the slide-out ends, so isOpen stays true during the 160 ms animation.
        slideOut(v) {
            (v.parent as? ViewGroup)?.removeView(v)
            refreshJob?.cancel()
            refreshJob = null
        }
    }

    /** Call when the active profile changes so the panel header re-renders
     *  the right name. */
    fun refreshHeader() {
        // No-op while the panel is detached; open() re-binds everything anyway.
        if (!isOpen) return
        updateDisplayName()
        // Host button visibility also tracks whether something's playing.
        if (DeviceProfileRegistry.current(activity).watchPartyHostSupported) {
            updateStartButtonVisibility()
        }
    }

    // ── Inflate + wire ───────────────────────────────────────────────────────

    private fun inflate(): View {
        val v = LayoutInflater.from(activity)
            .inflate(R.layout.overlay_wp_lobby_panel, rootContainer, false)

        roomList        = v.findViewById(R.id.wpLobbyRoomList)
        displayNameView = v.findViewById(R.id.wpLobbyDisplayName)
        startBtn        = v.findViewById(R.id.wpLobbyStart)
        noStreamLabel   = v.findViewById(R.id.wpLobbyNoStream)
        progress        = v.findViewById(R.id.wpLobbyProgress)
        emptyLabel      = v.findViewById(R.id.wpLobbyEmpty)
        enterCodeBtn    = v.findViewById(R.id.wpLobbyEnterCode)
        subtitleView    = v.findViewById(R.id.wpLobbySubtitle)

        roomAdapter = RoomAdapter(
            onClick = { room -> onRoomSelected(room) },
            topEscapeId = {
                // UP from the first row goes to the host button when it is
                // visible, else to the display-name row.
                if (startBtn?.isVisible == true) R.id.wpLobbyStart else R.id.wpLobbyDisplayName
            },
            bottomEscapeId = { R.id.wpLobbyEnterCode },
        )
        roomList?.layoutManager = LinearLayoutManager(activity)
        roomList?.adapter = roomAdapter

        displayNameView?.setOnClickListener { showDisplayNameDialog() }
        startBtn?.setOnClickListener { startWatchParty() }
        enterCodeBtn?.setOnClickListener { showEnterCodeDialog() }

        // Manual focus-color states.
        wireFocusedTextColor(displayNameView, FOCUSED_BG, 0xFFDDFFFF.toInt())
        wireFocusedTextColor(startBtn, FOCUSED_BG, 0xFFFFD700.toInt())
        wireFocusedTextColor(enterCodeBtn, FOCUSED_BG, 0xFF9DBBFF.toInt())

        // Event collector — runs while the activity is started. Events are
        // ignored while the panel isn't attached, unless a VOD join is pending.
        activity.lifecycleScope.launch {
            activity.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                RemoteWatchPartyManager.events.collect outer@{ ev ->
                    if (panel?.parent == null && pendingVodJoinRoom == null) return@outer
                    when (ev) {
                        is RemoteWatchPartyManager.Event.SessionStarted -> {
                            // The list is refreshed before the role check, so a post-leave
                            // SessionStarted still updates the rooms.
                            refreshRooms()
                            // Events arriving after a leave come with
                            // currentRole == NONE; ignore them.
                            if (RemoteWatchPartyManager.currentRole == RemoteWatchPartyManager.Role.NONE) {
                                Log.i("HudsonWP", "LOBBY_DROP_SESSION_STARTED currentRole=NONE (post-leave)")
                                return@outer
                            }
                            if (ev.role == RemoteWatchPartyManager.Role.JOINER) {
                                maybeLaunchPendingVodViewer(ev.initialState)
                            }
                        }
                        is RemoteWatchPartyManager.Event.ParticipantCountChanged ->
                            refreshRooms()
                        RemoteWatchPartyManager.Event.Disconnected ->
                            refreshRooms()
                        else -> Unit
                    }
                }
            }
        }

        return v
    }

    private fun bindContent() {
        // Devices whose profile doesn't support hosting get a join-only panel.
        val profile = DeviceProfileRegistry.current(activity)
        val isHostCapable = profile.watchPartyHostSupported

        updateDisplayName()
        if (isHostCapable) {
            updateStartButtonVisibility()
        } else {
            // Join-only devices hide both the start button and the "no stream" label.
            startBtn?.visibility = View.GONE
            noStreamLabel?.visibility = View.GONE
            subtitleView?.text = "Join a friend's live session"
            emptyLabel?.text = "No public parties right now.\n" +
                "Check back later, or enter an invite code if a friend sent one."
        }
        refreshRooms()

        // refreshRooms() is async, so wire the focus chain for the current
        // visibility state right away as well.
        updateFocusChain()
    }

    /**
     * Re-assert explicit focus chain across the top-of-panel buttons + the
     * Enter-Code escape, rather than relying on the framework's default
     * focus search.
     *
     *   1. Rooms present: DOWN from startBtn (or displayName if startBtn is
     *      GONE) moves into the first room row via key listeners; UP from
     *      enterCodeBtn moves to the last room row.
     *   2. Empty room list: startBtn / displayName DOWN jumps directly to
     *      enterCodeBtn, and enterCodeBtn UP goes back to startBtn (when
     *      visible) or displayName.
     */
    private fun updateFocusChain() {
        val startVisible = startBtn?.isVisible == true
        val hasRooms = (roomAdapter?.itemCount ?: 0) > 0

        val downTarget: Int
        val startDownTarget: Int
        if (hasRooms) {
            // With rooms present and startBtn hidden, displayName has no static down target. Its
            // key listener handles DOWN instead.
            downTarget = if (startVisible) R.id.wpLobbyStart else View.NO_ID
            // Rows have no static ids, so DOWN into the first row is handled
            // by key listeners.
            fun focusFirstRoom(v: View): Boolean {
                val first = roomList?.findViewHolderForAdapterPosition(0)?.itemView
                // When the first row isn't laid out yet, DOWN goes to enterCodeBtn instead of
                // doing nothing. Returning true always consumes the key.
                if (first != null) { first.requestFocus() } else { enterCodeBtn?.requestFocus() }
                return true
            }
            if (!startVisible) {
                displayNameView?.setOnKeyListener { v, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                        focusFirstRoom(v) else false
                }
            } else {
                displayNameView?.setOnKeyListener(null)
            }
            startBtn?.setOnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                    focusFirstRoom(v) else false
            }
            startDownTarget = View.NO_ID
        } else {
            downTarget = if (startVisible) R.id.wpLobbyStart else R.id.wpLobbyEnterCode
            startDownTarget = R.id.wpLobbyEnterCode
            displayNameView?.setOnKeyListener(null)
            startBtn?.setOnKeyListener(null)
        }
        displayNameView?.nextFocusDownId = downTarget
        startBtn?.nextFocusUpId = R.id.wpLobbyDisplayName
        startBtn?.nextFocusDownId = startDownTarget

        // When rooms exist, UP from enterCodeBtn → the last room item.
        enterCodeBtn?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP && hasRooms) {
                val itemCount = roomAdapter?.itemCount ?: 0
                val last = roomList?.findViewHolderForAdapterPosition(itemCount - 1)?.itemView
                // If the last row isn't laid out, this returns false. With enterUp set to NO_ID,
                // default focus search then picks the target.
                if (last != null) { last.requestFocus(); return@setOnKeyListener true }
            }
            false
        }

        val enterUp: Int = when {
            hasRooms -> View.NO_ID
            startVisible -> R.id.wpLobbyStart
            else -> R.id.wpLobbyDisplayName
        }
        enterCodeBtn?.nextFocusUpId = enterUp
    }

    private fun updateDisplayName() {
        // "Your name: " prefix so the row reads as a setting, and the rename
        // affordance is unambiguous.
        val active = ProfilesStore.getActiveName(activity)
        displayNameView?.text = "👤  Your name: $active"
        // Keep the watch-party identity in sync with the active profile.
        if (RemoteWatchPartyManager.getDisplayName(activity) != active) {
            RemoteWatchPartyManager.setDisplayName(activity, active)
        }
    }

    private fun updateStartButtonVisibility() {
        // Visible only when a live channel or a VOD stream is playing AND
        // we're not already hosting/joining.
        val hasLive = !LivePlaybackManager.currentUrl.isNullOrBlank()
        val hasVod = !PlaybackTracker.currentStreamUrl.isNullOrBlank()
        val hasStream = hasLive || hasVod
        // Hosting or joined means no start button and no "no stream" label.
        val alreadyActive = RemoteWatchPartyManager.currentRole != RemoteWatchPartyManager.Role.NONE
        startBtn?.visibility = if (hasStream && !alreadyActive) View.VISIBLE else View.GONE
        noStreamLabel?.visibility = if (!hasStream && !alreadyActive) View.VISIBLE else View.GONE
        updateFocusChain()
    }

    // ── Refresh loop ─────────────────────────────────────────────────────────

    private fun startRefreshLoop() {
        refreshJob?.cancel()
        refreshJob = activity.lifecycleScope.launch {
            while (isActive) {
                // The delay comes first because bindContent already did the initial fetch. Ticks
                // while detached are skipped, not fired.
                delay(10_000L)
                if (panel?.parent != null) refreshRooms()
            }
        }
    }

    private fun refreshRooms() {
        progress?.visibility = View.VISIBLE
        emptyLabel?.visibility = View.GONE
        activity.lifecycleScope.launch {
            val rooms = withContext(Dispatchers.IO) {
                // Any failure becomes an empty list, which shows the "no parties" label, not an
                // error.
                runCatching { RemoteWatchPartyManager.listActiveRooms() }.getOrElse { emptyList() }
            }
            // Results are dropped if the panel was closed during the fetch.
            if (panel?.parent == null) return@launch
            progress?.visibility = View.GONE
            // The focus request happens only if nothing in the overlays (the panel, or the chat that
            // opens as it slides out) holds focus. This way the 10 s refresh never steals focus from a
            // control the user is on.
            roomAdapter?.submitList(rooms) {
                // The row for position 0 only exists once the list has been
                // committed, so focus it from the commit callback.
                if (rooms.isNotEmpty() && rootContainer.findFocus() == null) {
                    roomList?.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                }
                // Visibility of either the rooms list or the emptyLabel can flip
                // here — re-review the nextFocus* chain, once the rows are committed, so DOWN
                // from displayName / startBtn and UP from enterCodeBtn land on a real, visible target.
                updateFocusChain()
            }
            // This is set right away, without waiting for the diff commit.
            emptyLabel?.visibility = if (rooms.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    // ── Join flow ────────────────────────────────────────────────────────────

    private fun onRoomSelected(room: RemoteWatchPartyManager.ActiveRoom) {
        // Clicking the room we're already in: for non-live content, reload
        // the viewer with the room's latest state; then close the panel.
        if (room.roomId == RemoteWatchPartyManager.currentRoomId) {
            // Any contentType other than exactly "live" takes the viewer reload path.
            if (room.contentType != "live") {
                activity.lifecycleScope.launch {
                    val state = withContext(Dispatchers.IO) {
                        // A failed or null fetch falls back to the manager's last sync snapshot.
                        runCatching { RemoteWatchPartyManager.fetchCurrentRoomState(room.roomId) }.getOrNull()
                    } ?: RemoteWatchPartyManager.lastSyncStateSnapshot()
                    if (activity !is Activity || activity.isFinishing) return@launch
                    launchViewerWithState(room, state)
                }
            }
            // close() runs immediately. The viewer launch happens later from the coroutine.
            close()
            return
        }
        // Leave any prior role before joining a new room. (One room at a time.)
        if (RemoteWatchPartyManager.currentRole != RemoteWatchPartyManager.Role.NONE) {
            // Only one role at a time: the current room or host session is left before joining.
            RemoteWatchPartyManager.leave(activity)
        }
        RemoteWatchPartyManager.join(activity, room.roomId)
        Toast.makeText(activity, "Joining ${room.hostName}'s party…", Toast.LENGTH_SHORT).show()
        // This is an exact, case-sensitive match. Everything else waits for SyncState.
        if (room.contentType == "live") {
            // Live joiner — close the panel and show the chat overlay.
            close()
            (activity as? TvBoxHomeActivity)?.let { home ->
                home.window.decorView.post { home.showChatOverlay() }
            }
            return
        }
        // VOD joiner — wait for the host's SyncState to flow through the
        // session-started event; [maybeLaunchPendingVodViewer] then launches
        // the viewer and closes the panel.
        pendingVodJoinRoom = room
        activity.lifecycleScope.launch {
            // Fallback: if no session start arrived within 5s, launch with no
            // state so the joiner is told to wait for the host.
            delay(5_000L)
            val pending = pendingVodJoinRoom
            // The room id check keeps an earlier timer from consuming a pending join for a
            // different room picked later. If the event already took the pending room, this is a
            // no-op.
            if (pending != null && pending.roomId == room.roomId) {
                pendingVodJoinRoom = null
                // A null state makes launchViewerWithState show the waiting toast, not open a
                // viewer.
                launchViewerWithState(pending, null)
                close()
            }
        }
    }

    /** Called from the event collector on SessionStarted(JOINER).
     *  Takes the pending [RemoteWatchPartyManager.ActiveRoom] and hands the
     *  SyncState off to [launchViewerWithState]. No-op without a pending room. */
    private fun maybeLaunchPendingVodViewer(initialState: WpMessages.SyncState?) {
        // The pending room is consumed once, so a second SessionStarted does nothing.
        val pending = pendingVodJoinRoom ?: return
        pendingVodJoinRoom = null
        launchViewerWithState(pending, initialState)
        close()
    }

    /**
     * Route a joiner to the right destination given the host's
     * [WpMessages.SyncState]:
     *  - Live → WatchPartyViewerActivity with title, host, stream URL and
     *    the host's position.
     *  - VOD → [WatchPartyViewerActivity.launchVodJoinerInRegularPlayer].
     *  - No usable state → a toast telling the joiner to wait.
     */
    private fun launchViewerWithState(
        room: RemoteWatchPartyManager.ActiveRoom,
        initialState: WpMessages.SyncState?,
    ) {
        // Parental gate on the room's title: refuse to open the viewer and
        // leave the room.
        if (ParentalGate.shouldBlock(activity, room.title)) {
            RemoteWatchPartyManager.leave(activity)
            return
        }
        // Only "vod" or "live" (any case) launch anything. Any other type or a null state gets the
        // toast.
        if (initialState != null &&
            (initialState.contentType.equals("vod", true) ||
             initialState.contentType.equals("live", true))) {
            if (initialState.contentType.equals("live", true)) {
                val intent = Intent(activity, WatchPartyViewerActivity::class.java).apply {
                    putExtra("wp_content_title", room.title)
                    putExtra("wp_host_name", room.hostName)
                    // A blank URL is omitted, not sent as an empty extra.
                    initialState.url.takeIf { it.isNotBlank() }?.let {
                        putExtra("wp_stream_url", it)
                    }
                    putExtra("wp_content_type", initialState.contentType)
                    // Forward the host's position, advanced by the time since
                    // the state was synced while playing.
                    val hostHlsSeek = initialState.positionMs
                    // Example: the host was at 60_000 ms and the state was synced 3_000 ms ago
                    // while playing, so the seek is 60_000 + 3_000 + 1_000 = 64_000 ms. If paused
                    // or with no sync time it stays 60_000. A position of 0 or less yields 0.
                    val hlsExtrapolated = if (hostHlsSeek > 0L) {
                        if (initialState.isPlaying && initialState.syncedAtMs > 0L) {
                            hostHlsSeek + (System.currentTimeMillis() - initialState.syncedAtMs) + 1_000L
                        } else hostHlsSeek
                    } else 0L
                    // Only a positive position is forwarded. Without the extra, the viewer starts
                    // from its own default position.
                    if (hlsExtrapolated > 0L) putExtra("wp_seek_ms", hlsExtrapolated)
                }
                activity.startActivity(intent)
                return
            }
            WatchPartyViewerActivity.launchVodJoinerInRegularPlayer(
                activity,
                initialState,
                room.hostName,
            )
        } else {
            // Nothing to launch yet — the host hasn't started content.
            Toast.makeText(
                activity,
                "Joined ${room.hostName}'s party — waiting for them to start content…",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    // ── Host "Start party" ───────────────────────────────────────────────────

    private fun startWatchParty() {
        // What the host is watching comes from PlaybackTracker, falling back
        // to the live player's URL.
        val isVod = PlaybackTracker.currentContentType == "vod"
        // The PlaybackTracker URL wins even while live TV is playing. The live URL is used only
        // when it is blank.
        val streamUrl = PlaybackTracker.currentStreamUrl.orEmpty().ifBlank {
            LivePlaybackManager.currentUrl.orEmpty()
        }
        if (streamUrl.isBlank()) {
            Toast.makeText(activity, "Tune a channel or play a movie first", Toast.LENGTH_SHORT).show()
            return
        }
        val title = PlaybackTracker.currentStream ?: "Live TV"
        val posterUrl = PlaybackTracker.currentPosterUrl.orEmpty()

        // Only currentContentType == "vod" hosts as VOD. Everything else hosts as live, even with
        // a tracker URL.
        if (isVod) {
            // Providers the manager reads for position, playing state, stream
            // URL and VOD identity while hosting.
            RemoteWatchPartyManager.setPositionMsProvider { PlaybackTracker.currentPositionMs }
            RemoteWatchPartyManager.setPlayingProvider {
                LivePlaybackManager.getPlayer()?.isPlaying == true
            }
            RemoteWatchPartyManager.setStreamUrlProvider {
                PlaybackTracker.currentStreamUrl ?: ""
            }
            RemoteWatchPartyManager.setVodIdProvider { PlaybackTracker.currentVodId ?: "" }
            RemoteWatchPartyManager.setVodModeProvider { PlaybackTracker.currentVodMode ?: "" }
            RemoteWatchPartyManager.setVodEpisodeIdProvider { PlaybackTracker.currentVodEpisodeId ?: "" }
            RemoteWatchPartyManager.host(
                context = activity,
                contentType = "vod",
                url = streamUrl,
                title = title,
                vodId = PlaybackTracker.currentVodId ?: "",
                vodMode = PlaybackTracker.currentVodMode.orEmpty().ifBlank { "movies" },
                initialPositionMs = PlaybackTracker.currentPositionMs,
                initialPlaying = true,
                posterUrl = posterUrl,
            )
        } else {
            // This is empty when the activity isn't the home screen or currentIdx is out of range
            // (getOrNull).
            val chId = (activity as? TvBoxHomeActivity)?.let { home ->
                home.allChannels?.getOrNull(home.currentIdx)?.id
            }.orEmpty()
            val chCategoryId = (activity as? TvBoxHomeActivity)?.let { home ->
                home.allChannels?.getOrNull(home.currentIdx)?.categoryId
            }.orEmpty()
            // Live sessions always report position 0.
            RemoteWatchPartyManager.setPositionMsProvider { 0L }
            RemoteWatchPartyManager.setPlayingProvider {
                LivePlaybackManager.getPlayer()?.isPlaying == true
            }
            RemoteWatchPartyManager.setStreamUrlProvider {
                LivePlaybackManager.currentUrl ?: ""
            }
            // Live channel-id provider: the channel currently tuned in the
            // home activity, or "" when there is none.
            RemoteWatchPartyManager.setChannelIdProvider {
                (activity as? TvBoxHomeActivity)
                    ?.let { home -> home.allChannels?.getOrNull(home.currentIdx)?.id } ?: ""
            }
            RemoteWatchPartyManager.host(
                context = activity,
                contentType = "live",
                url = streamUrl,
                channelId = chId,
                channelCategoryId = chCategoryId,
                title = title,
                initialPlaying = true,
                posterUrl = posterUrl,
            )
        }

        Toast.makeText(
            activity,
            "Hosting on the Hudson — listed in lobby",
            Toast.LENGTH_LONG,
        ).show()
        // The role is no longer NONE after host(), so this hides the start button and shows no
        // label.
        updateStartButtonVisibility()
        refreshRooms()
        close()
        // Hosting also shows the chat overlay. Posted so it runs after the
        // panel has started closing.
        (activity as? TvBoxHomeActivity)?.let { home ->
            home.window.decorView.post { home.showChatOverlay() }
        }
    }

    // ── Display-name edit dialog ─────────────────────────────────────────────

    private fun showDisplayNameDialog() {
        val current = ProfilesStore.getActiveName(activity)
        // This is case-insensitive, so "guest" is refused too.
        if (current.equals("Guest", ignoreCase = true)) {
            Toast.makeText(
                activity,
                "Guest can't be renamed — switch to another profile first",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        val edit = EditText(activity).apply {
            setText(current)
            setSelection(current.length)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
            filters = arrayOf(InputFilter.LengthFilter(32))
            textSize = 16f
            setPadding(40, 24, 40, 24)
            // White text on the dark dialog theme.
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0x88FFFFFF.toInt())
        }
        AlertDialog.Builder(
            activity,
            R.style.Theme_HudsonTV_Dialog_Solid,
        )
            .setTitle("Edit your name")
            .setMessage("Updates your profile name and what other Watch Party viewers see.")
            .setView(edit)
            .setPositiveButton("Save") { _, _ ->
                val newName = edit.text.toString().trim()
                // A blank or unchanged name just closes the dialog.
                if (newName.isBlank() || newName == current) return@setPositiveButton
                // Surface a failed rename as a toast instead of silently swallowing.
                if (!ProfilesStore.renameProfile(activity, current, newName)) {
                    Toast.makeText(activity, "Couldn't rename — name already in use", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Keep the per-profile PIN map coherent so the rename doesn't
                // orphan the PIN entry.
                AppPreferences.get(activity).renameProfilePin(current, newName)
                RemoteWatchPartyManager.setDisplayName(activity, newName)
                updateDisplayName()
                Toast.makeText(activity, "Renamed to “$newName”", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Invite-code join dialog ──────────────────────────────────────────────

    private fun showEnterCodeDialog() {
        val edit = EditText(activity).apply {
            hint = "ABCD1234"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            filters = arrayOf(
                InputFilter.LengthFilter(8),
                InputFilter.AllCaps(),
            )
            textSize = 18f
            setPadding(40, 24, 40, 24)
        }
        AlertDialog.Builder(activity)
            .setTitle("Enter Invite Code")
            .setMessage("Ask the host for the 8-character code.")
            .setView(edit)
            .setPositiveButton("Join") { _, _ ->
                val code = edit.text.toString().trim().uppercase()
                // LengthFilter already caps input at 8, so this only rejects shorter codes.
                if (code.length != 8) {
                    Toast.makeText(activity, "Code must be 8 characters", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (RemoteWatchPartyManager.currentRole != RemoteWatchPartyManager.Role.NONE) {
                    RemoteWatchPartyManager.leave(activity)
                }
                RemoteWatchPartyManager.join(activity, code)
                Toast.makeText(activity, "Joining $code…", Toast.LENGTH_SHORT).show()
                close()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Animation helpers ────────────────────────────────────────────────────

    private fun slideIn(v: View) {
        // Explicit layout widths are positive, while MATCH_PARENT and WRAP_CONTENT are negative
        // and skipped. Next comes the measured width, then 320 times the truncated density. At
        // density 1.5 that is 1 * 320 = 320 px, and at 2.0 it is 640 px.
        val w = v.layoutParams.width.takeIf { it > 0 } ?: v.width.takeIf { it > 0 } ?: (activity.resources.displayMetrics.density.toInt() * 320)
        v.translationX = w.toFloat()
        v.animate()
            .translationX(0f)
            .setDuration(180L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    private fun slideOut(v: View, onEnd: () -> Unit) {
        // The exit distance uses the measured width only, with the same density fallback as
        // slideIn.
        val w = v.width.takeIf { it > 0 } ?: (activity.resources.displayMetrics.density.toInt() * 320)
        v.animate()
            .translationX(w.toFloat())
            .setDuration(160L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction { onEnd() }
            .start()
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE are both treated as hidden.
     */
    private val View.isVisible: Boolean
        get() = visibility == View.VISIBLE

    // ── Adapter ──────────────────────────────────────────────────────────────

    /**
     * `topEscapeId` gives the resource id that UP from the first row jumps
     * to (the host "Start a Party" button when visible, else the
     * display-name row).
     *
     * `bottomEscapeId` returns the resource id of the panel's bottom-most
     * focusable control (the “Enter Invite Code” button) so that DOWN
     * from the last row goes there explicitly.
     */
    private class RoomAdapter(
        private val onClick: (RemoteWatchPartyManager.ActiveRoom) -> Unit,
        private val topEscapeId: () -> Int,
        private val bottomEscapeId: () -> Int,
    ) : ListAdapter<RemoteWatchPartyManager.ActiveRoom, RoomAdapter.VH>(DIFF) {

        companion object {
            /**
             * Rows are matched by roomId, and any field change counts as changed content and
             * rebinds the row.
             */
            val DIFF = object : DiffUtil.ItemCallback<RemoteWatchPartyManager.ActiveRoom>() {
                override fun areItemsTheSame(
                    a: RemoteWatchPartyManager.ActiveRoom,
                    b: RemoteWatchPartyManager.ActiveRoom,
                ) = a.roomId == b.roomId
                override fun areContentsTheSame(
                    a: RemoteWatchPartyManager.ActiveRoom,
                    b: RemoteWatchPartyManager.ActiveRoom,
                ) = a == b
            }
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.wpHostItemName)
            val title: TextView = v.findViewById(R.id.wpHostItemTitle)
            val viewers: TextView = v.findViewById(R.id.wpHostItemViewers)
            // Poster ImageView + fallback TextView. The ImageView is loaded
            // via Coil when posterUrl is present; otherwise the fallback TextView
            // carries a content-type emoji (🎬 VOD / 📺 live).
            val poster: ImageView = v.findViewById(R.id.wpHostItemPoster)
            val posterFallback: TextView = v.findViewById(R.id.wpHostItemPosterFallback)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_watch_party_host, parent, false))

        override fun onBindViewHolder(h: VH, pos: Int) {
            val room = getItem(pos)
            // With a series title: line 1 = series title, line 2 = host plus
            // " · S01·E04 — "Episode"" when known. Without one, line 1 is the
            // title (or "Watching something") and line 2 is just the host.
            val showSeriesLayout = !room.seriesTitle.isBlank()
            if (showSeriesLayout) {
                h.title.text = room.seriesTitle
                // Example: season 1, episode 4 gives " · S01·E04". If either number is 0 or less,
                // the part is omitted.
                val sxx = if (room.seasonNumber > 0 && room.episodeNumber > 0)
                    " · S%02d·E%02d".format(room.seasonNumber, room.episodeNumber) else ""
                val ep = if (room.title.isBlank()) "" else " — \"${room.title}\""
                // With neither episode part nor title, only the host name shows.
                h.name.text = if (sxx.isBlank() && ep.isBlank())
                    "Host: ${room.hostName}" else "Host: ${room.hostName}$sxx$ep"
            } else {
                val headline = if (room.title.isBlank()) "Watching something"
                else room.title
                h.title.text = headline
                h.name.text = "Host: ${room.hostName}"
            }
            // A count of 0 or 1 both read "1 viewer".
            h.viewers.text = when {
                room.participantCount > 1 -> "${room.participantCount} viewers"
                else -> "1 viewer"
            }
            // Poster: Coil-load when URL present, else fallback emoji.
            if (!room.posterUrl.isBlank()) {
                h.poster.visibility = View.VISIBLE
                h.posterFallback.visibility = View.GONE
                h.poster.load(room.posterUrl) { crossfade(true) }
            } else {
                h.poster.visibility = View.GONE
                h.posterFallback.visibility = View.VISIBLE
                // Any contentType other than "vod" gets the TV emoji.
                h.posterFallback.text = if (room.contentType == "vod") "🎬" else "📺"
            }
            h.itemView.isFocusable = true
            h.itemView.setOnClickListener { onClick(room) }
            // Explicit focus chain: UP on the first row jumps to whatever top
            // button is currently in the chain (host Start / display-name).
            // DOWN on the last row escapes to the Enter-Code button.
            h.itemView.nextFocusUpId =
                if (pos == 0) topEscapeId() else View.NO_ID
            h.itemView.nextFocusDownId =
                if (pos == itemCount - 1) bottomEscapeId() else View.NO_ID
            // Manual row-to-row D-pad navigation. We DON'T return true when no
            // row move applies — the framework's default handling still runs.
            h.itemView.setOnKeyListener { v, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val rv = (v.parent as? RecyclerView) ?: return@setOnKeyListener false
                // This reads the live adapter position, not the pos captured at bind, so row moves
                // stay correct after list updates.
                val myPos = h.bindingAdapterPosition
                // NO_POSITION happens while an update is pending. Returning false lets default
                // focus handling run.
                if (myPos == RecyclerView.NO_POSITION) return@setOnKeyListener false
                val total = rv.adapter?.itemCount ?: 0
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // At the last row, returning false lets nextFocusDownId (Enter-Code) take
                        // over.
                        if (myPos >= total - 1) {
                            // At the last row — nextFocusDownId handles it.
                            return@setOnKeyListener false
                        }
                        focusRowAt(rv, myPos + 1)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // At the first row, returning false lets nextFocusUpId take over.
                        if (myPos == 0) {
                            // At the first row — nextFocusUpId handles it.
                            return@setOnKeyListener false
                        }
                        focusRowAt(rv, myPos - 1)
                        true
                    }
                    else -> false
                }
            }
            h.itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    h.title.setTextColor(FOCUSED_BG)
                    h.name.setTextColor(0xCC111111.toInt())
                    h.viewers.setTextColor(0xCC111111.toInt())
                    h.posterFallback.setTextColor(FOCUSED_BG)
                } else {
                    h.title.setTextColor(0xFFFFFFFF.toInt())
                    h.name.setTextColor(0xFFAAAAAA.toInt())
                    h.viewers.setTextColor(0xFF888888.toInt())
                    h.posterFallback.setTextColor(0xFFFFFFFF.toInt())
                }
            }
        }

        /**
         * Find the target row and request focus on its view, scrolling
         * the RecyclerView into position first if the row isn't laid
         * out yet.
         */
        private fun focusRowAt(rv: RecyclerView, target: Int) {
            val targetVh = rv.findViewHolderForAdapterPosition(target)
            if (targetVh != null) {
                targetVh.itemView.requestFocus()
                return
            }
            // Row isn't on-screen — nudge the list then try again post-layout.
            rv.scrollToPosition(target)
            // After the scroll, the row can only be found once layout has run. If it is still
            // absent, focus stays where it was.
            rv.post {
                rv.findViewHolderForAdapterPosition(target)
                    ?.itemView
                    ?.requestFocus()
            }
        }
    }

    /**
     * Set the resting text color and switch to [focusedColor] while the
     * view has focus.
     */
    private fun wireFocusedTextColor(view: TextView?, focusedColor: Int, restingColor: Int) {
        if (view == null) return
        // The resting color is applied at once. The listener replaces any earlier focus listener
        // on the view.
        view.setTextColor(restingColor)
        view.setOnFocusChangeListener { _, hasFocus ->
            view.setTextColor(if (hasFocus) focusedColor else restingColor)
        }
    }

    companion object {
        /**
         * Used as the text color of focused controls and row titles.
         */
        private const val FOCUSED_BG = 0xFF111111.toInt()
    }
}
