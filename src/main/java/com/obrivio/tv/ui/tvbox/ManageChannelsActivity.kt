/*
 * Lists every live category of the cached guide with a tick box and its channel count, and
 * pressing a row flips that category's hidden state in AppPreferences. The cache is read on the IO
 * dispatcher inside the activity's lifecycle scope, and the rows are built after that returns. A
 * missing cache, or one with no categories, gives a single hint row instead. Each label is
 * recomputed from the preferences after every press, so the box always mirrors the stored state
 * rather than a local flag.
 */
package com.obrivio.tv.ui.tvbox

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manage Channels (settings rail): every live category of the cached guide with its channel
 * count; OK hides or shows it in the guides (AppPreferences' hidden live categories).
 */
class ManageChannelsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = SettingsList(this, "Manage Channels")
        val prefs = AppPreferences.get(this)
        lifecycleScope.launch {
            val entry = withContext(Dispatchers.IO) { GuideCacheStore(this@ManageChannelsActivity).get() }
            // A null entry and an entry with an empty category list both end here, with one
            // non-focusable text row and no further rows.
            if (entry == null || entry.categories.isEmpty()) {
                list.row("No channels yet — open the guide once to load them.")
                return@launch
            }
            // Channels are counted per category id once, up front. A category with no channels
            // shows 0 through the elvis in label().
            val counts = entry.channels.groupingBy { it.categoryId }.eachCount()
            var first = true
            for (cat in entry.categories) {
                // label() is a local function rather than a fixed string so the click handler can
                // read the hidden set again after the toggle. For example, a hidden category shows
                // ☐, and after OK it is stored as visible and its row shows ☑.
                fun label() = (if (cat.id in prefs.hiddenLiveCategoryIds) "☐  " else "☑  ") +
                    "${cat.name}  (${counts[cat.id] ?: 0})"
                // The handler passes the inverse of the current membership, so one press hides a
                // shown category and the next press shows it again.
                val row = list.row(label()) { v ->
                    prefs.setLiveCategoryHidden(cat.id, cat.id !in prefs.hiddenLiveCategoryIds)
                    v.text = label()
                }
                // Only the first row built requests focus, so the remote starts at the top of the
                // list.
                if (first) { row.requestFocus(); first = false }
            }
        }
    }
}
