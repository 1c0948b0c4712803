package com.obrivio.tv.ui.multiview

import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import com.obrivio.tv.admin.SubscriptionCache
import com.obrivio.tv.device.DeviceProfileRegistry

/**
 * Capability probe for the multi-decode grid.
 *
 * The decoder metric used is the codec's MAX SUPPORTED INSTANCES (getCapabilitiesFor-
 * Type(...).maxSupportedInstances), taken as the largest value across h264/hevc decoders.
 *
 *   recommended = min(maxInstances, byRam, HARD_MAX_TILES), clamped to 1..HARD_MAX_TILES
 *     - byRam: <1.5GB or unknown → 2, 1.5–2.5GB → 4 only with ≥6 decoder instances (else 2),
 *       ≥2.5GB → 4.
 *     - maxConnections (the subscription's concurrent-stream cap) is reported in [Caps]
 *       but does not limit the recommendation.
 */
object MultiviewCapability {

    /** Hard ceiling on the number of tiles. */
    const val HARD_MAX_TILES = 4

    /** Decoder-instance threshold used by the multiview gate and the RAM tiers. */
    private const val HIGH_DECODER_INSTANCES = 6

    /**
     * -1 means not probed yet. A probe always yields at least 1, so after the first probe() the
     * cached value is reused for the life of the process.
     */
    @Volatile private var cachedDecoderInstances: Int = -1

    /** Detected capability snapshot. */
    data class Caps(
        val decoderInstances: Int,
        val ramMb: Long,
        val ramTierTiles: Int,
        val maxConnections: Int,
        val recommendedTiles: Int
    ) { val hybridOnly: Boolean get() = recommendedTiles <= 1 }

    /**
     * Multiview is allowed only with enough decoder instances, at least two recommended
     * tiles, 512MB of RAM and no recorded crash for this device model.
     */
    fun canRunMultiview(context: Context): Boolean = runCatching {
        val caps = probe(context)
        // A device with fewer than 6 decoder instances is refused even when its RAM tier alone
        // would allow 4 tiles. A failed RAM read gives 0 MB, which also fails the 512 MB check.
        val supported = caps.decoderInstances >= HIGH_DECODER_INSTANCES &&
            caps.recommendedTiles >= 2 &&
            caps.ramMb >= 512L
        // Crash guard checked last.
        supported && !MultiviewCrashGuard.disabled(context)
    }.getOrDefault(false)

    /** Full capability probe (max tiles honoring decoder instances and RAM). */
    fun probe(context: Context): Caps {
        val decoderInstances = cachedDecoderInstances.takeIf { it > 0 }
            ?: probeDecoderInstances().also { cachedDecoderInstances = it }
        // If the profile lookup fails, RAM becomes 0, which falls to the "unknown" branch and
        // gives 2 tiles.
        val ram = runCatching { DeviceProfileRegistry.current(context).totalRamMb }.getOrDefault(0L)

        // Examples: 2048 MB with 4 instances gives 2 tiles. 2048 MB with 8 instances gives 4, and
        // the recommendation is min(8, 4, 4) = 4. 1024 MB always gives 2.
        val byRam = when {
            ram in 1L until 1536L -> 2   // <1.5GB
            ram in 1536L until 2560L -> if (decoderInstances >= HIGH_DECODER_INSTANCES) 4 else 2  // 1.5–2.5GB: 4 only on high-instance decoders
            ram in 2560L until 3072L -> 4   // 2.5–3GB
            ram >= 3072L             -> 4   // ≥3GB
            else -> 2   // RAM unknown
        }

        // A failed lookup reports 0. The value is only logged and carried in Caps and never limits
        // the recommendation.
        val maxConnections = runCatching { SubscriptionCache.getMaxConnections() }.getOrDefault(0)
        // The lower bound of 1 keeps the tile count valid even for a non-positive instance count.
        val recommended = decoderInstances
            .coerceAtMost(byRam)
            .coerceAtMost(HARD_MAX_TILES)
            .coerceIn(1, HARD_MAX_TILES)

        // byRam is never below 2, so hybridOnly is true only when decoderInstances is 1.
        return Caps(decoderInstances, ram, byRam, maxConnections, recommended).also {
            Log.i(TAG, "decoderInstances=$decoderInstances ramMb=$ram ramTierTiles=$byRam " +
                "maxConnections=$maxConnections => recommendedTiles=$recommended " +
                "(hybridOnly=${it.hybridOnly})")
        }
    }

    /**
     * Largest maxSupportedInstances across h264/hevc decoders on this device.
     */
    private fun probeDecoderInstances(): Int = runCatching {
        // Starting at 1 means a device with no AVC or HEVC decoder reports 1, which makes it
        // hybrid-only.
        var best = 1
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        for (info in list.codecInfos) {
            if (info.isEncoder) continue
            for (type in info.supportedTypes) {
                // Advertised types may differ in case, and the MediaFormat constants are
                // lowercase.
                val t = type.lowercase()
                if (t != MediaFormat.MIMETYPE_VIDEO_AVC && t != MediaFormat.MIMETYPE_VIDEO_HEVC) continue
                val instances = runCatching {
                    // The advertised spelling is passed here, not the lowercased one.
                    info.getCapabilitiesForType(type).maxSupportedInstances
                }.getOrDefault(1)
                if (instances > best) best = instances
            }
        }
        best
    }.getOrDefault(1)

    private const val TAG = "MultiviewCapability"
}
