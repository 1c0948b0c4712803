package com.obrivio.tv.ui.DVR

import android.content.Context
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.TmdbClient
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Poster art lookup for DVR and guide/list tiles.
 *
 * LOOKUP CHAIN:
 *   1. per-title user override
 *   2. show-title extraction (strips network/episode prefixes/suffixes)
 *   3. TMDb TV → movie best-match   (poster URL, cached in prefs)
 *   4. negative caching             (no-match memoized as "", never retried)
 * If every step fails the caller gets null.
 *
 * PUBLIC API:
 *   • posterUrlForTitle(ctx, title): String?
 *   • searchOptions(ctx, query, limit): List<Pair<String,String>> (label, poster)
 *   • setOverride / overrideFor / clearCached
 */
object DvrArtwork {

    private const val PREFS = "hudson_dvr_art_cache"
    private const val OVERRIDE_PREFS = "hudson_dvr_art_overrides"

    /** Override sentinel: show frame tile, skip all lookups. */
    const val OVERRIDE_FRAME = "@frame"
    /** Override sentinel: show branded tile, skip all lookups. */
    const val OVERRIDE_BRANDED = "@branded"

    /**
     * Keyed by the lowercased cleaned title. A stored "" means the title was already searched with
     * no match, so a hit returns null without reading prefs or calling TMDb.
     */
    private val mem = ConcurrentHashMap<String, String>()

    // pure network/app filler we must NOT poster-search on
    private val NETWORK_NAMES = setOf(
        "TBS", "TNT", "AMC", "USA", "USA NETWORK", "CBS", "NBC", "ABC", "FOX", "ESPN", "ESPN2",
        "CW", "THE CW", "HBO", "MAX", "TLC", "A&E", "BET", "CNN", "MSNBC", "CNBC", "FOX NEWS",
        "HGTV", "MTV", "VH1", "BRAVO", "E!", "FX", "FXX", "SYFY", "TRUTV", "ION", "PBS",
        "NFL NETWORK", "NBA TV", "MLB NETWORK", "NHL NETWORK", "PARAMOUNT", "PARAMOUNT NETWORK",
        "LIFETIME", "HALLMARK", "DISCOVERY", "HISTORY", "NAT GEO", "NATIONAL GEOGRAPHIC",
        "COMEDY CENTRAL", "CARTOON NETWORK", "NICKELODEON", "NICK", "DISNEY", "DISNEY CHANNEL",
        "FREEFORM", "OXYGEN", "WE TV", "OWN", "TV LAND", "GSN", "TELEMUNDO", "UNIVISION"
    )

    /**
     * Must produce the same key that posterUrlForTitle builds (clean, then lowercase in the
     * default locale), or clearCached would miss the cached entry.
     */
    private fun normKey(raw: String) = clean(raw).lowercase(Locale.getDefault())

    // ── override store ("@branded" / "@frame" / custom URL) ───────────────────
    fun overrideFor(ctx: Context, rawTitle: String): String? =
        ctx.getSharedPreferences(OVERRIDE_PREFS, Context.MODE_PRIVATE)
            .getString(normKey(rawTitle), null)?.takeIf { it.isNotBlank() }

    fun setOverride(ctx: Context, rawTitle: String, value: String?) {
        val key = normKey(rawTitle)
        ctx.getSharedPreferences(OVERRIDE_PREFS, Context.MODE_PRIVATE).edit().apply {
            if (value.isNullOrBlank()) remove(key) else putString(key, value)
        }.apply()
        // The cached result for this title is dropped so the next lookup resolves it again and
        // picks up the new override.
        clearCached(ctx, rawTitle)   // re-resolve / repaint immediately
    }

    fun clearCached(ctx: Context, rawTitle: String) {
        val key = normKey(rawTitle)
        mem.remove(key)
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(key).apply()
        } catch (_: Throwable) {}
    }

    /**
     * Resolve a poster URL for a raw program/guide title via the
     * chain: explicit override → show-title extraction → TMDb TV → movie →
     * memoized. Returns null when no match exists or a sentinel override
     * disables posters.
     */
    fun posterUrlForTitle(ctx: Context, rawTitle: String): String? {
        // Overrides are checked before the length and network-name filters, so an override also
        // applies to titles that would otherwise get no poster.
        overrideFor(ctx, rawTitle)?.let {
            return when (it) { OVERRIDE_FRAME, OVERRIDE_BRANDED -> null; else -> it }
        }
        val showTitle = clean(rawTitle)

        // Never search for pure network/app names, and skip too-short titles
        // that would match random results.
        if (showTitle.length < 2) return null
        // Upper-casing with Locale.US keeps the match against NETWORK_NAMES independent of the
        // device locale, which can change letters such as "i".
        if (showTitle.uppercase(Locale.US) in NETWORK_NAMES) return null

        val key = showTitle.lowercase(Locale.getDefault())
        mem[key]?.let { return it.takeIf { s -> s.isNotBlank() } }
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // contains() is needed because "" is a real cached value (no match), not an absent entry.
        if (sp.contains(key)) {
            val v = sp.getString(key, "").orEmpty()
            mem[key] = v
            return v.takeIf { it.isNotBlank() }
        }

        // Not cached — query TMDb. Without a read token there is no poster.
        val token = try { AppPreferences(ctx).getTmdbReadToken().trim() } catch (_: Throwable) { "" }
        // Returns without caching, so the title is searched again once a token is configured.
        if (token.isBlank()) return null

        // Persist every completed search (poster OR "") — never re-hit TMDb for this title.
        val client = TmdbClient(token)
        // Try TV first; fall back to movie
        val url = try {
            // A blank poster URL counts as no match, so the movie search still runs.
            client.searchBestTv(showTitle, null)?.posterUrl?.takeIf { it.isNotBlank() }
                ?: client.searchBestMovie(showTitle, null)?.posterUrl?.takeIf { it.isNotBlank() }
        } catch (_: Throwable) { return null }

        // A search that threw is not stored, so the title is searched again on the next lookup.
        // A stored "" is not searched again until clearCached or setOverride removes it.
        val stored = url ?: ""
        mem[key] = stored
        try { sp.edit().putString(key, stored).apply() } catch (_: Throwable) {}
        return stored.takeIf { it.isNotBlank() }
    }

    /**
     * Top TMDb matches for manual pick. Searches TV first, then movies.
     * Returns (label, posterUrl) pairs, at most [limit].
     */
    fun searchOptions(ctx: Context, query: String, limit: Int = 6): List<Pair<String, String>> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        val token = try { AppPreferences(ctx).getTmdbReadToken().trim() } catch (_: Throwable) { "" }
        if (token.isBlank()) return emptyList()
        val client = TmdbClient(token)
        val out = ArrayList<Pair<String, String>>()
        try {
            // Each search asks for up to limit results. TV entries are added first, so movies
            // appear only when TV yields fewer than limit entries with posters.
            client.searchTopTv(q, null, limit).forEach { tv ->
                if (tv.posterUrl.isNotBlank()) {
                    // Label example: "Name (2019)  ·  TV". When the year is blank the parentheses
                    // are omitted.
                    out += "${tv.name}${if (tv.year.isBlank()) "" else " (${tv.year})"}  \u00b7  TV" to tv.posterUrl
                }
            }
        } catch (_: Throwable) {}
        try {
            client.searchTopMovie(q, null, limit).forEach { m ->
                if (m.posterUrl.isNotBlank()) {
                    out += "${m.title}${if (m.year.isBlank()) "" else " (${m.year})"}  \u00b7  Movie" to m.posterUrl
                }
            }
        } catch (_: Throwable) {}
        return out.take(limit)
    }

    /** Strip network/app filler + episode noise down to a searchable show title. */
    fun clean(raw: String): String {
        var t = raw
        // Replaces characters from the modifier-letter, phonetic-extension and
        // superscript/subscript ranges with spaces.
        t = t.replace(Regex("[\u02b0-\u02ff\u1d00-\u1dbf\u2070-\u209f]+"), " ")
        // Drops a leading 2–6 character upper-case or digit tag followed by ":", "|" or "-" and
        // whitespace. "US: Show" becomes "Show", while "ABC-123" stays unchanged.
        t = t.replace(Regex("^\\s*[A-Z0-9]{2,6}\\s*(?::|\\||-)\\s+"), "")
        // Removes any [...] or (...) segment, such as "(2019)" or "[HD]".
        t = t.replace(Regex("[\\[(][^\\])]*[\\])]"), " ")
        // Removes episode codes such as "S01E02" or "s1 e5".
        t = t.replace(Regex("\\bS\\d{1,2}\\s*E\\d{1,3}\\b", RegexOption.IGNORE_CASE), " ")
        // Removes "1x05"-style episode codes. Example for the whole chain: "US: Show S01E02 [HD]"
        // becomes "Show".
        t = t.replace(Regex("\\b\\d{1,2}x\\d{1,3}\\b"), " ")
        t = t.replace(Regex("\\b(RAW|HD|FHD|UHD|4K|SD|HEVC|H\\.?265|H\\.?264)\\b", RegexOption.IGNORE_CASE), " ")
        t = t.replace(Regex("\\s+"), " ").trim()
        return t
    }
}
