package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.network.ProviderClient
import com.obrivio.tv.ui.remote.RemoteCatalogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Multi-provider LIVE merge loader.
 *
 * Each active provider yields its LIVE categories + channels, the
 * loader normalizes names across providers, and the same channel
 * appearing in two providers' catalogs collapses into ONE visible
 * entry — with the extra providers' playback URLs stored as
 * "alternates".
 *
 * Channels are merged by normalized channel name rather than by
 * stream id, since stream ids differ between providers.
 *
 * **Concurrency:** providers are fetched in parallel via async/await.
 * A throw on any one provider isn't fatal (other providers still
 * contribute).
 */
object MergedLiveLoader {

    private const val TAG = "MergedLiveLoader"

    /**
     * Result of a merged LIVE load. Categories are unioned across
     * providers (first-wins name match). Channels are deduped by
     * normalized name; each winner carries a list of alternate
     * stream URLs from other providers.
     */
    data class MergedLive(
        val categories: List<RemoteCatalogStore.LiveCategory>,
        val channels: List<RemoteCatalogStore.LiveChannel>,
        /**
         * Map of `channels[i].id` → ordered list of alternate playback
         * URLs from other providers (the winner's own URL is
         * [RemoteCatalogStore.LiveChannel.streamUrl] and is NOT in
         * this list). Channels without alternates have no entry.
         */
        val alternatesByChannelId: Map<String, List<String>>
    )

    /** Internal tuple for parallel-fetch ergonomics — keeps the source
     *  provider pinned to each channel so we can build correct URLs. */
    private data class ResolvedChannel(
        val provider: Provider,
        val client: ProviderClient,
        val raw: XtreamChannel
    )

    /**
     * Fetch + merge LIVE from every active provider.
     *
     * Partial-failure tolerant: a failing provider returns EMPTY
     * categories/channels and is logged; the other providers still
     * contribute. Channel fetch results are recorded via
     * [ProviderRepository.recordSyncResult].
     */
    suspend fun load(ctx: Context): MergedLive = coroutineScope {
        val repo = ProviderRepository.get(ctx)
        val providers = repo.list().filter {
            it.enabled && it.useForLive && hasCreds(it)
        }
        /**
         * The preview set is used only when no provider qualifies. If providers exist but every
         * fetch fails, the result is an empty merge.
         */
        if (providers.isEmpty()) {
            // When no providers are configured, serve the FREE preview
            // channel set if there is one.
            val (cats, chans) = com.obrivio.tv.data.FreePreviewCatalog.liveCatalog(ctx)
            if (chans.isNotEmpty()) {
                Log.i(TAG, "No providers — serving ${chans.size} FREE preview channels")
                return@coroutineScope MergedLive(cats, chans, emptyMap())
            }
            Log.w(TAG, "No active providers contribute LIVE — returning empty merge")
            return@coroutineScope MergedLive(emptyList(), emptyList(), emptyMap())
        }

        // Parallel fetch.
        // Each provider returns a triple (provider, categories, resolved-channels).
        val perProvider: List<Triple<Provider, List<XtreamCategory>, List<ResolvedChannel>>> =
            providers.map { p ->
                async(Dispatchers.IO) {
                    val client = ProviderClient.forProvider(p)
                    // A category failure yields no categories but still lets this provider's
                    // channels through, and no sync result is recorded for it.
                    val cats = runCatching { client.fetchLiveCategories() }
                        .getOrElse {
                            Log.w(TAG, "fetchLiveCategories failed for ${p.id}", it)
                            emptyList()
                        }
                    val chans = runCatching { client.fetchLiveChannels() }
                        .onFailure {
                            Log.w(TAG, "fetchLiveChannels failed for ${p.id}", it)
                            repo.recordSyncResult(p.id, success = false, error = it.message ?: "")
                        }
                        .getOrNull().orEmpty()
                    // Success is recorded only for a non-empty channel list. An empty but
                    // successful fetch records nothing.
                    if (chans.isNotEmpty()) {
                        repo.recordSyncResult(p.id, success = true)
                    }
                    Triple(p, cats,
                        chans.map { ch -> ResolvedChannel(p, client, ch) })
                }
            }.map { it.await() }

        /**
         * perProvider follows the order of repo.list(), not completion order, because the awaits
         * run in list order. That keeps first-provider-wins deterministic.
         */
        return@coroutineScope merge(perProvider)
    }

    /**
     * Pure merge: dedupes categories and channels across providers.
     */
    private fun merge(
        perProvider: List<Triple<Provider, List<XtreamCategory>, List<ResolvedChannel>>>
    ): MergedLive {
        /** A winning merged LIVE channel + the alternate-provider URLs
         *  collected for it during the cross-provider dedupe pass. */
        data class Winner(
            val channel: RemoteCatalogStore.LiveChannel,
            val alternates: MutableList<String>
        )

        // ── Categories: dedupe by lowercase trimmed name ──
        val catByName = LinkedHashMap<String, RemoteCatalogStore.LiveCategory>()
        // Maps "providerId::categoryId" to the id of the merged category with the same name.
        val catIdRemap = HashMap<String, String>()
        perProvider.forEach { (p, cats, _) ->
            cats.forEach { c ->
                val key = c.name.trim().lowercase()
                // Only the first provider's id and label are kept for a name. Blank names are
                // dropped.
                if (key.isNotBlank() && key !in catByName) {
                    catByName[key] = RemoteCatalogStore.LiveCategory(
                        id = c.id.trim(),
                        title = c.name.trim()
                    )
                }
                catByName[key]?.let { catIdRemap["${p.id}::${c.id.trim()}"] = it.id }
            }
        }

        // ── Channels: dedupe by normalized name ──
        // The first provider that carries a given channel wins; every
        // OTHER provider's streamUrl for the same name goes into
        // alternates.
        val byNorm = LinkedHashMap<String, Winner>()
        perProvider.forEach { (_, _, channels) ->
            channels.forEach { rc ->
                val rawName = rc.raw.name.trim()
                // Skipped channels never claim their normalized key, so a later provider can still
                // become the winner.
                if (rawName.isBlank()) return@forEach
                val norm = normalizeChannelName(rawName)
                val streamUrl = rc.client.buildLiveUrl(rc.raw)
                // A blank URL is skipped the same way, before any lookup.
                if (streamUrl.isBlank()) return@forEach
                val winner = byNorm[norm]
                if (winner == null) {
                    // The provider id prefix keeps ids unique when two providers reuse a stream
                    // id. A blank id falls back to streamId.
                    byNorm[norm] = Winner(
                        channel = RemoteCatalogStore.LiveChannel(
                            categoryId = rc.raw.categoryId.trim()
                                .let { catIdRemap["${rc.provider.id}::$it"] ?: it }
                                .ifBlank { "uncategorized" },
                            id = "${rc.provider.id}::${rc.raw.id.ifBlank { rc.raw.streamId }}",
                            title = rawName,
                            logoUrl = rc.raw.streamIcon.trim().takeIf { it.isNotBlank() },
                            streamUrl = streamUrl
                        ),
                        alternates = mutableListOf()
                    )
                } else {
                    // Don't add the same URL twice.
                    if (streamUrl !in winner.alternates && streamUrl != winner.channel.streamUrl) {
                        winner.alternates += streamUrl
                    }
                }
            }
        }

        val channels = byNorm.values.map { it.channel }
        // toList() copies each alternates list, so the result does not share the mutable working
        // lists.
        val alternatesByChannelId = byNorm.values
            .filter { it.alternates.isNotEmpty() }
            .associate { it.channel.id to it.alternates.toList() }

        Log.i(TAG, "Merged LIVE: providers=${perProvider.size} " +
            "cats=${catByName.size} channels=${channels.size} " +
            "alternatesGroups=${alternatesByChannelId.size}")

        return MergedLive(
            categories = catByName.values.toList(),
            channels = channels,
            alternatesByChannelId = alternatesByChannelId
        )
    }

    /**
     * Channel-name normalization. The set of stripped suffixes is
     * intentionally narrow.
     *
     * Suffixes are stripped repeatedly until none matches, so chained
     * suffixes ("ESPN HD 1080p (US)") get fully collapsed.
     */
    internal fun normalizeChannelName(raw: String): String {
        var s = raw.trim().lowercase()
        val stripSuffixes = listOf(
            " uhd", " fhd", " hd", " sd", " 4k", " hevc", " h265", " h.265",
            " 1080p", " 720p", " 540p", " 480p",
            " backup", " alt", " 2", " (us)", " us",
        )
        var stripped = true
        while (stripped) {
            stripped = false
            for (suf in stripSuffixes) {
                // The break restarts the scan from the first suffix after each strip, so chained
                // suffixes peel off one by one. "ESPN HD 1080p (US)" becomes "espn hd 1080p (us)",
                // then "espn hd 1080p", then "espn hd", then "espn". A trailing " 2" is stripped
                // too, so "News 2" and "News" share a key.
                if (s.endsWith(suf)) { s = s.removeSuffix(suf).trim(); stripped = true; break }
            }
        }
        // Collapse internal whitespace.
        s = s.replace(Regex("\\s+"), " ").trim()
        // Strip stray trailing punctuation ("ESPN:", "ESPN-").
        s = s.trimEnd(':', '-', '|', '·', '•').trim()
        return s
    }

    private fun hasCreds(p: Provider): Boolean = when (p.type) {
        Provider.Type.XTREAM -> when {
            // Primary XTREAM providers qualify without a baseUrl; any other XTREAM provider needs
            // one.
            p.isPrimary -> p.username.isNotBlank() && p.password.isNotBlank()
            else        -> p.baseUrl.isNotBlank() &&
                           p.username.isNotBlank() && p.password.isNotBlank()
        }
        Provider.Type.M3U -> p.m3uUrl.isNotBlank()
    }

}
