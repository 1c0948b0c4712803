/*
 * Models one playlist source as an immutable record, decides whether it holds enough credentials
 * to be reached, and converts it to and from an org.json object. toJson writes every field under
 * its own property name, and fromJson reads those same names back, so the two must stay in step
 * when a field is added.
 */
package com.obrivio.tv.data

import org.json.JSONObject

/**
 * A configured playlist/credential source. Each provider keeps its own credentials,
 * source toggles and the outcome of its own refresh attempt.
 *
 * The built-in account is represented as a provider with [PRIMARY_ID].
 */
data class Provider(
    val id: String = "",
    val name: String,
    val type: Type,
    val baseUrl: String = "",
    val username: String = "",
    val password: String = "",
    val m3uUrl: String = "",
    val epgXmlUrl: String = "",
    val enabled: Boolean = true,
    val useForLive: Boolean = true,
    val useForVod: Boolean = true,
    val lastSyncOk: Boolean = true,
    val lastSyncTs: Long = 0L,
    val lastError: String = "",
    val addedAt: Long = System.currentTimeMillis(),
    val providerKey: String = "",
) {
    enum class Type { XTREAM, M3U }

    val isPrimary: Boolean get() = id == PRIMARY_ID

    /**
     * True only when the credentials needed to actually reach this provider are present.
     * The primary Xtream provider does not need its own base URL.
     */
    fun hasUsableCredentials(): Boolean = when (type) {
        // Xtream needs username and password, plus a base URL unless this is the primary provider.
        // For example, a non-primary provider with a blank baseUrl returns false even when its
        // username and password are set.
        Type.XTREAM ->
            if (isPrimary) username.isNotBlank() && password.isNotBlank()
            else baseUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
        // An M3U source needs only its playlist URL; epgXmlUrl is not checked here.
        Type.M3U -> m3uUrl.isNotBlank()
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        // Stores the enum constant's name, which fromJson turns back into a Type with valueOf.
        put("type", type.name)
        put("baseUrl", baseUrl)
        put("username", username)
        put("password", password)
        put("m3uUrl", m3uUrl)
        put("epgXmlUrl", epgXmlUrl)
        put("enabled", enabled)
        put("useForLive", useForLive)
        put("useForVod", useForVod)
        put("lastSyncOk", lastSyncOk)
        put("lastSyncTs", lastSyncTs)
        put("lastError", lastError)
        put("addedAt", addedAt)
        put("providerKey", providerKey)
    }

    companion object {
        const val PRIMARY_ID = "primary-xtream"

        /**
         * Missing string keys come back as empty strings and missing toggles as true. A missing or
         * unrecognised type falls back to XTREAM. A missing addedAt takes the current time at
         * parse.
         */
        fun fromJson(o: JSONObject) = Provider(
            id = o.optString("id"),
            name = o.optString("name"),
            type = runCatching { Type.valueOf(o.optString("type", Type.XTREAM.name)) }
                .getOrDefault(Type.XTREAM),
            baseUrl = o.optString("baseUrl"),
            username = o.optString("username"),
            password = o.optString("password"),
            m3uUrl = o.optString("m3uUrl"),
            epgXmlUrl = o.optString("epgXmlUrl"),
            enabled = o.optBoolean("enabled", true),
            useForLive = o.optBoolean("useForLive", true),
            useForVod = o.optBoolean("useForVod", true),
            lastSyncOk = o.optBoolean("lastSyncOk", true),
            lastSyncTs = o.optLong("lastSyncTs", 0L),
            lastError = o.optString("lastError"),
            addedAt = o.optLong("addedAt", System.currentTimeMillis()),
            providerKey = o.optString("providerKey"),
        )
    }
}
