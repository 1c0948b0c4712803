/*
 * Shows a detail screen for one movie or series described by intent extras, and hands off to
 * PlayerActivity when the user starts playback. onCreate reads the extras and closes the screen if
 * there is no id. It then renders the screen and, for movies only, fetches metadata off the main
 * thread; that metadata can replace the title and fills in the details text. Starting playback
 * passes a parental check and, for movies, a provider check, then builds a URL, records
 * continue-watching and trending data, and launches the player. The MENU key toggles the favorite,
 * mirrors the new state into a JSON cache in shared preferences, and redraws the details from the
 * last stored text. A Watch Party join starts playback automatically and closes this screen.
 */
package com.obrivio.tv.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ContentIdNormalizer
import com.obrivio.tv.data.ParentalGate
import com.obrivio.tv.data.VodUrlResolver
import com.obrivio.tv.databinding.ActivityVodDetailsBinding
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.remote.TrendingEngine
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class VodPlayerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityVodDetailsBinding
    private lateinit var prefs: AppPreferences
    /**
     * parseIntent always leaves this as "movies" or "series", and every branch below compares only
     * against those two values.
     */
    private var mode: String = "movies"
    private var vodId: String = ""
    private var title: String = ""
    private var poster: String = ""
    private var containerExt: String = "mp4"
    /**
     * Holds the continue-watching list as a JSON array string under cwKey, newest first, which
     * upsertContinueWatching caps at 24 entries.
     */
    private val cwPrefs by lazy { getSharedPreferences("hudson_continue_watching", MODE_PRIVATE) }
    private val cwKey = "continue_items_v1"
    // Resolved favorites cache: entries of { id, type, title, poster, containerExt, ts }.
    private val favResolvedPrefs by lazy { getSharedPreferences("hudson_favorites_resolved", MODE_PRIVATE) }
    private val favResolvedKey = "items_v1"
    /**
     * Kept so that renderDetails can redraw after a favorite toggle without fetching the metadata
     * again.
     */
    private var lastDetailsText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while this activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityVodDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPreferences.get(this)
        parseIntent()
        // The id keys the URL, the favorites and both caches, so without one the activity closes
        // before any UI is set up.
        if (vodId.isBlank()) {
            Toast.makeText(this, "Missing VOD id", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        setupUi()
        // Series get no metadata fetch; they show only the title from the extras and the favorite
        // line.
        if (mode == "movies") {
            loadMovieMetadata()
        }

        // Watch Party join: start playback at the given position after a short delay.
        if (intent.getBooleanExtra("wp_join", false)) {
            val wpSeekMs = intent.getLongExtra("wp_seek_ms", 0L)
            // The delay is posted on the root view, and the isFinishing check skips the join if
            // the user has already closed the screen within those 250 ms.
            binding.root.postDelayed({
                if (!isFinishing) {
                    startPlaybackAsJoiner(wpSeekMs)
                }
            }, 250L)
        }
    }

    private fun parseIntent() {
        // Each field tries several extra names in order, and the first non-null one wins. For
        // example, type "Movie" lowercases to "movie" and is then mapped to "movies"; any other
        // value, such as "episodes", falls back to "movies".
        mode = intent.getStringExtra("vod_mode")
            ?: intent.getStringExtra("type")
            ?: "movies"
        mode = mode.lowercase(Locale.getDefault())
        if (mode == "movie") mode = "movies"
        if (mode !in setOf("movies", "series")) mode = "movies"

        // The id is normalized once here, so favorite lookups, cache entries and the player extras
        // all use the same form.
        vodId = normalizeContentId(
            intent.getStringExtra("vod_id")
                ?: intent.getStringExtra("stream_id")
                ?: intent.getStringExtra("series_id")
                ?: intent.getStringExtra("id")
                ?: ""
        )

        title = intent.getStringExtra("vod_name")
            ?: intent.getStringExtra("title")
            ?: intent.getStringExtra("name")
            ?: ""

        poster = intent.getStringExtra("vod_cover")
            ?: intent.getStringExtra("posterUrl")
            ?: intent.getStringExtra("cover")
            ?: ""

        // The value falls back to "mp4" only when none of the four extras is present.
        containerExt = intent.getStringExtra("vod_ext")
            ?: intent.getStringExtra("vod_container_ext")
            ?: intent.getStringExtra("container_extension")
            ?: intent.getStringExtra("containerExt")
            ?: "mp4"
    }

    private fun setupUi() {
        // A blank title shows "Video" on screen, but the title field stays blank, so
        // upsertContinueWatching skips the entry.
        binding.title.text = title.ifBlank { "Video" }
        binding.subtitle.text = if (mode == "movies") "Movie" else "TV Show"
        // Only posters that start with "http" are loaded; if the callback gets a null bitmap, the
        // layout's default image stays.
        if (poster.startsWith("http", ignoreCase = true)) {
            VodPosterLoader.load(poster) { bmp ->
                if (bmp != null) binding.poster.setImageBitmap(bmp)
            }
        }
        binding.btnPlay.setOnClickListener { startPlayback() }
        binding.btnPlay.isFocusable = true
        binding.btnPlay.requestFocus()
        // The favorite line is shown right away, before any metadata arrives.
        renderDetails(null)
    }

    private fun normalizeContentId(raw: String): String {
        return ContentIdNormalizer.normalize(raw)
    }

    private fun loadMovieMetadata() {
        val base = prefs.baseUrl
        val user = prefs.username
        val pass = prefs.password
        // Without a full set of credentials no request is made, and the details show only the
        // favorite and key hints.
        if (base.isBlank() || user.isBlank() || pass.isBlank()) return

        lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) {
                // getOrNull turns a failed request into null, and then the details render with
                // only the favorite line.
                XtreamClient(base, user, pass).getVodInfo(vodId).getOrNull()
            }
            // A blank fetched title never overwrites the one from the extras. Replacing the field
            // also changes what playback, both caches and the trending record use later.
            info?.title?.takeIf { it.isNotBlank() }?.let {
                title = it
                binding.title.text = it
            }
            // With genre, year and plot all present, this gives "genre • year", a blank line, then
            // the plot. Blank parts are skipped, and an all-blank result is treated as no text by
            // renderDetails.
            val detailsText =
                if (info == null) null
                else buildString {
                    info.genre?.takeIf { it.isNotBlank() }?.let { append(it).append(" • ") }
                    info.year?.takeIf { it.isNotBlank() }?.let { append(it).append("\n\n") }
                    info.plot?.takeIf { it.isNotBlank() }?.let { append(it) }
                }
            renderDetails(detailsText)
        }
    }

    private fun renderDetails(extraText: String?) {
        lastDetailsText = extraText
        // The favorite state is read again from prefs on every render, so the redraw after MENU
        // shows the toggled state.
        val fav = if (mode == "movies") prefs.isMovieFavorite(vodId) else prefs.isSeriesFavorite(vodId)
        binding.detailsBody.text = buildString {
            if (!extraText.isNullOrBlank()) {
                append(extraText)
                append("\n\n")
            }
            append(if (fav) "★ Favorited (MENU to remove)" else "☆ Not favorited (MENU to add)")
            append("\n")
            append("OK/Play: Start  •  Back: Close")
        }
    }

    private fun startPlayback() {
        startPlaybackInternal(wpJoinSeekMs = 0L)
    }

    /**
     * Launches the player in Watch Party join mode, then finishes this activity.
     */
    private fun startPlaybackAsJoiner(wpSeekMs: Long) {
        startPlaybackInternal(wpJoinSeekMs = wpSeekMs)
        finish()
    }

    private fun startPlaybackInternal(wpJoinSeekMs: Long) {
        // A blocked title closes the whole screen rather than just cancelling playback.
        if (ParentalGate.shouldBlock(this, title)) { finish(); return }
        // Provider-mismatch guard: if the movie is only available on a provider that isn't
        // configured, name that provider and bail out.
        if (mode == "movies") {
            // A non-null result is the name of a provider that is not configured but has this
            // movie.
            val otherProvider = VodUrlResolver.unavailableSourceProviderName(this, vodId, title)
            if (otherProvider != null) {
                Toast.makeText(
                    this,
                    "“$title” isn't on your providers — only on $otherProvider. Add it in Settings → Providers to play.",
                    Toast.LENGTH_LONG
                ).show()
                finish()
                return
            }
        }
        val ext = containerExt
        val url = buildVodUrl()
        // Unlike the parental and provider refusals, a missing URL keeps this screen open behind
        // the error dialog.
        if (url == null) {
            PlaybackErrorDialog.showFor(
                activity = this,
                title = title,
            )
            return
        }
        // Continue-watching and trending are recorded only once a URL exists, and before the
        // player starts.
        upsertContinueWatching()
        // Record the playback for the trending engine.
        run {
            // "category_id" wins whenever it is present, even if it is blank after trimming. This
            // reads the incoming intent, because the local intent below is declared later.
            val categoryId = intent.getStringExtra("category_id")?.trim()
                ?: intent.getStringExtra("categoryId")?.trim()
            TrendingEngine.recordVodPlayback(
                this,
                mode,
                vodId,
                title,
                poster,
                categoryId,
                null
            )
        }
        // This local intent shadows the activity's own intent for the rest of the method.
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("extra_stream_url", url)
            putExtra("extra_playback_mode", "vod")
            putExtra("vod_id", vodId)
            putExtra("vod_name", title)
            putExtra("vod_cover", poster)
            putExtra("vod_ext", ext)
            putExtra("vod_mode", mode)
            // Watch Party join: pass the seek position to the player.
            if (wpJoinSeekMs > 0L) {
                putExtra("wp_seek_ms", wpJoinSeekMs)
                putExtra("wp_join", true)
            }
        }
        startActivity(intent)
    }

    private fun buildVodUrl(): String? {
        val built = VodUrlResolver.resolveMovieUrl(this, vodId, containerExt, title)
        return built.ifBlank { null }
    }

    /**
     * Called after prefs.toggle*Favorite*() returns the new state. Keeps the local "resolved
     * favorites" cache in sync with it.
     */
    private fun upsertResolvedFavoriteCache(nowFav: Boolean) {
        val id = vodId.trim()
        val type = if (mode == "series") "series" else "movie"
        // Uses the current title, which loaded metadata may have replaced, never the on-screen
        // placeholder.
        val titleNow = title.trim()
        val posterNow = poster.trim()
        val ext = containerExt.trim()
        if (id.isBlank()) return
        // A missing or unparsable stored value is treated as an empty list, so a corrupt cache is
        // overwritten instead of throwing.
        val raw = favResolvedPrefs.getString(favResolvedKey, null)?.trim().orEmpty()
        val arr = runCatching { if (raw.isBlank()) JSONArray() else JSONArray(raw) }.getOrDefault(JSONArray())
        // Remove any existing entry for (id,type)
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val sid = obj.optString("id").trim()
            // Stored types are compared in lowercase, while ids are compared exactly after
            // trimming.
            val st = obj.optString("type").trim().lowercase(Locale.getDefault())
            if (sid != id || st != type) kept.put(obj)
        }
        val out = JSONArray()
        // A new entry is written only when the item is now a favorite and both title and poster
        // are known. Unfavoriting, or missing data, just drops the old entry.
        if (nowFav && titleNow.isNotBlank() && posterNow.isNotBlank()) {
            out.put(JSONObject().apply {
                put("id", id)
                put("type", type)
                put("title", titleNow)
                put("poster", posterNow)
                if (type == "movie" && ext.isNotBlank()) put("containerExt", ext)
                put("ts", System.currentTimeMillis())
            })
        }
        // The new entry goes first, then older ones up to 120 in total. For example, 120 stored
        // entries plus a new favorite keep the new one and the first 119, dropping the last.
        var count = out.length()
        for (i in 0 until kept.length()) {
            if (count >= 120) break
            out.put(kept.get(i))
            count++
        }
        favResolvedPrefs.edit().putString(favResolvedKey, out.toString()).apply()
    }

    private fun upsertContinueWatching() {
        if (vodId.isBlank() || title.isBlank() || poster.isBlank()) return
        val raw = cwPrefs.getString(cwKey, "[]") ?: "[]"
        val arr = JSONArray(raw)
        val next = JSONArray()
        val nextId = vodId
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // Any earlier entry with the same id is removed whatever its type, so replaying an
            // item moves it to the front.
            if (obj.optString("id") != nextId) next.put(obj)
        }
        val merged = JSONArray().apply {
            put(
                JSONObject().apply {
                    put("id", nextId)
                    put("title", title)
                    put("poster", poster)
                    put("type", if (mode == "series") "series" else "movie")
                    put("containerExt", containerExt)
                }
            )
        }
        // For example, 24 stored entries plus a new id keep the new entry and the first 23,
        // dropping the oldest.
        for (i in 0 until next.length()) {
            if (merged.length() >= 24) break
            merged.put(next.get(i))
        }
        cwPrefs.edit().putString(cwKey, merged.toString()).apply()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back closes the screen directly instead of going through the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        // Center and Enter start playback wherever focus is, not only on the Play button.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            startPlayback()
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Toggle favorite for the current mode.
            val nowFav = if (mode == "movies") prefs.toggleMovieFavoriteAutoTagged(vodId) else prefs.toggleSeriesFavoriteAutoTagged(vodId)
            upsertResolvedFavoriteCache(nowFav)
            // Reusing the stored text keeps the fetched metadata on screen after the toggle.
            renderDetails(lastDetailsText)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
