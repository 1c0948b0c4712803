/*
 * Returns the series info JSON for the activity's vodId, using base, user and pass.
 */
package com.obrivio.tv.ui

import org.json.JSONObject

private suspend fun fetchSeriesRoot(activity: VodDetailsActivity, base: String, user: String, pass: String): JSONObject =
    activity.fetchSeriesInfoJson(base, user, pass, activity.vodId)
