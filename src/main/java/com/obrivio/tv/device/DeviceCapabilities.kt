package com.obrivio.tv.device

import android.os.Build

data class DeviceCapabilities(
    val manufacturer: String,
    val brand: String,
    val model: String,
    val device: String,
    val product: String,
    val isFireTv: Boolean,
    val forceFireTvSafeMode: Boolean,
    val fireTvSafeModeLevel: Int,
    val totalRamMb: Long = 0L
) {
    val isFireTvSafeMode: Boolean
        get() = isFireTv || forceFireTvSafeMode

    /**
     * RAM 0 means unknown, so only 1..3071 MB counts as low-end, while Fire TV always does.
     */
    @get:JvmName("isLowEndHardwareValue")
    val isLowEndHardware: Boolean
        get() = isFireTv || (totalRamMb in 1L..3071L)

    /** The same test as [isLowEndHardware], in the call form most callers use. */
    fun isLowEndHardware(): Boolean = isLowEndHardware

    /**
     * Unknown RAM (0) gets the shortest debounce: 150 ms. For example, 2048 MB gives 250 ms.
     */
    val zapDebounceMs: Long
        get() = when (totalRamMb) {
            in 1L..1535L -> 400L
            in 1536L..3071L -> 250L
            else -> 150L
        }

    val watchPartyHostSupported: Boolean
        get() = totalRamMb !in 1L..1535L

    val dvrSupported: Boolean
        get() = !isLowEndHardware

    /**
     * True when the lightweight path should be active. Triggered by any of:
     *  - User-forced safe mode
     *  - Android older than API 28
     *  - RAM between 1 and 1535 MB (0 means the RAM size is unknown)
     */
    val legacyMode: Boolean
        get() = forceFireTvSafeMode ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
            (totalRamMb in 1L..1535L)

    /** Short label naming the active capability profile. */
    val profileName: String
        get() = when {
            // Level is 2 whenever safe mode applies, so l1 appears only when safe mode is on
            // without legacy mode.
            legacyMode && isFireTvSafeMode && fireTvSafeModeLevel >= 2 -> "firetv_safe_l2"
            isFireTvSafeMode                                          -> "firetv_safe_l1"
            legacyMode                                                -> "legacy_lite"
            else                                                      -> "normal"
        }
}
