package com.obrivio.tv.ui.premium.vod

import java.util.Locale

/**
 * On-device watch profile.
 *
 * Built from what the user actually does: completion vs abandonment, time of day,
 * runtime and genre mix, plus any explicit onboarding genre preferences. Outputs an
 * archetype, a matching characterization sentence, a confidence score, behaviour
 * traits, per-genre scores and a darkness score.
 * Also exposes [genreMatch] for scoring a title's genres against the learned taste.
 */
object TasteDna {

    // ── Taste factors — a richer model than genre-only ───────────────────────
    // Each genre sits on a handful of axes; your watch history produces a score for
    // each, which is richer than "dark vs bright".
    enum class Factor(val label: String) {
        DARK("Dark"), CEREBRAL("Brainy"), COMMUNAL("Feel-Good"),
        AESTHETIC("Artful"), THRILLING("Thrills"),
    }

    /**
     * Keys must be in norm() form (trimmed, lowercase), because every lookup normalizes first.
     */
    private val GENRE_FACTORS: Map<String, Map<Factor, Double>> = mapOf(
        "horror" to mapOf(Factor.DARK to 1.0),
        "thriller" to mapOf(Factor.DARK to .7, Factor.CEREBRAL to .3),
        "crime" to mapOf(Factor.DARK to .7, Factor.CEREBRAL to .3),
        "mystery" to mapOf(Factor.CEREBRAL to .6, Factor.DARK to .4),
        "war" to mapOf(Factor.DARK to .5, Factor.AESTHETIC to .5),
        "history" to mapOf(Factor.AESTHETIC to .7, Factor.CEREBRAL to .3),
        "drama" to mapOf(Factor.AESTHETIC to .4, Factor.CEREBRAL to .3, Factor.COMMUNAL to .3),
        "documentary" to mapOf(Factor.AESTHETIC to .6, Factor.CEREBRAL to .4),
        "music" to mapOf(Factor.AESTHETIC to .5, Factor.COMMUNAL to .5),
        "science fiction" to mapOf(Factor.THRILLING to .5, Factor.CEREBRAL to .5),
        "fantasy" to mapOf(Factor.THRILLING to .7, Factor.AESTHETIC to .3),
        "action" to mapOf(Factor.THRILLING to 1.0),
        "adventure" to mapOf(Factor.THRILLING to .8, Factor.COMMUNAL to .2),
        "western" to mapOf(Factor.THRILLING to .5, Factor.DARK to .5),
        "comedy" to mapOf(Factor.COMMUNAL to 1.0),
        "romance" to mapOf(Factor.COMMUNAL to .8, Factor.AESTHETIC to .2),
        "family" to mapOf(Factor.COMMUNAL to 1.0),
        "kids" to mapOf(Factor.COMMUNAL to 1.0),
        "animation" to mapOf(Factor.COMMUNAL to .7, Factor.THRILLING to .3),
        "reality" to mapOf(Factor.COMMUNAL to 1.0),
        "soap" to mapOf(Factor.COMMUNAL to 1.0),
        "talk" to mapOf(Factor.COMMUNAL to 1.0),
        "tv movie" to mapOf(Factor.COMMUNAL to .8),
        "news" to mapOf(Factor.CEREBRAL to .6, Factor.AESTHETIC to .4),
    )

    /**
     * One unit of preference weight adds 1.5, which sits between an abandoned (1.0) and a
     * completed (2.0) single-genre play.
     */
    private const val PREF_FACTOR = 1.5
    const val MIN_WATCHES = 4                 // fewer valid watches (and few prefs) → cold start

    data class Trait(val icon: String, val name: String, val proof: String, val strength: Float)

    data class Result(
        val archetype: String,                 // e.g. "The Nightshade"
        val characterization: String,          // wrapped-style natural-language sentence
        val confidence: Int,                   // 0–100 — reliability of this profile
        val traits: List<Trait>,               // distinctive behaviours, ranked
        val topGenres: List<String>,
        val genreWeights: Map<String, Double>, // per-genre taste scores
        /** Per-factor taste score 0–1, relative to the strongest factor. */
        val factors: Map<Factor, Double>,
        /** Per-factor share 0–1 of the total factor load. */
        val factorShares: Map<Factor, Double>,
        val darkness: Float,                   // 0 bright … 1 dark
        val evolveNote: String?,               // recent-vs-baseline drift
        val coldStart: Boolean,                // true → not enough data for a profile
        val sampleSize: Int,
        /** Genres high in % share of the weighted taste. */
        val confidentGenres: List<String>,
        /** Share of your watching that's foreign-language (0–1). */
        val foreignScore: Float,
    )

    data class WatchRecord(
        val genres: List<String>,
        val completed: Boolean,
        val hour: Int,
        val runtimeMin: Int,
        val foreign: Boolean = false,      // watched in a foreign language
    )

    /**
     * Both "sci-fi" and "scifi" collapse onto the "science fiction" key used by GENRE_FACTORS and
     * DARK_MAP.
     */
    private fun norm(g: String): String = g.trim().lowercase(Locale.US).let { if (it == "sci-fi" || it == "scifi") "science fiction" else it }

    // ── Shared helpers ────────────────────────────────────────────────────────
    private val DARK_MAP = mapOf(
        "horror" to 1.0, "thriller" to .85, "crime" to .8, "war" to .8, "mystery" to .65,
        "history" to .55, "drama" to .55, "western" to .5, "documentary" to .45, "action" to .45,
        "science fiction" to .4, "fantasy" to .35, "adventure" to .3, "romance" to .25, "tv movie" to .3,
        "music" to .2, "animation" to .15, "family" to .12, "comedy" to .1,
    )

    fun darknessOf(genres: Collection<String>): Double {
        // Unknown genres and an empty list both read as the neutral 0.4, matching the cold-start
        // darkness.
        val vals = genres.map { DARK_MAP[norm(it)] ?: .4 }
        return if (vals.isEmpty()) .4 else vals.average()
    }

    /** How strongly a title's genres match the user's learned taste (0..≈1). */
    fun genreMatch(cardGenres: Collection<String>, weights: Map<String, Double>): Double {
        if (cardGenres.isEmpty()) return 0.0
        // This is the mean of the raw weights, so genres missing from weights pull the score down.
        // It grows with the scale of the weights passed in.
        return cardGenres.sumOf { g -> weights.entries.sumOf { (k, w) -> if (norm(k) == norm(g)) w else 0.0 } } / cardGenres.size
    }

    // Archetype expressed as a blend of personas → e.g. "The Midnight Detective".
    private val ARCH_SINGLE = mapOf(
        Factor.DARK to "The Nightshade",
        Factor.THRILLING to "The Adrenalist",
        Factor.CEREBRAL to "The Cartographer",
        Factor.AESTHETIC to "The Curator",
        Factor.COMMUNAL to "The Hearthkeeper",
    )
    private val ARCH_BLEND: Map<Set<Factor>, String> = mapOf(
        setOf(Factor.DARK, Factor.CEREBRAL) to "The Midnight Detective",
        setOf(Factor.DARK, Factor.THRILLING) to "The Renegade",
        setOf(Factor.DARK, Factor.COMMUNAL) to "The Guilty Pleasure",
        setOf(Factor.DARK, Factor.AESTHETIC) to "The Noir Aesthete",
        setOf(Factor.CEREBRAL, Factor.THRILLING) to "The Futurist",
        setOf(Factor.CEREBRAL, Factor.COMMUNAL) to "The Bright Spark",
        setOf(Factor.CEREBRAL, Factor.AESTHETIC) to "The Auteur",
        setOf(Factor.THRILLING, Factor.COMMUNAL) to "The Crowd-Rider",
        setOf(Factor.THRILLING, Factor.AESTHETIC) to "The Epic Seeker",
        setOf(Factor.COMMUNAL, Factor.AESTHETIC) to "The Old Soul",
    )

    /** Raw multi-axis taste load from a weighted genre profile (genre → weight). */
    fun factorRaw(genreWeights: Map<String, Double>): Map<Factor, Double> {
        val raw = mutableMapOf<Factor, Double>()
        genreWeights.forEach { (g, w) ->
            GENRE_FACTORS[norm(g)]?.forEach { (f, c) -> raw[f] = (raw[f] ?: 0.0) + c * w }
        }
        // Every Factor is present in the result, with 0.0 when no known genre loads it.
        return Factor.values().associateWith { raw[it] ?: 0.0 }
    }

    /** Per-factor taste score 0–1, relative (1.0 = your single strongest axis). */
    fun factorScores(genreWeights: Map<String, Double>): Map<Factor, Double> {
        val raw = factorRaw(genreWeights)
        val mx = raw.values.maxOrNull() ?: 0.0
        // The mx > 0 guard avoids dividing by zero when no genre is known; every factor then
        // scores 0.
        return Factor.values().associateWith { f -> if (mx > 0) (raw[f] ?: 0.0) / mx else 0.0 }
    }

    /** Per-factor SHARE of your watching (0–1, sums ≤1) — an interpretable "% made of"
     *  reading. */
    fun factorShares(genreWeights: Map<String, Double>): Map<Factor, Double> {
        val raw = factorRaw(genreWeights)
        val total = raw.values.sum()
        // When total > 0 the shares sum to 1.
        return Factor.values().associateWith { f -> if (total > 0) (raw[f] ?: 0.0) / total else 0.0 }
    }

    fun archetypeFromFactors(factors: Map<Factor, Double>): String {
        // The blend needs the runner-up at 65% or more of the top and above 0.2. With factorScores
        // input the top is 1.0, so DARK 1.0 and CEREBRAL 0.7 gives "The Midnight Detective", while
        // CEREBRAL 0.6 stays "The Nightshade". The blend key is an unordered set, so which factor
        // ranks first does not matter.
        val ranked = factors.entries.sortedByDescending { it.value }
        val top = ranked.getOrNull(0) ?: return "The Wanderer"
        // If every factor is zero, for example because no genre is in GENRE_FACTORS, the result is
        // "The Wanderer".
        if (top.value <= 0) return "The Wanderer"
        val second = ranked.getOrNull(1)
        return when {
            // a genuine blend → name it as one ("The Midnight Detective")
            second != null && second.value >= top.value * 0.65 && second.value > 0.2 ->
                ARCH_BLEND[setOf(top.key, second.key)] ?: ARCH_SINGLE[top.key] ?: "The Wanderer"
            else -> ARCH_SINGLE[top.key] ?: "The Wanderer"
        }
    }

    /**
     * Build the profile from real behaviour.
     * @param records genres, completed?, hour-watched, runtime per watch
     * @param prefGenreWeights optional explicit onboarding preferences (higher↑, lesser↓)
     */
    fun analyze(
        records: List<WatchRecord>,
        prefGenreWeights: Map<String, Double> = emptyMap(),
    ): Result {
        val valid = records.filter { it.genres.isNotEmpty() }
        // A profile is built once either source is sufficient: 4+ valid watches, or 3+ preference
        // genres even with no watches. That is why n can be 0 below.
        val coldStart = valid.size < MIN_WATCHES && prefGenreWeights.size < 3
        // Not enough behaviour or preferences yet → empty cold-start profile.
        if (coldStart) {
            // The cold-start darkness of 0.4 matches darknessOf's neutral default.
            return Result("", "", 0, emptyList(), emptyList(), emptyMap(),
                Factor.values().associateWith { 0.0 }, Factor.values().associateWith { 0.0 }, 0.4f, null,
                coldStart = true, sampleSize = valid.size, confidentGenres = emptyList(), foreignScore = 0f)
        }

        // ── Intrinsic behaviour ────────────────────────────────────────────────
        val n = valid.size
        val finished = valid.count { it.completed }
        // n is 0 when the profile rests on preferences alone, so each rate falls back to 0.
        val finishRate = if (n == 0) 0f else finished.toFloat() / n
        // Hours 22, 23 and 0–3 count as late night, so the "after 10pm" wording also covers the
        // small hours.
        val lateNight = if (n == 0) 0f else valid.count { it.hour !in 4..21 }.toFloat() / n
        val foreignShare = if (n == 0) 0f else valid.count { it.foreign }.toFloat() / n
        // Runtimes outside 70–300 minutes are ignored; 0 here means no usable runtime, which keeps
        // both longForm and shortForm false.
        val avgRuntime = valid.map { it.runtimeMin }.filter { it in 70..300 }.let { if (it.isEmpty()) 0 else it.average().toInt() }

        // ── Genre taste: completed plays count double, split across a title's genres; then prefs ──
        val genreScore = HashMap<String, Double>()
        // A completed play adds 2.0 and an abandoned one 1.0, split evenly across the title's
        // genres. For example, a finished "Crime, Drama" title adds 1.0 to each.
        valid.forEach { r ->
            val w = (if (r.completed) 2.0 else 1.0) / r.genres.size
            r.genres.forEach { g -> val k = norm(g); genreScore[k] = (genreScore[k] ?: 0.0) + w }
        }
        // fold in the explicit preferences
        val weightedScores = HashMap(genreScore)
        prefGenreWeights.forEach { (g, w) ->
            val k = norm(g); weightedScores[k] = (weightedScores[k] ?: 0.0) + w * PREF_FACTOR
        }
        // Genres with equal scores keep HashMap iteration order, so ties in top, second and
        // topGenres have no defined order.
        val ranked = weightedScores.entries.sortedByDescending { it.value }.map { it.key }
        val topGenres = ranked.take(3).map { titleCase(it) }
        val top = ranked.getOrNull(0)?.let { titleCase(it) } ?: ""
        val second = ranked.getOrNull(1)?.let { titleCase(it) } ?: ""
        // Breadth counts preference-only genres as well as watched ones.
        val genreBreadth = weightedScores.size
        // Darkness anchors on real watching, not the onboarding prefs.
        // Fall back to the ranked genres (prefs) only when there's no history yet.
        val darknessBasis = if (valid.isNotEmpty()) valid.flatMap { it.genres } else ranked
        val darkness = darknessOf(darknessBasis).toFloat()
        val longForm = avgRuntime >= 130
        // The range starts at 1 so that "no usable runtime" (0) is not read as short-form.
        val shortForm = avgRuntime in 1..96

        // ── Multi-axis taste + archetype ───────────────────────────────────────
        val factors = factorScores(weightedScores)
        val shares = factorShares(weightedScores)
        val arch = archetypeFromFactors(factors)

        // Super-genres: every genre >=12% of your taste.
        // Share of ALL weighted taste (incl. onboarding prefs), while the darkness
        // still reads real watching (above).
        val weightSum = weightedScores.values.sum()
        // Each kept genre must hold at least 12% of the total, capped at 4. For example, weights
        // 5, 3, 1, 1 (sum 10) give shares of 50%, 30%, 10% and 10%, so only the first two are
        // kept.
        val confidentGenres = if (weightSum <= 0.0) emptyList() else
            weightedScores.entries.filter { it.value / weightSum >= 0.12 }
                .sortedByDescending { it.value }.take(4).map { titleCase(it.key) }

        // ── Taste evolution: recent vs. baseline drift call-out ───────────────
        val recentGenres = valid.take(6).flatMap { it.genres }.map { norm(it) }
        // The first six valid records are the recent window. The note appears only when their most
        // frequent genre is outside the overall top two.
        val recentTop = recentGenres.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.firstOrNull()?.key
        val evolve = recentTop?.takeIf { it !in ranked.take(2) && (weightedScores[it] ?: 0.0) > 0 }
            ?.let { "You've been reaching into ${titleCase(it)} lately — a new strand is forming." }

        // ── Wrapped-style characterization sentence ────────────────────────────
        val ch = characterize(top, second, finishRate, lateNight, darkness, longForm, shortForm, n)

        // ── Confidence: reliability, not affinity ─────────────────────────────
        val confidence = (34 + n * 4 + prefGenreWeights.size * 3 + minOf(genreBreadth, 6) * 3).coerceIn(30, 96)

        // ── Behaviour traits (ranked by strength) ──────────────────────────────
        val traits = mutableListOf<Trait>()
        // Strength is finished/20, clamped to .45–1. For example, 9 finished gives .45 and 16
        // gives .8. The Sampler is checked only when fewer than 5 titles were finished.
        if (finished >= 5) traits += Trait("🏁", "The Finisher", "$finished titles seen through to the end", (finished / 20f).coerceIn(.45f, 1f))
        else if (n >= 12 && finishRate <= .3f) traits += Trait("🍃", "The Sampler", "You start a lot and roam — always something new", .6f)
        if (lateNight >= .5f) traits += Trait("🌙", "Night Owl", "${pct(lateNight)} of your plays start after 10pm", lateNight)
        if (darkness >= .58f) traits += Trait("🎭", "Bleak › Bright", "You lean hard into dread and moral grey", darkness)
        else if (darkness <= .34f) traits += Trait("☀️", "Bright › Bleak", "You lean to warmth, wit and lighter nights", 1f - darkness)
        if (longForm) traits += Trait("⏳", "The Long-Hauler", "Sits for the 2-hour-plus epics (~${avgRuntime}m avg)", .8f)
        else if (shortForm) traits += Trait("⚡", "Quick-Hitter", "Keeps it tight — ~${avgRuntime}m on average", .7f)
        if (genreBreadth >= 6) traits += Trait("🧭", "The Explorer", "You range across $genreBreadth different genres", .75f)
        // At strength .9 this trait outranks everything except a Finisher at 18+ completions.
        if (top.isNotBlank()) traits += Trait("🎯", "Center of Gravity", "$top is the core of everything you watch", .9f)

        return Result(
            archetype = arch,
            characterization = ch,
            confidence = confidence,
            traits = traits.sortedByDescending { it.strength }.take(4),
            topGenres = topGenres,
            genreWeights = weightedScores,
            factors = factors,
            factorShares = shares,
            darkness = darkness,
            evolveNote = evolve,
            coldStart = false,
            sampleSize = n,
            confidentGenres = confidentGenres,
            foreignScore = foreignShare,
        )
    }

    /** Average load of one taste factor across a card's genres (0–1). */
    fun factorLoad(cardGenres: Collection<String>, factor: Factor): Double {
        if (cardGenres.isEmpty()) return 0.0
        // Genres missing from GENRE_FACTORS contribute 0 yet still count in the divisor.
        return cardGenres.sumOf { GENRE_FACTORS[norm(it)]?.get(factor) ?: 0.0 } / cardGenres.size
    }

    /** The single dominant factor a card's genres load hardest, or null if none is known. */
    fun dominantFactor(cardGenres: Collection<String>): Factor? {
        val sums = HashMap<Factor, Double>()
        // Loads are summed, not averaged. The result is null when no genre is known, and ties
        // follow HashMap order.
        cardGenres.forEach { g -> GENRE_FACTORS[norm(g)]?.forEach { (f, w) -> sums[f] = (sums[f] ?: 0.0) + w } }
        return sums.maxByOrNull { it.value }?.key
    }

    private fun characterize(
        g1: String, g2: String, finish: Float, night: Float, dark: Float,
        epic: Boolean, tight: Boolean, n: Int,
    ): String {
        val sb = StringBuilder("You chase ")
        sb.append(if (g1.isBlank()) "a bit of everything" else g1)
        if (g2.isNotBlank()) { sb.append(" and "); sb.append(g2) }
        sb.append(
            when {
                // With n == 0 the finish rate is 0, which would otherwise produce the "sample
                // widely" wording.
                n == 0 -> " — the titles that pull you."
                finish >= .7f -> " — and you finish them when most people bail."
                finish <= .4f -> " — you sample widely and keep moving."
                else -> " — and you see most of them through."
            },
        )
        if (night >= .55f) sb.append(" You watch late, after the house is asleep.")
        if (epic) sb.append(" You'll sit for the long, immersive ones.")
        else if (tight) sb.append(" You like it tight — in and out.")
        if (dark >= .6f) sb.append(" Dread over comfort.") else if (dark <= .34f) sb.append(" Warmth over grim.")
        return sb.toString()
    }

    /**
     * Truncates rather than rounds, so .555 becomes "55%".
     */
    private fun pct(f: Float) = "${(f * 100).toInt()}%"
    /**
     * Splits on single spaces only, so "science fiction" becomes "Science Fiction".
     */
    private fun titleCase(s: String): String =
        s.split(" ").joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
}
