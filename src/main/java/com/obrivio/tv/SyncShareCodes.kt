package com.obrivio.tv

import android.content.Context
import com.obrivio.tv.share.ShareDirectory

/** Republishes this home's code roster to the share directory after the share codes change. */
suspend fun syncShareCodes(context: Context) {
    // Any Throwable from the sync is swallowed, so the codes listener carries on.
    try { ShareDirectory.syncSelf(context) } catch (_: Throwable) {}
}
