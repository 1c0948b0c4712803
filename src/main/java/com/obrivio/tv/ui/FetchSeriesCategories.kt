/*
 * Returns series categories from a new XtreamClient only when base URL, username and password are
 * all non-blank; otherwise returns a failure pointing to Settings.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.network.XtreamClient

internal fun fetchSeriesCategories(
    baseUrl: String,
    username: String,
    password: String,
): Result<List<XtreamCategory>> {
    if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
        return Result.failure(IllegalStateException("Configure Xtream credentials in Settings"))
    }
    return XtreamClient(baseUrl, username, password).getSeriesCategories()
}
