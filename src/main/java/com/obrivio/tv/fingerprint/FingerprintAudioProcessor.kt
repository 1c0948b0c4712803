/*
 * Passes 16-bit PCM audio through unchanged while tapping a copy: each buffer is downmixed to
 * mono, linearly resampled to the fingerprinter's rate and fed to an AudioFingerprinter until
 * captureSeconds of resampled audio is seen. With capturePcm set it also keeps the raw decoded
 * bytes and the resampled audio as int16, each capped at captureSeconds. onConfigure records the
 * rate and channel count the tap and caps depend on, and onReset clears all capture state. Results
 * are read through fingerprintFrames, rawBytes and pcmBytes, and done can be polled.
 */
package com.obrivio.tv.fingerprint

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pass-through audio processor that fingerprints the decoded audio.
 * Resampled mono view is computed by linear interpolation between adjacent input samples.
 */
@OptIn(UnstableApi::class)
class FingerprintAudioProcessor(
    private val captureSeconds: Double = 300.0,
    private val capturePcm: Boolean = false,
) : BaseAudioProcessor() {

    val fingerprinter = AudioFingerprinter()
    /**
     * Set once capturedSamples reaches maxSamples; after that the tap stops but audio still passes
     * through. Volatile so another thread can poll it.
     */
    @Volatile var done = false
        private set

    /** Raw decoded stream audio (before downmix/resample), limited to [captureSeconds]
     *  at the source sample rate and channel count. */
    private var inRate = 0
    private var channels = 0
    private var rawWritten = 0L
    /**
     * Seconds × rate × channels × 2 bytes, e.g. 300 s of 48000 Hz stereo is 57,600,000 bytes.
     */
    private val rawBudget: Long get() = (captureSeconds * inRate * channels * 2).toLong()
    fun rawBytes(): ByteArray = rawOut?.toByteArray() ?: ByteArray(0)
    val rawSampleRate: Int get() = inRate
    val rawChannelCount: Int get() = channels
    private val rawOut = if (capturePcm) ByteArrayOutputStream() else null

    /** 11025 Hz mono little-endian int16 of the resampled audio. */
    private val pcmOut = if (capturePcm) ByteArrayOutputStream() else null
    fun pcmBytes(): ByteArray = pcmOut?.toByteArray() ?: ByteArray(0)

    private var capturedSamples = 0L
    /**
     * At the defaults 300 × 11025 = 3,307,500 resampled samples.
     */
    private val maxSamples = (captureSeconds * AudioFingerprinter.SAMPLE_RATE).toLong()

    // Fractional read position in the *input* stream, maintained per-buffer.
    private var resamplePos = 0.0
    /**
     * Input frames consumed per output sample, e.g. 48000 / 11025 ≈ 4.354.
     */
    private val ratio get() = inRate.toDouble() / AudioFingerprinter.SAMPLE_RATE

    private var lastSample = 0f
    private var loggedFirst = false

    // Only 16-bit PCM is handled; other encodings are declined.
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        Log.i("FpProc", "onConfigure enc=${inputAudioFormat.encoding} rate=${inputAudioFormat.sampleRate} ch=${inputAudioFormat.channelCount} (PCM_16BIT=${C.ENCODING_PCM_16BIT})")
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            Log.w("FpProc", "declining non-PCM16 audio (enc=${inputAudioFormat.encoding})")
            // Returning NOT_SET leaves the processor inactive, so this audio bypasses it and
            // inRate stays unset.
            return AudioProcessor.AudioFormat.NOT_SET
        }
        inRate = inputAudioFormat.sampleRate
        channels = inputAudioFormat.channelCount
        resamplePos = 0.0
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val total = inputBuffer.remaining()
        if (total == 0) return
        if (!loggedFirst) {
            Log.i("FpProc", "queueInput FIRST call: remaining=$total inRate=$inRate ch=$channels")
            loggedFirst = true
        }
        if (!done && inRate > 0 && channels > 0) {
            // A read-only duplicate keeps inputBuffer's position untouched for the raw copy and
            // the put below.
            val bb = inputBuffer.asReadOnlyBuffer().order(ByteOrder.nativeOrder())
            tap(bb)
        }
        // Capture decoded raw audio (pre-downmix/resample).
        rawOut?.let { out ->
            if (rawWritten < rawBudget) {
                val view = inputBuffer.asReadOnlyBuffer()
                val take = minOf(view.remaining().toLong(), rawBudget - rawWritten).toInt()
                val chunk = ByteArray(take)
                view.get(chunk)
                out.write(chunk); rawWritten += take
            }
        }
        val out = replaceOutputBuffer(total)
        // Consumes inputBuffer, so it must come after both views are taken.
        out.put(inputBuffer)
        out.flip()
    }

    private fun tap(buf: ByteBuffer) {
        val shorts = buf.asShortBuffer()
        val numFrames = shorts.remaining() / channels
        val mono = FloatArray(numFrames)
        var si = 0
        for (f in 0 until numFrames) {
            var s = 0
            repeat(channels) { s += shorts.get(si++).toInt() }
            // Averages the channels and scales int16 into −1.0…1.0.
            mono[f] = (s.toFloat() / channels) / 32768f
        }
        // Linear interpolation resample to the 11025Hz fingerprinter rate.
        val ratio = ratio
        val srcLen = numFrames.toDouble()
        val maxOut = (srcLen / ratio + 2).toInt()
        val resampled = FloatArray(maxOut)
        var outCount = 0
        var pos = resamplePos
        while (pos < srcLen) {
            val i0 = pos.toInt()
            val frac = (pos - i0).toFloat()
            // Interpolates between input samples i0−1 and i0, so output trails input by one
            // sample; at i0 == 0 the left endpoint is the previous buffer's last sample.
            val s0 = if (i0 == 0) lastSample else mono[i0 - 1]
            val s1 = mono[i0]
            resampled[outCount++] = s0 + (s1 - s0) * frac
            pos += ratio
            if (outCount >= maxOut) break
        }
        // Carries the overshoot forward: with ratio ≈4.354 and 1024 frames, 236 samples are
        // produced, pos ends near 1027.48 and the next buffer starts at ≈3.48.
        resamplePos = pos - srcLen
        lastSample = mono[numFrames - 1]
        if (outCount > 0) {
            fingerprinter.feed(resampled, outCount)
            pcmOut?.let { out ->
                for (si in 0 until outCount) {
                    val v = (resampled[si] * 32767f).toInt().coerceIn(-32768, 32767)
                    // Low byte first, giving little-endian int16.
                    out.write(v and 0xFF); out.write((v shr 8) and 0xFF)
                }
            }
            capturedSamples += outCount
            if (capturedSamples >= maxSamples) done = true
        }
    }

    override fun onReset() {
        // Zeroing inRate and channels keeps tap off until onConfigure runs again.
        inRate = 0; channels = 0; resamplePos = 0.0; lastSample = 0f
        capturedSamples = 0; done = false
        rawWritten = 0; rawOut?.reset(); pcmOut?.reset()
        fingerprinter.reset()
    }

    // Fingerprint frames collected so far by this processor.
    fun fingerprintFrames(): IntArray = fingerprinter.frames
}
