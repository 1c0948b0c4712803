/*
 * Wraps the activity's buildBehavior call so it can run as its own task.
 */
package com.obrivio.tv.ui.premium.vod

internal class LoadPoolBehaviorTask(
    private val activity: TasteActivity
) {
    fun run(): TasteActivity.Behavior = activity.buildBehavior()
}
