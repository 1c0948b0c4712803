// Stand-in for androidx.tvprovider's WatchNextProgram (not on Maven Central): only the members WatchNextSync uses; its row goes to the platform's Watch Next table (android.media.tv.TvContract).
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.net.Uri

/** One row of the Watch Next table, held as the column values the platform's TV provider stores. */
class WatchNextProgram private constructor(private val values: ContentValues) {

    /** The row's column values, ready for ContentResolver.insert/update. */
    fun toContentValues(): ContentValues = ContentValues(values)

    class Builder {
        private val values = ContentValues()

        fun setTitle(title: String?) = apply { values.put("title", title) }
        fun setType(type: Int) = apply { values.put("type", type) }
        fun setWatchNextType(watchNextType: Int) = apply { values.put("watch_next_type", watchNextType) }
        fun setLastEngagementTimeUtcMillis(lastEngagementTimeUtcMillis: Long) =
            apply { values.put("last_engagement_time_utc_millis", lastEngagementTimeUtcMillis) }
        fun setInternalProviderId(internalProviderId: String?) = apply { values.put("internal_provider_id", internalProviderId) }
        fun setIntentUri(intentUri: Uri?) = apply { values.put("intent_uri", intentUri?.toString()) }
        fun setDurationMillis(durationMillis: Int) = apply { values.put("duration_millis", durationMillis) }
        fun setLastPlaybackPositionMillis(lastPlaybackPositionMillis: Int) =
            apply { values.put("last_playback_position_millis", lastPlaybackPositionMillis) }
        fun setPosterArtUri(posterArtUri: Uri?) = apply { values.put("poster_art_uri", posterArtUri?.toString()) }
        fun setPosterArtAspectRatio(ratio: Int) = apply { values.put("poster_art_aspect_ratio", ratio) }

        fun build(): WatchNextProgram = WatchNextProgram(ContentValues(values))
    }
}
