/*
 * Stores live-TV playback state in a private SharedPreferences file. It keeps the last URL and
 * channel ID, plus a most-recent-first list of live IDs held as one pipe-joined string. Writes use
 * apply.
 */
package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences

class PlaybackStateStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each piece is trimmed and blanks are dropped, so a missing key or stray separators give an
     * empty list.
     */
    fun getRecentLiveIds(): List<String> =
        prefs.getString(KEY_RECENT_LIVE_IDS, "").orEmpty()
            .split("|")
            .map { it.trim() }
            .filter { it.isNotBlank() }

    /**
     * An existing id is moved to the front rather than duplicated. With "a|b|c", recording b gives
     * "b|a|c", and take(max) then drops the oldest entries beyond max.
     */
    fun recordRecentLiveId(id: String, max: Int = 50) {
        if (id.isBlank()) return
        val existing = getRecentLiveIds().toMutableList()
        existing.remove(id)
        existing.add(0, id)
        val trimmed = existing.take(max)
        prefs.edit().putString(KEY_RECENT_LIVE_IDS, trimmed.joinToString("|")).apply()
    }

    fun clearRecentLive() {
        prefs.edit().remove(KEY_RECENT_LIVE_IDS).apply()
    }

    fun pushRecentLive(id: String) = recordRecentLiveId(id)

    fun getLastLiveUrl(): String = prefs.getString(KEY_LAST_LIVE_URL, "").orEmpty()
    fun getLastLiveChannelId(): String = prefs.getString(KEY_LAST_LIVE_CHANNEL_ID, "").orEmpty()

    /**
     * This overload leaves the stored channel ID untouched, so it may still belong to an earlier
     * URL.
     */
    fun saveLastLiveChannel(url: String) {
        if (url.isBlank()) return
        prefs.edit().putString(KEY_LAST_LIVE_URL, url).apply()
    }

    fun saveLastLiveChannel(url: String, channelId: String) {
        if (url.isBlank()) return
        prefs.edit()
            .putString(KEY_LAST_LIVE_URL, url)
            .putString(KEY_LAST_LIVE_CHANNEL_ID, channelId)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "hudson_tv_playback_state"
        private const val KEY_LAST_LIVE_URL = "last_live_url"
        private const val KEY_LAST_LIVE_CHANNEL_ID = "last_live_channel_id"
        private const val KEY_RECENT_LIVE_IDS = "recent_live_ids"
    }
}
