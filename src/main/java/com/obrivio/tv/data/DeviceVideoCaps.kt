package com.obrivio.tv.data

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.view.Display
import android.view.WindowManager
import java.util.Locale

/**
 * Video height limits of this device: the largest height the **hardware** H.264/HEVC decoders
 * report, clamped by the vertical resolution of the display mode. A low-RAM device with an
 * unknown display is treated as a 1080p one.
 */
object DeviceVideoCaps {
    /**
     * Zero means the display mode could not be read.
     */
    private const val NO_DISPLAY = 0

    // Per-boot; benign race if two threads first-call.
    @Volatile
    private var initialized: Boolean = false

    /** Vertical pixels of the *platform* display mode, or 0 if unknown. */
    @Volatile
    private var displayVerticalPx: Int = NO_DISPLAY

    /**
     * -1 means not probed yet. A failed probe caches 0, which is never retried.
     */
    @Volatile
    private var cachedDecoderHeight: Int = -1

    // Low-RAM device. With an unknown (0px) display it is not assumed to be a 4K panel;
    // the screen is treated as <2160p instead.
    @Volatile
    private var lowRam: Boolean = false

    /** If total RAM is at or below this (1.5 GB), the device counts as low-RAM. */
    private const val LOW_RAM_CEILING: Long = 1_500_000_000L

    /** Reads display and memory info. Safe to call more than once; only the first call does work. */
    fun initialize(context: Context) {
        // The flag is set only after both values are written. Two first callers may both do the
        // work, but they write the same results.
        if (initialized) return
        // The application context is used so no caller's Activity is held or queried.
        val app: Context = context.applicationContext
        displayVerticalPx = runCatching { displayOutputVerticalPx(app) }.getOrDefault(NO_DISPLAY)
        lowRam = runCatching {
            val am: ActivityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi: ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // A totalMem of 0 (unreported) does not count as low-RAM. Only values from 1 byte to
            // 1.5 GB do.
            mi.totalMem in 1L..LOW_RAM_CEILING
        }.getOrDefault(false)
        initialized = true
    }

    /**
     * Smallest of mode [Display.Mode.getPhysicalWidth] / [Display.Mode.getPhysicalHeight] — output
     * is often landscape; the **narrow** axis is the "1080p" / "4K" height.
     */
    private fun displayOutputVerticalPx(ctx: Context): Int {
        // Any exception while reading the mode yields null, which is treated as an unknown
        // display.
        val mode: Display.Mode? = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                    .getDisplay(Display.DEFAULT_DISPLAY)?.mode
            } else {
                @Suppress("DEPRECATION")
                (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay?.mode
            }
        }.getOrNull()
        if (mode == null) return NO_DISPLAY
        // A 3840x2160 mode in landscape gives 2160, and so does 2160x3840.
        return minOf(mode.physicalWidth, mode.physicalHeight).coerceAtLeast(0)
    }

    /**
     * Vertical cap for hardware video decode, clamped to a sub-2160p display.
     * 0 = no known ceiling.
     */
    fun maxHwVideoHeight(): Int {
        val d: Int = decoderHeight()
        // Known panel below 2160p.
        if (displayVerticalPx in 1..2159) {
            // With a 2160 decoder on a 1080 panel the result is 1080. With no known decoder
            // ceiling it is the panel height.
            return if (d > 0) minOf(d, displayVerticalPx) else displayVerticalPx
        }
        // Unknown display on a low-RAM device: assume 1080p unless the decoder says less.
        if (displayVerticalPx == NO_DISPLAY && lowRam) {
            // A decoder cap from 1 to 2159 falls through and is returned unchanged.
            if (d <= 0 || d >= 2160) {
                return 1080
            }
        }
        return d
    }

    /**
     * True when neither the display nor the decoders rule out 2160p video.
     */
    fun canDecodeUhd(): Boolean {
        // A known sub-2160 panel rules out UHD whatever the decoders report.
        if (displayVerticalPx in 1..2159) {
            return false
        }
        if (lowRam && displayVerticalPx == NO_DISPLAY) {
            return false
        }
        val max: Int = maxHwVideoHeight()
        // Zero means no known decoder ceiling, which does not rule out UHD.
        return max <= 0 || max >= 2160
    }

    private fun decoderHeight(): Int {
        val c: Int = cachedDecoderHeight
        // This is unsynchronized, so concurrent first calls may each run the probe. The result is
        // the same either way.
        if (c >= 0) return c
        cachedDecoderHeight = probeDecoderHeight()
        return cachedDecoderHeight
    }

    private fun probeDecoderHeight(): Int = runCatching {
        var maxOut = 0
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        for (info in list.codecInfos) {
            if (info.isEncoder) continue
            val n: String = info.name.lowercase(Locale.US)
            // The platform's software codec name prefixes are skipped, so only vendor decoders
            // count.
            if (n.startsWith("omx.google.") || n.startsWith("c2.android.")) continue
            // Skip software decoders.
            if (n.contains(".sw.")) continue
            for (type in info.supportedTypes) {
                val t: String = type.lowercase(Locale.US)
                if (t != MediaFormat.MIMETYPE_VIDEO_AVC && t != MediaFormat.MIMETYPE_VIDEO_HEVC) continue
                val vc: MediaCodecInfo.VideoCapabilities = runCatching {
                    info.getCapabilitiesForType(type).videoCapabilities
                }.getOrNull() ?: continue
                // This keeps the largest upper bound across all hardware AVC/HEVC decoders.
                // Decoders of 1088 and 2160 give 2160.
                val hi: Int? = runCatching { vc.supportedHeights.upper }.getOrNull()
                if (hi != null && hi > maxOut) {
                    maxOut = hi
                }
            }
        }
        // This is 0 when no hardware decoder qualifies or enumeration throws.
        maxOut
    }.getOrDefault(0)
}
