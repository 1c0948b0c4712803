/*
 * Series detail screen that shows cached series info at once, refreshes it from the panel, and
 * then decorates the page from TMDB when a read token is set. The bound response lives in info and
 * the selected season in season. bindSeries rebuilds the season chips while keeping that
 * selection, showSeason rebuilds the episode rows, and Play, Binge and the episode keys all get
 * URLs through episodeUrl. computeMergedSeasons fills gaps from other providers and records
 * borrowed episodes in siblingEpisodes, which the row badges and URL building both read. Extras
 * playback and Back handling share the inExtras flag.
 */
package com.obrivio.tv.ui.premium

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.google.gson.Gson
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.data.SeriesEpisodeDetail
import com.obrivio.tv.data.SeriesSeason
import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodUrlResolver
import com.obrivio.tv.databinding.ActivityPremiumSeriesDetailsBinding
import com.obrivio.tv.databinding.ItemPremiumEpisodeBinding
import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.NavigationRouter
import com.obrivio.tv.ui.PlayerActivity
import com.obrivio.tv.ui.SeriesInfoMemoryCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Premium series details: the show's art and facts, its seasons merged across every provider
 * that carries it (a season or episode missing at the source is taken from a sibling provider),
 * episodes per season, Play and Binge from an episode, the airing badge and binge-hours line,
 * titles like it in this catalog, extras (trailers) and Open on another TV. The series info shows
 * at once from memory or disk and is refreshed from the panel.
 */
class PremiumSeriesDetailsActivity : AppCompatActivity() {

    /** An episode and the ones after it, with their playable URLs, for back-to-back play. */
    data class SeriesBinge(val episodes: List<SeriesEpisodeDetail>, val urls: List<String>)

    private lateinit var binding: ActivityPremiumSeriesDetailsBinding

    /**
     * Set in onCreate from the psd_* extras; missing extras become empty strings, never null.
     */
    lateinit var seriesId: String
    lateinit var seriesName: String
    var seriesCover = ""
    var categoryId = ""
    /**
     * Provider the series came from. When it is blank, computeMergedSeasons takes its own provider
     * from the id and premiumCreds falls back to the primary.
     */
    private var sourceProvider = ""
    var hdPreferred = false
    /**
     * Id at the provider: the text after "::", or the whole id when it has none.
     */
    val providerSeriesId: String get() = seriesId.substringAfter("::")
    /**
     * A getter, so the store choice is made again on every read.
     */
    val vodStorePid: String get() = premiumStorePid(this, "series")
    /**
     * Created on first access; onDestroy stops it.
     */
    val trailer by lazy { PremiumTrailerPlayer(this) }
    val trailerHost get() = binding.premSdTrailer
    /**
     * True from the moment an extra is picked until Back stops it; while it is set,
     * dispatchKeyEvent consumes Back.
     */
    var inExtras = false
    var extraPlaying = false

    /**
     * The response currently bound; null until cached or fresh info has been shown.
     */
    private var info: XtreamClient.SeriesInfoResponse? = null
    /**
     * The selected season. Play and Binge start from its first episode as stored, and showSeason
     * compares against it to drop stale TMDB results.
     */
    private var season: SeriesSeason? = null
    /** Episodes taken from a sibling provider: episode id → that provider's id. */
    private val siblingEpisodes = HashMap<String, String>()
    /**
     * TMDB id found by loadTmdb. It is empty until then, which keeps the episode fill and Extras
     * off.
     */
    private var tmdbId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPremiumSeriesDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        seriesId = intent.getStringExtra("psd_series_id").orEmpty()
        seriesName = intent.getStringExtra("psd_series_name").orEmpty()
        seriesCover = intent.getStringExtra("psd_series_cover").orEmpty()
        categoryId = intent.getStringExtra("psd_category_id").orEmpty()
        sourceProvider = intent.getStringExtra("psd_source_provider").orEmpty()
        hdPreferred = VodUrlResolver.looksFourK(seriesName)

        binding.premSdBrand.text = "SERIES"
        binding.premSdTitle.text = premiumCleanTitle(seriesName)
        binding.premSdDetailsTitle.text = premiumCleanTitle(seriesName)
        binding.premSdResumeBar.visibility = View.GONE
        binding.premSdSimilarPanel.visibility = View.GONE
        if (seriesCover.isNotBlank()) binding.premSdBackdrop.load(seriesCover)
        binding.premSdActions.removeAllViews()
        // Play and Binge do nothing until a season is selected; they start from that season's
        // first stored episode, which is not necessarily the lowest-numbered.
        addAction("▶  Play") { season?.episodes?.firstOrNull()?.let { play(it, false) } }.requestFocus()
        addAction("⏭  Binge") { season?.episodes?.firstOrNull()?.let { play(it, true) } }
        addAction("🎞  Extras") { openExtras() }
        addAction("⇪  Open on TV") { openOnTv() }
        // Without an id nothing loads, though the action buttons still exist.
        if (seriesId.isBlank()) { binding.premSdStatus.text = "This series can't be opened."; return }
        load()
    }

    private fun addAction(label: String, onClick: () -> Unit): TextView {
        // Density converts dp sizes into pixels; -2 layout params mean WRAP_CONTENT.
        val d = resources.displayMetrics.density
        val b = TextView(this).apply {
            text = label; textSize = 15f; setTextColor(PremiumPalette.ink); isFocusable = true
            setPadding((18 * d).toInt(), (10 * d).toInt(), (18 * d).toInt(), (10 * d).toInt())
            setBackgroundResource(R.drawable.prem_cat_selector)
            setOnClickListener { onClick() }
        }
        binding.premSdActions.addView(b, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = (12 * d).toInt() })
        return b
    }

    /**
     * The memory cache is tried first, then disk; whichever hits is bound at once, before any
     * network call.
     */
    private fun load() = lifecycleScope.launch {
        (SeriesInfoMemoryCache.get(seriesId) ?: loadSeriesDisk())?.let { bindSeries(it) }
        // The loading note appears only when neither cache had the series.
        if (info == null) binding.premSdStatus.text = "Loading episodes…"
        val fresh = loadFreshSeriesInfo()
        if (fresh != null) {
            // Cache write failures are ignored; the fresh data is bound regardless.
            runCatching { SeriesInfoMemoryCache.put(seriesId, fresh) }
            withContext(Dispatchers.IO) { runCatching { writeSeriesInfoDisk(seriesId, fresh) } }
            bindSeries(fresh)
            // Merging with sibling providers runs after the panel's own seasons are already on
            // screen.
            mergeSiblingSeasons(fresh)
        } else if (info == null) {
            binding.premSdStatus.text = "Couldn't load episodes. OK to retry."
            // Retry is offered only when nothing at all could be shown.
            binding.premSdStatus.setOnClickListener {
                lifecycleScope.launch { withContext(Dispatchers.IO) { loadSeriesFresh() }?.let { bindSeries(it); mergeSiblingSeasons(it) } }
            }
        }
        // TMDB decoration runs whether or not the refresh worked.
        loadTmdb()
    }

    override fun onRestart() {
        super.onRestart()
        // Back from the player: the panel may have added episodes meanwhile.
        lifecycleScope.launch {
            // Returns early when revalidation finds nothing.
            val fresh = withContext(Dispatchers.IO) { autoRevalidateFresh() } ?: return@launch
            val merged = withContext(Dispatchers.IO) { autoRevalidateMerged(fresh) } ?: fresh
            // Rebinds only when the merged info has more episodes in total than the bound one. For
            // example, 22 against 20 rebinds, while an equal count leaves the list and the
            // selected season untouched.
            if (merged.seasons.sumOf { it.episodes.size } > (info?.seasons?.sumOf { it.episodes.size } ?: 0)) bindSeries(merged)
        }
    }

    private suspend fun loadTmdb() {
        // A blank or unreadable token ends the TMDB work here.
        val token = runCatching { AppPreferences.get(this).tmdbReadToken.trim() }.getOrDefault("")
        if (token.isBlank()) return
        // The panel's TMDB id is used unless it is blank or "0". Otherwise TMDB is searched by the
        // cleaned name, and a failure leaves the id empty.
        tmdbId = info?.details?.tmdbId?.takeIf { it.isNotBlank() && it != "0" }
            ?: withContext(Dispatchers.IO) { runCatching { TmdbClient(token).searchBestTv(premiumCleanTitle(seriesName), null)?.tmdbId }.getOrNull() }.orEmpty()
        if (tmdbId.isBlank()) return
        // Re-shows the current season now that an id exists, so its rows get TMDB synopses and
        // stills.
        season?.let { showSeason(it) }
        // Both parts of the airing pair are optional: a missing badge leaves the badge row empty,
        // and a missing line keeps the existing hint text.
        loadAiringInfo(tmdbId)?.let { (badge, binge) ->
            binding.premSdBadges.removeAllViews()
            badge?.let { (text, color) ->
                binding.premSdBadges.addView(TextView(this).apply { this.text = text; setTextColor(color ?: PremiumPalette.gold); setPadding(0, 0, 24, 0) })
            }
            binge?.let { binding.premSdMoreHint.text = it }
        }
        // Season 0 is left out of TMDB's count. The hint appears only when more seasons aired than
        // the catalog holds, e.g. "5 seasons aired · 3 in your catalog".
        val aired = loadAiredSeasons(token, tmdbId)?.filter { it.seasonNumber > 0 }
        val have = info?.seasons?.size ?: 0
        if (aired != null && aired.size > have) binding.premSdDownHint.text = "${aired.size} seasons aired · $have in your catalog"
        val color = if (seriesCover.isBlank()) 0 else loadAmbientColor(seriesCover)
        // Keeps the cover colour's RGB with alpha 0x55, about one third opaque; 0 means no colour
        // and leaves the background alone.
        if (color != 0) binding.premSdRoot.setBackgroundColor((color and 0x00FFFFFF) or 0x55000000)
        // Only the first extra backdrop replaces the current one.
        withContext(Dispatchers.IO) { loadBackdropsMore(token, tmdbId) }.firstOrNull()?.let { binding.premSdBackdrop.load(it) }
        val similar = withContext(Dispatchers.IO) { fetchSimilarCarried(token, tmdbId) }
        showSimilar(similar)
    }

    /** Shows the seasons (chips) and the first season with episodes (or the one selected). */
    fun bindSeries(resp: XtreamClient.SeriesInfoResponse) {
        // Stored first, so onRestart's episode count and loadTmdb see the new response.
        info = resp
        binding.premSdStatus.text = ""
        resp.details?.let { d ->
            d.plot?.takeIf { it.isNotBlank() }?.let { binding.premSdSyn.text = it; binding.premSdDetailsPlot.text = it }
            // Meta joins the year (else the release date's first four characters), genre and a
            // starred rating, skipping a blank or "0" rating.
            binding.premSdDetailsMeta.text = listOfNotNull(d.year ?: d.releaseDate?.take(4), d.genre,
                d.rating?.takeIf { it.isNotBlank() && it != "0" }?.let { "★ $it" }).filter { it.isNotBlank() }.joinToString("   ·   ")
            // Up to eight trimmed cast names replace the cast row.
            d.cast?.split(',')?.map { it.trim() }?.filter { it.isNotBlank() }?.take(8)?.let { names ->
                binding.premSdCast.removeAllViews()
                names.forEach { n -> binding.premSdCast.addView(TextView(this).apply { text = n; setTextColor(PremiumPalette.ink2); setPadding(0, 0, 24, 0) }) }
            }
            d.backdropUrl?.takeIf { it.isNotBlank() }?.let { binding.premSdBackdrop.load(it) }
        }
        // Seasons with no episodes get no chip and can't be selected.
        val seasons = resp.seasons.filter { it.episodes.isNotEmpty() }.sortedWith(SeriesSeasonComparator())
        binding.premSdSeasonRow.removeAllViews()
        val d = resources.displayMetrics.density
        seasons.forEach { s ->
            binding.premSdSeasonRow.addView(TextView(this).apply {
                text = s.name.ifBlank { "Season ${s.seasonNumber}" }
                setTextColor(PremiumPalette.ink); isFocusable = true
                setPadding((14 * d).toInt(), (8 * d).toInt(), (14 * d).toInt(), (8 * d).toInt())
                setBackgroundResource(R.drawable.prem_cat_selector)
                setOnClickListener { showSeason(s) }
            }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = (10 * d).toInt() })
        }
        // Keeps the previously selected season number if it survives the rebind, else the first
        // season. With no seasons the old episode list stays as it was.
        showSeason(seasons.firstOrNull { it.seasonNumber == season?.seasonNumber } ?: seasons.firstOrNull() ?: return)
    }

    private fun showSeason(s: SeriesSeason) {
        // Assigned before anything else, because the TMDB callback below checks identity against
        // it to know the result is still current.
        season = s
        binding.premSdEpisodes.removeAllViews()
        // Rows are added in this sorted order, so row i shows eps[i], which the TMDB fill relies
        // on.
        val eps = s.episodes.sortedWith(EpisodeNumberComparator())
        eps.forEach { ep ->
            val b = ItemPremiumEpisodeBinding.inflate(layoutInflater, binding.premSdEpisodes, false)
            // Episode numbers of 0 or less get no "E" prefix; for example, 3 and "Pilot" give "E3
            // Pilot".
            b.premEpTitle.text = "${ep.episodeNumber.takeIf { it > 0 }?.let { "E$it  " } ?: ""}${ep.title}"
            b.premEpSyn.text = ep.synopsis.orEmpty()
            b.premEpRuntime.text = ep.duration
            b.premEpProgress.visibility = View.GONE
            b.premEpWatched.visibility = View.GONE
            // The badge marks episodes borrowed from a sibling provider.
            b.premEpUnseen.visibility = if (ep.id in siblingEpisodes) View.VISIBLE else View.GONE
            ep.thumbnailUrl?.takeIf { it.isNotBlank() }?.let { b.premEpThumb.load(it) }
            b.root.isFocusable = true
            b.root.setOnClickListener { play(ep, false) }
            // MENU on a row starts binge from that episode; only the key-down is handled.
            b.root.setOnKeyListener { _, code, e -> if (code == KeyEvent.KEYCODE_MENU && e.action == KeyEvent.ACTION_DOWN) { play(ep, true); true } else false }
            binding.premSdEpisodes.addView(b.root)
        }
        // TMDB names and stills for episodes the panel left bare.
        val token = runCatching { AppPreferences.get(this).tmdbReadToken.trim() }.getOrDefault("")
        // Season 0 and an unknown TMDB id skip the fill.
        if (token.isNotBlank() && tmdbId.isNotBlank() && s.seasonNumber > 0) lifecycleScope.launch {
            val meta = withContext(Dispatchers.IO) { fetchSeasonMeta(token, tmdbId, s.seasonNumber) }
            // Dropped when another season, or a rebind's new season object, replaced this one
            // while TMDB was answering.
            if (season !== s) return@launch
            eps.forEachIndexed { i, ep ->
                val m = meta[ep.episodeNumber] ?: return@forEachIndexed
                val row = ItemPremiumEpisodeBinding.bind(binding.premSdEpisodes.getChildAt(i) ?: return@forEachIndexed)
                // TMDB text and stills only fill what the panel left blank.
                if (ep.synopsis.isNullOrBlank()) row.premEpSyn.text = m.overview
                if (ep.thumbnailUrl.isNullOrBlank()) m.stillUrl?.let { row.premEpThumb.load(it) }
            }
        }
    }

    private fun play(ep: SeriesEpisodeDetail, binge: Boolean) = lifecycleScope.launch {
        val url = withContext(Dispatchers.IO) { episodeUrl(ep) }
        // A blank URL stops before the player with a status line.
        if (url.isBlank()) { binding.premSdStatus.text = "This episode has no playable stream."; return@launch }
        // Binge builds a queue; the player is put in playlist mode only when the queue holds more
        // than one episode.
        val queue = if (binge) playEpisodeBinge(ep, url) else null
        startActivity(Intent(this@PremiumSeriesDetailsActivity, PlayerActivity::class.java)
            .putExtra("extra_stream_url", url)
            .putExtra("extra_playback_mode", "vod")
            .putExtra("vod_mode", "series")
            .putExtra("vod_id", ep.id)
            .putExtra("vod_name", ep.title)
            .putExtra("vod_cover", seriesCover)
            .putExtra("series_title", seriesName)
            .putExtra("series_id", providerSeriesId)
            .putExtra("episode_id", ep.id)
            .putExtra("season_number", season?.seasonNumber ?: ep.seasonNumber)
            .putExtra("episode_number", ep.episodeNumber)
            .putExtra("extra_playlist_mode", (queue?.episodes?.size ?: 0) > 1))
    }

    /** A sibling provider's episode plays from that provider; the rest through the resolver. */
    private suspend fun episodeUrl(ep: SeriesEpisodeDetail): String {
        // A borrowed episode is built directly on the sibling's panel as
        // host/series/user/pass/id.ext, with mp4 when no extension is set. A blank host gives an
        // empty URL, which play treats as unplayable.
        val pid = siblingEpisodes[ep.id]
        if (pid != null) {
            val (host, user, pass) = premiumCreds(this, pid)
            return if (host.isBlank()) "" else "${host.trimEnd('/')}/series/$user/$pass/${ep.id}.${ep.containerExtension ?: "mp4"}"
        }
        return resolveEpisodeUrl(season, ep)
    }

    /** [ep] and up to nine episodes after it in this season, with the URLs that resolve. */
    suspend fun buildSeriesBinge(ep: SeriesEpisodeDetail, firstUrl: String): SeriesBinge {
        // Sorted by number, everything up to and including ep is dropped, then at most nine are
        // kept. If ep isn't in the selected season, nothing follows it. Example: from E3 of
        // twelve, E4 to E12 are tried.
        val eps = season?.episodes?.sortedWith(EpisodeNumberComparator())?.dropWhile { it.id != ep.id }?.drop(1)?.take(9).orEmpty()
        val urls = withContext(Dispatchers.IO) { eps.map { episodeUrl(it) } }
        // Episodes whose URL is blank are skipped while the pairs stay aligned, so both lists
        // always have the same length. In the example, a blank E6 leaves nine entries including
        // E3.
        val ok = eps.zip(urls).filter { it.second.isNotBlank() }
        return SeriesBinge(listOf(ep) + ok.map { it.first }, listOf(firstUrl) + ok.map { it.second })
    }

    /**
     * [primary] with the seasons and episodes that other providers carrying the same title add
     * (the same title found in their stores; primary's episodes win).
     */
    fun computeMergedSeasons(primary: XtreamClient.SeriesInfoResponse): XtreamClient.SeriesInfoResponse {
        // Not a suspend function: it reads the local store and calls each sibling panel
        // synchronously, so it blocks its caller for every provider queried.
        val db = VodDatabase.get(this)
        val bySeason = LinkedHashMap<Int, MutableMap<Int, SeriesEpisodeDetail>>()
        val names = HashMap<Int, String>()
        // The primary's seasons seed both maps. Within a season the first episode for each number
        // wins, and the primary's season names take precedence.
        primary.seasons.forEach { s -> names[s.seasonNumber] = s.name; bySeason.getOrPut(s.seasonNumber) { LinkedHashMap() }.apply { s.episodes.forEach { putIfAbsent(it.episodeNumber, it) } } }
        // The own provider is sourceProvider, else the part of the id before "::", else
        // primary-xtream for ids without "::".
        val own = sourceProvider.ifBlank { seriesId.substringBefore("::", "primary-xtream") }
        // Only other enabled VOD providers with a base URL are asked, in repository order.
        for (p in ProviderRepository.get(this).list().filter { it.id != own && it.enabled && it.useForVod && it.baseUrl.isNotBlank() }) {
            // The first same-title entry in that provider's store is used; a lookup failure, no
            // match or a failed fetch skips the provider.
            val hit = runCatching { db.sameTitleVersions(p.id, "series", seriesName) }.getOrDefault(emptyList()).firstOrNull() ?: continue
            val other = XtreamClient(p.baseUrl, p.username, p.password).getSeriesInfoWithDetails(hit.id.substringAfter("::")).getOrNull() ?: continue
            other.seasons.forEach { s ->
                names.putIfAbsent(s.seasonNumber, s.name)
                val eps = bySeason.getOrPut(s.seasonNumber) { LinkedHashMap() }
                // An episode number already present is never replaced, so earlier providers win;
                // each borrowed episode is recorded with its provider. Example: primary S1 E1–E8
                // and a sibling with S1 E1–E10 give E1–E10, with E9 and E10 marked as borrowed.
                s.episodes.forEach { e -> if (!eps.containsKey(e.episodeNumber)) { eps[e.episodeNumber] = e; siblingEpisodes[e.id] = p.id } }
            }
        }
        // Seasons are sorted by number and episodes by number; the details stay the primary's.
        val seasons = bySeason.entries.sortedWith(SeasonKeyComparator())
            .map { (n, eps) -> SeriesSeason(names[n].orEmpty(), n, eps.values.sortedWith(EpisodeNumberComparator())) }
        return XtreamClient.SeriesInfoResponse(primary.details, seasons)
    }

    /**
     * One JSON file per id under the cache directory, with every character outside letters,
     * digits, _, . and - replaced by "_". For example, "prov::123" becomes prov__123.json. The
     * folder is created on each call.
     */
    private fun diskFile(id: String) = File(File(cacheDir, "premium_series").apply { mkdirs() }, id.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".json")

    /**
     * A missing file gives null; reading or parsing errors are not caught here.
     */
    fun readSeriesInfoDisk(id: String): XtreamClient.SeriesInfoResponse? =
        diskFile(id).takeIf { it.exists() }?.readText()?.let { Gson().fromJson(it, XtreamClient.SeriesInfoResponse::class.java) }

    /**
     * Overwrites any earlier file for the same id.
     */
    fun writeSeriesInfoDisk(id: String, resp: XtreamClient.SeriesInfoResponse) = diskFile(id).writeText(Gson().toJson(resp))

    fun resolveCreds(): Triple<String, String, String> = premiumCreds(this, sourceProvider)
    fun matchesTitle(name: String, title: String): Boolean = premiumTitlesMatch(name, title)

    /** "NEW EPISODES <date>" while a next episode is dated, else "RETURNING" or "ENDED"; null otherwise. */
    fun airingBadgeFor(info: TmdbClient.TvAiringInfo): Pair<String, Int?>? = when {
        // A dated next episode wins over any status; status names compare case-insensitively.
        !info.nextAirDate.isNullOrBlank() -> "NEXT EPISODE ${info.nextAirDate}" to PremiumPalette.live
        info.status.equals("Returning Series", true) -> "RETURNING" to PremiumPalette.gold
        info.status.equals("Ended", true) || info.status.equals("Canceled", true) -> "ENDED" to PremiumPalette.ink3
        else -> null
    }

    /** "N episodes · about H h to binge", from the episode count and runtime (42 min when unknown). */
    fun bingeHoursLine(info: TmdbClient.TvAiringInfo): String? {
        // Without an episode count there is no line.
        if (info.numberOfEpisodes <= 0) return null
        // Example: 10 episodes with unknown runtime make 420 minutes. Adding 30 before dividing by
        // 60 rounds to the nearest hour, giving "10 episodes · about 7 h to binge".
        val min = info.numberOfEpisodes * (if (info.episodeRunTimeMin > 0) info.episodeRunTimeMin else 42)
        return "${info.numberOfEpisodes} episodes · about ${(min + 30) / 60} h to binge"
    }

    private fun showSimilar(list: List<Pair<TmdbClient.SimilarItem, com.obrivio.tv.data.VodItem>>) {
        binding.premSdSimilar.removeAllViews()
        // The panel hides when no suggestion matched a catalog series.
        binding.premSdSimilarPanel.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        val d = resources.displayMetrics.density
        list.forEach { (s, v) ->
            val cell = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; isFocusable = true; setBackgroundResource(R.drawable.prem_cat_selector) }
            val img = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            s.posterUrl.ifBlank { v.coverUrl.orEmpty() }.takeIf { it.isNotBlank() }?.let { img.load(it) }
            cell.addView(img, LinearLayout.LayoutParams((110 * d).toInt(), (165 * d).toInt()))
            cell.addView(TextView(this).apply { text = s.title; setTextColor(PremiumPalette.ink2); maxLines = 1 })
            // Opens the matched catalog series in a new details screen.
            cell.setOnClickListener { NavigationRouter.openPremiumSeriesDetails(this, v.id, v.name, v.coverUrl.orEmpty(), v.categoryId, v.sourceProviderId) }
            binding.premSdSimilar.addView(cell, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = (12 * d).toInt() })
        }
    }

    private fun openExtras() = lifecycleScope.launch {
        // Extras need both a token and the TMDB id from loadTmdb; without either, a status line
        // replaces the dialog.
        val token = runCatching { AppPreferences.get(this@PremiumSeriesDetailsActivity).tmdbReadToken.trim() }.getOrDefault("")
        val vids = if (token.isBlank() || tmdbId.isBlank()) emptyList() else withContext(Dispatchers.IO) { fetchExtrasVids(token, tmdbId) }
        if (vids.isEmpty()) { binding.premSdStatus.text = "No extras for this series."; return@launch }
        AlertDialog.Builder(this@PremiumSeriesDetailsActivity)
            .setTitle("Extras")
            .setItems(vids.map { "${it.type}: ${it.name}" }.toTypedArray()) { _, i ->
                inExtras = true
                // inExtras is set before playback starts, so Back pressed during loading already
                // stops the trailer.
                lifecycleScope.launch { playExtraTrailer(vids[i]) }
            }
            .show()
    }

    private fun openOnTv() = lifecycleScope.launch {
        val devices = withContext(Dispatchers.IO) { fetchCastDevices() }
        if (devices.isEmpty()) { binding.premSdStatus.text = "No other TV is online."; return@launch }
        AlertDialog.Builder(this@PremiumSeriesDetailsActivity)
            .setTitle("Open on another TV")
            .setItems(devices.map { it.deviceName }.toTypedArray()) { _, i ->
                lifecycleScope.launch(Dispatchers.IO) {
                    // Failure to reach the device is caught, and the result is shown from the main
                    // thread.
                    val ok = runCatching { openSeriesOnDevice(devices[i]) }.isSuccess
                    withContext(Dispatchers.Main) { binding.premSdStatus.text = if (ok) "Opened on ${devices[i].deviceName}" else "Couldn't reach ${devices[i].deviceName}" }
                }
            }
            .show()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the Back key-down is consumed while extras are active; every other event goes the
        // normal way.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK && inExtras) {
            trailer.stop(); inExtras = false; extraPlaying = false
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // Stops the trailer before the activity is torn down.
        trailer.stop()
        super.onDestroy()
    }
}
