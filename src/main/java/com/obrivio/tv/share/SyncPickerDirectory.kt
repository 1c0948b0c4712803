/*
 * Runs the same self-sync for the picker, discarding any thrown error.
 */
package com.obrivio.tv.share

import android.app.Activity

suspend fun syncPickerDirectory(activity: Activity) {
    try { ShareDirectory.syncSelf(activity) } catch (_: Throwable) {}
}
