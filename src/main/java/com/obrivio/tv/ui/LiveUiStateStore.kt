/*
 * Persists the last live channel id and a non-negative channel index in private SharedPreferences,
 * so the selection can be read back even after a process restart.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.SharedPreferences

class LiveUiStateStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun setLiveSelection(channelId: String?, channelIndex: Int) {
        prefs.edit()
            .putString(KEY_CHANNEL_ID, channelId)
            .putInt(KEY_CHANNEL_INDEX, channelIndex.coerceAtLeast(0))
            .apply()
    }

    fun getLiveChannelId(): String? = prefs.getString(KEY_CHANNEL_ID, null)

    /**
     * The read is clamped again, so a negative value written elsewhere comes back as 0.
     */
    fun getLiveChannelIndex(): Int = prefs.getInt(KEY_CHANNEL_INDEX, 0).coerceAtLeast(0)

    companion object {
        private const val PREFS = "hudson_live_ui_state"
        private const val KEY_CHANNEL_ID = "live_channel_id"
        private const val KEY_CHANNEL_INDEX = "live_channel_index"
    }
}
