/*
 * Picks a desk channel, stores it on the state, then reads the desk EPG. It shows a toast and
 * stops when no channel is found or no teams are active.
 */
package com.obrivio.tv.ui.manualepg

import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.obrivio.tv.R
import com.obrivio.tv.data.LiveChannelSnapshot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun SportsActivity.resolveDeskAndShow() {
    lifecycleScope.launch {
        // Without state, the coroutine ends without any message.
        val st = state ?: return@launch
        val ch = withContext(Dispatchers.IO) {
            // A failure while loading the snapshot is ignored. pickDeskChannel still runs, and a
            // null result leads to the no-channel toast.
            runCatching { LiveChannelSnapshot.ensureLoaded(applicationContext) }
            pickDeskChannel()
        } ?: run { Toast.makeText(this@resolveDeskAndShow, R.string.ms_desk_epg_no_channel, Toast.LENGTH_SHORT).show(); return@launch }
        st.selectDeskChannel(ch)
        if (SportsFeed.active(this@resolveDeskAndShow).isEmpty()) {
            Toast.makeText(this@resolveDeskAndShow, R.string.ms_desk_epg_no_teams, Toast.LENGTH_LONG).show()
            return@launch
        }
        withContext(Dispatchers.Main) { readDeskEpg() }
    }
}
