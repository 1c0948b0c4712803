package com.obrivio.tv.fingerprint

import kotlin.math.max

/**
 * Given per-episode fingerprint keys (one Int per ~0.093s audio frame), find
 * each episode's intro window — the region the episodes of a season share
 * with identical content.
 */
object IntroDetector {

    /**
     * Seconds per fingerprint frame; every frame index is multiplied by this to get seconds, and
     * every seconds constant is divided by it to get frames.
     */
    private val FRAME_SEC = AudioFingerprinter.FRAME_SEC

    private const val MAX_OFFSET_SEC = 90.0 // largest alignment offset tried between two episodes
    private const val MIN_INTRO_SEC = 12.0 // a common segment shorter than this isn't an intro
    private const val GAP_SEC = 1.0 // tolerate this much mid-match desync
    private const val BIT_THRESHOLD = 8 // per-int Hamming distance to call two frames a match
    private const val MIN_PAIR_FRAC = 0.5 // an episode needs matches with at least this fraction of the others

    data class Marker(val introStartSec: Double, val introEndSec: Double, val confidence: Double)

    /**
     * @param fingerprints episodeId -> fingerprint array. Empty arrays are ignored.
     * @return episodeId -> [Marker]; episodes without enough matches are left out.
     */
    fun detectSeason(fingerprints: Map<Int, IntArray>): Map<Int, Marker> {
        val eps = fingerprints.filterValues { it.isNotEmpty() }.keys.toList()
        if (eps.size < 2) return emptyMap()

        val pair = eps.associateWith { mutableListOf<Pair<Int, Int>>() }
        for (i in eps.indices) for (j in i + 1 until eps.size) {
            // The ids in eps come from the map's keys, so both lookups find an array. Pairs with
            // no common segment add nothing to either episode.
            val seg = findCommonSegment(fingerprints[eps[i]]!!, fingerprints[eps[j]]!!) ?: continue
            pair[eps[i]]!!.add(seg.aStart to seg.aEnd)
            pair[eps[j]]!!.add(seg.bStart to seg.bEnd)
        }

        /**
         * eps has at least two entries here, so this is at least 1 and the confidence division is
         * never by zero.
         */
        val maxPairs = max(eps.size - 1, 1)
        val result = HashMap<Int, Marker>()
        for (epId in eps) {
            val segs = pair[epId]!!
            // This needs matches with at least half of the other episodes. For example, with 5
            // episodes, maxPairs is 4 and at least 2 segments are required.
            if (segs.size < MIN_PAIR_FRAC * maxPairs) continue
            // Start and end are separate medians, so one bad alignment can't drag the window. The
            // result may not equal any single segment.
            val introStart = median(segs.map { it.first }) * FRAME_SEC
            val introEnd = median(segs.map { it.second }) * FRAME_SEC
            result[epId] = Marker(
                introStartSec = round1(introStart),
                introEndSec = round1(introEnd),
                confidence = round2(segs.size / maxPairs.toDouble()),
            )
        }
        return result
    }

    private data class Seg(val aStart: Int, val aEnd: Int, val bStart: Int, val bEnd: Int)

    // Grid-sweep alignment search. For each candidate frame offset between A
    // and B, find the longest run of frames that hamming-match (within
    // BIT_THRESHOLD bits), tolerating short desynchronizations up to GAP_SEC.
    private fun findCommonSegment(a: IntArray, b: IntArray): Seg? {
        if (a.isEmpty() || b.isEmpty()) return null
        /**
         * With the frame length above, this gives 969 frames of offset, a minLen of 129 frames and
         * a gapTol of 10 frames.
         */
        val maxOffset = (MAX_OFFSET_SEC / FRAME_SEC).toInt()
        val minLen = (MIN_INTRO_SEC / FRAME_SEC).toInt()
        val gapTol = max(1, (GAP_SEC / FRAME_SEC).toInt())

        var best: Seg? = null
        var bestLen = 0
        for (offset in (-maxOffset)..maxOffset) {
            // A positive offset skips frames of A, and a negative one skips frames of B.
            val aStart = max(0, offset)
            val bStart = max(0, -offset)
            val n = minOf(a.size - aStart, b.size - bStart)
            if (n < minLen) continue

            var runStart = -1
            var runEnd = -1
            var curStart = 0
            var curEnd = 0
            for (i in 0 until n) {
                // The distance is the number of differing bits in a 32-bit key, from 0 to 32.
                val dist = Integer.bitCount(a[aStart + i] xor b[bStart + i])
                if (dist <= BIT_THRESHOLD) {
                    if (runStart < 0) runStart = i
                    runEnd = i
                } else if (runStart >= 0) {
                    // A mismatch within gapTol frames of the last match keeps the run open. runEnd
                    // stays on the last matching frame, so trailing mismatches are never counted.
                    if (i - runEnd <= gapTol) continue
                    if (runEnd + 1 - runStart > curEnd - curStart) {
                        curStart = runStart
                        curEnd = runEnd + 1
                    }
                    runStart = -1
                }
            }
            // Flushes a run that is still open when the overlap ends.
            if (runStart >= 0 && runEnd + 1 - runStart > curEnd - curStart) {
                curStart = runStart
                curEnd = runEnd + 1
            }
            val len = curEnd - curStart
            // The strict comparison keeps the earliest offset on ties.
            if (len < minLen || len <= bestLen) continue
            bestLen = len
            best = Seg(
                aStart = aStart + curStart,
                aEnd = aStart + curEnd,
                bStart = bStart + curStart,
                bEnd = bStart + curEnd,
            )
        }
        return best
    }

    private fun median(values: List<Int>): Double {
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        val n = sorted.size
        // An even count averages the middle two, so [10, 20, 30, 40] gives 25.0.
        return if (n % 2 == 1) sorted[n / 2].toDouble() else (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0
    }

    /**
     * Rounds half up to one decimal, so 12.35 gives 12.4.
     */
    private fun round1(x: Double) = Math.round(x * 10.0) / 10.0
    private fun round2(x: Double) = Math.round(x * 100.0) / 100.0
}
