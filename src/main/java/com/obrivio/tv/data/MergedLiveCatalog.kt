package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.device.DeviceProfileRegistry
import com.obrivio.tv.network.ProviderClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI

/**
 * Builds the **merged LIVE catalog** from all enabled Xtream/M3U providers
 * flagged `use_for_live = true` that have credentials.
 *
 * Per-provider snapshots are cached in [PerProviderLiveCache]. A provider whose
 * snapshot is older than its TTL is refreshed during [load]; fresh providers
 * short-circuit and their cached categories + channels are merged straight
 * into the result set.
 *
 * ## Streaming merge
 *
 *   * Caps total merged channels at [MAX_MERGED_CHANNELS_NORMAL] /
 *     [MAX_MERGED_CHANNELS_LOW_END].
 *   * Caps per-Secondary contribution at [MAX_CHANNELS_PER_SECONDARY_NORMAL] /
 *     [MAX_CHANNELS_PER_SECONDARY_LOW_END] plus an allowed-category gate.
 *   * Streams source channels through [PerProviderLiveCache.streamChannels]
 *     one record at a time.
 *   * Builds the merged list directly during iteration via a `winners` map.
 *   * Dedups by **EPG channel id**, falling back to the normalized channel
 *     name. Primary always wins; alternates are attached for fail-over.
 */
object MergedLiveCatalog {

    private const val TAG = "MergedLiveCatalog"
    /** Cache TTL for the Primary provider (30 min). */
    private const val PROVIDER_TTL_MS_PRIMARY = 30L * 60L * 1000L
    /** Cache TTL for Secondary providers (4 hours). */
    private const val PROVIDER_TTL_MS_SECONDARY = 4L * 60L * 60L * 1000L

    /**
     * Hard ceilings for the merged live catalog, per device class.
     */
    private const val MAX_MERGED_CHANNELS_NORMAL = 50_000
    private const val MAX_MERGED_CHANNELS_LOW_END = 50_000
    /** Max non-Primary contributions per Secondary (after category gate). */
    private const val MAX_CHANNELS_PER_SECONDARY_NORMAL = 30_000
    private const val MAX_CHANNELS_PER_SECONDARY_LOW_END = 15_000
    /**
     * Upper bound on **distinct** non-Primary category rows merged from a single
     * Secondary.
     */
    private const val MAX_GROUPS_PER_SECONDARY_NORMAL = 2_000
    private const val MAX_GROUPS_PER_SECONDARY_LOW_END = 500

    private fun maxMergedFor(ctx: Context): Int =
        if (DeviceProfileRegistry.current(ctx).isLowEndHardware) MAX_MERGED_CHANNELS_LOW_END else MAX_MERGED_CHANNELS_NORMAL

    private fun maxPerSecondaryFor(ctx: Context): Int =
        if (DeviceProfileRegistry.current(ctx).isLowEndHardware) MAX_CHANNELS_PER_SECONDARY_LOW_END else MAX_CHANNELS_PER_SECONDARY_NORMAL

    private fun maxGroupsPerSecondaryFor(ctx: Context): Int =
        if (DeviceProfileRegistry.current(ctx).isLowEndHardware) MAX_GROUPS_PER_SECONDARY_LOW_END else MAX_GROUPS_PER_SECONDARY_NORMAL

    data class Alternate(val providerId: String, val url: String)

    data class MergedCatalog(
        val categories: List<XtreamCategory>,
        val channels: List<XtreamChannel>,
        /** Alternate URL per merged channel id → list of other providers' URLs. */
        val alternatesByMergedId: Map<String, List<Alternate>>,
    )

    suspend fun load(ctx: Context): MergedCatalog = withContext(Dispatchers.IO) {
        val store = ProviderRepository.get(ctx)
        val cache = PerProviderLiveCache(ctx)
        val isLowEnd = DeviceProfileRegistry.current(ctx).isLowEndHardware

        val providers = store.list().filter { it.enabled && it.useForLive && hasCreds(it) }
        /**
         * With no usable provider, the free preview catalog is served if it has channels;
         * otherwise the result is empty.
         */
        if (providers.isEmpty()) {
            val (cats, chans) = FreePreviewCatalog.xtreamCatalog(ctx)
            if (chans.isNotEmpty()) {
                Log.i(TAG, "No providers — serving ${chans.size} FREE preview channels")
                return@withContext MergedCatalog(cats, chans, emptyMap())
            }
            Log.w(TAG, "No active providers contribute LIVE — returning empty merge")
            return@withContext MergedCatalog(emptyList(), emptyList(), emptyMap())
        }

        val maxMerged = maxMergedFor(ctx)
        val maxPerSec = maxPerSecondaryFor(ctx)
        val maxGroupsPerSec = maxGroupsPerSecondaryFor(ctx)
        // Snapshot the setting once per load so it can't change mid-merge.
        val secondaryUsEnglishOnly = AppPreferences.get(ctx).secondaryUsEnglishOnly
        Log.i(TAG, "Caps for this device: total=$maxMerged perSecondary=$maxPerSec " +
            "groupsPerSecondary=$maxGroupsPerSec lowEnd=$isLowEnd active=${providers.size}")

        /**
         * Single record carried through the streaming merge.
         */
        data class Winner(
            val channel: XtreamChannel,
            val alternates: MutableList<Alternate>,
            val isPrimary: Boolean,
        )

        // Streaming merge state. `winners` holds the dedupe winner per
        // normalized (or provider-namespaced) key. `categories` maps lowercase
        // category names to the first category seen with that name.
        val winners = LinkedHashMap<String, Winner>(60_000)
        val categories = LinkedHashMap<String, XtreamCategory>(2_000)
        // EPG channel id → winner key, so alternates can be folded into an
        // existing winner without scanning `winners`.
        val epgToKey = HashMap<String, String>(60_000)

        /**
         * Provider order matters: alternates attach only to Primary winners already in the map, so
         * a Secondary processed before Primary adds none to it.
         */
        for (provider in providers) {
            val client = ProviderClient.forProvider(provider)
            val ttl = if (provider.isPrimary) PROVIDER_TTL_MS_PRIMARY else PROVIDER_TTL_MS_SECONDARY
            val age = System.currentTimeMillis() - cache.lastUpdatedMs(provider.id)
            // A timestamp of 0 means never cached, so it always counts as stale. Example: a
            // snapshot 45 min old is stale for Primary (TTL 1,800,000 ms) but fresh for a
            // Secondary (TTL 14,400,000 ms).
            val isFresh = cache.lastUpdatedMs(provider.id) > 0L && age < ttl
            val streamBusy = !provider.isPrimary && ProviderStreamGate.isBusy(provider.id)
            // Stream-aware merge: never hold a second line in network-fetch
            // mode while the user is watching on THIS secondary — Xtream
            // line-slot guard. Primary is never gated.
            if (streamBusy) {
                Log.i(
                    TAG,
                    "LIVE merge: defer ${provider.id} network fetch — stream active on this line; serving cache",
                )
            }
            // A busy Secondary keeps serving its cached snapshot however old it is; no network
            // fetch is made for it.
            if (!isFresh && !streamBusy) {
                val cats = runCatching {
                    if (provider.isPrimary) client.fetchLiveCategories()
                    else ProviderStreamGate.withConnection(provider.id) { client.fetchLiveCategories() }
                }.onFailure { e ->
                    Log.w(TAG, "fetchLiveCategories failed for ${provider.id}", e)
                }.getOrNull()
                // Only a channel fetch failure is recorded as a sync failure; a category failure
                // is only logged.
                val chans = runCatching {
                    if (provider.isPrimary) client.fetchLiveChannels()
                    else ProviderStreamGate.withConnection(provider.id) { client.fetchLiveChannels() }
                }.onFailure { e ->
                    Log.w(TAG, "fetchLiveChannels failed for ${provider.id}", e)
                    // Record the failure together with the error message.
                    store.recordSyncResult(provider.id, success = false, error = e.message ?: "")
                }.getOrDefault(emptyList())
                // Do not clobber per-provider LIVE disk cache with an empty
                // snapshot.
                // A failed category fetch keeps a cached snapshot, but a provider with none still
                // gets its channels.
                if (chans.isNotEmpty() && (cats != null || cache.lastUpdatedMs(provider.id) == 0L)) {
                    cache.put(provider.id, cats.orEmpty(), chans)
                    store.recordSyncResult(provider.id, success = true)
                } else {
                    Log.w(TAG, "LIVE_FETCH_EMPTY providerId=${provider.id} — leaving any stale cache in place")
                }
            }

            // Skip Secondary providers whose stream host is DOWN before we read
            // their (possibly stale) on-disk cache — keeps a presumed-dead line
            // from being held resident. Primary is never checked. See SecondaryHealth.
            if (!provider.isPrimary) {
                // An unparsable base URL yields a null host and is never skipped. This runs after
                // any refresh, so a down line's cache may still be updated.
                val host = runCatching { URI(provider.baseUrl).host }.getOrNull()?.lowercase()
                if (host != null && SecondaryHealth.isDown(host)) {
                    Log.i(
                        TAG,
                        "LIVE merge: skip ${provider.id} lineup — secondary line DOWN ($host); not holding it resident",
                    )
                    continue
                }
            }

            // Phase 1 — accept/deny **category names** and record category aliases.
            val blockedIds = if (!provider.isPrimary) HashSet<String>() else null
            val allowedIds = HashSet<String>()
            val aliasIds = HashMap<String, String>()
            var groupsAccepted = 0
            val gotCategories = cache.streamCategories(provider.id) { c ->
                val rawName = c.name.trim()
                val lower = rawName.lowercase()
                // The blocklist runs before the alias check, so a blocked Secondary category is
                // dropped even if its name matches an accepted one.
                if (blockedIds != null &&
                    SecondaryProviderFilter.shouldSkipCategory(rawName, secondaryUsEnglishOnly)
                ) {
                    blockedIds.add(c.id.trim())
                    return@streamCategories
                }
                // If we already have a category with this name from another provider,
                // map this secondary category id to the existing category's id.
                if (lower.isNotBlank() && categories.containsKey(lower)) {
                    allowedIds.add(c.id.trim())
                    if (!provider.isPrimary) {
                        val existing = categories[lower]
                        if (existing != null) {
                            aliasIds[c.id.trim()] = existing.id
                        }
                    }
                    return@streamCategories
                }
                // Only new category names count toward the group cap, and Primary is never capped;
                // names that alias an existing category are accepted even past the cap.
                val groupOk = provider.isPrimary || groupsAccepted < maxGroupsPerSec
                if (!groupOk) return@streamCategories
                allowedIds.add(c.id.trim())
                groupsAccepted++
                if (lower.isNotBlank()) {
                    val catId = if (provider.isPrimary) c.id.trim() else "${provider.id}::${c.id.trim()}"
                    if (!provider.isPrimary) aliasIds[c.id.trim()] = catId
                    categories[lower] = XtreamCategory(id = catId, name = rawName)
                }
            }
            if (!gotCategories) {
                Log.i(TAG, "LIVE_NO_CATEGORIES providerId=${provider.id}")
            }
            if (blockedIds != null && blockedIds.isNotEmpty()) {
                Log.i(
                    TAG,
                    "SECONDARY_FILTER providerId=${provider.id} skipped ${blockedIds.size} categories via blocklist",
                )
            }

            // Phase 2 — stream channel records and decide win/lose, write
            // directly to winners map.
            var channelsAccepted = 0
            cache.streamChannels(provider.id) { ch ->
                if (winners.size >= maxMerged) return@streamChannels
                if (!provider.isPrimary && channelsAccepted >= maxPerSec) return@streamChannels
                val name = ch.name.trim()
                if (name.isBlank()) return@streamChannels
                // Drop channels whose category was blocked in phase 1.
                if (blockedIds != null &&
                    blockedIds.contains(ch.categoryId.trim())
                ) return@streamChannels
                // A Secondary channel needs its category accepted in phase 1; one with an unknown
                // category or one rejected by the group cap is dropped. Primary channels pass
                // whatever their category.
                if (!provider.isPrimary &&
                    !allowedIds.contains(ch.categoryId.trim())
                ) return@streamChannels
                val normalized = MergedLiveLoader.normalizeChannelName(name)
                // EPG id is the preferred join key; the normalized name is the
                // fallback.
                val epgKey = ch.epgChannelId.trim().lowercase()
                val url = client.buildLiveUrl(ch)
                if (url.isBlank()) return@streamChannels
                // Records with a blank id fall back to streamId.
                val localId = if (ch.id.isBlank()) ch.streamId else ch.id
                // Provider-prefixed id keeps channel ids unique across providers and is the key of
                // alternatesByMergedId.
                val mid = "${provider.id}::$localId"

                // Merge rules:
                //  1. If the epgId is already known → fold `ch` into that
                //     existing winner as an Alternate.
                //  2. Else if the normalized name is already known → fold.
                //  Primary stops after folding; non-Primary still gets its
                //  own provider-namespaced slot below.
                //  3. Else it's a new slot → non-Primary gets a key namespaced
                //     by provider id, Primary uses the normalized name.
                val targetKey: String? = when {
                    // Only Primary writes epgToKey (here and after inserting its own slot), so a
                    // Secondary channel can fold only into a Primary winner, by EPG id first and
                    // normalized name second.
                    epgKey.isNotEmpty() && epgToKey.containsKey(epgKey) -> epgToKey[epgKey]
                    winners.containsKey(normalized) -> normalized
                    else -> null
                }
                if (targetKey != null) {
                    // Never null: epgToKey values and un-namespaced keys are only ever written
                    // together with a winner under that key, and winners are never removed.
                    val existing = winners[targetKey]!!
                    val candidate = Alternate(provider.id, url)
                    // Skip an alternate whose URL is already listed or equals the winner's own
                    // URL, so fail-over never retries the same stream.
                    if (existing.alternates.none { it.url == url } && url != existing.channel.playableUrl) {
                        existing.alternates.add(candidate)
                    }
                    // Primary indexes the epg id for this winner if it isn't
                    // indexed yet.
                    if (provider.isPrimary) {
                        if (epgKey.isNotEmpty() && !epgToKey.containsKey(epgKey)) {
                            epgToKey[epgKey] = targetKey
                        }
                        return@streamChannels
                    }
                }
                // Primary owns the bare normalized key; a Secondary gets provider-namespaced keys,
                // e.g. provider "b" and name n become "b::n", so two Secondaries never collide
                // with each other or with Primary.
                val mergedKey = if (provider.isPrimary) normalized else "${provider.id}::$normalized"
                if (!provider.isPrimary) {
                    // A repeat of the same normalized name within one Secondary becomes an
                    // alternate of that Secondary's first record instead of a second slot.
                    val prior = winners[mergedKey]
                    if (prior != null) {
                        if (prior.alternates.none { it.url == url } && url != prior.channel.playableUrl) {
                            prior.alternates.add(Alternate(provider.id, url))
                        }
                        return@streamChannels
                    }
                }
                // Remap secondary category ids to the aliased category id from phase 1.
                val targetCatId = if (!provider.isPrimary) aliasIds[ch.categoryId.trim()] ?: ch.categoryId else ch.categoryId
                winners[mergedKey] = Winner(
                    channel = ch.copy(
                        id = mid,
                        categoryId = targetCatId,
                        playableUrl = url,
                        sourceProviderId = provider.id,
                    ),
                    alternates = ArrayList(),
                    isPrimary = provider.isPrimary,
                )
                // Primary indexes the EPG id only when it creates a slot; a fold indexes it above.
                if (provider.isPrimary && epgKey.isNotEmpty()) epgToKey[epgKey] = normalized
                // Only new Secondary slots count toward the per-Secondary cap; folded alternates
                // do not.
                if (!provider.isPrimary) channelsAccepted++
            }
        }

        /**
         * LinkedHashMap keeps first-seen order, so categories and channels come out in provider
         * order, then source order.
         */
        val mergedCategories = categories.values.toList()
        val mergedChannels = winners.values.map { it.channel }
        // Only surface alternate groups for winners that collected at least
        // one alternate.
        val altMap = winners.values
            .filter { it.alternates.isNotEmpty() }
            .associate { it.channel.id to it.alternates.toList() }
        Log.i(TAG, "Merged LIVE (streaming): providers=${providers.size} " +
            "cats=${categories.size} channels=${mergedChannels.size} (cap=$maxMerged) " +
            "altGroups=${altMap.size}")
        MergedCatalog(mergedCategories, mergedChannels, altMap)
    }

    /**
     * Loads the full multi-provider LIVE snapshot **without** EPG / name dedupe,
     * for the Manager's provider picker. Stale per-provider caches are
     * refreshed first. IDs stay `{providerId}::streamId` so EPG namespacing
     * keeps using the real source line.
     */
    suspend fun loadAllProvidersForManager(ctx: Context): MergedCatalog = withContext(Dispatchers.IO) {
        val store = ProviderRepository.get(ctx)
        val cache = PerProviderLiveCache(ctx)
        // Unlike load, no stream gate, down-host skip, category filter or cap applies here, and
        // duplicate categories from different providers are all kept.
        val liveProviders = store.list().filter { it.enabled && it.useForLive && hasCreds(it) }
        val catOut = ArrayList<XtreamCategory>()
        val chOut = ArrayList<XtreamChannel>()

        for (p in liveProviders) {
            val client = ProviderClient.forProvider(p)
            val ttl = if (p.isPrimary) PROVIDER_TTL_MS_PRIMARY else PROVIDER_TTL_MS_SECONDARY
            val age = System.currentTimeMillis() - cache.lastUpdatedMs(p.id)
            val isFresh = cache.lastUpdatedMs(p.id) > 0L && age < ttl
            if (!isFresh) {
                // Fetch failures are swallowed silently here; an empty channel result leaves the
                // existing cache untouched.
                val cats = runCatching { client.fetchLiveCategories() }.getOrNull()
                val chans = runCatching { client.fetchLiveChannels() }.getOrDefault(emptyList())
                if (chans.isNotEmpty() && (cats != null || cache.lastUpdatedMs(p.id) == 0L)) cache.put(p.id, cats.orEmpty(), chans)
            }
            // A provider with neither a cached nor a freshly fetched snapshot is left out.
            val snap = cache.load(p.id) ?: continue
            snap.categories.forEach { catOut.add(it) }
            for (ch in snap.channels) {
                val localId = if (ch.id.isBlank()) ch.streamId else ch.id
                chOut.add(
                    ch.copy(
                        id = "${p.id}::$localId",
                        playableUrl = client.buildLiveUrl(ch),
                        sourceProviderId = p.id,
                    ),
                )
            }
            Log.i(TAG, "MANAGER_SNAPSHOT providerId=${p.id} cats=${snap.categories.size} chans=${snap.channels.size}")
        }
        MergedCatalog(catOut, chOut, emptyMap())
    }

    /**
     * Xtream Primary needs only username and password, while a Secondary also needs a base URL;
     * M3U needs only its URL.
     */
    private fun hasCreds(p: Provider): Boolean = when (p.type) {
        Provider.Type.XTREAM ->
            if (p.isPrimary) p.username.isNotBlank() && p.password.isNotBlank()
            else p.baseUrl.isNotBlank() && p.username.isNotBlank() && p.password.isNotBlank()
        Provider.Type.M3U -> p.m3uUrl.isNotBlank()
    }
}
