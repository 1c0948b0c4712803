// Stand-in for TheTVDB API v4 (/v4/login, /v4/search, /v4/series/{id}/extended, /v4/lists/trending) and its artwork
// server (the file of the asked name in <data>/images), fed by <data>/tvdb.json.
package com.obrivio.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID

/**
 * Login takes an `apikey` listed in the data's `api_keys` and hands out a bearer token that the other calls need.
 * Series and movies come from the data's `series` and `movies` (id, name, year, image, overview, popularity).
 */
class TvdbServer(host: String, port: Int, private val dataDir: File) : StubServer(host, port) {

    /**
     * Answers TheTVDB-style calls from tvdb.json, which is read once (an empty object if the file
     * is missing). Requests to an artworks. host get a file from images by name. A POST login with
     * a listed apikey adds a random UUID token to an in-memory set, and every other call needs
     * that token as its bearer. Search matches names by substring, and trending ranks both lists
     * by popularity.
     */
    private val data: JsonObject = File(dataDir, "tvdb.json").takeIf { it.isFile }
        ?.let { JsonParser.parseString(it.readText()).asJsonObject } ?: JsonObject()
    private val tokens = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun all(kind: String): List<JsonObject> = data.getAsJsonArray(kind)?.map { it.asJsonObject }.orEmpty()

    private fun norm(s: String) = s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    private fun reply(data: Any?, status: Response.Status = Response.Status.OK) =
        json(obj("status" to if (status == Response.Status.OK) "success" else "failure", "data" to data), status)

    override fun serve(session: IHTTPSession): Response {
        val raw = body(session)
        val p = session.uri.trim('/').split('/')
        if (session.headers["host"].orEmpty().startsWith("artworks.")) return serveFile(session, File(dataDir, "images/${File(session.uri).name}"))
        if (p == listOf("v4", "login") && session.method == Method.POST) {
            val key = runCatching { parseJson(raw).asJsonObject.get("apikey").asString }.getOrNull()
            if (key == null || key !in data.getAsJsonArray("api_keys")?.map { it.asString }.orEmpty()) return reply(null, Response.Status.UNAUTHORIZED)
            return reply(obj("token" to UUID.randomUUID().toString().also { tokens += it }))
        }
        if (session.headers["authorization"]?.removePrefix("Bearer ")?.trim() !in tokens) return reply(null, Response.Status.UNAUTHORIZED)
        val limit = param(session, "limit")?.toIntOrNull() ?: 20
        fun item(o: JsonObject, type: String) = obj("id" to o.str("id"), "tvdb_id" to o.str("id"), "name" to o.str("name"), "type" to type,
            "year" to o.str("year"), "image" to o.str("image"), "image_url" to o.str("image"), "overview" to o.str("overview"),
            "popularity" to (o.get("popularity")?.asDouble ?: 0.0))
        return when {
            p == listOf("v4", "search") -> {
                val q = norm(param(session, "query").orEmpty())
                val kinds = when (param(session, "type")) { "series" -> listOf("series"); "movie" -> listOf("movies"); else -> listOf("series", "movies") }
                reply(JsonArray().apply {
                    kinds.flatMap { k -> all(k).map { it to if (k == "series") "series" else "movie" } }
                        .filter { q.isNotEmpty() && norm(it.first.str("name")).contains(q) }.take(limit).forEach { add(item(it.first, it.second)) }
                })
            }
            p.size == 4 && p[0] == "v4" && p[1] == "series" && p[3] == "extended" ->
                all("series").firstOrNull { it.str("id") == p[2] }?.let { reply(item(it, "series")) } ?: reply(null, Response.Status.NOT_FOUND)
            p == listOf("v4", "lists", "trending") -> reply(JsonArray().apply {
                (all("series").map { it to "series" } + all("movies").map { it to "movie" })
                    .sortedByDescending { it.first.get("popularity")?.asDouble ?: 0.0 }.take(limit).forEach { add(item(it.first, it.second)) }
            })
            else -> reply(null, Response.Status.NOT_FOUND)
        }
    }
}
