package com.obrivio.tv.network

import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import okhttp3.Request

/**
 * Parses Extended M3U playlists into the same [XtreamChannel] / [XtreamCategory] shapes
 * the rest of the app uses.
 *
 * Recognized attributes (keys case-insensitive, values quoted or bare):
 *   - `tvg-id`        → epgChannelId
 *   - `tvg-name`      → preferred display name when the entry's title is empty
 *   - `tvg-logo`      → logoUrl
 *   - `group-title`   → categoryId (we surface each unique group-title as a category)
 *   - `tvg-num` /
 *     `tvg-chno`      → channelNumber (only used when set)
 *
 * The entry title after the first comma outside quoted attribute values is treated as the channel's display name when
 * present; otherwise we fall back to `tvg-name`. Each entry's URL (the next non-`#` line)
 * is stored as `streamUrl`, and a stable id derived from it as `streamId`.
 */
object M3uParser {

    data class ParseResult(
        val categories: List<XtreamCategory>,
        val channels: List<XtreamChannel>,
    )

    /** Fetch [url] and parse it into categories + channels. Throws on HTTP failure. */
    fun fetchAndParse(url: String): ParseResult {
        /**
         * The User-Agent is fixed for every playlist fetch, whichever provider the URL belongs to.
         */
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "HudsonTV/M3U")
            .build()
        /**
         * use() closes the response on both the success path and the failed check, so the shared
         * client's connection is released.
         */
        val body = XtreamClient.sharedHttpClient.newCall(req).execute().use { resp ->
            check(resp.isSuccessful) { "HTTP ${resp.code} fetching playlist" }
            // A missing body becomes an empty string, which then fails the #EXTM3U header check in
            // parseFull.
            resp.body?.string().orEmpty()
        }
        return parseFull(body)
    }

    /** Parse [text] returning both the categories seen and the channels extracted. */
    fun parseFull(text: String): ParseResult {
        // Only leading whitespace is allowed before the header, and this check is case-sensitive.
        // Text that fails it throws IllegalStateException.
        check(text.trimStart().startsWith("#EXTM3U")) {
            "Not an M3U playlist (missing #EXTM3U header)"
        }

        val channels = ArrayList<XtreamChannel>(256)
        // Deduplicates group titles while keeping the order of first appearance, so categories
        // come out in playlist order.
        val groups = LinkedHashSet<String>()

        var pendingExtinf: String? = null

        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue
            if (line.startsWith("#EXTM3U", ignoreCase = true)) continue
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                pendingExtinf = line
                continue
            }
            if (line.startsWith("#")) {
                // Other directives (#EXTVLCOPT, #KODIPROP, etc.). Skip.
                continue
            }
            // Non-#  line: this is the URL for the most recent #EXTINF entry.
            val url = line
            // An #EXTINF pairs with at most one URL. A URL with no pending #EXTINF is ignored, and
            // a second #EXTINF before any URL replaces the first.
            val extinf = pendingExtinf
            pendingExtinf = null
            if (extinf != null) {
                val ch = parseEntry(extinf, url)
                if (ch != null) {
                    channels += ch
                    // parseEntry falls back to "Uncategorized", so parsed entries always carry a
                    // non-blank group.
                    ch.categoryId.takeIf { it.isNotBlank() }?.let(groups::add)
                }
            }
        }

        // The group title serves as both id and display name.
        val categories = groups.map { XtreamCategory(id = it, name = it) }
        return ParseResult(categories, channels)
    }

    /** Convenience: just the channels (drops categories the caller doesn't need). */
    fun parse(content: String): List<XtreamChannel> =
        runCatching { parseFull(content).channels }.getOrDefault(emptyList())

    /** Builds a channel from an `#EXTINF` line plus its URL line; null if unusable. */
    private fun parseEntry(extinfLine: String, streamUrl: String): XtreamChannel? {
        // An #EXTINF line with no comma has no title, so the entry is dropped.
        val commaIdx = titleCommaIndex(extinfLine)
        if (commaIdx < 0) return null
        val header = extinfLine.substring(0, commaIdx)
        val title = extinfLine.substring(commaIdx + 1).trim()
        val attrs = parseAttributes(header)
        val tvgId = attrs["tvg-id"].orEmpty()
        val tvgName = attrs["tvg-name"].orEmpty()
        val logo = attrs["tvg-logo"].orEmpty()
        val group = attrs["group-title"].orEmpty().ifBlank { "Uncategorized" }
        // tvg-chno wins over tvg-num when both are present. A non-numeric or missing value becomes
        // 0.
        val chno = attrs["tvg-chno"] ?: attrs["tvg-num"]
        val number = chno?.toIntOrNull() ?: 0
        // Returns null from parseEntry, dropping the entry, when both the title and tvg-name are
        // blank.
        val display = title.ifBlank { tvgName }.ifBlank { return null }

        // Stable id from the URL, so the same URL always maps to the same id.
        val id = stableIdFor(streamUrl)

        return XtreamChannel(
            streamId = id,
            name = display,
            playableUrl = streamUrl,
            streamIcon = logo,
            categoryId = group,
            epgChannelId = tvgId,
            num = number,
        )
    }

    /** Index of the first comma outside a quoted attribute value, else of the first comma. */
    private fun titleCommaIndex(line: String): Int {
        var quote: Char? = null
        for (idx in line.indices) {
            val c = line[idx]
            when {
                quote != null -> if (c == quote) quote = null
                (c == '"' || c == '\'') && idx > 0 && line[idx - 1] == '=' -> quote = c
                c == ',' -> return idx
            }
        }
        return line.indexOf(',')
    }

    /** Reads `key="value"` pairs from the `#EXTINF:` line. Tolerates missing quotes. */
    private fun parseAttributes(prefix: String): Map<String, String> {
        // Keys are lowercased and a repeated key keeps its last value. For example, `#EXTINF:-1
        // TVG-ID="a b" group-title=News` gives {tvg-id=a b, group-title=News}.
        val out = LinkedHashMap<String, String>()
        // Skip "#EXTINF:duration " — we just want the kv tail. Find the first space
        // AFTER the colon so we step past the duration token without losing kv pairs
        // like `tvg-id="..." tvg-name="..."`.
        val colon = prefix.indexOf(':')
        // With no colon there is no attribute tail, so the map stays empty.
        if (colon < 0) return out
        var i = colon + 1
        while (i < prefix.length && prefix[i].isWhitespace()) i++
        // Consume the duration token.
        while (i < prefix.length && !prefix[i].isWhitespace()) i++
        // Parse kv pairs: `key="value"` or `key=value` or bare `key` (no value).
        val sb = StringBuilder()
        while (i < prefix.length) {
            // Skip whitespace
            while (i < prefix.length && prefix[i].isWhitespace()) i++
            if (i >= prefix.length) break
            // Read key
            sb.setLength(0)
            while (i < prefix.length && prefix[i] != '=' && !prefix[i].isWhitespace()) {
                sb.append(prefix[i]); i++
            }
            val key = sb.toString().lowercase()
            // An empty key only occurs when a bare '=' starts the token, and that stops parsing
            // the remaining pairs.
            if (key.isEmpty()) break
            // A bare key with no '=' is skipped rather than stored.
            if (i >= prefix.length || prefix[i] != '=') continue
            i++ // skip '='
            // Read value (quoted or bare)
            sb.setLength(0)
            // A value may be single- or double-quoted. An unterminated quote runs to the end of
            // the header.
            if (i < prefix.length && (prefix[i] == '"' || prefix[i] == '\'')) {
                val q = prefix[i]; i++
                while (i < prefix.length && prefix[i] != q) { sb.append(prefix[i]); i++ }
                if (i < prefix.length) i++ // skip closing quote
            } else {
                while (i < prefix.length && !prefix[i].isWhitespace()) { sb.append(prefix[i]); i++ }
            }
            out[key] = sb.toString()
        }
        return out
    }

    /**
     * Derive a stable string id from a URL using a name-based UUID: the same URL
     * always yields the same id.
     */
    private fun stableIdFor(url: String): String {
        // Re-use the JVM's name-based UUID — backed by MD5 internally, fine for an
        // identifier-uniqueness use case.
        return "m3u_" + java.util.UUID.nameUUIDFromBytes(url.toByteArray(Charsets.UTF_8))
            .toString()
            .take(12)
    }
}
