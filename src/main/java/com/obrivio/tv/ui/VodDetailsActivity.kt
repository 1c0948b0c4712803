/*
 * Shows one movie's details in three layers. The intent's extras fill the screen at once.
 * loadDetails then fetches the panel's get_vod_info answer and overlays plot, facts, cast and art.
 * Last, applyTmdbBundle lays TMDB data over that when a TMDB token and a title exist. bindIntent
 * rewrites the fields for each new intent. play builds the panel's movie address from the stored
 * credentials and hands it to PlayerActivity by class name, and a result from the match picker
 * reruns the TMDB step with the chosen id.
 */
package com.obrivio.tv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.obrivio.tv.admin.NavigationCommandBus
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.FixMatchSubmitter
import com.obrivio.tv.databinding.ActivityVodDetailsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * A movie's details (extras "vod_id", "vod_name", "vod_cover", "vod_category_id",
 * "vod_container_ext", "vod_source_provider", "vod_overview", "vod_tmdb_id"): poster, plot and
 * facts from the panel's vod info, and Play.
 */
class VodDetailsActivity : AppCompatActivity() {

    lateinit var binding: ActivityVodDetailsBinding
    lateinit var prefs: AppPreferences
    var mode: String = "movies"
    var vodId: String = ""
    var name: String = ""
    var cover: String = ""
    var categoryId: String = ""
    var containerExt: String = "mp4"
    var sourceProviderId: String = ""
    var overview: String = ""
    /**
     * Comes from the intent, else from the panel's tmdb_id, else from TMDB's own match; a picked
     * match overwrites it.
     */
    var cloudTmdbId: String? = null
    /**
     * Bumped for each poster request, so only the newest request may set the poster.
     */
    var posterRequestSeq: Long = 0
    var lastSuccessfulPosterKey: String? = null
    private val actorOverlay by lazy { ActorResultsOverlay(this) }
    /** The picked TMDB match replaces the details; the correction is also sent for the catalog. */
    private val fixMatch = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val id = r.data?.getIntExtra(TmdbMatchPickerActivity.EXTRA_TMDB_ID, 0) ?: 0
        // Ignores a cancelled picker and a missing or non-positive id; the extra defaults to 0.
        if (r.resultCode != RESULT_OK || id <= 0) return@registerForActivityResult
        FixMatchSubmitter.submit(vodId, id, false, name)
        // Reruns the TMDB step with the picked id and the year currently on screen.
        lifecycleScope.launch { applyTmdbBundle(binding.yearText.text.toString(), id.toString()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVodDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPreferences.get(this)
        binding.btnPlay.setOnClickListener { play() }
        // The toggle writes first, then renderListButtons reads the new state back for the labels.
        binding.btnFavorite.setOnClickListener { prefs.toggleMovieFavorite(vodId); renderListButtons() }
        binding.btnWatchLater.setOnClickListener { prefs.toggleMovieWatchLater(vodId); renderListButtons() }
        binding.btnFixMatch.setOnClickListener {
            // A blank year text is passed as null.
            fixMatch.launch(TmdbMatchPickerActivity.createIntent(this, name, binding.yearText.text.toString().ifBlank { null }, "movie"))
        }
        // Runs after the listeners are set, so the buttons already work while the launch intent is
        // bound.
        bindIntent(intent)
        // The admin side's navigation commands reach this screen while it is open.
        lifecycleScope.launch { NavigationCommandBus.flow.collect(VodDetailsNavCommandCollector(this@VodDetailsActivity)) }
    }

    /** An admin "NAVIGATE" command opens the named screen; other commands are for the home screens. */
    fun handleAdminNavCommand(cmd: NavigationCommandBus.NavCommand) {
        if (cmd.type != "NAVIGATE") return
        val dest = cmd.params["destination"] ?: return
        NavigationRouter.routeByName(this, dest)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new extras; bindIntent then reloads
        // everything for them.
        setIntent(intent)
        bindIntent(intent)
    }

    private fun bindIntent(i: Intent) {
        mode = i.getStringExtra("vod_mode") ?: "movies"
        vodId = i.getStringExtra("vod_id").orEmpty()
        name = i.getStringExtra("vod_name").orEmpty()
        cover = i.getStringExtra("vod_cover").orEmpty()
        categoryId = i.getStringExtra("vod_category_id").orEmpty()
        // A missing or blank extension falls back to "mp4".
        containerExt = i.getStringExtra("vod_container_ext")?.ifBlank { null } ?: "mp4"
        sourceProviderId = i.getStringExtra("vod_source_provider").orEmpty()
        overview = i.getStringExtra("vod_overview").orEmpty()
        // Blank counts as absent, which leaves loadDetails and the TMDB step free to fill it.
        cloudTmdbId = i.getStringExtra("vod_tmdb_id")?.ifBlank { null }
        binding.title.text = name
        binding.detailsBody.text = overview
        loadPoster(cover)
        renderListButtons()
        // Focus lands on Play, so the remote's centre key plays straight away.
        binding.btnPlay.requestFocus()
        lifecycleScope.launch { loadDetails() }
    }

    private suspend fun loadDetails() {
        // Without an id there is nothing to ask the panel for, and the intent's values stay.
        if (vodId.isBlank()) return
        val root = withContext(Dispatchers.IO) {
            // Any "provider::" prefix is removed, so "prov::42" becomes "42", and an id without
            // "::" is sent unchanged. A network or JSON failure yields null and ends the load.
            runCatching { fetchVodInfoJson(prefs.baseUrl, prefs.username, prefs.password, vodId.substringAfter("::")) }.getOrNull()
        } ?: return
        val info = root.optJSONObject("info") ?: return
        fun field(key: String) = info.optString(key).trim()
        // The panel's movie name is used only when the intent gave none.
        val movieName = root.optJSONObject("movie_data")?.optString("name").orEmpty()
        if (name.isBlank() && movieName.isNotBlank()) { name = movieName; binding.title.text = movieName }
        // A blank panel plot does not erase the overview from the intent.
        field("plot").takeIf { it.isNotBlank() }?.let { binding.detailsBody.text = it }
        // Takes the first four characters of releasedate, so "2019-05-03" becomes "2019".
        binding.yearText.text = field("releasedate").take(4)
        binding.genresText.text = field("genre")
        binding.directorText.text = field("director")
        binding.runtimeText.text = field("duration")
        binding.ratingBadge.text = field("rating")
        binding.castBody.text = field("cast")
        // The cast panel hides when the panel lists no cast, and the TMDB step can show it again.
        binding.castPanel.visibility = if (field("cast").isBlank()) View.GONE else View.VISIBLE
        // An id from the intent wins over the panel's.
        if (cloudTmdbId == null) cloudTmdbId = field("tmdb_id").ifBlank { null }
        // The panel's image is used only when the intent had no cover.
        if (cover.isBlank()) loadPoster(field("movie_image"))
        info.optJSONArray("backdrop_path")?.optString(0)?.takeIf { it.isNotBlank() }?.let { url ->
            VodPosterLoader.load(url) { bmp -> if (bmp != null) binding.bgArt.setImageBitmap(bmp) }
        }
        // Runs after the panel fields are set, so TMDB values overwrite them.
        applyTmdbBundle(field("releasedate").take(4), "")
    }

    /** TMDB's plot, facts, cast and logo over the panel's, when a TMDB token is set. */
    private suspend fun applyTmdbBundle(year: String, overrideTmdbId: String) {
        val token = prefs.tmdbReadToken.trim()
        // With no token or no title the panel data stays as it is.
        if (token.isBlank() || name.isBlank()) return
        val bundle = withContext(Dispatchers.IO) {
            // Removes a "(yyyy)" year from the title, so "Heat (1995)" becomes "Heat", and passes
            // the year only when it is known. loadDetails passes an empty overrideTmdbId, while
            // the picker passes its id.
            loadMovieBundleTmdb(token, overrideTmdbId, this@VodDetailsActivity, name.replace(Regex("\\(\\d{4}\\)"), "").trim(), year.ifBlank { null })
        } ?: return
        val (d, cast, logo) = bundle
        // A picked match always replaces the id; otherwise TMDB's id only fills an empty one.
        if (cloudTmdbId == null || overrideTmdbId.isNotBlank()) cloudTmdbId = d.tmdbId
        // Each TMDB value replaces the shown one only when it is non-empty, so any gap keeps the
        // panel's value.
        if (d.overview.isNotBlank()) binding.detailsBody.text = d.overview
        if (d.tagline.isNotBlank()) binding.taglineText.text = d.tagline
        if (d.year.isNotBlank()) binding.yearText.text = d.year
        if (d.genres.isNotEmpty()) binding.genresText.text = d.genres.joinToString(", ")
        if (d.director.isNotBlank()) binding.directorText.text = d.director
        // 118 shows as "118 min"; a runtime of zero or less keeps the panel's duration text.
        if (d.runtimeMinutes > 0) binding.runtimeText.text = "${d.runtimeMinutes} min"
        if (cast.isNotEmpty()) {
            // The text lists the first eight names, while the headshot row below shows up to ten.
            binding.castBody.text = cast.take(8).joinToString(", ") { it.name }
            binding.castPanel.visibility = View.VISIBLE
            // A headshot opens the actor's other titles in the catalog.
            binding.castList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            binding.castList.adapter = SeriesDetailsActivity.CastHeadshotAdapter(cast.take(10)) { actor -> actorOverlay.show(actor.name, actor.id) }
            binding.castList.visibility = View.VISIBLE
        }
        // Only absolute http(s) addresses are loaded, for both the backdrop and the logo.
        if (d.backdropUrl.startsWith("http")) VodPosterLoader.load(d.backdropUrl) { bmp -> if (bmp != null) binding.bgArt.setImageBitmap(bmp) }
        if (logo.startsWith("http")) VodPosterLoader.load(logo) { bmp -> if (bmp != null) { binding.titleLogo.setImageBitmap(bmp); binding.titleLogo.visibility = View.VISIBLE } }
    }

    /** Favourite and watch-later buttons as the movie's state in those lists. */
    private fun renderListButtons() {
        binding.btnFavorite.text = if (prefs.isMovieFavorite(vodId)) "★ Favorite" else "☆ Favorite"
        binding.btnWatchLater.text = if (prefs.isMovieWatchLater(vodId)) "✓ Watch later" else "+ Watch later"
    }

    private fun loadPoster(url: String) {
        if (url.isBlank()) return
        // Each call takes a new number, and a result applies only if no later request was made. If
        // requests 1 and 2 are in flight and request 1 finishes last, 1 < 2, so its bitmap is
        // dropped.
        val seq = ++posterRequestSeq
        VodPosterLoader.load(url) { bmp ->
            if (bmp != null && seq >= posterRequestSeq) {
                binding.poster.setImageBitmap(bmp)
                lastSuccessfulPosterKey = url
            }
        }
    }

    /** The panel's movie address for this item (its stream id without a catalogue's "provider::"), played in "vod" mode. */
    fun streamUrl(): String =
        "${prefs.baseUrl.trimEnd('/')}/movie/${prefs.username}/${prefs.password}/${vodId.substringAfter("::")}.$containerExt"

    private fun play() {
        // With no id there is nothing to play.
        if (vodId.isBlank()) return
        // PlayerActivity receives the stream address, the "vod" playback mode, and the movie's id,
        // name and cover.
        startActivity(
            // By name while PlayerActivity is on the not-built list.
            Intent().setClassName(this, "com.obrivio.tv.ui.PlayerActivity").apply {
                putExtra("extra_stream_url", streamUrl())
                putExtra("extra_playback_mode", "vod")
                putExtra("vod_mode", "movies")
                putExtra("vod_id", vodId)
                putExtra("vod_name", name)
                putExtra("vod_cover", cover)
            },
        )
    }

    /** The panel's get_vod_info answer as JSON. */
    fun fetchVodInfoJson(base: String, user: String, pass: String, id: String): JSONObject =
        fetchJson("${base.trimEnd('/')}/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_vod_info&vod_id=$id")

    /** The panel's get_series_info answer as JSON. */
    fun fetchSeriesInfoJson(base: String, user: String, pass: String, id: String): JSONObject =
        fetchJson("${base.trimEnd('/')}/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_series_info&series_id=$id")

    private fun fetchJson(url: String): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        // The timeouts are set before inputStream opens the connection. An HTTP error or a body
        // that is not a JSON object throws to the caller, and disconnect runs either way.
        return try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }
}
