/*
 * Exposes AppPreferences.getMovieWatchLaterIds as a no-argument function, calling it on every
 * invoke.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.AppPreferences

private class MovieWatchLaterIdsProvider(private val prefs: AppPreferences) : () -> List<String> {
    override fun invoke(): List<String> = prefs.getMovieWatchLaterIds()
}
