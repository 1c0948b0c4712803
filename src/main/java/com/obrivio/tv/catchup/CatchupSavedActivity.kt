/*
 * Builds the Catch-up "Saved" screen: a fixed header, then a scrolling column of bookmark rows
 * followed by a storage panel. rebuild() empties and refills that column from
 * CatchupBookmarkStore, and it runs after onCreate and again on every resume. Each row turns its
 * bookmark's State into a coloured badge. Clicking a row opens a chooser whose actions play the
 * show through TvBoxHomeActivity, record it with DvrRecorder, or delete it, and deleting triggers
 * another rebuild. The storage panel reads its figures from DvrStorageManager, and changing the
 * cap prunes recordings and rebuilds the list.
 */
package com.obrivio.tv.catchup

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.HudsonBrand
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The "Saved" screen for Catch-up: every show the user has bookmarked, with
 * its current state, plus the storage panel (used vs the cap, free space on
 * the device, the cap setting) and the Recordings library entry. Rows are
 * plain focusable views in a button style. The list is rebuilt on every
 * resume so each row's state is current.
 */
class CatchupSavedActivity : AppCompatActivity() {

    /**
     * Holds the bookmark store object, so every read and removal on this screen goes through the
     * same place.
     */
    private val store = CatchupBookmarkStore
    /**
     * Locale.US keeps day and AM/PM names in English, so a start time renders like "Tue 9:30 PM".
     * SimpleDateFormat is not thread-safe, and it is only used from buildRow on the UI thread.
     */
    private val timeFmt = SimpleDateFormat("EEE h:mm a", Locale.US)

    /** The inner column that rebuild() fills — split out so the column can be
     *  emptied + refilled in place without recreating the whole (header) screen. */
    private lateinit var listColumn: android.widget.LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp to pixels and truncates the result, so at density 1.5, dp(40) gives 60 and
        // dp(1) gives 1.
        val dp = { v: Int -> (v * resources.displayMetrics.density).toInt() }
        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(0xF0000000.toInt())
            setPadding(dp(40), dp(28), dp(40), dp(24))
        }
        root.addView(TextView(this).apply {
            text = TextUtils.concat(HudsonBrand.wordmark(), "   Saved")
            textSize = 22f
            setTextColor(0xFFFFFFFF.toInt())
        })
        root.addView(TextView(this).apply {
            text = "Shows you bookmarked from Catch-up. Available while your provider keeps them; use “Save to TV” to keep one forever."
            textSize = 12f
            setTextColor(0x99FFFFFF.toInt())
            setPadding(0, dp(4), 0, dp(16))
        })
        listColumn = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }
        // Only listColumn scrolls, so the header and the explanatory line stay fixed above the
        // list.
        val scroll = android.widget.ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(listColumn)
        }
        root.addView(scroll)
        setContentView(root)
        rebuild()
    }

    override fun onResume() {
        super.onResume()
        // Recomputes every row's state against the current time, so badges and available actions
        // are current after returning from the player, the recordings library or a recording.
        rebuild()
    }

    private fun rebuild() {
        val dp = { v: Int -> (v * resources.displayMetrics.density).toInt() }
        // Clears the column first, because every rebuild appends all rows and the footer again and
        // would otherwise duplicate them.
        listColumn.removeAllViews()
        val now = System.currentTimeMillis()
        // The retention window is read once and passed to each bookmark's state(), which decides
        // between states such as AVAILABLE, EXPIRING and EXPIRED.
        val retentionMs = store.windowMs(this)
        val items = store.allSorted(this)
        var firstRow: View? = null
        if (items.isEmpty()) {
            listColumn.addView(TextView(this).apply {
                text = "No saved shows yet.\n\nBookmark a show from the Catch-up menu, or set a reminder on an upcoming show — it lands here once it airs."
                textSize = 14f
                setTextColor(0x88FFFFFF.toInt())
                setPadding(dp(4), dp(20), dp(4), dp(20))
            })
        } else {
            for (b in items) {
                // Every row is judged against the same `now`, so two bookmarks with the same times
                // always get the same badge within one rebuild.
                val row = buildRow(b, b.state(now, retentionMs))
                if (firstRow == null) firstRow = row
                listColumn.addView(row)
            }
        }
        // The storage footer is appended in both the empty and non-empty cases, always below the
        // rows.
        listColumn.addView(buildStorageFooter())
        // Land focus on the first row once the views are attached.
        firstRow?.post { firstRow?.requestFocus() }
    }

    /**
     * Storage panel: used vs cap, free space on the device's storage, the
     * near-full warning, the cap picker and the link into the Recordings
     * library.
     */
    private fun buildStorageFooter(): View {
        val dp = { v: Int -> (v * resources.displayMetrics.density).toInt() }
        val col = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(0, dp(18), 0, dp(8))
        }
        col.addView(android.view.View(this).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(-1, dp(1))
            setBackgroundColor(0x22FFFFFF)
        })
        col.addView(TextView(this).apply {
            text = "Recordings storage"
            textSize = 14f
            setTextColor(0xFFFFD55A.toInt())
            setPadding(0, dp(12), 0, dp(4))
        })
        val used = DvrStorageManager.usedBytes(this)
        val capB = DvrStorageManager.capBytes(this)
        val free = DvrStorageManager.deviceFreeBytes(this)
        // Gives a percentage clamped to 0..100, so 3 GB used against a 2 GB cap gives 150 and
        // shows 100. A cap of 0 or less shows 0 instead of dividing by zero.
        val pct = if (capB > 0) ((used * 100L) / capB).coerceIn(0, 100).toInt() else 0
        col.addView(TextView(this).apply {
            text = "${DvrStorageManager.fmtBytes(used)} of " +
                "${DvrStorageManager.capGb(this@CatchupSavedActivity)} GB cap used" +
                "   ·   ${DvrStorageManager.fmtBytes(free)} free on device"
            textSize = 12f
            // The usage line switches to the highlight colour while nearFull() is true, matching
            // the warning added below.
            setTextColor(if (DvrStorageManager.nearFull(this@CatchupSavedActivity))
                0xFFFFD55A.toInt() else 0x99FFFFFF.toInt())
        })
        col.addView(android.widget.ProgressBar(this, null,
            android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = pct
            layoutParams = android.widget.LinearLayout.LayoutParams(-1, dp(8)).apply {
                topMargin = dp(6)
            }
        })
        if (DvrStorageManager.nearFull(this)) {
            col.addView(TextView(this).apply {
                text = "Storage is nearly full — oldest recordings auto-delete to stay within your cap."
                textSize = 11f
                setTextColor(0xFFFFB74D.toInt())
                setPadding(0, dp(4), 0, 0)
            })
        }
        // Cap picker; each pick re-prunes recordings to the new cap.
        col.addView(storageActionRow(
            "Storage cap:  ${DvrStorageManager.capGb(this)} GB  (change)"
        ) {
            // The chooser labels are mapped from CAP_OPTIONS in the same order, so the picked
            // index i selects the matching option.
            val options = DvrStorageManager.CAP_OPTIONS
            com.obrivio.tv.ui.HudsonBrand.chooser(
                this, "Storage cap", options.map { "$it GB" }
            ) { i ->
                DvrStorageManager.setCapGb(this, options[i])
                // Pruning runs after the new cap is stored so it trims against that cap. rebuild()
                // then refreshes the footer's used, cap and percentage figures.
                DvrStorageManager.pruneToCap(this)
                rebuild()
            }
        })
        // Recordings library.
        col.addView(storageActionRow("Recordings library  ›") {
            // This screen stays on the back stack, and onResume rebuilds it on return.
            startActivity(android.content.Intent(this,
                com.obrivio.tv.ui.DVR.DvrRecordingsActivity::class.java))
        })
        return col
    }

    /** A small focusable navigation row for the storage panel — plain TextView
     *  in the same focus button style as the bookmark rows. */
    private fun storageActionRow(label: String, onClick: () -> Unit): View {
        val dp = { v: Int -> (v * resources.displayMetrics.density).toInt() }
        return TextView(this).apply {
            text = label
            textSize = 13f
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(dp(14), dp(11), dp(14), dp(11))
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            setBackgroundColor(0x14FFFFFF)
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the row spans the full width and is
            // as tall as its text.
            layoutParams = android.widget.LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(8)
            }
            // Swaps the background on focus so D-pad navigation shows which row is selected. The
            // colours are the same as in buildRow.
            setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundColor(if (hasFocus) 0x33FFD55A else 0x14FFFFFF)
            }
            setOnClickListener { onClick() }
        }
    }

    /**
     * The state passed in is captured by the click handler. Until the next rebuild, the actions
     * offered reflect the state at build time, not at click time.
     */
    private fun buildRow(b: CatchupBookmarkStore.Bookmark,
                         st: CatchupBookmarkStore.State): View {
        val dp = { v: Int -> (v * resources.displayMetrics.density).toInt() }
        val row = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            layoutParams = android.widget.LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = dp(8)
            }
            setPadding(dp(16), dp(12), dp(16), dp(12))
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            setBackgroundColor(0x14FFFFFF)
            gravity = android.view.Gravity.CENTER_VERTICAL
            setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundColor(if (hasFocus) 0x33FFD55A else 0x14FFFFFF)
            }
        }
        val text = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Zero width with weight 1 makes the title column take all remaining space, which
            // pushes the badge to the right edge.
            layoutParams = android.widget.LinearLayout.LayoutParams(0, -2, 1f)
        }
        text.addView(TextView(this).apply {
            // Falls back to "Programme" when the title is blank. showRowActions uses the same
            // fallback for the chooser title.
            this.text = b.programTitle.ifBlank { "Programme" }
            textSize = 15f
            setTextColor(0xFFFFFFFF.toInt())
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        })
        text.addView(TextView(this).apply {
            // startMs is formatted in the device's default time zone through timeFmt.
            this.text = b.channelName + "   ·   " + timeFmt.format(Date(b.startMs))
            textSize = 12f
            setTextColor(0x99FFFFFF.toInt())
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        })
        row.addView(text)
        val (label, color) = badgeFor(st)
        row.addView(TextView(this).apply {
            this.text = label
            textSize = 12f
            setTextColor(color)
            setPadding(dp(12), dp(4), dp(4), dp(4))
        })
        row.setOnClickListener { showRowActions(b, st) }
        return row
    }

    /**
     * The when covers every State value, so each state maps to exactly one label and colour.
     */
    private fun badgeFor(st: CatchupBookmarkStore.State): Pair<String, Int> = when (st) {
        CatchupBookmarkStore.State.PENDING -> "Scheduled" to 0xFF4DD0E1.toInt()
        CatchupBookmarkStore.State.LIVE -> "● Live now" to 0xFFFF6B6B.toInt()
        CatchupBookmarkStore.State.AVAILABLE -> "Available" to 0xFF7CD992.toInt()
        CatchupBookmarkStore.State.EXPIRING -> "Expiring soon" to 0xFFFFD55A.toInt()
        CatchupBookmarkStore.State.SAVED -> "Saved to TV" to 0xFFFFD55A.toInt()
        CatchupBookmarkStore.State.EXPIRED -> "Expired" to 0x88FFFFFF.toInt()
    }

    /** Action chooser for a row: Play / Save to TV / Remove. */
    private fun showRowActions(b: CatchupBookmarkStore.Bookmark,
                               st: CatchupBookmarkStore.State) {
        val labels = mutableListOf<CharSequence>()
        val actions = mutableListOf<() -> Unit>()
        // Appends the label and its action together, which keeps chooser index i aligned with
        // actions[i].
        fun add(l: String, a: () -> Unit) { labels.add(l); actions.add(a) }
        // Play and Save to TV are offered only when the show is neither PENDING nor EXPIRED.
        // Remove is always offered, so the chooser is never empty.
        if (st != CatchupBookmarkStore.State.PENDING &&
            st != CatchupBookmarkStore.State.EXPIRED) {
            add("▶   Play") { playViaCatchup(b) }
        }
        if (st != CatchupBookmarkStore.State.PENDING &&
            st != CatchupBookmarkStore.State.EXPIRED) {
            add("💾   Save to TV (keep forever)") { saveToDisk(b) }
        }
        add("✕   Remove") {
            store.remove(this, b.id)
            com.obrivio.tv.ui.HudsonBrand.toast(this, "Removed from Saved")
            rebuild()
        }
        // The chooser returns the picked index, and that index runs the action added at the same
        // position.
        com.obrivio.tv.ui.HudsonBrand.chooser(
            this, b.programTitle.ifBlank { "Programme" }, labels
        ) { actions[it]() }
    }

    private fun playViaCatchup(b: CatchupBookmarkStore.Bookmark) {
        val i = android.content.Intent(this,
            com.obrivio.tv.ui.tvbox.TvBoxHomeActivity::class.java).apply {
            // These flags bring an existing TvBoxHomeActivity to the front instead of stacking a
            // new one. The extras carry the stream id and the programme's start and end times.
            addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or
                android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            putExtra("catchup_stream_id", b.streamId)
            putExtra("catchup_start_ms", b.startMs)
            putExtra("catchup_end_ms", b.endMs)
        }
        startActivity(i)
        // Closes the Saved screen so that Back from playback does not return here.
        finish()
    }

    private fun saveToDisk(b: CatchupBookmarkStore.Bookmark) {
        // A null URL means the base URL or username is missing, so the recording is not started
        // and only a toast is shown.
        val url = buildCatchupUrl(b.streamId, b.startMs)
        if (url == null) {
            com.obrivio.tv.ui.HudsonBrand.toast(this, "Couldn't build the stream URL — open the show first.")
            return
        }
        // Duration is at least one minute, so a bookmark whose end is at or before its start still
        // records for 60000 ms.
        val durMs = (b.endMs - b.startMs).coerceAtLeast(60_000L)
        val meta = com.obrivio.tv.ui.DVR.DvrMeta(
            channel = b.channelName, title = b.programTitle,
            startMs = b.startMs, endMs = b.endMs
        ).toJson()
        com.obrivio.tv.ui.DVR.DvrRecorder.start(
            this, url, b.programTitle.ifBlank { b.channelName }, durMs, meta
        )
        com.obrivio.tv.ui.HudsonBrand.toast(this,
            "Saving “${b.programTitle.ifBlank { b.channelName }}” to your TV…", true)
    }

    private fun buildCatchupUrl(streamId: String, startMs: Long): String? {
        val prefs = AppPreferences.get(this)
        // Trailing slashes are removed so that joining "/live/" never produces a double slash.
        val base = prefs.baseUrl.trim().trimEnd('/')
        val u = prefs.username.trim()
        val p = prefs.password.trim()
        if (base.isBlank() || u.isBlank()) return null
        var url = "$base/live/$u/$p/$streamId.m3u8"
        // Both parameters are in whole seconds, so a startMs of 5000999 gives utc=5000. lutc is
        // the current time, read when the URL is built.
        url += "?utc=${startMs / 1000L}&lutc=${System.currentTimeMillis() / 1000L}"
        return url
    }
}
