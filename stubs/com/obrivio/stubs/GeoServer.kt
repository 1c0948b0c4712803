// Stand-in for the location look-ups: ZIP codes (api.zippopotam.us /us/{zip}) and the caller's address and place
// (ip-api.com /json/, ipinfo.io /json, api.ipify.org /), fed by <data>/geo.json.
package com.obrivio.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * The data's `zips` give each ZIP's place (`place name`, `state`, `state abbreviation`); its `clients` give, for the
 * address a request comes from, the public address, ISP (`org`) and ZIP it is seen at. The answer is told apart by
 * the Host name the request asked for.
 */
class GeoServer(host: String, port: Int, dataDir: File) : StubServer(host, port) {

    private val data: JsonObject = File(dataDir, "geo.json").takeIf { it.isFile }
        ?.let { JsonParser.parseString(it.readText()).asJsonObject } ?: JsonObject()

    private fun place(zip: String): JsonObject? = data.getAsJsonObject("zips")?.getAsJsonObject(zip)

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    override fun serve(session: IHTTPSession): Response {
        body(session)
        val name = session.headers["host"].orEmpty().substringBefore(':').lowercase()
        val client = data.getAsJsonObject("clients")?.getAsJsonObject(session.remoteIpAddress)
        val at = client?.let { place(it.str("zip")) }
        val notFound = text(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        return when (name) {
            "api.zippopotam.us" -> {
                val p = session.uri.trim('/').split('/')
                val hit = if (p.size == 2 && p[0] == "us") place(p[1]) else null
                if (hit == null) json(JsonObject(), Response.Status.NOT_FOUND)
                else json(obj("post code" to p[1], "country" to "United States", "country abbreviation" to "US", "places" to listOf(hit)))
            }
            "ip-api.com" -> if (session.uri.trimEnd('/') != "/json") notFound else {
                val all = if (client == null || at == null) obj("status" to "fail", "message" to "reserved range", "query" to session.remoteIpAddress)
                else obj("status" to "success", "country" to "United States", "countryCode" to "US", "region" to at.str("state abbreviation"),
                    "regionName" to at.str("state"), "city" to at.str("place name"), "zip" to client.str("zip"), "isp" to client.str("org"),
                    "query" to client.str("ip"))
                val fields = param(session, "fields")?.split(',')?.map { it.trim() }
                json(if (fields == null) all else JsonObject().apply { all.entrySet().filter { it.key in fields }.forEach { add(it.key, it.value) } })
            }
            "ipinfo.io" -> if (session.uri.trimEnd('/') != "/json") notFound else json(
                if (client == null) obj("ip" to session.remoteIpAddress, "bogon" to true)
                else obj("ip" to client.str("ip"), "city" to at?.str("place name"), "region" to at?.str("state"), "country" to "US",
                    "postal" to client.str("zip"), "org" to client.str("org")))
            "api.ipify.org" -> if (session.uri != "/") notFound else text(Response.Status.OK, "text/plain", client?.str("ip") ?: session.remoteIpAddress)
            else -> notFound
        }
    }
}
