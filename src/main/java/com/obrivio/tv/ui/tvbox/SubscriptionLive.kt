/*
 * Refreshes the activity's own subscription views from a live fetch, classifying the status the
 * same way the provider card does. It then refreshes connections from cache and saves the
 * displayed line and state key. On failure only the on-screen text changes.
 */
package com.obrivio.tv.ui.tvbox

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun AccountInfoActivity.fetchSubscriptionLive(
    baseUrl: String,
    username: String,
    password: String,
) {
    val result = withContext(Dispatchers.IO) {
        fetchSubscriptionStatusResult(baseUrl, username, password)
    }
    if (result.isSuccess) {
        val status = result.getOrThrow()
        val statusText = status.status.trim().ifBlank { "Unknown" }
        val expiryText = if (status.expDateMs > 0L) {
            SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(Date(status.expDateMs))
        } else {
            "No expiry date"
        }
        val stateKey = when {
            statusText.lowercase(Locale.ROOT).let { it.contains("active") && !it.contains("inactive") } -> "active"
            statusText.lowercase(Locale.ROOT).contains("trial") -> "trial"
            statusText.lowercase(Locale.ROOT).contains("expired") -> "expired"
            else -> "unknown"
        }
        applySubscriptionUi(statusText, stateKey, expiryText)
        bindConnectionsFromCache()
        // Stores the combined line, for example "Active · Expires No expiry date" when expDateMs
        // is 0, plus the state key; apply writes asynchronously.
        getSharedPreferences("sub_status_cache", Context.MODE_PRIVATE).edit()
            .putString("status_text", "$statusText · Expires $expiryText")
            .putString("status_state", stateKey)
            .apply()
    } else if (result.exceptionOrNull() != null) {
        // Saved preferences are not touched here, so later readers still see the last successful
        // status.
        subStatus.text = "Unavailable"
        subExpiry.text = "Could not reach provider"
    }
}
