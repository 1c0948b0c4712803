/*
 * Shows a series by loading its info from the panel's get_series_info API with the stored base URL
 * and credentials. It fills in the plot, meta line, cast, seasons and the selected season's
 * episodes. When a TMDB token is set, it then adds cast, artwork, episode data and airing info.
 * bindIntent runs on create and on every new intent, and it cancels the previous load.
 * selectedSeasonIndex links the season row, the episode list, episode clicks and the TMDB episode
 * enrichment. tmdbIdForSeries is reused by every TMDB step after it is first found. The trailer
 * player is created on first use, paused in onStop, resumed in onStart and released in onDestroy.
 */
package com.obrivio.tv.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.admin.NavigationCommandBus
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.SeriesEpisodeDetail
import com.obrivio.tv.data.SeriesSeason
import com.obrivio.tv.databinding.ActivitySeriesDetailsBinding
import com.obrivio.tv.network.TmdbClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A series' details (extras "extra_series_id", "extra_series_name", "extra_series_cover",
 * "extra_category_id", "extra_source_provider", "extra_auto_resume"): plot and cast from the
 * panel's series info, its seasons and the selected season's episodes, each playable.
 */
class SeriesDetailsActivity : AppCompatActivity() {

    lateinit var binding: ActivitySeriesDetailsBinding
    lateinit var prefs: AppPreferences
    /**
     * The id may carry a prefix before "::". Only the part after it is sent to the panel and
     * passed to the player as series_id.
     */
    var seriesId: String = ""
    var seriesName: String = ""
    var seriesCover: String = ""
    var categoryId: String = ""
    var sourceProviderId: String = ""
    var autoResume: Boolean = false
    var seasons: List<SeriesSeason> = emptyList()
    /**
     * This indexes seasons. It is set by selectSeason and read by episode clicks and the TMDB
     * episode enrichment.
     */
    var selectedSeasonIndex: Int = 0
    /** The series' TMDB id once found (from a lookup by name, the logo or the trailer). */
    var tmdbIdForSeries: String = ""
    /** Set for a 4K listing: episodes play from an HD listing of the same title when there is one. */
    var hdPreferred: Boolean = false
    /** TMDB episode data per season number, as fetched this visit. */
    val seasonEpisodeTmdbCache = HashMap<Int, Map<Int, TmdbClient.TvEpisodeMeta>>()
    internal val seriesNewStore by lazy { SeriesNewStore(this) }
    private val seasonAdapter = RowAdapter { pos -> selectSeason(pos) }
    /**
     * A position past the end of the selected season's episodes, or -1, does nothing.
     */
    private val episodeAdapter = RowAdapter { pos -> seasons.getOrNull(selectedSeasonIndex)?.episodes?.getOrNull(pos)?.let { playEpisode(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySeriesDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPreferences.get(this)
        binding.seasonsList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.seasonsList.adapter = seasonAdapter
        binding.episodesList.layoutManager = LinearLayoutManager(this)
        binding.episodesList.adapter = episodeAdapter
        binding.btnBack.setOnClickListener { finish() }
        binding.btnTrailer.setOnClickListener { startInlineTrailer() }
        binding.btnFavorite.setOnClickListener { prefs.toggleSeriesFavorite(seriesId); renderListButtons() }
        binding.btnWatchLater.setOnClickListener { prefs.toggleSeriesWatchLater(seriesId); renderListButtons() }
        binding.btnFollow.setOnClickListener { prefs.toggleSeriesFollow(seriesId); renderListButtons() }
        // The first load starts here, before the collection of admin navigation commands starts.
        bindIntent(intent)
        // The admin side's navigation commands reach this screen while it is open.
        lifecycleScope.launch { NavigationCommandBus.flow.collect(AdminNavCollector(this@SeriesDetailsActivity)) }
    }

    /** An admin "NAVIGATE" command opens the named screen; other commands are for the home screens. */
    fun handleAdminNavCommand(cmd: NavigationCommandBus.NavCommand) {
        // Command types other than NAVIGATE are ignored, and so is a NAVIGATE without a
        // destination.
        if (cmd.type != "NAVIGATE") return
        val dest = cmd.params["destination"] ?: return
        NavigationRouter.routeByName(this, dest)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, a later read of intent would still return the first launch's extras.
        setIntent(intent)
        bindIntent(intent)
    }

    private var loadJob: Job? = null

    private fun bindIntent(i: Intent) {
        seriesId = i.getStringExtra("extra_series_id").orEmpty()
        seriesName = i.getStringExtra("extra_series_name").orEmpty()
        seriesCover = i.getStringExtra("extra_series_cover").orEmpty()
        categoryId = i.getStringExtra("extra_category_id").orEmpty()
        sourceProviderId = i.getStringExtra("extra_source_provider").orEmpty()
        autoResume = i.getBooleanExtra("extra_auto_resume", false)
        binding.title.text = seriesName
        renderListButtons()
        if (seriesCover.isNotBlank()) {
            VodPosterLoader.load(seriesCover) { bmp -> if (bmp != null) binding.poster.setImageBitmap(bmp) }
        }
        // The earlier load is cancelled so it cannot finish later and fill the screen with the
        // previous series.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch { loadSeries() }
    }

    /** Favourite, watch-later and follow buttons as the series' state in those lists. */
    private fun renderListButtons() {
        binding.btnFavorite.text = if (prefs.isSeriesFavorite(seriesId)) "★ Favorite" else "☆ Favorite"
        binding.btnWatchLater.text = if (prefs.isSeriesWatchLater(seriesId)) "✓ Watch later" else "+ Watch later"
        binding.btnFollow.text = if (prefs.isSeriesFollowed(seriesId)) "✓ Following" else "+ Follow"
    }

    private suspend fun loadSeries() {
        // A blank id starts no load, so the lists keep what they already show.
        if (seriesId.isBlank()) return
        binding.loadingState.visibility = View.VISIBLE
        binding.errorState.visibility = View.GONE
        // Network and JSON errors become a failed Result on the main thread instead of being
        // thrown.
        val result = withContext(Dispatchers.IO) { runCatching { fetchSeriesInfo() } }
        binding.loadingState.visibility = View.GONE
        result.onSuccess { root ->
            val info = root.optJSONObject("info") ?: JSONObject()
            fun field(key: String) = info.optString(key).trim()
            // The panel's name is used only when the intent gave no name.
            if (seriesName.isBlank()) { seriesName = field("name"); binding.title.text = seriesName }
            binding.showPlot.text = field("plot")
            // releaseDate "2019-04-01", genre "Drama" and an empty rating give "2019 · Drama".
            binding.showMetaLine.text = listOf(field("releaseDate").take(4), field("genre"), field("rating"))
                .filter { it.isNotBlank() }.joinToString(" · ")
            binding.showCast.text = field("cast")
            binding.showCastContainer.visibility = if (field("cast").isBlank()) View.GONE else View.VISIBLE
            // Without an "episodes" object there are no seasons, and selectSeason(0) below shows
            // the empty-episodes message.
            seasons = parseSeasons(root.optJSONObject("episodes") ?: JSONObject())
            binding.statsLine.text = "${seasons.size} seasons · ${seasons.sumOf { it.episodes.size }} episodes"
            seasonAdapter.rows = seasons.map { s -> s.name }
            selectSeason(0)
            // This is awaited before the auto-resume play below, and that play reads hdPreferred.
            withContext(Dispatchers.IO) { maybePrepareHdSubstitution(seriesName) }
            // This returns immediately because its TMDB work runs in its own coroutine.
            loadTmdbExtras(field("releaseDate").take(4))
            val firstEpisode = seasons.firstOrNull()?.episodes?.firstOrNull()
            // Auto-resume plays the first episode of the first season after sorting, not an
            // episode chosen from saved progress.
            if (autoResume && firstEpisode != null) playEpisode(firstEpisode)
        }.onFailure { e ->
            binding.errorState.visibility = View.VISIBLE
            binding.errorMessage.text = e.message ?: "Could not load this series."
        }
    }

    /** The panel's get_series_info answer (info and episodes by season). */
    private fun fetchSeriesInfo(): JSONObject {
        // The username and password are URL-encoded. The series id after "::" is added as it is.
        val url = "${prefs.baseUrl.trimEnd('/')}/player_api.php?username=${URLEncoder.encode(prefs.username, "UTF-8")}&password=${URLEncoder.encode(prefs.password, "UTF-8")}" +
            "&action=get_series_info&series_id=${seriesId.substringAfter("::")}"
        val conn = URL(url).openConnection() as HttpURLConnection
        // disconnect runs even when the read or the JSON parsing throws.
        return try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Keys are sorted as numbers, so "10", "2", "x" become 2, 10, x. A non-numeric key comes last
     * and gets season number -1.
     */
    private fun parseSeasons(episodes: JSONObject): List<SeriesSeason> =
        episodes.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }.map { key ->
            val arr = episodes.optJSONArray(key) ?: JSONArray()
            val number = key.toIntOrNull() ?: -1
            SeriesSeason(
                name = "Season $key",
                seasonNumber = number,
                episodes = (0 until arr.length()).map { arr.getJSONObject(it) }.map { e ->
                    SeriesEpisodeDetail(
                        id = e.optString("id"),
                        title = e.optString("title"),
                        seasonNumber = number,
                        episodeNumber = e.optInt("episode_num", -1),
                        containerExtension = e.optString("container_extension").ifBlank { null },
                        synopsis = e.optJSONObject("info")?.optString("plot")?.ifBlank { null },
                    )
                },
            )
        }

    /**
     * An index outside seasons shows an empty header and the empty-episodes message.
     */
    fun selectSeason(index: Int) {
        selectedSeasonIndex = index
        val season = seasons.getOrNull(index)
        binding.seasonHeader.text = season?.name.orEmpty()
        val episodes = season?.episodes.orEmpty()
        binding.episodesEmpty.visibility = if (episodes.isEmpty()) View.VISIBLE else View.GONE
        episodeAdapter.rows = episodes.map { ep ->
            val number = if (ep.episodeNumber >= 0) "${ep.episodeNumber}. " else ""
            number + ep.title
        }
    }

    /** The panel's address of an episode, as the player takes it. */
    fun episodeUrl(ep: SeriesEpisodeDetail): String =
        "${prefs.baseUrl.trimEnd('/')}/series/${prefs.username}/${prefs.password}/${ep.id}.${ep.containerExtension ?: "mp4"}"

    private fun playEpisode(ep: SeriesEpisodeDetail) {
        val launch =
            // By name while PlayerActivity is on the not-built list.
            Intent().setClassName(this, "com.obrivio.tv.ui.PlayerActivity").apply {
                putExtra("extra_stream_url", episodeUrl(ep))
                putExtra("extra_playback_mode", "vod")
                putExtra("vod_mode", "series")
                putExtra("vod_id", ep.id)
                putExtra("vod_name", ep.title)
                putExtra("vod_cover", seriesCover)
                putExtra("series_title", seriesName)
                putExtra("series_id", seriesId.substringAfter("::"))
                putExtra("episode_id", ep.id)
            }
        // Without the HD preference the player starts at once. Otherwise applyHdPreference gets
        // the intent, a callback that starts it, and the episode's season and episode numbers.
        if (!hdPreferred) { startActivity(launch); return }
        lifecycleScope.launch { applyHdPreference(launch, { startActivity(launch) }, ep.seasonNumber, ep.episodeNumber) }
    }

    /** TMDB cast, artwork, episode stills and the new-episode probe, when a TMDB token is set. */
    private fun loadTmdbExtras(year: String) {
        // With no token or no series name, no TMDB or TVDB step runs.
        val token = prefs.tmdbReadToken.trim()
        if (token.isBlank() || seriesName.isBlank()) return
        lifecycleScope.launch {
            // The cast step runs first, before the backdrop, logo and airing steps that read
            // tmdbIdForSeries.
            maybeApplyTmdbCast(seriesName, year, token, tmdbIdForSeries)
            val backdrop = TmdbBackdropResolver(token, tmdbIdForSeries, this@SeriesDetailsActivity).resolve()
            val logo = withContext(Dispatchers.IO) { resolveTmdbLogoUrl(token, tmdbIdForSeries) }
            if (!backdrop.isNullOrBlank()) loadBackdropPersistent(backdrop, 0.22f)
            if (!logo.isNullOrBlank()) VodPosterLoader.load(logo) { bmp -> if (bmp != null) { binding.titleLogo.setImageBitmap(bmp); binding.titleLogo.visibility = View.VISIBLE } }
            val tvdbKey = prefs.tvdbApiKey.trim()
            // The TVDB step is told whether a cover and a TMDB backdrop already exist.
            if (tvdbKey.isNotBlank()) maybeApplyTvdbFallbackArt(seriesCover.isNotBlank(), !backdrop.isNullOrBlank(), tvdbKey, seriesName, year)
            // Only the season selected at this moment is enriched.
            val season = seasons.getOrNull(selectedSeasonIndex)
            if (season != null) {
                val enriched = withContext(Dispatchers.IO) { enrichEpisodesFromTmdb(token, season.seasonNumber, season.episodes) }
                if (enriched != null) {
                    // The season is matched by identity, so only that object is replaced. The list
                    // is then redrawn at the current index.
                    seasons = seasons.map { if (it === season) it.copy(episodes = enriched) else it }
                    selectSeason(selectedSeasonIndex)
                }
            }
            val airing = TmdbAiringInfoLookup(token, tmdbIdForSeries, this@SeriesDetailsActivity).lookup()?.first
            val next = airing?.nextAirDate?.takeIf { it.isNotBlank() }
            // A missing season or episode number shows as "?". For example, season 3 with no
            // episode number shows "S3 E?".
            if (next != null) binding.subtitle.text = "Next episode S${airing.nextSeasonNumber ?: "?"} E${airing.nextEpisodeNumber ?: "?"} · $next"
            // Errors from the subscription probe are ignored.
            withContext(Dispatchers.IO) { runCatching { TriggerTmdbSubscriptionProbe(token, this@SeriesDetailsActivity, seriesName, seriesId)() } }
        }
    }

    /**
     * One player is kept for this screen and reused by every trailer start.
     */
    private var trailerPlayer: ExoPlayer? = null

    /** Plays the series' trailer in the trailer card (TMDB's, else the panel's own). */
    fun startInlineTrailer() {
        lifecycleScope.launch {
            val url = InlineTrailerUrlFetch(this@SeriesDetailsActivity, seriesId, seriesName)()
            // A missing trailer only shows a toast, and the trailer card stays as it was.
            if (url.isNullOrBlank()) {
                Toast.makeText(this@SeriesDetailsActivity, "No trailer for $seriesName.", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val p = trailerPlayer ?: ExoPlayer.Builder(this@SeriesDetailsActivity).build().also { trailerPlayer = it }
            binding.seriesTrailerView.player = p
            binding.seriesTrailerCard.visibility = View.VISIBLE
            // Setting a new media item replaces any trailer that was already loaded.
            p.setMediaItem(MediaItem.fromUri(url))
            p.prepare()
            p.playWhenReady = true
        }
    }

    private var trailerWasPlaying = false

    override fun onStart() {
        super.onStart()
        if (trailerWasPlaying) trailerPlayer?.play()
        trailerWasPlaying = false
    }

    override fun onStop() {
        // The play intent is recorded before pausing, so onStart resumes only a trailer that was
        // playing.
        trailerWasPlaying = trailerPlayer?.playWhenReady == true
        trailerPlayer?.pause()
        super.onStop()
    }

    override fun onDestroy() {
        trailerPlayer?.release()
        // The field is cleared so later lifecycle calls and trailer starts do not touch the
        // released player.
        trailerPlayer = null
        super.onDestroy()
    }

    /** The series' TMDB id: the one found before, else TMDB's best match for its name. */
    fun resolveTmdbSeriesId(token: String): String? {
        // An id found earlier is returned without a TMDB search.
        if (tmdbIdForSeries.isNotBlank()) return tmdbIdForSeries
        // A blank or missing search result returns null and leaves tmdbIdForSeries empty.
        val id = TmdbClient(token).searchBestTv(seriesName, null)?.tmdbId?.takeIf { it.isNotBlank() } ?: return null
        tmdbIdForSeries = id
        return id
    }

    /**
     * Each TMDB id and season gets its own file, for example tmdb_episodes/1399_2.json under
     * cacheDir. The folder is created on each call.
     */
    private fun episodeCacheFile(tmdbId: String, season: Int): File =
        File(File(cacheDir, "tmdb_episodes").apply { mkdirs() }, "${tmdbId}_$season.json")

    /** TMDB episodes of a season stored by an earlier visit, or null. */
    fun readEpisodeSeasonCache(tmdbId: String, season: Int): Map<Int, TmdbClient.TvEpisodeMeta>? = runCatching {
        // A missing or malformed file gives null. An empty array also gives null, so callers treat
        // it as a miss.
        val arr = JSONArray(episodeCacheFile(tmdbId, season).readText())
        (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            TmdbClient.TvEpisodeMeta(
                o.optInt("season"), o.optInt("episode"), o.optString("name").ifBlank { null }, o.optString("overview"),
                o.optString("airDate").ifBlank { null }, o.optString("stillPath").ifBlank { null },
                o.optString("stillUrl").ifBlank { null }, o.optInt("runtime"),
            )
        }.associateBy { it.episodeNumber }.takeIf { it.isNotEmpty() }
    }.getOrNull()

    fun writeEpisodeSeasonCache(tmdbId: String, season: Int, episodes: Map<Int, TmdbClient.TvEpisodeMeta>) {
        val arr = JSONArray()
        episodes.values.forEach { e ->
            arr.put(JSONObject().put("season", e.seasonNumber).put("episode", e.episodeNumber).put("name", e.name.orEmpty())
                .put("overview", e.overview).put("airDate", e.airDate.orEmpty()).put("stillPath", e.stillPath.orEmpty())
                .put("stillUrl", e.stillUrl.orEmpty()).put("runtime", e.runtimeMinutes))
        }
        // Write failures are ignored, so the next visit just fetches the episodes again.
        runCatching { episodeCacheFile(tmdbId, season).writeText(arr.toString()) }
    }

    /** An episode title without the series name and an "S01E02"-style prefix. */
    fun cleanEpisodeTitle(raw: String, season: Int, episode: Int): String {
        var t = raw.trim()
        // With series "Show", the title "Show - S01E02 - Pilot" loses its leading name and becomes
        // " - S01E02 - Pilot".
        if (seriesName.isNotBlank() && t.startsWith(seriesName, ignoreCase = true)) t = t.substring(seriesName.length)
        // The regex removes leading separators and the S/E tag, allowing leading zeros. For season
        // 1, episode 2 this leaves " - Pilot", and the trim below gives "Pilot".
        t = t.replace(Regex("^[\\s\\-:|.]*S0*${season}\\s*E0*${episode}\\b", RegexOption.IGNORE_CASE), "")
        return t.trim(' ', '-', ':', '|', '.')
    }

    fun cleanEpisodeOverview(raw: String?): String = raw.orEmpty().trim()

    /** Remembers a series' trailer (a video key) under its cache key. */
    fun writeTrailerCache(cacheKey: String, key: String) {
        // Trailer keys go into their own preferences file, separate from AppPreferences.
        getSharedPreferences("series_trailer_cache", MODE_PRIVATE).edit().putString(cacheKey, key).apply()
    }

    /** True for an ISO date (yyyy-MM-dd) that is today or earlier. */
    fun isIsoDateOnOrBeforeToday(iso: String): Boolean =
        runCatching { !LocalDate.parse(iso.trim().take(10)).isAfter(LocalDate.now()) }.getOrDefault(false)

    suspend fun lookupTmdbCast(token: String, tmdbId: String, activity: SeriesDetailsActivity, resolvedId: Ref.ObjectRef<String>) =
        TmdbCastLoader(token, tmdbId, activity, resolvedId).load()

    /** Opens the search screen on the titles of the catalog this actor plays in. */
    fun showSeriesCastActor(actor: TmdbClient.ActorHeadshot) {
        // The search screen gets both the actor's name and their TMDB id.
        startActivity(Intent(this, SearchActivity::class.java)
            .putExtra(SearchActivity.EXTRA_ACTOR_NAME, actor.name)
            .putExtra(SearchActivity.EXTRA_ACTOR_TMDB_ID, actor.id))
    }

    fun loadPosterPersistent(url: String) {
        // A failed load keeps whatever image the poster already shows.
        VodPosterLoader.load(url) { bmp -> if (bmp != null) binding.poster.setImageBitmap(bmp) }
    }

    fun loadBackdropPersistent(url: String, alpha: Float) {
        // The alpha is applied only when a bitmap arrives, so a failed load leaves the background
        // untouched.
        VodPosterLoader.load(url) { bmp -> if (bmp != null) { binding.bgArt.setImageBitmap(bmp); binding.bgArt.alpha = alpha } }
    }

    /** The cast grid: a headshot and a name each; a click looks the actor up. */
    class CastHeadshotAdapter(
        private val cast: List<TmdbClient.ActorHeadshot>,
        private val onClick: (TmdbClient.ActorHeadshot) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // onBindViewHolder depends on this child order: the image at index 0 and the text at
            // index 1.
            val cell = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                isFocusable = true
                setPadding(8, 8, 8, 8)
                addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }, LinearLayout.LayoutParams(120, 160))
                addView(TextView(context).apply { gravity = Gravity.CENTER_HORIZONTAL; maxLines = 2 })
            }
            return object : RecyclerView.ViewHolder(cell) {}
        }

        override fun getItemCount(): Int = cast.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val actor = cast[position]
            val cell = holder.itemView as LinearLayout
            val photo = cell.getChildAt(0) as ImageView
            // The image is cleared first, so a recycled cell does not show the previous actor
            // while the new photo loads.
            photo.setImageDrawable(null)
            (cell.getChildAt(1) as TextView).text = listOfNotNull(actor.name, actor.character?.takeIf { it.isNotBlank() }).joinToString("\n")
            val photoUrl = actor.profileUrl
            // The tag holds the requested URL. A load that finishes after the cell was rebound to
            // another actor is therefore dropped.
            photo.tag = photoUrl
            // Actors without a profile path keep the empty image.
            if (actor.profilePath.isNotBlank()) VodPosterLoader.load(photoUrl) { bmp -> if (bmp != null && photo.tag == photoUrl) photo.setImageBitmap(bmp) }
            cell.setOnClickListener { onClick(actor) }
        }
    }

    private class RowAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var rows: List<String> = emptyList()
            set(value) {
                field = value
                // Assigning rows redraws the whole list.
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { isFocusable = true; setPadding(16, 8, 16, 8) }) {}

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = rows[position]
            // The position is read when the click happens, not at bind time. A -1 position is
            // ignored by the episode handler's getOrNull, and the season handler's getOrNull turns
            // it into an empty header and list.
            holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
        }
    }
}
