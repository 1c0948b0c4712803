package com.obrivio.tv.ui.premium

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.obrivio.tv.databinding.ViewPremTrailerPlayerBinding

/** The Premium details' inline trailer: one muted-free ExoPlayer shown in the host it is given. */
class PremiumTrailerPlayer(private val context: Context) {
    private var player: ExoPlayer? = null
    private var host: FrameLayout? = null

    fun playDirectUrl(url: String, host: FrameLayout) {
        stop()
        val b = ViewPremTrailerPlayerBinding.inflate(LayoutInflater.from(context), host, true)
        val p = ExoPlayer.Builder(context).build()
        b.premTrailerPlayer.player = p
        b.premTrailerPlayer.useController = false
        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        p.playWhenReady = true
        host.visibility = View.VISIBLE
        player = p
        this.host = host
    }

    fun stop() {
        player?.release()
        player = null
        host?.removeAllViews()
        host?.visibility = View.GONE
        host = null
    }
}
