/*
 * Fetches the account's subscription status and turns any thrown exception or failed result into a
 * failed Result.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.SubscriptionStatus
import com.obrivio.tv.network.XtreamClient

suspend fun fetchSubStatus(baseUrl: String, username: String, password: String): Result<SubscriptionStatus> =
    runCatching { XtreamClient(baseUrl, username, password).getSubscriptionStatus().getOrThrow() }
