package com.obrivio.tv.ui

import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.data.AppPreferences
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers

/**
 * What the player tests need: decoders for the stand-in panel's media (H.264 video, AAC audio) registered with
 * Robolectric's MediaCodec shadows (they pass the bytes through), and the panel itself on 127.0.0.1 with the app's
 * provider settings pointed at it.
 */
object PlayerRig {
    private val decoders = listOf(
        "rig.avc.decoder" to MediaFormat.MIMETYPE_VIDEO_AVC,
        "rig.aac.decoder" to MediaFormat.MIMETYPE_AUDIO_AAC,
    )

    private const val AAC_FRAME_PCM_BYTES = 1024 * 2 * 2

    fun registerDecoders() {
        for ((name, mime) in decoders) {
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(false)
                .apply {
                    if (mime.startsWith("video/")) {
                        setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                        setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                            level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
                        }))
                    }
                }
                .build()
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(caps).build()
            )
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input: ByteBuffer, output: ByteBuffer ->
                // Video passes its bytes through; an AAC frame decodes to 1024 silent 16-bit samples (whole PCM frames:
                // the audio sink reads its output sample by sample).
                if (mime.startsWith("video/")) output.put(input)
                else if (input.hasRemaining()) { input.position(input.limit()); output.put(ByteArray(AAC_FRAME_PCM_BYTES)) }
            })
        }
        // The app probes the codec list while it starts (DeviceVideoCaps, MultiviewCapability): the platform and
        // ExoPlayer keep what they found then, before these decoders existed.
        for (field in listOf("sAllCodecInfos", "sRegularCodecInfos")) ReflectionHelpers.setStaticField(android.media.MediaCodecList::class.java, field, null)
        androidx.media3.exoplayer.mediacodec.MediaCodecUtil.clearDecoderInfoCache()
    }

    /** Starts the panel stand-in and signs the app in to it as the data's "demo" user. */
    fun startPanel(data: File = File("stubs/data")): PanelServer {
        // The provider list is a process-wide singleton: let it read this test's settings, not an earlier test's.
        com.obrivio.tv.data.ProviderRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        com.obrivio.tv.data.ProviderRepository.get(RuntimeEnvironment.getApplication())
        val panel = PanelServer("127.0.0.1", 0, data).apply { start(5_000, false) }
        val prefs = AppPreferences.get(RuntimeEnvironment.getApplication())
        prefs.baseUrl = "http://127.0.0.1:${panel.listeningPort}"
        prefs.username = "demo"
        prefs.password = "demo"
        return panel
    }

    /** Runs [block] with the admin side on a fresh object-store stand-in, as HudsonTvApp starts with those settings. */
    fun <T> withObjectStore(block: (com.obrivio.stubs.ObjectStoreServer) -> T): T {
        val store = com.obrivio.stubs.ObjectStoreServer("127.0.0.1", 0, java.nio.file.Files.createTempDirectory("r2").toFile()).apply { start(5_000, false) }
        val r2 = listOf("endpoint", "bucket", "access_key", "secret_key").map { "hudson.admin.r2_$it" }
        r2.zip(listOf("http://127.0.0.1:${store.listeningPort}", "hudson", "key", "secret")).forEach { (k, v) -> System.setProperty(k, v) }
        com.obrivio.tv.admin.AdminConfig.enabled = true
        try {
            return block(store)
        } finally {
            store.stop()
            r2.forEach { System.clearProperty(it) }
            com.obrivio.tv.admin.AdminConfig.enabled = false
        }
    }
}
