/*
 * Builds a DeviceCapabilities snapshot from the Build identity strings, the stored force-safe
 * preference and total RAM, keeps it in a shared cached field, and logs it. current returns the
 * cached snapshot, or computes one on first use. initialize always recomputes and replaces the
 * cache, so a changed force-safe preference only takes effect after initialize runs again.
 */
package com.obrivio.tv.device

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import java.util.Locale

object DeviceProfileRegistry {
    private const val TAG = "HudsonCaps"

    /**
     * Volatile makes a snapshot written on one thread visible to others, but there is no lock, so
     * simultaneous first calls to current may each compute and the last write stands.
     */
    @Volatile
    private var cached: DeviceCapabilities? = null

    fun initialize(context: Context): DeviceCapabilities {
        val appContext = context.applicationContext
        val caps = compute(appContext)
        cached = caps
        Log.i(
            TAG,
            "[CAPS] manufacturer=${caps.manufacturer} brand=${caps.brand} model=${caps.model} " +
                "device=${caps.device} product=${caps.product} isFireTv=${caps.isFireTv} " +
                "forceSafe=${caps.forceFireTvSafeMode} profile=${caps.profileName}"
        )
        return caps
    }

    fun current(context: Context): DeviceCapabilities {
        return cached ?: initialize(context)
    }

    private fun compute(appContext: Context): DeviceCapabilities {
        val prefs = AppPreferences.get(appContext)
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val brand = Build.BRAND.orEmpty()
        val model = Build.MODEL.orEmpty()
        val device = Build.DEVICE.orEmpty()
        val product = Build.PRODUCT.orEmpty()
        // Joining the five fields with spaces lets " AFT" match a word beginning with AFT in any
        // field after the first, while startsWith covers the first field. For example, model
        // "AFTMM" gives "... AFTMM ...", which matches, so the device counts as Fire TV.
        val joined = listOf(manufacturer, brand, model, device, product).joinToString(" ").lowercase(Locale.US)
        val joinedUpper = listOf(manufacturer, brand, model, device, product).joinToString(" ").uppercase(Locale.US)
        val fireTv = joined.contains("amazon") ||
            joined.contains("fire tv") ||
            joinedUpper.contains(" AFT") ||
            joinedUpper.startsWith("AFT") ||
            joinedUpper.contains("AFTT") ||
            joinedUpper.contains("AFTM") ||
            joinedUpper.contains("AFTB") ||
            joinedUpper.contains("AFTKA") ||
            joinedUpper.contains("AFTSSS")
        val forceSafe = prefs.getForceFireTvSafeMode()
        // Level is 2 whenever safe mode applies and 0 otherwise, so profileName reaches
        // "firetv_safe_l2" whenever legacyMode also holds.
        val level = if (fireTv || forceSafe) 2 else 0
        val totalRamMb = try {
            val mem = ActivityManager.MemoryInfo().also {
                (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
            }
            mem.totalMem / 1_048_576L
        } catch (_: Throwable) {
            0L
        }
        return DeviceCapabilities(
            manufacturer = manufacturer,
            brand = brand,
            model = model,
            device = device,
            product = product,
            isFireTv = fireTv,
            forceFireTvSafeMode = forceSafe,
            fireTvSafeModeLevel = level,
            totalRamMb = totalRamMb
        )
    }
}
