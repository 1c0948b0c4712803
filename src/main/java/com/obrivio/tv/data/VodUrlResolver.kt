package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.network.XtreamClient
import java.util.concurrent.ConcurrentHashMap

/**
 * Central place to map incoming IDs (e.g. dedup ids "providerId::streamId") to playable URLs
 * using the correct provider credentials.
 */
object VodUrlResolver {

    /**
     * Returns the name of the provider that owns a movie id ONLY when that owning provider cannot
     * currently supply a playable stream; null when the movie can or may play. Unlike
     * [resolveMovieUrl] this does NOT fall back to the primary provider: a movie only cached under
     * a secondary without usable creds names THAT provider. Empty or unknown id -> null (no claim).
     * [fallbackTitle] is used to look for the same title on another provider.
     */
    fun unavailableSourceProviderName(ctx: Context, vodId: String, fallbackTitle: String? = null): String? {
        val key = vodId.trim()
        if (key.isEmpty()) return null
        // Unknown id or owner: there is no provider to name.
        val item = VodCacheStore(ctx).findById("movies", key) ?: return null
        val pid = item.sourceProviderId.takeUnless { it.isBlank() } ?: return null
        val credsOk = if (pid == "primary-xtream") {
            val p = AppPreferences.get(ctx)
            p.baseUrl.isNotBlank() && p.username.isNotBlank() && p.password.isNotBlank()
        } else {
            val pr = ProviderRepository.get(ctx).byId(pid)
            pr != null && pr.baseUrl.isNotBlank() && pr.username.isNotBlank() && pr.password.isNotBlank()
        }
        if (credsOk) return null
        // The owning provider can't play this id. If another provider still carries the same
        // movie with a playable URL, no claim is made.
        val title = fallbackTitle ?: item.name
        if (title.isNotBlank()) {
            val otherHit = VodCacheStore(ctx).findByTitleKey("movies", MergedVodCatalog.normalizeMovieKey(title), excludeProviderId = pid)
            if (otherHit?.playableUrl?.isNotBlank() == true) return null
        }
        return ProviderRepository.get(ctx).byId(pid)?.name?.takeIf { it.isNotBlank() } ?: "another provider"
    }

    fun resolveMovieUrl(
        ctx: Context,
        vodId: String,
        containerExt: String?,
        fallbackTitle: String? = null
    ): String {
        val ext = containerExt?.trim().orEmpty()
        val key = vodId.trim()
        if (key.isEmpty()) return ""

        // A user-saved VOD pick takes precedence over everything else.
        VodPickStore.findPlayableUrl(ctx, key)?.let { return it }

        val cache = VodCacheStore(ctx)
        val cachedHit = cache.findById("movies", key)

        // Dedup-id split: a vod_id like "providerId::streamId" names its provider. When the
        // cache has no entry for it and that provider is a configured secondary, build the
        // URL with that provider's creds instead of falling back to the primary.
        if (cachedHit == null && key.contains("::")) {
            val providerIdFromKey = key.substringBefore("::")
            if (providerIdFromKey.isNotBlank() && providerIdFromKey != "primary-xtream") {
                val pr = ProviderRepository.get(ctx)
                    .byId(providerIdFromKey)
                    ?.takeIf { it.baseUrl.isNotBlank() && it.username.isNotBlank() && it.password.isNotBlank() }
                if (pr != null) {
                    val realId = key.substringAfter("::")
                    return "${pr.baseUrl.trim()}/movie/${pr.username}/${pr.password}/${realId}.${ext}"
                }
            }
        }

        // Pre-resolved URL belongs to the item's own provider. If that provider's creds
        // are not configured locally, another provider may expose the same title; use
        // its playable URL instead.
        val sourcePid = cachedHit?.sourceProviderId
        val credsUsable = if (sourcePid.isNullOrBlank()) {
            true
        } else if (sourcePid == "primary-xtream") {
            val p = AppPreferences.get(ctx)
            p.baseUrl.isNotBlank() && p.username.isNotBlank() && p.password.isNotBlank()
        } else {
            val pr = ProviderRepository.get(ctx).byId(sourcePid)
            pr != null && pr.baseUrl.isNotBlank() && pr.username.isNotBlank() && pr.password.isNotBlank()
        }
        if (!credsUsable) {
            val titleHint = fallbackTitle ?: cachedHit?.name.orEmpty()
            if (titleHint.isNotBlank()) {
                val otherHit = cache.findByTitleKey("movies", MergedVodCatalog.normalizeMovieKey(titleHint), excludeProviderId = sourcePid)
                val otherUrl = otherHit?.playableUrl
                if (!otherUrl.isNullOrBlank()) return otherUrl
            }
        }

        // The cached entry's own playable URL, when its provider is usable.
        if (credsUsable && cachedHit != null) {
            val cached = cachedHit.playableUrl
            if (!cached.isNullOrBlank()) return cached
        }

        val prefs = AppPreferences.get(ctx)
        val baseUrl = prefs.baseUrl.trim()
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        if (baseUrl.isEmpty() || user.isEmpty() || pass.isEmpty()) return ""
        val realStreamId = key.substringAfter("::", key)
        val resolvedContainerExt = cachedHit?.containerExtension?.trim()
            ?.takeIf { it.isNotBlank() } ?: ext
        return "${baseUrl}/movie/${user}/${pass}/${realStreamId}.${resolvedContainerExt}"
    }

    fun resolveSeriesEpisodeUrl(
        ctx: Context,
        seriesId: String,
        episodeId: String,
        containerExt: String?
    ): String {
        val ext = containerExt?.trim().orEmpty()
        val key = episodeId.trim()
        if (key.isEmpty()) return ""

        val pickedProviderId = VodPickStore.findProviderId(ctx, seriesId.trim())
        if (!pickedProviderId.isNullOrBlank() && pickedProviderId != "primary-xtream") {
            val pickedProvider = ProviderRepository.get(ctx)
                .byId(pickedProviderId)
                ?.takeIf { it.baseUrl.isNotBlank() }
            if (pickedProvider != null) {
                return "${pickedProvider.baseUrl.trim()}/series/${pickedProvider.username}/${pickedProvider.password}/${key}.${ext}"
            }
        }

        // Same dedup-id split logic as resolveMovieUrl above: a vod_id prefixed
        // by another provider builds that provider's series URL directly.
        val sourceKey = seriesId.trim()
        if (sourceKey.contains("::")) {
            val providerIdFromKey = sourceKey.substringBefore("::")
            if (providerIdFromKey.isNotBlank() && providerIdFromKey != "primary-xtream") {
                val pr = ProviderRepository.get(ctx)
                    .byId(providerIdFromKey)
                    ?.takeIf { it.baseUrl.isNotBlank() }
                if (pr != null) {
                    return "${pr.baseUrl.trim()}/series/${pr.username}/${pr.password}/${key}.${ext}"
                }
            }
        }

        val cache = VodCacheStore(ctx)
        val item = cache.findById("series", seriesId.trim())
        // If the cache item references a secondary provider that still exists in the
        // repository, use it; otherwise fall back to the primary prefs.
        val providerId = item?.sourceProviderId
        if (!providerId.isNullOrBlank() && providerId != "primary-xtream") {
            val pr = ProviderRepository.get(ctx).byId(providerId)
            if (pr != null && pr.baseUrl.isNotBlank()) {
                return "${pr.baseUrl.trim()}/series/${pr.username}/${pr.password}/${key}.${ext}"
            }
        }
        val prefs = AppPreferences.get(ctx)
        val baseUrl = prefs.baseUrl.trim()
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        if (baseUrl.isEmpty() || user.isEmpty() || pass.isEmpty()) return ""
        return "${baseUrl}/series/${user}/${pass}/${key}.${ext}"
    }

    /** Drops the cached get_series_info payloads. */
    fun clearSeriesInfoCache() {
        seriesInfoCache.clear()
    }

    /**
     * Fallback path: when an EPG programme has the host series title and (season, episode)
     * numbers but no provider-provided stream URL, look the series up in the series cache, fetch
     * its episode list from the owning provider's Xtream API, and build a playable URL with that
     * provider's creds. Returns "" when any link in the chain is missing.
     *
     * The series_info response is cached in-memory by (baseUrl, user, seriesId) so successive
     * episode lookups for the same show don't re-hit the network.
     */
    fun resolveSeriesEpisodeUrlByTitle(
        ctx: Context,
        hostSeriesTitle: String,
        seasonNumber: Int,
        episodeNumber: Int,
        containerExt: String?,
        fallbackEpisodeTitle: String? = null
    ): String {
        if (hostSeriesTitle.isBlank()) return ""
        val key = MergedVodCatalog.normalizeSeriesKey(hostSeriesTitle)
        val cache = VodCacheStore(ctx)
        val item = cache.findByTitleKey("series", key) ?: run {
            // Diagnostic on a cache miss: log up to 8 cached series whose name contains the
            // first 8 chars of the host title, to show why the normalized keys differ.
            val sample = runCatching {
                cache.load("series")?.items
                    ?.asSequence()
                    ?.filter { it.name.lowercase().contains(hostSeriesTitle.lowercase().take(8)) }
                    ?.take(8)
                    ?.map { "'${it.name}' (key='${MergedVodCatalog.normalizeSeriesKey(it.name)}')" }
                    ?.toList() ?: emptyList()
            }.getOrDefault(emptyList())
            Log.i("HudsonWP", "RESOLVER_CACHE_MISS hostTitle='$hostSeriesTitle' normalizedKey='$key' sample=$sample")
            return ""
        }

        val sourcePid = item.sourceProviderId
        val (baseUrl, user, pass) = if (!sourcePid.isNullOrBlank() && sourcePid != "primary-xtream") {
            val pr = ProviderRepository.get(ctx).byId(sourcePid) ?: return ""
            Triple(pr.baseUrl.trim(), pr.username.trim(), pr.password.trim())
        } else {
            val prefs = AppPreferences.get(ctx)
            Triple(prefs.baseUrl.trim(), prefs.username.trim(), prefs.password.trim())
        }
        if (baseUrl.isBlank() || user.isBlank() || pass.isBlank()) return ""

        val realSeriesId = item.id.substringAfter("::", item.id)
        val cacheKey = "$baseUrl/$user/$realSeriesId"
        // Best-effort series_info fetch: any failure counts as "no episode list available".
        val info = seriesInfoCache[cacheKey] ?: runCatching {
            XtreamClient(baseUrl, user, pass).getSeriesInfo(realSeriesId).getOrNull()
        }.getOrNull() ?: return ""
        seriesInfoCache[cacheKey] = info
        // Match by season and episode number first; when that fails, fall back to an exact
        // (trimmed, case-insensitive) episode title match across all seasons.
        val season = info.seasons.firstOrNull { it.seasonNumber == seasonNumber }
        val episode = season?.episodes
            ?.firstOrNull { it.episodeNumber == episodeNumber }
            ?: run {
                val wanted = fallbackEpisodeTitle?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
                if (wanted != null) {
                    info.seasons.flatMap { it.episodes }
                        .firstOrNull { it.title?.trim()?.lowercase() == wanted }
                } else null
            }
            ?: return ""
        val ext = episode.containerExtension?.trim()?.takeIf { it.isNotBlank() }
            ?: containerExt?.trim().orEmpty()
        return "$baseUrl/series/$user/$pass/${episode.id}.${ext}"
    }

    // Cache of Xtream get_series_info payloads keyed by `baseUrl/user/seriesId`.
    @Volatile
    private var seriesInfoCache: MutableMap<String, SeriesInfo> = ConcurrentHashMap()

    private val FOUR_K_RE = Regex("", RegexOption.IGNORE_CASE)

    /** True when any non-blank text matches [FOUR_K_RE]; a blank pattern matches nothing. */
    fun looksFourK(vararg texts: String?): Boolean = FOUR_K_RE.pattern.isNotEmpty() && texts.any { !it.isNullOrBlank() && FOUR_K_RE.containsMatchIn(it) }

    private fun looks4k(vararg texts: String?): Boolean = looksFourK(*texts)

    data class HdAlternate(val url: String, val itemId: String)

    /** Provider creds for [sourcePid] (or the primary when blank/"primary-xtream"), null if unset. */
    private fun providerCreds(ctx: Context, sourcePid: String?): Triple<String, String, String>? {
        val c = if (sourcePid.isNullOrBlank() || sourcePid == "primary-xtream") {
            val p = AppPreferences.get(ctx)
            Triple(p.baseUrl.trim(), p.username.trim(), p.password.trim())
        } else {
            val pr = ProviderRepository.get(ctx).byId(sourcePid) ?: return null
            Triple(pr.baseUrl.trim(), pr.username.trim(), pr.password.trim())
        }
        return if (c.first.isBlank() || c.second.isBlank() || c.third.isBlank()) null else c
    }

    /**
     * Fallback for a series episode: find the SAME episode (season+episode) of the clicked
     * series on another cached item with the same series key that does NOT look 4K (by item
     * name or category name). The caller passes the item IDs to exclude. Returns null
     * (fail-open) when any link is missing.
     */
    fun resolveHdFallbackSeriesEpisodeUrl(
        ctx: Context, seriesName: String, seasonNumber: Int, episodeNumber: Int,
        excludeIds: Set<String>
    ): HdAlternate? {
        if (seriesName.isBlank() || seasonNumber <= 0 || episodeNumber <= 0) return null
        val key = MergedVodCatalog.normalizeSeriesKey(seriesName)
        if (key.isBlank()) return null
        val seriesSection = VodCacheStore(ctx).load("series") ?: return null
        val catName = seriesSection.categories.associate { it.id to it.name }
        val hd = seriesSection.items.asSequence()
            .filter { it.id !in excludeIds }
            .filter { MergedVodCatalog.normalizeSeriesKey(it.name) == key }
            .filterNot { looks4k(it.name, catName[it.categoryId]) }
            .firstOrNull() ?: return null
        val (baseUrl, user, pass) = providerCreds(ctx, hd.sourceProviderId) ?: return null
        val realSeriesId = hd.id.substringAfter("::", hd.id)
        val cacheKey = "$baseUrl/$user/$realSeriesId"
        val info = seriesInfoCache[cacheKey] ?: runCatching {
            XtreamClient(baseUrl, user, pass).getSeriesInfo(realSeriesId).getOrNull()
        }.getOrNull() ?: return null
        seriesInfoCache[cacheKey] = info
        // Strict season+episode match only; null when that episode is missing.
        val ep = info.seasons.firstOrNull { it.seasonNumber == seasonNumber }
            ?.episodes?.firstOrNull { it.episodeNumber == episodeNumber } ?: return null
        val ext = ep.containerExtension?.trim().orEmpty()
        return HdAlternate("$baseUrl/series/$user/$pass/${ep.id}.${ext}", hd.id)
    }

    /** An HD-preferred look-up's answer: the URL found ("" when none) and what was tried. */
    data class HdProbeResult(val url: String, val summary: String)

    /**
     * [resolveHdFallbackSeriesEpisodeUrl] for the HD-preferred request, by URL: an alternate whose
     * URL is in [exclude] counts as none. [hdCache] keeps answers by series/season/episode.
     */
    fun resolveHdFallbackSeriesEpisodeUrlWithProbeResults(
        context: Context, seriesTitle: String, season: Int, episode: Int,
        hdCache: MutableMap<String, HdAlternate>?, exclude: Set<String>
    ): HdProbeResult {
        val key = "${MergedVodCatalog.normalizeSeriesKey(seriesTitle)}|$season|$episode"
        val alt = hdCache?.get(key) ?: resolveHdFallbackSeriesEpisodeUrl(context, seriesTitle, season, episode, emptySet())
        if (alt != null) hdCache?.put(key, alt)
        return when {
            alt == null -> HdProbeResult("", "No non-4K copy of S${season}E$episode of \"$seriesTitle\" in the cached catalog.")
            alt.url in exclude -> HdProbeResult("", "Only the copy already tried was found (item ${alt.itemId}).")
            else -> HdProbeResult(alt.url, "Found on item ${alt.itemId}.")
        }
    }

    /** Best play URL for an item: its pre-resolved playableUrl, else built from its own
     *  provider creds. "" if not buildable. */
    fun buildMovieUrlForItem(ctx: Context, item: VodItem): String {
        val pre = item.playableUrl.trim()
        if (pre.isNotBlank()) return pre
        val (baseUrl, user, pass) = providerCreds(ctx, item.sourceProviderId) ?: return ""
        return "$baseUrl/movie/$user/$pass/${item.id.substringAfter("::", item.id)}.${item.containerExtension?.trim().orEmpty()}"
    }

    /**
     * Fallback for a movie: find another cached copy of the SAME movie (same normalized movie
     * key) that does NOT look 4K by item or category name, excluding every item ID in
     * [excludeIds]. Prefers the copy's populated playableUrl; else builds it from its owning
     * provider's creds. Returns null (fail-open) when nothing matches or any link is missing.
     * Movie parity of resolveHdFallbackSeriesEpisodeUrl.
     */
    fun resolveHdFallbackMovieUrl(ctx: Context, movieTitle: String, excludeIds: Set<String>): HdAlternate? {
        if (movieTitle.isBlank()) return null
        val key = MergedVodCatalog.normalizeMovieKey(movieTitle)
        if (key.isBlank()) return null
        val section = VodCacheStore(ctx).load("movies") ?: return null
        val catName = section.categories.associate { it.id to it.name }
        val hd = section.items.asSequence()
            .filter { it.id !in excludeIds }
            .filter { MergedVodCatalog.normalizeMovieKey(it.name) == key }
            .filterNot { looks4k(it.name, catName[it.categoryId]) }
            .firstOrNull() ?: return null
        val pre = hd.playableUrl.trim()
        if (pre.isNotBlank()) return HdAlternate(pre, hd.id)
        val (baseUrl, user, pass) = providerCreds(ctx, hd.sourceProviderId) ?: return null
        return HdAlternate(
            "$baseUrl/movie/$user/$pass/${hd.id.substringAfter("::", hd.id)}.${hd.containerExtension?.trim().orEmpty()}",
            hd.id
        )
    }
}
