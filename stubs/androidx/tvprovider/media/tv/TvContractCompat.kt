// Stand-in for androidx.tvprovider's TvContractCompat (not on Maven Central): only the members WatchNextSync uses, over the platform's android.media.tv.TvContract.
package androidx.tvprovider.media.tv

import android.media.tv.TvContract
import android.net.Uri

object TvContractCompat {

    /** The URI of one row of the Watch Next table. */
    @JvmStatic
    fun buildWatchNextProgramUri(watchNextProgramId: Long): Uri =
        TvContract.buildWatchNextProgramUri(watchNextProgramId)

    object WatchNextPrograms {
        @JvmField val CONTENT_URI: Uri = TvContract.WatchNextPrograms.CONTENT_URI
        const val _ID = "_id"
        const val COLUMN_INTERNAL_PROVIDER_ID = "internal_provider_id"
        const val WATCH_NEXT_TYPE_CONTINUE = 0
    }

    object PreviewProgramColumns {
        const val TYPE_MOVIE = 0
        const val TYPE_TV_EPISODE = 3
        const val ASPECT_RATIO_MOVIE_POSTER = 5
    }
}
