/*
 * Posts a JSON report of a catalog version's detected audio language, fire-and-forget. submit
 * checks its inputs and builds the body on the caller's thread, then sends it on a shared IO scope
 * through a lazily built OkHttp client, and results only reach the log.
 */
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
 * Best-effort, fail-silent reporter of the actual audio language detected for a catalog
 * version. Failures are only logged.
 */
object VersionReportSubmitter {
    private const val TAG = "VersionReport"
    private const val URL =
        "https://report-proxy.example/admin/versionreport/submit"

    /**
     * Built on the first send, with connect, write and read each capped at 8 seconds.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /**
     * SupervisorJob keeps one failed send from cancelling the scope, so later reports still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun submit(catalogId: String, title: String, mode: String, actualLanguage: String) {
        // Report token; while it is empty nothing is sent.
        val token = runCatching { "" }.getOrNull().orEmpty()
        val id = catalogId.trim()
        // Returns before any work unless both the token and the trimmed id are non-blank.
        if (token.isBlank() || id.isBlank()) return
        // Truncation (title 200, language 40, model 80 characters) bounds the body size.
        val body = JSONObject()
            .put("type", "version_language")
            .put("catalogId", id)
            .put("mode", mode)
            .put("title", title.take(200))
            .put("actualLanguage", actualLanguage.take(40))
            .put("device", Build.MODEL.orEmpty().take(80))
            .toString()
        scope.launch {
            try {
                val req = Request.Builder()
                    .url(URL)
                    .header("x-fixmatch-token", token)
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build()
                // use closes the response, and any HTTP status, error codes included, is only
                // logged.
                http.newCall(req).execute().use { resp ->
                    Log.i(TAG, "version report queued $id=$actualLanguage HTTP ${resp.code}")
                }
            } catch (t: Throwable) {
                Log.w(TAG, "version report submit failed", t)
            }
        }
    }
}
