// Stand-in for the trailer worker (/find/tv, /trailer/{id}, /blob/{type}/{id}.mp4, /health) and the YouTube trailer
// extractors (/resolve?key=, /yt/{key}.mp4), fed by <data>/tmdb.json and <data>/media.
package com.obrivio.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * A title has a trailer when its TMDB data lists a YouTube video of type "Trailer"; the worker's MP4 of it
 * (which the real one extracts from YouTube) is the data's sample clip, `media/sample.mp4`. The extractors turn such a
 * video's YouTube key into the address of that clip (`{"ok":true,"url":…}`); another key gets `{"ok":false}`.
 */
class TrailerServer(host: String, port: Int, private val dataDir: File) : StubServer(host, port) {

    private val data: JsonObject = JsonParser.parseString(File(dataDir, "tmdb.json").readText()).asJsonObject

    private fun find(type: String, id: String): JsonObject? =
        data.getAsJsonArray(type)?.map { it.asJsonObject }?.firstOrNull { it.get("id")?.asString == id }

    private fun hasTrailer(type: String, id: String): Boolean =
        find(type, id)?.getAsJsonObject("videos")?.getAsJsonArray("results")?.map { it.asJsonObject }
            ?.any { it.get("site")?.asString == "YouTube" && it.get("type")?.asString == "Trailer" } == true

    private fun isTrailerKey(key: String): Boolean = listOf("movie", "tv").any { type ->
        data.getAsJsonArray(type)?.any { t ->
            t.asJsonObject.getAsJsonObject("videos")?.getAsJsonArray("results")?.map { it.asJsonObject }
                ?.any { it.get("site")?.asString == "YouTube" && it.get("key")?.asString == key } == true
        } == true
    }

    private fun norm(s: String) = s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    override fun serve(session: IHTTPSession): Response {
        val p = session.uri.trim('/').split('/')
        val notFound = text(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        return when {
            p == listOf("find", "tv") -> {
                val title = norm(param(session, "title").orEmpty())
                val hit = data.getAsJsonArray("tv")?.map { it.asJsonObject }
                    ?.firstOrNull { title.isNotEmpty() && norm(it.get("name")?.asString.orEmpty()) == title }
                hit?.let { json(obj("tmdbId" to it.get("id").asString)) } ?: notFound
            }
            p.size == 2 && p[0] == "trailer" -> {
                val type = if (param(session, "type") == "tv") "tv" else "movie"
                if (!hasTrailer(type, p[1])) notFound
                else text(Response.Status.REDIRECT, MIME_PLAINTEXT, "").apply { addHeader("Location", "${origin(session)}/blob/$type/${p[1]}.mp4") }
            }
            p.size == 3 && p[0] == "blob" && p[2].endsWith(".mp4") ->
                if (hasTrailer(p[1], p[2].removeSuffix(".mp4"))) serveFile(session, File(dataDir, "media/sample.mp4")) else notFound
            p == listOf("resolve") -> param(session, "key").orEmpty().let { key ->
                if (isTrailerKey(key)) json(obj("ok" to true, "url" to "${origin(session)}/yt/$key.mp4")) else json(obj("ok" to false), Response.Status.NOT_FOUND)
            }
            p.size == 2 && p[0] == "yt" && isTrailerKey(p[1].removeSuffix(".mp4")) -> serveFile(session, File(dataDir, "media/sample.mp4"))
            p == listOf("health") -> text(Response.Status.OK, MIME_PLAINTEXT, "ok")
            else -> notFound
        }
    }
}
