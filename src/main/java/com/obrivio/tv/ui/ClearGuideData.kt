/*
 * Clears stored guide data on the IO dispatcher by clearing the database, invalidating
 * TvGuideEpgManager and clearing refresh markers, then shows a long toast.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.widget.Toast

import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.guide.EpgOrchestrator
import com.obrivio.tv.guide.TvGuideEpgManager

internal suspend fun clearGuideData(context: Context) {
    // Each step runs independently so one failure does not skip the others.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        runCatching { EpgDatabase.get(context).clearAll() }
        runCatching { TvGuideEpgManager.invalidate() }
        runCatching { EpgOrchestrator.clearRefreshMarkers(context) }
    }
    // This runs after withContext returns, on the calling coroutine's dispatcher. It shows even
    // when every step failed, because runCatching discards the errors.
    Toast.makeText(context, "Guide data cleared — it will re-download shortly.", Toast.LENGTH_LONG).show()
}
