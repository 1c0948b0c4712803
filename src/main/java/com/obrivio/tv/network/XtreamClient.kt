/*
 * A client for a player_api.php panel API and its stream URLs. Each API method builds a query URL
 * with the URL-encoded credentials and runs it through executeRequest, which retries network-class
 * failures once against a proxy base, or through executeRequestStreamed, which parses large
 * catalogs token by token. All traffic, including Media3 playback through the data-source
 * factories, uses one lazily built OkHttpClient whose interceptors apply a per-host breaker,
 * per-host connection slots, a default User-Agent, reachability recording and a fail-fast on empty
 * live bodies. The companion also holds shared state: ten-minute catalog caches, per-host warm-up
 * timestamps, the last live playlist URL, and listener hooks that callers install before use.
 */
package com.obrivio.tv.network

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.obrivio.tv.admin.AdminLogCollector
import com.obrivio.tv.admin.SubscriptionCache
import com.obrivio.tv.data.EpgProgram
import com.obrivio.tv.data.ProviderReachability
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.data.SecondaryHealth
import com.obrivio.tv.data.SeriesEpisode
import com.obrivio.tv.data.SeriesEpisodeDetail
import com.obrivio.tv.data.SeriesInfo
import com.obrivio.tv.data.SeriesSeason
import com.obrivio.tv.data.SubscriptionStatus
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.ui.remote.InternalLogBuffer
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Xtream Codes client on a shared OkHttp client, with streamed catalog parsing.
 */
class XtreamClient(
    baseUrl: String,
    private val username: String,
    private val password: String
) {
    /**
     * Process-wide state shared by every XtreamClient instance. The HTTP client, caches, warm-up
     * throttle and listeners live here, so building a new client per call, as validateWithFallback
     * does, reuses the same connection pool and cached catalogs.
     */
    companion object {
        /**
         * User-Agent sent for media requests to secondary provider hosts.
         */
        const val IPTV_PLAYER_USER_AGENT = ""

        /**
         * Browser User-Agent used for every other request.
         */
        const val BROWSER_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

        /**
         * Receives the stream base URL built from `server_info` after a
         * player_api.php login call. Default = null (no-op).
         */
        @Volatile
        var serverInfoListener: ((streamUrl: String) -> Unit)? = null

        /**
         * Application context used to look up secondary provider hosts.
         */
        @Volatile
        var appCtxForUa: Context? = null

        /**
         * Most-recent live playlist URL that came back successful,
         * recorded by the network interceptor below.
         */
        @Volatile
        var lastLivePlaylistUrl: String? = null
            /**
             * Only the network interceptor in sharedHttpClient writes this; readers elsewhere only
             * observe it.
             */
            private set

        /**
         * Application interceptors run in the order they are added: breaker, governor, User-Agent
         * default, then reachability recording. Each one's proceed wraps everything added after
         * it. The two network interceptors run once per request actually sent on a connection, so
         * redirect follow-ups pass through them too.
         */
        val sharedHttpClient: OkHttpClient by lazy {
            // All calls in this client share one client and connection pool.
            OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                // ── CONNECTION BREAKER (top) ──
                // If this host just repeatedly failed to CONNECT, refuse to
                // even attempt a connection for a cooldown window.
                // Successful calls reset the counter.
                .addInterceptor { chain ->
                    val host = chain.request().url.host
                    // Milliseconds left in this host's cooldown. Zero or less means the host may
                    // be tried.
                    val remaining = HostBreaker.blockedForMs(host)
                    if (remaining > 0) {
                        // Integer division truncates the seconds in the message, so 4500 ms left
                        // reads as "4s". Throwing here stops the request before any socket is
                        // opened.
                        throw java.io.IOException(
                            "skipped: $host cooling down ${remaining / 1000}s " +
                            "(connection breaker)"
                        )
                    }
                    try {
                        val r = chain.proceed(chain.request())
                        // Any HTTP status, including 4xx and 5xx, counts as reachable here. Only
                        // exceptions can trip the breaker.
                        HostBreaker.onSuccess(host)   // ANY HTTP response = reachable → heal
                        r
                    } catch (e: java.io.IOException) {
                        // Only exceptions HostBreaker classes as connect failures add to the
                        // host's count. Other IOExceptions, such as read timeouts, are rethrown
                        // without counting.
                        if (HostBreaker.isConnectFailure(e)) {
                            HostBreaker.onConnectFailure(host)
                        }
                        throw e
                    }
                }
                // ── CONNECTION-SLOT GOVERNOR ──
                // Provider requests take a per-host slot (playback or API class)
                // for the duration of the call.
                .addInterceptor { chain ->
                    val req = chain.request()
                    // Only provider URLs take a slot. All other hosts skip straight to proceed.
                    if (ProviderReachability.isProviderUrl(req.url)) {
                        val path = req.url.encodedPath.lowercase()
                        // The playback class is chosen from path segments, so /live/, /movie/ and
                        // /series/ requests compete for playback slots, separate from API calls
                        // such as player_api.php.
                        val isPlayback = path.contains("/live/") || path.contains("/movie/") ||
                            path.contains("/series/") || path.endsWith("") || path.endsWith("")
                        val host = req.url.host.lowercase()
                        val permit = ConnectionGovernor.enter(host, isPlayback)
                        // The permit is released as soon as proceed returns or throws. The finally
                        // block keeps a failed call from leaking its slot.
                        try { return@addInterceptor chain.proceed(req) } finally { permit.release() }
                    }
                    chain.proceed(req)
                }
                .dns(BootstrapDns)
                // ── DEFAULT USER-AGENT ──
                // Requests without a User-Agent get the player UA for media on
                // secondary hosts and the browser UA otherwise.
                .addInterceptor { chain ->
                    var req = chain.request()
                    // A User-Agent set by the caller, for example by the data-source factories, is
                    // never overwritten. Only a missing or blank header is filled in.
                    if (req.header("User-Agent").isNullOrBlank()) {
                        val host = req.url.host.lowercase()
                        val path = req.url.encodedPath.lowercase()
                        // The secondary host list is read from ProviderRepository on every
                        // request, so changes to it apply without rebuilding the client. Until
                        // setAppCtxForUa has run, no host counts as secondary.
                        val isSecondary = appCtxForUa != null &&
                            ProviderRepository.get(appCtxForUa!!).secondaryHosts().contains(host)
                        val isMedia = path.contains("/movie/") || path.contains("/series/") ||
                            path.contains("/live/") || path.endsWith("") || path.endsWith("") ||
                            path.endsWith("") || path.endsWith(".mkv")
                        // The player UA is used only when both tests pass: a media path on a
                        // non-secondary host, or an API path on a secondary host, gets the browser
                        // UA.
                        val ua = if (isSecondary && isMedia) IPTV_PLAYER_USER_AGENT else BROWSER_USER_AGENT
                        req = req.newBuilder().header("User-Agent", ua).build()
                    }
                    chain.proceed(req)
                }
                .retryOnConnectionFailure(true)
                // Up to 12 idle sockets, each kept for 8 minutes.
                .connectionPool(ConnectionPool(12, 8, TimeUnit.MINUTES))
                // ── REACHABILITY INSTRUMENTATION ──
                // Observe-only: feeds provider responses into ProviderReachability
                // and secondary-host outcomes into SecondaryHealth.
                .addInterceptor { chain ->
                    val req = chain.request()
                    // Both flags are computed before proceed, so the outcome of the same request
                    // is recorded whether it returns or throws.
                    val isProvider = ProviderReachability.isProviderUrl(req.url)
                    val hostLc = req.url.host.lowercase()
                    val isSecondary = appCtxForUa != null &&
                        ProviderRepository.get(appCtxForUa!!).secondaryHosts().contains(hostLc)
                    try {
                        val resp = chain.proceed(req)
                        if (isProvider) {
                            // The raw HTTP status is recorded, whatever its class, so
                            // ProviderReachability can tell error statuses apart from transport
                            // failures.
                            ProviderReachability.record(resp.code)
                        }
                        if (isSecondary) {
                            SecondaryHealth.recordSuccess(hostLc)
                        }
                        resp
                    } catch (t: IOException) {
                        if (isProvider) {
                            // -1 stands for "no HTTP response", which keeps transport failures
                            // distinct from any real status code.
                            ProviderReachability.record(-1)
                        }
                        if (isSecondary) {
                            SecondaryHealth.recordFailure(hostLc)
                        }
                        // Rethrowing keeps this interceptor observe-only. The caller still sees
                        // the original failure.
                        throw t
                    }
                }
                // ── NETWORK-INTERCEPTOR: capture last-served live playlist URL ──
                .addNetworkInterceptor { chain ->
                    val req = chain.request()
                    val resp = chain.proceed(req)
                    val u = req.url.toString()
                    // Only 2xx responses count, and the check runs per network hop, so the URL
                    // kept is the one the server actually served after any redirects.
                    if (resp.isSuccessful && u.contains("/live/play/") && !u.endsWith("")) {
                        lastLivePlaylistUrl = u
                    }
                    resp
                }
                // ── HTTP body fail-fast interceptor ──
                // A successful live response with `Content-Length: 0` is failed
                // immediately instead of waiting for the read timeout.
                .addNetworkInterceptor { chain ->
                    val req = chain.request()
                    val resp = chain.proceed(req)
                    val u = req.url.toString()
                    val isLiveOrCatchup = u.contains("/live/") ||
                                           u.endsWith("") ||
                                           u.endsWith("")
                    if (isLiveOrCatchup && resp.isSuccessful) {
                        // A missing or non-numeric Content-Length becomes -1. Chunked or
                        // unknown-length responses are therefore never failed here, only an
                        // explicit 0.
                        val cl = resp.header("Content-Length")?.toLongOrNull() ?: -1L
                        if (cl == 0L) {
                            Log.w("XtreamClient",
                                "Empty stream sentinel: $u returned 0 bytes — failing fast")
                            // The response is closed before throwing, so its connection is
                            // released instead of held until garbage collection.
                            resp.close()
                            throw java.io.IOException("Empty stream from provider (Content-Length: 0) — $u")
                        }
                    }
                    resp
                }
                .build()
        }

        /**
         * Media3 data sources built from this factory send every playback request through
         * sharedHttpClient and its interceptors. Because the factory sets an explicit User-Agent,
         * the default-UA interceptor leaves these requests alone.
         */
        val sharedDataSourceFactory: OkHttpDataSource.Factory by lazy {
            OkHttpDataSource.Factory(sharedHttpClient)
                .setUserAgent(BROWSER_USER_AGENT)
        }

        val secondaryDataSourceFactory: OkHttpDataSource.Factory by lazy {
            OkHttpDataSource.Factory(sharedHttpClient)
                .setUserAgent(IPTV_PLAYER_USER_AGENT)
        }

        /**
         * Clears every cached catalog for all servers and users at once. Entries are keyed per
         * server, user, category and limit, so no narrower invalidation exists.
         */
        fun invalidateCatalogCache() {
            vodCatalogCache.clear()
            seriesCatalogCache.clear()
        }
        /**
         * Ten minutes. An entry older than this is ignored on lookup and replaced after the next
         * successful fetch; it is never evicted on its own.
         */
        private const val CATALOG_TTL_MS = 10 * 60_000L
        private data class CatalogCacheEntry(val fetchedAt: Long, val items: List<VodItem>)
        /**
         * Keys take the form "baseUrl|username|categoryId|limit". Calls that differ only in limit,
         * say 50 and Int.MAX_VALUE, each fetch and cache their own entry.
         */
        private val vodCatalogCache = ConcurrentHashMap<String, CatalogCacheEntry>()
        private val seriesCatalogCache = ConcurrentHashMap<String, CatalogCacheEntry>()

        /** Xtream Codes timeshift URL — startDate in
         *  `yyyy-MM-dd:HH-mm` UTC, durationMin = minutes between start
         *  and end (at least 1). */
        fun buildCatchupUrl(baseUrl: String, username: String, password: String, streamId: String, startMs: Long, endMs: Long): String {
            /**
             * Integer division drops partial minutes, and the floor of 1 keeps the segment
             * non-zero. A 30-second span gives 1, and a 90-minute span (5_400_000 ms) gives 90.
             */
            val durationMin = ((endMs - startMs) / 60000L).coerceAtLeast(1)
            /**
             * A new formatter per call, since SimpleDateFormat is not thread-safe. UTC is set
             * explicitly so the device time zone never shifts the start segment.
             */
            val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val startUtc = fmt.format(Date(startMs))
            /**
             * The result has the shape base/timeshift/user/pass/minutes/start/streamId.
             * Credentials go into the path as given, with no encoding.
             */
            return "${baseUrl.trimEnd('/')}/timeshift/$username/$password/$durationMin/$startUtc/$streamId"
        }

        // Shared throttle timestamps for host warming
        @Volatile
        private var lastWarmAtMs = HashMap<String, Long>()
        // Minimum gap between two warms of the same host.
        private const val WARM_THROTTLE_MS = 90_000L

        fun validateWithFallback(rawUrl: String, username: String, password: String): Result<ValidationResult> {
            // The return inside ifBlank exits validateWithFallback itself, so blank input fails
            // before any network call.
            val normalized = rawUrl.trim().trimEnd('/').ifBlank {
                return Result.failure(IllegalArgumentException("Server URL is required"))
            }.let {
                if (it.startsWith("http://", true) || it.startsWith("https://", true)) it else "http://$it"
            }

            // validateCredentials already returns a Result; getOrThrow inside runCatching folds
            // its failure and any construction error into one Result.
            val primaryResult = runCatching {
                XtreamClient(normalized, username, password).validateCredentials().getOrThrow()
            }
            // On success the normalized URL is returned with fellBack set to false.
            if (primaryResult.isSuccess) return Result.success(ValidationResult(normalized, false))

            val primaryErr = primaryResult.exceptionOrNull()
            // A TLS-looking failure on an https URL produces a message suggesting the plain-http
            // form instead of the raw exception.
            if (looksLikeTlsError(primaryErr) && normalized.startsWith("https://", true)) {
                val httpUrl = "http://" + normalized.removePrefix("https://").removePrefix("HTTPS://")
                // The underlying message is cut to 80 characters so the hint stays readable.
                val reason = (primaryErr?.message ?: "unknown error").take(80)
                return Result.failure(IllegalStateException(
                    "Couldn't connect over HTTPS (TLS error). Check the URL and your network, or enter $httpUrl if the provider has no HTTPS. ($reason)"
                ))
            }

            val msg = primaryErr?.message.orEmpty()
            // These markers show the login body was not a JSON object. org.json's parse error
            // quotes the start of the offending text, such as an HTML page, in its message.
            if (msg.contains("cannot be converted to JSONObject", ignoreCase = true) ||
                msg.contains("<!doctype", ignoreCase = true) ||
                msg.contains("<html", ignoreCase = true)
            ) {
                return Result.failure(IllegalStateException(
                    "Provider rejected those credentials. Double-check the username and password — and make sure the server URL matches the account."
                ))
            }

            // Any other failure is passed through unchanged, so callers still see timeouts, HTTP
            // status failures and the like.
            return Result.failure(primaryErr ?: IllegalStateException("Validation failed"))
        }

        private fun looksLikeTlsError(err: Throwable?): Boolean {
            // A null error short-circuits to false. Otherwise the whole cause chain is walked,
            // because OkHttp often wraps TLS failures in other IOExceptions.
            var cur: Throwable? = err ?: return false
            while (cur != null) {
                if (cur is SSLException) return true
                val m = cur.message ?: ""
                // The message checks catch certificate and hostname failures whose exception type
                // is not SSLException.
                if (m.contains("SSL", ignoreCase = true) ||
                    m.contains("TLS", ignoreCase = true) ||
                    m.contains("CertPath", ignoreCase = true) ||
                    m.contains("trust anchor", ignoreCase = true) ||
                    m.contains("Trust anchor") ||
                    m.contains("hostname", ignoreCase = true) ||
                    m.contains("certificate", ignoreCase = true)
                ) return true
                cur = cur.cause
            }
            return false
        }

        /**
         * resolvedUrl is the normalized server URL that passed the login check.
         */
        data class ValidationResult(val resolvedUrl: String, val fellBack: Boolean)

        /** [validateWithFallback] for callers that take failures as exceptions. */
        fun validateAndResolve(rawUrl: String, username: String, password: String): ValidationResult =
            validateWithFallback(rawUrl, username, password).getOrThrow()

        /**
         * The JvmName is needed because the var serverInfoListener already generates a JVM setter
         * with this exact signature. Without the rename, the two declarations would clash.
         */
        @JvmName("installServerInfoListener")
        fun setServerInfoListener(listener: (streamUrl: String) -> Unit) {
            serverInfoListener = listener
        }

        @JvmName("installAppCtxForUa")
        fun setAppCtxForUa(context: Context) {
            // Only the application context is kept, so this static field cannot pin an Activity in
            // memory.
            appCtxForUa = context.applicationContext
        }
        /**
         * Built from sharedHttpClient, so it keeps the same pool, DNS and interceptors. Redirects
         * are not followed here, so warmConnectionDeep receives the 3xx and its Location header
         * itself.
         */
        private val noRedirectClient: OkHttpClient by lazy {
            sharedHttpClient.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build()
        }

        /**
         * Requests the first bytes of a stream URL without following
         * redirects; on a 3xx, warms the redirect target's host and port.
         * Throttled per host together with [warmConnection].
         *
         * Runs in background - never blocks the caller.
         */
        fun warmConnectionDeep(streamUrl: String) {
            // Blank or unparseable URLs return quietly, because warming is only an optimisation.
            val trimmed = streamUrl.trim()
            if (trimmed.isBlank()) return
            val parsed = trimmed.toHttpUrlOrNull() ?: return
            val host = parsed.host.lowercase()
            val now = SystemClock.elapsedRealtime()
            // One lock guards the read and the update, so two threads warming the same host within
            // the window cannot both pass. At t=0 a warm runs, at t=60000 it is skipped, and at
            // t=90000 it runs again.
            synchronized(lastWarmAtMs) {
                if (now - (lastWarmAtMs[host] ?: 0L) < WARM_THROTTLE_MS) return
                // The throttle is keyed by the original stream host, not by the redirect target.
                lastWarmAtMs[host] = now
            }
            runCatching {
                val req = Request.Builder()
                    .url(trimmed)
                    .header("Range", "bytes=0-1")
                    .get()
                    .build()
                // enqueue runs the call on OkHttp's dispatcher thread, and runCatching absorbs
                // errors while the request is being built.
                noRedirectClient.newCall(req).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        val loc = response.header("Location")
                        val code = response.code
                        // The header and code are read first and the response is closed right
                        // away, since its body is never needed.
                        response.close()
                        if (code !in 300..399 || loc.isNullOrBlank()) return
                        // toHttpUrlOrNull accepts only absolute URLs, so a relative Location
                        // leaves nothing to warm.
                        val locUrl = loc.toHttpUrlOrNull() ?: return
                        warmHostRoot("${locUrl.host}:${locUrl.port}".lowercase())
                    }
                    override fun onFailure(call: Call, e: IOException) {}
                })
            }
        }

        /**
         * HEAD http://host/ to open a connection into the shared pool ahead
         * of use. Throttled per host with a 90s window.
         *
         * Runs in background — never blocks the caller.
         */
        fun warmConnection(host: String) {
            // The host is lowercased and trimmed so that "Host" and "host " share one throttle
            // entry with warmConnectionDeep.
            val h = host.lowercase().trim()
            if (h.isBlank()) return
            val now = SystemClock.elapsedRealtime()
            synchronized(lastWarmAtMs) {
                if (now - (lastWarmAtMs[h] ?: 0L) < WARM_THROTTLE_MS) return
                lastWarmAtMs[h] = now
            }
            warmHostRoot(h)
        }

        /**
         * Fire and forget a `HEAD /` to [hostOrAuthority]. No throttling here —
         * the caller is responsible. Used by both [warmConnection] (root of
         * provider) and [warmConnectionDeep] (redirect target).
         */
        private fun warmHostRoot(hostOrAuthority: String) {
            // Builder errors, such as an invalid authority, are swallowed by runCatching. The
            // request then never starts.
            runCatching {
                val req = Request.Builder()
                    .url("http://$hostOrAuthority/")
                    .head()
                    .build()
                sharedHttpClient.newCall(req).enqueue(object : Callback {
                    // Closing the response returns its connection to the pool, where later
                    // requests can reuse it.
                    override fun onResponse(call: Call, response: Response) { response.close() }
                    override fun onFailure(call: Call, e: IOException) { /* best-effort */ }
                })
            }
        }
    }

    /**
     * A blank baseUrl falls back to the proxy base. The debug log fires only when that
     * substitution happened.
     */
    private val baseUrl = baseUrl.ifBlank { "https://media-proxy.example/provider" }.also {
        if (it != baseUrl) {
            Log.d("XtreamClient", "PROXY_MODE active — API calls → $it")
        }
    }

    // Credentials for player_api.php queries, encoded so characters such as & + # survive.
    private val creds = "username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"

    // Shared OkHttp client
    private val httpClient: OkHttpClient = sharedHttpClient

    /**
     * Login check via player_api.php. Success needs user_info.status equal to "Active" in any
     * case. Any other status, or a body that is not a JSON object, becomes a failure through
     * mapCatching.
     */
    fun validateCredentials(): Result<String> {
        val apiUrl = "${baseUrl.trimEnd('/')}/player_api.php?$creds"
        return executeRequest(apiUrl).mapCatching { body ->
            val root = JSONObject(body)
            val userInfo = root.optJSONObject("user_info")
            val status = userInfo?.optString("status").orEmpty()
            // Server info and user info are captured before the status check, so an expired
            // account still updates the stream base and the subscription card.
            captureServerInfo(root)
            // Capture for subscription card (always, regardless of status)
            if (userInfo != null) SubscriptionCache.update(userInfo)
            if (!status.equals("Active", ignoreCase = true)) {
                val msg = userInfo?.optString("message").orEmpty().ifBlank { "Invalid credentials" }
                // The first match wins. "Account expired" gives AUTH_EXPIRED, "Max connections
                // reached" gives AUTH_MAX_CONNECTIONS, and anything else, including the default
                // "Invalid credentials", gives AUTH_INVALID_CREDENTIALS.
                val code = when {
                    msg.contains("expired", true) -> "AUTH_EXPIRED"
                    msg.contains("connection", true) -> "AUTH_MAX_CONNECTIONS"
                    else -> "AUTH_INVALID_CREDENTIALS"
                }
                AdminLogCollector.error("AUTH", code, "Login failed for $username: $msg")
                // error() throws IllegalStateException with the panel's message, which mapCatching
                // returns as the failure.
                error(msg)
            }
            AdminLogCollector.info("AUTH", "AUTH_SUCCESS", "Logged in as $username")
            "Login successful"
        }
    }

    /**
     * Uses the same login call as validateCredentials, but reports the status instead of failing
     * on a non-active account.
     */
    fun getSubscriptionStatus(): Result<SubscriptionStatus> {
        val apiUrl = "${baseUrl.trimEnd('/')}/player_api.php?$creds"
        return executeRequest(apiUrl).mapCatching { body ->
            val root = JSONObject(body)
            val userInfo = root.optJSONObject("user_info")
            val status = userInfo?.optString("status") ?: "Unknown"
            // exp_date is read in epoch seconds. Missing, zero or non-numeric values give 0.
            val expDate = userInfo?.optLong("exp_date", 0L) ?: 0L
            captureServerInfo(root)
            if (userInfo != null) SubscriptionCache.update(userInfo)
            // Seconds are converted to milliseconds, so 1_700_000_000 becomes 1_700_000_000_000. A
            // non-positive value is reported as 0, meaning no expiry known.
            SubscriptionStatus(status, if (expDate > 0) expDate * 1000 else 0L)
        }
    }

    /**
     * Category lists are small, so the whole body is parsed into one JSONArray.
     */
    fun getLiveCategories(): Result<List<XtreamCategory>> {
        val apiUrl = "${baseUrl.trimEnd('/')}/player_api.php?$creds&action=get_live_categories"
        return executeRequest(apiUrl).mapCatching { body ->
            parseCategories(JSONArray(body))
        }
    }

    /**
     * Fetch EVERY live stream in a single call (no category filter).
     * Used as the fallback when a per-category query comes back empty.
     */
    fun getLiveStreams(): Result<List<XtreamChannel>> {
        // Unfiltered list. The body is parsed as a whole JSONArray, so a large provider list is
        // held in memory twice, as a string and as an array.
        val apiUrl = "${baseUrl.trimEnd('/')}/player_api.php?$creds&action=get_live_streams"
        return executeRequest(apiUrl).mapCatching { body ->
            val arr = JSONArray(body)
            parseLiveStreams(arr)
        }
    }

    /**
     * Fetch live streams in a category. If the per-category query succeeds
     * but returns nothing, the full unfiltered list is returned instead.
     *
     * Pass `categoryId == null` or blank to fetch every stream.
     */
    fun getLiveStreams(categoryId: String?): Result<List<XtreamChannel>> {
        // A null id becomes "", so null, blank and whitespace-only ids all take the unfiltered
        // path.
        val cat = categoryId?.trim().orEmpty()
        val apiUrl = if (cat.isNotBlank()) {
            "${baseUrl.trimEnd('/')}/player_api.php?$creds&action=get_live_streams&category_id=$cat"
        } else {
            "${baseUrl.trimEnd('/')}/player_api.php?$creds&action=get_live_streams"
        }
        // Any failure of the direct call, whether HTTP or JSON, is returned as is. The fallback
        // runs only for a successful empty list.
        return executeRequest(apiUrl).mapCatching { body ->
            parseLiveStreams(JSONArray(body))
        }.let { direct ->
            // Empty-fallback: if the per-category query returned nothing, grab
            // the full list.
            val list = direct.getOrDefault(emptyList())
            // Example: category "12" answers [] and the full list is fetched and returned instead.
            // With a blank category an empty list is returned as is, since that request was
            // already unfiltered.
            if (cat.isNotBlank() && direct.isSuccess && list.isEmpty()) {
                getLiveStreams()
            } else direct
        }
    }

    fun getShortEpg(streamId: String): Result<List<EpgProgram>> {
        // limit=8 asks the panel for at most eight upcoming entries.
        val apiUrl = "${baseUrl.trimEnd('/')}/player_api.php?$creds&action=get_short_epg&stream_id=$streamId&limit=8"
        return executeRequest(apiUrl).mapCatching { body ->
            val root = JSONObject(body)
            val items = root.optJSONArray("epg_listings") ?: JSONArray()
            val list = mutableListOf<EpgProgram>()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // The *_timestamp keys are preferred, with start and end as fallbacks. Both are
                // normalized, so panels that send seconds and panels that send milliseconds give
                // the same values.
                val start = normalizeTimestamp(item.optLong("start_timestamp", item.optLong("start", 0L)))
                val end = normalizeTimestamp(item.optLong("stop_timestamp", item.optLong("end", 0L)))
                // When title and name are both missing, or decode to blank text, the label
                // "Program" is used.
                val title = decodeReadableEpgText(
                    item.optString("title",   item.optString("name", "Program"))
                ).ifBlank { "Program" }
                val description = decodeReadableEpgText(
                    item.optString("description", item.optString("plot", item.optString("summary", "")))
                )
                // Entries without a usable start or end are dropped instead of being placed at the
                // epoch.
                if (start > 0L && end > 0L) {
                    // Carry rating, episode number and archive flag through to the program.
                    val xRating = item.optString("rating", "").trim()
                    val xNum    = item.optString("episode_num", "").trim()
                    val xNum2   = if (xNum.matches(Regex(""))) "" else xNum
                    // Only the exact integer 1 marks archived. "1" as a string also works, because
                    // optInt coerces numeric strings.
                    val xHasArchive = item.optInt("has_archive", 0) == 1
                    list += EpgProgram(title, start, end, description,
                        rating = xRating, episodeNum = xNum2,
                        hasArchive = xHasArchive)
                }
            }
            list
        }
    }

    /**
     * Full EPG for the guide view. Keeps programs that overlap the window
     * from one day back to three days ahead.
     */
    fun getEpg(streamId: String): Result<List<EpgProgram>> {
        // Same entry parsing as getShortEpg, but for the full listing and with a time-window
        // filter.
        val apiUrl = "${baseUrl.trimEnd('/')}/player_api.php?$creds&action=get_epg&stream_id=$streamId"
        return executeRequest(apiUrl).mapCatching { body ->
            val root = JSONObject(body)
            val items = root.optJSONArray("epg_listings") ?: JSONArray()
            val list = mutableListOf<EpgProgram>()
            val now = System.currentTimeMillis()
            // Window: yesterday to 3 days out.
            val windowStart = now - 24 * 60 * 60 * 1000L
            val windowEnd   = now + 72 * 60 * 60 * 1000L
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val start = normalizeTimestamp(item.optLong("start_timestamp", item.optLong("start", 0L)))
                val end   = normalizeTimestamp(item.optLong("stop_timestamp", item.optLong("end", 0L)))
                if (start <= 0L || end <= 0L) continue
                // This is an overlap test: a program ending exactly at windowStart, or starting
                // exactly at windowEnd, is left out.
                if (end > windowStart && start < windowEnd) {
                    val title = decodeReadableEpgText(
                        item.optString("title",   item.optString("name", "Program"))
                    ).ifBlank { "Program" }
                    val description = decodeReadableEpgText(
                        item.optString("description", item.optString("plot", item.optString("summary", "")))
                    )
                    val xRating = item.optString("rating", "").trim()
                    val xNum    = item.optString("episode_num", "").trim()
                    val xNum2   = if (xNum.matches(Regex(""))) "" else xNum
                    val xHasArchive = item.optInt("has_archive", 0) == 1
                    list += EpgProgram(title, start, end, description,
                        rating = xRating, episodeNum = xNum2,
                        hasArchive = xHasArchive)
                }
            }
            list
        }
    }

    fun getVodCategories(): Result<List<XtreamCategory>> {
        val apiUrl = "${baseUrl.trimEnd('/')}/player_api.php?$creds&action=get_vod_categories"
        return executeRequest(apiUrl).mapCatching { body ->
            parseCategories(JSONArray(body))
        }
    }

    // The body is parsed token by token with android.util.JsonReader, so the
    // full catalog never sits in memory as one string or JSONArray.
    // Unfiltered results are cached for CATALOG_TTL_MS.
    fun getVodStreams(
        categoryId: String = "",
        limit: Int = Int.MAX_VALUE,
        keepCategoryIds: Set<String>? = null
    ): Result<List<VodItem>> {
        // The key includes limit but not keepCategoryIds, which is why filtered calls never read
        // or write the cache.
        val key = "${baseUrl.trim()}|$username|${categoryId.trim()}|$limit"
        if (keepCategoryIds == null) {
            vodCatalogCache[key]?.let { cached ->
            if (System.currentTimeMillis() - cached.fetchedAt < CATALOG_TTL_MS) return Result.success(cached.items)
            }
        }
        // The category id is trimmed but not URL-encoded before it goes into the query.
        val categoryPart = if (categoryId.isNotBlank()) "&category_id=${categoryId.trim()}" else ""
        val apiUrl = "${baseUrl.trimEnd('/')}/player_api.php?" +
            "$creds&action=get_vod_streams$categoryPart"
        // executeRequestStreamed has no proxy retry, so a network failure here returns failure
        // directly.
        return executeRequestStreamed(apiUrl) { reader ->
            // Items outside the allow-list are skipped in-stream and never
            // count toward `limit`.
            parseVodItemsStreamed(reader, limit, keepCategoryIds = keepCategoryIds)
        }.onSuccess { items ->
            if (keepCategoryIds == null) vodCatalogCache[key] = CatalogCacheEntry(System.currentTimeMillis(), items)
        }
    }

    fun getSeriesCategories(): Result<List<XtreamCategory>> {
        val apiUrl = "${baseUrl.trimEnd('/')}/player_api.php?$creds&action=get_series_categories"
        return executeRequest(apiUrl).mapCatching { body ->
            parseCategories(JSONArray(body))
        }
    }

    // See getVodStreams above — same streaming-parse treatment.
    fun getSeries(
        categoryId: String = "",
        limit: Int = Int.MAX_VALUE,
        keepCategoryIds: Set<String>? = null
    ): Result<List<VodItem>> {
        // Same cache scheme as getVodStreams, but in the separate series map, so a VOD key and a
        // series key never collide.
        val key = "${baseUrl.trim()}|$username|${categoryId.trim()}|$limit"
        if (keepCategoryIds == null) {
            seriesCatalogCache[key]?.let { cached ->
            if (System.currentTimeMillis() - cached.fetchedAt < CATALOG_TTL_MS) return Result.success(cached.items)
            }
        }
        val categoryPart = if (categoryId.isNotBlank()) "&category_id=${categoryId.trim()}" else ""
        val apiUrl = "${baseUrl.trimEnd('/')}/player_api.php?" +
            "$creds&action=get_series$categoryPart"
        return executeRequestStreamed(apiUrl) { reader ->
            // Items outside the allow-list are skipped in-stream and never
            // count toward `limit`.
            parseVodItemsStreamed(reader, limit, "series", keepCategoryIds)
        }.onSuccess { items ->
            if (keepCategoryIds == null) seriesCatalogCache[key] = CatalogCacheEntry(System.currentTimeMillis(), items)
        }
    }

    fun getSeriesFirstEpisode(seriesId: String): Result<SeriesEpisode> {
        val apiUrl = "${baseUrl.trimEnd('/')}/player_api.php?$creds&action=get_series_info&series_id=$seriesId"
        return executeRequest(apiUrl).mapCatching { body ->
            val expanded = runCatching { JSONObject(body) }.getOrNull()
            val rootJson = expanded ?: JSONObject()
            val episodesMap = rootJson.optJSONObject("episodes") ?: JSONObject()
            // Season keys are sorted numerically, and non-numeric keys sort last. Keys "2", "1"
            // and "x" pick season "1".
            val seasonKey = episodesMap.keys().asSequence().toList()
                .sortedWith(compareBy { it.toIntOrNull() ?: Int.MAX_VALUE })
                .firstOrNull() ?: error("No episodes available")
            val episodesArray = episodesMap.optJSONArray(seasonKey) ?: JSONArray()
            if (episodesArray.length() == 0) error("No episodes available")
            // Only the first array entry of that season is used. Its position, not any episode
            // number it carries, decides which episode this is.
            val ep = episodesArray.optJSONObject(0) ?: error("No episodes available")
            val id = ep.optString("").ifBlank { ep.optString("episode_id") }
            if (id.isBlank()) error("Episode id missing")
            val ext = ep.optString("container_extension", "").ifBlank { "" }
            val title = ep.optString("title", "Episode")
            SeriesEpisode(id, title, ext)
        }
    }


    /** Full series info with per-season episode lists. */
    fun getSeriesInfo(seriesId: String): Result<SeriesInfo> {
        // Seasons come from buildSeasons; seasons in which no episode had an id are dropped.
        val apiUrl = "${baseUrl.trimEnd('/')}/player_api.php?$creds&action=get_series_info&series_id=$seriesId"
        return executeRequest(apiUrl).mapCatching { body ->
            val expanded = runCatching { JSONObject(body) }.getOrNull()
            val rootJson = expanded ?: JSONObject()
            val episodesMap = rootJson.optJSONObject("episodes") ?: JSONObject()
            val seasons = buildSeasons(episodesMap)
            SeriesInfo(seasons = seasons.filter { it.episodes.isNotEmpty() })
        }
    }

    /** Show-level details plus every season's episodes from one
     *  get_series_info call. Seasons without episodes are dropped. */
    fun getSeriesInfoWithDetails(seriesId: String): Result<SeriesInfoResponse> {
        val apiUrl = "${baseUrl.trimEnd('/')}/player_api.php?$creds&action=get_series_info&series_id=$seriesId"
        // Transport and HTTP failures are logged here and then passed through mapCatching
        // unchanged.
        val result = executeRequest(apiUrl)
        result.exceptionOrNull()?.let { e ->
            Log.w("XtreamClient", "series=$seriesId HTTP FAILED: ${e.javaClass.simpleName}: ${e.message}")
        }
        return result.mapCatching { body ->
            val root = runCatching { JSONObject(body) }.getOrNull() ?: JSONObject()
            val details = parseMediaDetailsFromSeriesInfo(root)
            val episodes = root.optJSONObject("episodes") ?: JSONObject()
            val seasons = buildSeasons(episodes)
            val kept = seasons.filter { it.episodes.isNotEmpty() }
            // Logs the raw and kept season counts with per-season episode counts, useful when
            // seasons seem to be missing.
            Log.i("XtreamClient",
                "series=$seriesId seasonsRaw=${seasons.size} kept=${kept.size} perSeason=[" +
                    seasons.joinToString { "${it.seasonNumber}=${it.episodes.size}" } + "]")
            SeriesInfoResponse(details = details, seasons = kept)
        }
    }


    /**
     * Two query variants are tried in order, vod_id then stream_id, since panels differ in which
     * parameter they accept. The first body that yields details is returned.
     */
    fun getVodInfo(vodId: String): Result<MediaDetails?> {
        val base = baseUrl.trimEnd('/')
        val candidates = listOf(
            "$base/player_api.php?$creds&action=get_vod_info&vod_id=$vodId",
            "$base/player_api.php?$creds&action=get_vod_info&stream_id=$vodId"
        )
        var lastError: Throwable? = null
        // forEach is inline, so the return inside onSuccess leaves getVodInfo directly and skips
        // the second request.
        candidates.forEach { endpoint ->
            executeRequest(endpoint).onSuccess { body ->
                val trimmed = body.trim()
                // Blank bodies and non-object JSON are ignored for this candidate, and the loop
                // moves on.
                if (trimmed.isNotBlank()) {
                    val root = runCatching { JSONObject(trimmed) }.getOrNull()
                    val details = root?.let { parseMediaDetailsFromVodInfo(it) }
                    if (details != null) return Result.success(details)
                }
            }.onFailure { err ->
                lastError = err
            }
        }
        // If neither candidate yields details, the result is failure with the last request error
        // if any request failed. If both answered without details, it is success(null).
        return lastError?.let { Result.failure(it) } ?: Result.success(null)
    }

    /**
     * getJSONObject throws on a non-object entry, so one bad element fails the whole category
     * list.
     */
    private fun parseCategories(array: JSONArray): List<XtreamCategory> {
        val list = mutableListOf<XtreamCategory>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            list += XtreamCategory(
                id = item.optString("category_id"),
                name = item.optString("category_name")
            )
        }
        return list
    }

    /**
     * Non-object entries are skipped instead of failing the list. The stream id fills both id and
     * streamId.
     */
    private fun parseLiveStreams(array: JSONArray): List<XtreamChannel> {
        val list = mutableListOf<XtreamChannel>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            list += XtreamChannel(
                id = item.optString("stream_id"),
                name = item.optString("name"),
                streamId = item.optString("stream_id"),
                streamIcon = item.optString("stream_icon"),
                categoryId = item.optString("category_id"),
                epgChannelId = item.optString("epg_channel_id"),
                num = item.optInt("num", 0),
                // Catch-up availability as advertised by the panel.
                tvArchive = item.optInt("tv_archive", 0) == 1,
                catchupDays = item.optInt("tv_archive_duration", 0)
            )
        }
        return list
    }

    /**
     * Cleans EPG title / description text: decodes Base64 or hex-byte
     * payloads and repairs Latin-1/UTF-8 mojibake. Decode failures are
     * logged and the undecoded text is kept.
     */
    private fun decodeReadableEpgText(input: String?): String {
        // Null and blank input both give "".
        val t = input?.trim().orEmpty()
        if (t.isBlank()) return ""
        val cleaned = t
            .replaceIfPattern("", " ")
            .replaceIfPattern("", " ")
            .trim()
        // Base64 decoding runs first, so its output is checked next for a hex byte dump and then
        // for mojibake.
        var result = maybeDecodeBase64(cleaned)
        // Some feeds return title/description as a raw byte dump, e.g.
        // "45 70 69 73 6F 64 65". Decode it only when it looks like pure hex
        // bytes, to avoid corrupting normal text.
        if (looksLikeHexByteString(result)) {
            val hexDecoded = runCatching {
                val clean = result.replace(" ", "")
                // looksLikeHexByteString requires an even digit count, so the loop fills every
                // byte. Eight hex digits give four bytes.
                val bytes = ByteArray(clean.length / 2)
                var i = 0
                while (i < clean.length - 1) {
                    bytes[i / 2] = clean.substring(i, i + 2).toInt(16).toByte()
                    i += 2
                }
                String(bytes, Charsets.UTF_8).trim()
            }
            // A failure is logged and the text is kept as it was, so a bad decode never blanks a
            // title.
            if (hexDecoded.isFailure) {
                InternalLogBuffer.log("DECODE_FAILURE", "EPG hex decode failed")
            }
            if (hexDecoded.isSuccess) {
                result = hexDecoded.getOrThrow()
            }
        }
        // Common encoding noise seen in feed text:
        // "Ã©" => "é", "Â" => "", "â€™" => apostrophe-ish sequences.
        // Apply a UTF-8 repair pass when marker chars are present, and keep it only when it decodes cleanly.
        if (result.contains('Ã') || result.contains('â') || result.contains('Â')) {
            val repaired = runCatching {
                // The text is encoded back to bytes as ISO-8859-1 and read again as UTF-8, which
                // undoes UTF-8 text that had been read as Latin-1.
                val bytes = result.toByteArray(Charsets.ISO_8859_1)
                String(bytes, Charsets.UTF_8).trim()
            }
            if (repaired.isFailure) {
                InternalLogBuffer.log("DECODE_FAILURE", "EPG charset decode failed")
            }
            // A repair that produces a replacement character shows the text was not really misread
            // UTF-8, so the original is kept.
            if (repaired.isSuccess && '\uFFFD' !in repaired.getOrThrow()) {
                result = repaired.getOrThrow()
            }
        }
        return result
            .replaceIfPattern("", " ")
            .replaceIfPattern("", " ")
            .trim()
    }

    private fun maybeDecodeBase64(input: String): String {
        val t = input.trim()
        // Blank input and any input rejected below are returned exactly as passed in, not trimmed.
        if (t.isBlank()) return input
        val payload = if (t.startsWith("base64:", ignoreCase = true)) {
            t.substringAfter(':').trim()
        } else t
        // Payloads shorter than 12 or longer than 8192 characters are never tried, so short plain
        // words and very long text skip decoding.
        if (payload.length < 12 || payload.length > 8192) return input
        val compact = payload.replace("\n", "").replace("\r", "")
        // A blank pattern matches only "", so it is skipped; the printable check below judges the decode.
        if (!Regex("").let { it.pattern.isEmpty() || it.matches(compact) }) return input
        // Maps the URL-safe alphabet onto the standard one. distinct() removes the duplicate when
        // the payload has no '-' or '_', so it is decoded only once.
        val urlSafeNormalized = compact.replace('-', '+').replace('_', '/')
        val candidates = listOf(compact, urlSafeNormalized).distinct()
        for (candidate in candidates) {
            var normalized = candidate
            val decoded = runCatching {
                // Missing padding is added: a length of 14 (14 % 4 = 2) gets "==". A remainder of
                // 1 is left as is, and the decoder then fails, which moves on to the next
                // candidate.
                when (normalized.length % 4) {
                    2 -> normalized += "=="
                    3 -> normalized += "="
                }
                // Base64.decode throws IllegalArgumentException on malformed input. getOrNull
                // turns that into a skip.
                String(Base64.decode(normalized, Base64.DEFAULT), Charsets.UTF_8)
            }.getOrNull() ?: continue
            val printableLike = decoded.count { it in ' '..'~' || it == '\n' || it == '\r' || it == '\t' }
            // At least 85% of the decoded characters must be printable ASCII or whitespace. A
            // 20-character result needs 17, which rejects ordinary words that merely happen to
            // decode.
            if (decoded.isBlank() || printableLike < decoded.length * 0.85) continue
            return decoded
                .replaceIfPattern("", " ")
                .replaceIfPattern("", " ")
                .trim()
        }
        return input
    }

    // A blank pattern matches between every character, so it is skipped.
    private fun String.replaceIfPattern(pattern: String, replacement: String): String =
        if (pattern.isEmpty()) this else replace(Regex(pattern), replacement)

    private fun looksLikeHexByteString(s: String): Boolean {
        val compact = s.replace(" ", "")
        // At least six hex digits, meaning three bytes, and an even count are needed after spaces
        // are removed, so short words made only of the letters a to f are not mistaken for byte
        // dumps.
        if (compact.length < 6 || compact.length % 2 != 0) return false
        return compact.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
    }

    private fun parseMediaDetailsFromSeriesInfo(root: JSONObject): MediaDetails? {
        val info = root.optJSONObject("info") ?: return null
        return parseMediaDetailsFromInfoObject(info)
    }

    /**
     * VOD responses put details under info, movie_data or data depending on the panel. The first
     * one present is used.
     */
    private fun parseMediaDetailsFromVodInfo(root: JSONObject): MediaDetails? {
        val info = root.optJSONObject("info")
            ?: root.optJSONObject("movie_data")
            ?: root.optJSONObject("data")
            ?: return null
        return parseMediaDetailsFromInfoObject(info)
    }

    private fun parseMediaDetailsFromInfoObject(info: JSONObject): MediaDetails? {
        // optString returns "" for missing keys. The first non-blank value among the keys wins,
        // and null is returned when all of them are blank.
        fun JSONObject.firstNonBlank(vararg keys: String): String? =
            keys.asSequence().map { optString(it) }.firstOrNull { it.isNotBlank() }
        val title = info.firstNonBlank("name", "title")
        val plot = info.firstNonBlank("plot", "description", "overview")
        val cast = info.firstNonBlank("cast", "actors")
        val director = info.firstNonBlank("director")
        val genre = info.firstNonBlank("genre")
        val releaseDate = info.firstNonBlank("releasedate", "release_date")
        val year = info.firstNonBlank("year")
        val rating = info.firstNonBlank("rating", "imdb_rating")
        // A text duration is preferred. Otherwise duration_secs is formatted, so 5400 becomes "90
        // min". Non-positive seconds leave the duration null.
        val duration = info.optString("duration").ifBlank {
            val secs = info.optLong("duration_secs", 0L)
            if (secs > 0L) formatDuration(null, secs) else ""
        }.takeIf { it.isNotBlank() }
        val country = info.firstNonBlank("country")
        val backdropUrl = info.firstNonBlank("backdrop_path", "backdrop")
        val coverUrl = info.firstNonBlank("cover", "movie_image")
        val imdbId = info.firstNonBlank("")
        val tmdbId = info.firstNonBlank("")
        val any = listOf(
            title, plot, cast, director, genre, releaseDate, year, rating,
            duration, country, backdropUrl, coverUrl, imdbId, tmdbId
        ).any { !it.isNullOrBlank() }
        // Returning null when every field is blank lets getVodInfo try its next candidate instead
        // of returning an empty details object.
        if (!any) return null
        return MediaDetails(
            title = title,
            plot = plot,
            cast = cast,
            director = director,
            genre = genre,
            releaseDate = releaseDate,
            year = year,
            rating = rating,
            duration = duration,
            country = country,
            backdropUrl = backdropUrl,
            coverUrl = coverUrl,
            imdbId = imdbId,
            tmdbId = tmdbId
        )
    }

    private fun parseVodItems(array: JSONArray): List<VodItem> {
        val list = mutableListOf<VodItem>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val plot = item.optString("plot")
                .ifBlank { item.optString("description") }
                .ifBlank { item.optString("overview") }
                .trim()
                .ifBlank { null }
            val status = item.optString("status").trim().ifBlank { null }
            val airDate = item.optString("next_episode_to_air")
                .ifBlank { item.optString("") }
                .trim()
                .ifBlank { null }
            list += VodItem(
                id = item.optString("stream_id", item.optString("series_id")),
                name = item.optString("name"),
                categoryId = item.optString("category_id"),
                streamType = item.optString("stream_type"),
                coverUrl = item.optString("stream_icon", item.optString("cover")),
                containerExtension = item.optString("container_extension", ""),
                synopsis = plot,
                status = status,
                returnToAirDate = airDate
            )
        }
        return list
    }

    /**
     * Always return a non-empty label: "Unknown length" when no duration
     * is known, "Less than 1 min" under a minute, otherwise whole minutes.
     */
    private fun formatDuration(duration: String?, durationSeconds: Long): String {
        // Provider text wins over the seconds count. 45 seconds give "Less than 1 min", 3600 give
        // "60 min", and 0 gives "Unknown length".
        val raw = duration?.trim().orEmpty()
        if (raw.isNotBlank()) return raw
        if (durationSeconds <= 0L) return "Unknown length"
        val mins = durationSeconds / 60
        if (mins <= 0L) return "Less than 1 min"
        return "$mins min"
    }

    // Timestamps below 10^12 are taken as seconds and converted to milliseconds.
    private fun normalizeTimestamp(value: Long): Long {
        // Treating values below 10^12 as seconds works because any real millisecond time since
        // 2001 is at least 10^12. A value of 0 stays 0, which callers treat as missing.
        return if (value < 1_000_000_000_000L) value * 1000L else value
    }

    private fun buildSeasons(episodes: JSONObject): List<SeriesSeason> {
        // Seasons are sorted numerically, and non-numeric keys go last, as in
        // getSeriesFirstEpisode.
        return episodes.keys().asSequence().toList().sortedWith(compareBy { it.toIntOrNull() ?: Int.MAX_VALUE }).map { seasonKey ->
            val episodesArray = episodes.optJSONArray(seasonKey) ?: JSONArray()
            val detailed = mutableListOf<SeriesEpisodeDetail>()
            for (i in 0 until episodesArray.length()) {
                // Non-object entries are skipped. i still counts them, so positional fallback
                // episode numbers keep their gaps.
                val ep = episodesArray.optJSONObject(i) ?: continue
                // The episode id may sit under several keys, or nested in
                // `info`; entries without any id are skipped.
                val id = ep.optString("")
                    .ifBlank { ep.optString("episode_id") }
                    .ifBlank { ep.optString("stream_id") }
                    .ifBlank {
                        ep.optJSONObject("info")?.optString("")?.ifBlank { "" } ?: ""
                    }
                // Episodes without any id cannot be played, so they are left out. A season left
                // empty is filtered out by the callers.
                if (id.isBlank()) continue
                val durationSecs = ep.optLong("duration_secs", 0L)
                val durationLabel = formatDuration(ep.optString("duration"), durationSecs)
                // Non-numeric season keys get -1, both here and in SeriesSeason.
                val season = seasonKey.toIntOrNull() ?: -1
                detailed += SeriesEpisodeDetail(
                    id = id,
                    title = ep.optString("title", "Episode"),
                    seasonNumber = season,
                    episodeNumber = ep.optInt("episode_num", i + 1).takeIf { it > 0 } ?: (i + 1),
                    duration = durationLabel,
                    containerExtension = ep.optString("container_extension", "").ifBlank { "" },
                    synopsis = ep.optString("plot")
                        .ifBlank { ep.optString("description") }
                        .ifBlank { ep.optString("overview") }
                        .takeIf { !it.isNullOrBlank() },
                    // Raw air-date string as sent by the panel; null when every
                    // variant is empty.
                    airDate = ep.optString("")
                        .ifBlank { ep.optString("release_date") }
                        .ifBlank { ep.optString("releasedate") }
                        .takeIf { !it.isNullOrBlank() },
                    // First non-blank image field, or null.
                    thumbnailUrl = ep.optString("movie_image")
                        .ifBlank { ep.optString("cover_big") }
                        .ifBlank { ep.optString("cover") }
                        .takeIf { !it.isNullOrBlank() }
                )
            }
            // The label uses the raw key, so key "1" gives "Season 1" and key "x" gives "Season
            // x". Episodes are sorted by number, with the positional numbers filling in for
            // missing or non-positive ones.
            SeriesSeason(
                name = "Season $seasonKey",
                seasonNumber = seasonKey.toIntOrNull() ?: -1,
                episodes = detailed.sortedBy { it.episodeNumber }
            )
        }
    }

    /**
     * The response is closed when use exits, so parse must read everything it needs before
     * returning. Any exception, including malformed JSON from the reader, becomes a failure.
     */
    private fun <T> executeRequestStreamed(url: String, parse: (JsonReader) -> T): Result<T> {
        return try {
            httpClient.newCall(buildRequest(url)).execute().use { response ->
                if (!response.isSuccessful) return Result.failure(IllegalStateException("HTTP ${response.code}"))
                val body = response.body ?: return Result.failure(IllegalStateException("Empty body"))
                // The body is decoded as UTF-8 whatever charset the server declares.
                val reader = JsonReader(body.byteStream().reader(Charsets.UTF_8))
                Result.success(parse(reader))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Stream-parse a JSON array of VOD/series items directly from the body
     * without staging a full `JSONArray`. Items outside [keepCategoryIds]
     * (when given) are skipped before a VodItem is built, and parsing stops
     * once [limit] items have been collected.
     */
    private fun parseVodItemsStreamed(
        reader: JsonReader,
        limit: Int = Int.MAX_VALUE,
        defaultStreamType: String = "",
        keepCategoryIds: Set<String>? = null
    ): List<VodItem> {
        /** Reads a string value, mapping JSON null to "". */
        fun safeStr(reader: JsonReader): String {
            // JSON null becomes "". nextString also accepts numeric tokens, so numeric ids arrive
            // as their text.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return ""
            }
            return reader.nextString()
        }

        val items = mutableListOf<VodItem>()
        reader.beginArray()
        // The loop stops once limit items are collected, leaving the rest of the array unread. The
        // array is never closed with endArray; the reader is simply closed.
        while (reader.hasNext() && items.size < limit) {
            // Non-object array elements are skipped in full with skipValue, which keeps the reader
            // in step with the array.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue(); continue
            }
            reader.beginObject()
            var id = ""
            var title = ""
            var catId = ""
            var streamType = ""
            var icon = ""
            var ext = ""
            var plot: String? = null
            var status: String? = null
            var airDate: String? = null
            while (reader.hasNext()) {
                // Fields are read in document order. Every name not listed is skipped, so unknown
                // nested objects are never built.
                when (reader.nextName()) {
                    "stream_id", "series_id" -> id = safeStr(reader)
                    "name" -> title = safeStr(reader)
                    "category_id" -> catId = safeStr(reader)
                    "stream_type" -> streamType = safeStr(reader)
                    "stream_icon", "cover" -> {
                        val value = safeStr(reader)
                        // The first non-blank value of stream_icon or cover wins, whichever comes
                        // first in the object.
                        if (icon.isBlank()) icon = value
                    }
                    "container_extension" -> ext = safeStr(reader).ifBlank { "" }
                    "plot", "overview", "description" -> {
                        val value = safeStr(reader).trim()
                        // The first non-blank text among plot, overview and description is kept;
                        // later ones are ignored.
                        if (plot.isNullOrBlank() && value.isNotBlank()) plot = value
                    }
                    "status" -> status = safeStr(reader).trim().ifBlank { null }
                    "air_date", "next_episode_to_air" -> {
                        val value = safeStr(reader).trim()
                        if (airDate.isNullOrBlank() && value.isNotBlank()) airDate = value
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // The object is always closed before this check, so skipping an item without an id
            // leaves the reader placed at the next element.
            if (id.isBlank()) continue
            // Category allow-list: skip construction for categories the caller
            // excluded, before the VodItem is ever allocated.
            if (keepCategoryIds != null && catId.trim() !in keepCategoryIds) continue
            items += VodItem(
                id = id,
                name = title,
                categoryId = catId,
                streamType = streamType.ifBlank { defaultStreamType },
                coverUrl = icon,
                containerExtension = ext,
                synopsis = plot,
                status = status,
                returnToAirDate = airDate
            )
        }
        // Close the reader; a failure here is ignored.
        runCatching { reader.close() }
        return items
    }

    /**
     * Single request. On a network-class failure against a non-proxy,
     * non-secondary host, the same path is retried once through the proxy
     * and the direct failure is reported to XtreamServiceCallbacks.
     */
    private fun executeRequest(url: String): Result<String> {
        // Non-2xx responses do not throw. readBody returns them as failures, so only exceptions
        // can lead to the proxy retry below.
        try {
            return httpClient.newCall(buildRequest(url)).execute().use { resp -> readBody(resp) }
        } catch (e: Exception) {
            // A URL that does not parse gives a null host. It then counts as non-secondary and can
            // still take the proxy retry.
            val host = runCatching { url.toHttpUrlOrNull()?.host?.lowercase() }.getOrNull()
            // Secondary provider hosts are never routed through the proxy.
            val isSecondary = host != null && appCtxForUa != null &&
                runCatching {
                    ProviderRepository.get(appCtxForUa!!).secondaryHosts().contains(host)
                }.getOrDefault(false)
            // The proxy retry happens only when three things hold: the URL is not already on the
            // proxy base, the error is network-class, and the host is not secondary. The retry
            // uses executeRequestNoFallback, so a request is proxied at most once.
            if (!url.startsWith("https://media-proxy.example/provider", ignoreCase = true) &&
                isNetworkError(e) && !isSecondary
            ) {
                val proxyUrl = rewriteToProxy(url, "https://media-proxy.example/provider")
                // The callback is optional and may throw, so it is invoked inside runCatching and
                // never blocks the retry.
                runCatching { XtreamServiceCallbacks.markProviderDirectFailed?.invoke() }
                Log.w("XtreamClient",
                    "DIRECT call failed (${e.javaClass.simpleName}: ${e.message}); retrying via proxy for next hour. url=${url.substringBefore('?')}")
                return executeRequestNoFallback(proxyUrl)
            }
            if (isSecondary) {
                Log.w("XtreamClient",
                    "Secondary DIRECT call failed ($host) — NOT proxying (proxy is primary-only); failing this call, staying direct. ${e.message}")
            }
            // The original exception is returned, so callers see the real network error.
            return Result.failure(e)
        }
    }

    /**
     * Single attempt with no further fallback.
     */
    private fun executeRequestNoFallback(url: String): Result<String> = try {
        httpClient.newCall(buildRequest(url)).execute().use { resp -> readBody(resp) }
    } catch (e: Exception) {
        Result.failure(e)
    }

    private fun readBody(resp: Response): Result<String> {
        // Only the status code is kept in the failure; the error body is not read.
        if (!resp.isSuccessful) return Result.failure(IllegalStateException("HTTP ${resp.code}"))
        // Reads the whole body into memory. A null body gives "", which the JSON parsers then
        // reject as input.
        return Result.success(resp.body?.string().orEmpty())
    }

    /**
     * Only Accept is set. The User-Agent is filled in by the default-UA interceptor.
     */
    private fun buildRequest(url: String) = Request.Builder().url(url).header("Accept", "application/json").build()

    /** True for a network/connectivity failure — the case the proxy
     *  retry may recover from. */
    private fun isNetworkError(e: Exception): Boolean =
        e is UnknownHostException ||
        e is ConnectException ||
        e is SocketTimeoutException ||
        e is NoRouteToHostException ||
        e is SSLException ||
        e is InterruptedIOException

    /** Rewrite a provider URL onto the proxy base: keep the path+query,
     *  drop the original scheme+host. */
    private fun rewriteToProxy(directUrl: String, proxyBase: String): String {
        val path = directUrl.substringAfter("://", directUrl).substringAfter('/', "")
        return proxyBase.trimEnd('/') + "/" + path
    }

    /**
     * Builds the stream base URL from `server_info` in the player_api
     * response and hands it to [serverInfoListener].
     */
    private fun captureServerInfo(root: JSONObject) {
        // Without server_info, or with a blank url, the listener is not called.
        val si = root.optJSONObject("server_info") ?: return
        val host   = si.optString("url").trim()
        val port   = si.optString("port", "").trim()
        val scheme = si.optString("server_protocol", "http").trim().lowercase()
        if (host.isBlank()) return
        // Default ports are dropped. Scheme http with port "80" gives no suffix, while port "8080"
        // gives ":8080".
        val portSuffix = if (port.isBlank() || (scheme == "http" && port == "80") || (scheme == "https" && port == "443")) "" else ":$port"
        // Any server_protocol other than "https" gives an http URL.
        val streamUrl = "${if (scheme == "https") "https" else "http"}://$host$portSuffix"
        // Listener exceptions are swallowed, so a faulty listener cannot fail a login or status
        // call.
        runCatching { serverInfoListener?.invoke(streamUrl) }
    }

    /**
     * Every field is nullable: a null means the panel sent no non-blank value under any of the
     * keys tried for it.
     */
    data class MediaDetails(
        val title: String? = null,
        val plot: String? = null,
        val cast: String? = null,
        val director: String? = null,
        val genre: String? = null,
        val releaseDate: String? = null,
        val year: String? = null,
        val rating: String? = null,
        val duration: String? = null,
        val country: String? = null,
        val backdropUrl: String? = null,
        val coverUrl: String? = null,
        val imdbId: String? = null,
        val tmdbId: String? = null
    )

    /**
     * details is null when the series info had no usable info block. seasons holds only seasons
     * with at least one episode.
     */
    data class SeriesInfoResponse(
        val details: MediaDetails?,
        val seasons: List<SeriesSeason>
    )

}
