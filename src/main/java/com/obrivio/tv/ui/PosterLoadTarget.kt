package com.obrivio.tv.ui

import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import coil.target.Target

/**
 * Coil [Target] for a poster view. On success the loaded poster is shown;
 * on failure the image is cleared, the view stays visible and a warning
 * with the url is logged.
 */
class PosterLoadTarget(
    private val poster: ImageView,
    private val url: String,
) : Target {
    /**
     * No placeholder is set, so the earlier image stays until success or error.
     */
    override fun onStart(placeholder: Drawable?) {
    }

    override fun onSuccess(result: Drawable) {
        poster.setImageDrawable(result)
        poster.visibility = View.VISIBLE
    }

    override fun onError(error: Drawable?) {
        poster.setImageDrawable(null)
        // The view is kept visible even on failure, so the poster slot keeps its space.
        poster.visibility = View.VISIBLE
        Log.w("HudsonWP", "SPECTATOR_DIAG poster_load_failed url=$url")
    }
}
