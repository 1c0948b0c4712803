/*
 * Runs ShareDirectory.syncSelf, catching and discarding anything it throws.
 */
package com.obrivio.tv.share

import android.app.Activity

suspend fun syncHomeDirectory(activity: Activity) {
    try { ShareDirectory.syncSelf(activity) } catch (_: Throwable) {}
}
