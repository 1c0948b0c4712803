/*
 * Shows a full-screen program guide beside a small preview of the live stream that was playing.
 * When the guide closes, it either tunes to the chosen channel or hands playback back to the
 * previous stream. onCreate pauses the shared live playback, fixes the window's start time and
 * pixel scale, and launches loadData. loadData reads cached channels, attaches both adapters, and
 * fetches EPG data in the background only when nothing loaded from disk. guideStartMs is pushed
 * into the time header and ProgramAdapter whenever it shifts, and focus events from ChannelAdapter
 * drive ProgramAdapter's highlighted row. onDestroy undoes the pause unless tuneToChannel has
 * already started new playback.
 */
package com.obrivio.tv.guide

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.LivePlaybackManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen channel/program EPG grid.
 * Split-panel layout:
 *   Left  = channel column (name, logo, focus highlight)
 *   Right = horizontal time grid (density-scaled 6 px/minute rows)
 * The two RecyclerViews keep their vertical scroll in sync.
 * Navigation: LEFT/RIGHT shift time ±30min, BACK closes and resumes.
 */
class TvGuideActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TvGuideActivity"
        /**
         * dispatchKeyEvent multiplies this by 60_000, so each press moves the window by 1_800_000
         * ms.
         */
        private const val SLOT_MINS = 30    // one D-pad press shifts this many minutes
        /**
         * Base scale before density is applied in onCreate, e.g. 6 × density 2.0 = 12 px per
         * minute, so a 30-minute slot spans 360 px.
         */
        private const val PX_PER_MIN = 6f

        /**
         * FLAG_ACTIVITY_SINGLE_TOP prevents a second guide from stacking when the guide is already
         * on top of the task.
         */
        fun launch(context: Context) {
            context.startActivity(
                Intent(context, TvGuideActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
    }

    private lateinit var miniPlayer: PlayerView
    private lateinit var titleNow: TextView
    private lateinit var clockText: TextView
    private lateinit var loadingBar: ProgressBar
    private lateinit var timeHeader: GuideTimeHeaderView
    private lateinit var channelList: RecyclerView
    private lateinit var programGrid: RecyclerView
    private lateinit var prefs: AppPreferences

    private var miniExo: ExoPlayer? = null
    private var allChannels: List<XtreamChannel> = emptyList()
    /**
     * Left edge of the visible time window in epoch ms, shared by timeHeader and ProgramAdapter;
     * only onCreate and scrollTime change it.
     */
    private var guideStartMs: Long = 0L
    /**
     * Starts at 0, matching ProgramAdapter's initial highlightIdx; ENTER/CENTER tunes to this
     * index.
     */
    private var focusedIdx = 0
    private var pxPerMin = PX_PER_MIN

    private var channelAdapter: ChannelAdapter? = null
    private var programAdapter: ProgramAdapter? = null
    /**
     * Set by tuneToChannel so onDestroy does not resume the old stream over the one just started.
     */
    private var skipResumeOnDestroy = false

    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 30 s; onDestroy removes it so it stops touching clockText after the
     * activity is gone.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            updateClock()
            clockHandler.postDelayed(this, 30_000L)
        }
    }

    /**
     * Each list's scrollBy fires the other list's onScrolled; this flag stops that echo from
     * bouncing back and forth. Only touched on the main thread.
     */
    private var isSyncing = false

    // ------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        setContentView(R.layout.activity_tv_guide)

        prefs = AppPreferences(this)
        // Paired with resumeAfterVod in onDestroy; the guide plays its own preview in the
        // meantime.
        LivePlaybackManager.pauseForVod(applicationContext)

        val density = resources.displayMetrics.density
        pxPerMin = PX_PER_MIN * density          // scale px/min for this device
        // Starting 30 min in the past keeps the earlier part of current programs visible; must be
        // set before bindViews, which copies it into the header.
        guideStartMs = System.currentTimeMillis() - 30 * 60_000L  // start 30 min in the past

        bindViews()
        setupMiniPlayer()
        updateClock()
        // The direct updateClock call fills the clock immediately; the runnable takes over 30 s
        // later.
        clockHandler.postDelayed(clockRunnable, 30_000L)

        // Runs in lifecycleScope, so loading is cancelled if the activity is destroyed first.
        lifecycleScope.launch { loadData() }
    }

    override fun onDestroy() {
        clockHandler.removeCallbacks(clockRunnable)
        miniExo?.release()
        miniExo = null
        // Drops the callback that captures this activity so later EPG batches no longer reach its
        // adapter.
        TvGuideEpgManager.onBatchReady = null
        if (!skipResumeOnDestroy) {
            LivePlaybackManager.resumeAfterVod(applicationContext)
        }
        super.onDestroy()
    }

    // ------------------------------------------------------------------
    // Setup
    // ------------------------------------------------------------------

    private fun bindViews() {
        miniPlayer  = findViewById(R.id.guideMiniPlayer)
        titleNow    = findViewById(R.id.guideTitleNow)
        clockText   = findViewById(R.id.guideClock)
        loadingBar  = findViewById(R.id.guideLoadingBar)
        timeHeader  = findViewById(R.id.guideTimeHeader)
        channelList = findViewById(R.id.guideChannelList)
        programGrid = findViewById(R.id.guideProgramGrid)

        // The header draws from these two values; scrollTime later updates startTimeMs and
        // redraws.
        timeHeader.startTimeMs = guideStartMs
        timeHeader.pxPerMin = pxPerMin

        channelList.layoutManager = LinearLayoutManager(this)
        channelList.itemAnimator  = null

        programGrid.layoutManager = LinearLayoutManager(this)
        programGrid.itemAnimator  = null

        // Scroll sync — channel list drives program grid and vice versa
        channelList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (!isSyncing) {
                    isSyncing = true
                    // The nested onScrolled on programGrid sees isSyncing true and does nothing.
                    programGrid.scrollBy(0, dy)
                    isSyncing = false
                }
            }
        })
        programGrid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (!isSyncing) {
                    isSyncing = true
                    channelList.scrollBy(0, dy)
                    isSyncing = false
                }
            }
        })
    }

    private fun setupMiniPlayer() {
        // Without a current live URL no preview is built, miniExo stays null and the title keeps
        // its layout text.
        val url = LivePlaybackManager.propCurrentUrl() ?: return
        val player = ExoPlayer.Builder(this)
            .setHandleAudioBecomingNoisy(false)
            .build()
            .apply { volume = 1f }
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        miniPlayer.player = player
        miniPlayer.useController = false
        miniExo = player
        titleNow.text = LivePlaybackManager.propCurrentName() ?: "TV Guide"
    }

    // ------------------------------------------------------------------
    // Load data
    // ------------------------------------------------------------------

    private suspend fun loadData() {
        val cacheStore = GuideCacheStore(this)
        // Cache read runs on IO; the coroutine resumes on the main thread before touching views.
        val guideResult = withContext(Dispatchers.IO) { cacheStore.get() }

        // On a missing or empty cache no adapters are attached and onBatchReady is never set, so
        // the guide stays empty.
        if (guideResult == null || guideResult.channels.isEmpty()) {
            titleNow.text = "No channel data — refresh provider"
            return
        }

        allChannels = guideResult.channels
        // Registered before the adapters exist; the safe call makes any batch arriving earlier a
        // no-op.
        TvGuideEpgManager.onBatchReady = { updatedIds ->
            programAdapter?.notifyBatchUpdated(allChannels, updatedIds)
        }

        // True means loadFromDisk found guide data, which skips the network fetch below.
        val hadEpg = withContext(Dispatchers.IO) {
            TvGuideEpgManager.loadFromDisk(this@TvGuideActivity)
        }

        channelAdapter = ChannelAdapter(allChannels) { idx -> onChannelFocused(idx) }
        programAdapter = ProgramAdapter(allChannels, guideStartMs, pxPerMin)

        channelList.adapter = channelAdapter
        programGrid.adapter  = programAdapter

        // Posting waits for the first layout so the row-0 view holder exists; before that,
        // findViewHolderForAdapterPosition would return null.
        channelList.post {
            channelList.requestFocus()
            channelList.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
        }

        if (!hadEpg) {
            // Trigger background EPG load
            loadingBar.visibility = View.VISIBLE
            // Separate coroutine so loadData returns while fetchAll runs; the progress bar hides
            // once fetchAll returns.
            lifecycleScope.launch {
                val client = XtreamClient(prefs.baseUrl, prefs.username, prefs.password)
                TvGuideEpgManager.fetchAll(this@TvGuideActivity, client)
                withContext(Dispatchers.Main) { loadingBar.visibility = View.GONE }
            }
        }
    }

    // ------------------------------------------------------------------
    // Focus tracking
    // ------------------------------------------------------------------

    private fun onChannelFocused(idx: Int) {
        // Repeat focus on the same row is ignored; prev is kept so the old row can drop its
        // highlight.
        if (idx == focusedIdx) return
        val prev = focusedIdx
        focusedIdx = idx
        programAdapter?.setHighlighted(idx, prev)
        val ch = allChannels.getOrNull(idx)
        titleNow.text = ch?.name ?: "TV Guide"
    }

    // ------------------------------------------------------------------
    // D-pad navigation
    // ------------------------------------------------------------------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Handling LEFT/RIGHT here, before focus search, consumes them for time shifting so
        // horizontal focus never moves. Key-up events fall through to super.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT  -> { scrollTime(-SLOT_MINS * 60_000L); return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { scrollTime(+SLOT_MINS * 60_000L); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * BACK, MENU and GUIDE all just finish; ENTER and CENTER tune to the row that last reported
     * focus.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE -> {
                // Close the guide; live TV resumes in onDestroy
                finish()
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                tuneToChannel(focusedIdx)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * There is no bound: three LEFT presses from the initial window put the start at now − 120
     * min. Every row rebinds through updateStartTime.
     */
    private fun scrollTime(deltaMs: Long) {
        guideStartMs += deltaMs
        timeHeader.startTimeMs = guideStartMs
        timeHeader.invalidate()
        programAdapter?.updateStartTime(guideStartMs)
    }

    private fun tuneToChannel(idx: Int) {
        // An out-of-range index, e.g. on an empty list, returns without tuning or finishing.
        val ch = allChannels.getOrNull(idx) ?: return
        val url = buildStreamUrl(ch)
        // Set before finish so onDestroy skips resumeAfterVod for the stream that play just
        // started.
        skipResumeOnDestroy = true
        LivePlaybackManager.play(applicationContext, url, ch.name, idx)
        finish()
    }

    // ------------------------------------------------------------------
    // Channel adapter — left column with logo + name
    // ------------------------------------------------------------------

    inner class ChannelAdapter(
        private val channels: List<XtreamChannel>,
        private val onFocusChange: (Int) -> Unit,
    ) : RecyclerView.Adapter<ChannelAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val logo: ImageView = v.findViewById(R.id.guideChLogo)
            val name: TextView  = v.findViewById(R.id.guideChName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(layoutInflater.inflate(R.layout.item_tv_guide_channel, parent, false))

        override fun getItemCount() = channels.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val ch = channels[position]
            holder.name.text = ch.name

            // Because holders are recycled, both branches set the logo; Coil shows gray while
            // loading and on error.
            if (ch.streamIcon.isNotBlank()) {
                val logo = holder.logo
                val loader: ImageLoader = Coil.imageLoader(logo.context)
                val builder = ImageRequest.Builder(logo.context)
                    .data(ch.streamIcon)
                    .target(logo)
                builder.placeholder(android.R.color.darker_gray)
                builder.error(android.R.color.darker_gray)
                loader.enqueue(builder.build())
            } else {
                holder.logo.setImageResource(android.R.color.darker_gray)
            }

            // bindingAdapterPosition gives the holder's current index at focus time; the same
            // listener swaps the row between focused and unfocused background colors.
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) onFocusChange(holder.bindingAdapterPosition)
                holder.itemView.setBackgroundColor(
                    if (hasFocus) 0xFF1E1E44.toInt() else 0xFF0D0D1E.toInt()
                )
            }
            holder.itemView.setOnClickListener { tuneToChannel(position) }
            holder.itemView.isFocusable = true
        }
    }

    // ------------------------------------------------------------------
    // Program adapter — right panel with GuideProgramRowView
    // ------------------------------------------------------------------

    inner class ProgramAdapter(
        private val channels: List<XtreamChannel>,
        private var startTimeMs: Long,
        private val pxPerMin: Float,
    ) : RecyclerView.Adapter<ProgramAdapter.VH>() {

        inner class VH(val row: GuideProgramRowView) : RecyclerView.ViewHolder(row)

        private var highlightIdx = 0
        /**
         * 56 scaled by density, e.g. 56 × 2.0 = 112 px per program row.
         */
        private val rowHeight = (56 * resources.displayMetrics.density).toInt()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val row = GuideProgramRowView(parent.context)
            row.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight
            )
            return VH(row)
        }

        override fun getItemCount() = channels.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val ch = channels[position]
            holder.row.streamId    = ch.streamId
            holder.row.startTimeMs = startTimeMs
            holder.row.pxPerMin    = pxPerMin
            // Highlight is derived at bind time from highlightIdx, so recycled rows always reflect
            // the current focus.
            holder.row.isHighlighted = (position == highlightIdx)
            holder.row.invalidate()
        }

        /**
         * Rebinds every row because every row's time window moved.
         */
        fun updateStartTime(newStartMs: Long) {
            startTimeMs = newStartMs
            notifyDataSetChanged()
        }

        /**
         * Two notifications: the old row rebinds without the highlight and the new row with it.
         */
        fun setHighlighted(newIdx: Int, oldIdx: Int) {
            highlightIdx = newIdx
            notifyItemChanged(oldIdx)
            notifyItemChanged(newIdx)
        }

        /** Re-bind only items whose streamId was updated in this EPG batch. */
        fun notifyBatchUpdated(channels: List<XtreamChannel>, updatedIds: Set<String>) {
            // Linear scan of the passed list per batch, rebinding only rows whose streamId is in
            // the set.
            channels.forEachIndexed { idx, ch ->
                if (ch.streamId in updatedIds) notifyItemChanged(idx)
            }
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private fun buildStreamUrl(ch: XtreamChannel): String {
        // Resolution order is playableUrl, then streamId if it already starts with http or rtsp,
        // then an Xtream live path. For example, base "B/", user "U", pass "P" and streamId "42"
        // give "B/live/U/P/42.m3u8".
        if (ch.playableUrl.isNotBlank()) return ch.playableUrl
        val sid = ch.streamId.trim()
        if (sid.startsWith("http", ignoreCase = true)) return sid
        if (sid.startsWith("rtsp", ignoreCase = true)) return sid
        val base = prefs.baseUrl.trim().trimEnd('/')
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        return "$base/live/$user/$pass/${ch.streamId}.m3u8"
    }

    private fun updateClock() {
        // Builds a new formatter each call using the device locale; the output shows time with
        // AM/PM, then weekday, month and day.
        val fmt = SimpleDateFormat("h:mm a  EEE MMM d", Locale.getDefault())
        clockText.text = fmt.format(Date())
    }
}
