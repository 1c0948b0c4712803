/*
 * Persists the guide by delegating to TvGuideEpgManager.saveToDisk with the given context.
 */
package com.obrivio.tv.guide

import android.content.Context

fun saveGuideToDisk(context: Context) {
    TvGuideEpgManager.saveToDisk(context)
}
