// Stand-in for the IPTV panel (Xtream Codes API: player_api.php, xmltv.php, get.php and the stream paths), fed by <data>/panel.json.
package com.obrivio.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class PanelServer(host: String, port: Int, private val dataDir: File) : StubServer(host, port) {

    private val data: JsonObject = JsonParser.parseString(File(dataDir, "panel.json").readText()).asJsonObject

    private data class Programme(val title: String, val description: String, val start: Long, val stop: Long, val category: String = "")

    override fun serve(session: IHTTPSession): Response {
        body(session)
        val uri = session.uri
        return when {
            uri.endsWith("/player_api.php") -> playerApi(session)
            uri.endsWith("/xmltv.php") -> xmltv(session)
            uri.endsWith("/get.php") -> m3u(session)
            uri == "/" -> text(Response.Status.OK, MIME_PLAINTEXT, "")
            else -> stream(session)
        }
    }

    // ── accounts ───────────────────────────────────────────────────────────

    private fun user(username: String?, password: String?): JsonObject? =
        list("users").firstOrNull { it.str("username") == username && it.str("password") == password }

    private fun isActive(u: JsonObject?) = u != null && u.str("status").equals("Active", ignoreCase = true)

    private fun login(session: IHTTPSession, u: JsonObject): JsonObject {
        val userInfo = u.deepCopy().apply {
            addProperty("auth", 1)
            if (!has("message")) addProperty("message", "")
            if (!has("allowed_output_formats")) add("allowed_output_formats", gson.toJsonTree(listOf("m3u8", "ts")))
        }
        val hostHeader = session.headers["host"] ?: "$hostname:$listeningPort"
        val now = System.currentTimeMillis()
        // A real panel reports its own configured address and settings. Here server_info is built
        // from the request's Host header instead, with port 80 when that header has none. The
        // protocol is fixed to http, the HTTPS and RTMP ports are left empty and the timezone is
        // fixed to UTC.
        val serverInfo = obj(
            "url" to hostHeader.substringBeforeLast(':').removePrefix("[").removeSuffix("]"),
            "port" to (hostHeader.substringAfterLast(':', "").ifBlank { "80" }),
            "https_port" to "",
            "server_protocol" to "http",
            "rtmp_port" to "",
            "timezone" to "UTC",
            "timestamp_now" to now / 1000,
            "time_now" to utc("yyyy-MM-dd HH:mm:ss").format(Date(now)),
        )
        return JsonObject().apply { add("user_info", userInfo); add("server_info", serverInfo) }
    }

    // ── player_api.php ─────────────────────────────────────────────────────

    private fun playerApi(session: IHTTPSession): Response {
        val u = user(param(session, "username"), param(session, "password"))
        val action = param(session, "action")
        if (u == null || (action != null && action != "user_info" && !isActive(u))) {
            return json(JsonObject().apply { add("user_info", obj("auth" to 0)) })
        }
        val category = param(session, "category_id")?.takeIf { it.isNotBlank() }
        return json(when (action) {
            null, "user_info" -> login(session, u)
            "get_live_categories" -> data.getAsJsonArray("live_categories") ?: JsonArray()
            "get_vod_categories" -> data.getAsJsonArray("vod_categories") ?: JsonArray()
            "get_series_categories" -> data.getAsJsonArray("series_categories") ?: JsonArray()
            "get_live_streams" -> catalog("live_streams", category, "live")
            "get_vod_streams" -> catalog("vod_streams", category, "movie")
            "get_series" -> catalog("series", category, "series")
            "get_vod_info" -> vodInfo(param(session, "vod_id") ?: param(session, "stream_id"))
            "get_series_info" -> seriesInfo(param(session, "series_id"))
            "get_short_epg" -> shortEpg(param(session, "stream_id"), param(session, "limit")?.toIntOrNull() ?: 4)
            "get_simple_data_table", "get_epg" -> dataTable(param(session, "stream_id"))
            else -> JsonArray()
        })
    }

    /** A catalogue list as a panel sends it: filtered by category, numbered, without the stand-in's own keys. */
    private fun catalog(name: String, category: String?, streamType: String): JsonArray {
        val out = JsonArray()
        list(name).forEachIndexed { i, item ->
            if (category != null && item.str("category_id") != category) return@forEachIndexed
            out.add(item.deepCopy().apply {
                remove("media"); remove("info"); remove("episodes")
                if (!has("num")) addProperty("num", i + 1)
                if (!has("stream_type") && streamType != "series") addProperty("stream_type", streamType)
            })
        }
        return out
    }

    private fun vodInfo(id: String?): JsonElement {
        val item = list("vod_streams").firstOrNull { it.str("stream_id") == id }
            ?: return JsonObject().apply { add("info", JsonArray()); add("movie_data", JsonArray()) }
        val info = (item.getAsJsonObject("info")?.deepCopy() ?: JsonObject()).apply {
            if (!has("name")) addProperty("name", item.str("name"))
            if (!has("plot") && item.has("plot")) addProperty("plot", item.str("plot"))
            if (!has("movie_image") && item.has("stream_icon")) addProperty("movie_image", item.str("stream_icon"))
            if (!has("cover_big") && item.has("stream_icon")) addProperty("cover_big", item.str("stream_icon"))
        }
        val movieData = obj(
            "stream_id" to item.get("stream_id"),
            "name" to item.str("name"),
            "added" to item.str("added"),
            "category_id" to item.str("category_id"),
            "container_extension" to item.str("container_extension"),
            "custom_sid" to "",
            "direct_source" to "",
        )
        return JsonObject().apply { add("info", info); add("movie_data", movieData) }
    }

    private fun seriesInfo(id: String?): JsonElement {
        val item = list("series").firstOrNull { it.str("series_id") == id }
            ?: return JsonObject().apply { add("seasons", JsonArray()); add("info", JsonArray()); add("episodes", JsonArray()) }
        val info = item.deepCopy().apply {
            remove("media"); remove("episodes"); remove("info")
            item.getAsJsonObject("info")?.entrySet()?.forEach { (k, v) -> add(k, v) }
        }
        val episodes = JsonObject()
        val seasons = JsonArray()
        item.getAsJsonObject("episodes")?.entrySet()?.forEach { (season, eps) ->
            val list = JsonArray()
            eps.asJsonArray.forEach { ep -> list.add(ep.asJsonObject.deepCopy().apply {
                remove("media"); addProperty("season", season.toIntOrNull() ?: 0); addProperty("episode_id", str("id"))
                // The length and synopsis also beside the episode's other fields, where clients read them.
                for (k in listOf("duration_secs", "duration", "plot")) getAsJsonObject("info")?.get(k)?.takeIf { !has(k) }?.let { add(k, it) }
            }) }
            episodes.add(season, list)
            seasons.add(obj(
                "season_number" to (season.toIntOrNull() ?: 0),
                "name" to "Season $season",
                "episode_count" to list.size(),
                "cover" to item.str("cover"),
                "air_date" to (list.firstOrNull()?.asJsonObject?.let { it.str("air_date").ifBlank { it.getAsJsonObject("info")?.str("releasedate") } } ?: ""),
            ))
        }
        return JsonObject().apply { add("seasons", seasons); add("info", info); add("episodes", episodes) }
    }

    // ── EPG ────────────────────────────────────────────────────────────────

    private val startedAt = System.currentTimeMillis() / 1000

    /**
     * Programmes of an XMLTV channel id: fixed ones from "epg" (a "start"/"stop" time, or "start_offset_min" from the
     * stand-in's start and "minutes"), plus "epg_loop" repeated from a week back to three days ahead.
     */
    private fun programmes(channelId: String): List<Programme> {
        val out = ArrayList<Programme>()
        data.getAsJsonObject("epg")?.getAsJsonArray(channelId)?.forEach { e ->
            val p = e.asJsonObject
            val offset = p.get("start_offset_min")?.asLong
            val start = offset?.let { startedAt + it * 60 } ?: time(p.get("start"))
            val stop = if (offset != null) start + (p.get("minutes")?.asLong ?: 0L) * 60 else time(p.get("stop"))
            if (start > 0 && stop > start) out += Programme(p.str("title"), p.str("description"), start, stop, p.str("category"))
        }
        val loop = data.getAsJsonObject("epg_loop")?.getAsJsonArray(channelId)?.map { it.asJsonObject }.orEmpty()
            .filter { (it.get("minutes")?.asLong ?: 0L) > 0L }
        if (loop.isNotEmpty()) {
            val now = System.currentTimeMillis() / 1000
            var t = now - now % 86_400 - 7 * 86_400
            var i = 0
            while (t < now + 3 * 86_400) {
                val p = loop[i++ % loop.size]
                val stop = t + p.get("minutes").asLong * 60
                out += Programme(p.str("title"), p.str("description"), t, stop, p.str("category"))
                t = stop
            }
        }
        return out.sortedBy { it.start }
    }

    private fun liveStream(id: String?) = list("live_streams").firstOrNull { it.str("stream_id") == id }

    private fun listing(stream: JsonObject, p: Programme, index: Int, table: Boolean): JsonObject {
        val fmt = utc("yyyy-MM-dd HH:mm:ss")
        val b64 = Base64.getEncoder()
        return obj(
            "id" to "${stream.str("stream_id")}${p.start}",
            "epg_id" to "$index",
            "title" to b64.encodeToString(p.title.toByteArray()),
            "lang" to "en",
            "start" to fmt.format(Date(p.start * 1000)),
            "end" to fmt.format(Date(p.stop * 1000)),
            "description" to b64.encodeToString(p.description.toByteArray()),
            "channel_id" to stream.str("epg_channel_id"),
            "start_timestamp" to "${p.start}",
            "stop_timestamp" to "${p.stop}",
            "stream_id" to stream.str("stream_id"),
        ).apply {
            if (table) {
                val now = System.currentTimeMillis() / 1000
                addProperty("now_playing", if (p.start <= now && now < p.stop) 1 else 0)
                addProperty("has_archive", if (inArchive(stream, p.start) && p.stop <= now) 1 else 0)
            }
        }
    }

    private fun shortEpg(streamId: String?, limit: Int): JsonObject {
        val stream = liveStream(streamId) ?: return JsonObject().apply { add("epg_listings", JsonArray()) }
        val now = System.currentTimeMillis() / 1000
        val out = JsonArray()
        programmes(stream.str("epg_channel_id")).filter { it.stop > now }.take(limit)
            .forEachIndexed { i, p -> out.add(listing(stream, p, i, false)) }
        return JsonObject().apply { add("epg_listings", out) }
    }

    private fun dataTable(streamId: String?): JsonObject {
        val stream = liveStream(streamId) ?: return JsonObject().apply { add("epg_listings", JsonArray()) }
        val out = JsonArray()
        programmes(stream.str("epg_channel_id")).forEachIndexed { i, p -> out.add(listing(stream, p, i, true)) }
        return JsonObject().apply { add("epg_listings", out) }
    }

    private fun inArchive(stream: JsonObject, startSec: Long): Boolean {
        if (stream.str("tv_archive") != "1") return false
        val days = stream.str("tv_archive_duration").toLongOrNull() ?: 0L
        val now = System.currentTimeMillis() / 1000
        return startSec <= now && startSec >= now - days * 86_400
    }

    private fun xmltv(session: IHTTPSession): Response {
        if (!isActive(user(param(session, "username"), param(session, "password")))) {
            return text(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "")
        }
        val fmt = utc("yyyyMMddHHmmss Z")
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stub-panel\">\n")
        val channels = list("live_streams").filter { it.str("epg_channel_id").isNotBlank() }
            .distinctBy { it.str("epg_channel_id") }
        for (c in channels) {
            sb.append("  <channel id=\"${xml(c.str("epg_channel_id"))}\"><display-name>${xml(c.str("name"))}</display-name>")
            if (c.str("stream_icon").isNotBlank()) sb.append("<icon src=\"${xml(c.str("stream_icon"))}\"/>")
            sb.append("</channel>\n")
        }
        for (c in channels) {
            val id = c.str("epg_channel_id")
            for (p in programmes(id)) {
                sb.append("  <programme start=\"${fmt.format(Date(p.start * 1000))}\" stop=\"${fmt.format(Date(p.stop * 1000))}\" channel=\"${xml(id)}\">")
                sb.append("<title lang=\"en\">${xml(p.title)}</title>")
                if (p.description.isNotBlank()) sb.append("<desc lang=\"en\">${xml(p.description)}</desc>")
                if (p.category.isNotBlank()) sb.append("<category lang=\"en\">${xml(p.category)}</category>")
                sb.append("</programme>\n")
            }
        }
        sb.append("</tv>\n")
        return text(Response.Status.OK, "application/xml; charset=utf-8", sb.toString())
    }

    // ── get.php (M3U) ──────────────────────────────────────────────────────

    private fun m3u(session: IHTTPSession): Response {
        val username = param(session, "username"); val password = param(session, "password")
        if (!isActive(user(username, password))) return text(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "")
        val base = "http://${session.headers["host"] ?: "$hostname:$listeningPort"}"
        val liveExt = if (param(session, "output") in setOf("m3u8", "hls")) "m3u8" else "ts"
        val plus = param(session, "type") == "m3u_plus"
        fun group(cats: String, id: String) =
            list(cats).firstOrNull { it.str("category_id") == id }?.str("category_name").orEmpty()
        val sb = StringBuilder("#EXTM3U\n")
        fun entry(name: String, tvgId: String, logo: String, groupTitle: String, url: String) {
            sb.append("#EXTINF:-1")
            if (plus) sb.append(" tvg-id=\"$tvgId\" tvg-name=\"$name\" tvg-logo=\"$logo\" group-title=\"$groupTitle\"")
            sb.append(",$name\n$url\n")
        }
        for (s in list("live_streams")) entry(s.str("name"), s.str("epg_channel_id"), s.str("stream_icon"),
            group("live_categories", s.str("category_id")), "$base/live/$username/$password/${s.str("stream_id")}.$liveExt")
        for (s in list("vod_streams")) entry(s.str("name"), "", s.str("stream_icon"), group("vod_categories", s.str("category_id")),
            "$base/movie/$username/$password/${s.str("stream_id")}.${s.str("container_extension").ifBlank { "mp4" }}")
        for (s in list("series")) {
            s.getAsJsonObject("episodes")?.entrySet()?.forEach { (_, eps) ->
                eps.asJsonArray.forEach { e ->
                    val ep = e.asJsonObject
                    entry(ep.str("title").ifBlank { s.str("name") }, "", s.str("cover"), group("series_categories", s.str("category_id")),
                        "$base/series/$username/$password/${ep.str("id")}.${ep.str("container_extension").ifBlank { "mp4" }}")
                }
            }
        }
        return text(Response.Status.OK, "audio/x-mpegurl", sb.toString())
    }

    // ── stream paths ───────────────────────────────────────────────────────

    private fun stream(session: IHTTPSession): Response {
        val parts = session.uri.trim('/').split('/')
        val notFound = text(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        if (parts.size < 4) return notFound
        val kind = parts[0]
        if (!isActive(user(parts[1], parts[2]))) return text(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "")
        val last = parts.last()
        val id = last.substringBefore('.')
        val ext = last.substringAfter('.', "")
        return when (kind) {
            "live" -> {
                val s = liveStream(id) ?: return notFound
                if (ext == "m3u8" && param(session, "seg") == null) livePlaylist(id)
                else if (ext == "ts" && param(session, "seg") == null) liveTs(s, notFound)
                else media(session, s, notFound)
            }
            "movie" -> media(session, list("vod_streams").firstOrNull { it.str("stream_id") == id } ?: return notFound, notFound)
            "series" -> {
                for (series in list("series")) {
                    series.getAsJsonObject("episodes")?.entrySet()?.forEach { (_, eps) ->
                        eps.asJsonArray.map { it.asJsonObject }.firstOrNull { it.str("id") == id }?.let { ep ->
                            return media(session, if (ep.has("media")) ep else series, notFound)
                        }
                    }
                }
                notFound
            }
            "timeshift" -> {
                // The duration segment of the timeshift path is never read, and the start time is
                // only checked against the archive window. The channel's whole media file is then
                // served from its beginning, whereas a panel plays the archived programme from
                // that start for that duration.
                if (parts.size < 6) return notFound
                val s = liveStream(id) ?: return notFound
                val start = runCatching { utc("yyyy-MM-dd:HH-mm").parse(parts[4]).time / 1000 }.getOrNull() ?: return notFound
                if (!inArchive(s, start)) return notFound
                media(session, s, notFound)
            }
            else -> notFound
        }
    }

    /** A live HLS playlist whose window moves with the clock; every segment is the channel's media file. */
    private fun livePlaylist(id: String): Response {
        val seconds = data.get("segment_seconds")?.asInt ?: 2
        val seq = System.currentTimeMillis() / 1000 / seconds
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$seconds\n")
        sb.append("#EXT-X-MEDIA-SEQUENCE:${seq - 2}\n#EXT-X-DISCONTINUITY-SEQUENCE:${seq - 2}\n")
        for (n in seq - 2..seq) {
            if (n > seq - 2) sb.append("#EXT-X-DISCONTINUITY\n")
            sb.append("#EXTINF:$seconds.0,\n$id.ts?seg=$n\n")
        }
        return text(Response.Status.OK, "application/vnd.apple.mpegurl", sb.toString())
    }

    /** A live MPEG-TS channel as an endless stream: its media file over and over, at the file's own pace. */
    private fun liveTs(item: JsonObject, notFound: Response): Response {
        val name = item.get("media")?.asString ?: data.get("media")?.asString ?: return notFound
        val bytes = File(dataDir, name).takeIf { it.isFile }?.readBytes()?.takeIf { it.isNotEmpty() } ?: return notFound
        val perSecond = (bytes.size / (data.get("segment_seconds")?.asInt ?: 2)).coerceAtLeast(1)
        val started = System.currentTimeMillis()
        val endless = object : java.io.InputStream() {
            var sent = 0L
            override fun read(): Int {
                val one = ByteArray(1)
                return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
            }
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                var allowed = bytes.size + perSecond * (System.currentTimeMillis() - started) / 1000
                while (sent >= allowed) {
                    Thread.sleep(40)
                    allowed = bytes.size + perSecond * (System.currentTimeMillis() - started) / 1000
                }
                val pos = (sent % bytes.size).toInt()
                val n = minOf(len.toLong(), (bytes.size - pos).toLong(), allowed - sent).toInt()
                System.arraycopy(bytes, pos, b, off, n)
                sent += n
                return n
            }
        }
        return newChunkedResponse(Response.Status.OK, "video/mp2t", endless)
    }

    private fun media(session: IHTTPSession, item: JsonObject, notFound: Response): Response {
        val name = item.get("media")?.asString ?: data.get("media")?.asString ?: return notFound
        if (name.startsWith("http://") || name.startsWith("https://")) {
            return text(Response.Status.FOUND, MIME_PLAINTEXT, "").apply { addHeader("Location", name) }
        }
        return serveFile(session, File(dataDir, name))
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private fun list(name: String): List<JsonObject> =
        data.getAsJsonArray(name)?.map { it.asJsonObject }.orEmpty()

    private fun JsonObject.str(key: String): String {
        val v = get(key) ?: return ""
        return if (v.isJsonPrimitive) v.asString else ""
    }

    /** Epoch seconds from a number (seconds or milliseconds) or a "yyyy-MM-dd HH:mm:ss" UTC string. */
    private fun time(v: JsonElement?): Long {
        if (v == null || !v.isJsonPrimitive) return 0L
        v.asString.toLongOrNull()?.let { return if (it > 1_000_000_000_000L) it / 1000 else it }
        return runCatching { utc("yyyy-MM-dd HH:mm:ss").parse(v.asString).time / 1000 }.getOrDefault(0L)
    }

    private fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
