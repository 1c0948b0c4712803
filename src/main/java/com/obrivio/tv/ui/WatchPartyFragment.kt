/*
 * Runs the watch party screen, switching between an in-party panel (status card plus chat) and a
 * lobby (public room list, start-hosting button, privacy toggle) according to
 * RemoteWatchPartyManager.isActive, which is read on every resume and after local actions. Manager
 * events are collected while the view is at least STARTED and routed through handleEvent, which
 * updates the viewer count, appends chat and opens the host's content for joiners. Starting to
 * host first installs provider lambdas on the manager that read PlaybackTracker and
 * LivePlaybackManager, then calls host(). Chat history lives in a local list capped at 200 entries
 * and is copied into ChatAdapter, while room lists are fetched on the IO dispatcher, with any
 * failure shown as an empty list.
 */
package com.obrivio.tv.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import com.obrivio.tv.R
import com.obrivio.tv.admin.PlaybackTracker
import com.obrivio.tv.ui.tvbox.RedeemCodeActivity
import com.obrivio.tv.watchparty.RemoteWatchPartyManager
import com.obrivio.tv.watchparty.WpChatMessage
import com.obrivio.tv.watchparty.transport.WpMessages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Watch Party home/lobby screen.
 *
 * States:
 *   • Not in party + nothing to watch   → "Watch something first" prompt
 *   • Not in party + something playing  → "Start Watch Party" button + public discovery
 *   • In party (host)                   → host badge, stream title, viewer count, Stop + chat
 *   • In party (viewer)                 → viewer badge, stream title, viewer count, chat, Leave
 *
 * Public discovery (shown only when not in a party):
 *   • Calls [RemoteWatchPartyManager.listActiveRooms]
 *   • Shows a scrollable list of live public parties
 *   • Tapping a room joins it directly
 *
 * Privacy toggle (shown while not yet in a party):
 *   • "🌊 Public"
 *   • "🔒 Private" — the host is shown an invite code to share
 */
class WatchPartyFragment : Fragment() {

    // ── Views ─────────────────────────────────────────────────────────────────
    private lateinit var hostCard:       View
    private lateinit var tvHostStatus:   TextView
    private lateinit var tvHostTitle:    TextView
    private lateinit var tvViewerCount:  TextView
    private lateinit var tvShareCode:    TextView
    private lateinit var btnStopHosting: TextView
    private lateinit var tvNoStream:     TextView
    private lateinit var btnStartHosting: TextView
    private lateinit var btnJoinByCode:   TextView

    // Privacy toggle row (shown before a party starts)
    private lateinit var privacyRow:  View
    private lateinit var privacyGroup: RadioGroup

    // Public discovery
    private lateinit var discoveryCard: View
    private lateinit var rvHosts:       RecyclerView
    private lateinit var tvNoHosts:     TextView
    private lateinit var scanProgress:  ProgressBar

    // Chat
    private lateinit var chatPanel:    LinearLayout
    private lateinit var rvChat:       RecyclerView
    private lateinit var etChatInput:  EditText
    private lateinit var btnChatSend:  TextView

    /**
     * Backing store for the chat list, changed only through appendChat and the two cleanup paths.
     * The adapter is always given a copy, because ListAdapter ignores a resubmitted list that is
     * the same instance, so mutating and resubmitting this list would show no change.
     */
    private val chatMessages = mutableListOf<WpChatMessage>()

    private lateinit var roomAdapter:  RoomAdapter
    private lateinit var chatAdapter:  ChatAdapter

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_watch_party, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupAdapters()
        setupButtons()

        // The collector is tied to the view lifecycle: it is cancelled when the view drops below
        // STARTED, restarted when it returns, and ends with the view. handleEvent therefore runs
        // only while the bound views exist.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                RemoteWatchPartyManager.events.collect { event ->
                    handleEvent(event)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // State is rebuilt on each resume, so changes made from other screens while this one was
        // hidden are picked up here.
        refresh()
        // Load discovery list only when not already in a party
        if (!RemoteWatchPartyManager.isActive) loadRooms()
    }

    // ── View binding ──────────────────────────────────────────────────────────

    private fun bindViews(v: View) {
        hostCard       = v.findViewById(R.id.wpHostCard)
        tvHostStatus   = v.findViewById(R.id.wpHostStatus)
        tvHostTitle    = v.findViewById(R.id.wpHostTitle)
        tvViewerCount  = v.findViewById(R.id.wpViewerCount)
        tvShareCode    = v.findViewById(R.id.wpShareCodeLabel)
        btnStopHosting  = v.findViewById(R.id.wpBtnStopHosting)
        tvNoStream      = v.findViewById(R.id.wpNoStreamLabel)
        btnStartHosting = v.findViewById(R.id.wpBtnStartHosting)
        btnJoinByCode   = v.findViewById(R.id.wpBtnJoinByCode)
        privacyRow      = v.findViewById(R.id.wpPrivacyRow)
        privacyGroup    = v.findViewById(R.id.wpPrivacyGroup)

        discoveryCard = v.findViewById(R.id.wpDiscoveryCard)
        rvHosts       = v.findViewById(R.id.wpHostList)
        tvNoHosts     = v.findViewById(R.id.wpNoHostsLabel)
        scanProgress  = v.findViewById(R.id.wpScanProgress)

        chatPanel    = v.findViewById(R.id.wpChatPanel)
        rvChat       = v.findViewById(R.id.wpChatList)
        etChatInput  = v.findViewById(R.id.wpChatInput)
        btnChatSend  = v.findViewById(R.id.wpChatSend)
    }

    private fun setupAdapters() {
        // Each room row's click goes straight to joinRoom with that row's ActiveRoom.
        roomAdapter = RoomAdapter { joinRoom(it) }
        rvHosts.layoutManager = LinearLayoutManager(requireContext())
        rvHosts.adapter = roomAdapter

        chatAdapter = ChatAdapter()
        rvChat.layoutManager = LinearLayoutManager(requireContext()).apply {
            // stackFromEnd fills the chat from the bottom, so a short history sits next to the
            // input and new lines appear at the bottom.
            stackFromEnd = true
        }
        rvChat.adapter = chatAdapter
    }

    private fun setupButtons() {
        btnStartHosting.setOnClickListener { startHosting() }
        btnStopHosting.setOnClickListener  { stopHosting() }
        btnJoinByCode.setOnClickListener   { showJoinByCodeDialog() }

        // onViewCreated has already set view, so this lookup finds the button. The safe calls mean
        // no listener is set if the layout has no view with this id.
        view?.findViewById<View>(R.id.wpBtnRedeem)?.setOnClickListener {
            startActivity(Intent(requireContext(), RedeemCodeActivity::class.java))
        }

        // Trims the input and ignores empty sends. It clears the field and keyboard, hands the
        // text to the manager, then appends the message locally with isLocal = true. The sender's
        // own line therefore appears without waiting for a ChatMessageReceived event.
        btnChatSend.setOnClickListener {
            val text = etChatInput.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            etChatInput.setText("")
            hideKeyboard()
            RemoteWatchPartyManager.sendChatMessage(text)
            appendChat(
                WpChatMessage(
                    from    = RemoteWatchPartyManager.getDisplayName(requireContext()),
                    text    = text,
                    isLocal = true,
                )
            )
        }
        // Any editor action, whatever its id, acts as a tap on Send. Returning true consumes the
        // action.
        etChatInput.setOnEditorActionListener { _, _, _ ->
            btnChatSend.performClick()
            true
        }
    }

    // ── State refresh ─────────────────────────────────────────────────────────

    private fun refresh() {
        // Both hosts and joiners get the showHostMode layout; showViewerMode is the not-in-party
        // lobby.
        if (RemoteWatchPartyManager.isActive) showHostMode() else showViewerMode()
    }

    private fun showHostMode() {
        hostCard.visibility   = View.VISIBLE
        discoveryCard.visibility = View.GONE
        chatPanel.visibility  = View.VISIBLE

        // A missing room id becomes an empty string, which fails both isNotBlank checks below, so
        // the share-code line ends up hidden.
        val roomId  = RemoteWatchPartyManager.currentRoomId ?: ""
        val isHost  = RemoteWatchPartyManager.currentRole == RemoteWatchPartyManager.Role.HOST

        tvHostStatus.text  = if (isHost) "🟢  You're Hosting" else "🟡  Watching with others"
        tvHostTitle.text   = PlaybackTracker.currentStream ?: "Live TV"
        val count = RemoteWatchPartyManager.participantCount
        // Zero and one both read "1 viewer". For example, count 3 gives "3 viewers watching".
        tvViewerCount.text = if (count == 0 || count == 1) "1 viewer" else "$count viewers watching"

        if (isHost) {
            // The hosted room's own privacy, whichever screen started it.
            val isPublic = RemoteWatchPartyManager.currentIsPublic
            // For a private room only the invite code is shown, and the method returns before the
            // public lookup.
            if (!isPublic && roomId.isNotBlank()) {
                // Private — show only the invite code
                tvShareCode.text       = "🔒  Invite code:  $roomId"
                tvShareCode.visibility = View.VISIBLE
                return
            }
            // Public — show how many other parties are live + the code
            if (roomId.isNotBlank()) {
                // For a public room the label is filled in asynchronously. For example, 4 live
                // rooms that include this one's id give "3 other parties live". A failed lookup
                // counts as zero rooms. Until the lookup finishes, the label keeps its earlier
                // text and visibility.
                lifecycleScope.launch {
                    val others = withContext(Dispatchers.IO) {
                        runCatching { RemoteWatchPartyManager.listActiveRooms() }.getOrDefault(emptyList())
                    }
                    // Skips the view update if the fragment was detached while the list loaded.
                    if (!isAdded) return@launch
                    val otherCount = others.count { it.roomId != roomId }
                    tvShareCode.text       = "🌊  Public — $otherCount other parties live · code $roomId"
                    tvShareCode.visibility = View.VISIBLE
                }
                return
            }
        }
        // Reached by joiners and by hosts with no room id.
        tvShareCode.visibility = View.GONE
    }

    private fun showViewerMode() {
        hostCard.visibility      = View.GONE
        chatPanel.visibility     = View.GONE
        discoveryCard.visibility = View.VISIBLE

        // A stream counts as present if either the live player URL or the tracked stream URL is
        // non-blank. That decides whether the user sees the "no stream" label or the start button
        // and privacy toggle.
        val hasStream = !LivePlaybackManager.currentUrl.isNullOrBlank() ||
                        !PlaybackTracker.currentStreamUrl.isNullOrBlank()
        tvNoStream.visibility      = if (hasStream) View.GONE else View.VISIBLE
        btnStartHosting.visibility = if (hasStream) View.VISIBLE else View.GONE
        // Privacy toggle only visible when they can actually start hosting
        privacyRow.visibility      = if (hasStream) View.VISIBLE else View.GONE
    }

    // ── Start hosting ─────────────────────────────────────────────────────────
    //
    // Handles both Live TV and VOD.  For VOD we pass contentType="vod" plus
    // the VOD id, mode and playback position.

    private fun startHosting() {
        val isVod     = PlaybackTracker.currentContentType == "vod"
        // The tracked URL is used when it is non-blank. If it is blank, ifBlank swaps in the live
        // URL. If it is null, the elvis falls back to the live URL. If no usable value remains,
        // the result is "". For example, tracked "" with live "u" gives "u", and tracked null with
        // live null gives "".
        val streamUrl = PlaybackTracker.currentStreamUrl
            ?.ifBlank { LivePlaybackManager.currentUrl }
            ?: LivePlaybackManager.currentUrl
            ?: ""

        // Guard against hosting with nothing playing, because both sources were empty.
        if (streamUrl.isBlank()) {
            Toast.makeText(requireContext(), "Start watching Live TV or a movie first", Toast.LENGTH_SHORT).show()
            return
        }
        val title         = PlaybackTracker.currentStream ?: "Live TV"
        val posterUrl     = PlaybackTracker.currentPosterUrl ?: ""
        // Public unless the Private button is checked, so having no selection at all also counts
        // as public.
        val isPublic      = privacyGroup.checkedRadioButtonId != R.id.wpPrivacyPrivate

        if (isVod) {
            // ── VOD hosting ──
            val vodId         = PlaybackTracker.currentVodId         ?: ""
            // A null or blank VOD mode defaults to "movies".
            val vodMode       = (PlaybackTracker.currentVodMode      ?: "").ifBlank { "movies" }

            // These lambdas re-read PlaybackTracker and the player each time the manager calls
            // them, so they report the current position, play state and ids rather than the values
            // at start. They are assigned before host() is called.
            RemoteWatchPartyManager.positionMsProvider = { PlaybackTracker.currentPositionMs }
            RemoteWatchPartyManager.playingProvider    = {
                val p = LivePlaybackManager.player
                p != null && p.isPlaying
            }
            // Unlike the streamUrl passed to host(), this provider reads only the tracker URL,
            // with no fallback to the live URL.
            RemoteWatchPartyManager.streamUrlProvider = { PlaybackTracker.currentStreamUrl ?: "" }
            RemoteWatchPartyManager.vodIdProvider = { PlaybackTracker.currentVodId ?: "" }
            RemoteWatchPartyManager.vodModeProvider = { PlaybackTracker.currentVodMode ?: "" }
            RemoteWatchPartyManager.vodEpisodeIdProvider = { PlaybackTracker.currentVodEpisodeId ?: "" }

            RemoteWatchPartyManager.host(
                context        = requireContext(),
                contentType    = "vod",
                streamUrl      = streamUrl,
                title          = title,
                vodId          = vodId,
                vodMode        = vodMode,
                positionMs       = PlaybackTracker.currentPositionMs,
                isPublic         = isPublic,
                posterUrl        = posterUrl,
            )
        } else {
            // ── Live TV hosting ───────────────────────────────────────────────
            RemoteWatchPartyManager.positionMsProvider = { 0L }
            // In the live branch the position is always 0, and the stream URL comes from the live
            // player. The VOD id, mode and episode providers are not assigned here.
            RemoteWatchPartyManager.playingProvider    = {
                val p = LivePlaybackManager.player
                p != null && p.isPlaying
            }
            RemoteWatchPartyManager.streamUrlProvider = { LivePlaybackManager.currentUrl ?: "" }
            
            RemoteWatchPartyManager.host(
                context           = requireContext(),
                contentType       = "live",
                streamUrl         = streamUrl,
                title             = title,
                isPublic          = isPublic,
                posterUrl         = posterUrl,
            )
        }
        // The layout switches right away, without waiting for SessionStarted. That event later
        // calls refresh, which redraws it from the manager's state.
        showHostMode()
    }

    private fun showJoinByCodeDialog() {
        val ctx  = requireContext()
        // LengthFilter caps the input at 8 characters, and AllCaps upper-cases typed text. The
        // uppercase() call below also covers pasted input.
        val edit = EditText(ctx).apply {
            hint         = "ABCD1234"
            inputType    = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            filters      = arrayOf(
                InputFilter.LengthFilter(8),
                InputFilter.AllCaps(),
            )
            textSize = 18f
            setPadding(40, 24, 40, 24)
        }
        AlertDialog.Builder(ctx)
            .setTitle("Enter Invite Code")
            .setMessage("Ask your host for the 8-character code.")
            .setView(edit)
            .setPositiveButton("Join") { _, _ ->
                val code = edit.text.toString().trim().uppercase()
                // Only an exact 8-character code is sent to join. Shorter input shows a toast, and
                // the dialog still closes as positive buttons do by default.
                if (code.length == 8) {
                    RemoteWatchPartyManager.join(ctx, code)
                    Toast.makeText(ctx, "Joining $code…", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(ctx, "Invite code must be 8 characters", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Stop hosting / leave party ────────────────────────────────────────────

    private fun stopHosting() {
        // Serves both the host's Stop and a joiner's Leave, since the button is the same. It
        // leaves the session, discards chat history and returns to the lobby with a fresh room
        // list.
        RemoteWatchPartyManager.leave(requireContext())
        chatMessages.clear()
        chatAdapter.submitList(emptyList())
        showViewerMode()
        loadRooms()   // re-fetch discovery now we're no longer hosting
    }

    // ── Room discovery ────────────────────────────────────────────────────────

    private fun loadRooms() {
        // The spinner shows and the list is emptied before the fetch, so old rooms don't stay
        // visible during a reload.
        scanProgress.visibility = View.VISIBLE
        tvNoHosts.visibility    = View.GONE
        roomAdapter.submitList(emptyList())

        lifecycleScope.launch {
            val rooms = withContext(Dispatchers.IO) {
                // runCatching turns any exception from the fetch into an empty list, which shows
                // the "no hosts" label instead of an error.
                runCatching { RemoteWatchPartyManager.listActiveRooms() }.getOrDefault(emptyList())
            }
            // Stops before touching views if the fragment was detached during the fetch.
            if (!isAdded) return@launch

            scanProgress.visibility = View.GONE
            roomAdapter.submitList(rooms)
            tvNoHosts.visibility = if (rooms.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun joinRoom(room: RemoteWatchPartyManager.ActiveRoom) {
        RemoteWatchPartyManager.join(requireContext(), room.roomId)
        Toast.makeText(requireContext(), "Joining ${room.hostName}'s party…", Toast.LENGTH_SHORT).show()
        // The party layout is shown immediately. SessionStarted, if it arrives, runs refresh and
        // redraws it from the manager's state.
        showHostMode()
    }

    // ── Event handling ────────────────────────────────────────────────────────

    private fun handleEvent(event: RemoteWatchPartyManager.Event) {
        // Drops events that arrive without a view, because every branch below touches views or
        // needs a context.
        if (!isAdded || view == null) return

        when (event) {
            is RemoteWatchPartyManager.Event.SessionStarted -> {
                refresh()
                val ctx = requireContext()
                Toast.makeText(
                    ctx,
                    if (event.role == RemoteWatchPartyManager.Role.HOST)
                        "Watch Party started!" else "Joined the party!",
                    Toast.LENGTH_SHORT,
                ).show()

                // If joining, open the host's current content right away.
                if (event.role == RemoteWatchPartyManager.Role.JOINER) {
                    // Only joiners open content on start, and only if the manager supplied an
                    // initial state.
                    event.initialState?.let { launchJoinerContent(it) }
                }
            }

            is RemoteWatchPartyManager.Event.ParticipantCountChanged -> {
                val c = event.count
                // Same wording rule as showHostMode: 0 or 1 shows "1 viewer".
                tvViewerCount.text = if (c == 0 || c == 1) "1 viewer" else "$c viewers watching"
            }

            is RemoteWatchPartyManager.Event.ChatMessageReceived -> {
                appendChat(
                    WpChatMessage(from = event.senderName, text = event.text, isLocal = false)
                )
            }

            // Same cleanup as stopHosting, minus the leave() call, when the session ends from the
            // manager's side.
            RemoteWatchPartyManager.Event.Disconnected -> {
                Toast.makeText(requireContext(), "Watch Party ended", Toast.LENGTH_SHORT).show()
                chatMessages.clear()
                chatAdapter.submitList(emptyList())
                showViewerMode()
                loadRooms()
            }

            is RemoteWatchPartyManager.Event.StreamChanged -> {
                // Host changed content — open the new stream for a joiner.
                if (RemoteWatchPartyManager.currentRole == RemoteWatchPartyManager.Role.JOINER) {
                    // Hosts ignore their own stream changes; only joiners follow them.
                    launchJoinerContent(event.state)
                }
            }

            is RemoteWatchPartyManager.Event.TuneChannel -> {
                // Host switched Live TV channel — build a minimal SyncState so the
                // joiner re-enters LiveTvActivity and tunes to the right channel.
                if (RemoteWatchPartyManager.currentRole == RemoteWatchPartyManager.Role.JOINER) {
                    // The URL is left empty and contentType is "live", so launchJoinerContent
                    // takes the live branch, which only needs channelId.
                    val tuneState = WpMessages.SyncState(
                        url         = "",
                        positionMs  = 0L,
                        isPlaying   = true,
                        contentType = "live",
                        "",
                        "",
                        "",
                        channelId   = event.channelId,
                    )
                    launchJoinerContent(tuneState)
                }
            }

            else -> Unit
        }
    }

    // ── Joiner content launcher ───────────────────────────────────────────────
    //
    // Called when the joiner first enters the party (via SessionStarted.initialState)
    // or when the host switches content (via StreamChanged / TuneChannel).
    //
    // • "vod"  → open the regular player with the host's stream state
    // • "live" → launch LiveTvActivity pre-tuned to the host's current channel.

    private fun launchJoinerContent(state: WpMessages.SyncState) {
        // Returns quietly when the fragment has no activity.
        val ctx = activity as? Context ?: return
        // contentType is trimmed and lowercased before matching, so " VOD " counts as "vod". Any
        // other type does nothing.
        when (state.contentType.lowercase().trim()) {
            "vod" -> {
                // A VOD state with a blank URL is ignored.
                if (state.url.isNotBlank()) {
                    WatchPartyViewerActivity.launchVodJoinerInRegularPlayer(ctx, state, RemoteWatchPartyManager.getDisplayName(ctx))
                }
            }
            "live" -> {
                val channelId = state.channelId.trim()
                if (channelId.isNotBlank()) {
                    val intent = Intent(ctx, LiveTvActivity::class.java)
                    intent.putExtra("wp_join_channel_id", channelId)
                    intent.putExtra("wp_join", true)
                    // REORDER_TO_FRONT brings an existing LiveTvActivity in the task to the front
                    // instead of stacking a second one. That instance then receives these extras
                    // through onNewIntent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    ctx.startActivity(intent)
                }
            }
        }
    }

    // ── Chat ──────────────────────────────────────────────────────────────────

    private fun appendChat(msg: WpChatMessage) {
        chatMessages.add(msg)
        // Keeps at most 200 messages by dropping the oldest. For example, the 201st append removes
        // index 0 and leaves 200.
        if (chatMessages.size > 200) chatMessages.removeAt(0)
        // The scroll runs in the commit callback, after the diff has been applied. size - 1 is
        // then the index of the newest message.
        chatAdapter.submitList(chatMessages.toList()) {
            rvChat.scrollToPosition(chatMessages.size - 1)
        }
    }

    private fun hideKeyboard() {
        // Returns if the system service isn't an InputMethodManager. Otherwise the keyboard is
        // hidden using the chat field's window token.
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)
                as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(etChatInput.windowToken, 0)
    }

    // ── RecyclerView adapters ─────────────────────────────────────────────────

    class RoomAdapter(
        private val onClick: (RemoteWatchPartyManager.ActiveRoom) -> Unit,
    ) : ListAdapter<RemoteWatchPartyManager.ActiveRoom, RoomAdapter.VH>(ROOM_DIFF) {

        companion object {
            /**
             * Rows are matched by roomId, so a room whose title or count changes is updated in
             * place. Content equality uses ActiveRoom's equals.
             */
            val ROOM_DIFF = object : DiffUtil.ItemCallback<RemoteWatchPartyManager.ActiveRoom>() {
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

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_watch_party_host, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val room = getItem(position)
            // A blank title falls back to a generic label.
            holder.title.text = room.title.ifBlank { "Watching something" }
            holder.name.text  = "Host: ${room.hostName}"
            val vc = room.participantCount
            // Same 0-or-1 rule as the status card, but without "watching".
            holder.viewers.text = if (vc == 0 || vc == 1) "1 viewer" else "${room.participantCount} viewers"

            // Load poster art if available, else fall back to emoji
            if (!room.posterUrl.isNullOrBlank()) {
                holder.poster.visibility         = View.VISIBLE
                holder.posterFallback.visibility = View.GONE
                val loader: ImageLoader = Coil.imageLoader(holder.poster.context)
                val request = ImageRequest.Builder(holder.poster.context)
                    .data(room.posterUrl)
                    .target(holder.poster)
                    .crossfade(true)
                    .build()
                loader.enqueue(request)
            } else {
                holder.poster.visibility         = View.GONE
                holder.posterFallback.visibility = View.VISIBLE
                holder.posterFallback.text = if (room.contentType == "vod") "🎬" else "📺"
            }

            // Rows are made focusable so they can get focus through key navigation.
            holder.itemView.isFocusable = true
            // The listener is set again on every bind, so a recycled row always reports the room
            // it currently shows.
            holder.itemView.setOnClickListener { onClick(room) }
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name:            TextView  = v.findViewById(R.id.wpHostItemName)
            val title:           TextView  = v.findViewById(R.id.wpHostItemTitle)
            val viewers:         TextView  = v.findViewById(R.id.wpHostItemViewers)
            val poster:          ImageView = v.findViewById(R.id.wpHostItemPoster)
            val posterFallback:  TextView  = v.findViewById(R.id.wpHostItemPosterFallback)
        }
    }

    class ChatAdapter : ListAdapter<WpChatMessage, ChatAdapter.VH>(CHAT_DIFF) {

        companion object {
            val CHAT_DIFF = object : DiffUtil.ItemCallback<WpChatMessage>() {
                // Chat items are identified by timestamp plus sender. Two messages from the same
                // sender with the same timestamp are therefore treated as the same item.
                override fun areItemsTheSame(a: WpChatMessage, b: WpChatMessage) =
                    a.timestampMs == b.timestampMs && a.from == b.from
                override fun areContentsTheSame(a: WpChatMessage, b: WpChatMessage) = a == b
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_watch_party_chat, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val msg = getItem(position)
            holder.sender.text = msg.from
            // Gold tint for own messages, light blue for others
            holder.sender.setTextColor(
                if (msg.isLocal) 0xFFD6B35A.toInt() else 0xFF7EB8F7.toInt()
            )
            holder.text.text = msg.text
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val sender: TextView = v.findViewById(R.id.wpChatSender)
            val text:   TextView = v.findViewById(R.id.wpChatText)
        }
    }
}
