/*
 * Exposes AppPreferences.getMovieClassicIds as a no-argument function, calling it on every invoke.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.AppPreferences

private class MovieClassicIdsProvider(private val prefs: AppPreferences) : () -> List<String> {
    override fun invoke(): List<String> = prefs.getMovieClassicIds()
}
