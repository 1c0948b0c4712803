/*
 * Runs a Watch Party joiner screen that plays the shared stream in ExoPlayer, shows a chat list
 * and reacts to RemoteWatchPartyManager events. onCreate picks a URL from the intent (rebuilding
 * VOD URLs on this device), builds the player, then collects manager events while the screen is
 * started, and handleEvent turns each event into player calls, text updates, chat rows, a
 * reconnect banner or finishing the screen. pendingSeekMs is set by onCreate and by events, and is
 * used up once when the player reaches the ready state. closingForTune tells onDestroy whether to
 * leave the party. The companion sends VOD joiners to PlayerActivity instead, with a locally built
 * URL and a start position moved forward by the time since the sync.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.admin.TelemetryCounters
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.VodUrlResolver
import com.obrivio.tv.watchparty.RemoteWatchPartyManager
import com.obrivio.tv.watchparty.WpChatMessage
import com.obrivio.tv.watchparty.transport.WpMessages
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Watch Party viewer screen: a video player plus the chat panel.
 */
class WatchPartyViewerActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent keys this screen reads in onCreate; EXTRA_SEEK_MS and EXTRA_HOST_NAME are also
         * put on the PlayerActivity intent by the companion launcher.
         */
        const val EXTRA_STREAM_URL      = "wp_stream_url"
        const val EXTRA_PROXY_M3U8_URL  = "wp_proxy_m3u8_url"
        const val EXTRA_HOST_NAME       = "wp_host_name"
        const val EXTRA_CONTENT_TITLE   = "wp_content_title"
        const val EXTRA_CHAT_WS_URL     = "wp_chat_ws_url"
        const val EXTRA_SEEK_MS         = "wp_seek_ms"

        // VOD content extras
        const val EXTRA_CONTENT_TYPE    = "wp_content_type"
        const val EXTRA_VOD_ID          = "wp_vod_id"
        const val EXTRA_VOD_MODE        = "wp_vod_mode"
        const val EXTRA_EPISODE_ID      = "wp_episode_id"
        const val EXTRA_VIEWER_NAME     = "wp_viewer_name"

        /** Opens a VOD joiner in the regular [PlayerActivity], resolving the stream URL on this device. */
        fun launchVodJoinerInRegularPlayer(ctx: Context, sync: WpMessages.SyncState, hostName: String) {
            // The URL is chosen in this order: one rebuilt from the VOD ids, then sync.url with
            // this device's credentials swapped in, then sync.url unchanged.
            val st = Intent(ctx, PlayerActivity::class.java)
            // Any throw from the resolver, including an unexpected one, is turned into null so the
            // launch still goes ahead with a fallback URL.
            val rawRebuiltUrl = try {
                val m = sync.vodMode.trim().lowercase()
                val ep = sync.episodeId.trim()
                when {
                    // Series need both an episode id and a vod id. Any other mode with a vod id,
                    // even a blank one, is resolved as a movie.
                    m == "series" && ep.isNotBlank() && sync.vodId.isNotBlank() ->
                        VodUrlResolver.resolveSeriesEpisodeUrl(ctx, sync.vodId.trim(), ep, null)
                    m != "series" && sync.vodId.trim().isNotBlank() ->
                        VodUrlResolver.resolveMovieUrl(ctx, sync.vodId.trim(), null, sync.title)
                    else -> null
                }
            } catch (_: Throwable) { null }
            // A blank resolver result counts as no result, so the credential rewrite or the raw
            // URL is used instead.
            val rebuiltUrl = rawRebuiltUrl?.takeIf { it.isNotBlank() }

            // If no URL could be rebuilt, rewrite the credential segments of sync.url
            // with this device's saved login.
            val prefs = AppPreferences.get(ctx)
            val myUser = prefs.username.trim()
            val myPass = prefs.password.trim()
            // The rewrite only runs when both a saved username and a saved password exist and the
            // host sent a URL; otherwise it stays null.
            val credRewrittenUrl: String? = if (myUser.isNotBlank() && myPass.isNotBlank() && sync.url.isNotBlank()) {
                // find takes the first /movie/, /series/ or /live/ segment that is followed by at
                // least three path parts. Groups two and three are the host's credential segments,
                // and group four, which is greedy, is the rest of the path.
                val m = Regex("/(movie|series|live)/([^/]+)/([^/]+)/(.+)").find(sync.url)
                if (m != null) {
                    val type = m.groupValues[1]
                    val tail = m.groupValues[4]
                    // Example: for a URL ending in /movie/a/b/123.mp4, everything before /movie is
                    // kept, and the result ends in /movie/ followed by the saved user, the saved
                    // password and 123.mp4.
                    val origin = sync.url.substring(0, m.range.first)
                    "$origin/$type/$myUser/$myPass/$tail"
                } else null
            } else null

            val playUrl = rebuiltUrl ?: credRewrittenUrl ?: sync.url
            Log.i(
                "HudsonWP",
                "LAUNCH_VOD_JOINER vodMode=${sync.vodMode} vodId=${sync.vodId} episodeId=${sync.episodeId} title=${sync.title} seriesTitle='${sync.seriesTitle}' season=${sync.seasonNumber} episode=${sync.episodeNumber} rebuilt=${rebuiltUrl != null} credRewritten=${credRewrittenUrl != null}",
            )
            st.putExtra(
                "extra_stream_url",
                playUrl,
            )
            st.putExtra("extra_playback_mode", "vod")
            // PlayerActivity gets "series" or "movies" (plural) here, while the sync carries
            // "series" or some other mode string.
            st.putExtra(
                "vod_mode",
                if (sync.vodMode.trim().lowercase() == "series") {
                    "series"
                } else {
                    "movies"
                },
            )
            st.putExtra("vod_id", sync.vodId)
            st.putExtra("vod_name", sync.title)
            if (sync.posterUrl.isNotBlank()) {
                st.putExtra("vod_cover", sync.posterUrl)
            }
            val epFlow = sync.episodeId.trim()
            // The series extras are added only for series mode; the episode id is trimmed first.
            if (sync.vodMode.trim().lowercase() == "series") {
                st.putExtra("series_id", sync.vodId)
                st.putExtra("episode_id", epFlow)
                st.putExtra("series_title", sync.title)
            }
            // While playing, add the time elapsed since the sync plus one second
            val skewMs = if (sync.syncedAtMs > 0L) {
                (System.currentTimeMillis() - sync.syncedAtMs + 1_000L)
            } else 0L
            // Skew is only added when the host was playing and the position is above zero.
            // Example: position 60_000, synced 9_000 ms ago, playing, so the seek is 60_000 +
            // 9_000 + 1_000 = 71_000. If the host was paused, 60_000 is passed through unchanged.
            val adjustedSeek = if (sync.positionMs > 0L && sync.isPlaying)
                (sync.positionMs + skewMs).coerceAtLeast(0L) else sync.positionMs.coerceAtLeast(0L)
            st.putExtra(EXTRA_SEEK_MS, adjustedSeek)
            st.putExtra(EXTRA_HOST_NAME, hostName)
            // With SINGLE_TOP, an already-top PlayerActivity gets this intent through onNewIntent
            // instead of a second copy being stacked.
            st.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            ctx.startActivity(st)
        }
    }

    private lateinit var playerView:      PlayerView
    private lateinit var tvHostName:      TextView
    private lateinit var tvContentTitle:  TextView
    private lateinit var tvViewerCount:   TextView
    private lateinit var chatPanel:       LinearLayout
    private lateinit var rvChat:          RecyclerView
    private lateinit var etChatInput:     EditText
    private lateinit var btnSend:         TextView
    private lateinit var btnBack:         TextView

    /**
     * Backing list for the chat adapter. appendChat keeps it at 200 entries at most, and the
     * adapter is always given a copy.
     */
    private val chatMessages = mutableListOf<WpChatMessage>()
    private lateinit var chatAdapter: ChatAdapter

    private var player: ExoPlayer? = null
    /**
     * Position to seek to once the player first reports STATE_READY; zero means no seek is
     * pending.
     */
    private var pendingSeekMs = 0L
    /**
     * Created on first use by showReconnectBanner and reused after that.
     */
    private var reconnectBanner: TextView? = null
    /**
     * Set only by the TuneChannel event, just before finish, so onDestroy does not leave the
     * party.
     */
    private var closingForTune = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_party_viewer)

        bindViews()
        setupChat()

        // Get stream info from intent
        val streamUrl    = intent.getStringExtra(EXTRA_STREAM_URL)
            ?: intent.getStringExtra(EXTRA_PROXY_M3U8_URL) ?: ""
        val hostName     = intent.getStringExtra(EXTRA_HOST_NAME) ?: "Host"
        val contentTitle = intent.getStringExtra(EXTRA_CONTENT_TITLE) ?: ""
        // Negative seek extras are clamped to zero, which means no pending seek.
        pendingSeekMs    = intent.getLongExtra(EXTRA_SEEK_MS, 0L).coerceAtLeast(0L)

        tvHostName.text     = hostName
        tvContentTitle.text = contentTitle.ifBlank { "Live TV" }
        tvViewerCount.text  = "${RemoteWatchPartyManager.participantCount} viewers"

        val contentType = intent.getStringExtra(EXTRA_CONTENT_TYPE).orEmpty()
        val vodId       = intent.getStringExtra(EXTRA_VOD_ID).orEmpty()
        val vodMode     = intent.getStringExtra(EXTRA_VOD_MODE).orEmpty()
        val episodeId   = intent.getStringExtra(EXTRA_EPISODE_ID).orEmpty()
        var playUrl     = streamUrl
        // For VOD, a SyncState is put together from the extras so the same resolver used for
        // events can rebuild the URL. syncedAtMs is zero because no skew is applied here.
        if (contentType.equals("vod", ignoreCase = true) && vodId.isNotBlank()) {
            val sync = WpMessages.SyncState(
                url = streamUrl,
                positionMs = pendingSeekMs,
                isPlaying = true,
                contentType = contentType,
                vodId = vodId,
                vodMode = vodMode,
                title = contentTitle,
                channelId = "",
                posterUrl = "",
                syncedAtMs = 0L,
                episodeId = episodeId,
            )
            // If resolving throws or gives a blank string, playUrl keeps the stream URL from the
            // intent.
            runCatching {
                resolvePlayableUrlForJoiner(sync)
            }.onSuccess { resolved ->
                if (!resolved.isNullOrBlank()) playUrl = resolved
            }
        }

        if (playUrl.isNotBlank()) setupPlayer(playUrl)

        // Observe RemoteWatchPartyManager events
        lifecycleScope.launch {
            // Events are only collected between onStart and onStop; collection is cancelled and
            // restarted each time the screen leaves and re-enters STARTED.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                RemoteWatchPartyManager.events.collect { event -> handleEvent(event) }
            }
        }
        // Wire the position / playing providers once the player exists.
        player?.let { wireProviders(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only leave the Watch Party when the activity is not being recreated for a
        // configuration change and is not closing to hand over a tuned channel.
        if (RemoteWatchPartyManager.isActive && !isChangingConfigurations && !closingForTune) {
            RemoteWatchPartyManager.leave(this)
        } else {
            // Clear the providers so a stale player reference doesn't linger.
            RemoteWatchPartyManager.positionMsProvider = null
            RemoteWatchPartyManager.playingProvider    = null
        }
        // The player is released after the providers are cleared or the party is left.
        player?.release()
        player = null
    }

    // ── D-pad / soft key handling ──────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; key-up and other actions go to the default
        // dispatch.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Right → left: return to video from chat
                if (etChatInput.hasFocus() || btnSend.hasFocus()) {
                    hideKeyboard(); playerView.requestFocus()
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Left → right: jump to chat input
                if (playerView.hasFocus()) {
                    etChatInput.requestFocus(); return true
                }
            }
            KeyEvent.KEYCODE_BACK -> {
                // Back is always consumed on key-down. From the chat input it only closes the
                // keyboard and refocuses the video; from anywhere else it ends the screen.
                if (etChatInput.hasFocus()) { hideKeyboard(); playerView.requestFocus() }
                else finish()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // ── View binding + setup ───────────────────────────────────────────────

    private fun bindViews() {
        playerView     = findViewById(R.id.wpvPlayerView)
        tvHostName     = findViewById(R.id.wpvHostName)
        tvContentTitle = findViewById(R.id.wpvContentTitle)
        tvViewerCount  = findViewById(R.id.wpvViewerCount)
        chatPanel      = findViewById(R.id.wpvChatPanel)
        rvChat         = findViewById(R.id.wpvChatList)
        etChatInput    = findViewById(R.id.wpvChatInput)
        btnSend        = findViewById(R.id.wpvChatSend)
        btnBack        = findViewById(R.id.wpvBtnBack)

        btnBack.setOnClickListener { finish() }
        btnSend.setOnClickListener { sendChat() }
        // Any editor action, not just Done or Send, sends the message and is reported as handled.
        etChatInput.setOnEditorActionListener { _, _, _ -> sendChat(); true }
    }

    private fun setupChat() {
        chatAdapter = ChatAdapter()
        // stackFromEnd keeps the newest messages at the bottom when the list is shorter than the
        // screen.
        rvChat.layoutManager = LinearLayoutManager(this).also { it.stackFromEnd = true }
        rvChat.adapter = chatAdapter
    }

    private fun setupPlayer(url: String) {
        player = ExoPlayer.Builder(this).build().also { exo ->
            playerView.player = exo
            exo.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // Errors are only shown as a toast; the player is not retried or rebuilt here.
                    Toast.makeText(this@WatchPartyViewerActivity,
                        "Stream error — host may have changed channels", Toast.LENGTH_SHORT).show()
                }
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY && pendingSeekMs > 0L) {
                        // The pending value is cleared before seeking, because the seek buffers
                        // and reaches READY again, and a second READY must not seek again.
                        val seekTarget = pendingSeekMs
                        pendingSeekMs = 0L
                        exo.seekTo(seekTarget)
                    }
                }
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // Only the host broadcasts play/pause changes.
                    if (RemoteWatchPartyManager.isActive &&
                        RemoteWatchPartyManager.getCurrentRole() ==
                            RemoteWatchPartyManager.Role.HOST) {
                        RemoteWatchPartyManager.broadcastPlayPause(isPlaying)
                    }
                }
            })
            exo.setMediaItem(MediaItem.fromUri(url))
            exo.prepare()
            exo.playWhenReady = true
            // Wiring happens as soon as the player exists, so players built later by
            // SessionStarted also get the providers.
            wireProviders(exo)
        }
    }

    /**
     * Lets the manager read the current playback position and playing state.
     */
    private fun wireProviders(exo: ExoPlayer) {
        // The lambdas keep a reference to this player until onDestroy clears them or leaves the
        // party.
        RemoteWatchPartyManager.positionMsProvider = { exo.currentPosition }
        RemoteWatchPartyManager.playingProvider    = { exo.isPlaying }
    }

    /**
     * For VOD content, rebuilds the stream URL on this device from the VOD ids;
     * otherwise, or when that fails, falls back to [WpMessages.SyncState.url].
     */
    private fun resolvePlayableUrlForJoiner(sync: WpMessages.SyncState): String {
        // A series returns the rebuilt episode URL, or sync.url when the episode id is blank or
        // resolving fails or gives a blank result. A mode that is neither "series" nor "movie"
        // also returns sync.url.
        if (sync.contentType.lowercase().trim() != "vod") return sync.url
        val vid = sync.vodId.trim()
        if (vid.isBlank()) return sync.url
        val isSeries = sync.vodMode.equals("series", ignoreCase = true)
        if (isSeries) {
            val ep = sync.episodeId.trim()
            if (ep.isBlank()) return sync.url
            return runCatching {
                VodUrlResolver.resolveSeriesEpisodeUrl(this, vid, ep, null)
            }.getOrElse { null }?.takeIf { it.isNotBlank() } ?: sync.url
        }
        // Only the exact mode "movie" (any case) is resolved as a movie; other modes play sync.url
        // as sent.
        if (!sync.vodMode.equals("movie", ignoreCase = true)) return sync.url
        return runCatching {
            VodUrlResolver.resolveMovieUrl(
                this,
                vid,
                null,
                sync.title,
            )
        }.getOrElse { null }?.takeIf { it.isNotBlank() } ?: sync.url
    }

    // ── Event handling ─────────────────────────────────────────────────────

    private fun handleEvent(event: RemoteWatchPartyManager.Event) {
        when (event) {
            // Viewer received the initial state from the host — fire up the player if not already done.
            is RemoteWatchPartyManager.Event.SessionStarted -> {
                // A session start without an initial state is ignored.
                val sync = event.initialState ?: return
                val playUrl = resolvePlayableUrlForJoiner(sync)
                // An existing player is kept, so a repeated SessionStarted event cannot build a
                // second ExoPlayer.
                if (playUrl.isBlank() || player != null) return
                tvContentTitle.text = sync.title.ifBlank { "Watch Party" }
                pendingSeekMs = sync.positionMs.coerceAtLeast(0L)
                setupPlayer(playUrl)
            }
            is RemoteWatchPartyManager.Event.SeekTo -> {
                val p = player ?: return
                // Small drift is tolerated. Example: local 30_000 and host 32_500 give a drift of
                // 2_500 ms, and the player seeks only if that exceeds SEEK_THRESHOLD_MS.
                val diff = abs(p.currentPosition - event.positionMs)
                if (diff > RemoteWatchPartyManager.SEEK_THRESHOLD_MS) p.seekTo(event.positionMs)
            }
            RemoteWatchPartyManager.Event.Play  -> player?.play()
            RemoteWatchPartyManager.Event.Pause -> player?.pause()
            is RemoteWatchPartyManager.Event.StreamChanged -> {
                val playUrl = resolvePlayableUrlForJoiner(event.state)
                // A blank URL leaves the current stream, title and pending seek untouched.
                if (playUrl.isBlank()) return
                tvContentTitle.text = event.state.title.ifBlank { "Live TV" }
                // The new position is applied when the new item reaches READY. If no player exists
                // yet, only the title and pending seek change.
                pendingSeekMs = event.state.positionMs.coerceAtLeast(0L)
                player?.also { p ->
                    p.setMediaItem(MediaItem.fromUri(playUrl))
                    p.prepare()
                    // The host's playing state decides whether the new stream starts or stays
                    // paused.
                    p.playWhenReady = event.state.isPlaying
                }
            }
            is RemoteWatchPartyManager.Event.TuneChannel -> {
                // Host tuned a channel: hand the ids over and close this screen.
                RemoteWatchPartyManager.pendingTuneChannelId = event.channelId
                // The ids are put on the manager for whichever screen takes over after this one
                // finishes.
                RemoteWatchPartyManager.pendingTuneCategoryId = event.categoryId
                closingForTune = true
                finish()
            }
            is RemoteWatchPartyManager.Event.ParticipantCountChanged -> {
                // The initial count comes from participantCount in onCreate; after that, only this
                // event updates it.
                tvViewerCount.text = "${event.count} viewers"
            }
            is RemoteWatchPartyManager.Event.ChatMessageReceived -> {
                appendChat(WpChatMessage(
                    from        = event.senderName,
                    text        = event.text,
                    isLocal     = false,
                    type        = event.type,
                    gifPreviewUrl = event.gifPreviewUrl ?: event.gifUrl,
                ))
            }
            // Connection lifecycle
            RemoteWatchPartyManager.Event.Reconnecting -> {
                // Count the disconnect.
                runCatching { TelemetryCounters.inc(applicationContext, "wp_disconnects") }
                // Telemetry failures are swallowed so the banner always appears.
                showReconnectBanner(true)
            }
            RemoteWatchPartyManager.Event.Reconnected -> {
                // Count the successful reconnect.
                runCatching { TelemetryCounters.inc(applicationContext, "wp_reconnects") }
                showReconnectBanner(false)
                Toast.makeText(this, "Reconnected", Toast.LENGTH_SHORT).show()
            }
            RemoteWatchPartyManager.Event.Disconnected -> {
                // The banner is hidden before finishing so it does not stay on screen.
                showReconnectBanner(false)
                Toast.makeText(this, "The host ended the Watch Party", Toast.LENGTH_LONG).show()
                finish()
            }
            else -> Unit
        }
    }

    /**
     * Reconnect banner, created on first use and added to the content root.
     */
    private fun showReconnectBanner(show: Boolean) {
        // Hiding before any banner was created does nothing, because the null-safe call skips it.
        if (!show) {
            reconnectBanner?.visibility = View.GONE
            return
        }
        if (reconnectBanner == null) {
            // The banner is laid over the content FrameLayout, above the inflated layout, without
            // being part of it.
            val root = findViewById<FrameLayout>(android.R.id.content) ?: return
            val tv = TextView(this).apply {
                text = "Reconnecting…"
                setTextColor(0xFFFFFFFF.toInt())
                // Padding and top margin are raw pixels, not density-scaled.
                setBackgroundColor(0xCC222244.toInt())
                textSize = 14f
                setPadding(28, 14, 28, 14)
            }
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL
            ).apply { topMargin = 96 }
            tv.layoutParams = lp
            root.addView(tv)
            reconnectBanner = tv
        }
        reconnectBanner?.visibility = View.VISIBLE
    }

    // ── Chat ───────────────────────────────────────────────────────────────

    private fun sendChat() {
        val msg = etChatInput.text.toString().trim()
        // Whitespace-only input is dropped without clearing the field.
        if (msg.isEmpty()) return
        etChatInput.setText("")
        hideKeyboard()
        // The own message is shown locally right away instead of waiting for an echo. It has no
        // gif or type data, so it shows as plain text.
        RemoteWatchPartyManager.sendChatMessage(msg)
        // Optimistically add own message
        appendChat(WpChatMessage(
            from        = RemoteWatchPartyManager.getDisplayName(this),
            text        = msg,
            isLocal     = true,
        ))
    }

    private fun appendChat(msg: WpChatMessage) {
        chatMessages.add(msg)
        // Past 200 entries the oldest is dropped, so the list keeps the most recent 200 messages.
        if (chatMessages.size > 200) chatMessages.removeAt(0)
        // A copy is submitted, because ListAdapter diffs against the list it holds and a shared
        // mutable list would hide changes. The scroll runs in the commit callback, after the diff
        // has been applied.
        chatAdapter.submitList(chatMessages.toList()) {
            rvChat.scrollToPosition(chatMessages.size - 1)
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(etChatInput.windowToken, 0)
    }

    // ── Chat adapter ───────────────────────────────────────────────────────

    class ChatAdapter : ListAdapter<WpChatMessage, ChatAdapter.VH>(DIFF) {
        companion object {
            val DIFF = object : DiffUtil.ItemCallback<WpChatMessage>() {
                // Two messages from the same sender with the same timestamp count as the same row;
                // contents are then compared with data-class equality.
                override fun areItemsTheSame(a: WpChatMessage, b: WpChatMessage) =
                    a.timestampMs == b.timestampMs && a.from == b.from
                override fun areContentsTheSame(a: WpChatMessage, b: WpChatMessage) = a == b
            }
        }

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val sender: TextView = v.findViewById(R.id.wpChatSender)
            val text:   TextView = v.findViewById(R.id.wpChatText)
            val time:   TextView = v.findViewById(R.id.wpChatTime)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_watch_party_chat, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(h: VH, pos: Int) {
            val msg = getItem(pos)
            h.sender.text = msg.from
            h.sender.setTextColor(WatchPartyChatHelpers.colorForUsername(msg.from, msg.isLocal))
            // A gif row shows a picture emoji with its caption, or "GIF" when the caption is
            // blank. Reactions and all other types show the raw text.
            h.text.text = when (msg.type) {
                "gif" -> if (msg.text.isNotBlank()) "🖼 ${msg.text}" else "🖼 GIF"
                "reaction" -> msg.text
                else -> msg.text
            }
            h.time.text = WatchPartyChatHelpers.formatTimestamp(msg.timestampMs)
        }
    }
}
