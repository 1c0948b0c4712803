package com.obrivio.tv.data

import android.os.Build
import android.util.Log

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Wrong-match recovery: POSTs corrections to the fix-match submit endpoint.
 *   • [submit]      → a TMDB id for a catalog item
 *   • [submitTitle] → a title override for a catalog item
 *
 * Auth: header `x-fixmatch-token`. Fire-and-forget on an object-wide scope;
 * failures are only logged.
 */
object FixMatchSubmitter {
    private const val TAG = "FixMatchSubmit"
    private const val URL = "https://manifest-proxy.example/admin/fixmatch/submit"

    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /**
     * SupervisorJob keeps one failed post from cancelling the scope for later submissions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Send a wrong-match correction. No-op on a blank token or bad input. */
    fun submit(catalogId: String, tmdbId: Int, series: Boolean, title: String?) {
        // Shared device token; empty in this build, which makes every submission a no-op.
        val token = runCatching { "" }.getOrNull() ?: ""
        val id = catalogId.trim()
        // A positive tmdbId is required, matching the store, which ignores ids of 0 or less.
        if (token.isBlank() || id.isBlank() || tmdbId <= 0) return

        // The title is capped at 200 characters and the device model at 80. A null title is sent
        // as an empty string.
        val body = JSONObject()
            .put("catalogId", id)
            .put("tmdbId", tmdbId)
            .put("mode", if (series) "series" else "movies")
            .put("title", title.orEmpty().take(200))
            .put("device", Build.MODEL.orEmpty().take(80))
            .put("type", "tmdb_match")
        post(token, body, "fixmatch queued $id→$tmdbId (${if (series) "series" else "movies"})")
    }

    /** Send a title override for a catalog item. No-op on a blank token or bad input. */
    fun submitTitle(catalogId: String, series: Boolean, title: String) {
        // Shared device token; empty in this build, which makes every submission a no-op.
        val token = runCatching { "" }.getOrNull() ?: ""
        val id = catalogId.trim()
        val t = title.trim()
        // The title is trimmed before the blank check, so a whitespace-only title is rejected.
        if (token.isBlank() || id.isBlank() || t.isBlank()) return
        val body = JSONObject()
            .put("catalogId", id)
            .put("mode", if (series) "series" else "movies")
            .put("title", t.take(200))
            .put("type", "title_override")
            .put("device", Build.MODEL.orEmpty().take(80))
        post(token, body, "title override queued $id→\"$t\" (${if (series) "series" else "movies"})")
    }

    /** Posts the body in the background and logs the response code. */
    private fun post(token: String, body: JSONObject, okMsg: String) {
        // The body is serialized on the caller's thread before the coroutine launches.
        val json = body.toString()
        scope.launch {
            runCatching {
                val req = Request.Builder()
                    .url(URL)
                    .header("x-fixmatch-token", token)
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .build()
                // Any HTTP status, including an error code, is only logged. Only exceptions reach
                // onFailure. The response is closed by use.
                http.newCall(req).execute().use { r ->
                    Log.i(TAG, "$okMsg HTTP ${r.code}")
                }
            }.onFailure { Log.w(TAG, "fixmatch submit failed", it) }
        }
    }
}
