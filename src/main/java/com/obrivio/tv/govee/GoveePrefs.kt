/*
 * Stores the lighting settings in a private SharedPreferences file: enable flag, API key and base,
 * selected devices as a JSON string, and playback reactions. Every getter reads storage on each
 * access and every setter writes with apply(), so this class caches nothing itself. Percent
 * settings are clamped to 1..100 on both write and read.
 */
package com.obrivio.tv.govee

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class GoveePrefs(private val ctx: Context) {

    /**
     * Opened once per instance; all properties share this one file.
     */
    private val sp: SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = sp.getBoolean(K_ENABLED, false)
        set(v) = sp.edit().putBoolean(K_ENABLED, v).apply()

    /**
     * An unset key reads as "", which GoveeController treats as not configured.
     */
    var apiKey: String
        get() = sp.getString(K_API_KEY, "") ?: ""
        set(v) = sp.edit().putString(K_API_KEY, v).apply()

    /** The Govee cloud's address; a run on this machine points it at the stand-in in stubs/govee. */
    var apiBase: String
        get() = sp.getString(K_API_BASE, DEFAULT_API_BASE)?.trimEnd('/') ?: DEFAULT_API_BASE
        set(v) = sp.edit().putString(K_API_BASE, v).apply()

    /**
     * Defaults to "Main Space" when unset.
     */
    var spaceName: String
        get() = sp.getString(K_SPACE_NAME, "Main Space") ?: ""
        set(v) = sp.edit().putString(K_SPACE_NAME, v).apply()

    data class SelectedDevice(
        val deviceMac: String,
        val model: String,
        val name: String
    )

    /**
     * Malformed JSON gives an empty list instead of an exception, and non-object elements or
     * entries with a blank MAC or model are dropped; e.g. [{"deviceMac":"A","model":"M"}, 5,
     * {"model":"M"}] yields one device with an empty name.
     */
    fun getSelectedDevices(): List<SelectedDevice> {
        val raw = sp.getString(K_SELECTED_DEVICES, "[]") ?: "[]"
        val arrRes = runCatching { JSONArray(raw) }
        val arr = arrRes.getOrElse { JSONArray() }
        val out = mutableListOf<SelectedDevice>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // optString gives "" for a missing field, which the blank check below then rejects.
            val mac = o.optString("deviceMac")
            val model = o.optString("model")
            val name = o.optString("name")
            // Entries without a device id or model are skipped
            if (mac.isBlank() || model.isBlank()) continue
            out += SelectedDevice(mac, model, name)
        }
        return out
    }

    /**
     * Replaces the whole stored list; duplicates are kept as given.
     */
    fun setSelectedDevices(list: List<SelectedDevice>) {
        val arr = JSONArray()
        list.forEach {
            val o = JSONObject()
            o.put("deviceMac", it.deviceMac)
            o.put("model", it.model)
            o.put("name", it.name)
            arr.put(o)
        }
        // apply() writes in the background, but reads through the same SharedPreferences see the
        // new value at once.
        sp.edit().putString(K_SELECTED_DEVICES, arr.toString()).apply()
    }

    var dimOnPlayback: Boolean
        get() = sp.getBoolean(K_DIM_ON_PLAYBACK, true)
        set(v) = sp.edit().putBoolean(K_DIM_ON_PLAYBACK, v).apply()

    /**
     * Clamping on read keeps any out-of-range stored value within 1..100; default is 15.
     */
    var dimPercent: Int
        get() = sp.getInt(K_DIM_PERCENT, 15).coerceIn(1, 100)
        set(v) = sp.edit().putInt(K_DIM_PERCENT, v.coerceIn(1, 100)).apply()

    var brightenOnPause: Boolean
        get() = sp.getBoolean(K_BRIGHTEN_ON_PAUSE, true)
        set(v) = sp.edit().putBoolean(K_BRIGHTEN_ON_PAUSE, v).apply()

    /**
     * Default is 80.
     */
    var pausePercent: Int
        get() = sp.getInt(K_PAUSE_PERCENT, 80).coerceIn(1, 100)
        set(v) = sp.edit().putInt(K_PAUSE_PERCENT, v.coerceIn(1, 100)).apply()

    /**
     * Defaults to off, while the dim and brighten reactions default to on.
     */
    var signalOnBuffering: Boolean
        get() = sp.getBoolean(K_SIGNAL_ON_BUFFERING, false)
        set(v) = sp.edit().putBoolean(K_SIGNAL_ON_BUFFERING, v).apply()

    var turnOffOnPlayback: Boolean
        get() = sp.getBoolean(K_TURN_OFF_ON_PLAYBACK, false)
        set(v) = sp.edit().putBoolean(K_TURN_OFF_ON_PLAYBACK, v).apply()

    companion object {
        private const val PREFS = "hudson_govee_prefs"
        private const val K_ENABLED = "enabled"
        private const val K_API_KEY = "api_key"
        private const val K_SPACE_NAME = "space_name"
        private const val K_API_BASE = "api_base"
        // apiBase strips trailing slashes from any stored value before use.
        const val DEFAULT_API_BASE = "https://developer-api.govee.com"
        // Changing this key string would leave previously stored selections unread.
        private const val K_SELECTED_DEVICES = "selected_devices_v1"
        private const val K_DIM_ON_PLAYBACK = "dim_on_playback"
        private const val K_DIM_PERCENT = "dim_percent"
        private const val K_BRIGHTEN_ON_PAUSE = "brighten_on_pause"
        private const val K_PAUSE_PERCENT = "pause_percent"
        private const val K_SIGNAL_ON_BUFFERING = "signal_on_buffering"
        private const val K_TURN_OFF_ON_PLAYBACK = "turn_off_on_playback"
    }
}
