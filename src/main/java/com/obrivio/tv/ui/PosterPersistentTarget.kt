/*
 * Coil target that shows a loaded poster and records its key, unless a newer poster request has
 * since raised the activity's sequence.
 */
package com.obrivio.tv.ui

import android.graphics.drawable.Drawable
import coil.target.Target

private class PosterPersistentTarget(
    private val requestId: Long,
    private val activity: VodDetailsActivity,
    private val key: String,
) : Target {
    override fun onStart(placeholder: Drawable?) {}
    override fun onError(error: Drawable?) {}
    override fun onSuccess(result: Drawable) {
            // For example, request 3 is dropped once the sequence is 4, while request 4 is shown.
            if (requestId < activity.posterRequestSeq) return
            activity.binding.poster.setImageDrawable(result)
            activity.lastSuccessfulPosterKey = key
    }
}
