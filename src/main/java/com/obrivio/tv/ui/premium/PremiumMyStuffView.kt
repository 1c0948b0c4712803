/*
 * Builds a TV "My Stuff" screen as a FrameLayout with a fixed icon rail on the left and a vertical
 * column of sections, each a horizontal RecyclerView of tiles. Each attach runs build(), which
 * fills the column from the progress store, channel favorites and the saved-title id lists.
 * Saved-title rows are painted from a persisted JSON snapshot; when that snapshot misses any id, a
 * coroutine resolves the ids from the database or the preloaded catalogs and swaps the three
 * sections. D-pad moves between the rail and the rows are routed by hand, and a global focus
 * listener slides the column so the focused tile stays visible. Long-press opens a quick-menu
 * overlay, and detaching cancels all coroutine work.
 */
package com.obrivio.tv.ui.premium

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.SecondaryVodIndex
import com.obrivio.tv.data.VodDatabase
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.ui.NavigationRouter
import com.obrivio.tv.ui.premium.vod.PremiumVodEnrichment
import com.obrivio.tv.ui.premium.vod.PremiumVodPreloadCache
import com.obrivio.tv.ui.premium.vod.PremiumVodQuickMenu
import java.util.Locale
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * "My Stuff" hub: an icon rail on the left and horizontal tile rows — Continue Watching
 * (with playback progress), Favorite Channels, Watch Later, Favorites and Classics.
 * Reuses the item_premium_vod_card / item_premium_vod_poster_card tiles. OK opens the
 * detail screen.
 */
class PremiumMyStuffView(
    context: Context,
) : FrameLayout(context) {

    /**
     * Parent of every coroutine started from scope; cancelling it in onDetachedFromWindow stops
     * any saved-title lookup that is still pending.
     */
    private val viewJob: CompletableJob = Job()
    /**
     * Main dispatcher so lookup results can touch views directly; the database read switches to IO
     * explicitly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + viewJob)
    /**
     * The running saved-title lookup, if any. build() cancels it before clearing rows so an older
     * lookup cannot add sections to a newer build.
     */
    private var savedLookup: Job? = null
    /**
     * Vertical column: the title TextView at index 0, then one section per row in screen order.
     * Scrolling is done by changing its translationY, not with a ScrollView.
     */
    private val content: LinearLayout

    /**
     * Read only inside build(), which runs on attach or when the quick menu closes with a rebuild.
     * Assigning it later changes nothing on screen until one of those happens.
     */
    var channels: List<XtreamChannel> = emptyList()
    /** Tap a favorite-channel tile → tune it. */
    var onTuneChannel: ((XtreamChannel) -> Unit)? = null

    /**
     * Truncates toward zero: 50 dp at density 1.5 gives 75 px, and 40 dp at density 1.33 gives
     * 53.2, stored as 53.
     */
    private val dpToPx = { dp: Int ->
        val d = resources.displayMetrics.density
        (dp * d).toInt()
    }

    /** Keeps the focused tile vertically on screen, in both directions, by sliding the content column. */
    private val focusScroll = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
        if (newFocus != null && isDescendantOf(content, newFocus)) scrollToFocused(newFocus)
    }

    /**
     * Each attach rebuilds every row, so the screen re-reads preferences and progress whenever it
     * comes back into a window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        build()
        // Registered on the tree-wide observer, so it sees every focus change in the window;
        // focusScroll itself filters to views inside content.
        viewTreeObserver.addOnGlobalFocusChangeListener(focusScroll)
        // Rows may not be laid out yet on the first pass; retry once shortly after.
        post {
            // Posted so that focus is requested after the first layout. A false result means no
            // row had tiles or the request failed, and there is exactly one retry, 120 ms later.
            if (!focusFirstContentTile()) postDelayed({ focusFirstContentTile() }, 120L)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // ViewTreeObserver throws IllegalStateException when it is no longer alive; runCatching
        // absorbs that during teardown.
        runCatching { viewTreeObserver.removeOnGlobalFocusChangeListener(focusScroll) }
        viewJob.cancel()
    }

    /**
     * Computes the tile's top relative to this view and moves content only when the tile plus
     * margins crosses an edge. Example at density 1 with height 1080: top 900 and tile height 180
     * give bottom 900+180+22 = 1102. Then 1102+40 > 1080, so delta is -62 and the column rises 62
     * px. With top 10, 10-40 < 0 and delta is +30.
     */
    private fun scrollToFocused(v: View) {
        // Posted so that positions are read after the focus change has been applied and laid out.
        v.post {
            // Nothing to measure against before this view has a height; a tile recycled away
            // before the post runs is ignored.
            if (height <= 0 || !v.isAttachedToWindow) return@post
            // The poster plate when the tile has one; fall back to a fixed size for
            // unmeasured tiles.
            val tile: View = v.findViewById(R.id.premVodPosterPlate) ?: v
            // An unmeasured tile would report 0 and never trigger a lift, so a 180 dp height is
            // assumed instead.
            val th = if (tile.height > 0) tile.height else dpToPx(180)
            val loc = IntArray(2); tile.getLocationOnScreen(loc)
            val me = IntArray(2); getLocationOnScreen(me)
            val top = loc[1] - me[1]
            val bottom = top + th + dpToPx(22)   // + the focus-grow overshoot so Down never clips it
            val slack = dpToPx(40)               // breathing room so the tile clears both edges
            val delta = when {
                bottom + slack > height -> -(bottom + slack - height)   // lift the row (Down)
                top - slack < 0 -> -(top - slack)                       // drop the row (Up)
                else -> return@post                                     // already fully visible
            }
            // Capped at 0 so an Up move can never push the column below its resting position,
            // which keeps the title from drifting down.
            val target = (content.translationY + delta).coerceAtMost(0f)
            content.animate().translationY(target).setDuration(160L).start()
        }
    }

    /**
     * Starts from view.parent, so a view is not counted as its own descendant.
     */
    private fun isDescendantOf(ancestor: View, view: View): Boolean {
        var p: ViewParent? = view.parent
        while (p != null) {
            if (p === ancestor) return true
            p = p.parent
        }
        return false
    }

    /**
     * Looks exactly two levels down: section LinearLayouts, then their RecyclerView children. The
     * title is not a ViewGroup, and empty sections hold only a TextView, so neither contributes.
     * The result is in screen order, which the Up/Down jumps depend on.
     */
    private fun contentRows(): List<RecyclerView> {
        val rows = mutableListOf<RecyclerView>()
        for (i in 0 until content.childCount) {
            val c = content.getChildAt(i)
            if (c is ViewGroup) {
                for (j in 0 until c.childCount) {
                    val rv = c.getChildAt(j) as? RecyclerView ?: continue
                    rows += rv
                }
            }
        }
        return rows
    }

    /**
     * dir is +1 for Down and -1 for Up. False when the row is unknown or already first or last, so
     * the key falls through to default focus handling.
     */
    private fun focusAdjacentRow(fromRow: RecyclerView, dir: Int): Boolean {
        val rows = contentRows()
        val i = rows.indexOf(fromRow)
        val next = i + dir
        if (i >= 0 && next in rows.indices) return focusRowFirstTile(rows[next])
        return false
    }

    /**
     * Child 0 is the first attached item view, which after horizontal scrolling need not be
     * adapter position 0. With no children laid out yet, it falls back to focusing the
     * RecyclerView itself.
     */
    private fun focusRowFirstTile(row: RecyclerView): Boolean {
        val first = row.getChildAt(0) ?: return row.requestFocus()
        return first.requestFocus()
    }

    /**
     * False when no section has tiles, for example when everything shows an empty message.
     */
    private fun focusFirstContentTile(): Boolean {
        val row = contentRows().firstOrNull() ?: return false
        return focusRowFirstTile(row)
    }

    /**
     * Receives the rail route on click; while null, rail clicks do nothing.
     */
    var onNavigate: ((PremiumRoute) -> Unit)? = null

    /**
     * Runs before the first attach and creates the rail, the content column and the title, so
     * build() can rely on the title sitting at index 0.
     */
    init {
        setBackgroundColor(PremiumPalette.navy)

        // The rail is 50 dp wide, matching content's 50 dp left margin below, so the column starts
        // right where the rail ends.
        addView(buildRail(), LayoutParams(dpToPx(50), LayoutParams.MATCH_PARENT))

        content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(40), dpToPx(26), dpToPx(40), dpToPx(48))
            // Clipping is off here, in each section and in each row, so tiles that grow on focus
            // can draw past their parents' bounds.
            clipToPadding = false
            clipChildren = false
        }
        // WRAP_CONTENT height lets the column grow taller than the screen; the overflow is reached
        // through translationY.
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dpToPx(50)
        })

        // Top brand mark: the brand name in ink, the rest in gold.
        content.addView(TextView(context).apply {
            // The span colors only the first word, as long as "Beacon".length; the rest of the
            // text takes the gold text color set below.
            text = SpannableStringBuilder("Beacon My Stuff").apply {
                setSpan(ForegroundColorSpan(
                    ContextCompat.getColor(context, R.color.prem_ink)),
                    0, "Beacon".length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            setTextColor(PremiumPalette.gold)
            textSize = 12f
            letterSpacing = 0.22f
            typeface = Typeface.MONOSPACE
        })
    }

    /**
     * Rebuilds the rows below the title. Continue Watching and Favorite Channels come from
     * local storage. Watch Later, Favorites and Classics paint first from the last saved tile
     * snapshot (or a "Loading…" label); when the snapshot doesn't cover every saved id they are
     * resolved in the background and swapped in. Section order: Continue Watching, Favorite
     * Channels, Watch Later, Favorites, Classics.
     */
    private fun build() {
        // Must run before the rows are removed, or a finishing lookup would remove stale
        // placeholders and append duplicate sections.
        savedLookup?.cancel()
        // Removes every section but keeps the title at index 0.
        while (content.childCount > 1) content.removeViewAt(1)   // keep the title at index 0
        // A rebuilt column starts unscrolled; otherwise a prior lift would hide the new top rows.
        content.translationY = 0f
        val prefs = AppPreferences.get(context)

        // 1) Continue Watching — from the client progress store (movies + series episodes).
        val continueTiles = runCatching { buildContinueTiles() }.getOrDefault(emptyList())
        // Any failure while reading progress yields an empty section with its hint instead of an
        // exception out of build().
        addSection("Continue Watching", continueTiles, "Nothing in progress yet — start a movie or show and it lands here.")

        // 2) Favorite Channels — favorite stream ids → current channel rows.
        val favCh = prefs.channelFavorites.toHashSet()
        // Keeps the order of the channels list, not the order of the favorites; a favorite id with
        // no matching channel is simply absent.
        val channels = channels.filter { it.id in favCh }
        // A blank stream icon becomes null art, which makes TileVH clear the image instead of
        // loading.
        val chTiles = channels.map { ch ->
            Tile(ch.streamIcon.takeIf { it.isNotBlank() }, ch.name.trim(), onClick = { onTuneChannel?.invoke(ch) })
        }
        addSection("Favorite Channels", chTiles,
            "No favorite channels yet — hold OK on a channel in the guide.")

        // 3-5) Saved VOD rows: movie ids + series ids per list.
        fun idsOf(move: () -> List<String>, series: () -> List<String>): HashSet<String> =
            runCatching { HashSet<String>().apply { addAll(move()); addAll(series()) } }.getOrDefault(HashSet())
        val wlIds = idsOf({ prefs.watchLaterIds }, { prefs.seriesWatchLaterIds })
        val favIds = idsOf({ prefs.favoriteIds }, { prefs.seriesFavoriteIds })
        val classicIds = idsOf({ prefs.classicIds }, { prefs.seriesClassicIds })
        // The message shows only when a section has no tiles. If any id is in the snapshot,
        // snapTilesFor returns tiles and no text appears, so "Loading…" is visible only when none
        // of the section's ids are in the snapshot.
        fun coverText(snap: Map<String, SnapEntry>, ids: Set<String>, empty: String): String = when {
            ids.isEmpty() -> empty
            ids.all { snap.containsKey(it) } -> empty
            else -> "Loading…"
        }
        // With no saved ids at all, neither the snapshot nor a lookup is needed.
        if (wlIds.isEmpty() && favIds.isEmpty() && classicIds.isEmpty()) {
            addSection("Watch Later", emptyList(), "Nothing saved yet — hold OK on a movie or show in On Demand and choose Watch Later.")
            addSection("Favorites", emptyList(), "No favorites yet — hold OK on a movie or show and choose Favorite. Shared with TV Box Live.")
            addSection("Classics", emptyList(), "No classics yet — mark them here or in TV Box Live; the list is shared.")
        } else {
            val snap = readTileSnapshot()
            val allIds = wlIds + favIds + classicIds
            // True only when the snapshot covers every id across all three lists. Example: Watch
            // Later {a,b}, Favorites {c}, snapshot {a,b}: c is missing, so the lookup runs and
            // replaces all three sections.
            val hasSnap = allIds.isNotEmpty() && allIds.all { it in snap }
            val wlCover = addSection("Watch Later", snapTilesFor(wlIds, snap),
                coverText(snap, wlIds, "Nothing saved yet — hold OK on a movie or show in On Demand and choose Watch Later."))
            val favCover = addSection("Favorites", snapTilesFor(favIds, snap),
                coverText(snap, favIds, "No favorites yet — hold OK on a movie or show and choose Favorite. Shared with TV Box Live."))
            val clsCover = addSection("Classics", snapTilesFor(classicIds, snap),
                coverText(snap, classicIds, "No classics yet — mark them here or in TV Box Live; the list is shared."))
            // The exact section views returned by addSection, kept so the lookup removes these and
            // nothing else.
            val placeholders = listOf(wlCover, favCover, clsCover)
            if (!hasSnap) savedLookup = scope.launch {
                val map = HashMap<String, Pair<VodItem, Boolean>>()
                // Database path only on devices that are not high-RAM merge devices and only when
                // vodDbMode is set; every other case reads the preloaded catalogs.
                if (!PremiumVodPreloadCache.highRamMergeDevice(context) && prefs.vodDbMode) {
                    // Without the in-memory catalogs, resolve the saved ids from the database (kept only in big-catalog mode) off the main thread.
                    if (allIds.isNotEmpty()) withContext(Dispatchers.IO) {
                        val db = VodDatabase.get(context)
                        // Movies are read first and the containsKey check skips later hits, so an
                        // id found in both modes resolves as a movie.
                        for ((mode, isSeries) in listOf("movies" to false, "series" to true)) {
                            // myStuffPid picks the provider id per mode, so movies and series may
                            // come from different providers.
                            for (item in db.itemsByIds(myStuffPid(mode), mode, allIds)) {
                                if (!map.containsKey(item.id)) map[item.id] = item to isSeries
                            }
                        }
                    }
                } else {
                    // Resolve from the preloaded catalogs; series are only loaded when a series id is saved.
                    val movieCat = runCatching {
                        PremiumVodPreloadCache.getOrLoad(context, MergedVodCatalog.Mode.MOVIES)
                    }.getOrNull()
                    // Only the series lists decide whether the series catalog is loaded; a run
                    // with only movie ids skips it.
                    val seriesIds = runCatching {
                        prefs.seriesWatchLaterIds + prefs.seriesFavoriteIds + prefs.seriesClassicIds
                    }.getOrDefault(emptyList())
                    val seriesCat = if (seriesIds.isNotEmpty()) runCatching {
                        PremiumVodPreloadCache.getOrLoad(context, MergedVodCatalog.Mode.SERIES)
                    }.getOrNull() else null
                    // Movies are added unconditionally, and series only for ids still absent,
                    // which keeps the same movie-first precedence as the database path.
                    movieCat?.items?.forEach { map[it.id] = it to false }
                    seriesCat?.items?.forEach { if (!map.containsKey(it.id)) map[it.id] = it to true }
                }
                // The catalog loads above swallow a cancel from build(); stop before touching the rows.
                ensureActive()
                // tilesFor skips ids missing from the map, so unresolved saved titles are left out
                // rather than shown as blanks.
                val wl = tilesFor(map, wlIds)
                val fav = tilesFor(map, favIds)
                val cls = tilesFor(map, classicIds)
                // Replace the placeholder sections with the resolved ones, in the same order.
                placeholders.forEach { content.removeView(it) }
                addSection("Watch Later", wl, "Nothing saved yet — hold OK on a movie or show in On Demand and choose Watch Later.")
                addSection("Favorites", fav, "No favorites yet — hold OK on a movie or show and choose Favorite. Shared with TV Box Live.")
                addSection("Classics", cls, "No classics yet — mark them here or in TV Box Live; the list is shared.")
                // Only resolved tiles are stored, so an id that failed to resolve is still missing
                // next time and triggers another lookup.
                writeTileSnapshot(wl + fav + cls)   // persist → the next open paints complete rows right away
            }
        }
    }

    /** Prefers the enrichment cache's poster art, then the provider's cover image. */
    private fun posterOf(item: VodItem, isSeries: Boolean): String? {
        // Any exception from the cache counts as no art, and a blank URL falls through to the
        // cover image.
        val tmdb = runCatching { PremiumVodEnrichment.cachedArt(context, item.id, isSeries)?.posterUrl }.getOrNull()
        if (!tmdb.isNullOrBlank()) return tmdb
        return item.coverUrl?.takeIf { it.isNotBlank() }
    }

    /**
     * Each id maps to its (item, isSeries) pair. The description prefers the cached synopsis, then
     * the item's own; clicks open the detail page with the item's full fields.
     */
    private fun tilesFor(
        map: Map<String, Pair<VodItem, Boolean>>,
        ids: Set<String>,
    ): List<Tile> = ids.mapNotNull { map[it] }.map { (item, isSeries) ->
        val art = runCatching { PremiumVodEnrichment.cachedArt(context, item.id, isSeries) }.getOrNull()
        val cover = posterOf(item, isSeries)
        Tile(
            art = cover,
            title = cleanTitle(item.name),
            portrait = true,
            quick = QuickInfo(
                id = item.id, isSeries = isSeries,
                title = cleanTitle(item.name),
                meta = art?.meta.orEmpty(),
                desc = art?.synopsis?.takeIf { it.isNotBlank() } ?: item.synopsis.orEmpty(),
                cover = cover,
            ),
            onClick = { openTitle(item, isSeries) },
        )
    }

    /** Last-known content of a saved-title tile, painted before the live lookup returns. */
    private data class SnapEntry(val title: String, val poster: String?, val isSeries: Boolean)
    /**
     * Private preferences file that holds only the tile snapshot; it is looked up again on every
     * access.
     */
    private val snapPrefs: SharedPreferences get() =
        context.getSharedPreferences("hudson_prem_mystuff", Context.MODE_PRIVATE)

    /**
     * Key under which the whole snapshot is stored as one JSON array string.
     */
    private companion object {
        /** Snapshot of the last resolved Watch Later, Favorites and Classics tiles, stored as one list. */
        const val SNAP_KEY = "tiles_v1"
    }

    /** Reads the persisted tile snapshot, keyed by title id. */
    private fun readTileSnapshot(): Map<String, SnapEntry> {
        // A missing, unreadable or blank string gives an empty map, which makes every saved id
        // count as missing and forces a lookup.
        val raw = runCatching { snapPrefs.getString(SNAP_KEY, null) }.getOrNull()?.trim().orEmpty()
        if (raw.isBlank()) return emptyMap()
        // Malformed JSON is treated the same as no snapshot.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyMap()
        val m = HashMap<String, SnapEntry>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").trim()
            // Entries without an id are skipped. A blank title falls back to the id, a blank
            // poster becomes null, and a later entry with the same id overwrites an earlier one.
            if (id.isBlank()) continue
            m[id] = SnapEntry(
                title = o.optString("t").ifBlank { id },
                poster = o.optString("p").ifBlank { null },
                isSeries = o.optBoolean("s", false),
            )
        }
        return m
    }

    /** Persists the complete tile list (once per build, after all three sections resolve). */
    private fun writeTileSnapshot(all: List<Tile>) {
        // Writes objects with id, t (title), p (poster) and s (series flag), replacing the whole
        // stored value. A null cover is written as "", which readTileSnapshot turns back into
        // null.
        val arr = JSONArray()
        val seen = HashSet<String>(all.size)
        for (t in all) {
            val q = t.quick ?: continue
            // A title saved in both Favorites and Classics, for example, is stored once.
            if (!seen.add(q.id)) continue   // one entry per id
            arr.put(JSONObject()
                .put("id", q.id).put("t", q.title).put("p", q.cover ?: "").put("s", q.isSeries))
        }
        // apply() commits asynchronously; any failure is ignored, and the next build simply falls
        // back to a lookup.
        runCatching { snapPrefs.edit().putString(SNAP_KEY, arr.toString()).apply() }
    }

    /** Snapshot-backed tiles for the first paint: the section's ids that the snapshot knows. */
    private fun snapTilesFor(ids: Set<String>, snap: Map<String, SnapEntry>): List<Tile> =
        ids.mapNotNull { id -> snap[id]?.let { e: com.obrivio.tv.ui.premium.PremiumMyStuffView.SnapEntry ->
            Tile(
                art = e.poster,
                title = e.title,
                portrait = true,
                quick = QuickInfo(id, e.isSeries, e.title, "", "", e.poster),
                onClick = { openResume(id, e.title, e.poster, e.isSeries) },
            )
        } }

    /** Provider id the saved-title lookup reads from: the primary provider unless only the merged catalog is loaded. */
    internal fun myStuffPid(mode: String): String = runCatching {
        val w = VodDatabase.get(context)
        if (w.updatedAt("primary-xtream", mode) > 0L || w.updatedAt("__merged__", mode) <= 0L) "primary-xtream" else "__merged__"
    }.getOrDefault("primary-xtream")

    /** Plain display name — provider rows often carry "[EN] Title (2024)" decoration. */
    private fun cleanTitle(raw: String): String {
        // Further trimming applies to what that call returns.
        var t = SecondaryVodIndex.cleanTitle(raw)
        // Drops a trailing parenthesized year (19xx/20xx) or a 2–3 letter uppercase tag, so "Movie
        // (1999)" becomes "Movie".
        t = t.replace(Regex("""\s*\((?:(?:19|20)\d{2}|[A-Z]{2,3})\)\s*$"""), "")
        // Drops a trailing year joined by dots or spaces, then stray end punctuation, so
        // "Some.Film.2012." becomes "Some.Film".
        t = t.replace(Regex("""[.\s]+(?:19|20)\d{2}\.?\s*$"""), "").trim().trimEnd('.', ' ', '-', '·').trim()
        // If stripping leaves nothing, as with a bare "(2020)", the trimmed raw name is shown
        // instead.
        return t.ifBlank { raw.trim() }
    }

    private fun openTitle(item: VodItem, isSeries: Boolean) {
        // Navigation needs an Activity; with any other context a click does nothing.
        val activity = context as? Activity ?: return
        // An empty string is passed when the enrichment cache has no id for the title.
        val tmdbId = runCatching { PremiumVodEnrichment.cachedArt(context, item.id, isSeries)?.tmdbId }.getOrNull().orEmpty()
        // Navigation errors are swallowed, so a failed open leaves the screen as it is.
        runCatching {
            if (isSeries) {
                NavigationRouter.openPremiumSeriesDetails(activity, item.id, item.name, item.coverUrl.orEmpty(), item.categoryId, item.sourceProviderId.orEmpty())
            } else {
                NavigationRouter.openPremiumMovieDetails(
                    activity,
                    item.id,
                    item.name,
                    item.coverUrl.orEmpty(),
                    item.categoryId,
                    item.containerExtension.orEmpty().ifBlank { "mp4" },
                    item.sourceProviderId.orEmpty(),
                    item.synopsis.orEmpty(),
                    tmdbId,
                )
            }
        }
    }

    /**
     * Builds a fixed list of five routes under the mark. Each icon is focusable, scales on focus
     * and calls onNavigate on click.
     */
    private fun buildRail(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dpToPx(22), 0, dpToPx(22))
            background = ContextCompat.getDrawable(context, R.drawable.prem_icon_rail_bg)

            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_big11_mark)
            }, LinearLayout.LayoutParams(dpToPx(26), dpToPx(26)).apply {
                bottomMargin = dpToPx(18)
            })

            listOf(
                PremiumRoute.LIVE,
                PremiumRoute.ON_DEMAND,
                PremiumRoute.SEARCH,
                PremiumRoute.SWITCH_MENU,
                PremiumRoute.SETTINGS,
            ).forEach { route ->
                addView(ImageView(context).apply {
                    setImageResource(railIconRes(route))
                    imageTintList = ColorStateList.valueOf(PremiumPalette.ink2)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
                    isFocusable = true
                    background = ContextCompat.getDrawable(context, R.drawable.prem_icon_rail_item_bg)
                    setOnClickListener { onNavigate?.invoke(route) }
                    setOnFocusChangeListener { view, hasFocus ->
                        view.animate().scaleX(if (hasFocus) 1.12f else 1f).scaleY(if (hasFocus) 1.12f else 1f).setDuration(120).start()
                    }
                    // DPAD_RIGHT is consumed only when focus actually moved into a row; otherwise
                    // default focus search handles it.
                    setOnKeyListener { _, keyCode, event ->
                        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            focusFirstContentTile()
                        } else false
                    }
                }, LinearLayout.LayoutParams(dpToPx(34), dpToPx(34)).apply {
                    topMargin = dpToPx(14)
                })
            }
        }
    }

    /** Long-press quick menu and its scrim; both are non-null while the menu is open. */
    private var quickMenu: PremiumVodQuickMenu? = null
    /**
     * Set and cleared together with quickMenu.
     */
    private var quickScrim: View? = null

    /**
     * The early return keeps a second long-press from stacking another menu. The scrim is
     * clickable so taps do not reach the rows beneath, and it is added before the menu so the menu
     * draws on top.
     */
    private fun showQuickMenu(q: QuickInfo) {
        if (quickMenu != null) return
        val scrim = View(context).apply {
            // ARGB color with partial alpha, dimming the rows behind the menu.
            setBackgroundColor(0xCC05070C.toInt())
            isClickable = true
        }
        val menu = PremiumVodQuickMenu(context).apply {
            // Play closes without rebuilding, because it navigates away at once.
            onPlay = { closeQuickMenu(false); openDetailsById(q) }
            // Rate and close rebuild, which re-reads preferences so the rows match whatever is
            // stored at that moment.
            onRate = { closeQuickMenu(true) }
            onClose = { closeQuickMenu(true) }
        }
        quickScrim = scrim
        quickMenu = menu
        addView(scrim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(menu, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        menu.bind(
            q.id,
            if (q.isSeries) PremiumVodQuickMenu.Kind.SERIES else PremiumVodQuickMenu.Kind.MOVIE,
            q.title, q.meta, q.desc, q.cover,
        )
    }

    /** Tears down the quick menu; [rebuild] refreshes the rows afterwards. */
    private fun closeQuickMenu(rebuild: Boolean) {
        quickMenu?.let(::removeView)
        quickMenu = null
        quickScrim?.let(::removeView)
        quickScrim = null
        // build() also cancels any running lookup and resets the scroll position.
        if (rebuild) build()
    }

    /** BACK (on release) closes the quick menu and its scrim. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the BACK release is consumed while the menu is open; every other event, including
        // the BACK press, goes through normal dispatch.
        if (quickMenu != null && event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            closeQuickMenu(rebuild = true)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** Opens a title's detail page from its id. */
    private fun openDetailsById(q: QuickInfo) {
        val activity = context as? Activity ?: return
        runCatching {
            // Category and provider are passed empty, and movies default to the "mp4" extension,
            // because QuickInfo carries only id, kind, title, cover and text.
            if (q.isSeries) NavigationRouter.openPremiumSeriesDetails(activity, q.id, q.title, q.cover.orEmpty(), "", "")
            else NavigationRouter.openPremiumMovieDetails(activity, q.id, q.title, q.cover.orEmpty(), "", "mp4", "", q.desc, "")
        }
    }

    /** Delegates to the shared [PremiumIcons.route] mapping. */
    private fun railIconRes(route: PremiumRoute) = PremiumIcons.route(route)

    /** One tile in a row; portrait tiles use the poster card layout. */
    private data class Tile(
        val art: String?,
        val title: String,
        val frac: Float? = null,          // Continue Watching only
        val portrait: Boolean = false,    // movie/series rails
        val quick: QuickInfo? = null,     // long-press quick-menu payload (VOD rails only)
        val onClick: () -> Unit,
    )

    /** Everything the quick menu binds, captured at open time. */
    private data class QuickInfo(
        val id: String,
        val isSeries: Boolean,
        val title: String,
        val meta: String,
        val desc: String,
        val cover: String?,
    )

    /**
     * The tile list is fixed per adapter; rows are never updated in place, since a change rebuilds
     * whole sections. View type 1 selects the poster layout.
     */
    private inner class TileAdapter(private val tiles: List<Tile>) : RecyclerView.Adapter<TileVH>() {
        override fun getItemViewType(position: Int) = if (tiles[position].portrait) 1 else 0
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileVH {
            val layout = if (viewType == 1) R.layout.item_premium_vod_poster_card else R.layout.item_premium_vod_card
            return TileVH(LayoutInflater.from(parent.context).inflate(layout, parent, false))
        }
        override fun getItemCount() = tiles.size
        override fun onBindViewHolder(holder: TileVH, position: Int) = holder.bind(tiles[position])
    }

    /**
     * Title, meta and progress may be absent from a layout and are null-checked; the art view is
     * assumed present in both layouts.
     */
    private inner class TileVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val art: ImageView = itemView.findViewById(R.id.premVodCardArt)
        private val label: TextView? = itemView.findViewById(R.id.premVodCardTitle)
        private val meta: TextView? = itemView.findViewById(R.id.premVodCardMeta)
        private val progress: ProgressBar? = itemView.findViewById(R.id.premVodCardProgress)

        /**
         * Every listener and field is reset on each bind, so a recycled holder never keeps the
         * previous tile's click, image or progress.
         */
        fun bind(t: Tile) {
            label?.text = t.title
            meta?.visibility = View.GONE
            if (t.frac != null) {
                progress?.max = 1000
                // Progress runs on a 0–1000 scale: a fraction of 0.42 shows as 420.
                progress?.progress = (t.frac * 1000).toInt()
                progress?.visibility = View.VISIBLE
            } else {
                progress?.visibility = View.GONE
            }
            t.art?.let {
                // Coil targets this ImageView, and the frame drawable covers both the loading and
                // the error state.
                Coil.imageLoader(art.context).enqueue(
                    ImageRequest.Builder(art.context).data(it).target(art)
                        .placeholder(R.drawable.prem_vod_art_frame).error(R.drawable.prem_vod_art_frame).build(),
                )
            } ?: run { art.dispose(); art.setImageDrawable(null) }   // a recycled holder's earlier load must not land here
            itemView.isFocusable = true
            itemView.setOnClickListener { t.onClick() }
            // Up/Down jump to the first tile of the neighbouring row.
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // The parent is the row RecyclerView while the holder is attached; otherwise the
                // key is left to default handling.
                val row = itemView.parent as? RecyclerView ?: return@setOnKeyListener false
                when (keyCode) {
                    // focusAdjacentRow returns false at the first or last row, so the key then
                    // falls through to normal focus search.
                    KeyEvent.KEYCODE_DPAD_DOWN -> focusAdjacentRow(row, 1)
                    KeyEvent.KEYCODE_DPAD_UP -> focusAdjacentRow(row, -1)
                    else -> false
                }
            }
            // Returning false for tiles without quick info, such as channel tiles, leaves the
            // long-press unhandled.
            itemView.setOnLongClickListener {
                val q = t.quick ?: return@setOnLongClickListener false
                showQuickMenu(q)
                true
            }
        }
    }

    /**
     * Reads the stored continue array in its stored order, with no sorting. Entries without an id
     * fall back to contentKey, and entries with no usable id are dropped.
     */
    private fun buildContinueTiles(): List<Tile> {
        val arr = VodProgressStore(context).readContinueArray()
        val tiles = ArrayList<Tile>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").trim().ifBlank { o.optString("contentKey").trim() }
            if (id.isBlank()) continue
            val pos = o.optLong("pos", 0L); val dur = o.optLong("dur", 0L)
            // Both values must be positive; this also rules out division by zero in the next line.
            if (dur <= 0L || pos <= 0L) continue
            val frac = (pos.toFloat() / dur).coerceIn(0f, 1f)
            // Example with dur 6,000,000: pos 30,000 gives 0.005 and is skipped, pos 5,400,000
            // gives 0.9 and is shown, and pos 5,850,000 gives 0.975 and is skipped.
            if (frac < 0.01f || frac > 0.97f) continue   // skip not-started and finished
            val type = o.optString("type").trim().lowercase(Locale.US)
            // Both "episode" and "series" entries open as series; any other type opens as a movie.
            val isSeries = type == "episode" || type == "series"
            // A blank title becomes "VOD" before cleaning.
            val title = cleanTitle(o.optString("title").trim().ifBlank { "VOD" })
            val poster = o.optString("poster").trim().ifBlank { null }
            tiles += Tile(
                art = poster,
                title = title,
                frac = frac,
                portrait = true,
                quick = QuickInfo(id, isSeries, title, "", "", poster),
                onClick = { openResume(id, title, poster, isSeries) },
            )
        }
        return tiles
    }

    /**
     * The stored id or content key is passed as the title id, with empty category and provider and
     * "mp4" for movies; the Activity and error handling match openTitle.
     */
    private fun openResume(contentKey: String, title: String, poster: String?, isSeries: Boolean) {
        val activity = context as? Activity ?: return
        runCatching {
            if (isSeries) NavigationRouter.openPremiumSeriesDetails(activity, contentKey, title, poster.orEmpty(), "", "")
            else NavigationRouter.openPremiumMovieDetails(activity, contentKey, title, poster.orEmpty(), "", "mp4", "", "", "")
        }
    }

    /**
     * Appends a section at the end of content, so call order equals screen order. It returns the
     * section so build() can later remove placeholders.
     */
    private fun addSection(title: String, tiles: List<Tile>, emptyMsg: String): LinearLayout {
        val section = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dpToPx(22), 0, 0)
            clipChildren = false
            clipToPadding = false
        }
        section.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(View(context).apply { setBackgroundColor(PremiumPalette.gold) },
                LinearLayout.LayoutParams(dpToPx(3), dpToPx(15)).apply { rightMargin = dpToPx(10) })
            addView(TextView(context).apply {
                text = title; setTextColor(PremiumPalette.ink); textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
            })
        })
        // An empty tile list shows the hint text and adds no RecyclerView, so contentRows() and
        // the Up/Down jumps skip this section.
        if (tiles.isEmpty()) {
            section.addView(TextView(context).apply {
                text = emptyMsg; setTextColor(PremiumPalette.ink3); textSize = 13f
                setPadding(dpToPx(13), dpToPx(12), 0, 0)
            })
        } else {
            val row = RecyclerView(context)
            row.layoutManager = LinearLayoutManager(row.context, LinearLayoutManager.HORIZONTAL, false)
            row.clipToPadding = false
            row.clipChildren = false
            row.setPadding(0, dpToPx(12), 0, dpToPx(6))
            row.adapter = TileAdapter(tiles)
            // Height is chosen from the first tile alone; each call site passes tiles of one kind.
            // Poster rows get a fixed 214 dp height, while other rows wrap their content.
            val rowH = tiles.firstOrNull()?.let { if (it.portrait) dpToPx(214) else ViewGroup.LayoutParams.WRAP_CONTENT }
                ?: ViewGroup.LayoutParams.WRAP_CONTENT
            section.addView(row, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowH))
        }
        content.addView(section)
        return section
    }
}
