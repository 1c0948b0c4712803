/*
 * Wraps TMDB v3 endpoints in small result classes. Each public method builds a path and passes it
 * to get(), which adds language=en-US and hands it to getJsonByUrl(). That method rewrites the
 * base, adds the token, runs the request synchronously through OkHttp and parses the JSON. A
 * failed request becomes null, which callers turn into null or an empty list; cast() throws
 * instead. Image paths become full URLs through image(), and title searches are scored by
 * rankedSearch().
 */
package com.obrivio.tv.network

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.log10
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * TMDB API v3 client (blocking calls: run them off the main thread).
 *
 * [token] is the user's TMDB read token (AppPreferences.tmdbReadToken): a v4 token (starting
 * with "eyJ") is sent as a Bearer header, anything else as the `api_key` parameter.
 *
 * The API address is the system property `hudson.tmdb.base` (default
 * https://api.themoviedb.org/3), so a run can point it at a local replacement; URLs handed to
 * [getJsonByUrl] that start with the public address are sent there too.
 */
class TmdbClient(
    private val token: String,
    private val http: OkHttpClient = defaultHttp,
) {
    /**
     * The poster and backdrop fields are full image URLs, or "" when TMDB gave no path.
     */
    data class SearchMatch(
        val tmdbId: String,
        val title: String,
        val year: String,
        val posterUrl: String,
        val backdropUrl: String,
        val voteAverage: Double,
    )

    data class TvSearchMatch(
        val tmdbId: String,
        val name: String,
        val year: String,
        val posterUrl: String,
        val backdropUrl: String,
        val voteAverage: Double,
    )

    /**
     * Besides movies, detailsById fills this for a show: title holds the show name, and
     * certification and director are blank.
     */
    data class MovieDetails(
        val tmdbId: String,
        val title: String,
        val overview: String,
        val year: String,
        val releaseDate: String,
        val posterPath: String,
        val posterUrl: String,
        val backdropUrl: String,
        val runtimeMinutes: Int,
        val genres: List<String>,
        val certification: String,
        val director: String,
        val voteAverage: Double,
        val tagline: String,
    )

    data class TvDetails(
        val tmdbId: String,
        val name: String,
        val overview: String,
        val year: String,
        val posterPath: String,
        val posterUrl: String,
        val backdropUrl: String,
        val numberOfSeasons: Int,
        val genres: List<String>,
        val certification: String,
        val voteAverage: Double,
        val status: String,
    )

    /**
     * The nullable fields are null when TMDB sends a blank value or JSON null, never the text
     * "null".
     */
    data class TvEpisodeMeta(
        val seasonNumber: Int,
        val episodeNumber: Int,
        val name: String?,
        val overview: String,
        val airDate: String?,
        val stillPath: String?,
        val stillUrl: String?,
        val runtimeMinutes: Int,
    )

    /**
     * The next season and episode numbers default to those of nextEpisode, so they are null when
     * no next episode is known.
     */
    data class TvAiringInfo(
        val tmdbId: String,
        val status: String?,
        val nextAirDate: String?,
        val nextEpisode: TvEpisodeMeta?,
        /** The next air date as yyyyMMdd digits, or null. */
        val nextAirYmd: String?,
        val nextSeasonNumber: Int? = nextEpisode?.seasonNumber,
        val nextEpisodeNumber: Int? = nextEpisode?.episodeNumber,
        val numberOfEpisodes: Int = 0,
        val episodeRunTimeMin: Int = 0,
        val lastAirDate: String? = null,
    )

    data class TvSeasonBrief(
        val seasonNumber: Int,
        val name: String,
        val episodeCount: Int,
        val airDate: String?,
    )

    data class ActorHeadshot(
        val id: String,
        val name: String,
        val character: String?,
        val profilePath: String,
    ) {
        // This is computed on each read and is "" when profilePath is blank.
        val profileUrl: String get() = image("w342", profilePath)
    }

    data class SimilarItem(
        val tmdbId: String,
        val title: String,
        val year: String,
        val posterUrl: String,
        val backdropUrl: String,
    )

    data class VideoCandidate(
        val key: String,
        val name: String,
        val site: String,
        val type: String,
        val official: Boolean,
        val language: String,
    )

    data class ListedMovie(
        val tmdbId: String,
        val title: String,
        val year: String,
        val posterUrl: String,
        val backdropUrl: String,
        val voteAverage: Double,
    )

    /** A trending movie or show with its artwork. */
    data class TrendingArt(
        val tmdbId: String,
        val title: String,
        val mediaType: String,
        val backdropUrl: String,
        val posterUrl: String,
    )

    /**
     * TV credits use this type too, and then title holds the show's name and year its first air
     * year.
     */
    data class PersonMovieCredit(
        val tmdbId: String,
        val title: String,
        val year: String,
        val popularity: Double,
    )

    data class PersonInfo(
        val id: String,
        val name: String,
        val biography: String,
        val birthday: String,
        val placeOfBirth: String,
        val knownForDepartment: String,
        val profileUrl: String,
    )

    data class PersonBundle(
        val person: PersonInfo,
        val movieCredits: List<PersonMovieCredit>,
        val tvCredits: List<PersonMovieCredit>,
    )

    // ── Search ──────────────────────────────────────────────────────────────

    fun searchBestMovie(title: String, year: String?): SearchMatch? =
        rankedSearch("movie", title, year).firstOrNull()?.let { toSearchMatch(it.obj) }

    /**
     * Gives the top entry of rankedSearch, or null when no result shares enough of the title to
     * score above zero.
     */
    fun searchBestTv(title: String, year: String?): TvSearchMatch? =
        rankedSearch("tv", title, year).firstOrNull()?.let { toTvSearchMatch(it.obj) }

    /**
     * Keeps TMDB's own result order without scoring; a negative maxResults takes nothing.
     */
    fun searchTopMovie(query: String, year: String?, maxResults: Int): List<SearchMatch> =
        rawSearch("movie", query, year).take(maxResults.coerceAtLeast(0)).map { toSearchMatch(it) }

    fun searchTopTv(query: String, year: String?, maxResults: Int): List<TvSearchMatch> =
        rawSearch("tv", query, year).take(maxResults.coerceAtLeast(0)).map { toTvSearchMatch(it) }

    /** The most popular person of that name, or null. */
    fun searchPersonId(name: String): String? {
        val q = name.trim()
        if (q.isBlank()) return null
        // A failed request or a reply with no results array gives null.
        val results = get("search/person?query=${enc(q)}&include_adult=false")?.optJSONArray("results") ?: return null
        val wanted = normalize(q)
        val people = objects(results).map { it to it.optDouble("popularity", 0.0) }
        // Results whose normalized name equals the query are preferred; when there are none, every
        // result competes.
        val exact = people.filter { normalize(it.first.optString("name")) == wanted }
        // The candidates are ordered with PersonPairComparator and the first is kept. An id that
        // is blank or "0" counts as no match.
        return exact.ifEmpty { people }.sortedWith(PersonPairComparator()).firstOrNull()
            ?.first?.optString("id")?.takeIf { it.isNotBlank() && it != "0" }
    }

    // ── Details ─────────────────────────────────────────────────────────────

    fun getMovieDetails(tmdbId: String): MovieDetails? {
        // append_to_response folds release dates and credits into this single request, which feed
        // the certification and director fields.
        val o = get("movie/${id(tmdbId)}?append_to_response=release_dates,credits") ?: return null
        // A successful reply with no id field is treated as not found.
        if (!o.has("id")) return null
        // The year is the first four characters of release_date, so a yyyy-MM-dd date gives its
        // year and a blank date gives "".
        val release = o.optString("release_date")
        return MovieDetails(
            tmdbId = o.optString("id"),
            title = o.optString("title"),
            overview = o.optString("overview"),
            year = release.take(4),
            releaseDate = release,
            posterPath = o.optString("poster_path").nullToBlank(),
            posterUrl = image("w780", o.optString("poster_path").nullToBlank()),
            backdropUrl = image("w1280", o.optString("backdrop_path").nullToBlank()),
            runtimeMinutes = o.optInt("runtime", 0),
            genres = names(o.optJSONArray("genres")),
            certification = usCertification(o.optJSONObject("release_dates")),
            director = directorOf(o.optJSONObject("credits")).orEmpty(),
            voteAverage = o.optDouble("vote_average", 0.0),
            tagline = o.optString("tagline"),
        )
    }

    fun getTvDetails(tmdbId: String): TvDetails? {
        val o = get("tv/${id(tmdbId)}?append_to_response=content_ratings") ?: return null
        if (!o.has("id")) return null
        val ratings = o.optJSONObject("content_ratings")?.optJSONArray("results")
        // The certification is the rating of the first US entry, or "" when there is none.
        val cert = objects(ratings).firstOrNull { it.optString("iso_3166_1") == "US" }?.optString("rating").orEmpty()
        return TvDetails(
            tmdbId = o.optString("id"),
            name = o.optString("name"),
            overview = o.optString("overview"),
            year = o.optString("first_air_date").take(4),
            posterPath = o.optString("poster_path").nullToBlank(),
            posterUrl = image("w780", o.optString("poster_path").nullToBlank()),
            backdropUrl = image("w1280", o.optString("backdrop_path").nullToBlank()),
            numberOfSeasons = o.optInt("number_of_seasons", 0),
            genres = names(o.optJSONArray("genres")),
            certification = cert,
            voteAverage = o.optDouble("vote_average", 0.0),
            status = o.optString("status"),
        )
    }

    /** Movie details for "movie", a show's details in the same shape for "tv". */
    fun detailsById(type: String, tmdbId: String): MovieDetails? {
        // Any type other than "tv", compared without case, is read as a movie.
        if (!type.equals("tv", ignoreCase = true)) return getMovieDetails(tmdbId)
        val o = get("tv/${id(tmdbId)}") ?: return null
        if (!o.has("id")) return null
        // A JSON null air date reads as "null" and is blanked here, so the fallback to
        // first_air_date applies.
        val next = o.optJSONObject("next_episode_to_air")?.optString("air_date")?.nullToBlank().orEmpty()
        // The next episode's air date wins over first_air_date, so for a show still airing, year
        // and releaseDate describe the coming episode.
        val release = next.ifBlank { o.optString("first_air_date") }
        return MovieDetails(
            tmdbId = o.optString("id"),
            title = o.optString("name"),
            overview = o.optString("overview"),
            year = release.take(4),
            releaseDate = release,
            posterPath = o.optString("poster_path").nullToBlank(),
            posterUrl = image("w780", o.optString("poster_path").nullToBlank()),
            backdropUrl = image("w1280", o.optString("backdrop_path").nullToBlank()),
            runtimeMinutes = o.optJSONArray("episode_run_time")?.optInt(0, 0) ?: 0,
            genres = names(o.optJSONArray("genres")),
            certification = "",
            director = "",
            voteAverage = o.optDouble("vote_average", 0.0),
            tagline = o.optString("tagline"),
        )
    }

    fun getTvAiringInfo(tmdbId: String): TvAiringInfo? {
        val o = get("tv/${id(tmdbId)}") ?: return null
        if (!o.has("id")) return null
        val next = o.optJSONObject("next_episode_to_air")?.let { episodeMeta(it) }
        val nextDate = next?.airDate?.takeIf { it.isNotBlank() }
        // nextAirYmd keeps only the digits of the next date: a yyyy-MM-dd date gives eight digits,
        // and any other count gives null.
        return TvAiringInfo(
            tmdbId = o.optString("id"),
            status = o.optString("status").ifBlank { null },
            nextAirDate = nextDate,
            nextEpisode = next,
            nextAirYmd = nextDate?.filter { it.isDigit() }?.takeIf { it.length == 8 },
            numberOfEpisodes = o.optInt("number_of_episodes", 0),
            episodeRunTimeMin = o.optJSONArray("episode_run_time")?.optInt(0, 0) ?: 0,
            lastAirDate = o.optString("last_air_date").nullToBlank().ifBlank { null },
        )
    }

    /** Episodes of one season keyed by episode number; empty on any failure. */
    fun getTvSeasonEpisodes(tmdbId: String, season: Int): Map<Int, TvEpisodeMeta> {
        // A failed request or a season without an episodes array gives an empty map.
        val arr = get("tv/${id(tmdbId)}/season/$season")?.optJSONArray("episodes") ?: return emptyMap()
        val out = LinkedHashMap<Int, TvEpisodeMeta>()
        for (o in objects(arr)) {
            val meta = episodeMeta(o)
            // Episode numbers of zero or less are dropped. A repeated number overwrites the
            // earlier one, and the LinkedHashMap keeps the order of the reply.
            if (meta.episodeNumber > 0) out[meta.episodeNumber] = meta
        }
        return out
    }

    fun getTvSeasonList(tmdbId: String): List<TvSeasonBrief> {
        // Every listed season is returned as TMDB orders it, including a season number 0 if the
        // reply has one.
        val arr = get("tv/${id(tmdbId)}")?.optJSONArray("seasons") ?: return emptyList()
        return objects(arr).map {
            TvSeasonBrief(
                seasonNumber = it.optInt("season_number", 0),
                name = it.optString("name"),
                episodeCount = it.optInt("episode_count", 0),
                airDate = it.optString("air_date").nullToBlank().ifBlank { null },
            )
        }
    }

    // ── Credits ─────────────────────────────────────────────────────────────

    fun getMovieCast(tmdbId: String, limit: Int): List<ActorHeadshot> = cast("movie/${id(tmdbId)}/credits", limit)

    fun getTvCast(tmdbId: String, limit: Int): List<ActorHeadshot> = cast("tv/${id(tmdbId)}/credits", limit)

    /**
     * The director is the name of the first crew member whose job is exactly "Director"; null when
     * the request fails or there is none.
     */
    fun getMovieDirector(tmdbId: String): String? = directorOf(get("movie/${id(tmdbId)}/credits"))

    // ── Images ──────────────────────────────────────────────────────────────

    fun getMoviePhotos(tmdbId: String, count: Int = 20): List<String> = backdrops("movie", tmdbId, count)

    /**
     * The count defaults to 20, and backdrops() raises any count below 1 to 1.
     */
    fun getTvPhotos(tmdbId: String, count: Int = 20): List<String> = backdrops("tv", tmdbId, count)

    /**
     * An English logo is preferred; null when the title has no logo or the request fails.
     */
    fun getMovieLogoUrl(tmdbId: String): String? = logo("movie", tmdbId)

    fun getTvLogoUrl(tmdbId: String): String? = logo("tv", tmdbId)

    /**
     * Fetches the show itself and gives null when it has no backdrop path.
     */
    fun getTvBackdropUrl(tmdbId: String): String? =
        get("tv/${id(tmdbId)}")?.optString("backdrop_path")?.nullToBlank()?.takeIf { it.isNotBlank() }
            ?.let { image("w1280", it) }

    // ── Lists ───────────────────────────────────────────────────────────────

    fun getMovieSimilar(tmdbId: String): List<SimilarItem> = similar("movie", tmdbId)

    fun getTvSimilar(tmdbId: String): List<SimilarItem> = similar("tv", tmdbId)

    /**
     * The page is passed as given; each listed() result drops entries without a title.
     */
    fun getTrendingMovies(page: Int = 1): List<ListedMovie> = listed("trending/movie/week?page=$page")

    fun getPopularMovies(page: Int = 1): List<ListedMovie> = listed("movie/popular?page=$page")

    fun getTopRatedMovies(page: Int = 1): List<ListedMovie> = listed("movie/top_rated?page=$page")

    /** Up to [count] trending movies and shows of the week that have a backdrop. */
    fun getTrendingArt(count: Int): List<TrendingArt> {
        // Trending entries are collected page by page until count is reached.
        val out = ArrayList<TrendingArt>()
        var page = 1
        // At most three pages are read, so a large count can return fewer items. A count of zero
        // or less returns empty without any request.
        while (out.size < count && page <= 3) {
            // A failed page or an empty page stops the loop and keeps what was collected so far.
            val arr = get("trending/all/week?page=$page")?.optJSONArray("results") ?: break
            if (arr.length() == 0) break
            for (o in objects(arr)) {
                val type = o.optString("media_type")
                // Only movies and shows are kept; other media types such as people are skipped.
                if (type != "movie" && type != "tv") continue
                val backdrop = o.optString("backdrop_path").nullToBlank()
                // Entries without a backdrop are skipped, so each returned item has a backdropUrl.
                if (backdrop.isBlank()) continue
                out += TrendingArt(
                    tmdbId = o.optString("id"),
                    title = o.optString("title").ifBlank { o.optString("name") },
                    mediaType = type,
                    backdropUrl = image("w1280", backdrop),
                    posterUrl = image("w780", o.optString("poster_path").nullToBlank()),
                )
                // Stops partway through a page as soon as count is reached.
                if (out.size >= count) break
            }
            page++
        }
        return out
    }

    // ── Videos ──────────────────────────────────────────────────────────────

    fun getTvVideoCandidates(tmdbId: String): List<VideoCandidate> {
        // Only YouTube videos are kept, and entries whose trimmed key is blank are removed after
        // mapping.
        val arr = get("tv/${id(tmdbId)}/videos")?.optJSONArray("results") ?: return emptyList()
        return objects(arr).filter { it.optString("site").equals("YouTube", ignoreCase = true) }.map {
            VideoCandidate(
                key = it.optString("key").trim(),
                name = it.optString("name"),
                site = it.optString("site"),
                type = it.optString("type"),
                official = it.optBoolean("official", false),
                language = it.optString("iso_639_1"),
            )
        }.filter { it.key.isNotBlank() }
    }

    /** Official trailer, then any trailer, then a teaser; null when none. */
    fun selectPreferredTrailer(candidates: List<VideoCandidate>): VideoCandidate? =
        candidates.firstOrNull { it.type.equals("Trailer", true) && it.official }
            ?: candidates.firstOrNull { it.type.equals("Trailer", true) }
            ?: candidates.firstOrNull { it.type.equals("Teaser", true) }

    // ── People ──────────────────────────────────────────────────────────────

    fun getPerson(personId: String): PersonInfo? {
        val o = get("person/${id(personId)}") ?: return null
        return if (o.has("id")) personInfo(o) else null
    }

    fun getPersonBundle(personId: String): PersonBundle? {
        // A single request brings the person together with both credit lists.
        val o = get("person/${id(personId)}?append_to_response=movie_credits,tv_credits") ?: return null
        if (!o.has("id")) return null
        return PersonBundle(
            person = personInfo(o),
            movieCredits = movieCredits(o.optJSONObject("movie_credits")),
            tvCredits = tvCredits(o.optJSONObject("tv_credits")),
        )
    }

    /** Movies the person acted in, most popular first. */
    fun getPersonMovieCredits(personId: String): List<PersonMovieCredit> =
        movieCredits(get("person/${id(personId)}/movie_credits"))

    /** [getPersonMovieCredits] for [actorTmdbId], or for the person found by [actorName]. */
    fun personMovieCredits(actorTmdbId: String, actorName: String): List<PersonMovieCredit> {
        // A blank id falls back to a name search. When neither gives an id, the result is empty
        // and no credits request is made.
        val pid = actorTmdbId.trim().ifBlank { searchPersonId(actorName).orEmpty() }
        return if (pid.isBlank()) emptyList() else getPersonMovieCredits(pid)
    }

    // ── Raw ─────────────────────────────────────────────────────────────────

    /** GET of a full TMDB URL; null on any failure or a non-2xx reply. */
    fun getJsonByUrl(url: String): JSONObject? {
        val target = if (url.startsWith(PUBLIC_BASE)) base() + url.removePrefix(PUBLIC_BASE) else url
        val t = token.trim()
        // Tokens beginning with "eyJ" go in a Bearer header; all others become an api_key query
        // parameter.
        val bearer = t.startsWith("eyJ")
        // api_key is added only for a non-blank, non-bearer token and when the URL has none yet.
        // The separator is "&" when the URL already has a query, "?" otherwise.
        val finalUrl = if (!bearer && t.isNotBlank() && !target.contains("api_key=")) {
            target + (if (target.contains("?")) "&" else "?") + "api_key=" + enc(t)
        } else target
        val request = Request.Builder().url(finalUrl).get()
            .header("Accept", "application/json")
            .apply { if (bearer) header("Authorization", "Bearer $t") }
            .build()
        // runCatching turns network failures and JSON parse errors into null; an empty body fails
        // to parse and also gives null.
        return runCatching {
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) null else JSONObject(resp.body?.string().orEmpty())
            }
        }.getOrNull()
    }

    // ── Internals ───────────────────────────────────────────────────────────

    private fun get(pathAndQuery: String): JSONObject? {
        // Every call made through get() asks for English text by adding language=en-US after any
        // existing query.
        val sep = if (pathAndQuery.contains("?")) "&" else "?"
        return getJsonByUrl("${base()}/$pathAndQuery${sep}language=en-US")
    }

    private fun rawSearch(kind: String, query: String, year: String?): List<JSONObject> {
        val q = query.trim()
        if (q.isBlank()) return emptyList()
        // The year filter is sent only for exactly four digits; anything else searches without a
        // year.
        val y = year?.trim()?.takeIf { it.matches(Regex("\\d{4}")) }
        // Shows filter by first_air_date_year, movies by year.
        val yearParam = if (y == null) "" else if (kind == "tv") "&first_air_date_year=$y" else "&year=$y"
        val arr = get("search/$kind?query=${enc(q)}&include_adult=false$yearParam")?.optJSONArray("results")
        return objects(arr)
    }

    /** Results that share the title, best first (title match, then year, then popularity). */
    private fun rankedSearch(kind: String, title: String, year: String?): List<Scored> {
        val wanted = normalize(title)
        if (wanted.isBlank()) return emptyList()
        // The year used for scoring is parsed on its own, so any whole number counts here even
        // when rawSearch ignored it.
        val wantedYear = year?.trim()?.toIntOrNull()
        return rawSearch(kind, title, year).mapNotNull { o ->
            val names = if (kind == "tv") listOf(o.optString("name"), o.optString("original_name"))
            else listOf(o.optString("title"), o.optString("original_title"))
            // A result scores by the better of its localized and original title.
            val titleScore = names.maxOf { titleScore(wanted, normalize(it)) }
            // Results whose titles share too little with the wanted title are dropped entirely.
            if (titleScore <= 0.0) return@mapNotNull null
            val y = o.optString(if (kind == "tv") "first_air_date" else "release_date").take(4).toIntOrNull()
            // The year adds 30 for a match and 15 for one year off, and takes away 20 for a larger
            // gap. It adds nothing when either year is unknown.
            val yearScore = when {
                wantedYear == null || y == null -> 0.0
                y == wantedYear -> 30.0
                abs(y - wantedYear) == 1 -> 15.0
                else -> -20.0
            }
            // Popularity adds 5·log10(p+1): a popularity of 99 adds 10. An exact title (100) in
            // the right year (30) with that popularity scores 140.
            val popularity = log10(o.optDouble("popularity", 0.0).coerceAtLeast(0.0) + 1.0) * 5.0
            Scored(o, titleScore + yearScore + popularity)
        }.sortedWith(ScoredComparator())
    }

    /**
     * An exact match scores 100 and a prefix match either way scores 60. Otherwise the score is
     * word overlap × 50, so "red river valley" against "red river road" gives 2/3 × 50 ≈ 33.3, and
     * an overlap below half gives 0.
     */
    private fun titleScore(wanted: String, candidate: String): Double {
        if (candidate.isBlank()) return 0.0
        if (candidate == wanted) return 100.0
        if (candidate.startsWith(wanted) || wanted.startsWith(candidate)) return 60.0
        val a = wanted.split(' ').toSet()
        val b = candidate.split(' ').toSet()
        val overlap = a.intersect(b).size.toDouble() / maxOf(a.size, b.size)
        return if (overlap >= 0.5) overlap * 50.0 else 0.0
    }

    private fun toSearchMatch(o: JSONObject) = SearchMatch(
        tmdbId = o.optString("id"),
        title = o.optString("title"),
        year = o.optString("release_date").take(4),
        posterUrl = image("w780", o.optString("poster_path").nullToBlank()),
        backdropUrl = image("w1280", o.optString("backdrop_path").nullToBlank()),
        voteAverage = o.optDouble("vote_average", 0.0),
    )

    private fun toTvSearchMatch(o: JSONObject) = TvSearchMatch(
        tmdbId = o.optString("id"),
        name = o.optString("name"),
        year = o.optString("first_air_date").take(4),
        posterUrl = image("w780", o.optString("poster_path").nullToBlank()),
        backdropUrl = image("w1280", o.optString("backdrop_path").nullToBlank()),
        voteAverage = o.optDouble("vote_average", 0.0),
    )

    /**
     * stillUrl is built at w300 only when a still path exists.
     */
    private fun episodeMeta(o: JSONObject): TvEpisodeMeta {
        val still = o.optString("still_path").nullToBlank().ifBlank { null }
        return TvEpisodeMeta(
            seasonNumber = o.optInt("season_number", 0),
            episodeNumber = o.optInt("episode_number", 0),
            name = o.optString("name").nullToBlank().ifBlank { null },
            overview = o.optString("overview").nullToBlank(),
            airDate = o.optString("air_date").nullToBlank().ifBlank { null },
            stillPath = still,
            stillUrl = still?.let { image("w300", it) },
            runtimeMinutes = o.optInt("runtime", 0),
        )
    }

    /**
     * The cast is sorted by billing order, with entries lacking one placed last, then cut to
     * limit; a negative limit takes nothing. A reply without a cast array gives an empty list.
     */
    private fun cast(path: String, limit: Int): List<ActorHeadshot> {
        // A failed request throws, so a caller can tell it from a title with no cast.
        val arr = (get(path) ?: throw java.io.IOException("TMDB $path failed")).optJSONArray("cast") ?: return emptyList()
        return objects(arr).sortedBy { it.optInt("order", Int.MAX_VALUE) }.take(limit.coerceAtLeast(0)).map {
            ActorHeadshot(
                id = it.optString("id"),
                name = it.optString("name"),
                character = it.optString("character").nullToBlank().ifBlank { null },
                profilePath = it.optString("profile_path").nullToBlank(),
            )
        }
    }

    private fun directorOf(credits: JSONObject?): String? =
        objects(credits?.optJSONArray("crew")).firstOrNull { it.optString("job") == "Director" }
            ?.optString("name")?.takeIf { it.isNotBlank() }

    private fun backdrops(kind: String, tmdbId: String, count: Int): List<String> {
        // Images are limited to English ones and those with no language.
        val arr = get("$kind/${id(tmdbId)}/images?include_image_language=en,null")?.optJSONArray("backdrops")
            ?: return emptyList()
        // The count is raised to at least 1, so a count of 0 still returns one backdrop when there
        // is one.
        return objects(arr).map { it.optString("file_path").nullToBlank() }.filter { it.isNotBlank() }
            .take(count.coerceAtLeast(1)).map { image("w1280", it) }
    }

    private fun logo(kind: String, tmdbId: String): String? {
        val arr = get("$kind/${id(tmdbId)}/images?include_image_language=en,null")?.optJSONArray("logos")
            ?: return null
        val logos = objects(arr).filter { it.optString("file_path").nullToBlank().isNotBlank() }
        // The first English logo is taken, otherwise the first logo with a path.
        val pick = logos.firstOrNull { it.optString("iso_639_1") == "en" } ?: logos.firstOrNull() ?: return null
        return image("w500", pick.optString("file_path"))
    }

    private fun similar(kind: String, tmdbId: String): List<SimilarItem> {
        // Shows read name and first_air_date and movies read title and release_date; entries whose
        // title is blank are removed.
        val arr = get("$kind/${id(tmdbId)}/similar")?.optJSONArray("results") ?: return emptyList()
        return objects(arr).map {
            SimilarItem(
                tmdbId = it.optString("id"),
                title = if (kind == "tv") it.optString("name") else it.optString("title"),
                year = it.optString(if (kind == "tv") "first_air_date" else "release_date").take(4),
                posterUrl = image("w780", it.optString("poster_path").nullToBlank()),
                backdropUrl = image("w1280", it.optString("backdrop_path").nullToBlank()),
            )
        }.filter { it.title.isNotBlank() }
    }

    /**
     * Entries are read as movies (title, release_date), so a blank title removes the entry.
     */
    private fun listed(path: String): List<ListedMovie> {
        val arr = get(path)?.optJSONArray("results") ?: return emptyList()
        return objects(arr).map {
            ListedMovie(
                tmdbId = it.optString("id"),
                title = it.optString("title"),
                year = it.optString("release_date").take(4),
                posterUrl = image("w780", it.optString("poster_path").nullToBlank()),
                backdropUrl = image("w1280", it.optString("backdrop_path").nullToBlank()),
                voteAverage = it.optDouble("vote_average", 0.0),
            )
        }.filter { it.title.isNotBlank() }
    }

    /**
     * JSON nulls become "", and profileUrl is "" without a profile path.
     */
    private fun personInfo(o: JSONObject) = PersonInfo(
        id = o.optString("id"),
        name = o.optString("name"),
        biography = o.optString("biography").nullToBlank(),
        birthday = o.optString("birthday").nullToBlank(),
        placeOfBirth = o.optString("place_of_birth").nullToBlank(),
        knownForDepartment = o.optString("known_for_department").nullToBlank(),
        profileUrl = image("w342", o.optString("profile_path").nullToBlank()),
    )

    /**
     * Untitled entries are removed, and for a repeated id only the first entry is kept, before
     * ordering with PersonMovieCreditComparator.
     */
    private fun movieCredits(o: JSONObject?): List<PersonMovieCredit> =
        objects(o?.optJSONArray("cast")).map {
            PersonMovieCredit(
                tmdbId = it.optString("id"),
                title = it.optString("title"),
                year = it.optString("release_date").nullToBlank().take(4),
                popularity = it.optDouble("popularity", 0.0),
            )
        }.filter { it.title.isNotBlank() }.distinctBy { it.tmdbId }.sortedWith(PersonMovieCreditComparator())

    /**
     * Same as movieCredits but with show fields, ordered with PersonTvCreditComparator.
     */
    private fun tvCredits(o: JSONObject?): List<PersonMovieCredit> =
        objects(o?.optJSONArray("cast")).map {
            PersonMovieCredit(
                tmdbId = it.optString("id"),
                title = it.optString("name"),
                year = it.optString("first_air_date").nullToBlank().take(4),
                popularity = it.optDouble("popularity", 0.0),
            )
        }.filter { it.title.isNotBlank() }.distinctBy { it.tmdbId }.sortedWith(PersonTvCreditComparator())

    /**
     * Gives the first non-blank certification among the US release dates, or "" when the US entry
     * or any certification is missing.
     */
    private fun usCertification(releaseDates: JSONObject?): String {
        val us = objects(releaseDates?.optJSONArray("results")).firstOrNull { it.optString("iso_3166_1") == "US" }
            ?: return ""
        return objects(us.optJSONArray("release_dates")).map { it.optString("certification").trim() }
            .firstOrNull { it.isNotBlank() }.orEmpty()
    }

    private fun names(arr: JSONArray?): List<String> =
        objects(arr).map { it.optString("name") }.filter { it.isNotBlank() }

    companion object {
        private const val PUBLIC_BASE = "https://api.themoviedb.org/3"
        private const val IMAGE_BASE = "https://image.tmdb.org/t/p/"

        /**
         * One lazily built client is shared by every instance that doesn't pass its own, with a 10
         * s connect and 15 s read timeout.
         */
        private val defaultHttp: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
        }

        /**
         * The property is read on each call, so changing it affects later requests. Trailing
         * slashes are removed so paths can be joined with "/".
         */
        private fun base(): String = System.getProperty("hudson.tmdb.base", PUBLIC_BASE).trim().trimEnd('/')

        /**
         * Joins base, size and path, adding the slash if missing: ("w780", "abc.jpg") gives
         * IMAGE_BASE + "w780/abc.jpg". A blank path gives "".
         */
        private fun image(size: String, path: String): String =
            if (path.isBlank()) "" else System.getProperty("hudson.tmdb.image_base", IMAGE_BASE).trim() + size + (if (path.startsWith("/")) path else "/$path")

        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        /**
         * Ids are trimmed and URL-encoded before they go into a path.
         */
        private fun id(s: String): String = enc(s.trim())

        /**
         * Entries that are not JSON objects are skipped.
         */
        private fun objects(arr: JSONArray?): List<JSONObject> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }

        /** JSON null reads back from optString as "null". */
        private fun String.nullToBlank(): String = if (this == "null") "" else this

        /**
         * Lowercases, turns every character that is not a letter, digit or space into a space, and
         * collapses spaces: "Spider-Man: Home" becomes "spider man home".
         */
        private fun normalize(s: String): String =
            s.lowercase().replace(Regex("[^\\p{L}\\p{Nd} ]"), " ").replace(Regex("\\s+"), " ").trim()
    }
}
