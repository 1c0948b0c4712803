package com.obrivio.tv.ui

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.obrivio.tv.HudsonTvApp
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.network.TmdbClient
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/** Target trailer pool. Low-RAM devices get a much smaller pool. */
private const val TRAILER_POOL_TARGET    = 240
private const val TRAILER_LOW_RAM_POOL   = 50
/** Movies are weighted higher than series (roughly 70/30 mix). */
private const val TRAILER_MOVIES_WEIGHT  = 0.7

/** Disk-persisted catalog, stored as a single gzipped Base64 JSON blob. */
private const val CATALOG_DISK_PREFS = "hudson_trailer_catalog_cache_v2"
private const val CATALOG_DISK_TTL_MS = 6L * 60L * 60L * 1000L  // refresh every 6h

private fun gzEncode(json: String): String {
    val out = ByteArrayOutputStream()
    GZIPOutputStream(out).use { it.write(json.toByteArray(Charsets.UTF_8)) }
    return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
}
private fun gzDecode(b64: String): String? = runCatching {
    val bytes = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP)
    GZIPInputStream(bytes.inputStream()).bufferedReader().use { it.readText() }
}.getOrNull()

/** Read the last catalog snapshot written by a successful background fetch,
 *  if it's newer than the TTL. Returns null if nothing was persisted yet. */
private fun readCatalogFromDisk(ctx: Context, providerKey: String): List<TrailerModeActivity.CatalogItem>? {
    val prefs = ctx.getSharedPreferences(CATALOG_DISK_PREFS, Context.MODE_PRIVATE)
    val savedAt = prefs.getLong("$providerKey:savedAt", 0L)
    // A savedAt of 0 means no snapshot was ever written for this provider key.
    if (savedAt == 0L) return null
    if (System.currentTimeMillis() - savedAt > CATALOG_DISK_TTL_MS) return null
    val stored = prefs.getString("$providerKey:items", null) ?: return null
    // A value that is not valid Base64-gzip makes gzDecode return null, so a plain, uncompressed
    // JSON array stored under the same key is still parsed as-is.
    val decoded = gzDecode(stored) ?: stored
    return runCatching {
        val arr = org.json.JSONArray(decoded)
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id")
                val title = o.optString("t")
                val year = o.optString("y")
                val type = o.optString("k")
                val cover = o.optString("c").ifBlank { null }
                add(TrailerModeActivity.CatalogItem(id, title, year, type, coverUrl = cover))
            }
        }
    }.getOrNull()
}

private fun writeCatalogToDisk(ctx: Context, providerKey: String, items: List<TrailerModeActivity.CatalogItem>) {
    val arr = org.json.JSONArray()
    for (it in items) {
        val o = org.json.JSONObject()
        o.put("id", it.xtreamId)
        o.put("t", it.title)
        o.put("y", it.year)
        o.put("k", it.type)
        // A null cover is stored as "" and read back as null through ifBlank.
        o.put("c", it.coverUrl ?: "")
        arr.put(o)
    }
    val compressed = gzEncode(arr.toString())
    ctx.getSharedPreferences(CATALOG_DISK_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString("$providerKey:items", compressed)
        .putLong("$providerKey:savedAt", System.currentTimeMillis())
        .apply()
}

/** Returns true if this device should be considered memory-pressured. Uses
 *  both `isLowRamDevice` (Android's default heuristic) AND total physical
 *  memory. */
internal fun isLowRamDeviceStatic(ctx: Context): Boolean {
    // Safe mode always forces the small pool, whatever memory the device has.
    if (HudsonTvApp.safeModeActive) return true
    return runCatching {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        // runCatching is inline, so this return exits isLowRamDeviceStatic itself and skips the
        // totalMem check.
        if (am.isLowRamDevice) return true
        // Secondary check: totalMem under ~1.25 GB counts as pressured.
        val info = android.app.ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        // 1_342_177_280 bytes is 1.25 × 1024³ (1.25 GiB). The lower bound of 1 keeps an unreported
        // totalMem of 0 from counting as low memory.
        info.totalMem in 1L..1_342_177_280L
    }.getOrDefault(false)
}

/** Pull a flat list of VOD movies + TV series from the configured Xtream
 *  provider via two parallel HTTP calls. Shuffled per-call. Network or
 *  parse errors yield an empty list — callers must handle that case. */
internal fun queryCatalogStatic(ctx: Context): List<TrailerModeActivity.CatalogItem> {
    val prefs = AppPreferences.get(ctx)
    // Normalize so a trailing space or trailing slash in the user's saved
    // credentials doesn't silently break every Xtream call.
    val baseUrl  = prefs.baseUrl.trim().trimEnd('/')
    val username = prefs.username.trim()
    val password = prefs.password.trim()
    android.util.Log.i("TrailerMode", "queryCatalog: baseUrl=${baseUrl.take(40)} user=${username.take(8)}…")
    if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
        android.util.Log.w("TrailerMode", "queryCatalog: credentials blank")
        return emptyList()
    }

    // Fast path: 6h disk snapshot. Only pull fresh from the network if it misses.
    val providerKey = "$baseUrl|$username".hashCode().toString()
    readCatalogFromDisk(ctx, providerKey)?.let { disk ->
        if (disk.isNotEmpty()) {
            android.util.Log.i("TrailerMode", "queryCatalog: disk hit ${disk.size} items")
            return disk
        }
    }

    // Fresh client with tightened timeouts for the prefetch path.
    val client = okhttp3.OkHttpClient.Builder()
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    // Parallel fetch — both calls in flight at once
    var vod: List<TrailerModeActivity.CatalogItem> = emptyList()
    var series: List<TrailerModeActivity.CatalogItem> = emptyList()
    val t1 = Thread {
        vod = runCatching {
            val url = "$baseUrl/player_api.php?username=${java.net.URLEncoder.encode(username, "UTF-8")}&password=${java.net.URLEncoder.encode(password, "UTF-8")}&action=get_vod_streams"
            client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList()
                parseVodStreamsStatic(resp.body?.string().orEmpty())
            }
        }.getOrDefault(emptyList())
    }
    val t2 = Thread {
        series = runCatching {
            val url = "$baseUrl/player_api.php?username=${java.net.URLEncoder.encode(username, "UTF-8")}&password=${java.net.URLEncoder.encode(password, "UTF-8")}&action=get_series"
            client.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use emptyList()
                parseSeriesStatic(resp.body?.string().orEmpty())
            }
        }.getOrDefault(emptyList())
    }
    t1.start(); t2.start()
    // Both joins must finish before vod and series are read. Join also makes the worker threads'
    // assignments visible to this thread.
    t1.join(); t2.join()

    android.util.Log.i("TrailerMode", "queryCatalog: parsed movies=${vod.size} series=${series.size}")
    val lowRam = isLowRamDeviceStatic(ctx)
    val target = if (lowRam) TRAILER_LOW_RAM_POOL else TRAILER_POOL_TARGET
    // Full pool: 240 × 0.7 = 168 movies and 72 series. Low-RAM pool: 50 × 0.7 = 35 movies and 15
    // series.
    val movieTarget = (target * TRAILER_MOVIES_WEIGHT).toInt()
    val seriesTarget = target - movieTarget
    val rng = kotlin.random.Random(System.currentTimeMillis())
    // If one list is shorter than its target, the other list does not fill the gap, so the pool
    // can come out smaller than the target.
    val sampledMovies = vod.shuffled(rng).take(movieTarget)
    val sampledSeries = series.shuffled(rng).take(seriesTarget)
    val merged = (sampledMovies + sampledSeries).shuffled(rng)
    // Persist for instant boot next time.
    runCatching { writeCatalogToDisk(ctx, providerKey, merged) }
    return merged
}

/** US/English-biased filter shared by VOD and series parsers. */
private val TRAILER_PREFIX_REGEX = Regex("^([A-Z]{2,4})\\s*[-|:]\\s*")
private val TRAILER_NON_US = setOf(
    "FR", "ES", "DE", "IT", "PT", "PRT", "PL", "NL", "AR", "TR", "RU",
    "GR", "CZ", "HU", "RO", "KR", "JP", "CN", "IN", "HI", "TH", "VI",
    "ID", "MY", "ZH", "JA", "KO", "HE", "SV", "NO", "DK", "FI", "UA",
    "BG", "BR", "MX", "LA", "FA", "UR", "TA", "TE", "BN", "ML", "KN",
    "PA", "GU", "MR", "ET", "LT", "LV", "SK", "SR", "HR", "SI", "PE",
    "CO", "CL", "CU", "VE", "EC", "UY", "PY", "AF", "TL",
    // Regional / territory prefixes often prepended to dubbed or imported
    // titles. Treat them the same as a foreign-language prefix.
    "GB", "UK", "IE", "AU", "NZ", "CA", "IL", "IR", "JO",
    "KSA", "KW", "LB", "MA", "MENA", "OM", "PAK", "QA",
    "SA", "SY", "TUN", "UAE", "YE", "PMRT"
)

/** Substrings that indicate a dubbed / subtitled / foreign-lang release,
 *  regardless of whether the prefix is in the blocklist. */
private val TRAILER_REJECT_SUBSTRINGS = listOf(
    "(SUB)", "[SUB]", " SUB ", "SUBBED", "DUBBED", "(DUB)", "[DUB]", " DUB ",
    "DOBLADO", "DOPPIATO", "VOSTFR", " VF ", " VOST ", "SOUS-TITR",
    "UNTERTITEL", "LATINO", "CASTELLANO", "ESPAÑOL"
)

private fun looksUsTitleStatic(title: String): Boolean {
    val up = title.uppercase()
    // Matching runs on the uppercased title. Entries such as " SUB " only match when the word is
    // surrounded by spaces.
    if (TRAILER_REJECT_SUBSTRINGS.any { it in up }) return false
    // The prefix must be 2–4 uppercase letters followed by -, | or :. For example, "FR - Title" is
    // rejected, while "4K - Title" and "fr - Title" have no matching prefix and are kept.
    val prefix = TRAILER_PREFIX_REGEX.find(title)?.groupValues?.get(1)?.uppercase() ?: return true
    return prefix !in TRAILER_NON_US
}

private fun parseVodStreamsStatic(body: String): List<TrailerModeActivity.CatalogItem> = runCatching {
    val arr = org.json.JSONArray(body)
    val usOnly = ArrayList<TrailerModeActivity.CatalogItem>(arr.length())
    val all    = ArrayList<TrailerModeActivity.CatalogItem>(arr.length())
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val stream = o.optString("stream_id").trim()
        val name   = o.optString("name").trim()
        if (stream.isBlank() || name.isBlank()) continue
        // The year is taken only from a trailing "(dddd)". For example, "Heat (1995)" gives
        // "1995", and anything else gives "".
        val yr = Regex("\\((\\d{4})\\)\\s*$").find(name)?.groupValues?.get(1) ?: ""
        val cover = o.optString("stream_icon").trim().ifBlank { null }
        val item = TrailerModeActivity.CatalogItem(stream, name, yr, "movie", coverUrl = cover)
        all += item
        if (looksUsTitleStatic(name)) usOnly += item
    }
    // If the filter rejects every title, the unfiltered list is returned so the pool is not left
    // empty.
    if (usOnly.isEmpty()) all else usOnly
}.getOrElse { emptyList() }

private fun parseSeriesStatic(body: String): List<TrailerModeActivity.CatalogItem> = runCatching {
    val arr = org.json.JSONArray(body)
    val usOnly = ArrayList<TrailerModeActivity.CatalogItem>(arr.length())
    val all    = ArrayList<TrailerModeActivity.CatalogItem>(arr.length())
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val sid  = o.optString("series_id").trim()
        val name = o.optString("name").trim()
        if (sid.isBlank() || name.isBlank()) continue
        // "2010-05-01" gives "2010". A date with no dash gives "".
        val yr = o.optString("releaseDate").substringBefore("-", "")
        // The series cover falls back to stream_icon, and then to null when both are blank.
        val cover = o.optString("cover").trim().ifBlank { o.optString("stream_icon").trim() }.ifBlank { null }
        val item = TrailerModeActivity.CatalogItem(sid, name, yr, "tv", coverUrl = cover)
        all += item
        if (looksUsTitleStatic(name)) usOnly += item
    }
    if (usOnly.isEmpty()) all else usOnly
}.getOrElse { emptyList() }

/**
 * Trailer mode: plays trailers of the provider's movies and series one after another. The
 * catalog pool and the first resolved trailer URLs are prewarmed at boot ([prewarm]), so the
 * screen starts with a filled queue.
 */
class TrailerModeActivity : AppCompatActivity() {

    /** One movie or series of the provider's catalog, enriched as the queue plays. */
    class CatalogItem(
        val xtreamId: String,
        val title: String,
        val year: String,
        /** "movie" or "tv". */
        val type: String,
        val coverUrl: String? = null,
        var tmdbIdHint: String? = null,
    ) {
        var resolvedUrl: String? = null
        var ytKey: String? = null
        var posterPath: String? = null
        var genre: String? = null
        /** [genre] split into tokens; null until computed, reset whenever [genre] changes. */
        var cachedGenres: List<String>? = null
        var overview: String? = null
        var rating: String? = null
        var castNames: List<String> = emptyList()
    }

    /** The trailers in play order, and the one playing. */
    var queue: MutableList<CatalogItem> = mutableListOf()
    var idx: Int = 0
    /** At most three trailer lookups at a time. */
    val resolveScope = Semaphore(3)
    private var player: ExoPlayer? = null
    private var playJob: Job? = null
    private lateinit var playerView: PlayerView
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var overviewView: TextView
    private lateinit var castRow: LinearLayout
    private lateinit var posterView: ImageView
    private lateinit var loadingView: TextView
    private lateinit var emptyView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trailer_mode)
        playerView = findViewById(R.id.trailerModePlayerView)
        titleView = findViewById(R.id.trailerModeTitle)
        subtitleView = findViewById(R.id.trailerModeSubtitle)
        overviewView = findViewById(R.id.trailerModeOverview)
        castRow = findViewById(R.id.trailerModeCastRow)
        posterView = findViewById(R.id.trailerModePoster)
        loadingView = findViewById(R.id.trailerModeLoading)
        emptyView = findViewById(R.id.trailerModeEmpty)
        findViewById<View>(R.id.trailerModeActionPrev).setOnClickListener { step(-1) }
        findViewById<View>(R.id.trailerModeActionSkip).setOnClickListener { step(1) }
        findViewById<View>(R.id.trailerModeActionWatch).setOnClickListener { watchCurrent() }
        findViewById<View>(R.id.trailerModeActionSkip).requestFocus()
        player = ExoPlayer.Builder(this).build().also { p ->
            playerView.player = p
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) step(1) }
                override fun onPlayerError(error: PlaybackException) { step(1) }
            })
        }
        lifecycleScope.launch {
            // The pool prewarmed at boot, else the catalog now.
            val pool = prewarmedAll.ifEmpty { withContext(Dispatchers.IO) { runCatching { loadCatalog(this@TrailerModeActivity) }.getOrDefault(emptyList()) } }
            queue = pool.toMutableList()
            if (queue.isEmpty()) {
                loadingView.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
                return@launch
            }
            playCurrent()
            resolveFirstBatch()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_CHANNEL_UP -> { step(1); true }
        KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_CHANNEL_DOWN -> { step(-1); true }
        else -> super.onKeyDown(keyCode, event)
    }

    override fun onStart() {
        super.onStart()
        player?.play()
    }

    override fun onStop() {
        super.onStop()
        player?.pause()
    }

    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }

    /** Moves to the next (1) or previous (-1) trailer, wrapping around the queue. */
    fun step(delta: Int) {
        if (queue.isEmpty()) return
        idx = ((idx + delta) % queue.size + queue.size) % queue.size
        playCurrent()
        if (delta > 0) lifecycleScope.launch { resolveNextBatch() }
    }

    /** Opens the playing title's details screen. */
    private fun watchCurrent() {
        val item = queue.getOrNull(idx) ?: return
        if (item.type == "tv") NavigationRouter.openSeriesDetails(this, item.xtreamId, item.title, item.coverUrl.orEmpty(), "")
        else NavigationRouter.openMovieDetails(this, item.xtreamId, item.title, item.coverUrl.orEmpty(), "", "mp4")
    }

    /** Shows the current item's banner and plays its trailer; an item with none is skipped. */
    private fun playCurrent() {
        val item = queue.getOrNull(idx) ?: return
        val at = idx
        applyEnrichedBanner(item)
        playJob?.cancel()
        playJob = lifecycleScope.launch {
            if (item.resolvedUrl.isNullOrBlank()) safeResolveItem(item)
            if (idx != at) return@launch
            loadingView.visibility = View.GONE
            val url = item.resolvedUrl
            if (url.isNullOrBlank()) {
                // Nothing playable: on to the next one, unless none of the queue resolves (its title card
                // stays; the empty text is for an empty queue).
                if (queue.any { !it.resolvedUrl.isNullOrBlank() } || at + 1 < queue.size) step(1)
                return@launch
            }
            player?.let { p ->
                val source = FeaturedTrailerStore.mediaSourceForUrl(this@TrailerModeActivity, url)
                if (source != null) p.setMediaSource(source) else p.setMediaItem(MediaItem.fromUri(url))
                p.prepare()
                p.playWhenReady = true
            }
            applyEnrichedBannerBlock(item)
            queue.getOrNull(idx + 1)?.let { next -> seedGenre(this@TrailerModeActivity, next) }
        }
    }

    /** The banner: title, year · kind · genre · rating, plot, cast and poster. */
    fun applyEnrichedBanner(item: CatalogItem) {
        titleView.text = item.title
        subtitleView.text = listOfNotNull(
            item.year.takeIf { it.isNotBlank() },
            if (item.type == "tv") "Series" else "Movie",
            item.genre?.takeIf { it.isNotBlank() },
            item.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
        ).joinToString(" · ")
        overviewView.text = item.overview.orEmpty()
        castRow.removeAllViews()
        item.castNames.forEach { n ->
            castRow.addView(TextView(this).apply { text = n; setTextColor(0xCCFFFFFF.toInt()); setPadding(0, 4, 24, 4) })
        }
        posterView.setImageResource(R.drawable.vod_placeholder)
        val poster = item.posterPath?.takeIf { it.startsWith("http") } ?: item.coverUrl
        if (!poster.isNullOrBlank()) VodPosterLoader.load(poster) { bmp -> if (bmp != null && queue.getOrNull(idx) === item) posterView.setImageBitmap(bmp) }
    }

    /** Resolves the queue's items in [start, end) side by side; how many now have a trailer. */
    suspend fun resolveBatch(start: Int, end: Int): Int = coroutineScope { resolveBatchCount(this@TrailerModeActivity, start, end) }

    /** Resolves one item's trailer; a failure leaves it unresolved. */
    suspend fun safeResolveItem(item: CatalogItem) {
        runCatching { resolveItemTrailerUrl(item) }
    }

    /** The item's genres: its own, else those stored for it by an earlier visit. */
    fun genresForItem(item: CatalogItem): List<String> =
        genresForItemStatic(item).ifEmpty { genreCacheLookup(this, item.type, item.xtreamId).also { if (it.isNotEmpty()) item.cachedGenres = it } }

    suspend fun fetchProviderInfo(item: CatalogItem): ProviderInfo? = fetchProviderInfoBlock(item)

    /** TMDB's plot, genres, cast and rating for the item, when a TMDB token is set. */
    suspend fun fetchTmdbInfo(item: CatalogItem): ProviderInfo? = withContext(Dispatchers.IO) {
        val token = AppPreferences.get(this@TrailerModeActivity).tmdbReadToken.trim()
        if (token.isBlank()) return@withContext null
        val c = TmdbClient(token)
        val year = item.year.ifBlank { null }
        if (item.type == "tv") {
            val id = item.tmdbIdHint?.ifBlank { null } ?: c.searchBestTv(item.title, year)?.tmdbId ?: return@withContext null
            val d = c.getTvDetails(id) ?: return@withContext null
            ProviderInfo(d.overview.ifBlank { null }, d.genres.joinToString(", ").ifBlank { null },
                c.getTvCast(id, 6).map { it.name }, d.year, d.voteAverage.takeIf { it > 0 }?.let { String.format(java.util.Locale.US, "%.1f", it) })
        } else {
            val id = item.tmdbIdHint?.ifBlank { null } ?: c.searchBestMovie(item.title, year)?.tmdbId ?: return@withContext null
            val d = c.getMovieDetails(id) ?: return@withContext null
            ProviderInfo(d.overview.ifBlank { null }, d.genres.joinToString(", ").ifBlank { null },
                c.getMovieCast(id, 6).map { it.name }, d.year, d.voteAverage.takeIf { it > 0 }?.let { String.format(java.util.Locale.US, "%.1f", it) })
        }
    }

    /** Details from the provider's get_vod_info. */
    data class ProviderInfo(
        val overview: String?,
        val genre: String?,
        val cast: List<String>,
        val year: String?,
        val rating: String?,
    )

    companion object {
        private const val URL_CACHE_PREFS = "hudson_trailer_url_cache_v1"
        private const val GENRE_CACHE_PREFS = "hudson_trailer_genre_cache_v1"

        /** The client of the provider's get_vod_info calls. */
        val INFO_HTTP: okhttp3.OkHttpClient by lazy {
            okhttp3.OkHttpClient.Builder()
                .connectTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .build()
        }

        /** Stores an item's genre tokens, so the genre filter knows them on the next visit. */
        fun genreCacheStore(context: Context, type: String, xtreamId: String, genres: List<String>) {
            context.getSharedPreferences(GENRE_CACHE_PREFS, Context.MODE_PRIVATE).edit()
                .putString("$type:$xtreamId", genres.joinToString("|"))
                .apply()
        }

        fun genreCacheLookup(context: Context, type: String, xtreamId: String): List<String> =
            context.getSharedPreferences(GENRE_CACHE_PREFS, Context.MODE_PRIVATE)
                .getString("$type:$xtreamId", null).orEmpty().split("|").filter { it.isNotBlank() }
        private const val URL_CACHE_TTL_MS = 24L * 60L * 60L * 1000L

        @Volatile var prewarmedAll: List<CatalogItem> = emptyList()
        @Volatile var prewarmedMovies: List<CatalogItem> = emptyList()
        @Volatile var prewarmedSeries: List<CatalogItem> = emptyList()

        fun prewarmedMoviesPublic(): List<CatalogItem> = prewarmedMovies

        /** Loads the catalog pool and resolves its first trailers; see [TrailerPrewarm]. */
        suspend fun prewarm(context: Context) = coroutineScope {
            TrailerPrewarm(context.applicationContext)(this)
        }

        /** A resolved trailer URL stored within the last day, or null. */
        fun urlCacheLookup(context: Context, type: String, xtreamId: String): String? {
            val prefs = context.getSharedPreferences(URL_CACHE_PREFS, Context.MODE_PRIVATE)
            val savedAt = prefs.getLong("$type:$xtreamId:at", 0L)
            if (System.currentTimeMillis() - savedAt > URL_CACHE_TTL_MS) return null
            return prefs.getString("$type:$xtreamId", null)?.takeIf { it.isNotBlank() }
        }

        fun urlCacheStore(context: Context, type: String, xtreamId: String, url: String) {
            context.getSharedPreferences(URL_CACHE_PREFS, Context.MODE_PRIVATE).edit()
                .putString("$type:$xtreamId", url)
                .putLong("$type:$xtreamId:at", System.currentTimeMillis())
                .apply()
        }

        /** The item's genre split on comma, slash or pipe, kept in [CatalogItem.cachedGenres]. */
        fun genresForItemStatic(item: CatalogItem): List<String> {
            item.cachedGenres?.let { return it }
            val tokens = item.genre.orEmpty().split(",", "/", "|").map { it.trim() }.filter { it.isNotBlank() }
            item.cachedGenres = tokens
            return tokens
        }
    }
}
