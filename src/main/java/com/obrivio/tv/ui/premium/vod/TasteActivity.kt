/*
 * Runs a taste calibration screen. It loads a pool of catalog cards, preference weights and a
 * watch-history genre signal on the IO dispatcher, then shows rounds of up to six cards where
 * clicking a card toggles it in a pick set. Each Next hands the picks to CommitCalibRoundTask,
 * increments round, reloads the weights and re-sorts the same pool, so each round depends on what
 * the earlier ones stored. After ROUNDS calibration rounds, one more pick round is sorted by
 * BuildSuggestRailCardComparator. Its Done runs FinishPickLoveTask, drops the shelf cache and
 * shows the archetype, the top genres and a mood lineup.
 */
package com.obrivio.tv.ui.premium.vod

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.TmdbEnrichmentCache
import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.ui.premium.PremiumPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Taste calibration (started from the Discover row's "Tune your taste" card of the Premium On
 * Demand panel). Three rounds of six titles from this profile's catalog: the picks of each round
 * are ingested as preferences and tally the taste factors, and the next round re-ranks the pool
 * by what was learned. A last round offers the suggestions to pick what to love; the result shows
 * the taste archetype and tonight's lineup for the current mood.
 *
 * Extra: [EXTRA_MODE] "movies" (default) or "series".
 */
class TasteActivity : AppCompatActivity() {

    /**
     * ROUNDS counts calibration rounds. Because round starts at 0, the screen shown once round
     * reaches ROUNDS is the extra final pick round. PER_ROUND is also the minimum pool size that
     * onCreate accepts.
     */
    companion object {
        const val EXTRA_MODE = "taste_mode"
        private const val ROUNDS = 3
        private const val PER_ROUND = 6
    }

    /** A title to pick: its catalog item and what the taste model learns from it. */
    data class TasteCard(
        val id: String,
        val title: String,
        val categoryId: String,
        val poster: String?,
        val genres: List<String>,
        val rating: Double,
    ) {
        /**
         * Builds the signature from the card's category, id and genres, with the fourth list left
         * empty.
         */
        fun toSig(): TasteStore.FavSig = TasteStore.FavSig(categoryId, id, genres, emptyList())
    }

    /** How this profile watches: plays per genre and how many were finished. */
    data class Behavior(val plays: Int, val completed: Int, val byGenre: Map<String, Int>)

    /** Genres seen in the watch history, counted, and the most watched. */
    data class SignalData(val genreCounts: Map<String, Int>, val top: List<String>)

    data class Mood(val key: String, val label: String, val genres: List<String>)

    val store by lazy { TasteStore(this) }
    /**
     * Falls back to an empty id when reading the active profile throws.
     */
    val profileId: String by lazy { runCatching { VodProgressStore(this).activeProfileId }.getOrDefault("") }
    /**
     * Only the exact extra "series" selects series; a missing or any other value gives "movies".
     */
    val mode: String by lazy { intent.getStringExtra(EXTRA_MODE)?.takeIf { it == "series" } ?: "movies" }
    /**
     * Per-factor totals. showResult adds each total divided by ROUNDS to the factor scores, so a
     * tally of 6.0 adds 2.0.
     */
    val calibFactorTally = HashMap<TasteDna.Factor, Double>()

    private lateinit var heading: TextView
    private lateinit var sub: TextView
    private lateinit var grid: LinearLayout
    private lateinit var next: TextView
    private var pool: List<TasteCard> = emptyList()
    private var signal = SignalData(emptyMap(), emptyList())
    /**
     * Number of rounds already committed: 0 on the first screen, ROUNDS on the final pick screen.
     */
    private var round = 0
    /**
     * Set while a Next is being handled, so repeated clicks cannot commit the same round twice. It
     * stays set after the final round, whose Close button replaces the listener.
     */
    private var busy = false
    /**
     * Ids offered in any earlier round. showRound uses them to push repeats behind unseen titles.
     */
    private val shown = HashSet<String>()
    /**
     * Insertion-ordered, so picks reach the tasks in the order they were made.
     */
    private val chosen = LinkedHashSet<TasteCard>()
    private var current: List<TasteCard> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(PremiumPalette.navy)
            setPadding((48 * d).toInt(), (32 * d).toInt(), (48 * d).toInt(), (24 * d).toInt())
        }
        heading = TextView(this).apply { textSize = 26f; setTextColor(PremiumPalette.ink) }
        sub = TextView(this).apply { textSize = 14f; setTextColor(PremiumPalette.ink2) }
        grid = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, (24 * d).toInt(), 0, (24 * d).toInt()) }
        next = TextView(this).apply {
            textSize = 16f
            setTextColor(PremiumPalette.gold)
            setPadding((20 * d).toInt(), (10 * d).toInt(), (20 * d).toInt(), (10 * d).toInt())
            setBackgroundResource(R.drawable.prem_cat_selector)
            isFocusable = true
            setOnClickListener { onNext() }
        }
        col.addView(heading); col.addView(sub); col.addView(grid); col.addView(next, LinearLayout.LayoutParams(-2, -2))
        setContentView(col)
        heading.text = "Tune your taste"
        sub.text = "Loading titles…"
        lifecycleScope.launch {
            // The pool is assigned before the signal is loaded, because buildSignalGenres matches
            // history only against the ids in pool.
            val prefWeights = withContext(Dispatchers.IO) { LoadPoolPrefsTask(this@TasteActivity).run() }
            // A failing load gives an empty pool and so the not-enough-titles screen. A failing
            // signal load keeps the empty default.
            pool = withContext(Dispatchers.IO) { runCatching { LoadPoolCardsTask(this@TasteActivity).run() }.getOrDefault(emptyList()) }
            signal = withContext(Dispatchers.IO) { runCatching { LoadPoolSignalTask(this@TasteActivity).run() }.getOrDefault(signal) }
            if (pool.size < PER_ROUND) {
                sub.text = "Not enough titles yet — open On Demand once the catalog has loaded."
                next.text = "Close"
                next.setOnClickListener { finish() }
                next.requestFocus()
                return@launch
            }
            // Each genre from either source scores its preference weight plus its history count.
            // For example, weights {drama: 1.5} and counts {drama: 2, comedy: 1} give drama 3.5
            // and comedy 1.0.
            showRound(pool.sortedWith(PickForSlotCardComparator((prefWeights.keys + signal.genreCounts.keys).associateWith { (prefWeights[it] ?: 0.0) + (signal.genreCounts[it] ?: 0) })))
        }
    }

    private fun showRound(ranked: List<TasteCard>) {
        // Picks are kept per round; onNext has already copied the previous selection.
        chosen.clear()
        // Half from the best match, half spread over the rest, so a round always offers variety.
        val fresh = ranked.sortedBy { it.id in shown }
        val best = fresh.take(PER_ROUND / 2)
        // Takes PER_ROUND - best.size evenly spaced cards from the remainder. With 37 left this
        // gives indices 0, 12 and 24; with one left it gives index 0 three times. Seen titles sit
        // at the end, so a small pool can bring them back here.
        val rest = fresh.drop(PER_ROUND / 2).let { r -> if (r.isEmpty()) r else List(PER_ROUND - best.size) { i -> r[(i * r.size) / (PER_ROUND - best.size)] } }
        // distinctBy collapses repeated picks from the spread, so a round can hold fewer than
        // PER_ROUND cards.
        current = (best + rest).distinctBy { it.id }.take(PER_ROUND)
        current.forEach { shown += it.id }
        // True only on the screen after all calibration rounds were committed.
        val last = round >= ROUNDS
        heading.text = if (last) "Pick what you'd love to watch" else "Round ${round + 1} of $ROUNDS: pick what you like"
        sub.text = if (last) "We'll favour titles like these." else "OK picks or unpicks a title."
        next.text = if (last) "Done" else "Next"
        grid.removeAllViews()
        val d = resources.displayMetrics.density
        current.forEach { c ->
            val cell = FrameLayout(this).apply {
                isFocusable = true
                setBackgroundResource(R.drawable.prem_cat_selector)
                setPadding((4 * d).toInt(), (4 * d).toInt(), (4 * d).toInt(), (4 * d).toInt())
            }
            val img = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(PremiumPalette.navy3) }
            c.poster?.takeIf { it.isNotBlank() }?.let { img.load(it) }
            val label = TextView(this).apply { text = c.title; setTextColor(PremiumPalette.ink); textSize = 12f; gravity = Gravity.BOTTOM; setPadding(8, 8, 8, 8) }
            val tick = TextView(this).apply { text = "✓"; textSize = 22f; setTextColor(PremiumPalette.gold); visibility = View.GONE; gravity = Gravity.END }
            cell.addView(img, FrameLayout.LayoutParams(-1, -1)); cell.addView(label, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)); cell.addView(tick, FrameLayout.LayoutParams(-1, -2))
            cell.setOnClickListener {
                // remove returns false when the card was not picked, so one click toggles it.
                // Matching uses data-class equality over all fields.
                if (!chosen.remove(c)) chosen += c
                tick.visibility = if (c in chosen) View.VISIBLE else View.GONE
            }
            grid.addView(cell, LinearLayout.LayoutParams(0, (210 * d).toInt(), 1f).apply { marginEnd = (10 * d).toInt() })
        }
        // Puts focus on the first card so key navigation starts in the grid.
        grid.getChildAt(0)?.requestFocus()
    }

    private fun onNext() {
        if (busy) return
        busy = true
        // The snapshot is taken before the coroutine starts, because showRound clears chosen.
        val picks = chosen.toList()
        lifecycleScope.launch {
            if (round < ROUNDS) {
                withContext(Dispatchers.IO) { CommitCalibRoundTask(picks, this@TasteActivity).run() }
                round++
                val weights = withContext(Dispatchers.IO) { LoadPoolPrefsTask(this@TasteActivity).run() }
                // After the last calibration commit, round equals ROUNDS, so the final round is
                // ranked by the suggestion comparator instead of the gem score.
                val ranked = if (round < ROUNDS) {
                    val top = weights.entries.sortedWith(BuildTasteCardDoubleEntryComparator()).map { it.key }
                    // Passes the first genre in comparator order as the top genre and the first
                    // three as the top set. With no weights the top genre is empty and earns no
                    // bonus.
                    pool.sortedWith(RescoreGemCardComparator(weights, this@TasteActivity, top.firstOrNull().orEmpty(), top.take(3).toSet()))
                } else pool.sortedWith(BuildSuggestRailCardComparator(weights))
                showRound(ranked)
                busy = false
            } else {
                withContext(Dispatchers.IO) { FinishPickLoveTask(picks, this@TasteActivity).run() }
                // A failure to drop the shelf cache is ignored, so the result still shows.
                runCatching { PremiumVodView.invalidateShelfCache() }
                showResult()
            }
        }
    }

    private suspend fun showResult() {
        val weights = withContext(Dispatchers.IO) { LoadPoolPrefsTask(this@TasteActivity).run() }
        val behavior = withContext(Dispatchers.IO) { runCatching { LoadPoolBehaviorTask(this@TasteActivity).run() }.getOrNull() }
        val factors = TasteDna.factorScores(weights).toMutableMap()
        calibFactorTally.forEach { (f, n) -> factors[f] = (factors[f] ?: 0.0) + n / ROUNDS }
        heading.text = "You're ${TasteDna.archetypeFromFactors(factors)}"
        // A stored mood that is unknown or marked surprise falls back to the first catalog mood.
        val moodCat = MoodCatalog.byKey(MoodStore.read(this, profileId))?.takeIf { !it.surprise } ?: MoodCatalog.ALL.first()
        val mood = Mood(moodCat.key, moodCat.label, moodCat.genres)
        // Is 0.0 when no weights exist, and moodLineupScore then adds no taste part.
        val maxW = weights.values.maxOrNull() ?: 0.0
        val top = weights.entries.sortedWith(BuildTasteCardDoubleEntryComparator()).take(3).map { it.key }.toSet()
        // Joins the titles of the first three cards in MoodLineupCardComparator order.
        val lineup = pool.sortedWith(MoodLineupCardComparator(weights, maxW, mood, top)).take(3).joinToString(", ") { it.title }
        sub.text = buildString {
            append("Top genres: ").append(top.joinToString(", ").ifBlank { "—" })
            // The finished count appears only when the history holds at least one play.
            behavior?.takeIf { it.plays > 0 }?.let { append("\n${it.completed} of ${it.plays} titles finished") }
            if (lineup.isNotBlank()) append("\n${mood.label} tonight: $lineup")
        }
        grid.removeAllViews()
        next.text = "Close"
        next.setOnClickListener { finish() }
        next.requestFocus()
    }

    // ── what the task files call ────────────────────────────────────────────────

    /**
     * The catalog's titles with genres, one per title: the local VOD store, filled only with "VOD SQL
     * Engine (dev)" on; off, the catalog On Demand shows, its genres from the TMDB cache as the store's rows get them.
     */
    suspend fun buildPool(): List<TasteCard> {
        val out = ArrayList<TasteCard>()
        // In database mode, cards come from VodDatabase. Otherwise they come from the preload
        // cache, whose items take their genres from the TMDB cache by normalised name; a cache
        // miss leaves the genres empty.
        val items = if (AppPreferences.get(this).vodDbMode) {
            val db = VodDatabase.get(this)
            // Uses "primary-xtream" when it has data for this mode, or when "__merged__" has none
            // either. Only a database with merged data alone reads "__merged__".
            val pid = if (db.updatedAt("primary-xtream", mode) > 0L || db.updatedAt("__merged__", mode) <= 0L) "primary-xtream" else "__merged__"
            db.topPerCategory(pid, mode, 40)
        } else PremiumVodPreloadCache.getOrLoad(this, MergedVodCatalog.Mode.valueOf(mode.uppercase())).items.map { v ->
            v.copy(genres = (if (mode == "series") TmdbEnrichmentCache.tvByKey(MergedVodCatalog.normalizeSeriesKey(v.name))
                else TmdbEnrichmentCache.movieByKey(MergedVodCatalog.normalizeMovieKey(v.name)))?.genres.orEmpty())
        }
        items.forEach { v ->
            if (v.genres.isEmpty() || v.comingSoon) return@forEach
            // The rating is the first number in the subtitle, with at most one decimal, if it is
            // at most 10. "7.4/10" gives 7.4, but "2019 · 7.4" matches 2019 first and gives 0.0.
            val rating = Regex("""(\d+(?:\.\d)?)""").find(v.subtitle.orEmpty())?.value?.toDoubleOrNull()?.takeIf { it <= 10.0 } ?: 0.0
            out += TasteCard(v.id, v.name, v.categoryId, v.coverUrl, v.genres, rating)
        }
        // Keeps the first card of each title compared without case, then at most 400 cards.
        return out.distinctBy { it.title.lowercase() }.take(400)
    }

    fun buildSignalGenres(): SignalData {
        // Counts the lowercased genres of up to 100 recent entries found in pool. It uses the
        // series id in series mode and the movie id otherwise, and entries outside the pool add
        // nothing. Two recent dramas give {drama: 2}.
        val counts = HashMap<String, Int>()
        val byId = pool.associateBy { it.id }
        VodProgressStore(this).listRecent(profileId, 100).forEach { p ->
            byId[(if (mode == "series") p.seriesId else p.movieId).orEmpty()]?.genres?.forEach { g -> counts[g.lowercase()] = (counts[g.lowercase()] ?: 0) + 1 }
        }
        // top holds the first three genres in BuildSignalGenresIntEntryComparator order.
        return SignalData(counts, counts.entries.sortedWith(BuildSignalGenresIntEntryComparator()).take(3).map { it.key })
    }

    fun buildBehavior(): Behavior {
        val recent = VodProgressStore(this).listRecent(profileId, 100)
        val byGenre = HashMap<String, Int>()
        val byId = pool.associateBy { it.id }
        // Looks up the movie id first and the series id only when that is null, in either mode.
        // Genre case is kept as stored, unlike buildSignalGenres.
        recent.forEach { p -> byId[(p.movieId ?: p.seriesId).orEmpty()]?.genres?.forEach { g -> byGenre[g] = (byGenre[g] ?: 0) + 1 } }
        // Copies into a LinkedHashMap so the comparator's order survives in byGenre.
        val ordered = LinkedHashMap<String, Int>().apply { byGenre.entries.sortedWith(BuildBehaviorIntEntryComparator()).forEach { put(it.key, it.value) } }
        // plays counts every recent entry, including ones not in pool.
        return Behavior(recent.size, recent.count { it.completed }, ordered)
    }

    /** A hidden gem: good match on the learned genres, a bonus for the top genre, rating as a tiebreak. */
    fun rescoreGemScore(weights: Map<String, Double>, top1: String, topSet: Set<String>, c: TasteCard): Double {
        // Genres are lowercased so top1 and topSet match regardless of case. Example: genre match
        // m, genres [Drama, Crime], top1 "drama", topSet {drama, thriller} and rating 8.0 give m +
        // 0.5 + 0.2 + 0.16.
        val g = c.genres.map { it.lowercase() }
        return TasteDna.genreMatch(c.genres, weights) +
            (if (top1.isNotBlank() && top1.lowercase() in g) 0.5 else 0.0) +
            0.2 * g.count { it in topSet.map(String::lowercase) } + (c.rating / 10.0) * 0.2
    }
}

/** A card's place in the mood lineup: mood genres first, then the (normalised) taste match. */
internal fun moodLineupScore(
    weights: Map<String, Double>,
    maxW: Double,
    mood: TasteActivity.Mood,
    topSet: Set<String>,
    c: TasteActivity.TasteCard,
): Double {
    val g = c.genres.map { it.lowercase() }
    // Counts card genres that contain any mood genre as a substring. Card genres are lowercased,
    // but mood genres are used as given.
    val moodHit = g.count { x -> mood.genres.any { x.contains(it) } }.toDouble()
    val taste = if (maxW > 0) TasteDna.genreMatch(c.genres, weights) / maxW else 0.0
    // Example: mood genres [comedy], card [Comedy, Romance], match 2.0 with maxW 4.0, topSet
    // {comedy} and rating 7.0 give 1 + 0.5 + 0.1 + 0.07 = 1.67.
    return moodHit + taste + 0.1 * g.count { it in topSet } + (c.rating / 10.0) * 0.1
}
