package com.obrivio.tv.data

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/** Mapping from each merged-VOD playable URL to its failover alternates.
 *
 * The publisher stores the merged URL → [MergedVodCatalog.alternatesByMergedId] mapping here,
 * plus a per-provider URL → provider-id index so a failed URL can be attributed to the
 * provider that served it.
 */
object VodAlternateUrls {

    private const val TAG = "VodAlternateUrls"

    private val byUrl = ConcurrentHashMap<String, List<MergedVodCatalog.Alternate>>()
    private val urlToProviderId = ConcurrentHashMap<String, String>()
    /** Maps each merged item id to the playable URL the publisher chose for it.
     *  Built during [publish]. */
    private val urlByItemId = ConcurrentHashMap<String, String>()

    /**
     * Entries are only added or overwritten here, never cleared, so mappings from earlier
     * publishes remain.
     */
    fun publish(catalog: MergedVodCatalog.MergedVod) {
        for (item in catalog.items) {
            val chosen = item.playableUrl
            // Items without a playable URL are skipped entirely, including their alternates.
            if (chosen.isBlank()) continue
            urlByItemId[item.id] = chosen
            // Index the chosen URL → its provider.
            if (item.sourceProviderId.isNotBlank()) {
                urlToProviderId[chosen] = item.sourceProviderId
            }
            val list = catalog.alternatesByMergedId[item.id]
            // Items with no alternates still get their item→URL and provider mappings above.
            if (list.isNullOrEmpty()) continue
            // Indexed by the chosen URL.
            byUrl[chosen] = list
            // A URL shared across items keeps the provider from the last item processed.
            for (alt in list) urlToProviderId[alt.url] = alt.providerId
        }
        Log.i(TAG, "published VOD alternates: ${byUrl.size} alternate-groups, ${urlByItemId.size} item→URL mappings, ${urlToProviderId.size} URL→provider")
    }

    /** Returns the playable URL the publisher stored for [mergedItemId], or null if
     *  the id isn't in the current catalog. */
    fun urlForItemId(mergedItemId: String): String? = urlByItemId[mergedItemId.trim()]

    /** Returns the highest-scored `(providerId, url)` alternate for [currentUrl].
     *  Skips any alternate whose provider is already in [attemptedProviderIds].
     *  Returns null when no further alternate exists. */
    fun nextFor(currentUrl: String, attemptedProviderIds: Set<String> = emptySet()): NextAlternate? {
        // Lookup matches only a chosen URL, so passing an alternate's own URL returns null unless
        // it is also some item's chosen URL.
        val list = byUrl[currentUrl] ?: return null
        // Read once so every alternate is scored at the same instant.
        val now = System.currentTimeMillis()
        // Providers without a live snapshot entry score 0.5. On ties, maxByOrNull keeps the
        // earliest in list order. If filtering leaves nothing, the result is null.
        return list
            .filter { it.providerId !in attemptedProviderIds }
            .maxByOrNull { alt ->
                LiveAlternateUrls.snapshot()[alt.providerId]?.score(now) ?: 0.5f
            }
            ?.let { NextAlternate(it.providerId, it.url) }
    }

    /** Best-effort: which provider served [url]? */
    fun providerIdFor(url: String): String? = urlToProviderId[url]

    /** True if any failover alternate is on file for [url]. */
    fun hasAlternatesFor(url: String): Boolean = byUrl[url]?.isNotEmpty() == true

    data class NextAlternate(val providerId: String, val url: String)
}
