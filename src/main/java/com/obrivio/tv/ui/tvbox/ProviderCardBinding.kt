/*
 * Fetches one provider's subscription status on the IO dispatcher, then fills the card's labels
 * back in the caller's context. The status text is matched by substring to a state key that picks
 * the label color, and a non-positive expiry timestamp is shown as having no expiry. Any fetch
 * failure marks the card unavailable instead.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.Provider
import com.obrivio.tv.network.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun bindProviderCard(
    provider: Provider,
    card: AccountInfoActivity.ProviderCard,
) {
    val result = withContext(Dispatchers.IO) {
        fetchSubscriptionStatusResult(
            provider.baseUrl,
            provider.username,
            provider.password,
        )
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
            // "inactive" contains "active", so it is excluded here; "Inactive" matches no rule and
            // ends up as unknown.
            statusText.lowercase(Locale.ROOT).let { it.contains("active") && !it.contains("inactive") } -> "active"
            statusText.lowercase(Locale.ROOT).contains("trial") -> "trial"
            statusText.lowercase(Locale.ROOT).contains("expired") -> "expired"
            else -> "unknown"
        }
        // Unknown states get a translucent white, with alpha 0x88.
        val statusColor = when (stateKey) {
            "active" -> 0xFF4CAF50.toInt()
            "trial" -> 0xFFFFA500.toInt()
            "expired" -> 0xFFFF4444.toInt()
            else -> 0x88FFFFFF.toInt()
        }
        card.statusLabel.text = statusText
        card.statusLabel.setTextColor(statusColor)
        card.expiryLabel.text = "Expires $expiryText"

        runCatching {
            XtreamClient(provider.baseUrl, provider.username, provider.password)
                .getSubscriptionStatus()
                .getOrNull()
        }
        card.connectionsLabel.text = "—"
    } else if (result.exceptionOrNull() != null) {
        card.statusLabel.text = "Unavailable"
        card.statusLabel.setTextColor(0xFFFF4444.toInt())
        card.expiryLabel.text = "Could not reach provider"
    }
}
