package com.obrivio.tv.data

import android.util.Log

/**
 * runCatching that does not swallow failures: the exception is logged as a
 * warning under [tag] and returned in the Result so callers can still branch.
 */
inline fun <T> runCatchingLogged(tag: String, block: () -> T): Result<T> =
    runCatching(block).onFailure { e ->
        Log.w(tag, "Non-fatal: ${e.message}", e)
    }
