package com.obrivio.tv.ui

import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the Xtream credentials on the IO dispatcher. A thrown exception is turned into a
 * failed [Result] like any failure the client reports itself.
 */
internal suspend fun validateXtreamCredentials(url: String, u: String, p: String): Result<String> =
    withContext(Dispatchers.IO) {
        // runCatching wraps the client's own Result, so getOrElse unwraps it and turns a thrown
        // exception into the same failure.
        runCatching { XtreamClient(url, u, p).validateCredentials() }
            .getOrElse { Result.failure(it) }
    }
