/*
 * Builds and serves an autoplay queue of the next movies or episodes for one playback session. A
 * caller starts a session with resetSession, then runs prebuild, which gathers candidates on the
 * IO dispatcher and replaces the queue only if the session id still matches. getNext pops the
 * first entry not yet visited and records it, peekNext looks ahead without consuming, and
 * markVisited records items played some other way so later builds and pops skip them. getNext,
 * peekNext, markVisited and the merge step of prebuild take the mutex, while resetSession and
 * invalidate change state without it.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.SeriesNewStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.text.Regex

class QueueEngine(private val context: Context) {
    companion object {
        private const val TAG = "QueueEngine"
        private val SHARED_PUNCT_RE = Regex("")
        private val SHARED_WS_RE = Regex("")

        /**
         * Random UUID string; prebuild compares it with the active context so that a build
         * finishing after a newer session began is dropped.
         */
        fun newSessionId(): String = UUID.randomUUID().toString()
    }

    /**
     * Identifies the running session; the shown code reads only sessionId, in prebuild's staleness
     * check.
     */
    data class QueueContext(
        val contentType: String, // movie | episode
        val startedFromPlaylist: Boolean,
        val startedFromAutoplay: Boolean,
        val sessionId: String
    )

    /**
     * Inputs for one prebuild; seasonNumber and episodeNumber are only used when currentId cannot
     * be found among the series' episodes.
     */
    data class BuildInput(
        val contentType: String,
        val vodMode: String,
        val currentId: String,
        val currentTitle: String,
        val currentCover: String?,
        val seriesId: String?,
        val seasonNumber: Int,
        val episodeNumber: Int,
        val startedFromPlaylist: Boolean,
        val startedFromAutoplay: Boolean,
        val sessionId: String
    )

    /**
     * The movie builder leaves seriesId, seasonNumber and episodeNumber at their defaults, so
     * movie items carry null and -1 there.
     */
    data class QueueItem(
        val id: String,
        val title: String,
        val streamUrl: String,
        val coverUrl: String?,
        val contentType: String,
        val vodMode: String,
        val seriesId: String? = null,
        val seasonNumber: Int = -1,
        val episodeNumber: Int = -1,
        val fromPlaylist: Boolean = false,
        val fromAutoplay: Boolean = true
    )

    private val appContext = context.applicationContext
    private val prefs = AppPreferences.get(appContext)
    private val cacheStore = VodCacheStore(appContext)
    private val seriesNewStore = SeriesNewStore(appContext)

    private val mutex = Mutex()
    /**
     * Pending candidates in play order; visited holds "type:id" keys and keeps growing across
     * prebuilds until resetSession clears it.
     */
    private val queue = ArrayDeque<QueueItem>()
    private val visited = LinkedHashSet<String>()
    private var activeContext: QueueContext? = null

    /**
     * Clearing visited along with the queue starts the history fresh, and the new session id makes
     * any prebuild still running for the old session discard its result.
     */
    fun resetSession(newContext: QueueContext) {
        activeContext = newContext
        queue.clear()
        visited.clear()
    }

    /**
     * Drops pending items but keeps the visited history and session, so a later prebuild for the
     * same session refills without repeating played items.
     */
    fun invalidate() {
        queue.clear()
    }

    suspend fun prebuild(input: BuildInput) {
        // Playlist playback brings its own order, so no autoplay queue is built and the current
        // queue is left untouched.
        if (input.startedFromPlaylist) return
        withContext(Dispatchers.IO) {
            runCatching {
                // The type is matched case-insensitively; any other type yields an empty list,
                // which still empties the queue when the session matches.
                val built = when (input.contentType.lowercase()) {
                    "movie" -> buildMovieQueue(input)
                    "episode" -> buildEpisodeQueue(input)
                    else -> emptyList()
                }
                mutex.withLock {
                    // return@withLock leaves only the lock block, so the log line below still runs
                    // for a stale build.
                    if (activeContext?.sessionId != input.sessionId) return@withLock
                    queue.clear()
                    built.forEach { item ->
                        val key = key(item.contentType, item.id)
                        // Filtering happens again under the lock because visited may have changed
                        // while the list was built, and duplicate keys in built, such as two TMDB
                        // titles matching the same provider movie, are collapsed to one entry.
                        if (key !in visited && queue.none { key(it.contentType, it.id) == key }) {
                            queue.addLast(item)
                        }
                    }
                }
                // count is the size before de-duplication and can exceed what was actually queued.
                Log.d(TAG, "Queue prebuilt session=${input.sessionId} count=${built.size} type=${input.contentType}")
            }.onFailure {
                // Any exception from building or merging is logged and swallowed, leaving the
                // queue as it was.
                Log.w(TAG, "Queue prebuild failed: ${it.message}")
            }
        }
    }

    /**
     * Skips entries that became visited after being queued; for a queue [A, B] with A already
     * visited, it discards A, marks B visited and returns it, leaving the queue empty. Returns
     * null once the queue is exhausted.
     */
    suspend fun getNext(): QueueItem? = mutex.withLock {
        while (queue.isNotEmpty()) {
            val next = queue.removeFirst()
            val key = key(next.contentType, next.id)
            if (key !in visited) {
                visited += key
                return next
            }
        }
        null
    }

    /**
     * Neither removes nor marks the item, so it matches what getNext would return if nothing
     * changes in between.
     */
    suspend fun peekNext(): QueueItem? = mutex.withLock {
        queue.firstOrNull { key(it.contentType, it.id) !in visited }
    }

    suspend fun markVisited(contentType: String, id: String) {
        // Blank ids are ignored so a key such as "movie:" never enters visited.
        if (id.isBlank()) return
        mutex.withLock {
            visited += key(contentType, id)
        }
    }

    /**
     * With a TMDB token, candidate titles come from the trending, popular and top-rated lists,
     * each mapped to a provider movie by normalized title. If there is no token, the current title
     * finds no TMDB match, or no candidate maps, it falls back to up to ten movies from the
     * current movie's category.
     */
    private suspend fun buildMovieQueue(input: BuildInput): List<QueueItem> {
        val apiKey = prefs.tmdbReadToken.trim()
        val providerMovies = loadProviderMovies()
        if (providerMovies.isEmpty()) return emptyList()

        // Keyed by title, so a title on several lists keeps its first position while its id is
        // overwritten by the last list containing it.
        val tmdbIdsByTitle = linkedMapOf<String, String?>()
        if (apiKey.isNotBlank()) {
            val tmdb = TmdbClient(apiKey)
            val current = tmdb.searchBestMovie(input.currentTitle, null)
            // The current movie's TMDB result only gates the list lookups; its id is not used
            // afterwards.
            if (!current?.tmdbId.isNullOrBlank()) {
                tmdb.getTrendingMovies().forEach { tmdbIdsByTitle[it.title] = it.tmdbId }
                tmdb.getPopularMovies().forEach { tmdbIdsByTitle[it.title] = it.tmdbId }
                tmdb.getTopRatedMovies().forEach { tmdbIdsByTitle[it.title] = it.tmdbId }
            }
        }

        val currentKey = key("movie", input.currentId)
        val queued = mutableListOf<QueueItem>()
        // Provider names are normalized once here instead of once per TMDB title.
        val normalisedProvider = providerMovies.map { it to normalize(it.name) }
        tmdbIdsByTitle.entries.forEach { entry ->
            // matching provider items
            val match = findMovieByTitleFast(normalisedProvider, normalize(entry.key))
            if (match != null) {
                val k = key("movie", match.id)
                // The current movie and already visited movies are left out; prebuild checks
                // visited again when merging.
                if (k != currentKey && k !in visited) {
                    queued += QueueItem(match.id, match.name, buildMovieUrl(match.id, match.containerExtension), match.coverUrl, "movie", "movies")
                }
            }
        }

        if (queued.isNotEmpty()) return queued

        // fallback: other movies from the current movie's category
        val currentMovie = providerMovies.firstOrNull { it.id == input.currentId }
        // If the current movie is not in the provider list, its category is null and only movies
        // with a null categoryId match. take(10) runs before the visited check, so fewer than ten
        // may be queued.
        val fallback = providerMovies
            .filter { it.categoryId == currentMovie?.categoryId && it.id != input.currentId }
            .take(10)
        fallback.forEach {
            val k = key("movie", it.id)
            if (k !in visited) {
                queued += QueueItem(it.id, it.name, buildMovieUrl(it.id, it.containerExtension), it.coverUrl, "movie", "movies")
            }
        }
        return queued
    }

    /**
     * Tries the prioritized episode order after the current episode id first, then falls back to
     * positions derived from the requested season and episode numbers.
     */
    private suspend fun buildEpisodeQueue(input: BuildInput): List<QueueItem> {
        val currentSeriesId = input.seriesId?.trim().orEmpty()
        if (currentSeriesId.isBlank()) return emptyList()
        val seriesInfo = fetchSeriesInfo(currentSeriesId) ?: return emptyList()
        val queued = mutableListOf<QueueItem>()

        // Seasons and episodes with non-positive numbers get their 1-based position instead; a
        // season numbered 0 at index 2 becomes season 3.
        val orderedEpisodes = seriesInfo.seasons.flatMapIndexed { seasonIndex, season ->
            val seasonNo = if (season.seasonNumber > 0) season.seasonNumber else seasonIndex + 1
            season.episodes.mapIndexed { episodeIndex, ep ->
                val episodeNo = if (ep.episodeNumber > 0) ep.episodeNumber else episodeIndex + 1
                EpisodeRef(
                    seasonIndex = seasonIndex,
                    episodeIndex = episodeIndex,
                    seasonNumber = seasonNo,
                    episodeNumber = episodeNo,
                    episode = ep
                )
            }
        }
        // Apply the user-defined priority order from the series store, if any
        val idToOriginal = orderedEpisodes.mapNotNull {
            val id = it.episode.id.trim()
            if (id.isBlank()) null else id to it
        }.toMap()
        // The store's order comes first, then every remaining episode in provider order. For
        // provider order [e1, e2, e3] and store order [e3, x], the result is [e3, e1, e2], with
        // the unknown x ignored. Repeated ids are kept once, and episodes with blank ids are
        // always appended.
        val prioritized = mutableListOf<EpisodeRef>()
        val used = HashSet<String>()
        seriesNewStore.getOrderedEpisodeIds(currentSeriesId).forEach { priorityId ->
            val ref = idToOriginal[priorityId]
            if (ref != null && used.add(priorityId)) {
                prioritized += ref
            }
        }
        orderedEpisodes.forEach { ref ->
            val id = ref.episode.id.trim()
            if (id.isBlank() || used.add(id)) {
                prioritized += ref
            }
        }
        // We still consider approximate "current" by requested season/episode numbers
        // and respect prioritized order for queue building.
        val currentId = input.currentId.trim()
        // Gives -1 when currentId is blank or absent, which sends control to the number-based
        // path.
        val currentIndex = prioritized.indexOfFirst {
            val id = it.episode.id.trim()
            id.isNotBlank() && id == currentId
        }
        if (currentIndex >= 0) {
            // Takes every episode after the current one in prioritized order, across season
            // boundaries.
            for (i in (currentIndex + 1) until prioritized.size) {
                val next = prioritized[i]
                val item = next.episode
                val k = key("episode", item.id)
                if (k !in visited) {
                    queued += QueueItem(
                        id = item.id,
                        title = item.title.ifBlank { "Episode ${next.episodeNumber}" },
                        streamUrl = buildSeriesUrl(item.id, item.containerExtension),
                        coverUrl = input.currentCover,
                        contentType = "episode",
                        vodMode = "series",
                        seriesId = currentSeriesId,
                        seasonNumber = next.seasonNumber,
                        episodeNumber = next.episodeNumber
                    )
                }
            }
            // If every later episode was already visited, queued is still empty and the
            // number-based path gets a turn.
            if (queued.isNotEmpty()) return queued
        }

        // Uses the first season whose number equals the requested one, else requested minus one,
        // clamped at 0; season 2 over seasons numbered [0, 0] resolves to index 1.
        val currentSeasonIndex = seriesInfo.seasons.indexOfFirst { it.seasonNumber == input.seasonNumber }
            .takeIf { it >= 0 } ?: (input.seasonNumber - 1).coerceAtLeast(0)
        // Matches episodeNumber within that season, else episodeNumber minus one, clamped at 0;
        // this fallback is also used when the season index is out of range.
        val currentEpisodeIndex = seriesInfo.seasons.getOrNull(currentSeasonIndex)
            ?.episodes
            ?.indexOfFirst { it.episodeNumber == input.episodeNumber }
            ?.takeIf { it >= 0 }
            ?: (input.episodeNumber - 1).coerceAtLeast(0)

        // Queues the rest of the current season; if the season index is out of range, nothing is
        // added here or by the later-season loop.
        seriesInfo.seasons.getOrNull(currentSeasonIndex)?.let { season ->
            for (idx in (currentEpisodeIndex + 1) until season.episodes.size) {
                val item = season.episodes[idx]
                val k = key("episode", item.id)
                if (k !in visited) {
                    queued += QueueItem(
                        id = item.id,
                        title = item.title.ifBlank { "Episode ${idx + 1}" },
                        streamUrl = buildSeriesUrl(item.id, item.containerExtension),
                        coverUrl = input.currentCover,
                        contentType = "episode",
                        vodMode = "series",
                        seriesId = currentSeriesId,
                        seasonNumber = if (season.seasonNumber > 0) season.seasonNumber else currentSeasonIndex + 1,
                        episodeNumber = if (item.episodeNumber > 0) item.episodeNumber else idx + 1
                    )
                }
            }
        }

        // Then every episode of each later season, in provider order.
        for (seasonIdx in (currentSeasonIndex + 1) until seriesInfo.seasons.size) {
            val season = seriesInfo.seasons[seasonIdx]
            season.episodes.forEachIndexed { episodeIdx, item ->
                val k = key("episode", item.id)
                if (k !in visited) {
                    queued += QueueItem(
                        id = item.id,
                        title = item.title.ifBlank { "Episode ${episodeIdx + 1}" },
                        streamUrl = buildSeriesUrl(item.id, item.containerExtension),
                        coverUrl = input.currentCover,
                        contentType = "episode",
                        vodMode = "series",
                        seriesId = currentSeriesId,
                        seasonNumber = if (season.seasonNumber > 0) season.seasonNumber else seasonIdx + 1,
                        episodeNumber = if (item.episodeNumber > 0) item.episodeNumber else episodeIdx + 1
                    )
                }
            }
        }

        return queued
    }

    /**
     * The cached movie list wins; the network is tried only when the cache is missing or empty and
     * all credentials are set, and any failure yields an empty list.
     */
    private fun loadProviderMovies(): List<VodItem> {
        val cached = cacheStore.load("movies")?.items
        if (!cached.isNullOrEmpty()) return cached
        val baseUrl = prefs.baseUrl.trimEnd(*charArrayOf())
        val username = prefs.username
        val password = prefs.password
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) return emptyList()
        return runCatching {
            XtreamClient(baseUrl, username, password).getVodStreams().getOrElse { emptyList() }
        }.getOrElse { emptyList() }
    }

    private fun loadProviderSeries(): List<VodItem> {
        val cached = cacheStore.load("series")?.items
        if (!cached.isNullOrEmpty()) return cached
        val baseUrl = prefs.baseUrl.trimEnd(*charArrayOf())
        val username = prefs.username
        val password = prefs.password
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) return emptyList()
        return runCatching {
            XtreamClient(baseUrl, username, password).getSeries().getOrElse { emptyList() }
        }.getOrElse { emptyList() }
    }

    /**
     * Returns null when credentials are missing or the request fails or throws.
     */
    private fun fetchSeriesInfo(seriesId: String): XtreamClient.SeriesInfoResponse? {
        val baseUrl = prefs.baseUrl.trimEnd(*charArrayOf())
        val username = prefs.username
        val password = prefs.password
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) return null
        return runCatching {
            XtreamClient(baseUrl, username, password).getSeriesInfoWithDetails(seriesId).getOrNull()
        }.getOrNull()
    }

    private fun findMovieByTitle(provider: List<VodItem>, tmdbTitle: String): VodItem? {
        val target = normalize(tmdbTitle)
        if (target.isBlank()) return null
        val normalized = provider.map { normalize(it.name) }
        val exact = normalized.indexOfFirst { it == target }
        if (exact >= 0) return provider[exact]
        val contains = normalized.indexOfFirst { it.contains(target) || target.contains(it) }
        return if (contains >= 0) provider[contains] else null
    }

    /**
     * An exact match beats a substring match, and within each kind the first movie in provider
     * order wins; with needle "alien" over ["aliens", "alien"], the exact "alien" is returned, and
     * without it "aliens" would be, since it contains the needle.
     */
    private fun findMovieByTitleFast(
        normalisedProvider: List<Pair<VodItem, String>>,
        needle: String
    ): VodItem? {
        if (needle.isBlank()) return null
        val exact = normalisedProvider.firstOrNull { it.second == needle }
        if (exact != null) return exact.first
        val contains = normalisedProvider.firstOrNull { it.second.contains(needle) || needle.contains(it.second) }
        return contains?.first
    }

    /**
     * Lowercases, replaces matches of the two shared patterns with single spaces, then trims, so
     * titles are compared on a common form.
     */
    private fun normalize(value: String): String {
        return SHARED_WS_RE
            .replace(SHARED_PUNCT_RE.replace(value.lowercase(), " "), " ")
            .trim()
    }

    private fun buildMovieUrl(id: String, ext: String?): String = VodUrlResolver.resolveMovieUrl(appContext, id, ext)

    private fun buildSeriesUrl(id: String, ext: String?): String = VodUrlResolver.resolveSeriesEpisodeUrl(appContext, "", id, ext)

    /**
     * Type is lowercased and id trimmed, so "Movie" with " 12 " and "movie" with "12" give the
     * same key "movie:12".
     */
    private fun key(type: String, id: String): String = "${type.lowercase()}:${id.trim()}"

    /**
     * Pairs an episode with its resolved season and episode numbers, which feed the queue item's
     * numbers and fallback title.
     */
    private data class EpisodeRef(
        val seasonIndex: Int,
        val episodeIndex: Int,
        val seasonNumber: Int,
        val episodeNumber: Int,
        val episode: SeriesEpisodeDetail
    )
}
