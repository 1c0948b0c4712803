/*
 * Wraps the activity's buildSignalGenres call so it can run as its own task.
 */
package com.obrivio.tv.ui.premium.vod

internal class LoadPoolSignalTask(
    private val activity: TasteActivity
) {
    fun run(): TasteActivity.SignalData = activity.buildSignalGenres()
}
