/*
 * Chooses the playback URL: the variant item's URL, else an HD fallback when hdPreferred, else the
 * id-based movie URL; any throw returns an empty string.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.VodUrlResolver
import com.obrivio.tv.data.VodVariantResolver

/** The tune URL the player should use for this movie. */
internal fun PremiumMovieDetailsActivity.resolvePlayableMovieUrl(
    variant: VodVariantResolver.Variant?,
): String {
    return try {
        if (variant != null) {
            // A blank variant URL falls back to resolveMovieUrl.
            VodUrlResolver.buildMovieUrlForItem(this, variant.item).ifBlank {
                VodUrlResolver.resolveMovieUrl(this, movieId, containerExt, movieName)
            }
        } else {
            val hd = if (hdPreferred) {
                runCatching {
                    // Its own runCatching means a failing HD lookup still falls through to
                    // resolveMovieUrl instead of ending in the outer catch.
                    VodUrlResolver.resolveHdFallbackMovieUrl(this, movieName, emptySet())?.url
                }.getOrNull().orEmpty()
            } else ""
            hd.ifBlank {
                VodUrlResolver.resolveMovieUrl(this, movieId, containerExt, movieName)
            }
        }
    } catch (_: Throwable) {
        ""
    }
}
