package com.obrivio.tv.ui.DVR

import android.graphics.Bitmap
import com.obrivio.tv.ui.LivePlaybackManager

/**
 * Capture the video frame currently on screen for the recording's poster,
 * via [LivePlaybackManager.captureCurrentFrame]. Null if the capture fails.
 */
internal fun captureCurrentFrameOrNull(): Bitmap? =
    try { LivePlaybackManager.captureCurrentFrame() } catch (_: Throwable) { null }
