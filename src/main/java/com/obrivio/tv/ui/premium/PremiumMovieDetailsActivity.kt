/*
 * Helpers shared by the Premium detail screens, plus the movie detail screen. The top-level
 * functions choose the credentials and VOD store a title is read from, and normalise catalog names
 * so they can be matched. The activity takes its title from the launching intent and shows it at
 * once. One coroutine then fills the page in order: panel details, TMDB backdrops, ambient tint,
 * variant chips and the similar row. A clicked variant chip is kept in activity state and is what
 * Play resolves; Send lists online devices and sends the movie to the one picked.
 */
package com.obrivio.tv.ui.premium

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.VodUrlResolver
import com.obrivio.tv.data.VodVariantResolver
import com.obrivio.tv.databinding.ActivityPremiumMovieDetailsBinding
import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.ui.NavigationRouter
import com.obrivio.tv.ui.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The panel address, user and password of [providerId] (blank: the primary's, then the app's login). */
internal fun premiumCreds(ctx: Context, providerId: String): Triple<String, String, String> {
    // Any failure getting the repository is swallowed and leaves null, so the app preferences are
    // used.
    val repo = runCatching { ProviderRepository.get(ctx) }.getOrNull()
    // A blank id, or one the repository doesn't know, falls through to the first provider flagged
    // primary.
    val p = repo?.let { r -> providerId.takeIf { it.isNotBlank() }?.let { r.byId(it) } ?: r.list().firstOrNull { it.isPrimary } }
    // A provider whose base URL is blank counts as missing, so the whole triple then comes from
    // the preferences and its user and password are not used.
    if (p != null && p.baseUrl.isNotBlank()) return Triple(p.baseUrl, p.username, p.password)
    val prefs = AppPreferences.get(ctx)
    return Triple(prefs.baseUrl, prefs.username, prefs.password)
}

/** The VOD store to read for [mode]: the primary provider's once synced, else the merged one. */
internal fun premiumStorePid(ctx: Context, mode: String): String = runCatching {
    val db = VodDatabase.get(ctx)
    // Cases: if the primary store ever synced, it is used. If the primary never synced but the
    // merged one did, the merged store is used. If neither synced, the primary is used. A
    // timestamp of zero or less counts as never synced, and any failure opening the database also
    // yields the primary.
    if (db.updatedAt("primary-xtream", mode) > 0L || db.updatedAt("__merged__", mode) <= 0L) "primary-xtream" else "__merged__"
}.getOrDefault("primary-xtream")

/**
 * Three case-insensitive alternatives, removed wherever they match. The first is a leading code
 * such as "EN - " or "FR-CA | ": one to six letters, digits or plus signs per hyphenated part,
 * then a -, | or : separator. The second is a trailing 19xx or 20xx year, optionally in
 * parentheses or brackets. The third is the whole words 4K, UHD, FHD, HD, SD, HEVC and MULTI.
 * Example: "EN - The Matrix 4K (1999)" loses "EN - ", "4K" and " (1999)" and trims to "The
 * Matrix".
 */
private val TITLE_NOISE = Regex("""^\s*[A-Z0-9+]{1,6}(?:-[A-Z0-9+]{1,6})*\s+[-|:]\s+|[\s(\[]*(?:19|20)\d{2}[)\]]?\s*$|\b(4K|UHD|FHD|HD|SD|HEVC|MULTI)\b""", RegexOption.IGNORE_CASE)

/** A catalog name without its provider code, year and quality tags. */
internal fun premiumCleanTitle(name: String): String = name.replace(TITLE_NOISE, "").trim().trimEnd('-', '|', ':').trim()

/** A catalog name and a TMDB title name the same title (case, punctuation and tags aside). */
internal fun premiumTitlesMatch(name: String, title: String): Boolean {
    // The key is the cleaned name, lowercased, with everything but letters and digits removed.
    // Example: "EN - Spider-Man (2002)" and "spider man" both key to "spiderman".
    fun key(s: String) = premiumCleanTitle(s).lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "")
    val a = key(name)
    // A name that cleans to nothing never matches, not even another empty one.
    return a.isNotBlank() && a == key(title)
}

/**
 * Premium movie details: backdrop, poster, synopsis and facts from the panel, the language and
 * quality copies of the title (variants), titles like it that this catalog carries, Play (the
 * chosen variant, else the movie, an HD copy first when the title looks 4K) and Send to another
 * TV of the household.
 */
class PremiumMovieDetailsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPremiumMovieDetailsBinding

    /**
     * Set in onCreate from the pmd_* extras. Missing extras become empty strings, so these are
     * initialised before load or any button can read them.
     */
    lateinit var movieId: String
    lateinit var movieName: String
    var movieCover = ""
    var categoryId = ""
    var containerExt = "mp4"
    /**
     * Provider the title came from. resolveCreds hands it to premiumCreds, where blank means the
     * primary, then the app login.
     */
    private var sourceProvider = ""
    /**
     * TMDB id from the intent, otherwise filled in by load from the panel details. TMDB backdrops
     * are fetched only once it is non-null.
     */
    var tmdbHint: String? = null
    /**
     * Set once from the catalog name in onCreate and not changed elsewhere in this class.
     */
    var hdPreferred = false
    /** The id at the provider: a merged id is "<provider>::<id>". */
    val providerMovieId: String get() = movieId.substringAfter("::")
    /**
     * A getter, so each read looks the store up again and follows a sync that finished while the
     * screen was open.
     */
    val vodStorePid: String get() = premiumStorePid(this, "movies")
    /**
     * Null until a variant chip is clicked. play passes it to the URL resolver and takes the
     * player's id and name from its item.
     */
    private var variant: VodVariantResolver.Variant? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPremiumMovieDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Extras are read before any view work that depends on them; absent ones become empty,
        // never null.
        movieId = intent.getStringExtra("pmd_movie_id").orEmpty()
        movieName = intent.getStringExtra("pmd_movie_name").orEmpty()
        movieCover = intent.getStringExtra("pmd_movie_cover").orEmpty()
        categoryId = intent.getStringExtra("pmd_category_id").orEmpty()
        // A missing or blank container extension falls back to mp4.
        containerExt = intent.getStringExtra("pmd_container_ext")?.ifBlank { null } ?: "mp4"
        sourceProvider = intent.getStringExtra("pmd_source_provider").orEmpty()
        tmdbHint = intent.getStringExtra("pmd_tmdb_id")?.ifBlank { null }
        hdPreferred = VodUrlResolver.looksFourK(movieName)

        binding.premMdBrand.text = "MOVIE"
        binding.premMdTitle.text = premiumCleanTitle(movieName)
        binding.premMdDetailsTitle.text = premiumCleanTitle(movieName)
        binding.premMdSyn.text = intent.getStringExtra("pmd_overview").orEmpty()
        // The long story text starts as the intent overview; both it and the synopsis are replaced
        // when the panel supplies a plot.
        binding.premMdStory.text = binding.premMdSyn.text
        binding.premMdResumeBar.visibility = View.GONE
        binding.premMdBrowsePanel.visibility = View.GONE
        // The intent cover fills both poster and backdrop until load finds a better backdrop.
        if (movieCover.isNotBlank()) { binding.premMdPoster.load(movieCover); binding.premMdBackdrop.load(movieCover) }
        binding.premMdActions.removeAllViews()
        // The buttons are built even for a title that can't be opened. Play takes the initial
        // focus for remote navigation.
        addAction("▶  Play") { play() }.requestFocus()
        addAction("⇪  Send to TV") { sendToTv() }
        binding.premMdStatus.text = ""
        // Without an id, load is never started and the status line says so.
        if (movieId.isBlank()) { binding.premMdStatus.text = "This title can't be opened."; return }
        load()
    }

    private fun addAction(label: String, onClick: () -> Unit): TextView {
        // Density converts the dp paddings and margin into pixels.
        val d = resources.displayMetrics.density
        val b = TextView(this).apply {
            text = label
            textSize = 15f
            setTextColor(PremiumPalette.ink)
            isFocusable = true
            setPadding((18 * d).toInt(), (10 * d).toInt(), (18 * d).toInt(), (10 * d).toInt())
            setBackgroundResource(R.drawable.prem_cat_selector)
            setOnClickListener { onClick() }
        }
        // -2, -2 is WRAP_CONTENT for width and height; the end margin spaces the buttons along the
        // row.
        binding.premMdActions.addView(b, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = (12 * d).toInt() })
        // Returned so onCreate can give Play the focus.
        return b
    }

    /**
     * Runs on the main thread and hops to IO for each lookup. The steps are sequential, so each
     * section waits for the earlier ones. The TMDB backdrop is loaded after the panel's, so it
     * wins.
     */
    private fun load() = lifecycleScope.launch {
        val info = withContext(Dispatchers.IO) { loadMovieDetails(this@PremiumMovieDetailsActivity) }
        if (info != null) {
            info.plot?.takeIf { it.isNotBlank() }?.let { binding.premMdSyn.text = it; binding.premMdStory.text = it }
            // Meta joins the year (else the release date's first four characters), genre, duration
            // and a starred rating, skipping a blank or "0" rating and any blank part. For
            // example, genre Drama and rating 7.1 with no year or duration give "Drama   ·   ★
            // 7.1".
            binding.premMdDetailsMeta.text = listOfNotNull(info.year ?: info.releaseDate?.take(4), info.genre, info.duration,
                info.rating?.takeIf { it.isNotBlank() && it != "0" }?.let { "★ $it" }).filter { it.isNotBlank() }.joinToString("   ·   ")
            info.director?.takeIf { it.isNotBlank() }?.let { binding.premMdCastTitle.text = "Director: $it" }
            // At most the first eight comma-separated names, trimmed and non-blank, replace the
            // cast row.
            info.cast?.split(',')?.map { it.trim() }?.filter { it.isNotBlank() }?.take(8)?.let { names ->
                binding.premMdCast.removeAllViews()
                names.forEach { n -> binding.premMdCast.addView(TextView(this@PremiumMovieDetailsActivity).apply { text = n; setTextColor(PremiumPalette.ink2); setPadding(0, 0, 24, 0) }) }
            }
            info.backdropUrl?.takeIf { it.isNotBlank() }?.let { binding.premMdBackdrop.load(it) }
            // An id that came with the intent is kept; the panel's id only fills a gap.
            if (tmdbHint == null) tmdbHint = info.tmdbId?.ifBlank { null }
        }
        // A missing or unreadable token reads as blank, which skips the TMDB backdrop step.
        val token = runCatching { AppPreferences.get(this@PremiumMovieDetailsActivity).tmdbReadToken.trim() }.getOrDefault("")
        val tid = tmdbHint
        // Only the first extra backdrop is used.
        if (token.isNotBlank() && tid != null) withContext(Dispatchers.IO) { fetchMoreBackdrops(token, tid) }.firstOrNull()?.let { binding.premMdBackdrop.load(it) }
        // Zero from the colour lookup means no colour. Otherwise the colour keeps its RGB and gets
        // alpha 0x55 (85 of 255), so the root is tinted about one third opaque.
        if (movieCover.isNotBlank()) loadAmbientColor(this@PremiumMovieDetailsActivity, movieCover).takeIf { it != 0 }
            ?.let { binding.premMdRoot.setBackgroundColor((it and 0x00FFFFFF) or 0x55000000) }
        // Variant chips are built after the page facts and before the similar row, which waits for
        // them.
        val variants = withContext(Dispatchers.IO) { loadMovieVariants(this@PremiumMovieDetailsActivity) }
        showVariants(variants)
        val similar = withContext(Dispatchers.IO) { fetchCarriedSimilar(this@PremiumMovieDetailsActivity) }
        showSimilar(similar)
    }

    /**
     * With zero or one variant there is nothing to choose, so the row is hidden and left empty.
     */
    private fun showVariants(variants: List<VodVariantResolver.Variant>) {
        binding.premMdVariants.removeAllViews()
        binding.premMdVariantsScroll.visibility = if (variants.size > 1) View.VISIBLE else View.GONE
        if (variants.size <= 1) return
        val d = resources.displayMetrics.density
        variants.forEach { v ->
            binding.premMdVariants.addView(TextView(this).apply {
                // Chip label: the language label, then the quality.
                text = "${v.lang.label}  ${v.quality}"
                setTextColor(PremiumPalette.ink)
                isFocusable = true
                setPadding((14 * d).toInt(), (8 * d).toInt(), (14 * d).toInt(), (8 * d).toInt())
                setBackgroundResource(R.drawable.prem_cat_selector)
                setOnClickListener {
                    // The chosen variant is remembered for play. Every chip is reset to ink before
                    // this one turns gold, so one chip at most is highlighted.
                    variant = v
                    for (i in 0 until binding.premMdVariants.childCount) (binding.premMdVariants.getChildAt(i) as TextView).setTextColor(PremiumPalette.ink)
                    setTextColor(PremiumPalette.gold)
                }
            }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = (10 * d).toInt() })
        }
    }

    /**
     * Each pair is a TMDB suggestion and the catalog item it matched; the heading hides when the
     * list is empty.
     */
    private fun showSimilar(list: List<Pair<TmdbClient.SimilarItem, VodItem>>) {
        binding.premMdSimilar.removeAllViews()
        binding.premMdSimilarTitle.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        val d = resources.displayMetrics.density
        list.forEach { (s, v) ->
            val cell = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; isFocusable = true; setBackgroundResource(R.drawable.prem_cat_selector) }
            // The TMDB poster is preferred and the catalog cover used when it is blank. Nothing is
            // loaded when both are blank.
            val img = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            (s.posterUrl.ifBlank { v.coverUrl.orEmpty() }).takeIf { it.isNotBlank() }?.let { img.load(it) }
            cell.addView(img, LinearLayout.LayoutParams((110 * d).toInt(), (165 * d).toInt()))
            // The label falls back to the cleaned catalog name when TMDB gives no title.
            cell.addView(TextView(this).apply { text = s.title.ifBlank { premiumCleanTitle(v.name) }; setTextColor(PremiumPalette.ink2); maxLines = 1 })
            cell.setOnClickListener {
                // Opens another movie details screen for the catalog item. It passes the
                // suggestion's TMDB id (else the item's) so that screen starts with a hint; a
                // missing extension becomes mp4.
                NavigationRouter.openPremiumMovieDetails(this, v.id, v.name, v.coverUrl.orEmpty(), v.categoryId,
                    v.containerExtension ?: "mp4", v.sourceProviderId, v.synopsis.orEmpty(), s.tmdbId.ifBlank { v.tmdbId })
            }
            binding.premMdSimilar.addView(cell, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = (12 * d).toInt() })
        }
    }

    private fun play() = lifecycleScope.launch {
        // Resolution runs on IO with the selected variant, or with null for the movie itself.
        val url = withContext(Dispatchers.IO) { resolvePlayableMovieUrl(variant) }
        // A blank URL stops here with a status line instead of opening the player.
        if (url.isBlank()) { binding.premMdStatus.text = "This movie has no playable stream."; return@launch }
        // The player gets the variant's id and name when one was chosen, but always this screen's
        // cover.
        val v = variant?.item
        startActivity(Intent(this@PremiumMovieDetailsActivity, PlayerActivity::class.java)
            .putExtra("extra_stream_url", url)
            .putExtra("extra_playback_mode", "vod")
            .putExtra("vod_mode", "movies")
            .putExtra("vod_id", v?.id ?: movieId)
            .putExtra("vod_name", v?.name ?: movieName)
            .putExtra("vod_cover", movieCover))
    }

    private fun sendToTv() = lifecycleScope.launch {
        // Devices are fetched on IO; an empty list only updates the status line.
        val devices = withContext(Dispatchers.IO) { fetchCastDevices() }
        if (devices.isEmpty()) { binding.premMdStatus.text = "No other TV is online."; return@launch }
        AlertDialog.Builder(this@PremiumMovieDetailsActivity)
            .setTitle("Play on another TV")
            .setItems(devices.map { it.deviceName + if (it.inUse) " (in use)" else "" }.toTypedArray()) { _, i ->
                lifecycleScope.launch(Dispatchers.IO) {
                    // Anything thrown while sending counts as failure. The outcome is written on
                    // the main thread because this block runs on IO.
                    val ok = runCatching { sendCastPlayMovie(devices[i]) }.isSuccess
                    withContext(Dispatchers.Main) { binding.premMdStatus.text = if (ok) "Sent to ${devices[i].deviceName}" else "Couldn't reach ${devices[i].deviceName}" }
                }
            }
            .show()
    }

    /**
     * Bind the shared helpers to this screen's source provider.
     */
    fun resolveCreds(): Triple<String, String, String> = premiumCreds(this, sourceProvider)
    fun matchesTitle(name: String, title: String): Boolean = premiumTitlesMatch(name, title)
    fun cleanSimilarTitle(name: String): String = premiumCleanTitle(name)
}
