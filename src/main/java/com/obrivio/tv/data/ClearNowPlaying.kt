/*
 * Asks watchingMerge for the device array using the stored household key, this device's id and
 * staleMs, then PUTs it to the household's watching endpoint.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

// Clears this device's now-playing entry in the household's watching list.
internal suspend fun HouseholdPortal.runClearNowPlaying(myId: String, ctx: Context, staleMs: Long) {
    if (!isConfigured() || myId.isBlank()) return
    val key = prefs(ctx).getString("household_key", null)?.takeIf { it.isNotBlank() } ?: return
    // Cancellation is rethrown so the calling coroutine still stops; any other error only ends in
    // a warning.
    try {
        val arr = watchingMerge(ctx, key, myId, staleMs)
        authed(ctx, "PUT", "/hh/${enc(hid(ctx))}/watching",
            JSONObject().put("devices", arr).toString())
    } catch (e: CancellationException) { throw e
    } catch (e: Throwable) { Log.w("HouseholdPortal", "clearNowPlaying failed: ${e.message}") }
}
