// Stand-in for the household web portal (data.HouseholdPortal): household keys, claim codes, names, config and the now-watching board.
package com.obrivio.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.SecureRandom

/**
 * Under `/hh/{hid}/`: `POST provision` → `{key}` (a new key for the household, earlier ones stay valid; the bootstrap secret is not
 * checked); with `Authorization: Bearer <key>`: `POST code` → `{code}` (a new six-character claim code),
 * `GET name` → `{name}`, `GET config` → the household's config, `GET|PUT watching` → `{devices}`. Names and configs
 * come from `<data>/portal.json` (`{"households": {"<hid>": {"name": …, "config": {…}}}}`); `"*"` applies to
 * any household. A missing or wrong key gets 401; there is no config stream (404), so the app polls.
 */
class PortalServer(host: String, port: Int, dataDir: File?) : StubServer(host, port) {

    private val households: JsonObject = dataDir?.let { File(it, "portal.json") }?.takeIf { it.isFile }
        ?.let { JsonParser.parseString(it.readText()).asJsonObject.getAsJsonObject("households") } ?: JsonObject()
    private val keys = mutableMapOf<String, MutableSet<String>>()
    private val watching = mutableMapOf<String, JsonElement>()
    private val rng = SecureRandom()

    /** Claim codes minted, code → household id. */
    val codes: MutableMap<String, String> = java.util.Collections.synchronizedMap(mutableMapOf())

    override fun serve(session: IHTTPSession): Response {
        val raw = body(session)
        val parts = session.uri.split('/').filter { it.isNotEmpty() }
        if (parts.size < 3 || parts[0] != "hh") return text(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        val hid = parts[1]
        val action = parts.drop(2).joinToString("/")
        synchronized(this) {
            if (action == "provision" && session.method == Method.POST) {
                val key = token(32).also { keys.getOrPut(hid) { mutableSetOf() } += it }
                return json(obj("key" to key))
            }
            val bearer = session.headers["authorization"]?.removePrefix("Bearer ")?.trim()
            if (bearer == null || keys[hid]?.contains(bearer) != true) return json(obj("error" to "unauthorized"), Response.Status.UNAUTHORIZED)
            val household = households.getAsJsonObject(hid) ?: households.getAsJsonObject("*") ?: JsonObject()
            return when {
                action == "code" && session.method == Method.POST -> {
                    val code = token(6).uppercase().also { codes[it] = hid }
                    json(obj("code" to code))
                }
                action == "name" && session.method == Method.GET -> json(obj("name" to household.get("name")?.asString))
                action == "config" && session.method == Method.GET -> json(household.get("config") ?: JsonObject())
                action == "watching" && session.method == Method.GET -> json(obj("devices" to (watching[hid] ?: com.google.gson.JsonArray())))
                action == "watching" && session.method == Method.PUT -> {
                    watching[hid] = parseJson(raw).asJsonObject.get("devices")
                    json(obj("ok" to true))
                }
                else -> text(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
            }
        }
    }

    private fun token(len: Int): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789abcdefghijkmnpqrstuvwxyz"
        return (1..len).map { chars[rng.nextInt(if (len <= 6) 32 else chars.length)] }.joinToString("")
    }
}
