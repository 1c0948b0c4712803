package com.obrivio.tv.admin

/**
 * Settings of the admin back end (R2 object store).
 *
 * The R2 fields are read from Java system properties, so a run sets them with
 * `-Dhudson.admin.r2_endpoint=… -Dhudson.admin.r2_bucket=… -Dhudson.admin.r2_access_key=…
 * -Dhudson.admin.r2_secret_key=…`. An unset property reads as blank; HudsonTvApp then turns
 * [enabled] off, which switches the whole admin side (heartbeat, commands, chat, OTA, logs,
 * cloud sync) off.
 */
object AdminConfig {
    val R2_ENDPOINT: String get() = System.getProperty("hudson.admin.r2_endpoint", "").trim()
    val R2_BUCKET: String get() = System.getProperty("hudson.admin.r2_bucket", "").trim()
    val R2_ACCESS_KEY: String get() = System.getProperty("hudson.admin.r2_access_key", "").trim()
    val R2_SECRET_KEY: String get() = System.getProperty("hudson.admin.r2_secret_key", "").trim()

    /** Cleared by HudsonTvApp when an R2 field is blank. */
    @Volatile var enabled: Boolean = true

    /** The kill switch, read as a property (`AdminConfig.isEnabled`) ... */
    @get:JvmName("isEnabledValue")
    val isEnabled: Boolean get() = enabled

    /** ... and as a call (`AdminConfig.isEnabled()`). */
    fun isEnabled(): Boolean = enabled

    fun heartbeatKey(deviceId: String): String = "devices/$deviceId/heartbeat.json"

    fun commandsKey(deviceId: String): String = "devices/$deviceId/commands.json"

    fun messagesKey(deviceId: String): String = "devices/$deviceId/messages.json"

    fun logKey(deviceId: String, iso: String): String = "devices/$deviceId/logs/$iso.json"
}
