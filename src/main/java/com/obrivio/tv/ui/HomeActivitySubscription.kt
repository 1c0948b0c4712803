/*
 * Fetches the account's subscription status on the IO dispatcher and turns it into one header
 * string in subscriptionLine.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.network.XtreamClient

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeActivity.loadSubscriptionStatusIntoHeader(baseUrl: String, username: String, password: String) {
    val result = withContext(Dispatchers.IO) {
        // getOrThrow turns a failed Result into an exception, so runCatching sends both thrown and
        // returned failures to the isFailure branch.
        runCatching { XtreamClient(baseUrl, username, password).getSubscriptionStatus().getOrThrow() }
    }
    result.onSuccess { status ->
        val statusText = status.status.ifBlank { "Unknown" }
        // A zero or negative expiry leaves only the status text.
        val expiry = if (status.expDateMs > 0L) {
            "Expires ${SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(status.expDateMs))}"
        } else null
        subscriptionLine = if (expiry != null) "$statusText • $expiry" else statusText
    }
    if (result.isFailure) subscriptionLine = "Status unavailable"
}
