/*
 * Passes URL, user and password unchanged to the client's fallback validation.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.network.XtreamClient

private fun validateCredentials(
    url: String,
    user: String,
    pass: String
): Result<XtreamClient.Companion.ValidationResult> {
    return XtreamClient.validateWithFallback(url, user, pass)
}
