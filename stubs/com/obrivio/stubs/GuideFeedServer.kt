// Stand-in for the community guide feeds (epg-feeds.example: /releases/epg/{feed}.xml.gz as gzipped XMLTV and
// /releases/epg/mappings.json), fed by <data>/epg_feeds.json.
package com.obrivio.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream

/**
 * Each feed of the data lists channels (`id`, `name`) with a `loop` of programmes (`title`, `description`,
 * `category`, `minutes`), laid end to end from the start of yesterday (UTC) to two days ahead of the request.
 * `mappings` is served as `{"mappings":[{providerName, xmltvId}]}`.
 */
class GuideFeedServer(host: String, port: Int, dataDir: File) : StubServer(host, port) {

    private val data: JsonObject = File(dataDir, "epg_feeds.json").takeIf { it.isFile }
        ?.let { JsonParser.parseString(it.readText()).asJsonObject } ?: JsonObject()

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    override fun serve(session: IHTTPSession): Response {
        body(session)
        val file = session.uri.removePrefix("/releases/epg/")
        val notFound = text(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        if (file == session.uri) return notFound
        if (file == "mappings.json") return json(obj("mappings" to (data.getAsJsonArray("mappings") ?: com.google.gson.JsonArray())))
        val channels = data.getAsJsonObject("feeds")?.getAsJsonArray(file.removeSuffix(".xml.gz"))
            ?.takeIf { file.endsWith(".xml.gz") }?.map { it.asJsonObject } ?: return notFound
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val dayMs = 86_400_000L
        val from = System.currentTimeMillis() / dayMs * dayMs - dayMs
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stub-feeds\">\n")
        channels.forEach { sb.append("  <channel id=\"${xml(it.str("id"))}\"><display-name>${xml(it.str("name"))}</display-name></channel>\n") }
        for (c in channels) {
            val loop = c.getAsJsonArray("loop")?.map { it.asJsonObject }.orEmpty().filter { (it.get("minutes")?.asLong ?: 0L) > 0L }
            var t = from
            var i = 0
            while (loop.isNotEmpty() && t < from + 3 * dayMs) {
                val p = loop[i++ % loop.size]
                val stop = t + p.get("minutes").asLong * 60_000L
                sb.append("  <programme start=\"${fmt.format(Date(t))}\" stop=\"${fmt.format(Date(stop))}\" channel=\"${xml(c.str("id"))}\">")
                sb.append("<title lang=\"en\">${xml(p.str("title"))}</title>")
                if (p.str("description").isNotBlank()) sb.append("<desc lang=\"en\">${xml(p.str("description"))}</desc>")
                if (p.str("category").isNotBlank()) sb.append("<category lang=\"en\">${xml(p.str("category"))}</category>")
                sb.append("</programme>\n")
                t = stop
            }
        }
        sb.append("</tv>\n")
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(sb.toString().toByteArray()) } }.toByteArray()
        return newFixedLengthResponse(Response.Status.OK, "application/gzip", gz.inputStream(), gz.size.toLong())
    }
}
