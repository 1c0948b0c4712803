/*
 * Fetches the current EPG entry for a tuned stream and, on the main thread, shows its title and
 * time range in that slot's label; a null result changes nothing.
 */
package com.obrivio.tv.ui.multiview

import android.util.Log
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun tuneSlotEpg(
    slot: Int,
    base: String, user: String, pass: String, streamId: String,
    activity: MultiviewActivity
) {
    val now = MultiviewEpgFetcher.fetch(base, user, pass, streamId)
    withContext(Dispatchers.Main) {
        if (now != null) {
            val txt = if (now.timeRange.isNotEmpty()) "${now.title}  ${now.timeRange}" else now.title
            activity.showNames[slot]?.text = txt
            activity.showNames[slot]?.visibility = View.VISIBLE
            // Logged at error level with a marker prefix.
            Log.e("MultiviewActivity", ">>> EPG slot=${slot}: $txt")
        }
    }
}
