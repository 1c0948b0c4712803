package com.obrivio.tv.data

import android.content.Context
import com.obrivio.tv.network.XtreamClient
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Tracks whether the Xtream provider is reachable, based on the last recorded
 * [lastHttpStatus] and [lastContactMs].
 */
object ProviderReachability {

    @Volatile
    var lastContactMs: Long = 0L
        private set

    /** Last provider HTTP status, or -1 for a failed request. */
    @Volatile
    var lastHttpStatus: Int = 0
        private set

    /**
     * 206 (partial content, as from ranged stream requests) counts as reachable too.
     */
    val reachable: Boolean
        get() = lastHttpStatus == 200 || lastHttpStatus == 206

    fun isProviderUrl(url: HttpUrl): Boolean {
        val p = url.encodedPath
        return p.contains("/player_api.php") ||
            p.contains("/live/") ||
            p.contains("/movie/") ||
            p.contains("/series/") ||
            p.contains("/xmltv.php") ||
            p.endsWith(".ts") ||
            p.endsWith(".m3u8")
    }

    fun record(status: Int) {
        lastHttpStatus = status
        lastContactMs = System.currentTimeMillis()
    }

    fun minutesSinceContact(now: Long = System.currentTimeMillis()): Int {
        // -1 means no contact has been recorded yet.
        if (lastContactMs <= 0L) return -1
        return ((now - lastContactMs) / 60_000L).toInt()
    }

    private const val THROTTLE_MS = 10 * 60 * 1000L
    private const val IDLE_MS = 10 * 60 * 1000L
    @Volatile private var lastRefreshAttemptMs: Long = 0L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Pings the Xtream provider only when there has been no recorded contact for
     * more than 10 minutes, at most once per [THROTTLE_MS].
     */
    fun maybeRefresh(context: Context) {
        val now = System.currentTimeMillis()
        val idleMin = minutesSinceContact(now)
        // A never-contacted state gives -1, so the first call always probes. Minutes are floored,
        // so 10 min 59 s since contact still counts as 10 and skips.
        if (idleMin in 0..10) return
        if (now - lastRefreshAttemptMs < THROTTLE_MS) return
        // Stamped before the request starts, so further calls within 10 minutes skip even while
        // this probe is still running.
        lastRefreshAttemptMs = now

        val prefs = AppPreferences.get(context.applicationContext)
        // Uses the backup URL only when baseUrl is blank. The trailing slash is dropped so the
        // joined path has a single slash.
        val base = prefs.baseUrl.ifBlank { prefs.providerBackupUrl }.trim().trimEnd('/')
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        if (base.isBlank() || user.isBlank() || pass.isBlank()) return

        scope.launch {
            runCatching {
                val u = "$base/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}" +
                    "&password=${URLEncoder.encode(pass, "UTF-8")}"
                val req = Request.Builder().url(u).build()
                XtreamClient.sharedHttpClient.newCall(req).execute().use { resp ->
                    // The body is not read; the request itself is the probe.
                }
            }.onFailure {
                // Only a thrown failure is recorded here, as -1, which makes reachable false.
                record(-1)
            }
        }
    }
}
