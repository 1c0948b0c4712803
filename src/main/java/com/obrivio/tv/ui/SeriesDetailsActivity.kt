package com.obrivio.tv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.SeriesEpisodeDetail
import com.obrivio.tv.data.SeriesSeason
import com.obrivio.tv.databinding.ActivitySeriesDetailsBinding
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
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
    var seriesId: String = ""
    var seriesName: String = ""
    var seriesCover: String = ""
    var categoryId: String = ""
    var sourceProviderId: String = ""
    var autoResume: Boolean = false
    var seasons: List<SeriesSeason> = emptyList()
    var selectedSeasonIndex: Int = 0
    private val seasonAdapter = RowAdapter { pos -> selectSeason(pos) }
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
        bindIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        bindIntent(intent)
    }

    private fun bindIntent(i: Intent) {
        seriesId = i.getStringExtra("extra_series_id").orEmpty()
        seriesName = i.getStringExtra("extra_series_name").orEmpty()
        seriesCover = i.getStringExtra("extra_series_cover").orEmpty()
        categoryId = i.getStringExtra("extra_category_id").orEmpty()
        sourceProviderId = i.getStringExtra("extra_source_provider").orEmpty()
        autoResume = i.getBooleanExtra("extra_auto_resume", false)
        binding.title.text = seriesName
        if (seriesCover.isNotBlank()) {
            VodPosterLoader.load(seriesCover) { bmp -> if (bmp != null) binding.poster.setImageBitmap(bmp) }
        }
        lifecycleScope.launch { loadSeries() }
    }

    private suspend fun loadSeries() {
        if (seriesId.isBlank()) return
        binding.loadingState.visibility = View.VISIBLE
        binding.errorState.visibility = View.GONE
        val result = withContext(Dispatchers.IO) { runCatching { fetchSeriesInfo() } }
        binding.loadingState.visibility = View.GONE
        result.onSuccess { root ->
            val info = root.optJSONObject("info") ?: JSONObject()
            fun field(key: String) = info.optString(key).trim()
            if (seriesName.isBlank()) { seriesName = field("name"); binding.title.text = seriesName }
            binding.showPlot.text = field("plot")
            binding.showMetaLine.text = listOf(field("releaseDate").take(4), field("genre"), field("rating"))
                .filter { it.isNotBlank() }.joinToString(" · ")
            binding.showCast.text = field("cast")
            binding.showCastContainer.visibility = if (field("cast").isBlank()) View.GONE else View.VISIBLE
            seasons = parseSeasons(root.optJSONObject("episodes") ?: JSONObject())
            binding.statsLine.text = "${seasons.size} seasons · ${seasons.sumOf { it.episodes.size }} episodes"
            seasonAdapter.rows = seasons.map { s -> s.name }
            selectSeason(0)
            val firstEpisode = seasons.firstOrNull()?.episodes?.firstOrNull()
            if (autoResume && firstEpisode != null) playEpisode(firstEpisode)
        }.onFailure { e ->
            binding.errorState.visibility = View.VISIBLE
            binding.errorMessage.text = e.message ?: "Could not load this series."
        }
    }

    /** The panel's get_series_info answer (info and episodes by season). */
    private fun fetchSeriesInfo(): JSONObject {
        val url = "${prefs.baseUrl.trimEnd('/')}/player_api.php?username=${prefs.username}&password=${prefs.password}" +
            "&action=get_series_info&series_id=$seriesId"
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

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
        startActivity(
            // By name while PlayerActivity is on the not-built list.
            Intent().setClassName(this, "com.obrivio.tv.ui.PlayerActivity").apply {
                putExtra("extra_stream_url", episodeUrl(ep))
                putExtra("extra_playback_mode", "vod")
                putExtra("vod_mode", "series")
                putExtra("vod_id", ep.id)
                putExtra("vod_name", ep.title)
                putExtra("vod_cover", seriesCover)
                putExtra("series_title", seriesName)
                putExtra("series_id", seriesId)
                putExtra("episode_id", ep.id)
            },
        )
    }

    private class RowAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var rows: List<String> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { isFocusable = true; setPadding(16, 8, 16, 8) }) {}

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = rows[position]
            holder.itemView.setOnClickListener { onClick(holder.bindingAdapterPosition) }
        }
    }
}
