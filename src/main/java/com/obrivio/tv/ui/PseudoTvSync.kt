/*
 * Turns a list of pseudo channels into two export files in the app cache, a JSON lineup and an M3U
 * playlist, and sends both to a WebDAV folder. upload checks its inputs and calls
 * exportToLocalFiles, which writes both files using buildLineupJson and buildM3u. It then asks
 * WebDavUploader to create the remote folder and PUTs the JSON before the playlist. Each failed
 * step returns a SyncResult with ok false and a message that includes the server code, so no later
 * step runs after an earlier one fails.
 */
package com.obrivio.tv.ui

import android.content.Context
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class PseudoTvSync(private val context: Context) {

    data class Config(
        val webdavBaseUrl: String,
        val webdavUser: String,
        val webdavPass: String,
        val remoteDir: String
    )

    data class SyncResult(
        val ok: Boolean,
        val message: String,
        val uploadedUrls: List<String> = emptyList()
    )

    /**
     * Build export files locally in the cache dir:
     *  - lineup.json   (channel/movie metadata)
     *  - pseudotv.m3u  (playlist with the stream urls)
     */
    fun exportToLocalFiles(channels: List<PseudoChannel>): Pair<File, File> {
        /**
         * The same cache subfolder is reused on every call, so writeText replaces the files from
         * the previous export.
         */
        val outDir = File(context.cacheDir, "pseudotv_export").apply { mkdirs() }
        val lineupFile = File(outDir, "lineup.json")
        val m3uFile = File(outDir, "pseudotv.m3u")

        /**
         * toString(2) pretty-prints the JSON with a two-space indent.
         */
        val lineupJson = buildLineupJson(channels).toString(2)
        lineupFile.writeText(lineupJson)

        val m3u = buildM3u(channels)
        m3uFile.writeText(m3u)

        return lineupFile to m3uFile
    }

    /**
     * Upload the two files to WebDAV under remoteDir.
     */
    @Throws(IOException::class)
    fun upload(config: Config, channels: List<PseudoChannel>): SyncResult {
        // An empty channel list or a blank base URL is rejected before any file is written or any
        // request is made.
        if (channels.isEmpty()) return SyncResult(false, "No channels to export")
        val baseUrl = config.webdavBaseUrl.trim()
        if (baseUrl.isBlank()) return SyncResult(false, "WebDAV base URL is blank")

        val (lineupFile, m3uFile) = exportToLocalFiles(channels)

        // Ensure dirs
        val mk = WebDavUploader.ensureDirs(
            baseUrl,
            config.remoteDir,
            config.webdavUser,
            config.webdavPass
        )
        // The folder must exist before the PUTs, so a failure here stops before anything is
        // uploaded.
        if (!mk.ok) return SyncResult(false, "WebDAV mkdir failed (${mk.code}): ${mk.message}")

        val base = WebDavUploader.normalizeDirUrl(baseUrl)
        // Example: remoteDir " /tv/pseudo " becomes "tv/pseudo/" after trim, trimStart and the
        // added slash; a blank remoteDir becomes just "/".
        val remote = config.remoteDir.trim().trimStart('/').let { if (it.endsWith("/")) it else "$it/" }
        val dirUrl = base + remote

        val lineupUrl = WebDavUploader.joinFileUrl(dirUrl, "lineup.json")
        val m3uUrl = WebDavUploader.joinFileUrl(dirUrl, "pseudotv.m3u")

        // The lineup goes first; if the playlist then fails, the lineup stays on the server, and
        // uploadedUrls is filled only when both succeed.
        val r1 = WebDavUploader.put(lineupUrl, config.webdavUser, config.webdavPass, lineupFile)
        if (!r1.ok) return SyncResult(false, "Upload lineup.json failed (${r1.code}): ${r1.message}")

        val r2 = WebDavUploader.put(m3uUrl, config.webdavUser, config.webdavPass, m3uFile)
        if (!r2.ok) return SyncResult(false, "Upload pseudotv.m3u failed (${r2.code}): ${r2.message}")

        return SyncResult(true, "Uploaded OK", uploadedUrls = listOf(lineupUrl, m3uUrl))
    }

    /**
     * Null posters and extensions are written as empty strings, so every key is always present;
     * "index" is the item's position within its channel.
     */
    private fun buildLineupJson(channels: List<PseudoChannel>): JSONObject {
        val nowMs = System.currentTimeMillis()
        // SimpleDateFormat uses the default time zone, so generated_at is local time while
        // generated_at_ms is epoch milliseconds.
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        val root = JSONObject()
        root.put("schema", "hudson_pseudotv_lineup_v1")
        root.put("generated_at_ms", nowMs)
        root.put("generated_at", df.format(Date(nowMs)))

        val chArr = JSONArray()
        channels.forEach { ch ->
            val c = JSONObject()
            c.put("id", ch.id)
            c.put("title", ch.title)
            c.put("poster", ch.posterUrl ?: "")
            c.put("scheduleText", ch.scheduleText)

            val items = JSONArray()
            ch.items.forEachIndexed { idx, it ->
                val o = JSONObject()
                o.put("index", idx)
                o.put("id", it.id)
                o.put("title", it.title)
                o.put("poster", it.posterUrl ?: "")
                o.put("containerExt", it.containerExt ?: "")
                o.put("streamUrl", it.streamUrl)
                items.put(o)
            }
            c.put("items", items)
            chArr.put(c)
        }
        root.put("channels", chArr)
        return root
    }

    /**
     * Flattens all channels into one playlist with one #EXTINF entry per item; the channel title
     * becomes group-title and tvg-id joins both ids, e.g. channel "c1" and item "42" give "c1:42".
     */
    private fun buildM3u(channels: List<PseudoChannel>): String {
        val sb = StringBuilder()
        sb.appendLine("#EXTM3U")

        channels.forEach { ch ->
            ch.items.forEach { it ->
                val logo = (it.posterUrl ?: ch.posterUrl ?: "").trim()
                // Newlines are replaced so the title stays on the #EXTINF line, because the next
                // line is read as the stream URL.
                val title = it.title.replace("\n", " ").trim()
                val group = ch.title.replace("\n", " ").trim()
                val tvgId = "${ch.id}:${it.id}"

                val attrs = buildString {
                    append("tvg-id=\"").append(tvgId).append("\"")
                    if (logo.isNotBlank()) append(" tvg-logo=\"").append(escapeAttr(logo)).append("\"")
                    append(" group-title=\"").append(escapeAttr(group)).append("\"")
                }

                sb.appendLine("#EXTINF:-1 $attrs,$title")

                // URL line directly follows its #EXTINF line
                sb.appendLine(it.streamUrl.trim())
            }
        }

        return sb.toString()
    }

    /**
     * Double quotes become %22 so a value cannot close its quoted attribute early.
     */
    private fun escapeAttr(s: String): String {
        return s.replace("\"", "%22").trim()
    }
}
