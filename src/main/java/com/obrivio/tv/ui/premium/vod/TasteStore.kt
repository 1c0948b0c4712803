package com.obrivio.tv.ui.premium.vod

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * "For You" taste learning. Builds a decaying per-category preference model from what a
 * profile actually watches and favorites.
 *
 * - **Favorites ⇒ strong signal** (the user explicitly loves it): +FAV_WEIGHT per fav.
 * - **Watches**: +WATCH_DONE_WEIGHT per full watch (≥85%), +WATCH_PART_WEIGHT per partial,
 *   +REWATCH_WEIGHT per later re-completion.
 * - **Time decay**: every existing weight is halved each HALF_LIFE_DAYS of idle time, so
 *   today's taste weighs more than last year's.
 *
 * Persisted per profile+mode in SharedPreferences.
 */
class TasteStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The learned taste for a profile+mode as category, genre and actor weights.
     *  Empty [Taste.weights] = no signal yet. */
    data class Taste(
        val weights: Map<String, Double>,
        val genreWeights: Map<String, Double>,
        /** Top-billed cast weights from the same engaged/favorited titles. */
        val actorWeights: Map<String, Double>,
        val seedId: String,
        val seedTitle: String,
        val seedCategoryId: String,
        /** Explicit preference weights from [ingestPreference]; empty = no feedback yet. */
        val prefWeights: Map<String, Double> = emptyMap(),
        val prefGenreWeights: Map<String, Double> = emptyMap(),
        val prefActorWeights: Map<String, Double> = emptyMap(),
    ) {
        // Blank keys are skipped. Example: min 0.15 keeps only entries that decay has not pruned.
        fun topCategories(n: Int, min: Double, exclude: Set<String> = emptySet()): List<String> =
            weights.entries
                .filter { it.key.isNotBlank() && it.value >= min && it.key !in exclude }
                .sortedByDescending { it.value }
                .take(n)
                .map { it.key }

        /** Top-billed cast the profile keeps engaging with, strongest first. */
        fun topActors(n: Int, min: Double): List<String> =
            actorWeights.entries
                .filter { it.key.isNotBlank() && it.value >= min }
                .sortedByDescending { it.value }
                .take(n)
                .map { it.key }

        /** Mean affinity of a candidate title's genres (0 when none match). */
        fun genreScore(genres: Collection<String>): Double =
            if (genres.isEmpty()) 0.0
            else genres.sumOf { genreWeights[it] ?: 0.0 } / genres.size

        /** Mean PREFERENCE lean of a candidate title's genres (0 when none match). */
        fun prefGenreScore(genres: Collection<String>): Double =
            if (genres.isEmpty()) 0.0
            else genres.sumOf { prefGenreWeights[it] ?: 0.0 } / genres.size

        /** Pref genre lean weighted by [PREF_BLEND] plus raw genre affinity. */
        fun blendedGenreScore(genres: Collection<String>): Double =
            PREF_BLEND * prefGenreScore(genres) + genreScore(genres)

        /** Mean affinity of the candidate's top-3 non-blank billed cast (0 when none). */
        fun actorScore(cast: Collection<String>): Double {
            // Names past the first three non-blank ones never count. A billed name with no stored
            // weight counts as 0 in the mean. Example: weights 3, 0, 0 give 1.0.
            val top = cast.filter { it.isNotBlank() }.take(ACTOR_BILLING)
            if (top.isEmpty()) return 0.0
            return top.sumOf { actorWeights[it] ?: 0.0 } / top.size
        }

        /** Mean actor lean of a candidate's top-3 non-blank cast (0 when none). */
        fun prefActorScore(cast: Collection<String>): Double {
            val top = cast.filter { it.isNotBlank() }.take(ACTOR_BILLING)
            if (top.isEmpty()) return 0.0
            return top.sumOf { prefActorWeights[it] ?: 0.0 } / top.size
        }

        /** Blended genre score plus the actor lean (weighted by [PREF_BLEND]) and raw actor
         *  affinity, discounted by [CAST_BLEND]. */
        fun blendedScore(genres: Collection<String>, cast: Collection<String>): Double =
            blendedGenreScore(genres) + CAST_BLEND * (PREF_BLEND * prefActorScore(cast) + actorScore(cast))

        /**
         * 0..1 — how much the taste model should be trusted = distinct signal entries /
         * (CONFIDENCE_K + entries).
         */
        fun confidence(): Double {
            // Category maps are not counted. Example: 12 genre and actor entries give 12 / 24 =
            // 0.5, and 36 entries give 0.75.
            val signal = genreWeights.size + actorWeights.size +
                prefGenreWeights.size + prefActorWeights.size
            return (signal.toDouble() / (CONFIDENCE_K + signal)).coerceIn(0.0, 1.0)
        }

        fun hasActorSignal(): Boolean = actorWeights.isNotEmpty() || prefActorWeights.isNotEmpty() // engaged or pref

        /** True once any explicit preference weight exists. */
        fun hasExplicitPreference(): Boolean =
            prefGenreWeights.isNotEmpty() || prefActorWeights.isNotEmpty() || prefWeights.isNotEmpty()

        /** Top positively-leaning genres from explicit feedback. */
        fun topPrefGenres(n: Int, min: Double = 0.0): List<String> =
            prefGenreWeights.entries.filter { it.key.isNotBlank() && it.value >= min }
                .sortedByDescending { it.value }.take(n).map { it.key }
    }

    /** A watched title with its progress fraction and metadata. */
    data class WatchSig(
        val id: String,
        val categoryId: String,
        val frac: Float,
        val title: String,
        val genres: List<String>,
        val cast: List<String>,
        val updatedAt: Long = 0L,
    )

    /**
     * Metadata for a favorited title — the strong, explicit signal. Carries the title's
     * genres + billed cast so favorites also learn actor/genre affinity.
     */
    data class FavSig(
        val categoryId: String,
        val id: String,
        val genres: List<String>,
        val cast: List<String>,
    )

    /** The stored taste for [profileId]+[mode], decayed to now; empty when nothing is stored. */
    fun read(profileId: String, mode: String): Taste {
        /**
         * Unparseable or missing data yields EMPTY. The decay computed here is never saved; only
         * the next ingest call persists it.
         */
        val root = parse(profileId, mode) ?: return EMPTY
        val now = System.currentTimeMillis()
        return Taste(
            decay(root.optJSONObject("weights"), root, now),
            decay(root.optJSONObject("gweights"), root, now),
            decay(root.optJSONObject("aweights"), root, now),
            root.optString("seedId"),
            root.optString("seedTitle"),
            root.optString("seedCat"),
            decay(root.optJSONObject("pweights"), root, now),
            decay(root.optJSONObject("pgweights"), root, now),
            decay(root.optJSONObject("paweights"), root, now),
        )
    }

    /** The signature stored by the last [ingest], or null when none/blank. */
    fun signatureOf(profileId: String, mode: String): String? =
        parse(profileId, mode)?.optString("sig")?.takeIf { it.isNotBlank() }

    /**
     * Fold the latest favorites + watches for this profile+mode into the decaying model.
     * Each newly-counted favorite or watch feeds category, genre AND actor affinity. A
     * watch already counted earns REWATCH_WEIGHT again only on a later completion
     * recorded after the last stored one.
     */
    fun ingest(
        profileId: String,
        mode: String,
        favorites: List<FavSig>,
        watches: List<WatchSig>,
        // Stored as-is so callers can compare it later via signatureOf.
        signature: String = "",
    ): Taste {
        val now = System.currentTimeMillis()
        // Models stored with another version start over.
        val root = parse(profileId, mode)?.takeIf { it.optInt("ver", 0) == TASTE_VERSION }
            ?: JSONObject()
        // Old weights are decayed before the new credit is added, so credit from this call lands
        // at full strength.
        val weights = decay(root.optJSONObject("weights"), root, now).toMutableMap()
        val genreW = decay(root.optJSONObject("gweights"), root, now).toMutableMap()
        val actorW = decay(root.optJSONObject("aweights"), root, now).toMutableMap()
        // Null or blank entries are skipped. Insertion order is kept so bound() can drop the
        // oldest.
        val counted = root.optJSONArray("cfav").toLinkedSet()
        val countedWatch = root.optJSONArray("cwatch").toLinkedSet()
        // Per-title watch timestamps: the counted set alone can't tell first-time
        // engagement from a re-watch, so each title's last recorded time rides here.
        val seenTs = HashMap<String, Long>().also { m ->
            root.optJSONObject("wts")?.let { o ->
                o.keys().forEach { k -> m[k] = o.optLong(k, 0L) }
            }
        }
        // Preference maps are carried through unchanged (decayed).
        val prefCat = decay(root.optJSONObject("pweights"), root, now)
        val prefGen = decay(root.optJSONObject("pgweights"), root, now)
        val prefAct = decay(root.optJSONObject("paweights"), root, now)

        for (f in favorites) {
            // add() returns false for an id already counted, so a favorite credits once only.
            // Removing a favorite never takes the credit back.
            if (f.id.isBlank() || !counted.add(f.id)) continue
            if (f.categoryId.isNotBlank())
                weights[f.categoryId] = (weights[f.categoryId] ?: 0.0) + FAV_WEIGHT
            addGenres(genreW, f.genres, FAV_WEIGHT)
            addActors(actorW, f.cast, FAV_WEIGHT)
        }
        for (w in watches) {
            if (w.id.isBlank()) continue
            val lastFinish = seenTs[w.id] ?: 0L
            // A title counts as finished at 85% progress or more. Example: frac 0.84 earns the
            // partial 1.5.
            val finished = w.frac >= 0.85f
            // First watch of a title: done or partial weight.
            if (countedWatch.add(w.id)) {
                val catW = if (finished) WATCH_DONE_WEIGHT else WATCH_PART_WEIGHT
                if (w.categoryId.isNotBlank())
                    weights[w.categoryId] = (weights[w.categoryId] ?: 0.0) + catW
                addGenres(genreW, w.genres, catW)
                addActors(actorW, w.cast, catW)
            } else if (finished && lastFinish > 0L && w.updatedAt > lastFinish) {
                // Re-watch: a completion recorded after the last stored timestamp.
                if (w.categoryId.isNotBlank())
                    weights[w.categoryId] = (weights[w.categoryId] ?: 0.0) + REWATCH_WEIGHT
                addGenres(genreW, w.genres, REWATCH_WEIGHT)
                addActors(actorW, w.cast, REWATCH_WEIGHT)
            }
            // The timestamp moves forward on any newer record, partial or finished. A partial
            // first watch followed later by a completion therefore earns 1.5 + 1.5 = 3.0 in total,
            // while a title finished the first time earns 2.5. Feeding the same list again adds
            // nothing, because updatedAt is then not greater than the stored time.
            if (w.updatedAt > lastFinish) seenTs[w.id] = w.updatedAt
        }

        // Seed = the first watch with both a category and a title, else the previous seed.
        var seedId = root.optString("seedId")
        var seedTitle = root.optString("seedTitle")
        var seedCategoryId = root.optString("seedCat")
        // The seed depends on the caller's list order. When no watch has both a category and a
        // title, the stored seed carries over unchanged.
        watches.filter { it.categoryId.isNotBlank() && it.title.isNotBlank() }
            .firstOrNull()
            ?.let {
                seedId = it.id; seedTitle = it.title; seedCategoryId = it.categoryId
            }

        val out = JSONObject().apply {
            put("weights", JSONObject(weights as Map<*, *>))
            put("gweights", JSONObject(genreW as Map<*, *>))
            put("aweights", JSONObject(actorW as Map<*, *>))
            put("cfav", JSONArray(bound(counted)))
            // Only the latest 300 first-counted ids survive. An evicted id that shows up again is
            // credited as new. LinkedHashSet.add does not reorder an existing id, so the order is
            // by when each id was first counted.
            put("cwatch", JSONArray(bound(countedWatch)))
            // Timestamps for ids evicted from cwatch are dropped with them. This keeps "wts" the
            // same size as the counted set.
            put("wts", boundWts(seenTs, countedWatch))
            put("sig", signature)
            put("seedId", seedId)
            put("seedTitle", seedTitle)
            put("seedCat", seedCategoryId)
            put("pweights", JSONObject(prefCat as Map<*, *>))
            put("pgweights", JSONObject(prefGen as Map<*, *>))
            put("paweights", JSONObject(prefAct as Map<*, *>))
            put("updated", now)
            put("ver", TASTE_VERSION)
        }
        // apply() commits asynchronously, and the returned Taste already reflects the new values.
        prefs.edit().putString(keyFor(profileId, mode), out.toString()).apply()
        return Taste(weights, genreW, actorW, seedId, seedTitle, seedCategoryId,
            prefCat, prefGen, prefAct)
    }

    // Keeps positive watch timestamps only for ids still inside the bounded counted set.
    private fun boundWts(
        seenTs: Map<String, Long>, counted: LinkedHashSet<String>,
    ): JSONObject {
        // Must use the same bound() as the cwatch write so the kept ids match exactly.
        val keep = bound(counted).toHashSet()
        return JSONObject().apply {
            for ((k, v) in seenTs) if (v > 0L && k in keep) put(k, v)
        }
    }

    fun ingestTrailer(
        profileId: String,
        mode: String,
        genres: List<String>,
        cast: List<String>,
        positive: Boolean,
        // A strong positive outcome credits at WATCH_INTENT_MULT× the base weight;
        // negative outcomes always dampen by TRAILER_SKIP_DAMPEN.
        strong: Boolean = false,
    ): Taste {
        // With nothing to credit, nothing is written and the current stored model is returned.
        if (genres.isEmpty() && cast.isEmpty()) return read(profileId, mode)
        val now = System.currentTimeMillis()
        val root = parse(profileId, mode)?.takeIf { it.optInt("ver", 0) == TASTE_VERSION }
            ?: JSONObject()
        // Trailer feedback changes only the genre and actor maps. Category weights, preference
        // maps and seed pass through, decayed.
        val weights = decay(root.optJSONObject("weights"), root, now)
        val genreW = decay(root.optJSONObject("gweights"), root, now).toMutableMap()
        val actorW = decay(root.optJSONObject("aweights"), root, now).toMutableMap()
        val counted = root.optJSONArray("cfav").toLinkedSet()
        val countedWatch = root.optJSONArray("cwatch").toLinkedSet()
        val seedId = root.optString("seedId")
        val seedTitle = root.optString("seedTitle")
        val seedCat = root.optString("seedCat")
        val prefCat = decay(root.optJSONObject("pweights"), root, now)
        val prefGen = decay(root.optJSONObject("pgweights"), root, now)
        val prefAct = decay(root.optJSONObject("paweights"), root, now)

        if (positive) {
            // Strong applies only to a positive outcome. 1.0 × 1.75 = 1.75 per call, split across
            // genres and given in full to each top-billed actor.
            val w = if (strong) TRAILER_WATCH_WEIGHT * WATCH_INTENT_MULT else TRAILER_WATCH_WEIGHT
            addGenres(genreW, genres, w)
            addActors(actorW, cast, w)
        } else {
            dampGenres(genreW, genres, TRAILER_SKIP_DAMPEN)
            dampActors(actorW, cast, TRAILER_SKIP_DAMPEN)
        }
        val out = JSONObject().apply {
            put("weights", JSONObject(weights as Map<*, *>))
            put("gweights", JSONObject(genreW as Map<*, *>))
            put("aweights", JSONObject(actorW as Map<*, *>))
            put("cfav", JSONArray(bound(counted)))
            put("cwatch", JSONArray(bound(countedWatch)))
            // The counted ids and timestamps are copied as stored, because only ingest() changes
            // them.
            put("wts", root.optJSONObject("wts") ?: JSONObject())
            put("sig", root.optString("sig"))
            put("seedId", seedId)
            put("seedTitle", seedTitle)
            put("seedCat", seedCat)
            put("pweights", JSONObject(prefCat as Map<*, *>))
            put("pgweights", JSONObject(prefGen as Map<*, *>))
            put("paweights", JSONObject(prefAct as Map<*, *>))
            put("updated", now)
            put("ver", TASTE_VERSION)
        }
        prefs.edit().putString(keyFor(profileId, mode), out.toString()).apply()
        return Taste(weights, genreW, actorW, seedId, seedTitle, seedCat,
            prefCat, prefGen, prefAct)
    }

    /** Dampens the given genres and top-billed cast by [DISLIKE_DAMPEN]. */
    fun ingestDislike(
        profileId: String,
        mode: String,
        genres: List<String>,
        cast: List<String>,
    ): Taste {
        if (genres.isEmpty() && cast.isEmpty()) return read(profileId, mode)
        val now = System.currentTimeMillis()
        val root = parse(profileId, mode)?.takeIf { it.optInt("ver", 0) == TASTE_VERSION }
            ?: JSONObject()
        val weights = decay(root.optJSONObject("weights"), root, now)
        val genreW = decay(root.optJSONObject("gweights"), root, now).toMutableMap()
        val actorW = decay(root.optJSONObject("aweights"), root, now).toMutableMap()
        val counted = root.optJSONArray("cfav").toLinkedSet()
        val countedWatch = root.optJSONArray("cwatch").toLinkedSet()
        val seedId = root.optString("seedId")
        val seedTitle = root.optString("seedTitle")
        val seedCat = root.optString("seedCat")
        val prefCat = decay(root.optJSONObject("pweights"), root, now)
        val prefGen = decay(root.optJSONObject("pgweights"), root, now)
        val prefAct = decay(root.optJSONObject("paweights"), root, now)

        dampGenres(genreW, genres, DISLIKE_DAMPEN)
        dampActors(actorW, cast, DISLIKE_DAMPEN)

        val out = JSONObject().apply {
            put("weights", JSONObject(weights as Map<*, *>))
            put("gweights", JSONObject(genreW as Map<*, *>))
            put("aweights", JSONObject(actorW as Map<*, *>))
            put("cfav", JSONArray(bound(counted)))
            put("cwatch", JSONArray(bound(countedWatch)))
            put("wts", root.optJSONObject("wts") ?: JSONObject())
            put("sig", root.optString("sig"))
            put("seedId", seedId)
            put("seedTitle", seedTitle)
            put("seedCat", seedCat)
            put("pweights", JSONObject(prefCat as Map<*, *>))
            put("pgweights", JSONObject(prefGen as Map<*, *>))
            put("paweights", JSONObject(prefAct as Map<*, *>))
            put("updated", now)
            put("ver", TASTE_VERSION)
        }
        prefs.edit().putString(keyFor(profileId, mode), out.toString()).apply()
        return Taste(weights, genreW, actorW, seedId, seedTitle, seedCat,
            prefCat, prefGen, prefAct)
    }

    /**
     * Every name in the first three non-blank ones gets the full weight, not a share of it.
     */
    private fun addActors(into: MutableMap<String, Double>, cast: List<String>, weight: Double) {
        // Top-billed only: the first ACTOR_BILLING non-blank names.
        cast.filter { it.isNotBlank() }.take(ACTOR_BILLING).forEach { a ->
            into[a] = (into[a] ?: 0.0) + weight
        }
    }

    private fun dampActors(into: MutableMap<String, Double>, cast: List<String>, d: Double) {
        cast.filter { it.isNotBlank() }.take(ACTOR_BILLING).forEach { a ->
            into[a] = ((into[a] ?: 0.0) - d).coerceAtLeast(0.0)
        }
    }

    private fun dampGenres(into: MutableMap<String, Double>, genres: List<String>, amount: Double) {
        val g = genres.filter { it.isNotBlank() }
        if (g.isEmpty()) return
        // Unlike addGenres, blanks are removed before splitting. Example: 0.5 over two genres
        // takes 0.25 from each, and no entry goes below 0.
        val each = amount / g.size
        g.forEach { into[it] = ((into[it] ?: 0.0) - each).coerceAtLeast(0.0) }
    }

    /**
     * Explicit preference lean. The winner adds [weight] (floored at 0) to the preference
     * maps; the optional loser is dampened by LOSER_DAMPEN × that weight in its category,
     * genres and cast (never below 0). Decays like every other map.
     */
    fun ingestPreference(
        profileId: String,
        mode: String,
        winner: FavSig,
        loser: FavSig?,
        weight: Double,
    ): Taste {
        val now = System.currentTimeMillis()
        val root = parse(profileId, mode)?.takeIf { it.optInt("ver", 0) == TASTE_VERSION }
            ?: JSONObject()
        // Raw engagement maps are carried through decayed but untouched. Only the preference maps
        // learn from this call.
        val weights = decay(root.optJSONObject("weights"), root, now)
        val genreW = decay(root.optJSONObject("gweights"), root, now)
        val actorW = decay(root.optJSONObject("aweights"), root, now)
        val counted = root.optJSONArray("cfav").toLinkedSet()
        val countedWatch = root.optJSONArray("cwatch").toLinkedSet()
        val seedId = root.optString("seedId")
        val seedTitle = root.optString("seedTitle")
        val seedCat = root.optString("seedCat")
        val prefCat = decay(root.optJSONObject("pweights"), root, now).toMutableMap()
        val prefGen = decay(root.optJSONObject("pgweights"), root, now).toMutableMap()
        val prefAct = decay(root.optJSONObject("paweights"), root, now).toMutableMap()

        // A negative weight becomes 0, which also makes the loser damp 0.
        val w = weight.coerceAtLeast(0.0)
        // Winner boosts.
        if (winner.categoryId.isNotBlank())
            prefCat[winner.categoryId] = (prefCat[winner.categoryId] ?: 0.0) + w
        addGenres(prefGen, winner.genres, w)
        addActors(prefAct, winner.cast, w)
        // Loser gently dampens.
        if (loser != null) {
            // Example: weight 2.0 takes 0.8 from the loser's category, 0.8 split across its
            // non-blank genres, and 0.8 from each of its top three actors. If the winner and loser
            // share a category, the boost is applied first and the damp second, giving a net +1.2.
            val d = w * LOSER_DAMPEN
            if (loser.categoryId.isNotBlank())
                prefCat[loser.categoryId] = ((prefCat[loser.categoryId] ?: 0.0) - d).coerceAtLeast(0.0)
            dampGenres(prefGen, loser.genres, d)
            dampActors(prefAct, loser.cast, d)
        }

        val out = JSONObject().apply {
            put("weights", JSONObject(weights as Map<*, *>))
            put("gweights", JSONObject(genreW as Map<*, *>))
            put("aweights", JSONObject(actorW as Map<*, *>))
            put("cfav", JSONArray(bound(counted)))
            put("cwatch", JSONArray(bound(countedWatch)))
            put("wts", root.optJSONObject("wts") ?: JSONObject())
            put("sig", root.optString("sig"))
            put("seedId", seedId)
            put("seedTitle", seedTitle)
            put("seedCat", seedCat)
            put("pweights", JSONObject(prefCat as Map<*, *>))
            put("pgweights", JSONObject(prefGen as Map<*, *>))
            put("paweights", JSONObject(prefAct as Map<*, *>))
            put("updated", now)
            put("ver", TASTE_VERSION)
        }
        prefs.edit().putString(keyFor(profileId, mode), out.toString()).apply()
        return Taste(weights, genreW, actorW, seedId, seedTitle, seedCat,
            prefCat, prefGen, prefAct)
    }

    // --- internals ---------------------------------------------------------

    private fun addGenres(into: MutableMap<String, Double>, genres: List<String>, weight: Double) {
        // The split is over the full list size with blank names included, so a blank entry absorbs
        // a share. Example: ["Drama", ""] at 3.0 gives Drama +1.5, while three named genres get
        // +1.0 each.
        if (genres.isEmpty()) return
        val each = weight / genres.size
        for (g in genres) if (g.isNotBlank()) into[g] = (into[g] ?: 0.0) + each
    }

    /**
     * Corrupt JSON is treated as nothing stored, and the next write replaces it.
     */
    private fun parse(profileId: String, mode: String): JSONObject? =
        prefs.getString(keyFor(profileId, mode), null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * Stored maps are always written already decayed, together with "updated" = now, so each read
     * decays only the idle time since the last write. Any new writer must keep the two together or
     * weights decay twice. A missing "updated" gives factor 1, and a clock set backwards is
     * clamped to zero days. Example: 3.0 idle 30 days gives 1.5, and 60 days gives 0.75.
     */
    private fun decay(w: JSONObject?, root: JSONObject, now: Long): Map<String, Double> {
        if (w == null) return emptyMap()
        val last = root.optLong("updated", now)
        val deltaDays = ((now - last).coerceAtLeast(0)).toDouble() / 86_400_000.0
        val factor = Math.pow(0.5, deltaDays / HALF_LIFE_DAYS)
        val out = HashMap<String, Double>(w.length())
        w.keys().forEach { k ->
            val v = w.optDouble(k, 0.0) * factor
            // Entries that fall under PRUNE_BELOW are dropped here, which includes entries damped
            // to 0. Example: a partial watch of 1.5 left idle 100 days becomes 1.5 × 0.5^(100/30)
            // ≈ 0.149 and is gone.
            if (v >= PRUNE_BELOW) out[k] = v
        }
        return out
    }

    private fun JSONArray?.toLinkedSet(): LinkedHashSet<String> {
        val s = LinkedHashSet<String>()
        if (this == null) return s
        for (i in 0 until length()) {
            val v = optString(i)
            if (v.isNotBlank()) s.add(v)
        }
        return s
    }

    /** Keep only the most-recent [MAX_COUNTED] ids so the dedupe set stays bounded. */
    private fun bound(s: LinkedHashSet<String>): List<String> =
        if (s.size <= MAX_COUNTED) s.toList() else s.toList().takeLast(MAX_COUNTED)

    /**
     * A blank profile shares the "default" key. Each mode has its own model.
     */
    private fun keyFor(profileId: String, mode: String): String =
        (if (profileId.isBlank()) "default" else profileId) + "|" + mode

    companion object {
        private const val PREFS = "hudson_taste_v1"
        // Stored models with another version are discarded on the next write.
        private const val TASTE_VERSION = 3
        /**
         * Any decayed weight below this is dropped from the model on the next decay.
         */
        private const val PRUNE_BELOW = 0.15
        /**
         * Caps both cfav and cwatch, and with them the stored "wts" entries.
         */
        private const val MAX_COUNTED = 300
        private const val HALF_LIFE_DAYS = 30.0
        private const val FAV_WEIGHT = 3.0
        private const val WATCH_DONE_WEIGHT = 2.5
        private const val WATCH_PART_WEIGHT = 1.5
        // A genuine re-watch (a 2nd+ completion) can never exceed a full first watch's credit.
        private const val REWATCH_WEIGHT = 1.5

        // How many top-billed cast members a title contributes.
        private const val ACTOR_BILLING = 3
        // Credit for a positive trailer outcome.
        private const val TRAILER_WATCH_WEIGHT = 1.0
        // Multiplier on the trailer credit for a strong positive outcome.
        private const val WATCH_INTENT_MULT = 1.75
        // Dampen for a negative trailer outcome.
        private const val TRAILER_SKIP_DAMPEN = 0.5
        // Dampen applied by ingestDislike.
        private const val DISLIKE_DAMPEN = 1.0
        // Discount on the actor part of blendedScore.
        const val CAST_BLEND = 0.6
        // Signal count at which confidence() reaches 0.5.
        const val CONFIDENCE_K = 12.0
        // Share of the preference weight removed from the loser's category/genres/cast.
        private const val LOSER_DAMPEN = 0.4
        // How many times the preference lean counts against raw affinity in ranking.
        const val PREF_BLEND = 2.0

        private val EMPTY =
            Taste(emptyMap(), emptyMap(), emptyMap(), "", "", "", emptyMap(), emptyMap(), emptyMap())
    }
}
