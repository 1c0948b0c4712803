/*
 * Runs a multiview screen of up to four live-TV tiles, each tuned to a channel from the cached
 * guide and played through a shared MultiviewManager. The activity turns D-pad and remote keys
 * into tile focus, one-step channel changes, a per-tile channel picker, a quick control bar and a
 * full-screen mode in which one other playing tile floats in a corner. onCreate sizes the layout
 * from the device capability probe and the crash guard. loadData then fills each tile's
 * TileAdapter picker, tunes tile 0 and optionally later tiles, and restores the saved focus,
 * full-screen flag and corner. Player state changes come back through onStateChanged and are
 * applied on the UI thread by applySlotState, while tuneSlot, the picker rows and a five-minute
 * loop fetch now-playing titles. Most methods read and update three shared fields: selectedTile,
 * overlayMode and pipMode.
 */
package com.obrivio.tv.ui.multiview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.LiveFavoritesCache
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.ui.LivePlaybackManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every per-tile view array and TileAdapter is indexed by slot 0 until N. A slot is also the index
 * that mvManager takes in attachView, loadChannel, ensurePlayer and getSlotState.
 */
class MultiviewActivity : AppCompatActivity() {

    /**
     * N fixes the number of tile slots. bindViews wires exactly four resource ids per array, so
     * changing N needs matching layout ids.
     */
    companion object {
        private const val N = 4

        /**
         * Written in exitToFocusedChannel with the id of the channel handed to the main player,
         * just before finish(); this class never reads it. Marked volatile so a write from one
         * thread is visible to another.
         */
        @Volatile
        var pendingExitChannelId: String? = null
        /** A channel to start in the first tile and the slate to show, handed over before a start (Premium Multiview). */
        @Volatile
        var pendingMosaicAutoplay: com.obrivio.tv.data.XtreamChannel? = null
        /**
         * Read once in onCreate and reset to empty there, so a later launch does not reuse it.
         * loadData tunes at most boxCount - 1 of its entries into tiles 1 onward.
         */
        @Volatile
        var pendingSlate: List<com.obrivio.tv.data.XtreamChannel> = emptyList()
        private const val TAG = "MultiviewActivity"
        /**
         * Intent extra keys written by launch and read in onCreate.
         */
        private const val EXTRA_CHANNEL_NAME = "extra_channel_name"
        private const val EXTRA_CHANNEL_INDEX = "extra_channel_index"
        private const val LONG_PRESS_MS = 600L
        private const val HINT_HIDE_MS  = 4000L  // show control hint for first 4 s
        /** An armed multiview boot must survive this long before it counts healthy. */
        private const val MV_GUARD_SURVIVE_MS = 5000L

        /**
         * A channelIndex of -1 means no index was given, and loadData then looks the channel up by
         * its name. FLAG_ACTIVITY_SINGLE_TOP reuses an instance already at the top of the task
         * instead of stacking a second one.
         */
        fun launch(context: Context, channelName: String? = null, channelIndex: Int = -1) {
            context.startActivity(
                Intent(context, MultiviewActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(EXTRA_CHANNEL_NAME, channelName)
                    .putExtra(EXTRA_CHANNEL_INDEX, channelIndex)
            )
        }
    }

    private lateinit var prefs: AppPreferences
    /**
     * Built lazily on first access, which is mvManager.prepare() in onCreate. It gets the
     * application context, not the activity.
     */
    private val mvManager by lazy { MultiviewManager(applicationContext) }
    /**
     * Main-thread handler for the hint fade, the banner auto-hide runnables and the crash-guard
     * timer; onDestroy removes every callback still queued on it.
     */
    private val ui = Handler(Looper.getMainLooper())

    // ── Tile views ────────────────────────────────────────────────────────

    private val containers  = arrayOfNulls<FrameLayout>(N)
    /**
     * Like the other per-tile arrays, filled by bindViews at slot index; every use goes through ?.
     * so a missing view is skipped rather than failing.
     */
    private val playerViews = arrayOfNulls<PlayerView>(N)
    private val thumbnails  = arrayOfNulls<ImageView>(N)
    private val overlays    = arrayOfNulls<LinearLayout>(N)
    private val activeBorders = arrayOfNulls<View>(N)

    private val playBorders  = arrayOfNulls<View>(N)
    private val channelNames = arrayOfNulls<TextView>(N)
    private val playIcons    = arrayOfNulls<TextView>(N)
    private val spinners     = arrayOfNulls<ProgressBar>(N)
    /**
     * Each tile's picker list; TileAdapter.selectCategory scrolls it back to the top.
     */
    internal val channelLists = arrayOfNulls<RecyclerView>(N)
    private val searchBars   = arrayOfNulls<EditText>(N)
    private val favToggles   = arrayOfNulls<TextView>(N)
    private val filterBars   = arrayOfNulls<View>(N)       // ★ filter bar per tile
    private val addHints     = arrayOfNulls<TextView>(N)   // ★ add-channel hint per tile
    private val infoBars     = arrayOfNulls<View>(N)       // ★ channel info banner per tile
    private val tileLogos    = arrayOfNulls<ImageView>(N) // per-tile logo in banner
    /**
     * Holds the hide Runnable last posted for each slot, so showInfoBanner can cancel it before
     * posting a fresh one.
     */
    private val bannerHide   = arrayOfNulls<Runnable>(N) // auto-hide runnables
    /**
     * Visible time of a channel banner before hideInfoBanner starts its 400 ms fade.
     */
    private val BANNER_MS    = 5000L
    /**
     * One picker adapter per slot, created in bindViews; the key handlers read their isChannelMode
     * to decide where UP and BACK go.
     */
    private val adapters        = arrayOfNulls<TileAdapter>(N)
    /**
     * Now-playing title per tile, written by tuneSlot and the refresh loop. showControlBar copies
     * its text into the menu, so a blank title hides the menu's EPG line.
     */
    internal val showNames       = arrayOfNulls<TextView>(N)
    /**
     * These lateinit views are set in bindViews; any use before that call throws.
     */
    private lateinit var hintBar: TextView
    private lateinit var controlBar: View
    private lateinit var ctlFull: TextView
    private lateinit var coach: View

    // ── State ─────────────────────────────────────────────────────────────

    private var boxCount        = 4     // 1 full · 2 · 3 · 4 grid
    /**
     * The focused tile. Key handlers, the control bar, the picker and tuneSlot all read or move
     * it.
     */
    private var selectedTile    = 0
    /**
     * True while a tile's picker overlay is open; onKeyDown and dispatchKeyEvent then leave the
     * keys to the focused list.
     */
    private var overlayMode     = false
    private var pipMode         = false   // full-screen view of one tile
    /**
     * Remembered so onResume and hideAllOverlays can re-apply the same full-screen layout.
     */
    private var pipBig          = 0       // which slot fills the screen while in PiP
    private var pipCorner       = 2       // small box: 0=BR 1=BL 2=TL 3=TR (top-left default)
    private var initialChannelName: String? = null
    private var initialChannelIndex  = -1
    /**
     * The slate handed over in onCreate; loadData uses it once to fill the tiles after tile 0.
     */
    private var slate: List<XtreamChannel> = emptyList()
    /**
     * The running five-minute EPG loop; kept so a restart or onDestroy can cancel it.
     */
    private var epgRefreshJob: Job? = null

    // Crash guard: armed once 2+ tiles decode together; a timer then marks
    // the session as survived.
    private var mvGuardArmed = false
    /**
     * cancelLongPress removes any runnable posted on this handler and clears the reference.
     */
    private val longPressHandler = Handler(Looper.getMainLooper())
    private var longPressRunnable: Runnable? = null
    private var longPressFired = false
    /**
     * Loaded on the IO dispatcher in loadData and then passed to every TileAdapter.
     */
    private var favoriteIds: Set<String> = emptySet()

    // ★ Full category and channel lists from the guide cache
    private var allCategories: List<XtreamCategory> = emptyList()
    /**
     * Set in loadData from the guide cache. zapChannel steps through this list and
     * exitToFocusedChannel looks up a channel's index in it; until loadData sets it, it is empty.
     */
    private var allChannels: List<XtreamChannel>  = emptyList()

    // ── Lifecycle ─────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
        setContentView(R.layout.activity_multiview)

        initialChannelName  = intent.getStringExtra(EXTRA_CHANNEL_NAME)
        initialChannelIndex = intent.getIntExtra(EXTRA_CHANNEL_INDEX, -1)
        // A channel passed for Premium Multiview supplies the name only when the intent carried
        // none. It is then cleared, so the handoff is used exactly once.
        pendingMosaicAutoplay?.let { initialChannelName = initialChannelName ?: it.name; pendingMosaicAutoplay = null }
        // Copy, then clear the static slate so a later launch starts without it.
        slate = pendingSlate; pendingSlate = emptyList()
        // Paired with resumeAfterVod in onDestroy, which brackets this screen's own playback.
        LivePlaybackManager.pauseForVod(applicationContext)
        prefs = AppPreferences(this)
        // Must run before wireSearchAndFavorites, because that wiring reads the searchBars,
        // favToggles, channelLists and adapters arrays that bindViews fills.
        bindViews()
        wireSearchAndFavorites()
        mvManager.prepare()
        // Size multiview from the device caps: the live tile cap, whether
        // tiles decode simultaneously, and how many boxes the layout shows.
        try {
            // The crash guard wins over the probe. For example, caps recommending 3 tiles with no
            // guard lock gives the three-box layout, but a locked guard forces one full-screen
            // tile and turns simultaneous decode off whatever the preference says.
            val caps = MultiviewCapability.probe(this)
            val crashLocked = MultiviewCrashGuard.disabled(this)
            val tiles = if (crashLocked) 1 else caps.recommendedTiles
            mvManager.liveTileCap = tiles
            mvManager.simultaneousEnabled = prefs.multiviewSimultaneous && tiles > 1
            applyBoxLayout(tiles)
            Log.i(TAG, "multiview caps: tiles=$tiles boxCount=$boxCount " +
                "simultaneous=${mvManager.simultaneousEnabled} guardHybrid=$crashLocked")
        } catch (_: Throwable) {
            // probe is best-effort — keep the default 4-tile layout
        }

        // State callbacks may arrive off the main thread, so every view update is posted to the UI
        // thread.
        mvManager.onStateChanged = { slot, state ->
            runOnUiThread { applySlotState(slot, state) }
        }

        // Runs in lifecycleScope, so the load is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            loadData()
        }
        // Floating hint bar: show control hint, auto-hide after 4 s
        ui.postDelayed({ hintBar.animate().alpha(0f).setDuration(600).start() }, HINT_HIDE_MS)
    }

    override fun onResume() {
        super.onResume()
        // Each resume attaches every tile's PlayerView before mvManager.resume(); lightUpTiles
        // then attaches them again while making sure tiles with a channel have a player.
        for (i in 0 until N) {
            playerViews[i]?.let { mvManager.attachView(i, it) }
        }
        mvManager.resume()
        lightUpTiles()
        if (pipMode) applyPipLayout(pipBig)   // re-apply the full-screen layout on return
    }

    override fun onPause() {
        super.onPause()
        // Drops any queued long-press runnable so it cannot fire while paused.
        cancelLongPress()
        // Persist the arrangement so it can be restored on the next launch.
        runCatching {
            prefs.multiviewLastFocus = selectedTile
            prefs.multiviewWasFullscreen = pipMode
            prefs.multiviewPipCorner = pipCorner
        }
        // The pause happens after the arrangement is saved.
        mvManager.pause()
        // Reaching a real pause counts as a survived multiview session.
        MultiviewCrashGuard.markSurvived(this)
        // Clearing the flag lets the next lightUpTiles or state change arm the guard again for the
        // new session.
        mvGuardArmed = false
    }

    override fun onDestroy() {
        // Stops the EPG loop before the views it writes to go away.
        epgRefreshJob?.cancel()
        // Removes the pending hint fade, banner hides and guard timer so none of them runs on a
        // destroyed activity.
        ui.removeCallbacksAndMessages(null)
        cancelLongPress()
        // Views are detached from mvManager before it is released.
        mvManager.detachAllViews()
        mvManager.release()
        // Matches the pauseForVod call in onCreate.
        LivePlaybackManager.resumeAfterVod(applicationContext)
        super.onDestroy()
    }

    // ── View wiring ───────────────────────────────────────────────────────

    private fun bindViews() {
        // Tile ids are fixed at four per array; the order of assignment is the slot number.
        containers[0]  = findViewById(R.id.tileContainer0)
        containers[1]  = findViewById(R.id.tileContainer1)
        containers[2]  = findViewById(R.id.tileContainer2)
        containers[3]  = findViewById(R.id.tileContainer3)

        playerViews[0] = findViewById(R.id.playerView0)
        playerViews[1] = findViewById(R.id.playerView1)
        playerViews[2] = findViewById(R.id.playerView2)
        playerViews[3] = findViewById(R.id.playerView3)
        // The tiles are pictures only, without ExoPlayer's own controller (as the player screen).
        playerViews.forEach { it?.useController = false }

        thumbnails[0]  = findViewById(R.id.thumbnail0)
        thumbnails[1]  = findViewById(R.id.thumbnail1)
        thumbnails[2]  = findViewById(R.id.thumbnail2)
        thumbnails[3]  = findViewById(R.id.thumbnail3)

        overlays[0]    = findViewById(R.id.overlay0)
        overlays[1]    = findViewById(R.id.overlay1)
        overlays[2]    = findViewById(R.id.overlay2)
        overlays[3]    = findViewById(R.id.overlay3)

        activeBorders[0] = findViewById(R.id.activeBorder0)
        activeBorders[1] = findViewById(R.id.activeBorder1)
        activeBorders[2] = findViewById(R.id.activeBorder2)
        activeBorders[3] = findViewById(R.id.activeBorder3)

        playBorders[0]  = findViewById(R.id.audioBorder0)
        playBorders[1]  = findViewById(R.id.audioBorder1)
        playBorders[2]  = findViewById(R.id.audioBorder2)
        playBorders[3]  = findViewById(R.id.audioBorder3)

        channelNames[0] = findViewById(R.id.channelName0)
        channelNames[1] = findViewById(R.id.channelName1)
        channelNames[2] = findViewById(R.id.channelName2)
        channelNames[3] = findViewById(R.id.channelName3)

        playIcons[0]    = findViewById(R.id.audioIcon0)
        playIcons[1]    = findViewById(R.id.audioIcon1)
        playIcons[2]    = findViewById(R.id.audioIcon2)
        playIcons[3]    = findViewById(R.id.audioIcon3)

        spinners[0]     = findViewById(R.id.tileSpinner0)
        spinners[1]     = findViewById(R.id.tileSpinner1)
        spinners[2]     = findViewById(R.id.tileSpinner2)
        spinners[3]     = findViewById(R.id.tileSpinner3)

        channelLists[0] = findViewById(R.id.channelList0)
        channelLists[1] = findViewById(R.id.channelList1)
        channelLists[2] = findViewById(R.id.channelList2)
        channelLists[3] = findViewById(R.id.channelList3)

        searchBars[0]   = findViewById(R.id.mvSearch0)
        searchBars[1]   = findViewById(R.id.mvSearch1)
        searchBars[2]   = findViewById(R.id.mvSearch2)
        searchBars[3]   = findViewById(R.id.mvSearch3)

        favToggles[0]   = findViewById(R.id.mvFavToggle0)
        favToggles[1]   = findViewById(R.id.mvFavToggle1)
        favToggles[2]   = findViewById(R.id.mvFavToggle2)
        favToggles[3]   = findViewById(R.id.mvFavToggle3)

        filterBars[0]   = findViewById(R.id.filterBar0)
        filterBars[1]   = findViewById(R.id.filterBar1)
        filterBars[2]   = findViewById(R.id.filterBar2)
        filterBars[3]   = findViewById(R.id.filterBar3)

        showNames[0]    = findViewById(R.id.showName0)
        showNames[1]    = findViewById(R.id.showName1)
        showNames[2]    = findViewById(R.id.showName2)
        showNames[3]    = findViewById(R.id.showName3)

        addHints[0]     = findViewById(R.id.mvAddHint0)
        addHints[1]     = findViewById(R.id.mvAddHint1)
        addHints[2]     = findViewById(R.id.mvAddHint2)
        addHints[3]     = findViewById(R.id.mvAddHint3)

        infoBars[0]     = findViewById(R.id.infoBar0)
        infoBars[1]     = findViewById(R.id.infoBar1)
        infoBars[2]     = findViewById(R.id.infoBar2)
        infoBars[3]     = findViewById(R.id.infoBar3)

        tileLogos[0] = findViewById(R.id.mvTileLogo0)
        tileLogos[1] = findViewById(R.id.mvTileLogo1)
        tileLogos[2] = findViewById(R.id.mvTileLogo2)
        tileLogos[3] = findViewById(R.id.mvTileLogo3)

        hintBar = findViewById(R.id.mvHintBar)
        controlBar = findViewById(R.id.mvControlBar)
        ctlFull = findViewById(R.id.mvCtlFull)
        coach = findViewById(R.id.mvCoach)

        // ── Control-bar wiring (buttons operate the grid) ────────────────
        // GUIDE = open the picker for the focused tile (replace channel)
        findViewById<TextView>(R.id.mvCtlGuide).setOnClickListener {
            // The bar is hidden first so that focus can move to the picker list that
            // handleShortPressOnTile opens.
            hideControlBar()
            handleShortPressOnTile(selectedTile)
        }
        // FULL SCREEN = toggle the full-screen view of the focused tile
        ctlFull.setOnClickListener {
            // The label is refreshed so the button names the mode it will switch to next.
            togglePip(); updateControlBarLabels()
        }
        // SWAP = nudge focus one tile (cycles through the grid)
        findViewById<TextView>(R.id.mvCtlSwap).setOnClickListener {
            // Swap follows tileRight. With two boxes it toggles between 0 and 1; with four it
            // cycles 0, 1, 2, 3 and back to 0.
            moveTo(tileRight(selectedTile)); updateControlBarLabels()
        }
        // CORNER = cycle the floating small-box corner when in PiP
        findViewById<TextView>(R.id.mvCtlCorner).setOnClickListener {
            // Corner cycling only applies to the full-screen layout; in grid mode a toast tells
            // the user to enter it first.
            if (pipMode) cyclePipCorner(+1) else toast("Go full screen first")
        }
        // CLOSE = hand the focused tile's channel to the main player and leave multiview
        findViewById<TextView>(R.id.mvCtlClose).setOnClickListener {
            exitToFocusedChannel()
        }
        // One channel picker adapter per tile
        for (i in 0 until N) {
            // Each tile gets its own adapter bound to its slot, so picker state such as category,
            // search and favorites filter is per tile.
            val adapter = TileAdapter(i)
            adapters[i] = adapter
            channelLists[i]?.apply {
                layoutManager = LinearLayoutManager(this@MultiviewActivity)
                this.adapter  = adapter
                // No item animator, so the notifyItemChanged calls from the playing dot and row
                // EPG rebind in place.
                itemAnimator  = null
                isFocusable          = true
                isFocusableInTouchMode = true
            }

            // At this point no tile has a channel, so each tile shows its thumbnail and add hint.
            setTileMode(i, isActive = i == 0)
        }

        // Size each picker overlay to half its tile's height once laid out
        findViewById<View>(R.id.mvRoot).post {
            for (i in 0 until N) {
                val cont = containers[i] ?: continue
                val h = cont.height
                if (h <= 0) continue
                overlays[i]?.let { ov ->
                    val lp = ov.layoutParams ?: android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0)
                    // The overlay takes half the tile height; for example, a 540 px tile gets a
                    // 270 px picker.
                    lp.height = (h * 0.50f).toInt()
                    ov.layoutParams = lp
                }
            }
        }
    }

    // ── Box layout (1/2/3/4) ─────────────────────────────────────────────────
    // ConstraintSets position the tile boxes — 1 full, 2 side-by-side,
    // 3 two on top plus one centred below, 4 grid. The D-pad helpers below
    // map a tile to its neighbour for the current box count.

    private fun tileLeft(t: Int): Int = when (boxCount) {
        // With two boxes, LEFT from 1 goes to 0 and from anything else to 1. With four it wraps
        // backwards, so 0 goes to 3. With one box the tile stays where it is.
        2 -> if (t == 1) 0 else 1
        3 -> when (t) { 0 -> 1; 1 -> 0; else -> 2 }   // top pair swaps, bottom box stays
        else -> if (boxCount >= 4) (t + 3) % 4 else t
    }
    /**
     * Mirror of tileLeft. With four boxes 3 wraps to 0; with three boxes the top pair swaps and
     * the bottom box stays.
     */
    private fun tileRight(t: Int): Int = when (boxCount) {
        2 -> if (t == 0) 1 else 0
        3 -> when (t) { 0 -> 1; 1 -> 0; else -> 2 }
        else -> if (boxCount >= 4) (t + 1) % 4 else t
    }
    private fun tileUp(t: Int): Int = when (boxCount) {
        4 -> when (t) { 2 -> 0; 3 -> 1; else -> -1 }
        3 -> if (t == 2) 0 else -1
        else -> -1
    }
    /**
     * Returns -1 when there is no tile below. With four boxes 0 and 1 map to 2 and 3; with three
     * boxes both top tiles map to the centred box 2.
     */
    private fun tileDown(t: Int): Int = when (boxCount) {
        4 -> when (t) { 0 -> 2; 1 -> 3; else -> -1 }
        3 -> if (t == 0 || t == 1) 2 else -1
        else -> -1
    }

    private fun applyBoxLayout(count: Int) {
        // An out-of-range count is clamped, so 6 becomes 4 and 0 becomes 1. boxCount stores the
        // clamped value even when the root check below returns early.
        val clamped = count.coerceIn(1, N)
        boxCount = clamped
        // Tiles are positioned through their parent, which must be a ConstraintLayout; any other
        // parent leaves the layout unchanged.
        val root = containers[0]?.parent as? ConstraintLayout ?: return
        val cs = ConstraintSet()
        // Cloning starts from the live constraints, so children other than the four tiles keep
        // their positions.
        cs.clone(root)

        // guideV and guideH are the layout's guidelines that split the screen into halves for the
        // grid.
        val guideV = R.id.guideV
        val guideH = R.id.guideH
        val ids = intArrayOf(R.id.tileContainer0, R.id.tileContainer1,
                             R.id.tileContainer2, R.id.tileContainer3)
        // Reset every tile, then place by count.
        for (id in ids) {
            // clear() drops every earlier constraint, including the PiP percent size and margins,
            // so a tile coming back from full screen is sized only by its new connections.
            cs.clear(id)
            cs.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
            cs.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT)
            cs.setVisibility(id, ConstraintSet.VISIBLE)
        }
        when (clamped) {
            1 -> {
                // One box: tile 0 spans the whole parent and the other three are GONE.
                applyBoxLayoutRect(cs, ids[0],
                    ConstraintSet.PARENT_ID, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                for (i in 1 until N) cs.setVisibility(ids[i], ConstraintSet.GONE)
            }
            2 -> {
                // Two boxes: tile 0 fills the left of guideV and tile 1 the right, both at full
                // height.
                applyBoxLayoutRect(cs, ids[0],
                    ConstraintSet.PARENT_ID, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
                    guideV, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                applyBoxLayoutRect(cs, ids[1],
                    guideV, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                cs.setVisibility(ids[2], ConstraintSet.GONE)
                cs.setVisibility(ids[3], ConstraintSet.GONE)
            }
            3 -> {
                // Three boxes: tiles 0 and 1 take the top half on either side of guideV, above
                // guideH.
                applyBoxLayoutRect(cs, ids[0],                                                  // TL
                    ConstraintSet.PARENT_ID, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
                    guideV, ConstraintSet.START, guideH, ConstraintSet.TOP)
                applyBoxLayoutRect(cs, ids[1],                                                  // TR
                    guideV, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID, ConstraintSet.END, guideH, ConstraintSet.TOP)
                // Bottom box: half width, centred
                cs.connect(ids[2], ConstraintSet.TOP, guideH, ConstraintSet.TOP)
                cs.connect(ids[2], ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                cs.connect(ids[2], ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                cs.connect(ids[2], ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                // Half the parent's width, centred between the parent's start and end by the bias.
                cs.constrainPercentWidth(ids[2], 0.5f)
                cs.setHorizontalBias(ids[2], 0.5f)
                cs.setVisibility(ids[3], ConstraintSet.GONE)
            }
            else -> {
                // Four boxes: a 2 x 2 grid split by guideV and guideH, with 0 and 1 on top and 2
                // and 3 below.
                applyBoxLayoutRect(cs, ids[0],
                    ConstraintSet.PARENT_ID, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
                    guideV, ConstraintSet.START, guideH, ConstraintSet.TOP)
                applyBoxLayoutRect(cs, ids[1],
                    guideV, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID, ConstraintSet.END, guideH, ConstraintSet.TOP)
                applyBoxLayoutRect(cs, ids[2],
                    ConstraintSet.PARENT_ID, ConstraintSet.START, guideH, ConstraintSet.TOP,
                    guideV, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                applyBoxLayoutRect(cs, ids[3],
                    guideV, ConstraintSet.START, guideH, ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
        }
        // The transition must begin before applyTo so that the bounds change is animated rather
        // than instant.
        animateLayout(root)   // quick bounds transition
        cs.applyTo(root)
        // Full screen raises the small box; resetting every elevation to 0 keeps grid tiles level.
        for (c in containers) c?.elevation = 0f
    }

    /** Connect one tile's start, top, end and bottom edges to the given
     *  target views and sides. */
    private fun applyBoxLayoutRect(cs: ConstraintSet, id: Int,
                                   startTo: Int, startSide: Int, topTo: Int, topSide: Int,
                                   endTo: Int, endSide: Int, bottomTo: Int, bottomSide: Int) {
        // All four edges are connected, so with MATCH_CONSTRAINT size the tile fills exactly the
        // rectangle between its targets.
        cs.connect(id, ConstraintSet.START, startTo, startSide)
        cs.connect(id, ConstraintSet.TOP, topTo, topSide)
        cs.connect(id, ConstraintSet.END, endTo, endSide)
        cs.connect(id, ConstraintSet.BOTTOM, bottomTo, bottomSide)
    }

    private fun animateLayout(root: ViewGroup) {
        // Any failure to start the transition is ignored, and the caller still applies the
        // constraints without animation.
        try {
            TransitionManager.beginDelayedTransition(root, ChangeBounds().setDuration(220))
        } catch (_: Throwable) { }
    }

    /** Toggles the full-screen view of the focused box. */
    private fun togglePip() {
        // An empty focused tile cannot go full screen, so the call does nothing for it.
        if (!mvManager.hasChannel(selectedTile)) return
        if (!pipMode) {
            pipMode = true
            // The focused tile becomes the big box.
            applyPipLayout(selectedTile)
            showPipHint()
        } else {
            exitPip()
        }
    }

    private fun showPipHint() {
        // The hint text is replaced with the full-screen controls before it fades back in.
        hintBar.text = "◀  Press LEFT to swap   ·   ▲▼ change channel   ·   ▶ menu   ·   ▶❚❚ exit"
        // Cancels a running fade so the hint can show at full alpha straight away.
        hintBar.animate().cancel()
        hintBar.alpha = 1f; hintBar.visibility = View.VISIBLE
        // Schedules the same 600 ms fade as in onCreate, HINT_HIDE_MS after this call.
        ui.postDelayed({ hintBar.animate().alpha(0f).setDuration(600).start() }, HINT_HIDE_MS)
    }
    /**
     * Leaving full screen returns to at least two boxes. A one-box session, for instance, comes
     * back as the two-box layout, and applyBoxLayout stores 2 in boxCount.
     */
    private fun exitPip() { pipMode = false; applyBoxLayout(boxCount.coerceAtLeast(2)); updateFocusHighlight() }

    // ── First-use coach ─────
    private fun showCoach() {
        coach.visibility = View.VISIBLE
        // Focus is requested after the visibility change has been applied.
        coach.post { coach.requestFocus() }
    }
    private fun hideCoach() {
        coach.visibility = View.GONE
        // Persisting the flag stops loadData from showing the coach again.
        prefs.multiviewCoachShown = true
    }

    // ── Channel control bar (quick menu) ─────
    private fun controlBarOpen(): Boolean = controlBar.visibility == View.VISIBLE
    /**
     * Each call flips the bar; MENU, INFO and BOOKMARK come here through onKeyDown.
     */
    private fun toggleControlBar() {
        if (controlBarOpen()) hideControlBar() else showControlBar()
    }
    /**
     * Labels are refreshed on each opening because pipMode may have changed since the last one.
     */
    private fun showControlBar() {
        updateControlBarLabels()
        // ★ Live channel info into the frame: name, logo and the tile's current EPG line.
        val ch = mvManager.getSlotState(selectedTile).channel
        findViewById<TextView>(R.id.mvMenuChName)?.text = ch?.name ?: "No channel"
        findViewById<ImageView>(R.id.mvMenuLogo)?.let { logo ->
            val url = ch?.streamIcon
            if (!url.isNullOrBlank()) {
                // Coil loads the logo asynchronously; a failed load shows a transparent image.
                Coil.imageLoader(logo.context).enqueue(
                    ImageRequest.Builder(logo.context).data(url).target(logo)
                        .crossfade(true).error(android.R.color.transparent).build())
            } else logo.setImageDrawable(null)
        }
        // Reuses the tile's already-fetched now-playing title instead of fetching again; a blank
        // title hides the EPG line.
        val epg = showNames[selectedTile]?.text?.toString().orEmpty()
        findViewById<TextView>(R.id.mvMenuEpg)?.let {
            it.text = epg
            it.visibility = if (epg.isBlank()) View.GONE else View.VISIBLE
        }
        controlBar.visibility = View.VISIBLE
        // Focus goes to the Guide button after the bar is laid out.
        controlBar.post {
            findViewById<TextView>(R.id.mvCtlGuide)?.requestFocus()
        }
    }
    private fun hideControlBar() {
        controlBar.visibility = View.GONE
    }

    /** Hand the FOCUSED tile's channel back to the main player and close
     *  multiview. */
    private fun exitToFocusedChannel() {
        // The channel is read before pausing, while the slot state is still current.
        val ch = mvManager.getSlotState(selectedTile).channel
        try {
            // A throw from pause must not stop the handoff, so it is ignored.
            mvManager.pause()
        } catch (_: Throwable) { }
        if (ch != null) {
            val streamUrl = buildStreamUrl(ch)
            // The index is -1 when the channel is not in the loaded list.
            val allIndex = allChannels.indexOfFirst { it.id == ch.id }
            try {
                // The main player is asked to play the tile's stream; any exception is swallowed
                // so finish() still runs.
                LivePlaybackManager.play(applicationContext, streamUrl, ch.name, allIndex)
            } catch (_: Throwable) { }
            pendingExitChannelId = ch.id
        }
        // finish() leads to onPause and onDestroy, which save the arrangement and release
        // mvManager.
        finish()
    }

    private fun updateControlBarLabels() {
        // The label names the mode this button will switch to, so it shows Grid while in full
        // screen.
        ctlFull.text = if (pipMode) "⊞  Grid" else "⛶  Full screen"
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // ── Full-screen (PiP) layout: the big box fills the screen, one other ──
    // playing box floats in the chosen corner.

    private fun cyclePipCorner(delta: Int) {
        if (!pipMode) return
        // The double modulo keeps the corner in 0..3 for either direction. Corner 0 with delta -1
        // gives (-1 % 4 + 4) % 4 = 3, and corner 3 with +1 gives 0.
        pipCorner = ((pipCorner + delta) % 4 + 4) % 4
        applyPipLayout(pipBig)
    }

    private fun applyPipLayout(big: Int) {
        val root = containers[0]?.parent as? ConstraintLayout ?: return
        // pipBig is stored first so onResume, hideAllOverlays and cyclePipCorner can re-apply the
        // same big box.
        pipBig = big
        // The small box is the lowest-numbered other slot that has a channel. With big 0 and
        // channels in 0, 2 and 3 it is 2; with no other channel it is -1 and only the big box
        // shows.
        val pipSmall = (0 until N)
            .firstOrNull { it != big && mvManager.hasChannel(it) } ?: -1
        val cs = ConstraintSet()
        cs.clone(root)
        val ids = intArrayOf(R.id.tileContainer0, R.id.tileContainer1,
                             R.id.tileContainer2, R.id.tileContainer3)
        // Every tile is reset and hidden, so only the big box and optional small box become
        // visible.
        for (id in ids) {
            cs.clear(id)
            cs.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
            cs.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT)
            cs.setVisibility(id, ConstraintSet.GONE)
        }
        // Big box fills the screen.
        val bigId = ids[big]
        // The big box is pinned to all four parent edges.
        cs.connect(bigId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        cs.connect(bigId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        cs.connect(bigId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        cs.connect(bigId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        cs.setVisibility(bigId, ConstraintSet.VISIBLE)

        if (pipSmall in 0 until N) {
            val smId = ids[pipSmall]
            // The small box is sized at 30% of the parent in each dimension.
            cs.constrainDefaultWidth(smId, ConstraintSet.MATCH_CONSTRAINT_PERCENT)
            cs.constrainPercentWidth(smId, 0.30f)
            cs.constrainDefaultHeight(smId, ConstraintSet.MATCH_CONSTRAINT_PERCENT)
            cs.constrainPercentHeight(smId, 0.30f)
            // A 20 dp margin in pixels; at density 2.0 that is 40 px.
            val m = dp(20)
            // Corner codes: 1 bottom-left, 2 top-left, 3 top-right, and anything else
            // bottom-right.
            when (pipCorner) {
                1 -> { cs.connect(smId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                       cs.connect(smId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                       cs.setMargin(smId, ConstraintSet.START, m); cs.setMargin(smId, ConstraintSet.BOTTOM, m) }
                2 -> { cs.connect(smId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                       cs.connect(smId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                       cs.setMargin(smId, ConstraintSet.START, m); cs.setMargin(smId, ConstraintSet.TOP, m) }
                3 -> { cs.connect(smId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                       cs.connect(smId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                       cs.setMargin(smId, ConstraintSet.END, m); cs.setMargin(smId, ConstraintSet.TOP, m) }
                else -> { cs.connect(smId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                       cs.connect(smId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                       cs.setMargin(smId, ConstraintSet.END, m); cs.setMargin(smId, ConstraintSet.BOTTOM, m) }
            }
            cs.setVisibility(smId, ConstraintSet.VISIBLE)
        }
        // As in applyBoxLayout, the transition starts before the constraints are applied.
        animateLayout(root)
        cs.applyTo(root)

        // Stagger: small sits ABOVE big; everything else behind.
        for (c in containers) c?.elevation = 0f
        // 12 dp of elevation draws the small box over the big one.
        if (pipSmall in 0 until N) containers[pipSmall]?.elevation = dp(12).toFloat()

        // Refresh the big and small boxes' video/thumbnail state.
        setTileMode(big, true)
        if (pipSmall in 0 until N) setTileMode(pipSmall, false)
        // In full screen this hides every focus ring and updates the play icon.
        updateFocusHighlight()
    }

    /**
     * The result is truncated; 12 dp at density 1.33 gives 15.96, stored as 15 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ── Channel info banner ───────────────────────────────────────────────────
    // Shown at the bottom of a box with a channel; auto-hides after BANNER_MS.

    private fun showInfoBanner(slot: Int) {
        // A slot without a banner view does nothing.
        val bar = infoBars[slot] ?: return
        // Empty tiles hide the banner and schedule no timer.
        if (!mvManager.hasChannel(slot)) { bar.visibility = View.GONE; return }

        // Refresh logo in case channel changed
        val ch = mvManager.getSlotState(slot).channel
        // The logo is reloaded on every show because the tile may have changed channel.
        tileLogos[slot]?.let { logo ->
            val url = ch?.streamIcon
            if (!url.isNullOrBlank()) {
                logo.visibility = View.VISIBLE
                Coil.imageLoader(logo.context).enqueue(
                    ImageRequest.Builder(logo.context)
                        .data(url).target(logo).crossfade(true)
                        .error(android.R.color.transparent).build()
                )
            } else {
                logo.visibility = View.GONE
            }
        }

        // Cancels a fade in progress, whose end action would otherwise set the bar GONE right
        // after it is shown again.
        bar.animate().cancel()
        bar.alpha = 1f
        bar.visibility = View.VISIBLE

        // Reset auto-hide timer
        bannerHide[slot]?.let { ui.removeCallbacks(it) }
        // A new Runnable is kept per call so the next call can remove exactly this one. A banner
        // shown at 0 s and again at 3 s therefore hides at 8 s, not 5 s.
        val hide = Runnable { hideInfoBanner(slot) }
        bannerHide[slot] = hide
        ui.postDelayed(hide, BANNER_MS)
    }

    private fun hideInfoBanner(slot: Int) {
        val bar = infoBars[slot] ?: return
        // A 400 ms fade to zero, then GONE; showInfoBanner cancels this animation when it reshows
        // the bar.
        bar.animate()
            .alpha(0f)
            .setDuration(400)
            .withEndAction { bar.visibility = View.GONE }
            .start()
    }

    // ── Tile mode switching ───────────────────────────────────────────────

    private fun setTileMode(slot: Int, isActive: Boolean) {
        // Video when the tile is live, otherwise the logo thumbnail.
        val live = mvManager.isLive(slot)
        // mvManager.isLive alone decides between video and thumbnail.
        playerViews[slot]?.visibility = if (live) View.VISIBLE else View.GONE
        thumbnails[slot]?.visibility = if (live) View.GONE else View.VISIBLE
        // An empty tile also loses its info banner.
        val hasChannel = mvManager.hasChannel(slot)
        // ★ Add hint whenever there is no channel and no picker is open
        addHints[slot]?.visibility = if (hasChannel || overlayMode) View.GONE else View.VISIBLE
        // Info banner: hide when tile closes
        if (!hasChannel) infoBars[slot]?.visibility = View.GONE
    }

    private fun lightUpTiles() {
        // Checked first so a session that already has two tiles with channels arms the crash guard
        // on resume.
        maybeArmMultiviewGuard()
        // Attach every tile's view and make sure tiles with a channel have a player.
        for (i in 0 until N) {
            playerViews[i]?.let {
                mvManager.attachView(i, it)
                if (mvManager.hasChannel(i)) mvManager.ensurePlayer(i)
            }
        }
        // Make sure the focused tile has a player.
        if (mvManager.hasChannel(selectedTile)) {
            mvManager.ensurePlayer(selectedTile)
        }

        // The focused tile gets the audio.
        mvManager.audioSlot = selectedTile
        // Every tile is refreshed, because the audio and live state may have changed while paused.
        for (i in 0 until N) setTileMode(i, isActive = i == selectedTile)
        // Re-show banner for any boxes that are already playing (e.g. returning)
        for (i in 0 until N) {
            // Banners reappear, each starting its own auto-hide timer.
            if (mvManager.hasChannel(i)) showInfoBanner(i)
        }
    }

    /** Load a given channel's logo as the fallback thumbnail */
    private fun loadThumbnail(slot: Int, ch: XtreamChannel) {
        // A slot without a thumbnail view is skipped.
        val img = thumbnails[slot] ?: return
        if (!ch.streamIcon.isNullOrBlank()) {
            // Black placeholder and error images keep the tile dark while the logo loads or when
            // it fails; the corner transformation uses a zero radius.
            Coil.imageLoader(img.context).enqueue(
                ImageRequest.Builder(img.context).data(ch.streamIcon).target(img)
                    .crossfade(true)
                    .placeholder(android.R.color.black)
                    .error(android.R.color.black)
                    .transformations(RoundedCornersTransformation(0f))
                    .build()
            )
        } else {
            img.setImageDrawable(null)
            // Near-black background when there is no logo
            img.setBackgroundColor(0xFF111111.toInt())
        }
    }

    // ── Search & Favorites ────────────────────────────────────────────────

    private fun wireSearchAndFavorites() {
        for (i in 0 until N) {
            // A slot missing either its search bar or its favorites toggle gets none of the
            // listeners below, including the list's key handling.
            val search = searchBars[i] ?: continue
            val fav = favToggles[i] ?: continue
            // A stable copy of the slot index for the listeners below.
            val slot = i
            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Each edit re-filters the picker straight away; a null text counts as an
                    // empty query.
                    adapters[slot]?.setSearch(s?.toString() ?: "")
                }
            })

            // DPAD_DOWN from search → move into list
            search.setOnKeyListener { _, code, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_CENTER ||
                     code == KeyEvent.KEYCODE_ENTER)) {
                    // The key is consumed so the search field does not also act on it.
                    channelLists[slot]?.requestFocus()
                    true
                } else false
            }

            fav.setOnClickListener { toggleFavorites(slot) }
            // Both click and the OK key on the star toggle the favorites-only filter.
            fav.setOnKeyListener { _, code, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
                    toggleFavorites(slot); true
                } else false
            }

            // ── RecyclerView D-pad navigation ───────────────────────────────
            channelLists[slot]?.setOnKeyListener { _, code, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // Only key-down events are handled; everything not matched below falls through to
                // the list's default handling.
                when (code) {
                    // UP at top → back to search bar
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Falls back to position 1 when no LinearLayoutManager is present, so that
                        // case never counts as being at the top.
                        val lm = channelLists[slot]?.layoutManager as? LinearLayoutManager
                        val pos = lm?.findFirstCompletelyVisibleItemPosition() ?: 1
                        // Only channel mode jumps from the top row to the search field; in
                        // category mode UP is left to the list.
                        if (pos == 0) {
                            val adapter = adapters[slot]
                            if (adapter?.isChannelMode == true) {
                                searchBars[slot]?.requestFocus()
                                return@setOnKeyListener true
                            }
                        }
                        false
                    }
                    // DOWN at bottom → next tile down (grid only)
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val lm = channelLists[slot]?.layoutManager as? LinearLayoutManager
                        // Leaving the list needs the last row fully visible. With 20 rows and row
                        // 19 fully visible, DOWN on tile 0 in the four-box grid opens tile 2's
                        // picker.
                        val last = lm?.findLastCompletelyVisibleItemPosition() ?: -1
                        val total = channelLists[slot]?.adapter?.itemCount ?: 0
                        val dn = tileDown(selectedTile)
                        if (last >= total - 1 && dn >= 0) {
                            moveToInPicker(dn); true
                        } else false
                    }
                    // LEFT/RIGHT → move between boxes
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // LEFT and RIGHT are always consumed in the picker and move to the
                        // neighbouring tile's picker.
                        moveToInPicker(tileLeft(selectedTile)); true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        moveToInPicker(tileRight(selectedTile)); true
                    }
                    else -> false
                }
            }
        }
    }

    private fun toggleFavorites(slot: Int) {
        val adapter = adapters[slot] ?: return
        // The new state is the opposite of the adapter's current one.
        val on = !adapter.isFavoritesOnly
        adapter.setFavoritesOnly(on)
        // Gold marks the filter as on; the dim white matches the colour backToCategories restores.
        favToggles[slot]?.setTextColor(if (on) 0xFFFFD700.toInt() else 0x88FFFFFF.toInt())
    }

    // ── Key handling ──────────────────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While the first-use coach is up, any key release dismisses it and
        // no key reaches anything underneath.
        if (coach.visibility == View.VISIBLE) {
            if (event.action == KeyEvent.ACTION_UP) hideCoach()
            return true
        }
        // Only DPAD_CENTER and ENTER are handled here.
        val kc = event.keyCode
        val isCenter = kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER
        // Search field, open picker or open control bar handle OK themselves.
        if (!isCenter || currentFocus is EditText || overlayMode || controlBarOpen()) {
            return super.dispatchKeyEvent(event)
        }
        // OK on the grid opens the focused tile's picker on release.
        if (event.action == KeyEvent.ACTION_UP) handleShortPressOnTile(selectedTile)
        // Both the down and up events of OK are consumed, so the grid's OK never reaches
        // onKeyDown.
        return true
    }

    // ── Long press ───────────────────────────────────────────────────────

    private fun cancelLongPress() {
        // Clears any queued long-press check; callers are onPause and onDestroy.
        longPressRunnable?.let { longPressHandler.removeCallbacks(it) }
        longPressRunnable = null
    }

    // ── Short-press dispatch ─────────────────────────────────────────────

    private fun handleShortPressOnTile(slot: Int) {
        // A short press always opens the tile's picker.
        showOverlayForTile(slot)
    }

    // ── Dpad ──────────────────────────────────────────────────────────────

    private fun focusSlot(slot: Int) {
        // Attach the tile's view, make sure it has a player and give it the audio.
        val pv = playerViews[slot]
        // The view is attached even for an empty tile, but only a tile with a channel gets
        // ensurePlayer.
        if (pv != null) mvManager.attachView(slot, pv)
        if (mvManager.hasChannel(slot)) {
            mvManager.ensurePlayer(slot)
        }
        // The audio moves to this slot even when it is empty.
        mvManager.audioSlot = slot
        // Tile modes are refreshed against selectedTile, so callers set selectedTile before
        // calling this.
        for (i in 0 until N) setTileMode(i, isActive = i == selectedTile)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Control bar open: BACK/LEFT/MENU/INFO/BOOKMARK close it (never leak to the grid).
        if (controlBarOpen()) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO,
                KeyEvent.KEYCODE_BOOKMARK -> { hideControlBar(); return true }
                else -> return super.onKeyDown(keyCode, event)
            }
        }
        // MENU / INFO / BOOKMARK → quick control bar.
        when (keyCode) {
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO,
            KeyEvent.KEYCODE_BOOKMARK -> { toggleControlBar(); return true }
            // Play and pause keys toggle full screen unless a picker is open, in which case they
            // pass through.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                if (!overlayMode) { togglePip(); return true }
                return super.onKeyDown(keyCode, event)
            }
        }
        return when (keyCode) {
            // BACK unwinds one level at a time: a channel list goes back to categories, then the
            // picker closes, then full screen exits, then the activity finishes.
            KeyEvent.KEYCODE_BACK -> {
                if (overlayMode) {
                    // If in channel list, back to categories first
                    val adapter = adapters[selectedTile]
                    if (adapter?.isChannelMode == true) {
                        // Returning to categories also hides the filter bar, which is only shown
                        // in channel mode.
                        adapters[selectedTile]?.backToCategories()
                        showFilterBar(selectedTile, false)
                        return true
                    }
                }
                // Hierarchy: overlay → PiP exit → full back.
                when {
                    overlayMode -> hideAllOverlays()
                    pipMode -> exitPip()
                    else -> finish()
                }
                true
            }

            // ▲/▼ step the focused tile's channel one at a time; held-key
            // repeats are absorbed.
            KeyEvent.KEYCODE_DPAD_UP ->
                if (!overlayMode) {
                    // Only the first event of a press steps the channel; a held key's repeats are
                    // consumed. A null event gives no step but is still consumed.
                    if (event?.repeatCount == 0) zapChannel(selectedTile, -1)
                    true
                } else super.onKeyDown(keyCode, event)

            KeyEvent.KEYCODE_DPAD_DOWN ->
                if (!overlayMode) {
                    if (event?.repeatCount == 0) zapChannel(selectedTile, +1)
                    true
                } else super.onKeyDown(keyCode, event)

            // LEFT / RIGHT → move to adjacent box
            KeyEvent.KEYCODE_DPAD_LEFT -> { moveTo(tileLeft(selectedTile)); true }
            // In full screen RIGHT opens the control bar instead of moving focus.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (pipMode) toggleControlBar() else moveTo(tileRight(selectedTile)); true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    /** Step the tile's channel ±1 through the loaded list, wrapping at the
     *  ends. An unknown current channel starts from the first or last entry. */
    private fun zapChannel(slot: Int, dir: Int) {
        // Nothing happens until loadData has filled the list.
        val list = allChannels
        if (list.isEmpty()) return
        val cur = mvManager.getSlotState(slot).channel
        // Channels are matched by id, and -1 means the tuned channel is not in the list.
        val curIdx = if (cur == null) -1 else list.indexOfFirst { it.id == cur.id }
        val n = list.size
        // Wraps at both ends: in a 10-channel list, index 9 with +1 gives 0 and index 0 with -1
        // gives (-1 % 10 + 10) % 10 = 9. An unknown current channel starts at 0 for +1 or 9 for
        // -1.
        val next = if (curIdx < 0) {
            // Unknown mapping: step from the natural edge the user pressed.
            if (dir > 0) 0 else n - 1
        } else ((curIdx + dir) % n + n) % n
        // tuneSlot's default makeFocused also moves the audio to this slot.
        selectedTile = slot
        tuneSlot(slot, list[next])
    }

    /** Move focus to a tile; a playing tile takes the audio and shows its
     *  banner (and becomes the big box in PiP). */
    private fun moveTo(slot: Int) {
        // An empty tile still takes focus, but it gets no audio, no banner and no full-screen
        // swap.
        selectedTile = slot
        if (mvManager.hasChannel(slot)) { focusSlot(slot); showInfoBanner(slot) }
        // In full screen, moving to a playing tile makes it the big box.
        if (pipMode && mvManager.hasChannel(slot)) applyPipLayout(slot)
        updateFocusHighlight()
    }

    /** Keyboard focus ring: visible border on the selected box only, a
     *  play icon on the AUDIO box, all boxes at full opacity. */
    private fun updateFocusHighlight() {
        // Read once so the icon check uses one audio slot for all tiles.
        val audio = mvManager.audioSlot
        for (i in 0 until N) {
            // In full-screen view no box shows the ring.
            activeBorders[i]?.visibility =
                if (!pipMode && i == selectedTile) View.VISIBLE else View.GONE
            // Non-selected boxes stay fully opaque; focus is carried by the border.
            containers[i]?.alpha = 1f
            // ▶ only on the one box that actually has sound
            playIcons[i]?.visibility =
                if (i == audio && mvManager.isLive(i)) View.VISIBLE else View.GONE
        }
    }

    /** Move to another tile and open its picker */
    private fun moveToInPicker(slot: Int) {
        // Opens the neighbour's picker without giving it the audio or a player.
        selectedTile = slot
        showOverlayForTile(slot)   // show overlay for the new tile
    }

    private fun showOverlayForTile(slot: Int) {
        // Only the chosen tile's overlay and ring show; the other tiles dim to 55% opacity and
        // every add hint hides.
        selectedTile = slot
        overlayMode  = true
        for (i in 0 until N) {
            val on = i == slot
            overlays[i]?.visibility      = if (on) View.VISIBLE else View.GONE
            activeBorders[i]?.visibility = if (on) View.VISIBLE else View.GONE
            containers[i]?.alpha         = if (on) 1.0f else 0.55f
            addHints[i]?.visibility      = View.GONE
        }
        // Show filter bar only in channel mode, hide in category mode
        val adapter = adapters[slot]
        // A picker reopened in channel mode shows its filter bar again.
        val inChannelMode = adapter?.isChannelMode == true
        showFilterBar(slot, inChannelMode)
        // PiP: hide the small box while the picker is open.
        if (pipMode) {
            // This picks the same small box that applyPipLayout chose; hideAllOverlays re-applies
            // that layout to bring it back.
            val small = (0 until N).firstOrNull { it != slot && mvManager.hasChannel(it) }
            if (small != null) containers[small]?.visibility = View.GONE
        }
        // Posted so the list takes focus after the visibility change has been applied.
        channelLists[slot]?.post { channelLists[slot]?.requestFocus() }
    }

    private fun hideAllOverlays() {
        // Add hints return only on empty tiles, and every tile is back at full opacity.
        overlayMode = false
        for (i in 0 until N) {
            overlays[i]?.visibility      = View.GONE
            containers[i]?.alpha         = 1.0f
            addHints[i]?.visibility      =
                if (!mvManager.hasChannel(i)) View.VISIBLE else View.GONE
        }
        // Clearing focus keeps a hidden list from holding key focus.
        currentFocus?.clearFocus()
        if (pipMode) applyPipLayout(pipBig) // re-show the small box
        updateFocusHighlight()
    }

    private fun showFilterBar(slot: Int, visible: Boolean) {
        // The filter bar holds the per-tile search field and favorites star.
        filterBars[slot]?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    // ── Data ──────────────────────────────────────────────────────────────

    private suspend fun loadData() {
        // favoriteIds is written on the IO dispatcher and read later on Main when the adapters
        // load.
        withContext(Dispatchers.IO) {
            // Favorites from LiveFavoritesCache, falling back to the saved
            // favorite ids when the cache is empty.
            favoriteIds = LiveFavoritesCache.get()?.map { it.id }?.toSet()
                ?: prefs.getChannelFavoriteIds().toSet()
        }

        val store = GuideCacheStore(this)
        // The guide cache is read off the main thread.
        val cachedData = withContext(Dispatchers.IO) { loadCached(store) }

        // Without cached channels nothing is tuned, the pickers stay empty and the EPG loop never
        // starts.
        if (cachedData == null || cachedData.channels.isEmpty()) {
            Log.w(TAG, "No cached channel/category data")
            return
        }

        allCategories = cachedData.categories
        allChannels = cachedData.channels
        // Counts channels per category id, so three channels in category "12" give {"12": 3}; the
        // category rows show these counts.
        val categoryCountMap  = allChannels.groupingBy { it.categoryId }.eachCount()

        withContext(Dispatchers.Main) {
            // 1. Wire video players & load adapters
            for (i in 0 until N) {
                // Every view is attached and every adapter is loaded before any tile is tuned.
                playerViews[i]?.let { mvManager.attachView(i, it) }
                adapters[i]?.loadData(allCategories, allChannels, favoriteIds, categoryCountMap)
                showFilterBar(i, false)   // category mode on startup
            }

            // 2. Tile 0 gets the channel multiview was opened from, if any (found by its name when no index came).
            if (initialChannelIndex < 0) initialChannelIndex = allChannels.indexOfFirst { it.name == initialChannelName }
            // Used below so that tile 1's saved channel never duplicates tile 0's channel.
            val primaryId = allChannels.getOrNull(initialChannelIndex)?.id
            // A valid index tunes tile 0 and focuses it. A missing name, or one matching no
            // channel, gives -1 and opens tile 0's picker instead.
            if (initialChannelIndex >= 0 && initialChannelIndex < allChannels.size) {
                Log.e(TAG, ">>> Pre-loading initial channel idx=$initialChannelIndex " +
                    "'${allChannels[initialChannelIndex].name}' into tile 0")
                selectedTile = 0
                tuneSlot(0, allChannels[initialChannelIndex])
                updateFocusHighlight()
            } else {
                showOverlayForTile(0)
            }

            // 3. The next tiles the layout shows get the slate handed over, if any; else restore tile 1's saved
            //    channel unless it is tile 0's channel.
            slate.take(boxCount - 1).forEachIndexed { i, ch -> tuneSlot(i + 1, ch, makeFocused = false) }
            // The saved channel for tile 1 is only used when no slate was handed over; for
            // example, with a three-box layout and a five-channel slate, tiles 1 and 2 get the
            // first two entries and this step is skipped.
            val secondarySavedId = prefs.getMultiviewSlotChannelId(1)
            if (slate.isEmpty() && !secondarySavedId.isNullOrBlank() && secondarySavedId != primaryId) {
                allChannels.firstOrNull { it.id == secondarySavedId }?.let { ch ->
                    tuneSlot(1, ch, makeFocused = false)
                }
            }
            // Those tiles leave the focused tile its decoder (with simultaneous decode off only one tile decodes).
            if (mvManager.hasChannel(selectedTile)) mvManager.ensurePlayer(selectedTile)

            // 4. Restore the arrangement the user left (PiP / corner / focus).
            pipCorner = prefs.multiviewPipCorner.coerceIn(0, 3)
            // A saved focus outside 0..3 is clamped, so 7 becomes 3.
            val lastFocus = prefs.multiviewLastFocus.coerceIn(0, N - 1)
            // Focus is only restored onto a tile that actually has a channel.
            if (lastFocus != selectedTile && mvManager.hasChannel(lastFocus)) {
                selectedTile = lastFocus
                focusSlot(lastFocus)
            }
            updateFocusHighlight()
            // Full screen is restored only around a tile that has a channel.
            if (prefs.multiviewWasFullscreen && mvManager.hasChannel(selectedTile)) {
                pipMode = true
                applyPipLayout(selectedTile)
            }
            // The coach appears until hideCoach stores the shown flag.
            if (!prefs.multiviewCoachShown) showCoach()

            // ★ Start background EPG refresh loop (every 5 min)
            startEpgRefreshLoop()
        }
    }

    // ── Tile control ──────────────────────────────────────────────────────

    internal fun tuneSlot(slot: Int, ch: XtreamChannel, makeFocused: Boolean = true) {
        // The URL is built before any view changes.
        val streamUrl = buildStreamUrl(ch)
        Log.e(TAG, ">>> tuneSlot slot=$slot${ch.name}' focus=$makeFocused")

        // The normal colour replaces the amber used for the reconnecting cue.
        channelNames[slot]?.setTextColor(0xCCFFFFFF.toInt())
        channelNames[slot]?.text = ch.name
        // The spinner stays until applySlotState gets a state that is not loading.
        spinners[slot]?.visibility = View.VISIBLE
        thumbnails[slot]?.visibility = View.GONE // Hide the thumbnail while loading
        // The previous channel's title is cleared until the new EPG arrives.
        showNames[slot]?.text = ""
        showNames[slot]?.visibility = View.GONE

        // Attach this tile's view before loading the channel into its player.
        playerViews[slot]?.let { mvManager.attachView(slot, it) }
        // Views are attached before the channel is loaded.
        mvManager.loadChannel(slot, ch, streamUrl)

        // With makeFocused false, as for the slate and restored tiles, focus and audio stay on the
        // current tile.
        if (makeFocused) {
            selectedTile = slot
            mvManager.audioSlot = slot
        }

        // Update tile mode visibility and audio border
        for (i in 0 until N) setTileMode(i, isActive = i == selectedTile)
        updateFocusHighlight()

        // Save to prefs
        prefs.setMultiviewSlotChannelId(slot, ch.id)
        // Moves the playing dot in this tile's picker.
        adapters[slot]?.setPlayingId(ch.id)
        // Every tune closes any open picker, including the one the channel was chosen from.
        hideAllOverlays()
        // Restarts the banner's auto-hide timer.
        showInfoBanner(slot)   // ★ slide-in info banner

        // Fetch this channel's EPG from the provider that owns it
        val streamId = ch.streamId.trim()
        // A blank stream id, or one that is already an http URL, has no provider id to look up, so
        // no EPG is fetched.
        val isDirectUrl = streamId.isBlank() || streamId.startsWith("http", ignoreCase = true)
        if (!isDirectUrl) {
            // Credentials come from the provider that owns this channel.
            val (baseUrl, username, password) = epgCredsFor(ch)
            lifecycleScope.launch {
                // The title shows when it arrives, and a blank result hides the line.
                val epg = MultiviewEpgFetcher.fetch(baseUrl, username, password, streamId)
                val title = epg?.nowTitle.orEmpty()
                showNames[slot]?.text = title
                showNames[slot]?.visibility = if (title.isBlank()) View.GONE else View.VISIBLE
            }
        }

    }

    /**
     * Once two or more tiles have channels with simultaneous decode on, arms
     * the crash guard and marks the session survived after
     * [MV_GUARD_SURVIVE_MS].
     */
    private fun maybeArmMultiviewGuard() {
        // The guard is armed once per session; onPause resets the flag.
        if (mvGuardArmed || !mvManager.simultaneousEnabled) return
        // Two or more tiles with a channel are needed.
        if ((0 until N).count { mvManager.hasChannel(it) } < 2) return
        mvGuardArmed = true
        MultiviewCrashGuard.armSecondDecode(this)
        // For example, with two tiles tuned at 0 s, the session is marked survived at 5 s.
        // onDestroy removes this timer if the activity ends first, while onPause marks survival on
        // its own.
        ui.postDelayed({
            MultiviewCrashGuard.markSurvived(this)
        }, MV_GUARD_SURVIVE_MS)
    }

    /** Called for every player state change from MultiviewManager.
     *  Shows a spinner while loading and a reconnect cue on error. */
    private fun applySlotState(slot: Int, state: MultiviewManager.SlotState) {
        // Every state change is a chance to arm the guard once a second tile has a channel.
        maybeArmMultiviewGuard()
        spinners[slot]?.visibility = if (state.isLoading) View.VISIBLE else View.GONE

        // Channel name stays stable; an error swaps in a "reconnecting" cue.
        val ch = state.channel
        // An empty slot shows a blank name.
        val name = ch?.name ?: ""
        // On error the spinner is forced on, the logo thumbnail is loaded and the info bar is
        // shown with no auto-hide timer. The early return keeps the amber cue until a later
        // non-error state.
        if (state.hasError) {
            channelNames[slot]?.text = "↻ Reconnecting…"
            channelNames[slot]?.setTextColor(0xFFFFC107.toInt())
            spinners[slot]?.visibility = View.VISIBLE
            setTileMode(slot, isActive = false)
            if (ch != null) loadThumbnail(slot, ch)
            infoBars[slot]?.visibility = View.VISIBLE
            Log.e(TAG, ">>> Tile $slot reconnecting: ${state.errorMsg}")
            return
        }

        // A non-error state restores the name and normal colour.
        channelNames[slot]?.text = name
        channelNames[slot]?.setTextColor(0xCCFFFFFF.toInt())
        // Video shows once the slot is live; until then the logo thumbnail is loaded.
        setTileMode(slot, slot == selectedTile)   // live video if it just started, else logo
        if (!mvManager.isLive(slot) && ch != null) loadThumbnail(slot, ch)
    }

    // ── Direct EPG fetch for tuned channel ────────────────────────────────

    /** Credentials whose playlist owns this channel — EPG must be fetched from THAT provider. */
    private fun epgCredsFor(ch: XtreamChannel): Triple<String, String, String> {
        // Channels from "primary-xtream", and added providers that are unknown or lack a base URL
        // or username, fall back to the app's own saved credentials. A provider's password may be
        // blank.
        if (ch.sourceProviderId != "primary-xtream") {
            // The owning provider is looked up by the channel's sourceProviderId.
            val p = ProviderRepository.get(this).byId(ch.sourceProviderId)
            if (p != null && p.baseUrl.isNotBlank() && p.username.isNotBlank())
                return Triple(p.baseUrl.trim().trimEnd(*charArrayOf()), p.username.trim(), p.password.trim())
        }
        return Triple(prefs.baseUrl.trim().trimEnd(*charArrayOf()), prefs.username.trim(), prefs.password.trim())
    }

    /** Helper: ensures we have a non-empty stream URL for the XtreamChannel */
    private fun buildStreamUrl(ch: XtreamChannel): String {
        // Tried in order: a stream id that is already an http or udp URL is used as it is, then
        // the channel's playableUrl, then a URL built from the saved primary credentials.
        val streamId = ch.streamId.trim()
        return when {
            streamId.startsWith("http",  ignoreCase = true) ||
            ("".isNotEmpty() && streamId.startsWith("",  ignoreCase = true)) ||
            streamId.startsWith("udp",   ignoreCase = true) -> streamId
            // The channel's own playable URL comes second.
            !ch.playableUrl.isNullOrBlank() -> ch.playableUrl
            else -> {
                // Fallback to primary provider credentials
                val base = prefs.baseUrl.trim().trimEnd(*charArrayOf())
                val user = prefs.username.trim()
                val pass = prefs.password.trim()
                // If any credential is blank the raw stream id is returned. Otherwise the URL has
                // the form base/live/user/pass/streamId, so stream id 123 ends in
                // /live/user/pass/123.
                if (base.isBlank() || user.isBlank() || pass.isBlank()) streamId
                else "$base/live/$user/$pass/${ch.streamId}"
            }
        }
    }

    // ── Background EPG refresh loop ────────────────────────────────────────

    /** Every 5 minutes: refresh the "now playing" name for every active tile. */
    private fun startEpgRefreshLoop() {
        // Cancelling first keeps a single loop running.
        epgRefreshJob?.cancel()
        epgRefreshJob = lifecycleScope.launch {
            while (true) {
                // The wait comes first, so the first refresh runs 300,000 ms (five minutes) after
                // the loop starts.
                delay(5 * 60 * 1000L)
                for (i in 0 until N) {
                    // Empty tiles are skipped.
                    val ch = mvManager.getSlotState(i).channel ?: continue
                    val streamId = ch.streamId.trim()
                    // The same rule as tuneSlot: blank or http stream ids get no EPG.
                    if (streamId.isBlank() || streamId.startsWith("http", ignoreCase = true)) continue
                    val (baseUrl, username, password) = epgCredsFor(ch)
                    // Only this loop calls invalidate before fetch; tuneSlot and the row binder
                    // fetch directly.
                    MultiviewEpgFetcher.invalidate(streamId)
                    val epg = MultiviewEpgFetcher.fetch(baseUrl, username, password, streamId)
                    // View writes happen on the main dispatcher.
                    withContext(Dispatchers.Main) {
                        val title = epg?.nowTitle.orEmpty()
                        showNames[i]?.text = title
                        showNames[i]?.visibility = if (title.isBlank()) View.GONE else View.VISIBLE
                    }
                }
            }
        }
    }

    // ── Channel Adapter ────────────────────────────────────────────────────

    inner class TileAdapter(internal val slot: Int) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Each adapter keeps its own copies of the guide data passed to loadData.
         */
        private val categories  = ArrayList<XtreamCategory>()
        /**
         * Channels grouped by categoryId for plain category views.
         */
        private val channelsByCat = mutableMapOf<String, List<XtreamChannel>>()
        private val allChans    = ArrayList<XtreamChannel>()
        /**
         * One (sourceProviderId, label) pair per added provider, in first-seen order.
         */
        private val providerTabs = ArrayList<Pair<String, String>>()  // sourceProviderId to label
        /**
         * Per-category channel counts used on category rows.
         */
        private val countMap    = mutableMapOf<String, Int>()
        private var favIds      = setOf<String>()

        /**
         * Either a real category id, FAV_CAT_ID, or PROVIDER_CAT_PREFIX plus a provider id.
         */
        private var selectedCategoryId = ""   // ★ ID of category whose channels are shown
        private var inChannelMode = false     // ★ false = showing categories; true = showing channels
        private var searchQuery = ""
        /**
         * True when the synthetic favorites category is open; the favorites-only filter is then
         * bypassed.
         */
        private var favCategory = false
        private var favsOnly = false           // show only channels flagged as favorites
        /**
         * The channel shown with the playing dot; setPlayingId updates it.
         */
        private var playingId = ""

        /**
         * Rows for category mode, rebuilt by rebuildDisplay.
         */
        private val displayedCats  = ArrayList<XtreamCategory>()
        // Row EPG cache: streamId -> now-playing title, and the streamIds
        // whose fetch is already in flight.
        val rowEpg        = HashMap<String, String>()
        /**
         * Stops a stream's EPG from being fetched twice while a request is pending.
         */
        val rowEpgInFlight = HashSet<String>()

        /**
         * Rows for channel mode; setPlayingId and the row EPG callback search it by position.
         */
        val displayedChans = ArrayList<XtreamChannel>()

        /**
         * All rows share one view type per mode, so category and channel rows are never mixed.
         */
        private val TYPE_CATEGORY = 0
        private val TYPE_CHANNEL  = 1
        /**
         * Synthetic category ids that never clash with real ones. Provider p2, for example,
         * becomes "__mv_provider__:p2".
         */
        private val FAV_CAT_ID         = "__mv_favorites__"
        private val PROVIDER_CAT_PREFIX = "__mv_provider__:"

        val isChannelMode: Boolean get() = inChannelMode   // ★ read by key handler
        val isFavoritesOnly: Boolean get() = favsOnly

        fun loadData(
            cats: List<XtreamCategory>,
            channels: List<XtreamChannel>,
            favIdsIn: Set<String>,
            counts: Map<String, Int>
        ) {
            categories.clear()
            categories.addAll(cats)
            channelsByCat.clear()
            // Regrouped here, separately from the activity's count map.
            channels.groupBy { it.categoryId }.forEach { (k, v) ->
                channelsByCat[k] = v
            }
            allChans.clear(); allChans.addAll(channels)
            favIds = favIdsIn
            countMap.clear(); countMap.putAll(counts)
            // One tab per added provider present in the channel list.
            providerTabs.clear()
            // Duplicates are dropped and first-seen order is kept, so channels from p2, p3, p2
            // give the tabs p2 and p3. Blank ids and "primary-xtream" get no tab.
            val providerIds = channels.asSequence()
                .map { it.sourceProviderId }
                .filter { it != "primary-xtream" && it.isNotBlank() }
                .toCollection(LinkedHashSet())
            if (providerIds.isNotEmpty()) {
                // If the repository cannot be reached, every tab is labelled "Provider".
                val repo = runCatching { ProviderRepository.get(this@MultiviewActivity) }.getOrNull()
                for (sid in providerIds) {
                    val label = repo?.byId(sid)?.name?.trim()?.takeIf { it.isNotBlank() } ?: "Provider"
                    providerTabs.add(sid to label)
                }
            }
            // New data always opens at the category list.
            inChannelMode = false
            rebuildDisplay()
        }

        fun setSearch(query: String) {
            // The trimmed query filters category names in category mode and channel names in
            // channel mode.
            searchQuery = query.trim()
            rebuildDisplay()
        }

        fun setFavoritesOnly(only: Boolean) {
            favsOnly = only
            // In category mode only the flag is stored; it takes effect when a category is opened.
            if (inChannelMode) rebuildDisplay()
        }

        fun setPlayingId(playingId: String) {
            // The old row is found before the id is overwritten; a row not currently displayed
            // gives -1 and is not rebound.
            val old = displayedChans.indexOfFirst { it.id == this.playingId }
            val new = displayedChans.indexOfFirst { it.id == playingId }
            this.playingId = playingId
            if (old >= 0) notifyItemChanged(old)
            if (new >= 0) notifyItemChanged(new)
        }

        // ★ Drill into a category — show its channels
        fun selectCategory(cat: XtreamCategory) {
            // inChannelMode is set before the search field is cleared. setText fires the
            // TextWatcher, which calls setSearch and rebuilds, so that rebuild already shows
            // channels.
            favCategory = cat.id == FAV_CAT_ID
            selectedCategoryId = cat.id
            inChannelMode = true
            searchQuery = ""
            searchBars[slot]?.setText("")
            showFilterBar(slot, true)
            rebuildDisplay()
            // Scrolls back to the top so the UP-to-search check starts from row 0.
            channelLists[slot]?.scrollToPosition(0)
        }

        // ★ Return to category tree
        fun backToCategories() {
            // Search and the favorites-only filter are reset, and the star returns to its off
            // colour.
            inChannelMode = false
            favCategory = false
            searchQuery = ""
            favsOnly = false
            searchBars[slot]?.setText("")
            favToggles[slot]?.setTextColor(0x88FFFFFF.toInt())
            rebuildDisplay()
        }

        private fun rebuildDisplay() {
            // Category order: Favorites (only when favorites exist and no search is typed), then
            // provider tabs (no search), then the categories. A search such as "news" leaves only
            // categories whose name contains it, ignoring case.
            if (!inChannelMode) {
                displayedCats.clear()
                if (favIds.isNotEmpty() && searchQuery.isEmpty())
                    displayedCats.add(XtreamCategory(FAV_CAT_ID, "★ Favorites"))
                if (searchQuery.isEmpty())
                    providerTabs.forEach { (sid, label) ->
                        displayedCats.add(XtreamCategory(
                            PROVIDER_CAT_PREFIX + sid, "" + label))
                    }
                displayedCats.addAll(if (searchQuery.isEmpty()) categories
                else categories.filter { it.name.contains(searchQuery, ignoreCase = true) })
            } else {
                // Show channels for the selected category/tab
                val src = when {
                    // A provider tab lists every channel from that provider across all categories.
                    selectedCategoryId.startsWith(PROVIDER_CAT_PREFIX) -> {
                        val sid = selectedCategoryId.removePrefix(PROVIDER_CAT_PREFIX)
                        allChans.filter { it.sourceProviderId == sid }
                    }
                    // Favorites are gathered from every category.
                    favCategory -> channelsByCat.values.flatten().filter { it.id in favIds }
                    else -> channelsByCat[selectedCategoryId] ?: emptyList()
                }
                displayedChans.clear()
                displayedChans.addAll(
                    src.asSequence()
                    .filter { favCategory || !favsOnly || it.id in favIds }
                    .filter { searchQuery.isEmpty() || it.name.contains(searchQuery, ignoreCase = true) }
                    .toList()
                )
            }
            // A full refresh, because the row count and view type can both change.
            notifyDataSetChanged()
        }

        /**
         * All rows share the current mode's type.
         */
        override fun getItemViewType(position: Int) =
            if (inChannelMode) TYPE_CHANNEL else TYPE_CATEGORY
        override fun getItemCount() =
            if (inChannelMode) displayedChans.size else displayedCats.size

        /**
         * Both layouts are inflated with the activity's inflater.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_CATEGORY) {
                CatVH(layoutInflater.inflate(R.layout.item_mv_category, parent, false))
            } else {
                ChanVH(layoutInflater.inflate(R.layout.item_mv_channel, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is CatVH -> {
                    val cat = displayedCats[position]
                    // The favorites count is the size of the id set, and provider counts scan
                    // every channel on each bind.
                    val count = when {
                        cat.id == FAV_CAT_ID -> favIds.size
                        cat.id.startsWith(PROVIDER_CAT_PREFIX) ->
                            allChans.count { it.sourceProviderId ==
                                cat.id.removePrefix(PROVIDER_CAT_PREFIX) }
                        else -> countMap[cat.id] ?: 0
                    }
                    holder.name.text  = cat.name
                    // A zero count shows an empty label.
                    holder.count.text = if (count > 0) count.toString() else ""
                    // A tap drills into the category.
                    holder.itemView.setOnClickListener { selectCategory(cat) }
                }
                is ChanVH -> {
                    val ch = displayedChans[position]
                    // Only the playing row is at full opacity and shows the dot; INVISIBLE keeps
                    // the dot's space so names stay aligned.
                    val isPlaying = ch.id == playingId
                    val isFav = ch.id in favIds
                    holder.name.text = ch.name
                    holder.name.alpha = if (isPlaying) 1f else 0.75f
                    holder.dot.visibility = if (isPlaying) View.VISIBLE else View.INVISIBLE
                    holder.star.visibility = if (isFav) View.VISIBLE else View.GONE
                    // Second line: the channel's current EPG title
                    bindRowEpg(holder, ch)
                    // A tap tunes this adapter's tile and focuses it.
                    holder.itemView.setOnClickListener { tuneSlot(slot, ch) }
                }
            }
        }

        private fun bindRowEpg(holder: ChanVH, ch: XtreamChannel) {
            // Blank or http stream ids hide the second line and fetch nothing.
            val sid = ch.streamId.trim()
            if (sid.isBlank() || sid.startsWith("http", ignoreCase = true)) {
                holder.show.visibility = View.GONE; return
            }
            // A cached value, even an empty one, is used without fetching again; blank hides the
            // line.
            val cached = rowEpg[sid]
            if (cached != null) {
                holder.show.text = cached
                holder.show.visibility = if (cached.isBlank()) View.GONE else View.VISIBLE
                return
            }
            holder.show.visibility = View.GONE
            // A fetch already in flight is not repeated.
            if (rowEpgInFlight.contains(sid)) return
            rowEpgInFlight.add(sid)
            val (baseUrl, username, password) = epgCredsFor(ch)
            lifecycleScope.launch {
                // Cache the title, then rebind the row that shows this stream.
                val epg = MultiviewEpgFetcher.fetch(baseUrl, username, password, sid)
                // An empty result is stored too, so that stream is not fetched again.
                rowEpg[sid] = epg?.nowTitle.orEmpty()
                rowEpgInFlight.remove(sid)
                // The row is looked up again, since it may have moved while the fetch ran.
                val pos = displayedChans.indexOfFirst { it.streamId.trim() == sid }
                if (pos >= 0) notifyItemChanged(pos)
            }
        }

        /**
         * Holds the name and count views of a category row.
         */
        inner class CatVH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView  = v.findViewById(R.id.mvCatName)
            val count: TextView = v.findViewById(R.id.mvCatCount)
        }

        /**
         * Holds the name, now-playing line, playing dot and favorite star of a channel row.
         */
        inner class ChanVH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.mvChName)
            val show: TextView = v.findViewById(R.id.mvChShow)
            val dot: View      = v.findViewById(R.id.mvChPlaying)
            val star: TextView = v.findViewById(R.id.mvChStar)
        }
    }

}
