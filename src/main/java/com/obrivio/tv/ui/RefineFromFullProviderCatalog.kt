/*
 * Searches the provider's full catalog, returning null unless the feature is enabled, not rate
 * limited, the trimmed query is long enough and all credentials are set. Live, movie and series
 * listings are fetched through XtreamClient, titles blank after trimming are skipped, and the
 * fetched entries are appended after the local index snapshot. Entries are deduplicated by kind
 * and id, scored against the normalized query by the store, boosted, ranked by score and then
 * title, and grouped into sections by the store.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.XtreamClient
import java.util.Locale

internal class RefineFromFullProviderCatalog (
	private val enabled: Boolean,
	private val rateLimited: Boolean,
	private val query: String,
	private val minQueryLen: Int,
	private val appPrefs: AppPreferences,
	private val store: TvSearchIndexStore
) {
	suspend operator fun invoke(): List<TvSearchSection>? {
		if (!enabled) return null
		if (rateLimited) return null
		if (query.trim().length < minQueryLen) return null

		val baseUrl = appPrefs.baseUrl.trim()
		val user = appPrefs.username.trim()
		val pass = appPrefs.password.trim()
		if (baseUrl.isBlank() || user.isBlank() || pass.isBlank()) return null

		val client = XtreamClient(baseUrl, user, pass)

		// Fetch entries from the provider, then merge with the local index
		val providerEntries = ArrayList<TvSearchEntry>(5000)
		// A category whose call fails adds an empty list, so only a thrown exception aborts the
		// whole refine with null.
		val fetchResult = runCatching {
			// Live
			val live = client.getLiveStreams().getOrElse { emptyList() }
			for (c in live) {
				val title = c.name.trim()
				if (title.isBlank()) continue
				providerEntries.add(
					TvSearchEntry(
						kind = TvSearchKind.LIVE,
						id = c.id,
						title = title,
						categoryId = c.categoryId,
						imageUrl = c.streamIcon
					)
				)
			}

			// Movies
			val movies = client.getVodStreams().getOrElse { emptyList() }
			for (v in movies) {
				val title = v.name.trim()
				if (title.isBlank()) continue
				providerEntries.add(with(store) { v.toSearchEntry(TvSearchKind.MOVIE, "") })
			}

			// Series
			val series = client.getSeries().getOrElse { emptyList() }
			for (s in series) {
				val title = s.name.trim()
				if (title.isBlank()) continue
				providerEntries.add(with(store) { s.toSearchEntry(TvSearchKind.SERIES, "") })
			}
		}
		if (fetchResult.isFailure) return null
		if (providerEntries.isEmpty()) return null

		// Merge with the local index; the first entry per kind:id is kept
		val mergedRaw = (store.indexSnapshot.items + providerEntries)
		// Local entries come first in the list, so on a duplicate kind:id the local copy is the
		// one kept.
		val merged = mergedRaw.distinctBy { "${it.kind}:${it.id}" }

		// Score and section
		val sorted = merged.sortedBy { it.title.lowercase(Locale.US) }
		val normalizedQuery = store.normalize(query)
		if (normalizedQuery.isBlank()) return null
		val queryTokens = normalizedQuery.split(' ').filter { it.isNotBlank() }
		val results = ArrayList<TvSearchResult>(500)
		val blobs = sorted.map { store.buildBlob(it) }
		for (i in sorted.indices) {
			val base = store.scoreTitleWeighted(sorted[i], blobs[i], normalizedQuery, queryTokens)
			if (base <= 0) continue
			// Only positive scores are kept, each raised by 150, so a base score of 40 becomes
			// 190.
			results.add(TvSearchResult(sorted[i], base + 150))
		}
		results.sortWith(compareByDescending<TvSearchResult> { it.score }.thenBy { it.entry.title })
		return store.toSections(results, 8)
	}
}
