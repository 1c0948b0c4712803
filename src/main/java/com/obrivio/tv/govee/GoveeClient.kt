/*
 * Wraps two blocking calls to the Govee HTTP API: listing devices and sending one control command
 * to a device. Each builds a request against apiBase with the API key header, runs it on the
 * calling thread through one shared OkHttpClient and reads the whole body. It returns a Result in
 * which any thrown exception, non-2xx status or unparseable reply becomes a failure. getDevices
 * yields the device and model pairs that control takes as its address.
 */
package com.obrivio.tv.govee

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class GoveeClient(private val apiKey: String, private val apiBase: String = GoveePrefs.DEFAULT_API_BASE) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    fun getDevices(): Result<List<GoveeDevice>> = runCatching {
        val req = Request.Builder()
            .url("$apiBase/v1/devices")
            .header("Govee-API-Key", apiKey)
            .get()
            .build()

        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // error throws, and runCatching turns that into a failed Result whose message carries
            // the status and body.
            if (!resp.isSuccessful) error("HTTP ${resp.code}: $body")
            val root = JSONObject(body)
            val arr = root.optJSONObject("data")?.optJSONArray("devices") ?: JSONArray()
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val mac = o.optString("device").trim()
                    val model = o.optString("model").trim()
                    val name = o.optString("deviceName").trim()
                    // Entries missing a device or model are skipped, while a blank name is kept.
                    if (mac.isBlank() || model.isBlank()) continue
                    add(GoveeDevice(device = mac, model = model, deviceName = name))
                }
            }
        }
    }

    fun control(deviceMac: String, model: String, cmd: GoveeCommand): Result<Unit> = runCatching {
        val payload = JSONObject().apply {
            put("device", deviceMac)
            put("model", model)
            put("cmd", cmd.toCmdJson())
        }
        val req = Request.Builder()
            .url("$apiBase/v1/devices/control")
            .header("Govee-API-Key", apiKey)
            .put(payload.toString().toRequestBody(jsonType))
            .build()

        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("HTTP ${resp.code}: $body")
            val root = runCatching { JSONObject(body) }.getOrNull()
            // A missing code counts as 200. For example, {"code":400,"message":"bad"} fails with
            // "Govee error code=400: bad", and a blank message falls back to the raw body.
            val code = root?.optInt("code", 200) ?: 200
            val msg = root?.optString("message")?.trim().orEmpty()
            if (code != 200) error("Govee error code=$code: ${msg.ifBlank { body }}")
        }
    }
}
