/*
 * Returns the devices RemoteScheduleSync lists as others, or an empty list if that call throws.
 */
package com.obrivio.tv.ui.manualepg

internal fun ScheduleSearchActivity.presetOthers(): List<com.obrivio.tv.ui.DVR.RemoteScheduleSync.Device> =
    runCatching { com.obrivio.tv.ui.DVR.RemoteScheduleSync.others(this) }.getOrElse { emptyList() }
