/*
 * Keeps the layout tuner's settings in one private preferences file and rebuilds a config object
 * from it on every page read. Every scale passes through writeScale and readScale, which share
 * clampScale, while the compact flags and the advanced toggle are plain booleans that default to
 * false. Presets and resets are built only from the public setters, so they get the same clamping
 * and each key is committed on its own. Listeners registered here are told about each of those
 * single-key commits.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists layout-tuner data (advanced toggle, global scales, per-page scales,
 * compact modes, presets) in SharedPreferences so values survive process death / reboots.
 *
 * All scale values are clamped to the 0.6 .. 1.4 range with 1.0 as neutral.
 * Both reads and writes go through the same clamp, and a missing value reads as 1.0.
 */
class LayoutConfigStore(context: Context) {
    /**
     * Taken from the application context so a store built from an Activity does not hold on to
     * that Activity; every store opened with the same name shares one underlying preferences
     * object.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ---- Foundation toggle ----

    fun advancedEnabled(): Boolean = prefs.getBoolean(KEY_ADVANCED_ENABLED, false)

    fun setAdvancedEnabled(enabled: Boolean) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        prefs.edit().putBoolean(KEY_ADVANCED_ENABLED, enabled).apply()
    }

    // ---- Global foundation scales ----

    fun global(): GlobalLayoutConfig = GlobalLayoutConfig(
        itemScale = readScale(KEY_GLOBAL_ITEM),
        textScale = readScale(KEY_GLOBAL_TEXT),
        spacingScale = readScale(KEY_GLOBAL_SPACING),
        rowHeightScale = readScale(KEY_GLOBAL_ROW)
    )

    /**
     * Each setter clamps before storing, e.g. 1.6f is saved as 1.40f and 0.5f as 0.60f, so the
     * value read back can differ from the one passed in.
     */
    fun setGlobalItemScale(v: Float) = writeScale(KEY_GLOBAL_ITEM, v)
    fun setGlobalTextScale(v: Float) = writeScale(KEY_GLOBAL_TEXT, v)
    fun setGlobalSpacingScale(v: Float) = writeScale(KEY_GLOBAL_SPACING, v)
    fun setGlobalRowHeightScale(v: Float) = writeScale(KEY_GLOBAL_ROW, v)

    // ---- Home ----

    fun home(): HomeLayoutConfig = HomeLayoutConfig(
        dockTileScale = readScale(KEY_HOME_DOCK_TILE),
        dockRowHeightScale = readScale(KEY_HOME_DOCK_ROW),
        pillHeightScale = readScale(KEY_HOME_PILL),
        categoryRowHeightScale = readScale(KEY_HOME_CATEGORY_ROW),
        posterSizeScale = readScale(KEY_HOME_POSTER),
        rowSpacingScale = readScale(KEY_HOME_SPACING),
        textScale = readScale(KEY_HOME_TEXT),
        compactRowsPerScreen = prefs.getBoolean(KEY_HOME_COMPACT_ROWS, false),
        compactMode = prefs.getBoolean(KEY_HOME_COMPACT_MODE, false)
    )

    /**
     * These return Unit from writeScale and each call is its own edit and apply, so setting
     * several home scales means several separate commits.
     */
    fun setHomeDockTileScale(v: Float) = writeScale(KEY_HOME_DOCK_TILE, v)
    fun setHomeDockRowHeightScale(v: Float) = writeScale(KEY_HOME_DOCK_ROW, v)
    fun setHomePillHeightScale(v: Float) = writeScale(KEY_HOME_PILL, v)
    fun setHomeCategoryRowHeightScale(v: Float) = writeScale(KEY_HOME_CATEGORY_ROW, v)
    fun setHomePosterScale(v: Float) = writeScale(KEY_HOME_POSTER, v)
    fun setHomeSpacingScale(v: Float) = writeScale(KEY_HOME_SPACING, v)
    fun setHomeTextScale(v: Float) = writeScale(KEY_HOME_TEXT, v)
    /**
     * Boolean flags skip clampScale and are stored as given; home has two independent flags, and
     * every preset and reset sets both to the same value.
     */
    fun setHomeCompactRowsPerScreen(v: Boolean) =
        prefs.edit().putBoolean(KEY_HOME_COMPACT_ROWS, v).apply()
    fun setHomeCompactMode(v: Boolean) =
        prefs.edit().putBoolean(KEY_HOME_COMPACT_MODE, v).apply()

    // ---- Movies ----

    fun movies(): MoviesLayoutConfig = MoviesLayoutConfig(
        posterScale = readScale(KEY_MOVIES_POSTER),
        gridSpacingScale = readScale(KEY_MOVIES_SPACING),
        detailTextScale = readScale(KEY_MOVIES_TEXT),
        compactMode = prefs.getBoolean(KEY_MOVIES_COMPACT_MODE, false)
    )

    fun setMoviesPosterScale(v: Float) = writeScale(KEY_MOVIES_POSTER, v)
    fun setMoviesGridSpacingScale(v: Float) = writeScale(KEY_MOVIES_SPACING, v)
    fun setMoviesTextScale(v: Float) = writeScale(KEY_MOVIES_TEXT, v)
    fun setMoviesCompactMode(v: Boolean) =
        prefs.edit().putBoolean(KEY_MOVIES_COMPACT_MODE, v).apply()

    // ---- Series ----

    fun series(): SeriesLayoutConfig = SeriesLayoutConfig(
        posterSizeScale = readScale(KEY_SERIES_POSTER),
        episodeRowHeightScale = readScale(KEY_SERIES_EPISODE_ROW),
        thumbnailSizeScale = readScale(KEY_SERIES_THUMB),
        textScale = readScale(KEY_SERIES_TEXT),
        compactMode = prefs.getBoolean(KEY_SERIES_COMPACT_MODE, false)
    )

    /**
     * The setter names differ from the config fields (EpisodeRow for episodeRowHeightScale,
     * Thumbnail for thumbnailSizeScale), but they write the same keys that series() reads.
     */
    fun setSeriesPosterScale(v: Float) = writeScale(KEY_SERIES_POSTER, v)
    fun setSeriesEpisodeRowScale(v: Float) = writeScale(KEY_SERIES_EPISODE_ROW, v)
    fun setSeriesThumbnailScale(v: Float) = writeScale(KEY_SERIES_THUMB, v)
    fun setSeriesTextScale(v: Float) = writeScale(KEY_SERIES_TEXT, v)
    fun setSeriesCompactMode(v: Boolean) =
        prefs.edit().putBoolean(KEY_SERIES_COMPACT_MODE, v).apply()

    // ---- Live TV ----

    fun liveTv(): LiveTvLayoutConfig = LiveTvLayoutConfig(
        channelRowHeightScale = readScale(KEY_LIVE_CHANNEL_ROW),
        epgCellHeightScale = readScale(KEY_LIVE_EPG_CELL),
        textScale = readScale(KEY_LIVE_TEXT),
        compactMode = prefs.getBoolean(KEY_LIVE_COMPACT_MODE, false)
    )

    /**
     * These write exactly the keys that liveTv() reads, and Page.LIVE in resetPage resets the same
     * four values.
     */
    fun setLiveChannelRowScale(v: Float) = writeScale(KEY_LIVE_CHANNEL_ROW, v)
    fun setLiveEpgCellScale(v: Float) = writeScale(KEY_LIVE_EPG_CELL, v)
    fun setLiveTextScale(v: Float) = writeScale(KEY_LIVE_TEXT, v)
    fun setLiveCompactMode(v: Boolean) =
        prefs.edit().putBoolean(KEY_LIVE_COMPACT_MODE, v).apply()

    // ---- Presets ----

    /**
     * Apply a preset as an absolute, final configuration:
     *   - reapplying the same preset yields identical output (idempotent)
     *   - applying Cinematic then Balanced fully returns neutral values
     * because every preset writes ALL scales (no relative tweaks).
     */
    fun applyPreset(preset: Preset) {
        // Each branch writes every scale and every compact flag that the read methods expose, but
        // not the advanced toggle, which a preset leaves as it was.
        when (preset) {
            Preset.BALANCED -> resetAll()
            // All Cinematic values lie inside 0.60..1.40, so none is clamped. Because every setter
            // commits separately, a registered listener can run between these steps and read a mix
            // of old and new values.
            Preset.CINEMATIC -> {
                setGlobalItemScale(1.14f)
                setGlobalTextScale(1.08f)
                setGlobalSpacingScale(1.16f)
                setGlobalRowHeightScale(1.12f)

                setHomeDockTileScale(1.18f)
                setHomeDockRowHeightScale(1.12f)
                setHomePillHeightScale(1.10f)
                setHomeCategoryRowHeightScale(1.08f)
                setHomePosterScale(1.16f)
                setHomeSpacingScale(1.16f)
                setHomeTextScale(1.08f)
                setHomeCompactRowsPerScreen(false)
                setHomeCompactMode(false)

                setMoviesPosterScale(1.16f)
                setMoviesGridSpacingScale(1.14f)
                setMoviesTextScale(1.08f)
                setMoviesCompactMode(false)

                setSeriesPosterScale(1.14f)
                setSeriesEpisodeRowScale(1.10f)
                setSeriesThumbnailScale(1.08f)
                setSeriesTextScale(1.08f)
                setSeriesCompactMode(false)

                setLiveChannelRowScale(1.06f)
                setLiveEpgCellScale(1.06f)
                setLiveTextScale(1.06f)
                setLiveCompactMode(false)
            }
            // Dense lowers every scale, with the lowest at 0.84f for home and movies spacing,
            // still above SCALE_MIN, and turns on all five compact flags, including home's compact
            // rows.
            Preset.DENSE -> {
                setGlobalItemScale(0.92f)
                setGlobalTextScale(0.94f)
                setGlobalSpacingScale(0.86f)
                setGlobalRowHeightScale(0.90f)

                setHomeDockTileScale(0.90f)
                setHomeDockRowHeightScale(0.90f)
                setHomePillHeightScale(0.88f)
                setHomeCategoryRowHeightScale(0.90f)
                setHomePosterScale(0.90f)
                setHomeSpacingScale(0.84f)
                setHomeTextScale(0.94f)
                setHomeCompactRowsPerScreen(true)
                setHomeCompactMode(true)

                setMoviesPosterScale(0.90f)
                setMoviesGridSpacingScale(0.84f)
                setMoviesTextScale(0.94f)
                setMoviesCompactMode(true)

                setSeriesPosterScale(0.90f)
                setSeriesEpisodeRowScale(0.88f)
                setSeriesThumbnailScale(0.88f)
                setSeriesTextScale(0.94f)
                setSeriesCompactMode(true)

                setLiveChannelRowScale(0.88f)
                setLiveEpgCellScale(0.88f)
                setLiveTextScale(0.94f)
                setLiveCompactMode(true)
            }
        }
    }

    /**
     * Sets one page's scales to 1.0f and its compact flags to false; global scales and the
     * advanced toggle stay as they are. Writing 1.0f stores the key instead of removing it, and
     * that reads the same as a missing key because readScale defaults to 1.0f.
     */
    fun resetPage(page: Page) {
        when (page) {
            Page.HOME -> {
                setHomeDockTileScale(1.0f)
                setHomeDockRowHeightScale(1.0f)
                setHomePillHeightScale(1.0f)
                setHomeCategoryRowHeightScale(1.0f)
                setHomePosterScale(1.0f)
                setHomeSpacingScale(1.0f)
                setHomeTextScale(1.0f)
                setHomeCompactRowsPerScreen(false)
                setHomeCompactMode(false)
            }
            Page.MOVIES -> {
                setMoviesPosterScale(1.0f)
                setMoviesGridSpacingScale(1.0f)
                setMoviesTextScale(1.0f)
                setMoviesCompactMode(false)
            }
            Page.SERIES -> {
                setSeriesPosterScale(1.0f)
                setSeriesEpisodeRowScale(1.0f)
                setSeriesThumbnailScale(1.0f)
                setSeriesTextScale(1.0f)
                setSeriesCompactMode(false)
            }
            Page.LIVE -> {
                setLiveChannelRowScale(1.0f)
                setLiveEpgCellScale(1.0f)
                setLiveTextScale(1.0f)
                setLiveCompactMode(false)
            }
        }
    }

    /**
     * Global scales are written first, then each page in turn; the final values do not depend on
     * this order because every key is written on its own.
     */
    fun resetAll() {
        setGlobalItemScale(1.0f)
        setGlobalTextScale(1.0f)
        setGlobalSpacingScale(1.0f)
        setGlobalRowHeightScale(1.0f)
        resetPage(Page.HOME)
        resetPage(Page.MOVIES)
        resetPage(Page.SERIES)
        resetPage(Page.LIVE)
    }

    // ---- Listener helpers ----

    fun register(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // SharedPreferences keeps only a weak reference to the listener, so the caller must hold a
        // strong one or the callbacks stop. The listener gets raw keys, so it has to re-read
        // through global() or a page method.
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregister(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // Pass the same instance that was given to register; removing one that was never
        // registered has no effect.
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    // ---- Internal helpers ----

    private fun readScale(key: String): Float = clampScale(prefs.getFloat(key, 1.0f))

    /**
     * Clamping on write keeps stored values in range, and the read side clamps again, so values
     * already stored are still bounded if SCALE_MIN or SCALE_MAX is narrowed.
     */
    private fun writeScale(key: String, value: Float) {
        prefs.edit().putFloat(key, clampScale(value)).apply()
    }

    /**
     * Covers the four pages that have scale keys; global scales have no Page and are reset only by
     * resetAll.
     */
    enum class Page { HOME, MOVIES, SERIES, LIVE }

    /**
     * BALANCED runs resetAll, so it is the all-neutral state rather than a table of its own.
     */
    enum class Preset { CINEMATIC, BALANCED, DENSE }

    companion object {
        /**
         * A different file name would open an empty file, and every setting would then read as its
         * default, 1.0 or false.
         */
        const val PREFS_NAME = "hudson_layout_tuner"
        const val SCALE_MIN = 0.60f
        const val SCALE_MAX = 1.40f

        /**
         * Public so code outside the store can apply the same bounds; coerceIn returns raw
         * unchanged inside the range and the nearer bound outside it, e.g. 1.5f gives 1.40f.
         */
        fun clampScale(raw: Float): Float = raw.coerceIn(SCALE_MIN, SCALE_MAX)

        /**
         * Read by advancedEnabled with a default of false; no preset or reset writes it.
         */
        private const val KEY_ADVANCED_ENABLED = "layout_advanced_enabled"

        private const val KEY_GLOBAL_ITEM = "global_item_scale"
        private const val KEY_GLOBAL_TEXT = "global_text_scale"
        private const val KEY_GLOBAL_SPACING = "global_spacing_scale"
        private const val KEY_GLOBAL_ROW = "global_row_height_scale"

        /**
         * Each key is the stored identity of its value; renaming one loses the saved setting,
         * which then reads as 1.0 or false.
         */
        private const val KEY_HOME_DOCK_TILE = "home_dock_tile_scale"
        private const val KEY_HOME_DOCK_ROW = "home_dock_row_scale"
        private const val KEY_HOME_PILL = "home_pill_scale"
        private const val KEY_HOME_CATEGORY_ROW = "home_category_row_scale"
        private const val KEY_HOME_POSTER = "home_poster_scale"
        private const val KEY_HOME_SPACING = "home_spacing_scale"
        private const val KEY_HOME_TEXT = "home_text_scale"
        private const val KEY_HOME_COMPACT_ROWS = "home_compact_rows"
        private const val KEY_HOME_COMPACT_MODE = "home_compact_mode"

        private const val KEY_MOVIES_POSTER = "movies_poster_scale"
        private const val KEY_MOVIES_SPACING = "movies_spacing_scale"
        private const val KEY_MOVIES_TEXT = "movies_text_scale"
        private const val KEY_MOVIES_COMPACT_MODE = "movies_compact_mode"

        private const val KEY_SERIES_POSTER = "series_poster_scale"
        private const val KEY_SERIES_EPISODE_ROW = "series_episode_row_scale"
        private const val KEY_SERIES_THUMB = "series_thumb_scale"
        private const val KEY_SERIES_TEXT = "series_text_scale"
        private const val KEY_SERIES_COMPACT_MODE = "series_compact_mode"

        private const val KEY_LIVE_CHANNEL_ROW = "live_channel_row_scale"
        private const val KEY_LIVE_EPG_CELL = "live_epg_cell_scale"
        private const val KEY_LIVE_TEXT = "live_text_scale"
        private const val KEY_LIVE_COMPACT_MODE = "live_compact_mode"
    }
}
