/*
 * Fetches a series' cast on the IO dispatcher, logs the resolved id and the actor count, then
 * either hides the cast section or shows at most six actors in a three-column grid, passing a
 * tapped actor to showSeriesCastActor.
 */
package com.obrivio.tv.ui

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

// ──────────────────── TMDB CAST ────────────────────

internal suspend fun SeriesDetailsActivity.maybeApplyTmdbCast(
    title: String,
    year: String,
    token: String,
    tmdbId: String
) {
    // The lookup can write the id it actually used into this holder, which is read back after the
    // call only for logging.
    val resolvedIdRef = Ref.ObjectRef<String>().apply { element = "" }
    val cast = withContext(Dispatchers.IO) {
        lookupTmdbCast(token, tmdbId, this@maybeApplyTmdbCast, resolvedIdRef)
    }
    val resolvedId = resolvedIdRef.element
    Log.i("SeriesDetails", "TMDB_CAST title='$title' year='$year' resolvedId='$resolvedId' count=${cast.size}")

    if (cast.isEmpty()) {
        binding.showCast.visibility = View.GONE
        binding.showCastList.visibility = View.GONE
        return
    }

    binding.showCast.text = "Cast"
    binding.showCast.visibility = View.VISIBLE
    binding.showCastList.visibility = View.VISIBLE
    binding.showCastList.layoutManager = GridLayoutManager(this, 3)
    binding.showCastList.itemAnimator = null
    // Six actors fill two rows of three; ten results would show only the first six.
    val limited = cast.take(6)
    binding.showCastList.adapter = SeriesDetailsActivity.CastHeadshotAdapter(limited) { actor ->
        showSeriesCastActor(actor)
    }
}
