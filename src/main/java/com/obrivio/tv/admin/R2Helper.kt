package com.obrivio.tv.admin

import android.util.Log
import com.obrivio.tv.ui.remote.InternalLogBuffer
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * SigV4-signed REST client for Cloudflare R2.
 * Constructs signed HTTP requests directly with OkHttp.
 */
object R2Helper {
    private const val TAG        = "R2Helper"
    private const val ALGORITHM  = "AWS4-HMAC-SHA256"
    private const val SERVICE    = ""
    private const val EMPTY_HASH  = ""
    private const val JSON_TYPE   = "application/json; charset=utf-8"

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // File transfers: no write or call timeout so a big file can take as long
    // as the network needs.
    private val uploadHttp = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Runs an R2 request DIRECT first (endpoint null). If it fails at the network
     * layer (IOException), runs the same request again against the proxy endpoint.
     * Only direct + proxy are tried; no other routes.
     */
    private inline fun <T> withProxyFallback(logTag: String, block: (endpoint: String?) -> T): T =
        try {
            block(null) // direct
        } catch (e: IOException) {
            InternalLogBuffer.log("", "$logTag direct failed (${e.message}) — retrying via proxy")
            block("https://relay.example")
        }

    // ── PUT ──────────────────────────────────────────────────────────────────

    /**
     * Upload a UTF-8 string body to R2 at the given [key].
     * Tries direct first; on a network failure retries through the proxy,
     * signing the request for the proxy host.
     * Returns true on HTTP 2xx.
     */
    fun putObject(key: String, body: String): Boolean {
        if (!AdminConfig.isEnabled) return false
        return runCatching {
            withProxyFallback("PUT $key") { endpoint ->
                val bodyBytes   = body.toByteArray(Charsets.UTF_8)
                val contentType = JSON_TYPE
                val signed      = buildSignedRequest("PUT", key, bodyBytes, contentType, endpoint)
                val resp = http.newCall(signed).execute()
                val code = resp.code
                val errBody = resp.body?.string() ?: ""
                resp.close()
                Log.d(TAG, "PUT $key → HTTP $code")
                if (code !in 200..299) Log.e(TAG, "PUT error body: $errBody")
                InternalLogBuffer.log("", "PUT $key → HTTP $code")
                code in 200..299
            }
        }.getOrElse { e ->
            Log.e(TAG, "PUT $key threw: ${e.message}", e)
            InternalLogBuffer.log("", "PUT $key failed: ${e.message}")
            false
        }
    }

    // ── GET ──────────────────────────────────────────────────────────────────

    /**
     * Download an object as a UTF-8 string from R2.
     * Tries direct first; on a network failure retries through the proxy.
     * Returns null if the object doesn't exist (404) or any error occurs; with [strict], only a
     * missing object gives null and a failed request throws.
     */
    fun getObject(key: String, strict: Boolean = false): String? {
        if (!AdminConfig.isEnabled) return null
        return runCatching {
            withProxyFallback("GET $key") { endpoint ->
                val signed = buildSignedRequest("GET", key, ByteArray(0), "", endpoint)
                val resp = http.newCall(signed).execute()
                val code = resp.code
                val rawBody = resp.body?.string() ?: ""
                resp.close()
                Log.d(TAG, "GET $key → HTTP $code")
                when {
                    code == 404 -> { InternalLogBuffer.log("", "GET $key"); null }
                    code !in 200..299 -> { Log.e(TAG, "GET error body: $rawBody"); InternalLogBuffer.log("", "GET $key → HTTP $code (error)"); if (strict) error("GET $key → HTTP $code"); null }
                    else -> {
                        val body = dechunkIfPresent(rawBody)
                        InternalLogBuffer.log("", "GET $key → HTTP $code (${body.length} chars)")
                        body
                    }
                }
            }
        }.getOrElse { e ->
            Log.e(TAG, "GET $key threw: ${e.message}", e)
            InternalLogBuffer.log("", "GET $key failed: ${e.message}")
            if (strict) throw e
            null
        }
    }

    /**
     * Strips a leaked chunked-transfer frame (a hex size line of up to 8 chars
     * followed by CRLF) from the start of [raw], keeping only that chunk's data.
     * Returns [raw] unchanged when no such frame is found.
     */
    internal fun dechunkIfPresent(raw: String): String {
        val firstCrlf = raw.indexOf("\r\n")
        if (firstCrlf <= 0 || firstCrlf > 8) return raw
        val sizeToken = raw.substring(0, firstCrlf).substringBefore(';').trim()
        val size = sizeToken.toIntOrNull(16) ?: return raw
        if (size <= 0) return raw
        val start = firstCrlf + 2
        if (start >= raw.length) return raw
        return raw.substring(start, (start + size).coerceAtMost(raw.length))
    }

    /**
     * Stream-download an object to [dest], reporting [onProgress] (0..99) as bytes
     * arrive when the length is known. The body is streamed to disk, not read into
     * a string. Direct first, proxy fallback. Returns true if [dest] ends up non-empty.
     */
    fun downloadObjectToFile(key: String, dest: File, onProgress: ((Int) -> Unit)? = null): Boolean {
        if (!AdminConfig.isEnabled) return false
        fun streamTo(bytes: java.io.InputStream, total: Long) {
            bytes.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(32 * 1024)
                    var read = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        read += n
                        if (onProgress != null && total > 0L) {
                            onProgress(((read * 99L) / total).toInt().coerceIn(0, 99))
                        }
                    }
                }
            }
        }
        return runCatching {
            withProxyFallback("GET $key (file)") { endpoint ->
                val signed = buildSignedRequest("GET", key, ByteArray(0), "", endpoint)
                val call = http.newCall(signed).execute()
                val code = call.code
                if (code !in 200..299) {
                    InternalLogBuffer.log("", "GET $key (file) → HTTP $code")
                    call.close()
                    false
                } else {
                    val total = call.body?.contentLength() ?: -1L
                    call.body?.byteStream()?.let { streamTo(it, total) }
                    call.close()
                    InternalLogBuffer.log("", "GET $key (file) → ${dest.length()} bytes written")
                    dest.exists() && dest.length() > 0
                }
            }
        }.getOrElse { e ->
            Log.e(TAG, "GET $key (file) threw: ${e.message}", e)
            InternalLogBuffer.log("", "GET $key (file) failed: ${e.message}")
            false
        }
    }

    /**
     * Upload a local file with a streaming PUT — direct first, proxy fallback.
     * Uses the [uploadHttp] client (no write or call timeout).
     * Returns true on HTTP 2xx; false for a missing or empty file.
     */
    fun putFileStreaming(key: String, contentType: String, file: File): Boolean {
        if (!AdminConfig.isEnabled) return false
        if (!file.exists() || file.length() == 0L) return false
        return runCatching {
            withProxyFallback("PUT $key (file ${file.length()}") { endpoint ->
                val signed = buildSignedFileRequest("PUT", key, file, contentType, endpoint)
                val resp = uploadHttp.newCall(signed).execute()
                val code = resp.code
                val errBody = if (code !in 200..299) resp.body?.string() ?: "" else ""
                resp.close()
                if (errBody.isNotEmpty()) Log.e(TAG, "PUT $key (file) error: ${errBody.take(300)}")
                InternalLogBuffer.log("", "PUT $key (file ${file.length()}b) → HTTP $code")
                code in 200..299
            }
        }.getOrElse { e ->
            Log.e(TAG, "PUT $key (file) threw: ${e.message}", e)
            InternalLogBuffer.log("", "PUT $key (file) failed: ${e.message}")
            false
        }
    }

    /**
     * Build a presigned GET URL so a player can stream an R2 object directly.
     * Uses SigV4 query-string auth (no Authorization header), valid for
     * [ttlSeconds]. Returns null on error.
     */
    fun presignedGetUrl(key: String, ttlSeconds: Long = 21600L): String? {
        if (!AdminConfig.isEnabled) return null
        return runCatching {
            val r2 = AdminConfig.R2_ENDPOINT
            val now = java.util.Date()
            val amzDate = isoDateTimeUtc(now)
            val dateStamp = isoDateUtc(now)
            val host = extractHost(r2)
            val canonicalUri = "/${AdminConfig.R2_BUCKET}/" + encodedKey(key)
            val scope = "$dateStamp/auto/s3/aws4_request"

            // Query string: non-signature params, sorted by name, each percent-encoded.
            val nonSig = listOf(
                "X-Amz-Algorithm" to ALGORITHM,
                "X-Amz-Credential" to "${AdminConfig.R2_ACCESS_KEY}/$scope",
                "" to amzDate,
                "X-Amz-Expires" to ttlSeconds.toString(),
                "X-Amz-SignedHeaders" to "host"
            )
            val canonicalQuery = nonSig.sortedBy { it.first }
                .joinToString("&") { "${pctEnc(it.first)}=${pctEnc(it.second)}" }

            // Canonical request with an unsigned payload.
            val canonicalHeaders = "host:$host\n"
            val canonicalRequest = "GET\n$canonicalUri\n$canonicalQuery\n$canonicalHeaders\nhost\nUNSIGNED-PAYLOAD"
            val stringToSign = "$ALGORITHM\n$amzDate\n$scope\n${sha256Hex(canonicalRequest.toByteArray(Charsets.UTF_8))}"
            val signingKey = deriveSigningKey(AdminConfig.R2_SECRET_KEY, dateStamp, "auto")
            val signature = hmacSha256Hex(signingKey, stringToSign)

            "${r2.trimEnd(*charArrayOf())}$canonicalUri?$canonicalQuery&X-Amz-Signature=$signature"
        }.getOrElse { e ->
            Log.e(TAG, "presign $key threw: ${e.message}", e)
            null
        }
    }

    /**
     * Percent-encodes [s] with URLEncoder, turning '+' into %20.
     */
    private fun pctEnc(s: String): String =
        java.net.URLEncoder.encode(s, "UTF-8")
            .replace("+", "%20").replace("*", "").replaceIfNamed("", "~")

    /**
     * [key] as SigV4's canonical URI has it: each path segment percent-encoded, the slashes kept.
     * Requests are sent to this same path, so the path sent is the path signed.
     */
    private fun encodedKey(key: String): String =
        key.trimStart(*charArrayOf()).split('/').joinToString("/") { pctEnc(it) }

    // A blank header name makes OkHttp throw, and a blank search string matches between every
    // character; both are skipped.
    private fun Request.Builder.headerIfNamed(name: String, value: String): Request.Builder =
        if (name.isEmpty()) this else header(name, value)

    private fun String.replaceIfNamed(old: String, new: String): String =
        if (old.isEmpty()) this else replace(old, new)

    /**
     * Builds a header-signed GET for [key] and returns its URL plus all of the
     * request's signed headers, for handing to a player. Null when disabled or
     * on error.
     */
    fun signedGetForPlayer(key: String): Pair<String, Map<String, String>>? {
        if (!AdminConfig.isEnabled) return null
        return runCatching {
            val signed = buildSignedRequest("GET", key, ByteArray(0), "")
            val url = signed.url.toString()
            val headers = linkedMapOf<String, String>()
            for (i in 0 until signed.headers.size) {
                headers[signed.headers.name(i)] = signed.headers.value(i)
            }
            url to headers
        }.getOrNull()
    }

    // ── Multipart upload (S3 MPU) ────────────────────────────────────────────

    /**
     * Start a multipart upload. Returns the uploadId, or null on error.
     * Flow: createMultipart → uploadPart(×N) → completeMultipart
     */
    fun createMultipart(key: String, contentType: String): String? {
        if (!AdminConfig.isEnabled) return null
        return runCatching {
            withProxyFallback("MPU create $key") { endpoint ->
                val signed = buildSignedQueryRequest("POST", key, "uploads=", ByteArray(0), contentType, unsignedPayload = true, endpointOverride = endpoint)
                val resp = uploadHttp.newCall(signed).execute()
                val code = resp.code
                val body = resp.body?.string() ?: ""
                resp.close()
                if (code !in 200..299) { Log.e(TAG, "MPU create $key$code $body"); return@withProxyFallback null }
                JSONObject(body).optString("uploadId").takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }

    /** Upload one part (1-based partNumber). Returns the part ETag or null. */
    fun uploadPart(key: String, uploadId: String, partNumber: Int, body: ByteArray): String? {
        if (!AdminConfig.isEnabled) return null
        return runCatching {
            withProxyFallback("$partNumber $key") { endpoint ->
                val qs = "partNumber=$partNumber&uploadId=${pctEnc(uploadId)}"
                val signed = buildSignedQueryRequest("PUT", key, qs, body, "application/octet-stream", unsignedPayload = true, endpointOverride = endpoint)
                val resp = uploadHttp.newCall(signed).execute()
                val code = resp.code
                val respBody = resp.body?.string() ?: ""
                resp.close()
                if (code !in 200..299) { Log.e(TAG, "$partNumber$code $respBody"); return@withProxyFallback null }
                JSONObject(respBody).optString("etag").takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }

    /** Complete a multipart upload with the ordered part list. */
    fun completeMultipart(key: String, uploadId: String, parts: List<Pair<Int, String>>): Boolean {
        if (!AdminConfig.isEnabled || parts.isEmpty()) return false
        return runCatching {
            withProxyFallback("MPU complete $key") { endpoint ->
                val partsJson = JSONArray().apply {
                    parts.sortedBy { it.first }.forEach { (n, e) -> put(JSONObject().apply { put("partNumber", n); put("etag", e) }) }
                }
                val body = JSONObject().put("parts", partsJson).toString()
                val signed = buildSignedQueryRequest("POST", key, "uploadId=${pctEnc(uploadId)}", body.toByteArray(Charsets.UTF_8), JSON_TYPE, unsignedPayload = false, endpointOverride = endpoint)
                val resp = uploadHttp.newCall(signed).execute()
                val code = resp.code
                resp.close()
                InternalLogBuffer.log("", "MPU complete $key (${parts.size} parts) → HTTP $code")
                code in 200..299
            }
        }.getOrElse { e -> Log.e(TAG, "MPU complete $key threw: ${e.message}", e); false }
    }

    /** Abort a multipart upload (cleanup on failure). */
    fun abortMultipart(key: String, uploadId: String): Boolean {
        if (!AdminConfig.isEnabled) return false
        return runCatching {
            withProxyFallback("MPU abort $key") { endpoint ->
                val signed = buildSignedQueryRequest("DELETE", key, "uploadId=${pctEnc(uploadId)}", ByteArray(0), "", unsignedPayload = false, endpointOverride = endpoint)
                val resp = http.newCall(signed).execute()
                val code = resp.code
                resp.close()
                code in 200..299 || code == 204
            }
        }.getOrDefault(false)
    }

    /**
     * Server-side copy of [srcKey] to [dstKey]. Always goes via the proxy:
     * `copyFrom` carries the source key, and [dstKey] is this request's key.
     * Returns the copied object's byte size, or null.
     */
    fun copyObject(srcKey: String, dstKey: String): Long? {
        if (!AdminConfig.isEnabled) return null
        return runCatching {
            val endpoint = "https://relay.example"
            val qs = "copyFrom=${pctEnc(srcKey)}"
            val signed = buildSignedQueryRequest("POST", dstKey, qs, ByteArray(0), "", unsignedPayload = false, endpointOverride = endpoint)
            // A server-side copy can take a while: give it a generous read timeout.
            val client = uploadHttp.newBuilder().readTimeout(300, TimeUnit.SECONDS).build()
            val resp = client.newCall(signed).execute()
            val code = resp.code
            val body = resp.body?.string() ?: ""
            resp.close()
            if (code !in 200..299) { Log.e(TAG, "COPY $srcKey$dstKey → HTTP $code $body"); return@runCatching null }
            InternalLogBuffer.log("", "COPY → $dstKey")
            JSONObject(body).optLong("sizeBytes", -1L).takeIf { it >= 0 }
        }.getOrNull()
    }

    // ── DELETE ───────────────────────────────────────────────────────────────

    /**
     * Delete an object from R2 at the given [key].
     * Tries direct first; on a network failure retries through the proxy.
     * Returns true on HTTP 2xx or 404.
     */
    fun deleteObject(key: String): Boolean {
        if (!AdminConfig.isEnabled) return false
        return runCatching {
            withProxyFallback("DELETE $key") { endpoint ->
                val signed = buildSignedRequest("DELETE", key, ByteArray(0), "", endpoint)
                val resp = http.newCall(signed).execute()
                val code = resp.code
                val errBody = if (code in 200..299 || code == 404) "" else (resp.body?.string() ?: "")
                resp.close()
                Log.d(TAG, "DELETE $key → HTTP $code")
                if (errBody.isNotEmpty()) Log.e(TAG, "DELETE error body: $errBody")
                InternalLogBuffer.log("", "DELETE $key → HTTP $code")
                code in 200..299 || code == 404
            }
        }.getOrElse { e ->
            Log.e(TAG, "DELETE $key threw: ${e.message}", e)
            InternalLogBuffer.log("", "DELETE $key failed: ${e.message}")
            false
        }
    }

    // ── LIST ─────────────────────────────────────────────────────────────────

    data class R2Object(val key: String, val sizeBytes: Long, val lastModifiedIso: String)

    /**
     * List R2 objects under the given [prefix].
     * Returns a list of [R2Object] or null on error.
     */
    fun listObjects(prefix: String): List<R2Object>? {
        if (!AdminConfig.isEnabled) return null

        // 1. Try the prefix's index.json first.
        listObjectsViaIndex(prefix)?.let { return it }

        // 2. Fall back to S3 ListObjectsV2 (direct first, then proxy via withProxyFallback).
        return runCatching {
            withProxyFallback("LIST $prefix") { endpoint ->
                val signed = buildSignedListRequest(prefix, endpoint)
                val resp = http.newCall(signed).execute()
                val code = resp.code
                val xml = resp.body?.string() ?: ""
                resp.close()
                Log.d(TAG, "LIST prefix=$prefix → HTTP $code (${xml.length} chars)")
                InternalLogBuffer.log("", "LIST $prefix → HTTP $code")
                if (code !in 200..299) { Log.e(TAG, "LIST error body: ${xml.take(500)}"); return@withProxyFallback null }
                parseListObjectsXml(xml)
            }
        }.getOrElse { e ->
            Log.e(TAG, "LIST $prefix threw: ${e.message}", e)
            InternalLogBuffer.log("", "LIST $prefix failed: ${e.message}")
            null
        }
    }

    /**
     * Reads `{prefix}/index.json` ({"objects":[{key,sizeBytes,lastModifiedIso}]}).
     * Returns null when the index is missing or can't be parsed, so listObjects
     * falls through to the S3 list call.
     */
    private fun listObjectsViaIndex(prefix: String): List<R2Object>? {
        val indexKey = if (prefix.endsWith("/")) "${prefix}index.json" else "$prefix/index.json"
        val json = getObject(indexKey) ?: return null
        return runCatching {
            val root = JSONObject(json)
            val arr = root.optJSONArray("objects") ?: return@runCatching emptyList()
            val list = mutableListOf<R2Object>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val key = o.optString("key").ifBlank { "" }
                if (key.isBlank()) continue
                list.add(R2Object(key, o.optLong("sizeBytes", 0L), o.optString("lastModifiedIso", "")))
            }
            InternalLogBuffer.log("", "LIST_INDEX $indexKey${list.size} objects")
            list
        }.getOrElse { e ->
            Log.w(TAG, "LIST_INDEX $indexKey parse failed: ${e.message}")
            InternalLogBuffer.log("", "LIST_INDEX $indexKey parse error: ${e.message}")
            null
        }
    }

    private fun parseListObjectsXml(xml: String): List<R2Object> {
        val regex = Regex("<Contents>(.*?)</Contents>", RegexOption.DOT_MATCHES_ALL)
        val keyEx  = Regex("<Key>(.*?)</Key>")
        val sizeEx = Regex("<Size>(\\d+)</Size>")
        val dateEx = Regex("<LastModified>(.*?)</LastModified>")
        return regex.findAll(xml).mapNotNull { m ->
            val block = m.groupValues[1]
            val key  = keyEx.find(block)?.groupValues?.get(1) ?: return@mapNotNull null
            val size = sizeEx.find(block)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            val date = dateEx.find(block)?.groupValues?.get(1) ?: ""
            R2Object(key, size, date)
        }.toList()
    }

    // ── Internal signed request builders ─────────────────────────────────────

    // Signed ListObjectsV2 GET for [prefix].
    private fun buildSignedListRequest(prefix: String, endpointOverride: String? = null): Request {
        val r2Endpoint = endpointOverride ?: AdminConfig.R2_ENDPOINT
        val now      = java.util.Date()
        val amzDate  = isoDateTimeUtc(now)
        val dateStamp = isoDateUtc(now)
        val host     = extractHost(r2Endpoint)
        val canonicalUri = "/${AdminConfig.R2_BUCKET}/"
        val canonicalQueryString = listOf("list-type" to "2", "prefix" to prefix, "max-keys" to "1000")
            .sortedBy { it.first }
            .joinToString("&") { "${pctEnc(it.first)}=${pctEnc(it.second)}" }

        val headerMap = sortedMapOf(
            "host"                 to host,
            "x-amz-content-sha256" to EMPTY_HASH,
            ""                     to amzDate
        )
        val signedHeadersList = headerMap.keys.joinToString(";")
        val canonicalHeaders  = headerMap.entries.joinToString("") { (k, v) -> "$k:${v.trim()}\n" }
        val canonicalRequest  = "GET\n${canonicalUri}\n${canonicalQueryString}\n${canonicalHeaders}\n${signedHeadersList}"
        val scope             = "$dateStamp/auto/s3/aws4_request"
        val stringToSign      = "$ALGORITHM\n$amzDate\n$scope\n${sha256Hex(canonicalRequest.toByteArray(Charsets.UTF_8))}"
        val signingKey        = deriveSigningKey(AdminConfig.R2_SECRET_KEY, dateStamp, "auto")
        val signature         = hmacSha256Hex(signingKey, stringToSign)
        val auth              = "$ALGORITHM Credential=${AdminConfig.R2_ACCESS_KEY}/$scope, SignedHeaders=$signedHeadersList, Signature=$signature"
        val url               = "${r2Endpoint.trimEnd(*charArrayOf())}/${AdminConfig.R2_BUCKET}/?$canonicalQueryString"

        return Request.Builder()
            .url(url)
            .headerIfNamed("", amzDate)
            .header("x-amz-content-sha256", EMPTY_HASH)
            .header("Authorization", auth)
            .get()
            .build()
    }

    private fun buildSignedRequest(
        method: String,
        key: String,
        bodyBytes: ByteArray,
        contentType: String,
        endpointOverride: String? = null
    ): Request {
        val r2Endpoint = endpointOverride ?: AdminConfig.R2_ENDPOINT
        val now       = java.util.Date()
        val amzDate   = isoDateTimeUtc(now)
        val dateStamp = isoDateUtc(now)
        val host      = extractHost(r2Endpoint)
        val canonicalUri = "/${AdminConfig.R2_BUCKET}/${encodedKey(key)}"

        // Payload hash: a fixed value for an empty body, otherwise SHA-256 of the body.
        val payloadHash = if (bodyBytes.isEmpty()) EMPTY_HASH else sha256Hex(bodyBytes)

        // Canonical request
        val headerMap = sortedMapOf(
            "content-type"        to contentType,
            "host"                to host,
            "x-amz-content-sha256" to payloadHash,
            ""                    to amzDate
        )
        if (contentType.isEmpty()) headerMap.remove("content-type")

        val signedHeadersList = headerMap.keys.joinToString(";")
        val canonicalHeaders  = headerMap.entries.joinToString("") { (k, v) -> "$k:${v.trim()}\n" }
        val canonicalRequest  = "$method\n${canonicalUri}\n\n${canonicalHeaders}\n${signedHeadersList}\n$payloadHash"

        // String to sign
        val scope       = "$dateStamp/auto/s3/aws4_request"
        val stringToSign = "$ALGORITHM\n$amzDate\n$scope\n${sha256Hex(canonicalRequest.toByteArray(Charsets.UTF_8))}"

        // Signing key chain
        val signingKey = deriveSigningKey(AdminConfig.R2_SECRET_KEY, dateStamp, "auto")
        val signature  = hmacSha256Hex(signingKey, stringToSign)

        val auth = "$ALGORITHM Credential=${AdminConfig.R2_ACCESS_KEY}/$scope, SignedHeaders=$signedHeadersList, Signature=$signature"
        val url  = "${r2Endpoint.trimEnd(*charArrayOf())}/${AdminConfig.R2_BUCKET}/${encodedKey(key)}"

        val builder = Request.Builder()
            .url(url)
            .headerIfNamed("", amzDate)
            .header("x-amz-content-sha256", payloadHash)
            .header("Authorization", auth)
        if (contentType.isNotEmpty()) builder.header("Content-Type", contentType)

        when (method) {
            "PUT"    -> builder.put(bodyBytes.toRequestBody(contentType.toMediaType()))
            "DELETE" -> builder.delete()
            else     -> builder.get()
        }
        return builder.build()
    }

    /**
     * Signs a request against `/bucket/key` with a canonical query string
     * (multipart and copy calls). The caller passes the query already sorted
     * and percent-encoded.
     *
     * unsignedPayload=true → x-amz-content-sha256: UNSIGNED-PAYLOAD, so [body] is
     * not hashed. false → SHA-256 of [body] (or the empty-body value).
     *
     * Empty [contentType] omits the header.
     */
    private fun buildSignedQueryRequest(
        method: String,
        key: String,
        canonicalQuery: String,
        body: ByteArray,
        contentType: String,
        unsignedPayload: Boolean,
        endpointOverride: String? = null,
    ): Request {
        val r2Endpoint = endpointOverride ?: AdminConfig.R2_ENDPOINT
        val now       = java.util.Date()
        val amzDate   = isoDateTimeUtc(now)
        val dateStamp = isoDateUtc(now)
        val host      = extractHost(r2Endpoint)
        val canonicalUri = "/${AdminConfig.R2_BUCKET}/${encodedKey(key)}"

        val payloadHash = when {
            unsignedPayload -> "UNSIGNED-PAYLOAD"
            body.isEmpty()  -> EMPTY_HASH
            else            -> sha256Hex(body)
        }

        val headerMap = sortedMapOf(
            "content-type"        to contentType,
            "host"                to host,
            "x-amz-content-sha256" to payloadHash,
            ""                    to amzDate
        )
        if (contentType.isEmpty()) headerMap.remove("content-type")

        val signedHeadersList = headerMap.keys.joinToString(";")
        val canonicalHeaders  = headerMap.entries.joinToString("") { (k, v) -> "$k:${v.trim()}\n" }
        val canonicalRequest  = "$method\n${canonicalUri}\n${canonicalQuery}\n${canonicalHeaders}\n${signedHeadersList}\n$payloadHash"

        val scope        = "$dateStamp/auto/s3/aws4_request"
        val stringToSign = "$ALGORITHM\n$amzDate\n$scope\n${sha256Hex(canonicalRequest.toByteArray(Charsets.UTF_8))}"
        val signingKey   = deriveSigningKey(AdminConfig.R2_SECRET_KEY, dateStamp, "auto")
        val signature    = hmacSha256Hex(signingKey, stringToSign)
        val auth         = "$ALGORITHM Credential=${AdminConfig.R2_ACCESS_KEY}/$scope, SignedHeaders=$signedHeadersList, Signature=$signature"

        val url = "${r2Endpoint.trimEnd(*charArrayOf())}/${AdminConfig.R2_BUCKET}/${encodedKey(key)}?$canonicalQuery"

        val builder = Request.Builder()
            .url(url)
            .headerIfNamed("", amzDate)
            .header("x-amz-content-sha256", payloadHash)
            .header("Authorization", auth)
        if (contentType.isNotEmpty()) builder.header("Content-Type", contentType)
        when (method) {
            "PUT"    -> builder.put(body.toRequestBody((contentType.ifEmpty { "application/octet-stream" }).toMediaType()))
            "POST"   -> builder.post(body.toRequestBody((contentType.ifEmpty { "application/octet-stream" }).toMediaType()))
            "DELETE" -> builder.delete()
            else     -> builder.get()
        }
        return builder.build()
    }

    /**
     * Signed PUT that streams [file] as the body with an UNSIGNED-PAYLOAD hash.
     * A blank [contentType] falls back to application/octet-stream; the
     * content type is both sent and signed.
     */
    private fun buildSignedFileRequest(
        method: String,
        key: String,
        file: File,
        contentType: String,
        endpointOverride: String? = null,
    ): Request {
        val r2Endpoint = endpointOverride ?: AdminConfig.R2_ENDPOINT
        val now       = java.util.Date()
        val amzDate   = isoDateTimeUtc(now)
        val dateStamp = isoDateUtc(now)
        val host      = extractHost(r2Endpoint)
        val canonicalUri = "/${AdminConfig.R2_BUCKET}/${encodedKey(key)}"

        // Streaming-friendly: declare unsigned payload so we never hash the body.
        val payloadHash = "UNSIGNED-PAYLOAD"
        val mediaType = contentType.ifBlank { "application/octet-stream" }

        val headerMap = sortedMapOf(
            "content-type"        to mediaType,
            "host"                to host,
            "x-amz-content-sha256" to payloadHash,
            ""                    to amzDate
        )
        val signedHeaderNames = headerMap.keys.joinToString(";")
        val canonicalHeaders  = headerMap.entries.joinToString("") { (k, v) -> "$k:${v.trim()}\n" }

        val canonicalRequest = "$method\n${canonicalUri}\n\n${canonicalHeaders}\n${signedHeaderNames}\n$payloadHash"
        val scope            = "$dateStamp/auto/s3/aws4_request"
        val stringToSign     = "$ALGORITHM\n$amzDate\n$scope\n${sha256Hex(canonicalRequest.toByteArray(Charsets.UTF_8))}"
        val signingKey       = deriveSigningKey(AdminConfig.R2_SECRET_KEY, dateStamp, "auto")
        val signature        = hmacSha256Hex(signingKey, stringToSign)

        val auth = "$ALGORITHM Credential=${AdminConfig.R2_ACCESS_KEY}/$scope, SignedHeaders=$signedHeaderNames, Signature=$signature"
        val url  = "${r2Endpoint.trimEnd(*charArrayOf())}/${AdminConfig.R2_BUCKET}/${encodedKey(key)}"

        return Request.Builder()
            .url(url)
            .headerIfNamed("", amzDate)
            .header("x-amz-content-sha256", payloadHash)
            .header("Authorization", auth)
            .header("Content-Type", mediaType)
            .put(file.asRequestBody(mediaType.toMediaType()))
            .build()
    }

    // ── Crypto helpers ───────────────────────────────────────────────────────

    private fun deriveSigningKey(secretKey: String, date: String, region: String): ByteArray {
        val kDate    = hmacSha256Bytes(secretKey.toByteArray(Charsets.UTF_8), date)
        val kRegion  = hmacSha256Bytes(kDate, region)
        val kService = hmacSha256Bytes(kRegion, SERVICE)
        val kSigning = hmacSha256Bytes(kService, "aws4_request")
        return kSigning
    }

    private fun hmacSha256Bytes(key: ByteArray, data: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(data.toByteArray(Charsets.UTF_8))
    }

    private fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    private fun hmacSha256Hex(key: ByteArray, data: String): String =
        hmacSha256Bytes(key, data).joinToString("") { "".format(it) }

    private fun extractHost(endpoint: String): String =
        endpoint.removePrefix("https://").removePrefix("http://").trimEnd(*charArrayOf())

    private fun isoDateTimeUtc(date: java.util.Date): String {
        val fmt = SimpleDateFormat("", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")   // explicit UTC — never device timezone
        return fmt.format(date)
    }

    private fun isoDateUtc(date: java.util.Date): String {
        val fmt = SimpleDateFormat("", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")   // explicit UTC — never device timezone
        return fmt.format(date)
    }
}
