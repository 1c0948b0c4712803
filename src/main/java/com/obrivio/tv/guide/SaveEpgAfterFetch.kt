package com.obrivio.tv.guide

import android.content.Context

/** Save EPG to disk after full fetch completes. */
private fun saveEpgAfterFetch(context: Context) {
    // A final save, after the last batch, of the completed fetch.
    TvGuideEpgManager.saveToDisk(context)
}
