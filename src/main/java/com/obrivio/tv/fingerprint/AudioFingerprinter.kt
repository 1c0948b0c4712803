package com.obrivio.tv.fingerprint

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln

/**
 * Real-time audio fingerprint generator.
 *
 * Processes mono audio already at [sampleRate] (the caller is responsible for
 * resampling).  Emits a sequence of 32-bit fingerprint frames.
 *
 * Feed samples of any chunk size to [feed]; retrieve the frame list with [frames].
 *
 *   frame[i] = 32 bits, bit k = 1 iff band_diff[k] increased vs frame[i-1]
 */
class AudioFingerprinter(private val sampleRate: Int = SAMPLE_RATE) {
    companion object {
        const val SAMPLE_RATE     = 11025
        const val FRAME           = 2048
        const val HOP             = 1024
        const val BANDS           = 33            // 33 log-spaced band edges; 32 band differences
        const val FREQ_MIN_HZ     = 300.0
        const val FREQ_MAX_HZ     = 3000.0
        const val FORMAT_VERSION  = 1
        /**
         * Seconds per emitted frame: 1024 / 11025 ≈ 0.0929 s. This uses SAMPLE_RATE, not the
         * constructor's sampleRate.
         */
        const val FRAME_SEC       = HOP.toDouble() / SAMPLE_RATE
    }

    private val fft          = Fft(FRAME)
    private val window       = FloatArray(FRAME) { i ->
        (0.5 - 0.5 * cos(2.0 * PI * i / (FRAME - 1))).toFloat()
    }
    private val bandBins: IntArray = run {
        val logMin = ln(FREQ_MIN_HZ); val logMax = ln(FREQ_MAX_HZ)
        IntArray(BANDS) { b ->
            val freq = exp(logMin + (logMax - logMin) * b / (BANDS - 1))
            // Edge bin = round(freq * FRAME / sampleRate). At 11025 Hz, 300 Hz gives 55.7 → 56 and
            // 3000 Hz gives 557.3 → 557. Edges are clamped to 1..1023, which excludes DC and
            // Nyquist.
            Math.round(freq * FRAME / sampleRate).toInt().coerceIn(1, FRAME / 2 - 1)
        }
    }

    // Ring accumulator: keeps partial frames of samples between feed() calls.
    private val ring         = FloatArray(FRAME)
    private var ringFill     = 0

    // Previous frame's band-diff vector (for sign comparison).
    private var prevBandDiff: DoubleArray? = null

    private val out          = ArrayList<Int>(4096)

    // Pre-allocated FFT buffers, fully rewritten by each emitFrame().
    private val re = FloatArray(FRAME)
    private val im = FloatArray(FRAME)

    /**
     * Feed [count] float PCM samples (normalized −1.0…1.0).
     * May be called repeatedly with fragments of any size.
     */
    fun feed(samples: FloatArray, count: Int = samples.size) {
        var i = 0
        while (i < count) {
            val need   = FRAME - ringFill
            val take   = minOf(need, count - i)
            System.arraycopy(samples, i, ring, ringFill, take)
            ringFill  += take
            i         += take
            if (ringFill == FRAME) {
                emitFrame()
                // slide window by HOP
                System.arraycopy(ring, HOP, ring, 0, HOP)
                ringFill = HOP
            }
        }
    }

    /** Convenience overload taking a ShortArray of PCM-16 samples. */
    fun feedPcm16(pcm: ShortArray, count: Int = pcm.size) {
        // Each sample is divided by 32768, so -32768 maps to exactly -1.0.
        val f = FloatArray(count) { pcm[it] / 32768f }
        feed(f, count)
    }

    private fun emitFrame() {
        // Build windowed FFT input in the pre-allocated buffers
        for (j in 0 until FRAME) { re[j] = ring[j] * window[j]; im[j] = 0f }
        fft.transform(re, im)

        // 33 log-spaced band energies → derive 32 band-diffs
        val diffBands = BANDS - 1
        val bandDiff  = DoubleArray(diffBands)
        var prev = bandEnergy(0)
        for (b in 0 until diffBands) {
            val curr = bandEnergy(b + 1)
            bandDiff[b] = prev - curr
            prev = curr
        }

        val pd = prevBandDiff
        // The first frame only seeds prevBandDiff. N analysed frames therefore yield N-1
        // fingerprint ints.
        if (pd != null) {
            // bit j = 1 iff band-diff j increased (bandDiff[j] - pd[j] > 0).
            var fp = 0
            // All 32 bits are used, and bit 31 is the sign bit, so fp may be negative.
            for (b in 0 until diffBands) if (bandDiff[b] - pd[b] > 0) fp = fp or (1 shl b)
            out.add(fp)
        }
        prevBandDiff = bandDiff
    }

    // log(E+ε) for one band.
    private fun bandEnergy(band: Int): Double {
        val lo = bandBins[band]
        val hi = if (band + 1 < BANDS) bandBins[band + 1] else lo + 1
        var sum = 0.0
        var k   = lo
        while (k < hi && k < FRAME / 2) {
            sum += re[k] * re[k] + im[k] * im[k]; k++
        }
        // The epsilon keeps ln finite when a band is silent.
        return ln(sum + 1e-9)
    }

    /** All frames emitted so far. */
    val frames: IntArray get() = out.toIntArray()

    /** Total frame count. */
    val frameCount: Int get() = out.size

    /** Reset all accumulated state (frames, ring buffer, prevBandDiff). */
    fun reset() {
        // Stale ring contents are left in place. With ringFill at 0, they are overwritten before
        // the next frame is emitted.
        ringFill = 0; prevBandDiff = null; out.clear()
    }
}
