package com.obrivio.tv.ui.DVR

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import coil.target.Target

/**
 * Coil target for the fullscreen poster. The image is only swapped in on success
 * while the activity is still fullscreen; on error the view is hidden.
 */
private class PosterTarget(
    private val errorView: ImageView,
    private val activity: DvrRecordingsActivity,
    private val posterView: ImageView
) : Target {
    /**
     * The placeholder is ignored, so the views keep their current state while loading.
     */
    override fun onStart(placeholder: Drawable?) = Unit
    /**
     * Fullscreen is checked at delivery time because the load can finish after fullscreen ends.
     */
    override fun onSuccess(result: Drawable) {
        // Only show the image while still fullscreen.
        if (activity.isFullscreen) {
            posterView.setImageDrawable(result)
            posterView.visibility = View.VISIBLE
        }
    }

    override fun onError(error: Drawable?) {
        // Hide the poster view instead of showing a broken image.
        errorView.visibility = View.GONE
    }
}
