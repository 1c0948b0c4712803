/*
 * Runs a TV-box home screen where a guide fragment with its own preview player sits over a
 * full-screen live player, and the picture moves between the two. Start intents, reminders, admin
 * commands and watch-party events all end in tuneToChannel. Requests that arrive before the
 * channel list are held in pending fields until onChannelsLoaded runs applyPendingTune. Whether
 * the screen counts as full screen is read from the guide container's visibility, and the same
 * check picks the view the player attaches to. Overlays are held as nullable bindings that are
 * non-null only while shown, and one main-thread handler owns every delayed hide, timer and fade.
 */
package com.obrivio.tv.ui.tvbox

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import com.obrivio.tv.R
import com.obrivio.tv.admin.ActivationCode
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.admin.NavigationCommandBus
import com.obrivio.tv.admin.RecoveryGuard
import com.obrivio.tv.admin.TelemetryCounters
import com.obrivio.tv.admin.TelemetryUploader
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.BedtimeAlarmReceiver
import com.obrivio.tv.data.FavoritesSyncManager
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.data.cleanChannelName
import com.obrivio.tv.databinding.OverlayAwaitingActivationBinding
import com.obrivio.tv.databinding.OverlayHudsonExitBinding
import com.obrivio.tv.databinding.OverlayHudsonRecoveryBinding
import com.obrivio.tv.databinding.OverlayWpChatBinding
import com.obrivio.tv.network.DnsPrewarmer
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.ExitVanityActivity
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.NavigationRouter
import com.obrivio.tv.ui.NowPlaying
import com.obrivio.tv.ui.ReminderReceiver
import com.obrivio.tv.watchparty.RemoteWatchPartyManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The TvBox home: the guide ([TvBoxGuideFragment]), whose preview plays the channel, over a full-screen
 * live player the picture moves to once the guide is put away, with the info bar, the quick menu, the
 * sleep timer and the awaiting-activation, exit and recovery overlays.
 */
class TvBoxHomeActivity : AppCompatActivity() {

    /**
     * currentIdx, pending tunes, reminders and admin commands all name positions or ids in this
     * list. A currentIdx of -1 means nothing is tuned, and getOrNull(currentIdx) then gives null.
     */
    internal var allChannels: List<XtreamChannel> = emptyList()
    internal var currentIdx: Int = -1

    /**
     * These views are bound in onCreate after the Who's Watching check. When onCreate returns
     * early they are never set.
     */
    lateinit var fullPlayer: PlayerView
    lateinit var chLogo: ImageView
    lateinit var qmChLogo: ImageView
    lateinit var quickMenu: View
    private lateinit var overlayContainer: FrameLayout
    private lateinit var guideContainer: View
    /** The guide's view that had the focus when the picture went full screen. */
    private var guideFocus: View? = null
    private lateinit var infoBar: View
    private lateinit var chName: TextView
    private lateinit var qmChName: TextView

    /** Started without credentials from the launcher: the free preview catalog only. */
    internal var previewMode = false
        private set

    /**
     * Runs the info-bar hide, the recovery overlay removal, the sleep-timer end and the fade
     * ticks; onDestroy clears all of them at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideInfoBar = Runnable { infoBar.visibility = View.GONE }
    /**
     * Holds a channel id or stream id that is waiting for the channel list. applyPendingTune
     * clears it only once a matching channel is found, so an unknown id stays queued across later
     * list loads.
     */
    private var pendingTuneId: String? = null
    private var pendingCategoryId: String? = null
    /**
     * Each binding is non-null exactly while its overlay is attached to overlayContainer;
     * isAnyBlockingOverlayVisible reads them.
     */
    private var awaiting: OverlayAwaitingActivationBinding? = null
    private var exitOverlay: OverlayHudsonExitBinding? = null
    private var recovery: OverlayHudsonRecoveryBinding? = null
    private var wpLobby: WatchPartyLobbyPanel? = null
    private var chat: OverlayWpChatBinding? = null
    /**
     * Mirrors the chat adapter's lines so appendChatMessageRich can submit the whole list again
     * with one more line.
     */
    private val chatLines = mutableListOf<String>()
    /**
     * The manager's buffer entry that was listed last, compared by identity, so an event is never
     * added twice.
     */
    private var chatListedLast: RemoteWatchPartyManager.ChatEntry? = null
    private var chatUnread = 0

    // Watch party (WatchPartyEventCollector): the sync a joiner still has to apply once its channel
    // plays, the chat strip's state and the participant count last seen.
    internal var pendingWpSeekMs = 0L
    internal var pendingWpIsPlaying = true
    internal var pendingWpChannelId: String? = null
    internal val isChatOverlayOpen get() = chat != null
    internal var isChatMinimized = false
    internal var chatExplicitlyHidden = false
    internal var lastSeenParticipantCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Who's Watching comes first on a plain start; a start that carries work (a channel to tune,
        // a catch-up, the bedtime auto-off, a remote command) is done as asked.
        val plainStart = intent.extras?.isEmpty ?: true
        // Finishing before setContentView leaves every lateinit view unset; onDestroy is the only
        // method that can still run, and it guards fullPlayer with runCatching.
        if (!intent.getBooleanExtra(EXTRA_SKIP_WHO_WATCHING, false) && plainStart &&
            AppPreferences.get(this).showWhosWatchingOnLaunch) {
            NavigationRouter.openWhoWatching(this)
            finish()
            return
        }
        setContentView(R.layout.activity_tvbox_home)
        fullPlayer = findViewById(R.id.tvboxFullPlayer)
        chLogo = findViewById(R.id.tvboxChLogo)
        chName = findViewById(R.id.tvboxChName)
        infoBar = findViewById(R.id.tvboxInfoBar)
        quickMenu = findViewById(R.id.tvboxQuickMenu)
        qmChLogo = findViewById(R.id.qmChLogo)
        qmChName = findViewById(R.id.qmChName)
        overlayContainer = findViewById(R.id.overlayContainer)
        guideContainer = findViewById(R.id.tvboxGuideContainer)
        previewMode = intent.getBooleanExtra(EXTRA_PREVIEW_MODE, false)
        // On recreation the fragment manager restores the guide itself. commitNow adds it at once,
        // so the guide() calls in handleStartIntent below already find it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.tvboxGuideContainer, TvBoxGuideFragment())
                .commitNow()
        }
        findViewById<View>(R.id.qmBtnSleepTimer).setOnClickListener { hideQuickMenu(); showSleepTimerPicker() }
        findViewById<View>(R.id.qmBtnSettings).setOnClickListener { hideQuickMenu(); NavigationRouter.openSettings(this) }
        findViewById<View>(R.id.qmBtnWatchParty).setOnClickListener { hideQuickMenu(); watchPartyLobby().toggle() }
        // A recovery overlay from reduced mode and an awaiting-activation overlay for a missing
        // server URL can both be shown, stacked in overlayContainer.
        if (RecoveryGuard.isReducedMode()) showRecoveryOverlay()
        if (!previewMode && AppPreferences.get(this).baseUrl.isBlank()) showAwaitingActivation()
        lifecycleScope.launch { collectAdminNavCommands() }
        FavoritesSyncManager.maybePullOnLaunch(this)
        TelemetryUploader.maybeUploadOnLaunch(this)
        DnsPrewarmer.prewarmOnLaunch(this)
        TelemetryCounters.inc(this, "app_launches")
        lifecycleScope.launch { observeOtaReady() }
        lifecycleScope.launch { RemoteWatchPartyManager.events.collect(WatchPartyEventCollector(this@TvBoxHomeActivity)) }
        // This runs last so the views, the guide and the collectors exist before any pending tune
        // is attempted.
        handleStartIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls read this intent instead of the one that created
        // the activity.
        setIntent(intent)
        handleStartIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        showTicker()
        // The copy is taken on the main thread so the IO work sees a fixed list even if
        // allChannels is replaced meanwhile.
        val snapshot = ArrayList(allChannels)
        lifecycleScope.launch(Dispatchers.IO) {
            sendHeartbeatNowSafely()
            // A failed command poll is swallowed here so runOnResumeSync still runs.
            runCatching { pollAdminCommands() }
            runOnResumeSync(snapshot)
        }
    }

    override fun onStart() {
        super.onStart()
        // The receiver is registered only between onStart and onStop, so reminder switches are
        // offered only while the home is visible. With RECEIVER_NOT_EXPORTED it receives only this
        // app's broadcasts.
        ContextCompat.registerReceiver(this, reminderSwitch, IntentFilter(ReminderReceiver.ACTION_AUTO_SWITCH), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; runCatching absorbs that.
        runCatching { unregisterReceiver(reminderSwitch) }
        super.onStop()
    }

    /** A reminder fired while the home is in front: offer the switch, tuning after a 5 s countdown. */
    private val reminderSwitch = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val streamId = intent.getStringExtra(ReminderReceiver.EXTRA_STREAM_ID) ?: return
            // A reminder may name a channel by stream id or by id. Nothing is offered for an
            // unknown channel or for the one already playing.
            val idx = allChannels.indexOfFirst { it.streamId == streamId || it.id == streamId }
            if (idx < 0 || idx == currentIdx) return
            offerReminderSwitch(
                allChannels[idx], idx,
                intent.getStringExtra(ReminderReceiver.EXTRA_PROGRAM_TITLE).orEmpty(),
                intent.getLongExtra(ReminderReceiver.EXTRA_PROGRAM_START_MS, 0L),
            )
        }
    }

    private fun offerReminderSwitch(ch: XtreamChannel, idx: Int, programTitle: String, startMs: Long) {
        // Sizes are in dp scaled by density: at density 2.0 the 120 by 180 dp poster becomes 240
        // by 360 px.
        val dens = resources.displayMetrics.density
        val title = TextView(this).apply { textSize = 20f; text = programTitle.ifBlank { cleanChannelName(ch.name) } }
        val countLine = TextView(this).apply { textSize = 15f }
        val desc = TextView(this).apply { textSize = 14f; visibility = View.GONE }
        val poster = ImageView(this).apply { layoutParams = LinearLayout.LayoutParams((120 * dens).toInt(), (180 * dens).toInt()) }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * dens).toInt(), (16 * dens).toInt(), (24 * dens).toInt(), (8 * dens).toInt())
            addView(poster); addView(title); addView(countLine); addView(desc)
        }
        // The button lambdas reference timer before it is assigned, but they can only run after
        // the dialog is shown, by which point timer is set.
        lateinit var timer: OfferReminderTimer
        val dlg = AlertDialog.Builder(this)
            .setView(body)
            .setPositiveButton("Watch now") { _, _ -> timer.cancel(); tuneToChannel(ch, idx) }
            .setNegativeButton("Stay") { _, _ -> timer.cancel() }
            .create()
        timer = OfferReminderTimer(countLine, ch.name, this, ch, idx, dlg)
        // Any dismissal, including BACK or a button, cancels the countdown, so a closed dialog
        // never auto-tunes.
        dlg.setOnDismissListener { timer.cancel() }
        dlg.show()
        timer.start()
        // The program artwork and description are fetched off the main thread and put into the
        // already shown dialog's poster and desc views.
        lifecycleScope.launch(Dispatchers.IO) {
            offerReminderAutoSwitchArtwork(startMs, programTitle, ch, this@TvBoxHomeActivity, ch.streamId, dlg, desc, poster)
        }
    }

    private fun handleStartIntent(i: Intent) {
        // extra_channel_id is read after tune_stream_id, so it wins when an intent carries both.
        i.getStringExtra("tune_stream_id")?.takeIf { it.isNotBlank() }?.let { pendingTuneId = it }
        i.getStringExtra("extra_channel_id")?.takeIf { it.isNotBlank() }?.let { pendingTuneId = it }
        i.getStringExtra("extra_category_id")?.takeIf { it.isNotBlank() }?.let { pendingCategoryId = it }
        val liveCmd = i.getStringExtra("extra_remote_live_cmd")
        // The payload is read only when no extra, and no tune still queued from an earlier intent,
        // has set pendingTuneId. A payload that is not valid JSON is ignored.
        if (!liveCmd.isNullOrBlank() && pendingTuneId == null) {
            // live:tune carries its channel in the payload when no extra names it.
            val json = runCatching { JSONObject(i.getStringExtra("extra_remote_live_json").orEmpty()) }.getOrNull()
            json?.optString("channelId")?.takeIf { it.isNotBlank() }?.let { pendingTuneId = it }
        }
        if (i.getBooleanExtra("extra_return_to_live_guide", false)) guide()?.switchMode(TvBoxGuideFragment.GuideMode.LIVE)
        if (i.getBooleanExtra(BedtimeAlarmReceiver.EXTRA_DAILY_AUTO_OFF_FIRED, false)) {
            // The flag is removed from this intent object so that reading the same intent again
            // does not start another fade.
            i.removeExtra(BedtimeAlarmReceiver.EXTRA_DAILY_AUTO_OFF_FIRED)
            // The bedtime auto-off skips the countdown and goes straight to the fade that stops
            // playback.
            startSleepTimer(SLEEP_FADE_MS)
        }
        val catchupId = i.getStringExtra("catchup_stream_id")
        if (!catchupId.isNullOrBlank()) {
            playCatchup(catchupId, i.getLongExtra("catchup_start_ms", 0L), i.getLongExtra("catchup_end_ms", 0L))
        }
        // If the channels are already loaded the tune happens now; otherwise it waits for
        // onChannelsLoaded.
        applyPendingTune()
    }

    /** The guide hands over each channel list it shows. */
    internal fun onChannelsLoaded(channels: List<XtreamChannel>) {
        // The anchor is read before the coroutine starts, so it reflects the state at the moment
        // the guide handed over the list.
        val anchorId = backgroundRefreshAnchorId()
        lifecycleScope.launch {
            backgroundRefreshChannelsUpdate(channels, anchorId)
            applyPendingTune()
        }
    }

    /** A joiner's queued position and play state, once the channel plays. */
    internal fun applyPendingWpSync() {
        // Without a player it returns early and keeps the queued seek for a later call.
        val player = LivePlaybackManager.player ?: return
        if (pendingWpSeekMs > 0L) player.seekTo(pendingWpSeekMs)
        // The play state is applied on every call, but the seek only when a positive position is
        // queued.
        if (pendingWpIsPlaying) player.play() else player.pause()
        pendingWpSeekMs = 0L
    }

    private fun applyPendingTune() {
        // A watch-party channel matches by id only. It is tuned without autoplay, so playWhenReady
        // follows pendingWpIsPlaying, and the queued seek is applied 2 s later.
        pendingWpChannelId?.let { id ->
            val i = allChannels.indexOfFirst { it.id == id }
            if (i >= 0) {
                pendingWpChannelId = null
                tuneToChannel(allChannels[i], i, autoplay = false)
                lifecycleScope.launch { kotlinx.coroutines.delay(2_000); applyPendingWpSync() }
            }
        }
        val id = pendingTuneId ?: return
        // An ordinary pending tune matches id or streamId. The pending category is consumed only
        // together with a successful tune.
        val idx = allChannels.indexOfFirst { it.id == id || it.streamId == id }
        if (idx < 0) return
        pendingTuneId = null
        pendingCategoryId?.let { cat -> guide()?.selectCategory(cat) }
        pendingCategoryId = null
        tuneToChannel(allChannels[idx], idx)
    }

    private fun guide(): TvBoxGuideFragment? =
        supportFragmentManager.findFragmentById(R.id.tvboxGuideContainer) as? TvBoxGuideFragment

    internal fun streamUrl(ch: XtreamChannel): String {
        // A ready-made playableUrl wins. Otherwise the URL is built from the stored credentials,
        // with the base's trailing slashes trimmed: base "B/", user "U", password "P" and stream
        // 42 give "B/live/U/P/42.m3u8".
        if (ch.playableUrl.isNotBlank()) return ch.playableUrl
        val prefs = AppPreferences.get(this)
        val base = prefs.baseUrl.trim().trimEnd('/')
        return "$base/live/${prefs.username.trim()}/${prefs.password.trim()}/${ch.streamId}.m3u8"
    }

    /** Full screen: the guide is put away and the picture plays on [fullPlayer]. */
    private val isFullScreen get() = guideContainer.visibility != View.VISIBLE

    /** Where the picture plays: the guide's preview while the guide shows. */
    private fun pictureView(): PlayerView = guide()?.preview?.takeIf { !isFullScreen } ?: fullPlayer

    /**
     * The player is started first and then attached to the current picture view. The last-watched
     * channel is saved to preferences, and the info bar appears only when the picture is full
     * screen.
     */
    fun tuneToChannel(ch: XtreamChannel, idx: Int, autoplay: Boolean = true) {
        currentIdx = idx
        LivePlaybackManager.play(applicationContext, streamUrl(ch), ch.name, idx)
        if (!autoplay) LivePlaybackManager.player?.playWhenReady = pendingWpIsPlaying
        LivePlaybackManager.attachToPlayerView(pictureView())
        NowPlaying.playing(this, ch.name, "live", ch.id, idx)
        val prefs = AppPreferences.get(this)
        prefs.lastLiveName = ch.name
        prefs.lastLiveIndex = idx
        prefs.lastLiveCategoryId = ch.categoryId
        prefs.lastChannelId = ch.id
        guide()?.showTuned(ch)
        if (isFullScreen) showInfoBar(ch)
    }

    /** Catch-up plays full screen. */
    internal fun playCatchup(streamId: String, startMs: Long, endMs: Long) {
        val prefs = AppPreferences.get(this)
        val url = XtreamClient.buildCatchupUrl(prefs.baseUrl, prefs.username, prefs.password, streamId, startMs, endMs)
        val ch = allChannels.firstOrNull { it.streamId == streamId }
        LivePlaybackManager.playCatchup(applicationContext, url, ch?.name, null)
        showFullScreen(ch)
    }

    /** The picture full screen: the guide goes and the info bar comes up; BACK brings the guide back. */
    internal fun showFullScreen(ch: XtreamChannel? = allChannels.getOrNull(currentIdx)) {
        // Focus is saved only on the move from guide to full screen, so repeated calls keep the
        // guide's original focus.
        if (!isFullScreen) guideFocus = window.decorView.findFocus()
        guideContainer.visibility = View.GONE
        LivePlaybackManager.attachToPlayerView(fullPlayer)
        ch?.let { showInfoBar(it) }
    }

    private fun showGuide() {
        // The pending hide is cancelled so it cannot act after the guide is shown again.
        handler.removeCallbacks(hideInfoBar)
        infoBar.visibility = View.GONE
        guideContainer.visibility = View.VISIBLE
        // pictureView now resolves to the guide's preview because the container has just been made
        // visible.
        LivePlaybackManager.attachToPlayerView(pictureView())
        guideFocus?.requestFocus()
    }

    private fun showInfoBar(ch: XtreamChannel) {
        chName.text = cleanChannelName(ch.name)
        val icon = ch.streamIcon.takeIf { it.isNotBlank() }
        // The tag records which icon this request is for, for the listener to use.
        chLogo.tag = icon
        coil.Coil.imageLoader(this).enqueue(
            coil.request.ImageRequest.Builder(this).data(icon).target(chLogo)
                .listener(InfoBarLogoListener(null, icon, this)).build()
        )
        infoBar.visibility = View.VISIBLE
        // Removing the hide before posting it restarts the countdown: tunes at 0 s and 3 s hide
        // the bar at 8 s.
        handler.removeCallbacks(hideInfoBar)
        handler.postDelayed(hideInfoBar, INFO_BAR_MS)
    }

    fun showQuickMenu() {
        val ch = allChannels.getOrNull(currentIdx)
        // With nothing tuned, the name is empty and the icon null.
        qmChName.text = ch?.name?.let { cleanChannelName(it) }.orEmpty()
        val icon = ch?.streamIcon?.takeIf { it.isNotBlank() }
        qmChLogo.tag = icon
        coil.Coil.imageLoader(this).enqueue(
            coil.request.ImageRequest.Builder(this).data(icon).target(qmChLogo)
                .listener(QuickMenuLogoListener(null, icon, this)).build()
        )
        quickMenu.visibility = View.VISIBLE
        findViewById<View>(R.id.qmBtnSleepTimer).requestFocus()
    }

    fun hideQuickMenu() {
        quickMenu.visibility = View.GONE
    }

    /** The sleep timer's picker (in the guide's layout): option i runs the timer for SLEEP_OPTION_MINUTES[i]. */
    private fun showSleepTimerPicker() {
        // The picker lives in the guide's layout, so there is nothing to open if it is not
        // inflated.
        val picker = findViewById<View>(R.id.sleepTimerPickerOverlay) ?: return
        // The picker is the guide's: it opens over the guide.
        if (isFullScreen) showGuide()
        // The listeners are set again on each opening, replacing the earlier ones.
        SLEEP_OPTION_IDS.forEachIndexed { i, id ->
            findViewById<View>(id)?.setOnClickListener {
                picker.visibility = View.GONE
                // The timer's last SLEEP_FADE_MS are the fade that stops playback.
                handler.removeCallbacks(sleepTimerEnd)
                // The end runnable fires one fade length early: for 15 minutes that is 900 000 −
                // 30 000 = 870 000 ms, so playback stops at the 15-minute mark.
                handler.postDelayed(sleepTimerEnd, SLEEP_OPTION_MINUTES[i] * 60_000L - SLEEP_FADE_MS)
            }
        }
        picker.visibility = View.VISIBLE
        findViewById<View>(SLEEP_OPTION_IDS[0])?.requestFocus()
    }

    private val sleepTimerEnd = Runnable { startSleepTimer(SLEEP_FADE_MS) }

    /** Fades the sound and picture out over [fadeMs], then stops playback (sleep timer, bedtime auto-off). */
    fun startSleepTimer(fadeMs: Long) {
        // After stopping, fullPlayer's alpha is set back to 1 so the next playback is visible.
        val stop = Runnable {
            LivePlaybackManager.stop(applicationContext)
            NowPlaying.stopped(this)
            fullPlayer.alpha = 1f
        }
        // The first tick is posted now with the start time, the fade length, the step, the stop
        // action and the current player.
        handler.post(SleepTimerTick(System.currentTimeMillis(), fadeMs, this, handler, SLEEP_STEP_MS, stop, LivePlaybackManager.getPlayer()))
    }

    /** The watch-party chat over the live picture: the room's recent messages, a line to send, leave. */
    fun showChatOverlay(autoOpen: Boolean = false) {
        // Only one chat overlay exists at a time; a second call does nothing.
        if (chat != null) return
        val b = OverlayWpChatBinding.inflate(LayoutInflater.from(this), overlayContainer, true)
        chat = b
        // An automatic open keeps the user's earlier choice to hide the chat, and an explicit open
        // clears it.
        if (!autoOpen) chatExplicitlyHidden = false
        chatUnread = 0
        updateWatchPartyBadge()
        b.wpChatList.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        // Messages whose events the collector has still to hand over are listed here already (appendChatMessageRich).
        val recent = RemoteWatchPartyManager.recentMessages()
        // Starting from the buffer's last entry makes later events skip messages that are already
        // listed here.
        chatListedLast = recent.lastOrNull()
        val messages = recent.map { "${it.senderName}: ${it.text}" }
        chatLines.clear()
        chatLines.addAll(messages)
        // The guide's search-result adapter is reused as a plain line list with a no-op click.
        b.wpChatList.adapter = TvBoxGuideFragment.SearchResultAdapter { }.also { a ->
            a.submitLines(messages)
        }
        b.wpChatSend.setOnClickListener {
            val text = b.wpChatInput.text.toString().trim()
            // Blank input is not sent, but the field is cleared either way.
            if (text.isNotEmpty()) RemoteWatchPartyManager.sendChatMessage(text)
            b.wpChatInput.setText("")
        }
        // Close only hides the strip and records that the user hid it; Leave also leaves the
        // party.
        b.wpChatClose.setOnClickListener { overlayContainer.removeView(b.root); chat = null; chatExplicitlyHidden = true }
        b.wpChatLeave.setOnClickListener {
            RemoteWatchPartyManager.leave(this)
            overlayContainer.removeView(b.root)
            chat = null
        }
        b.wpChatInput.requestFocus()
    }

    /** Adds a line to the open chat strip (a GIF shows as its link, a host message is marked). */
    internal fun appendChatMessageRich(name: String, body: String, type: String, gifUrl: String?, isAdmin: Boolean) {
        // Messages that arrive while the chat is closed are not kept here; they are picked up from
        // the buffer when it next opens.
        val b = chat ?: return
        // Each event follows its entry in the manager's buffer: one listed when the chat opened isn't added again.
        val recent = RemoteWatchPartyManager.recentMessages()
        // Finds the entry after chatListedLast and stops if there is none. With the buffer [a, b,
        // c] and b listed last, c is added and becomes the last; a second event with the same
        // buffer finds index 3 and returns. If chatListedLast is gone from the buffer, −1 + 1
        // picks the first entry.
        chatListedLast = recent.getOrNull(recent.indexOfFirst { it === chatListedLast } + 1) ?: return
        // The shown text comes from the parameters, not from the buffer entry that was matched.
        val text = if (type == "gif" && !gifUrl.isNullOrBlank()) "🎞 $gifUrl" else body
        chatLines += (if (isAdmin) "★ " else "") + "$name: $text"
        (b.wpChatList.adapter as? TvBoxGuideFragment.SearchResultAdapter)?.submitLines(chatLines.toList())
        // Scrolls to the newest line.
        b.wpChatList.scrollToPosition(chatLines.size - 1)
    }

    internal fun incrementChatBadge() {
        chatUnread++
        updateWatchPartyBadge()
    }

    internal fun updateMinimizedPillCount() = updateWatchPartyBadge()

    /** The quick menu's watch-party button: the party's viewers and the unread chat count. */
    internal fun updateWatchPartyBadge() {
        // Returns quietly when the button is not in the current layout.
        val btn = findViewById<TextView?>(R.id.qmBtnWatchParty) ?: return
        val base = getString(R.string.tvbox_qm_watch_party)
        // The viewer count shows only while a party is active and it is above 0. Three viewers and
        // two unread give "base  👥 3  💬 2"; with neither, just the base label.
        val parts = listOfNotNull(
            lastSeenParticipantCount.takeIf { RemoteWatchPartyManager.isActive() && it > 0 }?.let { "👥 $it" },
            chatUnread.takeIf { it > 0 }?.let { "💬 $it" })
        btn.text = if (parts.isEmpty()) base else "$base  ${parts.joinToString("  ")}"
    }

    /** A reaction floats up over the picture for a moment. */
    internal fun showFloatingReaction(emoji: String) {
        // The emoji starts at the bottom-end corner, rises 300 px while fading over REACTION_MS,
        // and removes itself at the end.
        val tv = TextView(this).apply { text = emoji; textSize = 42f }
        overlayContainer.addView(tv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM or android.view.Gravity.END))
        tv.animate().translationY(-300f).alpha(0f).setDuration(REACTION_MS).withEndAction { overlayContainer.removeView(tv) }.start()
    }

    internal fun isWatchPartyLobbyPanelOpen() = wpLobby?.isOpen == true

    /**
     * The panel is created on first use and then reused.
     */
    internal fun watchPartyLobby(): WatchPartyLobbyPanel =
        wpLobby ?: WatchPartyLobbyPanel(this, overlayContainer).also { wpLobby = it }

    // ── Overlays ──────────────────────────────────────────────────────────

    private fun showAwaitingActivation() {
        val b = OverlayAwaitingActivationBinding.inflate(LayoutInflater.from(this), overlayContainer, true)
        awaiting = b
        // Shows the activation code derived from this device's id.
        b.awaitingDeviceId.text = ActivationCode.fromDeviceId(DeviceIdentity.getDeviceId(this))
        b.awaitingBtnRetry.setOnClickListener { lifecycleScope.launch { refreshActivationOverlay() } }
        b.awaitingBtnManual.setOnClickListener { NavigationRouter.openSettings(this) }
        b.awaitingBtnRetry.requestFocus()
        renderCloudStatusLine()
        // The connectivity check runs on IO. Its summary is written back only if the overlay is
        // still open, and a failed check leaves the line unchanged.
        lifecycleScope.launch(Dispatchers.IO) {
            val diag = runCatching { runConnectivityCheck() }.getOrNull() ?: return@launch
            withContext(Dispatchers.Main) { awaiting?.awaitingDiagnostic?.text = diag.summary }
        }
    }

    /** Hides the awaiting overlay once the panel sign-in exists, else shows when it last asked. */
    fun renderCloudStatusLine() {
        val b = awaiting ?: return
        // Once a server URL exists, the overlay goes and the guide loads its data.
        if (AppPreferences.get(this).baseUrl.isNotBlank()) {
            overlayContainer.removeView(b.root)
            awaiting = null
            guide()?.loadData()
            return
        }
        // Otherwise it shows the current time, in the default locale, as the last attempt.
        b.awaitingLastAttempt.text = java.text.DateFormat.getTimeInstance().format(java.util.Date())
    }

    private fun showRecoveryOverlay() {
        val b = OverlayHudsonRecoveryBinding.inflate(LayoutInflater.from(this), overlayContainer, true)
        recovery = b
        b.hudsonRecoveryHeadline.setText(R.string.tvbox_recovery_headline)
        // The detail text embeds RecoveryGuard's loop count.
        b.hudsonRecoveryDetail.text = getString(R.string.tvbox_recovery_detail, RecoveryGuard.loopCount())
        b.hudsonRecoveryHint.setText(R.string.tvbox_recovery_hint)
        b.hudsonRecoveryChannel.text = AppPreferences.get(this).lastLiveName
        // The recovery overlay takes no input and removes itself after RECOVERY_MS.
        handler.postDelayed({ overlayContainer.removeView(b.root); recovery = null }, RECOVERY_MS)
    }

    private fun showExitOverlay() {
        val b = OverlayHudsonExitBinding.inflate(LayoutInflater.from(this), overlayContainer, true)
        exitOverlay = b
        // Confirming opens the exit screen and finishes this activity; Stay only removes the
        // overlay.
        b.hudsonExitConfirmBtn.setOnClickListener { ExitVanityActivity.launch(this); finish() }
        b.hudsonExitStayBtn.setOnClickListener { overlayContainer.removeView(b.root); exitOverlay = null }
        b.hudsonExitStayBtn.requestFocus()
    }

    /**
     * Every overlay that takes the screen counts except the sleep-timer picker.
     */
    val isAnyBlockingOverlayVisible: Boolean
        get() = awaiting != null || exitOverlay != null || recovery != null ||
            quickMenu.visibility == View.VISIBLE || wpLobby?.isOpen == true || chat != null

    /**
     * The property getter already compiles to isAnyBlockingOverlayVisible(), so this function
     * needs another JVM name to avoid a signature clash.
     */
    @JvmName("anyBlockingOverlayVisible")
    fun isAnyBlockingOverlayVisible(): Boolean = isAnyBlockingOverlayVisible

    fun maybeNudgeOtaReady(version: String) {
        // The update toast is skipped while an overlay is blocking.
        if (isAnyBlockingOverlayVisible) return
        android.widget.Toast.makeText(this, "Update $version is ready", android.widget.Toast.LENGTH_LONG).show()
    }

    fun handleAdminNavCommand(cmd: NavigationCommandBus.NavCommand) {
        // Unknown command types are ignored.
        when (cmd.type) {
            "NAVIGATE" -> {
                val dest = cmd.params["destination"] ?: return
                NavigationRouter.routeByName(this, dest)
            }
            "TUNE_CHANNEL" -> {
                val streamId = cmd.params["streamId"].orEmpty()
                val channelName = cmd.params["channelName"].orEmpty()
                // The first channel matching the stream id, or the name ignoring case, is tuned;
                // nothing happens if neither matches.
                val idx = allChannels.indexOfFirst { ch ->
                    (streamId.isNotBlank() && ch.streamId == streamId) ||
                        (channelName.isNotBlank() && ch.name.equals(channelName, ignoreCase = true))
                }
                if (idx >= 0) tuneToChannel(allChannels[idx], idx)
            }
            "HOME_READY" -> renderCloudStatusLine()
            "SET_TICKER" -> showTicker()
        }
    }

    /** The operator's broadcast ticker (AdminHeartbeat stores it), blank once its TTL has passed. */
    private fun showTicker() {
        val p = AppPreferences.get(this)
        // An expiry of 0 means the ticker never expires.
        val live = p.tickerTtlExpiry == 0L || p.tickerTtlExpiry > System.currentTimeMillis()
        findViewById<TextView?>(R.id.tvboxInfoTicker)?.text = if (live) p.tickerText else ""
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_MENU -> {
                    // MENU toggles the quick menu and is always consumed.
                    if (quickMenu.visibility == View.VISIBLE) hideQuickMenu() else showQuickMenu()
                    return true
                }
                KeyEvent.KEYCODE_BACK -> {
                    val sleepPicker = findViewById<View>(R.id.sleepTimerPickerOverlay)
                    // BACK closes the topmost layer first: the sleep picker, the quick menu, the
                    // lobby, then full screen, then whatever the guide handles. Only after that
                    // comes the exit overlay, and a second BACK while it shows exits.
                    when {
                        sleepPicker?.visibility == View.VISIBLE -> sleepPicker.visibility = View.GONE
                        quickMenu.visibility == View.VISIBLE -> hideQuickMenu()
                        wpLobby?.isOpen == true -> wpLobby?.close()
                        isFullScreen -> showGuide()
                        guide()?.onBack() == true -> Unit
                        exitOverlay == null -> showExitOverlay()
                        else -> { ExitVanityActivity.launch(this); finish() }
                    }
                    // BACK is always consumed, so the default back handling never finishes the
                    // activity.
                    return true
                }
            }
        }
        // Other keys, and every key release, go to the default handling.
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // Clears every pending runnable, including the sleep timer and fade, so nothing fires
        // after destruction.
        handler.removeCallbacksAndMessages(null)
        // runCatching covers a fullPlayer that was never bound because onCreate returned early.
        runCatching { LivePlaybackManager.detachFromPlayerView(fullPlayer) }
        super.onDestroy()
    }

    companion object {
        /** As SplashActivity.EXTRA_PREVIEW_MODE, which opens the home in preview mode. */
        const val EXTRA_PREVIEW_MODE = "extra_preview_mode"
        /** Sent by the launcher and the profile picker once a profile is chosen. */
        const val EXTRA_SKIP_WHO_WATCHING = "hudson.extra.SKIP_WHO_WATCHING"
        /**
         * The info bar stays 5 s after its last show.
         */
        private const val INFO_BAR_MS = 5_000L
        private const val RECOVERY_MS = 4_000L
        /**
         * The last 30 s of every sleep timer, and the whole bedtime auto-off, are the fade.
         */
        private const val SLEEP_FADE_MS = 30_000L
        private const val SLEEP_STEP_MS = 250L
        /** The sleep timer picker's options (sleepOpt0..5, labelled tvbox_sleep_opt0..5) and their lengths. */
        private val SLEEP_OPTION_IDS = intArrayOf(R.id.sleepOpt0, R.id.sleepOpt1, R.id.sleepOpt2, R.id.sleepOpt3, R.id.sleepOpt4, R.id.sleepOpt5)
        /**
         * Minutes for each option, by the same index as SLEEP_OPTION_IDS: option 3 runs 60
         * minutes.
         */
        private val SLEEP_OPTION_MINUTES = longArrayOf(15, 30, 45, 60, 90, 120)
        private const val REACTION_MS = 2_000L

        /**
         * Scales dp by density, truncating: 10 dp at density 1.5 gives 15 px.
         */
        fun recordAnotherChannelDp(dens: Float, dp: Int): Int = (dp * dens).toInt()

        /** The provider label shown after a channel's name in the "Record another" picker. */
        fun recordAnotherChannelLabelOf(
            provLabel: HashMap<String, String>,
            activity: TvBoxHomeActivity,
            ch: XtreamChannel,
        ): String? = provLabel[ch.sourceProviderId]

        /** Favourites first, then the channel being watched, then the rest. */
        fun recordAnotherChannelRank(favIds: Set<String>, watchedId: String?, ch: XtreamChannel): Int = when {
            // The favourite check comes first, so a favourite that is also being watched ranks 0.
            ch.id in favIds -> 0
            ch.id == watchedId -> 1
            else -> 2
        }
    }
}
