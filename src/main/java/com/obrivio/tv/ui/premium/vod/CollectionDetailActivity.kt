package com.obrivio.tv.ui.premium.vod

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.obrivio.tv.R
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.VodUrlResolver
import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.ui.PlayerActivity
import com.obrivio.tv.ui.premium.PremiumPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A franchise or collection from the admin's rails manifest (the "Collection:" shelves of the
 * Premium On Demand panel): its titles in order with what this catalog carries, the runtime of
 * each and in all, and "Binge" that plays the carried titles from the first.
 *
 * Extra: [EXTRA_COLLECTION_ID], the collection's id in [RailsManifestStore].
 */
class CollectionDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_COLLECTION_ID = "collection_id"
    }

    /** One title of the binge queue: its URL, item id, title and cover. */
    data class BingeEntry(val url: String, val ref: String, val title: String, val cover: String)

    lateinit var collection: RailsManifestStore.Collection
    /** TMDB runtime (minutes; a show's whole run) per item tmdbId. */
    val runtimeMin = HashMap<String, Int>()
    var collectionOverview = ""
    /** The carried titles in collection order: (index in the collection, provider row). */
    var bingeSeq: List<Pair<Int, VodItem>> = emptyList()
    private var carried: List<Pair<Int, VodItem?>> = emptyList()
    private val airing = HashMap<String, String>()

    private lateinit var list: LinearLayout
    private lateinit var header: TextView
    private lateinit var overview: TextView
    private lateinit var binge: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((48 * d).toInt(), (32 * d).toInt(), (48 * d).toInt(), (24 * d).toInt())
        }
        header = TextView(this).apply { textSize = 28f; setTextColor(PremiumPalette.ink) }
        overview = TextView(this).apply { textSize = 14f; setTextColor(PremiumPalette.ink2) }
        binge = TextView(this).apply {
            textSize = 16f; setTextColor(PremiumPalette.gold); isFocusable = true
            setPadding((20 * d).toInt(), (10 * d).toInt(), (20 * d).toInt(), (10 * d).toInt())
            setBackgroundResource(R.drawable.prem_cat_selector)
            setOnClickListener { playBinge() }
        }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(header); col.addView(overview); col.addView(binge, LinearLayout.LayoutParams(-2, -2)); col.addView(list)
        setContentView(ScrollView(this).apply { setBackgroundColor(PremiumPalette.navy); addView(col) })

        val id = intent.getStringExtra(EXTRA_COLLECTION_ID).orEmpty()
        val c = runCatching { RailsManifestStore.current(this).collectionById(id) }.getOrNull()
        if (c == null) {
            header.text = "Collection not found"
            binge.text = "Close"
            binge.setOnClickListener { finish() }
            return
        }
        collection = c
        header.text = c.title
        binge.text = "Finding titles…"
        lifecycleScope.launch {
            carried = withContext(Dispatchers.IO) { resolveAllCarried() }
            bingeSeq = carried.mapNotNull { (i, v) -> v?.let { i to it } }
            render()
            val changed = withContext(Dispatchers.IO) {
                collection.items.filter { it.type == "tv" && it.tmdbId.isNotBlank() }.forEach { item -> airingTagFor(item.tmdbId)?.let { airing[item.tmdbId] = it } }
                loadRuntimesChanged()
            }
            if (changed || airing.isNotEmpty()) render()
        }
    }

    private fun render() {
        overview.text = collectionOverview
        val total = runtimeMin.values.sum()
        binge.text = if (bingeSeq.isEmpty()) "None of these titles are in your catalog"
        else "▶  Binge ${bingeSeq.size} titles" + if (total > 0) "  ·  ${total / 60}h ${total % 60}m" else ""
        list.removeAllViews()
        val d = resources.displayMetrics.density
        collection.items.forEachIndexed { i, item ->
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; isFocusable = true; setPadding(0, (8 * d).toInt(), 0, (8 * d).toInt()) }
            val poster = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(PremiumPalette.navy3) }
            item.posterPath.takeIf { it.isNotBlank() }?.let { poster.load(RailsManifestStore.tmdbPoster(it)) }
            val v = carried.getOrNull(i)?.second
            val mins = runtimeMin[item.tmdbId]
            val text = TextView(this).apply {
                setTextColor(if (v != null) PremiumPalette.ink else PremiumPalette.ink3)
                textSize = 15f
                text = listOfNotNull(
                    "${i + 1}. ${CollectionResolver.displayTitle(item) ?: item.title}" + (item.year.take(4).takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""),
                    mins?.let { "${it / 60}h ${it % 60}m" }, airing[item.tmdbId], if (v == null) "not in your catalog" else null,
                ).joinToString("   ·   ")
            }
            row.addView(poster, LinearLayout.LayoutParams((60 * d).toInt(), (90 * d).toInt()))
            row.addView(text, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = (16 * d).toInt() })
            if (v != null) row.setOnClickListener { play(listOf(BingeEntry(resolveUrl(v), v.id, item.title, v.coverUrl ?: ""))) }
            list.addView(row)
        }
        binge.requestFocus()
    }

    private fun playBinge() {
        lifecycleScope.launch {
            val entries = withContext(Dispatchers.IO) { bingeEntries() }
            if (entries.isEmpty()) { binge.text = "Nothing playable in this collection"; return@launch }
            play(entries)
        }
    }

    /** Each title's player intent carries the next title's ("extra_playlist_next"), played when this one ends. */
    private fun play(entries: List<BingeEntry>) {
        if (entries.firstOrNull()?.url.isNullOrBlank()) return
        startActivity(entries.foldRight(null as Intent?) { e, next -> Intent(this, PlayerActivity::class.java)
            .putExtra("extra_stream_url", e.url)
            .putExtra("extra_playback_mode", "vod")
            .putExtra("vod_mode", "movies")
            .putExtra("vod_id", e.ref)
            .putExtra("vod_name", e.title)
            .putExtra("vod_cover", e.cover)
            .putExtra("extra_playlist_mode", entries.size > 1)
            .putExtra("extra_playlist_next", next) }!!)
    }

    /** The playable URL of a carried row (blank when it can't be resolved). */
    fun resolveUrl(row: VodItem): String = runCatching {
        VodUrlResolver.buildMovieUrlForItem(this, row).ifBlank { VodUrlResolver.resolveMovieUrl(this, row.id, row.containerExtension, row.name) }
    }.getOrDefault("")

    /** "Returns <date>", "New episodes" or "Ended" for a show, from its airing info. */
    fun shortAiringTag(info: TmdbClient.TvAiringInfo): String? = when {
        !info.nextAirDate.isNullOrBlank() -> "Next ${info.nextAirDate}"
        info.status.equals("Returning Series", true) -> "Returning"
        info.status.equals("Ended", true) || info.status.equals("Canceled", true) -> "Ended"
        else -> null
    }
}
