/*
 * Builds a recording-storage settings screen in code: a fixed title above a scrolling column of
 * clickable rows, each showing a title and its current value. rebuild() clears the column and
 * recreates every row from the stores. Each row's action writes to a store, either directly or
 * through a dialog, and then calls rebuild() again, so the shown values follow the saved ones.
 * column must be set in onCreate before the first rebuild. The NAS test runs on the IO dispatcher
 * and reports its result in a toast.
 */
package com.obrivio.tv.ui.DVR

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.R
import com.obrivio.tv.catchup.DvrStorageManager
import com.obrivio.tv.data.CloudDvrStore
import com.obrivio.tv.data.EntitlementStore
import com.obrivio.tv.data.NasStore
import com.obrivio.tv.data.RecordDestinationStore
import com.obrivio.tv.ui.HudsonBrand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Where recordings go (this TV, USB, NAS, cloud, or ask each time), the storage cap on this TV, the
 * NAS share and the record-to-cloud switch (needs the Cloud DVR entitlement).
 */
class DvrStorageSettingsActivity : AppCompatActivity() {

    /**
     * Storage cap choices in GB, in ascending order. Clicking the space row steps to the next
     * larger value and wraps around after the last.
     */
    private val caps = longArrayOf(8, 16, 32, 64, 128, 256)
    private lateinit var column: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp to pixels using the screen density and truncates the result; for example, 40
        // at density 2.0 gives 80.
        val dp = { v: Int -> (v * resources.displayMetrics.density).toInt() }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xF0000000.toInt())
            setPadding(dp(40), dp(28), dp(40), dp(24))
        }
        root.addView(TextView(this).apply { text = "Recording storage"; textSize = 22f; setTextColor(Color.WHITE) })
        // Holds only the rows. rebuild() empties and refills it, so it must exist before rebuild()
        // is first called.
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(column) })
        setContentView(root)
        rebuild()
    }

    /**
     * Rows are rebuilt from scratch each time, so their order follows this method, and conditional
     * rows such as the NAS test appear or vanish as state changes.
     */
    private fun rebuild() {
        column.removeAllViews()
        val dest = RecordDestinationStore.effectiveDefault(this)
        val ask = RecordDestinationStore.askEachTime(this)
        // While "ask each time" is on, the stored default destination is not shown at all.
        row("Record to", if (ask) "Ask each time" else RecordDestinationStore.icon(dest) + "  " + RecordDestinationStore.labelWithDetail(this, dest)) { pickDestination() }
        row("Space on this TV", "${DvrStorageManager.fmtBytes(DvrStorageManager.usedBytes(this))} used of ${DvrStorageManager.capGb(this)} GB • " +
            "${DvrStorageManager.fmtBytes(DvrStorageManager.deviceFreeBytes(this))} free") {
            val cur = DvrStorageManager.capGb(this)
            // Picks the first cap above the current one: 32 becomes 64, 256 wraps to 8, and a
            // value not in the list, such as 20, becomes 32.
            DvrStorageManager.setCapGb(this, caps.firstOrNull { it > cur } ?: caps.first())
            rebuild()
        }
        val nas = NasStore.get(this)
        row("Network storage (NAS)", if (nas.isComplete) "smb://${nas.host}/${nas.share}" + (if (nas.enabled) "" else " (off)") else "Not set up") { editNas() }
        // Shown whenever the NAS config is complete, even while NAS is switched off.
        if (nas.isComplete) row("Test the NAS", "Checks that this TV can write to the share") { testNas() }
        // Any exception from the entitlement check counts as not entitled.
        val entitled = runCatching { EntitlementStore.hasCloudDvr(this) }.getOrDefault(false)
        row("Cloud DVR", when {
            !entitled -> "Not active — ask the admin for a storage code"
            CloudDvrStore.get(this).recordToCloud -> "On — recordings are kept in the cloud"
            else -> "Off"
        }) {
            // Without the entitlement, a click only shows a toast and leaves the cloud flag as it
            // is.
            if (!entitled) HudsonBrand.toast(this, "Cloud DVR needs a cloud storage plan")
            else { CloudDvrStore.setRecordToCloud(this, !CloudDvrStore.get(this).recordToCloud); rebuild() }
        }
    }

    private fun pickDestination() {
        val avail = RecordDestinationStore.available(this)
        // "Ask each time" is appended after the destinations, so its index equals avail.size and
        // every smaller index maps straight back into avail.
        val labels = avail.map { RecordDestinationStore.icon(it) + "  " + RecordDestinationStore.labelWithDetail(this, it) } + "Ask each time"
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Guide)
            .setTitle("Record to")
            .setItems(labels.toTypedArray()) { _, i ->
                if (i == avail.size) RecordDestinationStore.setAskEachTime(this, true)
                else { RecordDestinationStore.setAskEachTime(this, false); RecordDestinationStore.setDefault(this, avail[i]) }
                rebuild()
            }.show()
    }

    private fun editNas() {
        val cfg = NasStore.get(this)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Creates an EditText prefilled with the current value, adds it to box in call order, and
        // returns it so its text can be read on Save.
        fun field(hint: String, value: String, password: Boolean = false) = EditText(this).apply {
            this.hint = hint; setText(value); isSingleLine = true
            if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }.also { box.addView(it) }
        val host = field("Host or IP", cfg.host)
        val share = field("Share", cfg.share)
        val sub = field("Folder (optional)", cfg.subPath)
        val user = field("User", cfg.user)
        val pass = field("Password", cfg.pass, true)
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Guide)
            .setTitle("Network storage").setView(box)
            .setPositiveButton("Save") { _, _ ->
                NasStore.save(this, cfg.copy(
                    enabled = host.text.isNotBlank() && share.text.isNotBlank(),
                    host = host.text.toString().trim(), share = share.text.toString().trim(), subPath = sub.text.toString().trim(),
                    user = user.text.toString().trim(), pass = pass.text.toString(),
                ))
                rebuild()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun testNas() {
        lifecycleScope.launch {
            // Any exception is turned into an error string, using its message or else toString().
            // A null result from testConnection counts as success, and a non-null one is shown as
            // the error.
            val err = withContext(Dispatchers.IO) { runCatching { NasUploader.testConnection(this@DvrStorageSettingsActivity) }.getOrElse { it.message ?: it.toString() } }
            HudsonBrand.toast(this@DvrStorageSettingsActivity, err?.let { "NAS: $it" } ?: "NAS works ✓", true)
        }
    }

    private fun row(title: String, sub: String, onClick: () -> Unit) {
        column.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isFocusable = true
            // This padding is in raw pixels, not converted through dp.
            setPadding(0, 14, 0, 14)
            addView(TextView(context).apply { text = title; textSize = 16f; setTextColor(Color.WHITE) })
            addView(TextView(context).apply { text = sub; textSize = 12f; setTextColor(0x99FFFFFF.toInt()) })
            setOnClickListener { onClick() }
        })
    }
}
