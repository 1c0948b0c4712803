/*
 * Returns the VOD info JSON for the activity's vodId, using base, user and pass.
 */
package com.obrivio.tv.ui

import org.json.JSONObject

private suspend fun fetchPatchMovieRoot(activity: VodDetailsActivity, base: String, user: String, pass: String): JSONObject =
    activity.fetchVodInfoJson(base, user, pass, activity.vodId)
