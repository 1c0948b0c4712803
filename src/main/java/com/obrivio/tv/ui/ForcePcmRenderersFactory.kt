/*
 * Builds the audio sink for a DefaultRenderersFactory subclass, choosing from the forcePcm flag
 * where the sink gets its audio capabilities, while passing the float output and playback params
 * flags through unchanged in both branches.
 */
package com.obrivio.tv.ui

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * Custom RenderersFactory to force PCM output when requested.
 */
private class ForcePcmRenderersFactory(
    context: Context,
    private val forcePcm: Boolean
) : DefaultRenderersFactory(context) {
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): AudioSink {
        return if (forcePcm) {
            // With forcePcm set, the sink is given the fixed default capabilities, which in Media3
            // describe plain PCM output only, so device passthrough formats are not offered.
            DefaultAudioSink.Builder()
                .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .build()
        } else {
            // Built with the context, the sink reads the device's actual audio capabilities.
            DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .build()
        }
    }
}
