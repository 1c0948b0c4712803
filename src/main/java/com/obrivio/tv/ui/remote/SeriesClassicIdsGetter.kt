/*
 * Wraps AppPreferences.seriesClassicIds as a function that reads the property on each call.
 */
package com.obrivio.tv.ui.remote

import com.obrivio.tv.data.AppPreferences

internal class SeriesClassicIdsGetter(
    private val receiver: AppPreferences,
) : () -> List<String> {
    override fun invoke() = receiver.seriesClassicIds
}
