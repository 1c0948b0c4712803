/*
 * Suspending wrapper that returns the card pool built by the activity's buildPool.
 */
package com.obrivio.tv.ui.premium.vod

internal class LoadPoolCardsTask(
    private val activity: TasteActivity
) {
    suspend fun run(): List<TasteActivity.TasteCard> = activity.buildPool()
}
