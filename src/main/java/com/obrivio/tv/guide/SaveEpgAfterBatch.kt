package com.obrivio.tv.guide

import android.content.Context

/** Save EPG to disk after finishing current batch. */
private fun saveEpgAfterBatch(context: Context) {
    // Runs once per batch, so progress reaches disk before the whole fetch ends.
    TvGuideEpgManager.saveToDisk(context)
}
