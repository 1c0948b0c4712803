/*
 * Two Coil listeners adjust backdrop image views when a load ends. ProgramBackdropListener dims
 * the second view on success and empties and hides the first on error.
 * GuideProgramBackdropListener shows the fragment's scrim and feather overlays on success and
 * clears everything on error. Neither listener does anything on start or cancel.
 */
package com.obrivio.tv.ui.tvbox

import android.view.View
import android.widget.ImageView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class ProgramBackdropListener(
    private val first: android.widget.ImageView,
    private val second: android.widget.ImageView
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) = Unit
    override fun onCancel(request: ImageRequest) = Unit
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // On success only the second view's alpha changes; the first view keeps its current state.
        second.alpha = 0.34f
    }
    override fun onError(request: ImageRequest, result: ErrorResult) {
        // Clearing the drawable, zeroing alpha and setting GONE together leave the view empty,
        // invisible and taking no layout space.
        first.setImageDrawable(null)
        first.alpha = 0f
        first.visibility = View.GONE
    }
}

class GuideProgramBackdropListener(
    private val bd: ImageView,
    private val fill: ImageView?,
    private val fragment: TvBoxGuideFragment,
    fragment2: TvBoxGuideFragment,
    private val alphaView: ImageView
) : ImageRequest.Listener {
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // 成功时启用消光层和羽化层，叠加在 backdrop 之上
        fragment.infoArtScrim?.visibility = View.VISIBLE
        fragment.infoArtFeather?.visibility = View.VISIBLE
        alphaView.alpha = 0.9f
    }
    override fun onError(request: ImageRequest, result: ErrorResult) {
        // 加载失败：清除背景并隐藏叠加层
        bd.tag = null
        bd.setImageDrawable(null)
        bd.alpha = 0f
        bd.visibility = View.GONE
        fill?.setImageDrawable(null)
        fill?.alpha = 0f
        fill?.visibility = View.GONE
        fragment.infoArtScrim?.visibility = View.GONE
        fragment.infoArtFeather?.visibility = View.GONE
    }
}
