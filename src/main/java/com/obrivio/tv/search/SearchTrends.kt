package com.obrivio.tv.search

import com.obrivio.tv.watchparty.WatchPartyConfig
import com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Anonymous trending queries: each submitted search bumps a per-query
 * counter under a weekly bucket stored at `search_trends/<year>w<week>/<query>`.
 *
 * Fire-and-forget, best-effort.
 */
object SearchTrends {
    private fun fb() = FirebaseRtdbTransport(WatchPartyConfig.DB_URL)
    private const val ROOT = "search_trends"

    /**
     * Uses the device's default time zone and locale. The year is the week-based year, so days
     * near year end that fall in week 1 land in the following year's week-1 bucket.
     */
    private fun weekKey(): String {
        val c = java.util.Calendar.getInstance()
        return "${c.weekYear}w${c.get(java.util.Calendar.WEEK_OF_YEAR)}"
    }

    /**
     * Strips everything outside a-z, 0-9, space and hyphen before collapsing spaces, then trims
     * again, e.g. " Star  Wars! " -> "star wars". The result is used as a database key.
     */
    private fun norm(q: String) =
        q.lowercase().trim().replace(Regex("[^a-z0-9 -]"), "").replace(Regex("\\s+"), " ").trim().take(40)

    fun bump(query: String) {
        val q = norm(query)
        // Skips empty or one-character queries, including ones that normalize down to that.
        if (q.length < 2) return
        // Each call starts an uncancelled scope, and failures are swallowed, so a bump may
        // silently not happen.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                // server-side atomic increment via the RTDB ".sv" sentinel
                val patch = org.json.JSONObject().put(
                    q, org.json.JSONObject().put(".sv", org.json.JSONObject().put("increment", 1)),
                )
                fb().patch("$ROOT/${weekKey()}", patch)
            }
        }
    }

    suspend fun topQueries(limit: Int): List<String> = withContext(Dispatchers.IO) {
        // A failed or empty fetch yields an empty list rather than an error.
        val root = runCatching {
            fb().get("$ROOT/${weekKey()}")
        }.getOrNull() ?: return@withContext emptyList()
        buildList {
            // Non-numeric values count as 0. The sort is stable, so ties keep key order.
            for (k in root.keys()) add(k to root.optInt(k, 0))
        }.sortedByDescending { it.second }.map { it.first }.take(limit)
    }
}
