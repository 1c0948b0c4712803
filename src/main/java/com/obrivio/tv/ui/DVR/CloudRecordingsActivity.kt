/*
 * Lists this household's cloud recordings and lets the user play, share, delete and redeem them,
 * plus two small wrappers that forward to activity methods. refresh checks the entitlement, loads
 * the recordings and total size on the IO dispatcher, writes the header and calls render. render
 * builds rows from the drill-in state (curShow, curChannel, byChannel). Opening a folder sets that
 * state and re-renders from the list already loaded, without reloading. Back first clears the
 * drill-in state and only then leaves the screen; a long press opens per-recording options or a
 * folder-wide delete.
 */
package com.obrivio.tv.ui.DVR

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.R
import com.obrivio.tv.catchup.DvrStorageManager
import com.obrivio.tv.data.CloudDvrStore
import com.obrivio.tv.data.EntitlementStore
import com.obrivio.tv.ui.DVR.DvrShareCodes.RedeemResult
import com.obrivio.tv.ui.HudsonBrand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Redeems a share code off the main thread (see [redeemCode]). */
class RedeemCodeCall(private val act: CloudRecordingsActivity, private val code: String) {
    /**
     * Invoking the object runs act.redeemCode with the code fixed at construction.
     */
    suspend operator fun invoke(): RedeemResult = act.redeemCode(code)
}

/** Saves an own copy of a redeemed recording and reports it (see [showCopyResult]). */
class CopySharedRecordingCall(private val act: CloudRecordingsActivity, private val redeemed: RedeemResult) {
    /**
     * Invoking the object runs act.showCopyResult with the result fixed at construction.
     */
    suspend operator fun invoke() = act.showCopyResult(redeemed)
}

/**
 * Cloud DVR: this household's cloud recordings by show (or by channel), their total size against the
 * quota, playback, delete, share codes and redeeming a code someone shared. Needs the Cloud DVR
 * entitlement; without it the screen says so and lists nothing.
 */
class CloudRecordingsActivity : AppCompatActivity() {

    sealed class CloudRow {
        /**
         * isChannel decides whether opening the folder sets curChannel or curShow.
         */
        data class Folder(val name: String, val isChannel: Boolean, val members: List<CloudUploader.CloudRec>) : CloudRow()
        data class Item(val rec: CloudUploader.CloudRec) : CloudRow()
    }

    /**
     * In the shown paths at most one of curShow and curChannel is set, since folders appear only
     * when both are null.
     */
    var curShow: String? = null
    var curChannel: String? = null
    private var byChannel = false
    private lateinit var header: TextView
    private lateinit var column: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp to pixels; at density 2.0, dp(40) is 80 px.
        val dp = { v: Int -> (v * resources.displayMetrics.density).toInt() }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xF0000000.toInt())
            setPadding(dp(40), dp(28), dp(40), dp(24))
        }
        root.addView(TextView(this).apply { text = "Cloud recordings"; textSize = 22f; setTextColor(Color.WHITE) })
        header = TextView(this).apply { textSize = 12f; setTextColor(0x99FFFFFF.toInt()); setPadding(0, dp(4), 0, dp(12)) }
        root.addView(header)
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(button("Redeem a share code") { promptCode() })
        // Clears the drill-in state so a show name is never applied as a channel filter after
        // switching modes.
        actions.addView(button("By show / by channel") { byChannel = !byChannel; curShow = null; curChannel = null; refresh() })
        root.addView(actions)
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(column) })
        setContentView(root)
        onBackPressedDispatcher.addCallback(this, back)
        refresh()
    }

    private val back = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // The first Back leaves a folder. With no folder open, the callback disables itself
            // and re-dispatches so the default handling closes the activity.
            if (curShow != null || curChannel != null) { curShow = null; curChannel = null; refresh() }
            else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
        }
    }

    /** Reloads the list from the cloud index. */
    fun refresh() {
        // Checked before any loading; without the entitlement the list is emptied and the IO call
        // is skipped.
        if (!EntitlementStore.hasCloudDvr(this)) {
            header.text = "Cloud DVR isn't active on this TV — ask the admin for a storage code."
            column.removeAllViews()
            return
        }
        lifecycleScope.launch {
            // Any exception from recordingTotals becomes null, which keeps the old list and shows
            // only an error header.
            val loaded = withContext(Dispatchers.IO) { runCatching { recordingTotals() }.getOrNull() }
            if (loaded == null) { header.text = "Couldn't load cloud recordings right now"; return@launch }
            val (recs, total) = loaded
            val quota = EntitlementStore.cloudDvrQuotaGb(this@CloudRecordingsActivity)
            // The plural is dropped only for exactly one recording; the cloud note is appended
            // only when CloudDvrStore reports it is active.
            header.text = "${recs.size} recording${if (recs.size == 1) "" else "s"} • ${DvrStorageManager.fmtBytes(total)} of $quota GB" +
                if (CloudDvrStore.isActive(this@CloudRecordingsActivity)) " • new recordings go to the cloud" else ""
            render(recs)
        }
    }

    private fun render(recs: List<CloudUploader.CloudRec>) {
        column.removeAllViews()
        val show = curShow
        val channel = curChannel
        val rows: List<CloudRow> = when {
            show != null -> recs.filter { it.title == show }.map { CloudRow.Item(it) }
            // Blank channels map to "Other" here exactly as in the grouping below, so an "Other"
            // folder's filter finds its own members.
            channel != null -> recs.filter { it.channel.ifBlank { "Other" } == channel }.map { CloudRow.Item(it) }
            else -> recs.groupBy { if (byChannel) it.channel.ifBlank { "Other" } else it.title }.map { (k, v) ->
                if (v.size == 1 && !byChannel) CloudRow.Item(v[0]) else CloudRow.Folder(k, byChannel, v)
            }
        }
        if (rows.isEmpty()) column.addView(TextView(this).apply { text = "No cloud recordings yet"; setTextColor(0x99FFFFFF.toInt()) })
        for (r in rows) {
            when (r) {
                is CloudRow.Folder -> column.addView(row("📁  ${r.name}", "${r.members.size} recordings", {
                    if (r.isChannel) curChannel = r.name else curShow = r.name
                    render(recs)
                }, {
                    // The folder-wide delete runs in a coroutine only after the confirmation
                    // dialog is accepted.
                    confirm("Delete all ${r.members.size} recordings in “${r.name}”?") { lifecycleScope.launch { confirmDeleteFolder(r, r.members) } }
                }))
                is CloudRow.Item -> column.addView(row("☁  ${r.rec.title}",
                    listOf(r.rec.channel, r.rec.episode, DvrStorageManager.fmtBytes(r.rec.sizeBytes)).filter { it.isNotBlank() }.joinToString("  •  "),
                    { play(r.rec) }, { options(r.rec) }))
            }
        }
    }

    private fun play(rec: CloudUploader.CloudRec) {
        lifecycleScope.launch {
            // Any failure to get a source becomes null and a toast; the first element of the pair
            // is used as the URL.
            val req = withContext(Dispatchers.IO) { runCatching { playbackSource(rec) }.getOrNull() }
            if (req == null) { HudsonBrand.toast(this@CloudRecordingsActivity, "Can't play this recording right now"); return@launch }
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(req.first), "video/*")
            // Throws when no installed app handles the view intent, which is turned into a toast.
            runCatching { startActivity(view) }.onFailure { HudsonBrand.toast(this@CloudRecordingsActivity, "No player for this recording") }
        }
    }

    private fun options(rec: CloudUploader.CloudRec) {
        // Label order must match the when branches below; any index other than 0 and 1 is treated
        // as Delete.
        val labels = arrayOf("Play", "Share code", "Delete")
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Guide)
            .setTitle(rec.title)
            .setItems(labels) { _, i ->
                when (i) {
                    0 -> play(rec)
                    1 -> lifecycleScope.launch {
                        // The code is created on the IO dispatcher; a failure becomes null and
                        // shows the "Couldn't create a code" toast.
                        val code = withContext(Dispatchers.IO) { runCatching { DvrShareCodes.create(this@CloudRecordingsActivity, rec) }.getOrNull() }
                        HudsonBrand.toast(this@CloudRecordingsActivity, code?.let { "Share code: $it" } ?: "Couldn't create a code", true)
                    }
                    else -> confirm("Delete “${rec.title}”?") { lifecycleScope.launch { confirmDelete(rec) } }
                }
            }.show()
    }

    private fun promptCode() {
        val input = EditText(this).apply { isSingleLine = true; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS }
        // The entry is trimmed and a blank entry is ignored, so an empty Redeem does nothing.
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Guide)
            .setTitle("Redeem a share code").setView(input)
            .setPositiveButton("Redeem") { _, _ -> input.text.toString().trim().takeIf { it.isNotBlank() }?.let { redeemSharedCode(it) } }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun confirm(message: String, onYes: () -> Unit) {
        // The positive button always reads "Delete", matching the only callers, which are deletes.
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Guide)
            .setMessage(message)
            .setPositiveButton("Delete") { _, _ -> onYes() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun button(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label; textSize = 14f; setTextColor(0xFFFFD55A.toInt()); isFocusable = true
        setPadding(0, 8, 48, 8)
        setOnClickListener { onClick() }
    }

    /**
     * The long-click listener returns true, consuming the press so no click fires after it.
     */
    private fun row(title: String, sub: String, onClick: () -> Unit, onLong: () -> Unit): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        isFocusable = true
        setPadding(0, 12, 0, 12)
        addView(TextView(context).apply { text = title; textSize = 16f; setTextColor(Color.WHITE) })
        addView(TextView(context).apply { text = sub; textSize = 12f; setTextColor(0x99FFFFFF.toInt()) })
        setOnClickListener { onClick() }
        setOnLongClickListener { onLong(); true }
    }
}
