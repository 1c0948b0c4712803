/*
 * Returns the activity's preset items; any failure from presetItems propagates to the caller.
 */
package com.obrivio.tv.ui.manualepg

/** The preset items. */
internal suspend fun loadPresetItems(activity: ScheduleSearchActivity): List<ScheduleSearchActivity.Item> {
    return activity.presetItems()
}
