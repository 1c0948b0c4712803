/*
 * Holds the remote app's catalog in memory and forwards it to RemoteCatalogStore. Each update
 * method drops entries with blank ids and converts its own data classes into the store's types
 * before passing them on. The live TV path keeps nothing here, while the movie and series paths
 * also cache their filtered lists so the getters can read them back. Favorites and watch-later ids
 * are kept as a single snapshot, filled either directly or from AppPreferences by
 * syncVodFlagsFromPrefs.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import com.obrivio.tv.data.AppPreferences

/**
 * Mantiene en memoria los datos que la app remota necesita.
 */
object RemoteDataProvider {

    data class RemoteCategory(
        val id: String,
        val title: String,
    )

    data class RemoteChannel(
        val id: String,
        val title: String,
        val logoUrl: String?,
        val streamUrl: String? = null,
    )

    /**
     * Flat form of a channel that carries its own category id; both updateLive overloads end up
     * working with this form.
     */
    data class RemoteChannelWithCategory(
        val categoryId: String,
        val id: String,
        val title: String,
        val logoUrl: String?,
        val streamUrl: String? = null,
    )

    data class RemoteVodCategory(
        val id: String,
        val title: String,
    )

    data class RemoteVodItem(
        val id: String,
        val title: String,
        val posterUrl: String?,
        val synopsis: String? = null,
        val durationMs: Long? = null,
        val status: String? = null,
        val returnToAirDate: String? = null,
    )

    /** Snapshot de favoritos/ver después. */
    data class RemoteVodFlagsSnapshot(
        val movieFavoritesIds: List<String>,
        val movieWatchLaterIds: List<String>,
        val seriesFavoritesIds: List<String>,
        val seriesWatchLaterIds: List<String>,
    )

    /**
     * Reenvía el estado al store remoto.
     */
    fun updateState(state: RemoteCatalogStore.RemoteState?) {
        /**
         * The state, including null, goes to the store unchanged, and no copy is kept here.
         */
        RemoteCatalogStore.updateState(state)
    }

    /**
     * Actualiza en el store remoto las categorías y canales de TV en vivo.
     */
    fun updateLive(
        categories: List<RemoteCategory>,
        channels: List<RemoteChannelWithCategory>,
    ) {
        // Categories with blank ids are dropped, and for duplicate ids the first one wins, so
        // [("a","News"), ("a","Sports"), (" ","x")] becomes [("a","News")].
        val cats = categories
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }
            .map { RemoteCatalogStore.LiveCategory(it.id, it.title) }
        // Channels are not deduplicated and are not checked against the categories kept above, so
        // a channel whose category was dropped still reaches the store.
        val chans = channels
            .filter { it.id.isNotBlank() && it.categoryId.isNotBlank() }
            .map { RemoteCatalogStore.LiveChannel(it.categoryId, it.id, it.title, it.logoUrl, it.streamUrl) }
        RemoteCatalogStore.updateLive(cats, chans)
    }

    /** Sobrecarga cómoda con el formato de channelsByCategoryId. */
    fun updateLive(
        categories: List<RemoteCategory>,
        channelsByCategoryId: Map<String, List<RemoteChannel>>,
    ) {
        // Flattens the map in its iteration order, then list order. Ids are left unchecked here
        // because the overload called below filters them.
        val flat = channelsByCategoryId.flatMap { (catId, list) ->
            list.map { ch ->
                RemoteChannelWithCategory(
                    categoryId = catId,
                    id = ch.id,
                    title = ch.title,
                    logoUrl = ch.logoUrl,
                    streamUrl = ch.streamUrl,
                )
            }
        }
        updateLive(categories, flat)
    }

    /**
     * Actualiza en memoria categorías y películas VOD.
     */
    fun updateVodMovies(
        categories: List<RemoteVodCategory>,
        itemsByCategoryId: Map<String, List<RemoteVodItem>>,
    ) {
        // The cache is written before the store is updated, so the getters below return exactly
        // the filtered data that was sent.
        lastVodMovieCategories = categories
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }

        // Duplicates are removed only within each category's list, so the same item id under two
        // categories stays in both; keys do not have to match any category in the list.
        lastVodMoviesByCategoryId = itemsByCategoryId
            .filterKeys { it.isNotBlank() }
            .mapValues { (_, items) ->
                items.filter { it.id.isNotBlank() }.distinctBy { it.id }
            }

        val cats = lastVodMovieCategories
            .map { RemoteCatalogStore.VodCategory(it.id, it.title) }
        // Built from the cached, filtered lists rather than the raw input, so the store and the
        // getters agree.
        val items = lastVodMoviesByCategoryId.mapValues { (_, lst) ->
            lst.map { RemoteCatalogStore.VodItem(it.id, it.title, it.posterUrl, it.synopsis, it.durationMs, it.status, it.returnToAirDate) }
        }
        RemoteCatalogStore.updateVodMovies(cats, items)
    }

    /** Igual que la anterior pero para series VOD. */
    fun updateVodSeries(
        categories: List<RemoteVodCategory>,
        itemsByCategoryId: Map<String, List<RemoteVodItem>>,
    ) {
        // Same filtering and caching as for movies, but in the series fields.
        lastVodSeriesCategories = categories
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }

        lastVodSeriesByCategoryId = itemsByCategoryId
            .filterKeys { it.isNotBlank() }
            .mapValues { (_, items) ->
                items.filter { it.id.isNotBlank() }.distinctBy { it.id }
            }

        val cats = lastVodSeriesCategories
            .map { RemoteCatalogStore.VodCategory(it.id, it.title) }
        val items = lastVodSeriesByCategoryId.mapValues { (_, lst) ->
            lst.map { RemoteCatalogStore.VodItem(it.id, it.title, it.posterUrl, it.synopsis, it.durationMs, it.status, it.returnToAirDate) }
        }
        RemoteCatalogStore.updateVodSeries(cats, items)
    }

    /** Devuelve lo que está preparado para esa categoría de películas.
     */
    fun getVodMoviesItemsByCategoryId(categoryId: String): List<RemoteVodItem> {
        // A blank id or an id that was never cached both give an empty list, never null.
        return if (categoryId.isBlank()) emptyList() else (lastVodMoviesByCategoryId[categoryId] ?: emptyList())
    }

    /** Equivalente igual de antes así para series.*/
    fun getVodSeriesItemsByCategoryId(categoryId: String): List<RemoteVodItem> {
        return if (categoryId.isBlank()) emptyList() else (lastVodSeriesByCategoryId[categoryId] ?: emptyList())
    }

    /**
     * Empty until the first updateVodMovies call, then whatever that call last cached.
     */
    fun getVodMovieCategories(): List<RemoteVodCategory> = lastVodMovieCategories

    fun getVodSeriesCategories(): List<RemoteVodCategory> = lastVodSeriesCategories

    /**
     * Replaces the whole snapshot, so lists are not merged with the previous one.
     */
    fun updateVodFlagsSnapshot(snapshot: RemoteVodFlagsSnapshot) {
        lastFlags = snapshot
    }

    fun getVodFlagsSnapshot(): RemoteVodFlagsSnapshot = lastFlags

    /**
     * Each field is swapped as a whole reference. An update writes categories and items in two
     * steps, so a reader in between can see new categories with old items.
     */
    @Volatile private var lastVodMovieCategories: List<RemoteVodCategory> = emptyList()
    @Volatile private var lastVodSeriesCategories: List<RemoteVodCategory> = emptyList()
    @Volatile private var lastVodMoviesByCategoryId: Map<String, List<RemoteVodItem>> = emptyMap()
    @Volatile private var lastVodSeriesByCategoryId: Map<String, List<RemoteVodItem>> = emptyMap()
    /**
     * Starts as an empty snapshot so getVodFlagsSnapshot never returns null.
     */
    @Volatile private var lastFlags: RemoteVodFlagsSnapshot = RemoteVodFlagsSnapshot(
        movieFavoritesIds = emptyList(),
        movieWatchLaterIds = emptyList(),
        seriesFavoritesIds = emptyList(),
        seriesWatchLaterIds = emptyList(),
    )


    /** Copia los guardados/ver después desde el prefs a esta caché.**/

    fun syncVodFlagsFromPrefs(context: Context) {
        // Reads all four id lists and stores them in one snapshot. Later changes to the
        // preferences appear here only after this method runs again.
        val prefs = AppPreferences.get(context.applicationContext)
        updateVodFlagsSnapshot(
            RemoteVodFlagsSnapshot(
                movieFavoritesIds = prefs.getMovieFavoriteIds(),
                movieWatchLaterIds = prefs.getMovieWatchLaterIds(),
                seriesFavoritesIds = prefs.getSeriesFavoriteIds(),
                seriesWatchLaterIds = prefs.getSeriesWatchLaterIds(),
            ),
        )
    }
}
