package com.obrivio.tv.watchparty.transport

import android.util.Log

import com.obrivio.tv.watchparty.FirebaseAnonymousAuth
import com.obrivio.tv.watchparty.WatchPartyConfig

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * REST + SSE client for Firebase Realtime Database.
 * No Firebase SDK required — plain OkHttp calls to the _REST API_.
 *
 * Features:
 * - get/patch/put/delete  (REST CRUD with anonymous ID Token auth)
 * - patchAsync             (fire-and-forget, no caller coroutine needed)
 * - streamBlocking         (SSE real-time listener, blocks until disconnect)
 * - getConditional         (ETag-based conditional GET — returns NotModified when unchanged)
 *
 * Auth strategy: sends an anonymous Firebase ID Token for `rooms` paths.
 * Falls back to the legacy DB secret if the ID Token request fails.
 */
class FirebaseRtdbTransport(private val dbUrl: String) {

    companion object {
        private const val TAG = "FirebaseRtdb"
    }

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    private val restClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    private val sseClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // infinite for SSE streams
        .build()

    data class SseEvent(val type: String, val path: String, val data: JSONObject?)

    // ── REST helpers ──────────────────────────────────────────────────────────

    suspend fun get(path: String): JSONObject? = withContext(Dispatchers.IO) {
        // Try anonymous ID Token first; fall back to legacy secret if rejected (non-room paths only).
        try {
            val req = Request.Builder().url(authUrl(path)).get().build()
            val result = restClient.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: return@withContext null
                if (body == "null") return@withContext null
                JSONObject(body).takeUnless { it.has("error") }
            }
            if (result != null || isAnonAccessiblePath(path)) return@withContext result
            // Error response → retry with legacy secret.
            Log.w(TAG, "GET $path: anonymous token denied, retrying with legacy secret")
            val legacyReq = Request.Builder().url(legacyUrl(path)).get().build()
            restClient.newCall(legacyReq).execute().use { resp ->
                val body = resp.body?.string() ?: return@withContext null
                if (body == "null") null else JSONObject(body).takeUnless { it.has("error") }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "GET $path failed: ${t.message}"); null
        }
    }

    /**
     * Conditional GET: sends `If-None-Match: <etag>` (empty = first fetch; always returns full).
     * RTDB ETags only change when data is mutated — repeated unchanged-state polls resolve
     * with a lightweight 304 response.
     */
    sealed class Snapshot {
        data class Value(val json: JSONObject?, val etag: String?) : Snapshot()
        object NotModified : Snapshot()
    }

    suspend fun getConditional(path: String, etag: String?): Snapshot = withContext(Dispatchers.IO) {
        try {
            fun buildReq(url: String) = Request.Builder().url(url)
                .get()
                // Ask for the ETag so callers can chain conditional calls from the response header.
                .addHeader("X-Firebase-ETag", "true")
            val url = authUrl(path)
            val req = buildReq(url).also {
                if (!etag.isNullOrEmpty()) it.addHeader("If-None-Match", etag)
            }.build()
            val result = restClient.newCall(req).execute().use { resp ->
                when {
                    resp.code == 304  -> Snapshot.NotModified
                    !resp.isSuccessful -> null  // triggers the legacy-secret retry below (non-room paths)
                    else -> {
                        val newEtag = resp.header("ETag")
                        val body = resp.body?.string()
                        val json = if (body != null && body != "null") JSONObject(body) else null
                        if (json != null && json.has("error")) null else Snapshot.Value(json, newEtag)
                    }
                }
            }
            if (result != null || isAnonAccessiblePath(path)) return@withContext result ?: Snapshot.NotModified
            // Anon token rejected → retry with legacy secret (unconditional fetch).
            Log.w(TAG, "conditional GET $path: anonymous token denied, retrying with legacy secret")
            val legacyReq = buildReq(legacyUrl(path)).build()
            restClient.newCall(legacyReq).execute().use { resp ->
                if (!resp.isSuccessful) return@use Snapshot.NotModified
                val newEtag = resp.header("ETag")
                val body = resp.body?.string()
                Snapshot.Value(if (body != null && body != "null") JSONObject(body) else null, newEtag)
            }
        } catch (t: Throwable) {
            // Swallow network errors and report as unchanged.
            Log.w(TAG, "conditional GET $path failed: ${t.message}")
            Snapshot.NotModified
        }
    }

    suspend fun patch(path: String, data: JSONObject): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = data.toString().toRequestBody(jsonMediaType)
            val req = Request.Builder().url(authUrl(path)).patch(body).build()
            restClient.newCall(req).execute().use { resp ->
                if (resp.isSuccessful || isAnonAccessiblePath(path)) return@withContext resp.isSuccessful
            }
            // Non-room paths fall back to the legacy secret.
            Log.w(TAG, "PATCH $path: anonymous token denied, retrying with legacy secret")
            val legacyBody = data.toString().toRequestBody(jsonMediaType)
            val legacyReq = Request.Builder().url(legacyUrl(path)).patch(legacyBody).build()
            restClient.newCall(legacyReq).execute().use { it.isSuccessful }
        } catch (t: Throwable) {
            Log.w(TAG, "PATCH $path failed: ${t.message}"); false
        }
    }

    suspend fun put(path: String, data: JSONObject): Boolean = withContext(Dispatchers.IO) {
        try {
            val body = data.toString().toRequestBody(jsonMediaType)
            val req = Request.Builder().url(authUrl(path)).put(body).build()
            restClient.newCall(req).execute().use { resp ->
                if (resp.isSuccessful || isAnonAccessiblePath(path)) return@withContext resp.isSuccessful
            }
            Log.w(TAG, "PUT $path: anonymous token denied, retrying with legacy secret")
            val legacyBody = data.toString().toRequestBody(jsonMediaType)
            val legacyReq = Request.Builder().url(legacyUrl(path)).put(legacyBody).build()
            restClient.newCall(legacyReq).execute().use { it.isSuccessful }
        } catch (t: Throwable) {
            Log.w(TAG, "PUT $path failed: ${t.message}"); false
        }
    }

    suspend fun delete(path: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(authUrl(path)).delete().build()
            restClient.newCall(req).execute().use { resp ->
                if (resp.isSuccessful || isAnonAccessiblePath(path)) return@withContext resp.isSuccessful
            }
            Log.w(TAG, "DELETE $path: anonymous token denied, retrying with legacy secret")
            val legacyReq = Request.Builder().url(legacyUrl(path)).delete().build()
            restClient.newCall(legacyReq).execute().use { it.isSuccessful }
        } catch (t: Throwable) {
            Log.w(TAG, "DELETE $path failed: ${t.message}"); false
        }
    }

    /**
     * Fire-and-forget PATCH using the legacy DB secret.
     *
     * The request is enqueued via OkHttp's async API so the calling thread returns
     * immediately.
     *
     * **Retry policy** (single retry maximum):
     *  - 401 → retry once after 100ms.
     *  - 5xx / network failure → retry once after 500ms.
     *  - anything else → log WARN and drop.
     */
    fun patchAsync(path: String, data: JSONObject) {
        patchAsyncWithRetry(path, data, attemptsRemaining = 1)
    }

    private fun patchAsyncWithRetry(path: String, data: JSONObject, attemptsRemaining: Int) {
        try {
            val url = syncAuthUrl(path)
            val body = data.toString().toRequestBody(jsonMediaType)
            val req = Request.Builder().url(url).patch(body).build()
            restClient.newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w(TAG, "PATCH_FAIL path=$path attempt=${2 - attemptsRemaining} reason=${e.message}")
                    if (attemptsRemaining > 0) {
                        // Network failure → retry after 500ms
                        retryPatchOnIo(path, data, attemptsRemaining - 1, delayMs = 500L)
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    val code = response.code
                    response.close()
                    when {
                        code in 200..299 -> Unit  // happy path
                        code == 401 && attemptsRemaining > 0 -> {
                            Log.w(TAG, "PATCH_FAIL_AUTH path=$path code=$code — refreshing token + retry")
                            retryPatchOnIo(path, data, attemptsRemaining - 1, delayMs = 100L)
                        }
                        code in 500..599 && attemptsRemaining > 0 -> {
                            Log.w(TAG, "PATCH_FAIL_5XX path=$path code=$code — retrying once")
                            retryPatchOnIo(path, data, attemptsRemaining - 1, delayMs = 500L)
                        }
                        else -> {
                            Log.w(TAG, "PATCH_FAIL_PERMANENT path=$path code=$code (no retry)")
                        }
                    }
                }
            })
        } catch (t: Throwable) {
            // Request build failures.
            Log.w(TAG, "PATCH_FAIL_BUILD path=$path reason=${t.message}")
        }
    }

    /**
     * Retries a PATCH on a dedicated daemon thread after [delayMs].
     */
    private fun retryPatchOnIo(path: String, data: JSONObject, attemptsRemaining: Int, delayMs: Long) {
        Thread {
            try {
                if (delayMs > 0L) Thread.sleep(delayMs)
                patchAsyncWithRetry(path, data, attemptsRemaining)
            } catch (_: Throwable) {}
        }.apply {
            isDaemon = true
            name = "wp-patch-retry"
        }.start()
    }

    // ── SSE real-time listener ────────────────────────────────────────────────

    /**
     * Suspends until the SSE stream closes or until the coroutine is cancelled.
     * Calls [onEvent] for every non-empty data line of the stream.
     * Cancel the enclosing coroutine to force-disconnect.
     *
     * Uses a blocking `execute` with an `invokeOnCompletion` cancel hook so
     * coroutine cancellation actively closes the underlying HTTP connection.
     * On a 401 a non-room stream is reopened once with the legacy secret.
     */
    suspend fun streamBlocking(path: String, onEvent: (SseEvent) -> Unit) {
        val status = openStream(authUrl(path), path, onEvent)
        if (status == 401 && !isAnonAccessiblePath(path)) {
            Log.w(TAG, "$path — reconnecting with legacy secret")
            openStream(legacyUrl(path), path, onEvent)
        }
    }

    @OptIn(InternalCoroutinesApi::class)
    private suspend fun openStream(url: String, path: String, onEvent: (SseEvent) -> Unit): Int {
        val req = Request.Builder()
            .url(url)
            .addHeader("Accept", "text/event-stream")
            .addHeader("Cache-Control", "no-cache")
            .build()
        // The stream is consumed via a blocking read loop on the IO dispatcher; the returned
        // value is the HTTP error code, or 0 when the stream opened successfully.
        val call = sseClient.newCall(req)
        return withContext(Dispatchers.IO) {
            var status = 0
            // Install cooperative cancellation: when the coroutine cancels, actively cancel the Call
            // which aborts the underlying socket read.
            val job = coroutineContext[Job]
            val cancelHook = job?.invokeOnCompletion(onCancelling = true) { cause ->
                if (cause is CancellationException) {
                    runCatching { call.cancel() }
                }
            }
            try {
                call.execute().use { resp ->
                    if (!resp.isSuccessful) {
                        status = resp.code
                        Log.w(TAG, "${resp.code} for $path")
                        if (resp.code == 401) FirebaseAnonymousAuth.invalidateToken()
                        return@use
                    }
                    val source = resp.body?.source() ?: return@use
                    var eventType = ""
                    // Blocking read — Kotlin may not check coroutine cancellation here but
                    // cancel-hook above aborts the underlying OkHttp Call on cancellation so
                    // readUtf8Line() throws IOException and we exit.
                    while (true) {
                        val line = source.readUtf8Line() ?: break
                        when {
                            line.startsWith("event:") -> eventType = line.removePrefix("event:").trim()
                            line.startsWith("data:") -> {
                                val raw = line.removePrefix("data:").trim()
                                if (raw == "null" || raw.isBlank()) continue
                                try {
                                    val wrapper = JSONObject(raw)
                                    val eventPath = wrapper.optString("path", "/")
                                    val rawData = wrapper.opt("data")
                                    val data: JSONObject? = when (rawData) {
                                        is JSONObject -> rawData
                                        null, JSONObject.NULL -> null
                                        else -> JSONObject().put("value", rawData)
                                    }
                                    onEvent(SseEvent(eventType, eventPath, data))
                                } catch (e: Throwable) { Log.w(TAG, "SSE parse error: ${e.message}") }
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "SSE stream ended: ${e.message}")
            } finally {
                cancelHook?.dispose()
            }
            status
        }
    }

    // ── URL builders ──────────────────────────────────────────────────────────

    /** Returns URL with the anonymous Firebase ID Token (or the legacy secret for other paths). */
    private suspend fun authUrl(path: String): String {
        val cleanPath = path.trimStart(*charArrayOf())
        val needsLegacy = !isAnonAccessiblePath(cleanPath)
        return if (needsLegacy) {
            // Non-room paths go straight to the legacy secret.
            "$dbUrl/$cleanPath.json?auth=${WatchPartyConfig.DB_LEGACY_SECRET}"
        } else {
            // rooms/* path: use the anonymous auth query parameter.
            val token = FirebaseAnonymousAuth.authParam()
            "$dbUrl/$cleanPath.json$token"
        }
    }

    /** Returns true if the path is in an anonymous-accessible namespace. */
    private fun isAnonAccessiblePath(cleanPath: String): Boolean =
        cleanPath == "rooms" || cleanPath.startsWith("rooms/")

    /** Sync variant — uses legacy DB secret (caller is synchronous). */
    private fun syncAuthUrl(path: String): String {
        val clean = path.trimStart(*charArrayOf())
        return "$dbUrl/$clean.json?auth=${WatchPartyConfig.DB_LEGACY_SECRET}"
    }

    /** Returns URL with the legacy DB secret (retry of a failed non-room request). */
    private fun legacyUrl(path: String): String {
        val clean = path.trimStart(*charArrayOf())
        return "$dbUrl/$clean.json?auth=${WatchPartyConfig.DB_LEGACY_SECRET}"
    }
}
