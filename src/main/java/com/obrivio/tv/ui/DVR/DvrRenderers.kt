package com.obrivio.tv.ui.DVR

import android.content.Context
import android.media.MediaCodecList
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * Shared Media3 renderer wiring for DVR playback.
 */
object DvrRenderers {

    /**
     * Renderer factory that prefers extension decoders and enables decoder
     * fallback. On boxes with a platform AC-3 or E-AC-3 decoder the audio sink
     * is built with the default audio capabilities.
     */
    fun factory(ctx: Context): DefaultRenderersFactory {
        // Either codec alone is enough to take the custom-sink branch.
        val encoded =
            hasDecoder("audio/ac3") || hasDecoder("audio/eac3")
        val rf = if (!encoded) {
            // No platform AC-3/E-AC-3 decoder: plain factory.
            DefaultRenderersFactory(ctx)
        } else {
            // The sink is pinned to the library's default capabilities (plain stereo PCM) instead
            // of what the output reports. AC-3 and E-AC-3 are then decoded on the box rather than
            // sent through as encoded audio.
            object : DefaultRenderersFactory(ctx) {
                override fun buildAudioSink(
                    context: Context,
                    enableFloatOutput: Boolean,
                    enableAudioTrackPlaybackParams: Boolean
                ): AudioSink = DefaultAudioSink.Builder()
                    .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES)
                    .setEnableFloatOutput(enableFloatOutput)
                    .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                    .build()
            }
        }
        // Same extension mode and decoder fallback on every box.
        return rf.setExtensionRendererMode(
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
        ).setEnableDecoderFallback(true)
    }

    /**
     * Any failure while querying the codec list counts as no decoder, which selects the plain
     * factory.
     */
    private fun hasDecoder(mime: String): Boolean = runCatching {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
            !info.isEncoder && info.supportedTypes.any {
                // MIME types are compared case-insensitively.
                it.equals(mime, ignoreCase = true)
            }
        }
    }.getOrDefault(false)
}
