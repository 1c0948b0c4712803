/*
 * Shows the DVR library and lets the user manage and play recordings. It gathers recordings from
 * local folders, the NAS and the cloud into one list, groups them into show folders, and filters
 * that list by location. It plays a chosen recording full screen and saves the resume point when
 * the player closes or the activity pauses. It starts or stops a recording now, and builds and
 * edits the rest of today's timers from manual guide entries and reminders. The state fields are
 * only read and changed on the main thread, while scans and store writes run in IO coroutines
 * whose results are applied back on the main thread.
 */
package com.obrivio.tv.ui.DVR

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.recyclerview.widget.GridLayoutManager
import com.obrivio.tv.R
import com.obrivio.tv.catchup.CatchupSavedActivity
import com.obrivio.tv.catchup.DvrStorageManager
import com.obrivio.tv.data.FollowRuleScanner
import com.obrivio.tv.data.ManualEpgScheduler
import com.obrivio.tv.data.ManualEpgStore
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.databinding.ActivityDvrRecordingsBinding
import com.obrivio.tv.ui.HudsonBrand
import com.obrivio.tv.ui.ReminderManager
import com.obrivio.tv.ui.SmbProxyManager
import com.obrivio.tv.ui.widget.BrandedPlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref

/** A guide category with its channels, as the recording picker shows it. */
typealias Cat = ManualCategory

/** The manual picker's category list uses the same adapter as the recording picker. */
typealias ManualCategoryAdapter = CategoryPickerAdapter

/**
 * Converts a dp value to pixels, rounding to the nearest pixel: at density 1.5, 9 dp gives 13.5 +
 * 0.5 = 14 px.
 */
internal fun categoryPickerDp(dm: Float, v: Int): Int = (v * dm + 0.5f).toInt()

/**
 * Uses the same rounding as categoryPickerDp: at density 2.0, 7 dp gives 14.5 → 14 px.
 */
internal fun channelPickerDp(dm: Float, v: Int): Int = (v * dm + 0.5f).toInt()

/**
 * The DVR library: recordings on this TV, the NAS and the cloud (grouped into show folders), the
 * recordings scheduled for today, and the record button (this channel, or one picked from the guide).
 * Extras: `dvr_stream_url`, `dvr_channel_title` (the channel the record button records).
 */
class DvrRecordingsActivity : AppCompatActivity() {

    /** One of today's timers: a manual/recurring entry ("manual") or a reminder ("reminder"). */
    data class TodayItem(
        val title: String,
        val channel: String,
        val streamId: String,
        val startMs: Long,
        val endMs: Long,
        val willRecord: Boolean,
        val willTune: Boolean,
        val backing: String,
        val manualEntryId: String? = null,
    ) {
        /**
         * Builds a key that findRow lookups and the scheduled list use to match a row back to its
         * item. For example, backing "reminder", streamId "42" and startMs 1000 give
         * "reminder:42:1000". Manual items use the entry id in place of the stream id, so two
         * occurrences of one recurring entry differ only by their start.
         */
        val id: String get() = "$backing:${manualEntryId ?: streamId}:$startMs"
    }

    // Set in onCreate before any other member touches the views.
    lateinit var binding: ActivityDvrRecordingsBinding
    // Main-thread handler that posts the rec-box tick and the delayed refresh after a recording
    // starts.
    val uiHandler = Handler(Looper.getMainLooper())
    val recBoxTick = RecBoxTick(this)
    // Recordings reported as active on other devices; updateRecBox shows the first of them only
    // when nothing records locally.
    var remoteActive: List<DvrActiveBeacon.RemoteRec> = emptyList()
    // Last scan result, paired with scanCacheTimeMs; refresh(false) shows it at once before the
    // new scan finishes.
    var scanCache: List<DvrRecording>? = null
    var scanCacheTimeMs = 0L
    // Group key of the open show folder, or null at the top level; render shows only that group
    // while it is set.
    var currentShowName: String? = null
    var cloudPlayer: BrandedPlayerView? = null
    var isFullscreen = false

    // Every scanned recording, before any location filter or folder grouping.
    private var all: List<DvrRecording> = emptyList()
    // Exactly the items the grid adapter was last built from, after filtering and grouping.
    private var shown: List<DvrRecording> = emptyList()
    // Rest-of-today timers, rebuilt on each refresh and shown on the scheduled tab.
    private var today: List<TodayItem> = emptyList()
    private var tab = TAB_RECORDINGS
    private var loc = LOC_ALL
    private var player: ExoPlayer? = null
    private var playing: DvrRecording? = null
    // True only when onPause itself paused a playing player, so onResume restarts playback the
    // user had running and leaves a user-paused player paused.
    private var pausedInBackground = false

    // Any DVR state broadcast refreshes both the rec box and the library, with a forced rescan
    // that skips the cache.
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateRecBox()
            refresh(true)
        }
    }

    companion object {
        private const val TAB_RECORDINGS = 0
        private const val TAB_SCHEDULED = 1
        private const val LOC_ALL = 0
        private const val LOC_DEVICE = 1
        private const val LOC_NAS = 2
        private const val LOC_CLOUD = 3
        /**
         * Preferences file holding resume positions under a recording key, plus "key::dur"
         * (duration) and "key::at" (last save time).
         */
        private const val POS_PREFS = "hudson_dvr_positions"
    }

    // Wires the tabs, location filters and buttons, each of which only changes tab, loc or
    // currentShowName and re-renders. Then it registers the non-exported state receiver and loads
    // the library.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDvrRecordingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Four-column grid, used for both the recordings tab and the scheduled tab.
        binding.recyclerViewRecordings.layoutManager = GridLayoutManager(this, 4)
        binding.dvrTabRecordings.setOnClickListener { tab = TAB_RECORDINGS; currentShowName = null; render() }
        binding.dvrTabScheduled.setOnClickListener { tab = TAB_SCHEDULED; render() }
        binding.dvrTabCatchup.setOnClickListener { startActivity(Intent(this, CatchupSavedActivity::class.java)) }
        binding.dvrLocAll.setOnClickListener { loc = LOC_ALL; render() }
        binding.dvrLocDevice.setOnClickListener { loc = LOC_DEVICE; render() }
        binding.dvrLocNas.setOnClickListener { loc = LOC_NAS; render() }
        binding.dvrLocCloud.setOnClickListener { loc = LOC_CLOUD; render() }
        binding.dvrStorageBtn.setOnClickListener { startActivity(Intent(this, DvrStorageSettingsActivity::class.java)) }
        binding.dvrRecordBtn.setOnClickListener { onRecordPressed() }
        binding.dvrRecBox.setOnClickListener { tuneToActive() }
        binding.dvrHudPlayPause.setOnClickListener { player?.let { it.playWhenReady = !it.playWhenReady } }
        binding.dvrHeaderTitle.text = "Recordings"
        binding.dvrHint.text = "OK plays • Long-press for options • BACK closes"
        onBackPressedDispatcher.addCallback(this, back)
        ContextCompat.registerReceiver(this, stateReceiver, IntentFilter(DvrStateStore.ACTION_DVR_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        refresh(false)
    }

    override fun onResume() {
        super.onResume()
        // Reconciles DVR state before the rec box reads it, so the box and button reflect the
        // current state.
        DvrStateStore.reconcile(this)
        if (pausedInBackground) { pausedInBackground = false; player?.playWhenReady = true }
        updateRecBox()
        // Drops any pending tick before running one now, so a tick queued earlier does not run
        // alongside the new one.
        uiHandler.removeCallbacks(recBoxTick)
        recBoxTick.run()
        CloudUpsell.maybeOffer(this)
        lifecycleScope.launch {
            // Reloads the library only when pullPositionChanged reports true; that check runs off
            // the main thread.
            if (withContext(Dispatchers.IO) { pullPositionChanged() }) refresh(false)
            RemoteBeaconRefresher(this@DvrRecordingsActivity).run()
        }
    }

    override fun onPause() {
        super.onPause()
        uiHandler.removeCallbacks(recBoxTick)
        savePosition()
        // Pauses only a player that is set to play, and records that it did so for onResume.
        player?.takeIf { it.playWhenReady }?.let { it.playWhenReady = false; pausedInBackground = true }
    }

    override fun onDestroy() {
        // Wrapped so that a failing unregister cannot stop the player release below.
        runCatching { unregisterReceiver(stateReceiver) }
        releasePlayer()
        super.onDestroy()
    }

    // Back closes the player first, then leaves an open folder, and only at the top level disables
    // itself and re-dispatches so the default back action runs.
    private val back = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            when {
                isFullscreen -> closePlayer()
                currentShowName != null -> { currentShowName = null; render() }
                else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The record media key and the red remote button both act like the record button; other
        // keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD || keyCode == KeyEvent.KEYCODE_PROG_RED) { onRecordPressed(); return true }
        return super.onKeyDown(keyCode, event)
    }

    // ── Recordings ────────────────────────────────────────────────────────────────────────────

    /** Reloads the library (quick local pass first unless [force] is false and a cached scan exists). */
    fun refresh(force: Boolean) {
        // With force, the cache is ignored and nothing is shown until DvrRefreshTask runs. Without
        // force, a cached scan is applied immediately.
        val cached = if (force) null else scanCache
        if (cached != null) applyRecordings(cached)
        lifecycleScope.launch {
            runCatching { DvrRefreshTask(cached, this@DvrRecordingsActivity).run() }
            // A failure while building the schedule leaves today's list empty rather than stale.
            // The list is only redrawn when the scheduled tab is visible.
            today = withContext(Dispatchers.IO) { runCatching { buildTodaySchedule() }.getOrDefault(emptyList()) }
            if (tab == TAB_SCHEDULED) render()
        }
        // Storage meter is updated on every refresh, forced or not.
        updateStorage()
    }

    // Replaces the full list and redraws whichever tab is current; render sends the scheduled tab
    // to renderScheduled.
    fun applyRecordings(list: List<DvrRecording>) {
        all = list
        render()
    }

    /** Scans this TV (and the USB drive); with [wide] also the NAS and the cloud. Blocking. */
    fun scanWide(wide: Boolean = true): List<DvrRecording> {
        // Positions are read here so that each item gets its resume point and watched fraction,
        // and so that isNew can be judged.
        val positions = getSharedPreferences(POS_PREFS, Context.MODE_PRIVATE)
        val recordingNow = DvrStateStore.isRecording(this)
        // Local recording folder plus the USB root, if either resolves; distinct stops one folder
        // being listed twice when both point to the same place.
        val dirs = listOfNotNull(DvrStorage.pickRecordingDir(this), runCatching { UsbStorage.recordingRoot(this) }.getOrNull())
        val files = dirs.distinct().flatMap { d -> d.listFiles { f -> f.isFile && (f.name.endsWith(".ts") || f.name.endsWith(".mp4")) }.orEmpty().toList() }
        val catalog = runCatching { DvrRecordingCatalog.get(this) }.getOrDefault(emptyList())
        val out = ArrayList<DvrRecording>()
        // Newest files first by modification time. A file's catalog entry is matched by absolute
        // path, and its sidecar is the file path plus ".meta".
        for (f in files.sortedByDescending { it.lastModified() }) {
            val meta = runCatching { DvrMeta.fromJson(File(f.path + ".meta").takeIf { it.exists() }?.readText()) }.getOrNull()
            val cat = catalog.firstOrNull { it.path == f.absolutePath }
            // The title falls back from the sidecar title, to the catalog channel title, to the
            // file name without extension; blank values are skipped.
            val title = meta?.title?.ifBlank { null } ?: cat?.channelTitle?.ifBlank { null } ?: f.nameWithoutExtension
            // Counted as live only while a recording is active and the file changed in the last 10
            // s. For example, a file written 4 s ago is live, and one written 12 s ago is not.
            val live = recordingNow && System.currentTimeMillis() - f.lastModified() < 10_000L
            // New means no "::at" timestamp has ever been saved for this path, which savePosition
            // writes, and the file is not live.
            out += item(f.absolutePath, title, f.length(), cat?.startedAtMs ?: f.lastModified(), meta, positions).copy(
                file = f, isRecordingNow = live, isNew = positions.getLong("${f.absolutePath}::at", 0L) == 0L && !live,
            )
        }
        // The quick pass stops here with local files only; NAS and cloud listings, which are
        // wrapped so a failing source adds nothing, follow.
        if (!wide) return out
        runCatching { NasUploader.list(this) }.getOrDefault(emptyList()).forEach { r ->
            val meta = runCatching { DvrMeta.fromJson(NasUploader.readSidecar(this, r.smbUrl)) }.getOrNull()
            // Without a sidecar title, the NAS name loses its last extension: "show.ts" gives
            // "show", while a name with no dot stays whole.
            out += item(r.smbUrl, meta?.title?.ifBlank { null } ?: r.name.substringBeforeLast('.'), r.sizeBytes, r.modifiedMs, meta, positions)
                .copy(smbUrl = r.smbUrl)
        }
        // Cloud items build their metadata from the listing fields, since no sidecar is read for
        // them.
        runCatching { CloudUploader.list(this) }.getOrDefault(emptyList()).forEach { c ->
            out += item(c.key, c.title, c.sizeBytes, c.recordedAt, DvrMeta(c.channel, c.title, c.episode, c.description, c.category, c.startMs, c.endMs, c.logo), positions)
                .copy(cloudRec = c)
        }
        return out
    }

    // Builds one list item. [key] is the position-preferences key: absolute path for local files,
    // SMB URL for NAS files and cloud key for cloud items.
    private fun item(key: String, title: String, size: Long, atMs: Long, meta: DvrMeta?, positions: android.content.SharedPreferences): DvrRecording {
        val pos = positions.getLong(key, 0L)
        val dur = positions.getLong("$key::dur", 0L)
        // Programme length in whole minutes from the metadata: start 0 and end 5_400_000 give 90
        // min. A missing or non-positive span gives no label.
        val progMin = if (meta != null && meta.endMs > meta.startMs) (meta.endMs - meta.startMs) / 60_000L else 0L
        return DvrRecording(
            file = null, title = title, sizeLabel = DvrStorageManager.fmtBytes(size),
            dateLabel = DateFormat.format("MMM d, h:mm a", Date(atMs)).toString(),
            channelName = meta?.channel.orEmpty(), resumePositionMs = pos,
            watchedFraction = if (dur > 0L) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f,
            episode = meta?.episode.orEmpty(), description = meta?.description.orEmpty(), category = meta?.category.orEmpty(),
            logoUrl = meta?.logo?.ifBlank { null }, groupKey = title.trim().lowercase(), artHintTitle = title,
            durationLabel = if (progMin > 0) "$progMin min" else "",
        )
    }

    // LOC_DEVICE keeps items with a local file, LOC_NAS and LOC_CLOUD use the item's own flags,
    // and LOC_ALL keeps everything.
    private fun inLoc(r: DvrRecording) = when (loc) {
        LOC_DEVICE -> r.file != null
        LOC_NAS -> r.isRemote
        LOC_CLOUD -> r.isCloud
        else -> true
    }

    // Filters by location, then either shows one folder's members or collapses each group key into
    // a single tile.
    private fun render() {
        if (tab == TAB_SCHEDULED) { renderScheduled(); return }
        val list = all.filter { inLoc(it) }
        val folder = currentShowName
        shown = if (folder != null) {
            list.filter { it.groupKey == folder }
        } else {
            // A group of one stays a playable item. Larger groups become a folder tile copied from
            // the first member, with its file and SMB URL cleared. The cloud record is kept only
            // if every member is in the cloud. The location summary reads, for example, "TV +
            // Cloud" for a local-plus-cloud mix.
            list.groupBy { it.groupKey }.values.map { g ->
                if (g.size == 1) g[0] else g[0].copy(
                    file = null, smbUrl = null, cloudRec = if (g.all { it.isCloud }) g[0].cloudRec else null,
                    isFolder = true, groupCount = g.size, isRecordingNow = false, isNew = g.any { it.isNew },
                    locSummary = listOfNotNull("TV".takeIf { g.any { it.file != null } }, "NAS".takeIf { g.any { it.isRemote } },
                        "Cloud".takeIf { g.any { it.isCloud } }).joinToString(" + "),
                )
            }
        }
        // Inside a folder the header shows its first item's title, and falls back to "Recordings"
        // if the filter leaves the folder empty.
        binding.dvrHeaderTitle.text = folder?.let { shown.firstOrNull()?.title } ?: "Recordings"
        binding.dvrEmptyState.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        binding.dvrEmptyState.text = "No recordings yet — press ⏺ to record a channel"
        // A new adapter is built on every render, so scroll position is not carried over.
        binding.recyclerViewRecordings.adapter = DvrRecordingsAdapter(shown, ::onItemClick, { onItemLongClick(it); true })
    }

    private fun onItemClick(r: DvrRecording) {
        // Folder tiles open the folder by setting its group key; other tiles play.
        if (r.isFolder) { currentShowName = r.groupKey; render(); return }
        play(r)
    }

    private fun onItemLongClick(r: DvrRecording) {
        val opts = ArrayList<RecordingOptionsOpt>()
        if (r.isFolder) {
            // Folder actions work only on members visible under the current location filter, so
            // "Delete all" under NAS leaves local copies.
            val members = all.filter { it.groupKey == r.groupKey && inLoc(it) }
            opts += RecordingOptionsOpt("Rename folder") { promptText("Rename folder", r.title) { t -> lifecycleScope.launch { FolderRenameFlow(this@DvrRecordingsActivity, members, t).run() } } }
            opts += RecordingOptionsOpt("Delete all ${members.size}") { confirm("Delete all ${members.size} recordings of “${r.title}”?") { lifecycleScope.launch { bulkDelete(members) } } }
            val local = members.filter { it.file != null }
            // Move to cloud is offered only when local members exist and the cloud DVR reports
            // active; an exception there hides the option.
            if (local.isNotEmpty() && runCatching { com.obrivio.tv.data.CloudDvrStore.isActive(this) }.getOrDefault(false)) {
                opts += RecordingOptionsOpt("Move to cloud") { moveToCloud(r.title, local) }
            }
        } else {
            opts += RecordingOptionsOpt("Play") { play(r) }
            opts += RecordingOptionsOpt("Rename") {
                promptText("Rename recording", r.title) { t ->
                    lifecycleScope.launch {
                        // Rename runs off the main thread, then forces a rescan so the new title
                        // shows.
                        val ok = withContext(Dispatchers.IO) { titleApplied(r, t) }
                        HudsonBrand.toast(this@DvrRecordingsActivity, if (ok) "Renamed to “$t”" else "Couldn't rename")
                        refresh(true)
                    }
                }
            }
            opts += RecordingOptionsOpt("Delete") { confirm("Delete “${r.title}”?") { lifecycleScope.launch { bulkDelete(listOf(r)) } } }
            val c = r.cloudRec
            if (c != null) {
                opts += RecordingOptionsOpt("Share code") {
                    lifecycleScope.launch {
                        val code = withContext(Dispatchers.IO) { shareCode(c) }
                        HudsonBrand.toast(this@DvrRecordingsActivity, code?.let { "Share code: $it" } ?: "Couldn't create a code", true)
                    }
                }
                // Recordings in the "Shared" category also offer saving an own copy.
                if (c.category == "Shared") opts += RecordingOptionsOpt("Save my own copy") { lifecycleScope.launch { OwnCopyFlow(this@DvrRecordingsActivity, c).run() } }
            }
        }
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Guide)
            .setTitle(r.title)
            .setItems(opts.map { it.label }.toTypedArray()) { _, i -> opts[i].run() }
            .show()
    }

    // Hands local members to the recording service as three parallel arrays. Paths, titles and
    // sidecar texts line up by index because both filters keep the file-backed members in the same
    // order. A missing or unreadable sidecar is sent as "".
    private fun moveToCloud(title: String, members: List<DvrRecording>) {
        val files = members.mapNotNull { it.file }
        ContextCompat.startForegroundService(this, Intent(this, DvrRecordingService::class.java)
            .setAction(DvrRecordingService.ACTION_MOVE_FOLDER_TO_CLOUD)
            .putExtra(DvrRecordingService.EXTRA_PATHS, files.map { it.absolutePath }.toTypedArray())
            .putExtra(DvrRecordingService.EXTRA_TITLES, members.filter { it.file != null }.map { it.title }.toTypedArray())
            .putExtra(DvrRecordingService.EXTRA_METAS, files.map { f -> runCatching { File(f.path + ".meta").readText() }.getOrDefault("") }.toTypedArray())
            .putExtra(DvrRecordingService.EXTRA_FOLDER_TITLE, title))
        HudsonBrand.toast(this, "Moving “$title” to the cloud…")
    }

    /** Renames one recording (its metadata; the file keeps its name). Blocking. */
    fun applyTitleBlocking(rec: DvrRecording, newTitle: String): Boolean = runCatching {
        // Storage is checked in order: cloud, then NAS, then local file. Only the metadata title
        // changes, and a missing sidecar is replaced by a new one holding just the channel.
        val c = rec.cloudRec
        val smb = rec.smbUrl
        val f = rec.file
        when {
            // Cloud rename counts as done only when retitle returns a non-null result.
            c != null -> CloudUploader.retitle(this, c, newTitle) != null
            smb != null -> {
                val meta = DvrMeta.fromJson(NasUploader.readSidecar(this, smb)) ?: DvrMeta(channel = rec.channelName)
                NasUploader.writeSidecar(this, smb, meta.copy(title = newTitle).toJson()); true
            }
            f != null -> {
                val side = File(f.path + ".meta")
                val meta = DvrMeta.fromJson(side.takeIf { it.exists() }?.readText()) ?: DvrMeta(channel = rec.channelName)
                side.writeText(meta.copy(title = newTitle).toJson()); true
            }
            else -> false
        }
    }.getOrDefault(false)

    /** Deletes one recording wherever it is stored. Blocking. */
    fun deleteOne(rec: DvrRecording): Boolean = runCatching {
        val c = rec.cloudRec
        val smb = rec.smbUrl
        val f = rec.file
        when {
            c != null -> CloudUploader.delete(this, c)
            smb != null -> NasUploader.deleteRemote(this, smb)
            f != null -> {
                // Local delete removes the matching catalog entries, the sidecar and the poster
                // before the file. The result is only whether the media file itself was deleted.
                DvrRecordingCatalog.get(this).filter { it.path == f.absolutePath }.forEach { DvrRecordingCatalog.remove(this, it.id) }
                File(f.path + ".meta").delete()
                DvrPosters.local(f).delete()
                f.delete()
            }
            else -> false
        }
    }.getOrDefault(false)

    // Only cloud recordings get this prompt; for any other recording it returns without showing
    // anything.
    fun offerRemoveDeadShare(recording: DvrRecording) {
        val c = recording.cloudRec ?: return
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Guide)
            .setTitle("Recording no longer available")
            .setMessage("“${recording.title}” was deleted by the person who shared it. Remove it from your list?")
            .setPositiveButton("Remove") { _, _ -> lifecycleScope.launch { removeDeadShare(c) } }
            .setNegativeButton("Keep", null)
            .show()
    }

    // ── Playback ──────────────────────────────────────────────────────────────────────────────

    private fun play(r: DvrRecording) {
        val c = r.cloudRec
        if (c != null) {
            lifecycleScope.launch {
                // The cloud playback request is built off the main thread. Its first value is the
                // URI and its second is the request headers. A failure falls through to
                // PlayCloudRecordingCheck.
                val req = withContext(Dispatchers.IO) { runCatching { PlayCloudPlaybackRequest(c).run() }.getOrNull() }
                if (req == null) { PlayCloudRecordingCheck(this@DvrRecordingsActivity, r, "cloud", c).run(); return@launch }
                startPlayer(r, req.first, req.second)
            }
            return
        }
        val smb = r.smbUrl
        val f = r.file
        val uri = when {
            // NAS files play through the local SMB proxy as an HTTP URL, and local files as a file
            // URI; an item with neither is ignored.
            smb != null -> SmbProxyManager.toHttpUrl(this, smb)
            f != null -> Uri.fromFile(f).toString()
            else -> return
        }
        startPlayer(r, uri, emptyMap())
    }

    private fun startPlayer(r: DvrRecording, uri: String, headers: Map<String, String>) {
        // Any previous player is released first, which also ends its HUD loop, since that loop
        // checks identity with the current player.
        releasePlayer()
        val p = ExoPlayer.Builder(this, DvrRenderers.factory(this)).build()
        val item = MediaItem.fromUri(uri)
        // Header-bearing sources go through an HTTP data source carrying those headers; otherwise
        // the item is set directly.
        if (headers.isNotEmpty()) {
            p.setMediaSource(ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers)).createMediaSource(item))
        } else p.setMediaItem(item)
        // Resumes only partly watched recordings: a 0.97 watched fraction restarts from zero, and
        // 0.5 seeks to the saved point.
        if (r.resumePositionMs > 0L && r.watchedFraction < 0.95f) p.seekTo(r.resumePositionMs)
        binding.dvrFullPlayerView.player = p
        p.prepare()
        p.playWhenReady = true
        player = p
        playing = r
        // The HUD's time line follows the recording while it plays.
        lifecycleScope.launch {
            // Updates every 500 ms until this player is replaced or released. Percent is position
            // × 100 / duration: 30 s of 120 s gives 25. An unknown duration leaves the bar as it
            // was.
            while (player === p) {
                val dur = p.duration.takeIf { it != C.TIME_UNSET } ?: 0L
                binding.dvrHudPosition.text = DateUtils.formatElapsedTime(p.currentPosition / 1000L)
                binding.dvrHudDuration.text = DateUtils.formatElapsedTime(dur / 1000L)
                if (dur > 0L) binding.dvrHudProgress.progress = (p.currentPosition * 100L / dur).toInt()
                delay(500L)
            }
        }
        isFullscreen = true
        binding.dvrFullscreenPane.visibility = View.VISIBLE
        binding.dvrBrowsePane.visibility = View.GONE
        binding.dvrHudTitle.text = r.title
        binding.dvrHudMeta.text = listOf(r.channelName, r.dateLabel).filter { it.isNotBlank() }.joinToString("  •  ")
        binding.dvrHudDesc.text = r.description
    }

    private fun closePlayer() {
        // The position is saved before release, because savePosition reads the live player.
        savePosition()
        releasePlayer()
        isFullscreen = false
        binding.dvrFullscreenPane.visibility = View.GONE
        binding.dvrBrowsePane.visibility = View.VISIBLE
        // Refreshes from cache so new and watched marks update after playback.
        refresh(false)
    }

    private fun savePosition() {
        val p = player ?: return
        val r = playing ?: return
        // Needs a player, a recording and a non-blank storage key; otherwise nothing is saved.
        val key = r.storageKey.ifBlank { return }
        getSharedPreferences(POS_PREFS, Context.MODE_PRIVATE).edit()
            .putLong(key, p.currentPosition)
            .putLong("$key::dur", p.duration.coerceAtLeast(0L))
            .putLong("$key::at", System.currentTimeMillis())
            .apply()
        // Pushes positions on the IO dispatcher after the local preferences write.
        lifecycleScope.launch(Dispatchers.IO) { DvrPositionSync.push(applicationContext) }
    }

    private fun releasePlayer() {
        // Detaches the view before releasing, then clears the field so the HUD loop stops.
        binding.dvrFullPlayerView.player = null
        player?.release()
        player = null
    }

    // ── Recording now ─────────────────────────────────────────────────────────────────────────

    private fun onRecordPressed() {
        // Acts as a toggle: while anything records, the press only stops it.
        if (DvrStateStore.isRecording(this)) {
            DvrRecorder.stop(this)
            HudsonBrand.toast(this, "Recording stopped")
            return
        }
        // Uses the channel passed in the extras, titled "Live TV" when no title is given; without
        // a URL it opens the picker.
        val url = intent.getStringExtra("dvr_stream_url").orEmpty()
        if (url.isNotBlank()) {
            startRecording(url, intent.getStringExtra("dvr_channel_title").orEmpty().ifBlank { "Live TV" })
        } else openChannelPicker()
    }

    private fun startRecording(url: String, title: String) {
        CloudUpsell.recordTimeNudge(this)
        DvrRecorder.start(this, url, title, metaJson = DvrMeta(channel = title, title = title).toJson())
        HudsonBrand.toast(this, "⏺ Recording “$title”")
        // Refreshes the rec box after 300 ms so the new recording state can show.
        uiHandler.postDelayed({ updateRecBox(); recBoxTick.run() }, 300L)
    }

    /** Guide categories, then their channels, each with a filter field; the picked channel records now. */
    private fun openChannelPicker() {
        lifecycleScope.launch {
            val (categories, channels) = withContext(Dispatchers.IO) { loadChannelPickerData() }
            if (channels.isEmpty()) { HudsonBrand.toast(this@DvrRecordingsActivity, "No channels loaded yet"); return@launch }
            val byCat = channels.groupBy { it.categoryId }
            // "All channels" comes first with an empty id; categories without any channels are
            // left out.
            val rows = listOf(Cat("", "All channels", channels)) +
                categories.mapNotNull { c -> byCat[c.id]?.let { Cat(c.id, c.name, it) } }
            // The shared reference holds the currently filtered rows. The filter writes it and the
            // adapter and click handler read it, so a click position indexes the filtered list.
            val shownCats = Ref.ObjectRef<List<Cat>>().apply { element = rows }
            val dm = resources.displayMetrics.density
            val adapter = CategoryPickerAdapter(shownCats, this@DvrRecordingsActivity, dm)
            val dialog = pickerDialog("Record — pick a category", ManualCategoryFilter(shownCats, rows, adapter), adapter)
            dialog.second.setOnItemClickListener { _, _, pos, _ ->
                val cat = shownCats.element.getOrNull(pos) ?: return@setOnItemClickListener
                dialog.first.dismiss()
                pickChannel(cat.channels)
            }
        }
    }

    private fun pickChannel(channels: List<XtreamChannel>) {
        // Same shared-reference pattern as the category picker, over the chosen category's
        // channels.
        val shownCh = Ref.ObjectRef<List<XtreamChannel>>().apply { element = channels }
        val adapter = ChannelPickerAdapter(shownCh, this, resources.displayMetrics.density)
        val dialog = pickerDialog("Record — pick a channel", ChannelPickerTextWatcher(shownCh, channels, adapter), adapter)
        dialog.second.setOnItemClickListener { _, _, pos, _ ->
            val ch = shownCh.element.getOrNull(pos) ?: return@setOnItemClickListener
            dialog.first.dismiss()
            val url = FollowRuleScanner.liveUrl(this, ch)
            // A channel without a live URL is reported instead of recorded.
            if (url.isBlank()) HudsonBrand.toast(this, "No stream address for ${ch.name}") else startRecording(url, ch.name)
        }
    }

    // Returns the dialog with its list so that callers attach the click handler and can dismiss
    // the dialog.
    private fun pickerDialog(title: String, watcher: android.text.TextWatcher, adapter: android.widget.BaseAdapter): Pair<AlertDialog, ListView> {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val filter = EditText(this).apply { hint = "Filter"; isSingleLine = true; addTextChangedListener(watcher) }
        val list = ListView(this).apply { this.adapter = adapter }
        box.addView(filter)
        box.addView(list)
        val d = AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Guide).setTitle(title).setView(box).show()
        return d to list
    }

    // ── Rec box (what records now, here and on the other TVs) ────────────────────────────────

    fun updateRecBox() {
        // Local recordings take priority: a remote one is shown only when none run here. The box
        // hides when neither exists.
        val mine = DvrStateStore.activeRecordings(this)
        val now = System.currentTimeMillis()
        binding.dvrRecordBtn.text = if (mine.isNotEmpty()) "■ Stop" else "⏺ Record"
        if (mine.isEmpty() && remoteActive.isEmpty()) { binding.dvrRecBox.visibility = View.GONE; return }
        binding.dvrRecBox.visibility = View.VISIBLE
        val first = mine.firstOrNull()
        if (first != null) {
            // Elapsed time since the first local recording started, never negative: 3725 s shows
            // as 1:02:05.
            val s = ((now - first.startedAtMs) / 1000L).coerceAtLeast(0L)
            binding.dvrRecBoxTitle.text = if (mine.size == 1) first.title else "${mine.size} recordings"
            binding.dvrRecBoxSub.text = "Recording • %d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        } else {
            val r = remoteActive.first()
            binding.dvrRecBoxTitle.text = r.title
            binding.dvrRecBoxSub.text = "Recording on ${r.deviceName}"
        }
        // Dot is bright on even seconds and dim on odd ones, so repeated calls make it blink.
        binding.dvrRecBoxDot.alpha = if ((now / 1000L) % 2L == 0L) 1f else 0.3f
    }

    private fun tuneToActive() {
        lifecycleScope.launch {
            // Does nothing when no active stream id is found or the app has no launch intent.
            val sid = withContext(Dispatchers.IO) { activeRecordingStreamId() } ?: return@launch
            val home = packageManager.getLaunchIntentForPackage(packageName) ?: return@launch
            startActivity(home.putExtra("tune_stream_id", sid))
        }
    }

    private fun updateStorage() {
        val used = runCatching { DvrStorageManager.usedBytes(this) }.getOrDefault(0L)
        val cap = runCatching { DvrStorageManager.capBytes(this) }.getOrDefault(0L)
        binding.dvrStorageMeter.max = 1000
        // Per-mille fill clamped to 0..1000: 250 used of 1000 capacity gives 250. A zero or failed
        // capacity shows 0.
        binding.dvrStorageMeter.progress = if (cap > 0L) (used * 1000L / cap).toInt().coerceIn(0, 1000) else 0
        binding.dvrStorageLabel.text = "${DvrStorageManager.fmtBytes(used)} of ${DvrStorageManager.fmtBytes(cap)}"
    }

    // ── Today's schedule ──────────────────────────────────────────────────────────────────────

    /** Timers from now to the end of today: manual entries and reminders. Blocking. */
    fun buildTodaySchedule(): List<TodayItem> {
        // Builds rest-of-today timers from manual entries and reminders, sorted by start.
        val now = System.currentTimeMillis()
        // End is today at 23:59:59; the milliseconds field keeps its current value.
        val end = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59)
        }.timeInMillis
        val out = ArrayList<TodayItem>()
        for (e in ManualEpgStore.all(this)) {
            for (o in ManualEpgStore.occurrencesOf(e, now, end)) {
                // Occurrences that have already ended are dropped.
                if (o.endMs <= now) continue
                out += TodayItem(o.title, e.channelName, e.streamId, o.startMs, o.endMs,
                    willRecord = e.record, willTune = e.autoTune, backing = "manual", manualEntryId = e.id)
            }
        }
        for (r in ReminderManager.all(this)) {
            // Skips reminders starting after today. The end used is the later of end and start, so
            // a reminder whose end is before its start counts as ended once its start passes.
            if (r.startMs > end || maxOf(r.endMs, r.startMs) <= now) continue
            // A reminder that matches a manual occurrence on stream and start is not listed twice.
            if (out.any { it.streamId == r.streamId && it.startMs == r.startMs }) continue
            out += TodayItem(r.title, r.name, r.streamId, r.startMs, r.endMs,
                willRecord = ManualEpgScheduler.isProgramScheduledToRecord(this, r.streamId, r.startMs),
                willTune = true, backing = "reminder")
        }
        return out.sortedBy { it.startMs }
    }

    private fun renderScheduled() {
        val fmt = android.text.format.DateFormat.getTimeFormat(this)
        val rows = today.map { t ->
            ScheduledAdapter.Row(
                id = t.id, kind = "timer", title = t.title,
                meta = "${fmt.format(Date(t.startMs))} – ${fmt.format(Date(t.endMs))}", sub = t.channel,
                badge = listOfNotNull("⏺ REC".takeIf { t.willRecord }, "⏰ TUNE".takeIf { t.willTune }).joinToString("  "),
                badgeColor = if (t.willRecord) 0xFFE53935.toInt() else 0xFF4FA3FF.toInt(),
            )
        }
        binding.dvrHeaderTitle.text = "Scheduled today"
        binding.dvrEmptyState.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        binding.dvrEmptyState.text = "Nothing scheduled for the rest of today"
        // Rows are looked up by id in the current list, so a row whose item has since gone does
        // nothing.
        binding.recyclerViewRecordings.adapter = ScheduledAdapter(rows, { row -> today.firstOrNull { it.id == row.id }?.let { showTodayOptions(it) } })
    }

    private fun showTodayOptions(t: TodayItem) {
        // Each option flips one flag and keeps the other.
        val opts = listOf(
            TodayShowOptionsOpt(if (t.willRecord) "Don't record" else "Record") { applyToday(t, !t.willRecord, t.willTune) },
            TodayShowOptionsOpt(if (t.willTune) "Don't auto-tune" else "Auto-tune") { applyToday(t, t.willRecord, !t.willTune) },
            TodayShowOptionsOpt("Record on another TV") { transferToOtherTv(t) },
        )
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Guide)
            .setTitle(t.title)
            .setItems(opts.map { it.label }.toTypedArray()) { _, i -> opts[i].run() }
            .show()
    }

    private fun applyToday(t: TodayItem, record: Boolean, tune: Boolean) {
        lifecycleScope.launch {
            // The change is applied off the main thread, then a cached refresh rebuilds today's
            // list.
            withContext(Dispatchers.IO) { applyMembersState(record, listOf(t), tune) }
            refresh(false)
        }
    }

    private fun transferToOtherTv(t: TodayItem) {
        lifecycleScope.launch {
            val tvs = withContext(Dispatchers.IO) { loadOtherTvs() }
            if (tvs.isEmpty()) { HudsonBrand.toast(this@DvrRecordingsActivity, "No other TV found"); return@launch }
            AlertDialog.Builder(this@DvrRecordingsActivity, R.style.Theme_HudsonTV_Dialog_Guide)
                .setTitle("Record “${t.title}” on…")
                .setItems(tvs.map { it.name }.toTypedArray()) { _, i ->
                    lifecycleScope.launch {
                        // handOverTimer returns an id on success and null when the TV could not be
                        // reached.
                        val id = withContext(Dispatchers.IO) { handOverTimer(t, tvs[i]) }
                        HudsonBrand.toast(this@DvrRecordingsActivity, if (id != null) "Sent to ${tvs[i].name}" else "Couldn't reach ${tvs[i].name}")
                        refresh(false)
                    }
                }.show()
        }
    }

    /** Record on/off for one timer; [recordSet] is the channel list that gives its stream address. Blocking. */
    fun applyRecordBlocking(t: TodayItem, record: Boolean, recordSet: List<XtreamChannel>) {
        // Manual entries are updated in the store and their alarms are resynced. Other timers use
        // a keyed one-off record alarm.
        if (t.backing == "manual" && t.manualEntryId != null) {
            val e = ManualEpgStore.all(this).firstOrNull { it.id == t.manualEntryId } ?: return
            // Turning recording on fills a blank entry URL from the matching channel in
            // [recordSet]. With no match it stays empty, and turning it off keeps the URL.
            val url = if (record) e.streamUrl.ifBlank { recordSet.firstOrNull { it.streamId == e.streamId }?.let { FollowRuleScanner.liveUrl(this, it) }.orEmpty() } else e.streamUrl
            ManualEpgStore.add(this, e.copy(record = record, streamUrl = url))
            ManualEpgScheduler.syncRecordAlarms(this)
            return
        }
        // One-off key from stream and start: stream "42" at 1000 gives "prog:42:1000", which the
        // cancel also uses.
        val key = "prog:${t.streamId}:${t.startMs}"
        if (!record) { ManualEpgScheduler.cancelRecordAt(this, key); return }
        // Nothing is scheduled when the stream is not in [recordSet].
        val ch = recordSet.firstOrNull { it.streamId == t.streamId } ?: return
        val url = FollowRuleScanner.liveUrl(this, ch)
        ManualEpgScheduler.scheduleRecordAt(this, key, t.startMs, url, t.title, t.endMs - t.startMs,
            DvrMeta(channel = t.channel, title = t.title, startMs = t.startMs, endMs = t.endMs).toJson(), t.streamId)
    }

    /** Auto-tune on/off for one timer. Blocking. */
    fun applyTuneBlocking(t: TodayItem, tune: Boolean) {
        if (t.backing == "manual" && t.manualEntryId != null) {
            val e = ManualEpgStore.all(this).firstOrNull { it.id == t.manualEntryId } ?: return
            ManualEpgStore.add(this, e.copy(autoTune = tune))
            // Turning auto-tune off also removes that occurrence's reminder before the reminders
            // are resynced.
            if (!tune) ReminderManager.remove(this, e.streamId, t.startMs)
            ManualEpgScheduler.syncReminders(this)
            return
        }
        val set = ReminderManager.isSet(this, t.streamId, t.startMs)
        // Toggles only when the current state differs, so asking for the state already set changes
        // nothing.
        if (set != tune) ReminderManager.toggle(this, ReminderManager.Reminder(t.streamId, t.channel, t.title, t.startMs, t.endMs))
    }

    // ── Small dialogs ─────────────────────────────────────────────────────────────────────────

    private fun promptText(title: String, initial: String, onOk: (String) -> Unit) {
        // The cursor is placed at the end of the prefilled text.
        val input = EditText(this).apply { setText(initial); isSingleLine = true; setSelection(initial.length) }
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Guide)
            .setTitle(title).setView(input)
            .setPositiveButton("Save") { _, _ -> input.text.toString().trim().takeIf { it.isNotBlank() }?.let(onOk) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun confirm(message: String, onYes: () -> Unit) {
        // Shared yes/cancel prompt whose positive button is labelled "Delete".
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Guide)
            .setMessage(message)
            .setPositiveButton("Delete") { _, _ -> onYes() }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
