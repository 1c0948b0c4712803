package com.obrivio.tv.fingerprint

import kotlin.math.PI

/**
 * In-place iterative Cooley–Tukey radix-2 DIT FFT.
 *
 * Operates on pre-allocated float arrays so the caller can avoid GC pressure.
 * [n] must be a power of two.
 */
class Fft(private val n: Int) {

    // Pre-computed twiddle factors: cos(−2πk/n) and sin(−2πk/n) for k in 0 until n/2
    private val cos = FloatArray(n / 2)
    private val sin = FloatArray(n / 2)
    // Pre-computed bit-reversal permutation table (avoids recomputing every call)
    private val rev = IntArray(n)

    init {
        // `and` binds tighter than `==`. 2048 passes (2048 and 2047 == 0), while 1536 fails.
        require(n > 0 && n and (n - 1) == 0) { "FFT size must be a power of two" }
        for (k in 0 until n / 2) {
            val angle = -2.0 * PI * k / n
            cos[k] = kotlin.math.cos(angle).toFloat()
            sin[k] = kotlin.math.sin(angle).toFloat()
        }
        // Build bit-reversal index table
        for (i in 0 until n) {
            var j = 0; var x = i; var y = n
            // This runs log2(n) times and reverses that many low bits. For n = 8, i = 1 (001) maps
            // to 4 (100).
            while (y shr 1 != 0) { j = (j shl 1) or (x and 1); x = x shr 1; y = y shr 1 }
            rev[i] = j
        }
    }

    /**
     * Compute FFT in-place: [re] and [im] are the real and imaginary arrays.
     * Both must have size ≥ [n].  On return they hold the frequency-domain result.
     * Input imaginary array must be pre-zeroed or hold the desired input.
     */
    fun transform(re: FloatArray, im: FloatArray) {
        // Bit-reversal permutation
        for (i in 0 until n) {
            val j = rev[i]
            // Each pair is swapped only once. Without the j > i check, the second visit would swap
            // it back.
            if (j > i) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        // Butterfly stages
        var len = 2
        while (len <= n) {
            val half = len / 2
            // Stage len uses every (n/len)-th twiddle, so cos[tw] equals cos(-2πk/len).
            val step = n / len
            for (i in 0 until n step len) {
                var tw = 0
                for (k in 0 until half) {
                    val ur = cos[tw]; val ui = sin[tw]
                    val vr = re[i + k + half]; val vi = im[i + k + half]
                    val tr = vr * ur - vi * ui
                    val ti = vr * ui + vi * ur
                    // The upper element is written first because it needs the old re[i+k] and
                    // im[i+k]. Reversing these two lines would use the updated values.
                    re[i + k + half] = re[i + k] - tr; im[i + k + half] = im[i + k] - ti
                    re[i + k]        = re[i + k] + tr; im[i + k]        = im[i + k] + ti
                    tw += step
                }
            }
            len = len shl 1
        }
    }
}
