// Stand-in for the TMDB v3 API (/3/...: search, details, credits, images, videos, lists, trending, people, seasons, collections), fed by <data>/tmdb.json,
// and its image server (/t/p/{size}/{file}: the file of that name in <data>/images, whatever the size).
package com.obrivio.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TmdbServer(host: String, port: Int, private val dataDir: File) : StubServer(host, port) {

    private val data: JsonObject = JsonParser.parseString(File(dataDir, "tmdb.json").readText()).asJsonObject
    private val apiKeys: Set<String> = data.getAsJsonArray("api_keys")?.map { it.asString }?.toSet().orEmpty()

    /** Keys that are sub-resources of a title in the data file, left out of its plain details. */
    private val subResources = setOf("credits", "images", "videos", "release_dates", "content_ratings", "external_ids", "keywords")

    private val pageSize = 20

    override fun serve(session: IHTTPSession): Response {
        body(session)
        val p = session.uri.trim('/').split('/')
        if (p.size == 4 && p[0] == "t" && p[1] == "p") return serveFile(session, File(dataDir, "images/${File(p[3]).name}"))
        val token = session.headers["authorization"]?.removePrefix("Bearer ")?.trim() ?: param(session, "api_key")
        // With no api_keys listed in the data, any non-blank token is let through, whereas TMDB
        // checks every key. Both the Bearer token and the api_key parameter are checked against
        // the same set.
        if (token.isNullOrBlank() || (apiKeys.isNotEmpty() && token !in apiKeys)) {
            return json(obj("status_code" to 7, "status_message" to "Invalid API key: You must be granted a valid key.", "success" to false),
                Response.Status.UNAUTHORIZED)
        }
        if (p.firstOrNull() != "3") return notFound()
        // Pages have no upper limit here and give empty results past the end, whereas TMDB refuses
        // pages above 500.
        val page = param(session, "page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val result: JsonElement? = when {
            p.size == 2 && p[1] == "authentication" -> obj("success" to true, "status_code" to 1, "status_message" to "Success.")
            p.size == 3 && p[1] == "search" -> search(p[2], session)?.let { paged(it, page) }
            // The time-window segment is ignored, so day and week give the same popularity order,
            // whereas TMDB keeps a separate trend for each.
            p.size == 4 && p[1] == "trending" -> paged(trending(p[2]), page)
            // Only the six list names handled in namedList are known, so TMDB's latest endpoint
            // lands here too and answers not found.
            p.size == 3 && p[1] in setOf("movie", "tv") && p[2].toIntOrNull() == null -> namedList(p[1], p[2])?.let { paged(it, page) }
            p.size == 3 && p[1] == "person" -> find("person", p[2])?.let { person(it, param(session, "append_to_response")) }
            p.size == 4 && p[1] == "person" -> find("person", p[2])?.let { personSub(it, p[3]) }
            p.size == 3 && p[1] == "collection" -> collection(p[2])
            p.size == 3 && p[1] in setOf("movie", "tv") -> find(p[1], p[2])?.let { details(p[1], it, param(session, "append_to_response")) }
            p.size == 4 && p[1] in setOf("movie", "tv") -> find(p[1], p[2])?.let { sub(p[1], it, p[3], session, page) }
            // Episode paths under a season fall through to not found here, though TMDB serves
            // them.
            p.size == 5 && p[1] == "tv" && p[3] == "season" -> find("tv", p[2])?.let { season(it, p[4]) }
            else -> null
        }
        return result?.let { json(it) } ?: notFound()
    }

    private fun notFound() = json(obj("success" to false, "status_code" to 34,
        "status_message" to "The resource you requested could not be found."), Response.Status.NOT_FOUND)

    // ── data ───────────────────────────────────────────────────────────────

    private fun all(type: String): List<JsonObject> = data.getAsJsonArray(type)?.map { it.asJsonObject }.orEmpty()

    private fun find(type: String, id: String): JsonObject? = all(type).firstOrNull { it.str("id") == id }

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun JsonObject.num(key: String): Double = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull() ?: 0.0

    private fun date(type: String, o: JsonObject) = o.str(if (type == "movie") "release_date" else "first_air_date")

    private fun genreIds(o: JsonObject): List<Int> =
        o.getAsJsonArray("genres")?.mapNotNull { it.asJsonObject.get("id")?.asInt }
            ?: o.getAsJsonArray("genre_ids")?.map { it.asInt }.orEmpty()

    /** The list form of a title or person, as search, lists and credits give it. */
    private fun summary(type: String, o: JsonObject, withType: Boolean = false): JsonObject {
        val keys = when (type) {
            "movie" -> listOf("id", "title", "original_title", "overview", "poster_path", "backdrop_path", "release_date",
                "vote_average", "vote_count", "popularity", "original_language", "adult", "video")
            "tv" -> listOf("id", "name", "original_name", "overview", "poster_path", "backdrop_path", "first_air_date",
                "vote_average", "vote_count", "popularity", "original_language", "origin_country")
            else -> listOf("id", "name", "original_name", "profile_path", "known_for_department", "popularity", "gender", "adult")
        }
        return JsonObject().apply {
            for (k in keys) o.get(k)?.let { add(k, it) }
            if (type != "person") add("genre_ids", gson.toJsonTree(genreIds(o)))
            if (withType) addProperty("media_type", type)
        }
    }

    private fun paged(items: List<JsonObject>, page: Int) = JsonObject().apply {
        addProperty("page", page)
        add("results", JsonArray().apply { items.drop((page - 1) * pageSize).take(pageSize).forEach { add(it) } })
        addProperty("total_pages", (items.size + pageSize - 1) / pageSize)
        addProperty("total_results", items.size)
    }

    // ── search and lists ───────────────────────────────────────────────────

    private fun norm(s: String) = s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    /** Rank of [query] against the names of a title: 0 exact, 1 prefix, 2 contained, 3 every word present, null no match. */
    private fun matchRank(query: String, names: List<String>): Int? {
        val q = norm(query)
        if (q.isEmpty()) return null
        return names.map { norm(it) }.filter { it.isNotEmpty() }.mapNotNull { n ->
            when {
                n == q -> 0
                n.startsWith(q) -> 1
                n.contains(q) -> 2
                q.split(' ').all { w -> w in n.split(' ') } -> 3
                else -> null
            }
        }.minOrNull()
    }

    private fun search(type: String, session: IHTTPSession): List<JsonObject>? {
        val query = param(session, "query").orEmpty()
        val adult = param(session, "include_adult") == "true"
        val year = when (type) {
            "movie" -> param(session, "primary_release_year") ?: param(session, "year")
            "tv" -> param(session, "first_air_date_year") ?: param(session, "year")
            else -> null
        }
        fun hits(t: String): List<Pair<Int, JsonObject>> = all(t).mapNotNull { o ->
            if (!adult && o.get("adult")?.asBoolean == true) return@mapNotNull null
            if (!year.isNullOrBlank() && !date(t, o).startsWith(year)) return@mapNotNull null
            val names = listOf(o.str("title"), o.str("original_title"), o.str("name"), o.str("original_name"))
            matchRank(query, names)?.let { it to o }
        }
        // TMDB's collection, company and keyword searches answer not found here.
        val types = when (type) { "movie", "tv", "person" -> listOf(type); "multi" -> listOf("movie", "tv", "person"); else -> return null }
        return types.flatMap { t -> hits(t).map { Triple(it.first, t, it.second) } }
            .sortedWith(compareBy<Triple<Int, String, JsonObject>> { it.first }
                .thenBy { norm(it.third.str("title").ifBlank { it.third.str("name") }).length }
                .thenByDescending { it.third.num("popularity") })
            .map { (_, t, o) -> if (t == "person") personSummary(o, type == "multi") else summary(t, o, type == "multi") }
    }

    private fun trending(type: String): List<JsonObject> {
        val types = if (type == "all") listOf("movie", "tv", "person") else listOf(type)
        return types.flatMap { t -> all(t).map { t to it } }
            .sortedByDescending { it.second.num("popularity") }
            .map { (t, o) -> if (t == "person") personSummary(o, true) else summary(t, o, true) }
    }

    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())

    private fun daysFromToday(days: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(System.currentTimeMillis() + days * 86_400_000L))

    private fun episodeDates(tv: JsonObject): List<String> =
        tv.getAsJsonArray("seasons")?.flatMap { s -> s.asJsonObject.getAsJsonArray("episodes")?.map { it.asJsonObject.str("air_date") }.orEmpty() }.orEmpty() +
            listOfNotNull(tv.getAsJsonObject("next_episode_to_air")?.str("air_date"))

    private fun namedList(type: String, name: String): List<JsonObject>? {
        val items = all(type)
        val today = today()
        // Here now_playing takes any release date from 42 days ago through today (UTC), and
        // upcoming takes any later date, with no region parameter; TMDB bases these lists on
        // regional release dates.
        val picked = when (name) {
            "popular" -> items.sortedByDescending { it.num("popularity") }
            "top_rated" -> items.sortedWith(compareByDescending<JsonObject> { it.num("vote_average") }.thenByDescending { it.num("vote_count") })
            "now_playing" -> if (type == "movie") items.filter { date(type, it) in daysFromToday(-42)..today } else return null
            "upcoming" -> if (type == "movie") items.filter { date(type, it) > today } else return null
            "airing_today" -> if (type == "tv") items.filter { today in episodeDates(it) } else return null
            "on_the_air" -> if (type == "tv") items.filter { tv -> episodeDates(tv).any { it in today..daysFromToday(7) } } else return null
            else -> return null
        }
        return picked.map { summary(type, it) }
    }

    // ── titles ─────────────────────────────────────────────────────────────

    private fun details(type: String, o: JsonObject, append: String?): JsonObject {
        val out = o.deepCopy().apply {
            subResources.forEach { remove(it) }
            if (type == "tv") getAsJsonArray("seasons")?.forEach { it.asJsonObject.remove("episodes") }
            if (type == "tv" && !has("number_of_seasons")) addProperty("number_of_seasons", o.getAsJsonArray("seasons")?.size() ?: 0)
        }
        append?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach { name ->
            subResource(type, o, name, null, 1)?.let { out.add(name, it.apply { remove("id") }) }
        }
        return out
    }

    private fun sub(type: String, o: JsonObject, name: String, session: IHTTPSession, page: Int): JsonObject? =
        subResource(type, o, name, param(session, "language"), page, param(session, "include_image_language"))?.apply { add("id", o.get("id")) }

    private fun subResource(type: String, o: JsonObject, name: String, language: String?, page: Int, imageLanguages: String? = null): JsonObject? {
        val own = o.getAsJsonObject(name)?.deepCopy()
        // Any other sub-resource name, such as reviews, translations or alternative_titles, gives
        // null and so not found, though TMDB serves them.
        return when (name) {
            "credits" -> (own ?: JsonObject()).apply { if (!has("cast")) add("cast", JsonArray()); if (!has("crew")) add("crew", JsonArray()) }
            "images" -> {
                // include_image_language=en,null keeps images in those languages ("null": no language)
                val langs = imageLanguages?.split(',')?.map { it.trim() }
                JsonObject().apply {
                    for (k in listOf("backdrops", "posters", "logos")) add(k, gson.toJsonTree(own?.getAsJsonArray(k)?.map { it.asJsonObject }.orEmpty()
                        .filter { img -> langs == null || (img.get("iso_639_1")?.takeIf { it.isJsonPrimitive }?.asString ?: "null") in langs }))
                }
            }
            "videos" -> {
                val lang = language?.substringBefore('-')
                val results = own?.getAsJsonArray("results")?.map { it.asJsonObject }.orEmpty()
                    .filter { lang == null || !it.has("iso_639_1") || it.str("iso_639_1") == lang }
                JsonObject().apply { add("results", gson.toJsonTree(results)) }
            }
            "release_dates", "content_ratings", "external_ids", "keywords" -> own ?: JsonObject()
            "similar", "recommendations" -> paged(similar(type, o), page)
            else -> null
        }
    }

    /** Other titles of the same kind sharing a genre, most shared genres first. */
    private fun similar(type: String, o: JsonObject): List<JsonObject> {
        val genres = genreIds(o).toSet()
        return all(type).filter { it.str("id") != o.str("id") }
            .map { it to genreIds(it).count { g -> g in genres } }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<JsonObject, Int>> { it.second }.thenByDescending { it.first.num("popularity") })
            .map { summary(type, it.first) }
    }

    private fun season(tv: JsonObject, number: String): JsonObject? {
        val s = tv.getAsJsonArray("seasons")?.map { it.asJsonObject }?.firstOrNull { it.str("season_number") == number } ?: return null
        return s.deepCopy().apply {
            val eps = getAsJsonArray("episodes") ?: JsonArray().also { add("episodes", it) }
            eps.forEach { e -> e.asJsonObject.apply { addProperty("season_number", number.toInt()); add("show_id", tv.get("id")) } }
        }
    }

    private fun collection(id: String): JsonObject? {
        val c = all("collection").firstOrNull { it.str("id") == id } ?: return null
        val ids = c.getAsJsonArray("part_ids")?.map { it.asString }.orEmpty()
        return c.deepCopy().apply {
            remove("part_ids")
            add("parts", gson.toJsonTree(ids.mapNotNull { find("movie", it) }.sortedBy { it.str("release_date") }.map { summary("movie", it) }))
        }
    }

    // ── people ─────────────────────────────────────────────────────────────

    /** Every credit of [personId] found in the cast and crew lists of the titles in the data. */
    private fun credits(personId: String, types: List<String>): Pair<JsonArray, JsonArray> {
        val cast = JsonArray(); val crew = JsonArray()
        for (t in types) for (title in all(t)) {
            val c = title.getAsJsonObject("credits") ?: continue
            c.getAsJsonArray("cast")?.map { it.asJsonObject }?.filter { it.str("id") == personId }?.forEach { role ->
                cast.add(summary(t, title, types.size > 1).apply {
                    for (k in listOf("character", "credit_id", "order")) role.get(k)?.let { add(k, it) }
                })
            }
            c.getAsJsonArray("crew")?.map { it.asJsonObject }?.filter { it.str("id") == personId }?.forEach { role ->
                crew.add(summary(t, title, types.size > 1).apply {
                    for (k in listOf("job", "department", "credit_id")) role.get(k)?.let { add(k, it) }
                })
            }
        }
        return cast to crew
    }

    private fun personSummary(o: JsonObject, withType: Boolean) = summary("person", o, withType).apply {
        val (cast, _) = credits(o.str("id"), listOf("movie", "tv"))
        add("known_for", JsonArray().apply { cast.sortedByDescending { it.asJsonObject.num("popularity") }.take(3).forEach { add(it) } })
    }

    private fun personSub(o: JsonObject, name: String): JsonObject? {
        // Person sub-resources other than the three credit lists and images, such as external_ids,
        // give not found here; TMDB serves them.
        val types = when (name) {
            "movie_credits" -> listOf("movie"); "tv_credits" -> listOf("tv"); "combined_credits" -> listOf("movie", "tv")
            "images" -> return JsonObject().apply { add("id", o.get("id")); add("profiles", o.getAsJsonArray("profiles") ?: JsonArray()) }
            else -> return null
        }
        val (cast, crew) = credits(o.str("id"), types)
        return JsonObject().apply { add("cast", cast); add("crew", crew); add("id", o.get("id")) }
    }

    private fun person(o: JsonObject, append: String?): JsonObject {
        val out = o.deepCopy().apply { remove("profiles") }
        append?.split(',')?.map { it.trim() }?.forEach { name -> personSub(o, name)?.let { out.add(name, it.apply { remove("id") }) } }
        return out
    }
}
