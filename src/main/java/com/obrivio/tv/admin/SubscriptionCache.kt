/*
 * Holds the latest subscription status, expiry and connection counts parsed from a user-info JSON
 * object, in volatile fields that update overwrites.
 */
package com.obrivio.tv.admin

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

object SubscriptionCache {
    @Volatile var status: String? = null
    @Volatile var expiryDate: String? = null
    @Volatile var maxConnections: Int = 0
    @Volatile var activeConnections: Int = 0

    @JvmName("readMaxConnections")
    fun getMaxConnections(): Int = maxConnections

    fun update(userInfo: JSONObject) {
        // A failure partway leaves fields assigned before it updated and later ones unchanged.
        runCatching {
            status = userInfo.optString("status").ifBlank { null }
            // The value may arrive as a string or a number; an unparsable string falls back to the
            // int read, then 0.
            maxConnections = userInfo.optString("max_connections", "0").toIntOrNull()
                ?: userInfo.optInt("max_connections", 0)
            activeConnections = userInfo.optString("active_cons", "0").toIntOrNull()
                ?: userInfo.optInt("active_cons", 0)
            val exp = userInfo.optLong("exp_date", 0L)
            // exp_date is in epoch seconds, scaled to milliseconds; zero, negative or absent gives
            // null.
            expiryDate = if (exp > 0L) {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.format(Date(exp * 1000L))
            } else null
        }
    }
}
