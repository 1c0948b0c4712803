package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.SubscriptionStatus
import com.obrivio.tv.network.XtreamClient

/** Fetch subscription/account info once; any error is returned as a failed result. */
internal suspend fun fetchSubscriptionStatusResult(
    baseUrl: String,
    username: String,
    password: String,
): Result<SubscriptionStatus> {
    return try {
        val client = XtreamClient(baseUrl, username, password)
        // getOrThrow rethrows a failed status call, so the catch turns it, like a constructor
        // error, into a failed result.
        Result.success(client.getSubscriptionStatus().getOrThrow())
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
