package com.obrivio.tv.ui

import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.XtreamClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages the Xtream subscription status pill and active profile name.
 *
 * Two responsibilities:
 *  1. Profile name — reads from SharedPreferences, refreshes on demand.
 *  2. Xtream status pill — renders cached status, refreshes it from the network
 *     unless a fresh active/trial status is cached.
 *
 * When the Xtream credentials are blank, shows the offline state without
 * a network call.
 */
class HomeProfileManager(
    private val prefs: AppPreferences,
    private val profilePrefs: SharedPreferences,
    private val xtreamStatusPrefs: SharedPreferences,
    private val density: Float,
) {
    companion object {
        private const val TAG = "HomeProfileManager"
        private const val KEY_ACTIVE_PROFILE      = "active_profile"
        private const val KEY_XTREAM_STATUS_TEXT  = "status_text"
        private const val KEY_XTREAM_STATUS_STATE = "status_state"
        private const val KEY_XTREAM_STATUS_UPDATED_AT = "status_updated_at"
        /**
         * Six hours, that is 21,600,000 ms. This only decides whether a cached active or trial
         * status may skip the network refresh. Other states always refetch.
         */
        private const val XTREAM_STATUS_TTL_MS    = 6 * 60 * 60 * 1000L
    }

    /**
     * A missing, empty or whitespace-only name falls back to "Profile".
     */
    fun activeProfileName(): String =
        (profilePrefs.getString(KEY_ACTIVE_PROFILE, null)?.trim()
            ?: "")
        .ifBlank { "Profile" }

    fun refreshBadge(profileName: TextView?) {
        profileName?.text = activeProfileName()
    }

    /**
     * A null view is a no-op. Any state not listed, including "unknown", gets the default branch's
     * colours.
     */
    fun renderStatusPill(view: TextView?, text: String, state: String) {
        if (view == null) return
        view.text = text
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(12).toFloat()
        }
        when (state) {
            "offline" -> {
                drawable.setColor(0x33424242)
                drawable.setStroke(dp(1), 0xAA757575.toInt())
            }
            "active"  -> {
                drawable.setColor(0x3327AE60)
                drawable.setStroke(dp(1), 0xAA27AE60.toInt())
            }
            "expired" -> {
                drawable.setColor(0x33D32F2F)
                drawable.setStroke(dp(1), 0xAAD32F2F.toInt())
            }
            "trial"   -> {
                drawable.setColor(0x33F9A825)
                drawable.setStroke(dp(1), 0xAAF9A825.toInt())
            }
            else      -> {
                drawable.setColor(0x332196F3)
                drawable.setStroke(dp(1), 0xAA2196F3.toInt())
            }
        }
        view.background = drawable
        view.visibility = View.VISIBLE
    }

    /**
     * Load and display the Xtream subscription status.
     * Shows cached status immediately, then refreshes from the network unless
     * a fresh active/trial status is cached.
     *
     * If no Xtream credentials are configured, shows "Offline" instead
     * of attempting a network call with blank credentials.
     */
    fun loadXtreamStatus(scope: LifecycleCoroutineScope, statusView: TextView?) {
        val now = System.currentTimeMillis()
        val cachedText      = xtreamStatusPrefs.getString(KEY_XTREAM_STATUS_TEXT, null)?.trim().orEmpty()
        val cachedState     = xtreamStatusPrefs.getString(KEY_XTREAM_STATUS_STATE, "unknown").orEmpty()
        // Defaults to 0 when never written, so the freshness check fails and a fetch runs. A
        // timestamp ahead of the clock gives a negative age, which also fails the 0..TTL range and
        // refetches.
        val cachedUpdatedAt = xtreamStatusPrefs.getLong(KEY_XTREAM_STATUS_UPDATED_AT, 0L)

        // Show cached immediately so there's no blank flash
        if (cachedText.isNotBlank()) {
            renderStatusPill(statusView, cachedText, cachedState)
        } else {
            renderStatusPill(statusView, "Checking…", "unknown")
        }

        // Skip network call if cache is still fresh and active/trial
        if (cachedState in listOf("active", "trial") &&
            now - cachedUpdatedAt in 0..XTREAM_STATUS_TTL_MS &&
            cachedText.isNotBlank()) return

        // Check credentials before attempting a network call.
        // Empty creds = no Xtream configured → show Offline immediately.
        val base     = prefs.baseUrl.trim()
        val username = prefs.username.trim()
        val password = prefs.password.trim()

        // If any one of the three is blank, the pill shows Offline. Nothing is written to the
        // cache in this case.
        if (base.isBlank() || username.isBlank() || password.isBlank()) {
            renderStatusPill(statusView, "Offline", "offline")
            return
        }

        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val client = XtreamClient(base, username, password)
                    // getOrThrow turns a failed result into an exception, so runCatching covers
                    // both thrown errors and returned failures.
                    client.getSubscriptionStatus().getOrThrow()
                }
            }
            result
                .onSuccess { xtreamStatus ->
                    val statusText      = xtreamStatus.status.trim().ifBlank { "Unknown" }
                    val normalizedState = statusText.lowercase(Locale.getDefault())
                    // A non-positive expiry omits the suffix. Otherwise the text reads like
                    // "Active • Expires Mar 5" in the default locale.
                    val expSuffix       = if (xtreamStatus.expDateMs > 0L)
                        " • Expires ${SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(xtreamStatus.expDateMs))}"
                    else ""
                    val displayText = "$statusText$expSuffix"
                    // Substring match where the first hit wins, so the order of these checks
                    // decides the state for text containing more than one keyword.
                    val state = when {
                        "active"  in normalizedState -> "active"
                        "trial"   in normalizedState -> "trial"
                        "expired" in normalizedState -> "expired"
                        else                         -> "unknown"
                    }
                    renderStatusPill(statusView, displayText, state)
                    // The cached text includes the expiry suffix, so a later cached render shows
                    // the same date. The timestamp is taken after the fetch, not from the
                    // start-of-call value.
                    xtreamStatusPrefs.edit()
                        .putString(KEY_XTREAM_STATUS_TEXT, displayText)
                        .putString(KEY_XTREAM_STATUS_STATE, state)
                        .putLong(KEY_XTREAM_STATUS_UPDATED_AT, System.currentTimeMillis())
                        .apply()
                }
                .onFailure {
                    // Prefs are re-read here rather than reusing cachedText. A failure writes
                    // nothing, so the old timestamp stays in place.
                    val fallback = xtreamStatusPrefs.getString(KEY_XTREAM_STATUS_TEXT, null)?.trim().orEmpty()
                    if (fallback.isNotBlank()) {
                        renderStatusPill(statusView, fallback,
                            xtreamStatusPrefs.getString(KEY_XTREAM_STATUS_STATE, "unknown").orEmpty())
                    } else {
                        renderStatusPill(statusView, "Offline", "offline")
                    }
                }
        }
    }

    /**
     * Truncates toward zero. With density 1.5, dp(12) is 18 and dp(1) is 1.
     */
    private fun dp(v: Int): Int = (v * density).toInt()
}
