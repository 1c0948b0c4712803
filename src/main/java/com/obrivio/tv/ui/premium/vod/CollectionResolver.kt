package com.obrivio.tv.ui.premium.vod

import android.content.Context
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.TmdbEnrichmentCache
import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodItem

/**
 * Resolve a collection member (RailsManifestStore.CollectionItem) to a local playable [VodItem]
 * by matching its title against the user's own catalogue, confirming by year where one is known.
 */
object CollectionResolver {

    // Which catalogue to scan for a mode: the primary one if it has been synced, otherwise the
    // merged one if that has been synced, otherwise the primary one.
    private const val PRIMARY_ID = "primary-xtream"
    private const val MERGED_ID = "__merged__"
    /**
     * A catalogue counts as synced when its updatedAt for the mode is above zero; if the database
     * throws, the primary id is used.
     */
    private fun pidFor(ctx: Context, mode: String): String =
        runCatching {
            val db = VodDatabase.get(ctx)
            when {
                db.updatedAt(PRIMARY_ID, mode) > 0L -> PRIMARY_ID
                db.updatedAt(MERGED_ID, mode) > 0L -> MERGED_ID
                else -> PRIMARY_ID
            }
        }.getOrDefault(PRIMARY_ID)

    // Leading uppercase provider code followed by a separator ("NF - Title"). Anchored at ^ so only a
    // marker at the very start of the name is stripped.
    private val CODE_PREFIX = Regex("""^\s*[A-Z0-9+]{1,6}(?:-[A-Z0-9+]{1,6})*\s+[-|:]\s+""")

    // Provider quality/format/audio tags, stripped so quality variants of one title share a key.
    private val QUALITY = Regex(
        """\b(4k|uhd|2160p?|fhd|hd|sd|1080p?|720p?|480p?|hdr10\+?|hdr|dolby\s*vision|hevc|h\.?265|x265|h\.?264|x264|remux|blu-?ray|web-?dl|webrip|hdrip|bdrip|dvdrip|atmos|dts(?:-hd)?|ddp?5\.1|ac-?3|aac|5\.1|multi|dual|imax)\b""",
        RegexOption.IGNORE_CASE
    )

    // Badges parsed from a raw provider name: resolution, HDR and audio, at most three.
    fun qualityTags(rawName: String): List<String> {
        // Uppercased so the uppercase-only patterns below match any casing of the raw name.
        val t = " ${rawName.uppercase()} "
        val out = ArrayList<String>()
        // Each when adds at most one badge and the first match wins, so "4K UHD 1080p" gives only
        // "4K".
        when {
            t.contains(Regex("\\b(4K|UHD|2160P?)\\b")) -> out += "4K"
            t.contains(Regex("\\b(FHD|1080P?)\\b")) -> out += "HD"
            // A bare HD, checked after FHD/1080; "HDR" does not match here because R is a word
            // character.
            t.contains(Regex("\\bHD\\b")) -> out += "HD"
            t.contains(Regex("\\b(720P?|SD)\\b")) -> out += "SD"
        }
        if (t.contains(Regex("\\b(HDR10\\+?|HDR|DOLBY VISION|DV)\\b"))) out += "HDR"
        when {
            t.contains(Regex("\\bATMOS\\b")) -> out += "ATMOS"
            t.contains(Regex("\\bDTS(-HD)?\\b")) -> out += "DTS"
            t.contains(Regex("\\b(DDP?5\\.1|AC-?3|5\\.1)\\b")) -> out += "5.1"
        }
        return out.distinct().take(3)
    }

    // The carried title, or when blank the cached enrichment title (TV table for "tv", movie table
    // otherwise); null if neither is available.
    fun displayTitle(item: RailsManifestStore.CollectionItem): String? {
        var t: String? = item.title.ifBlank { null }
        if (t == null) {
            t = runCatching {
                if (item.type == "tv") TmdbEnrichmentCache.tvById(item.tmdbId)?.title
                else TmdbEnrichmentCache.movieById(item.tmdbId)?.title
            }.getOrNull()
        }
        return t
    }

    // Match by title in the user's own catalogue; prefer a candidate whose name carries the item's
    // year, otherwise take the first candidate. The VOD database is filled only with "VOD SQL
    // Engine (dev)" on; off, the catalogue the On Demand panel shows is matched, as search does.
    suspend fun resolveCarried(ctx: Context, item: RailsManifestStore.CollectionItem): VodItem? {
        val db = runCatching { VodDatabase.get(ctx) }.getOrNull() ?: return null
        val mode = if (item.type == "tv") "series" else "movies"
        val titles = listOfNotNull(
            item.title.ifBlank { null }, displayTitle(item) // carried first, enrichment fallback
        ).distinct()
        // Keys under three characters are dropped so very short titles match nothing; if none
        // remain there is no result.
        val keys = titles.map { key(it) }.filter { it.length >= 3 }.toHashSet()
        if (keys.isEmpty()) return null
        val pid = pidFor(ctx, mode)
        val cached = if (AppPreferences.get(ctx).vodDbMode) null
            else PremiumVodPreloadCache.getOrLoad(ctx, MergedVodCatalog.Mode.valueOf(mode.uppercase()))
        // Catalogue names carry release tags, so candidates are compared by normalised key.
        val cands = titles.flatMap { t -> cached?.items?.filter { it.name.contains(t, ignoreCase = true) }
                ?: runCatching { db.findByTitleLike(pid, mode, t) }.getOrDefault(emptyList()) }
            .distinctBy { it.id }
            .filter { key(it.name) in keys }
        if (cands.isEmpty()) return null
        // Only the first four characters count, e.g. "1999-03-31" gives 1999; a non-numeric year
        // skips the year check.
        val yr = item.year.take(4).toIntOrNull()
        if (yr != null) cands.firstOrNull { yearIn(it.name) == yr }?.let { return it }
        return cands.first()
    }

    // Normalised match key: strips a leading provider code, a leading number, bracketed and
    // parenthesised tags, quality tokens and years, then everything that is not a-z or 0-9.
    private fun key(name: String): String {
        // The provider code is stripped before lowercasing because CODE_PREFIX only matches
        // uppercase codes. Example: "NF - The Matrix (1999) 4K" gives "thematrix".
        var s = CODE_PREFIX.replace(name, "").lowercase()
        // Drops a list number such as "12. " or "3) ".
        s = s.replace(Regex("""^\s*\d{1,4}[.)]\s*"""), "")
        s = s.replace(Regex("\\[[^\\]]*\\]"), " ")
        s = s.replace(Regex("\\([^)]*\\)"), " ")
        s = s.replace(QUALITY, " ")
        // Bare years are removed too, so a title containing a 19xx/20xx number shares its key with
        // the same title without it.
        s = s.replace(Regex("\\b(?:19|20)\\d{2}\\b"), " ")
        return s.replace(Regex("[^a-z0-9]"), "")
    }

    /**
     * Only the first 19xx/20xx number in the name is returned.
     */
    private fun yearIn(name: String): Int? = Regex("\\b(19|20)\\d{2}\\b").find(name)?.value?.toIntOrNull()
}
