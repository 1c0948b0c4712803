// Stand-in for the Govee cloud API (v1): lists the devices of <data>/govee.json and keeps the state its control commands set, in memory.
package com.obrivio.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * `GET /v1/devices` lists the devices, `PUT /v1/devices/control` `{device, model, cmd:{name, value}}` applies a
 * command the device supports, `GET /v1/devices/state?device=&model=` reads back what the commands set. Every call
 * needs the `Govee-API-Key` header; a key not in the data's `api_keys` (when it names any) is refused.
 */
class GoveeServer(host: String, port: Int, dataDir: File) : StubServer(host, port) {

    private val data: JsonObject = File(dataDir, "govee.json").takeIf { it.isFile }
        ?.let { JsonParser.parseString(it.readText()).asJsonObject } ?: JsonObject()
    private val apiKeys: Set<String> = data.getAsJsonArray("api_keys")?.map { it.asString }?.toSet().orEmpty()
    private val devices = data.getAsJsonArray("devices")?.map { it.asJsonObject }.orEmpty()
    /** device|model → property → value, as the last commands left it. */
    private val states = mutableMapOf<String, JsonObject>()

    /** Every control command accepted, oldest first ("device name value"). */
    val commands: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    override fun serve(session: IHTTPSession): Response {
        val raw = body(session)
        val key = session.headers["govee-api-key"]?.trim()
        if (key.isNullOrBlank() || (apiKeys.isNotEmpty() && key !in apiKeys)) {
            return reply(401, "Invalid API Key", null, Response.Status.UNAUTHORIZED)
        }
        return when {
            session.method == Method.GET && session.uri == "/v1/devices" -> {
                val list = com.google.gson.JsonArray()
                devices.forEach { list.add(it) }
                reply(200, "Success", obj("devices" to list))
            }
            session.method == Method.PUT && session.uri == "/v1/devices/control" -> control(raw)
            session.method == Method.GET && session.uri == "/v1/devices/state" -> {
                val id = "${param(session, "device")}|${param(session, "model")}"
                if (devices.none { idOf(it) == id }) return reply(400, "Device Not Found", null, Response.Status.BAD_REQUEST)
                synchronized(states) { reply(200, "Success", states[id]?.deepCopy() ?: JsonObject()) }
            }
            else -> text(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        }
    }

    private fun control(raw: ByteArray): Response {
        val req = runCatching { parseJson(raw).asJsonObject }.getOrNull()
            ?: return reply(400, "Invalid JSON", null, Response.Status.BAD_REQUEST)
        val id = "${req.get("device")?.asString}|${req.get("model")?.asString}"
        val device = devices.firstOrNull { idOf(it) == id }
            ?: return reply(400, "Device Not Found", null, Response.Status.BAD_REQUEST)
        val cmd = req.getAsJsonObject("cmd") ?: return reply(400, "Missing cmd", null, Response.Status.BAD_REQUEST)
        val name = cmd.get("name")?.asString.orEmpty()
        val supported = device.getAsJsonArray("supportCmds")?.map { it.asString }.orEmpty()
        if (name !in supported) return reply(400, "Unsupported Cmd: $name", null, Response.Status.BAD_REQUEST)
        val value = cmd.get("value")
        val valid = when (name) {
            "turn" -> value?.isJsonPrimitive == true && value.asString in setOf("on", "off")
            "brightness" -> value?.isJsonPrimitive == true && value.asInt in 0..100
            "colorTem" -> value?.isJsonPrimitive == true && value.asInt in 2000..9000
            "color" -> value?.isJsonObject == true
            else -> false
        }
        if (!valid) return reply(400, "Invalid value for $name", null, Response.Status.BAD_REQUEST)
        synchronized(states) { states.getOrPut(id) { JsonObject() }.add(name, value) }
        commands += "${req.get("device")?.asString} $name $value"
        return reply(200, "Success", JsonObject())
    }

    private fun idOf(d: JsonObject) = "${d.get("device")?.asString}|${d.get("model")?.asString}"

    private fun reply(code: Int, message: String, data: Any?, status: Response.Status = Response.Status.OK): Response =
        json(obj("code" to code, "message" to message, "data" to data), status)
}
