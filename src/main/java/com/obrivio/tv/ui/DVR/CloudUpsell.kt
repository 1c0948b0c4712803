package com.obrivio.tv.ui.DVR

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.StatFs
import com.obrivio.tv.R
import com.obrivio.tv.data.EntitlementStore
import com.obrivio.tv.data.FeatureFlags
import com.obrivio.tv.ui.HudsonBrand

/**
 * CloudUpsell — contextual, low-storage-triggered cloud-storage nudge.
 *
 * It only shows when this TV is actually low on room, the household has
 * no Cloud DVR entitlement, DVR is enabled, and the snooze period is over.
 *
 * Triggerers:
 *  - maybeOffer(activity): one session-gated dialog pointing at redeeming
 *    a Cloud DVR code.
 *  - recordTimeNudge(ctx): a toast when space is low, so a failed save
 *    isn't a surprise.
 */
object CloudUpsell {

    private const val PREFS = "cloud_upsell"
    private const val K_NEXT_OK_MS = "next_ok_ms"
    /**
     * 7*24*3600 = 604,800 fits in Int; multiplying by 1000L gives 604,800,000 ms as a Long.
     */
    private const val SNOOZE_MS = 7 * 24 * 3600 * 1000L // 1 week on "Got it"
    /**
     * 90*24*3600*1000 = 7,776,000,000, which exceeds Int, so the Long factor is required.
     */
    private const val QUIET_MS = 90 * 24 * 3600 * 1000L // 90 days on opt-out
    /**
     * 2 GiB = 2,147,483,648 bytes. Starting with 2L keeps this out of Int overflow.
     */
    private const val LOW_FREE_BYTES = 2L * 1024 * 1024 * 1024 // < 2 GB ⇒ low
    /**
     * The larger threshold decides. On 32 GiB total, 10% is 3.2 GiB, so anything below that counts
     * as low.
     */
    private const val LOW_FREE_FRACTION = 0.10              // or < 10% free

    /**
     * This flag lives only in memory, so it resets when the process restarts.
     */
    @Volatile private var shownThisSession = false

    /** True when this TV has less than 2 GB or less than 10% of its storage
     *  free; false if the storage can't be read. */
    fun lowStorage(ctx: Context): Boolean = runCatching {
        val s = StatFs(ctx.filesDir.absolutePath)
        val free = s.availableBytes
        free < LOW_FREE_BYTES || free < (s.totalBytes * LOW_FREE_FRACTION).toLong()
    }.getOrDefault(false)

    /** Toast when space is tight — so the user knows BEFORE a save fails
     *  why, not after. */
    fun recordTimeNudge(ctx: Context) {
        if (!eligible(ctx) || !lowStorage(ctx)) return
        HudsonBrand.toast(
            ctx,
            "This TV is low on space — ask your admin about Cloud DVR (100 GB ≈ 50 hrs, every TV in your home)",
        )
    }

    /** Shows the nudge dialog at most once per process session, gated on
     *  eligibility + cooldown. */
    fun maybeOffer(activity: Activity) {
        if (shownThisSession || activity.isFinishing) return
        val ctx = activity as Context
        if (!eligible(ctx) || !lowStorage(ctx)) return
        // Set before showing, so a repeat call this session returns even if the dialog never
        // appears.
        shownThisSession = true

        // Free space in GB for the message; 0 if it can't be read.
        val freeGb = runCatching {
            val f = StatFs(activity.filesDir.absolutePath).availableBytes
            // 1,073,741,824 = 2^30, so this is GiB.
            f / 1_073_741_824.0
        }.getOrDefault(0.0)
        val msg =
            "This TV has %.1f GB free — recordings will start auto-pruning soon.\n\n".format(freeGb) +
                "Cloud DVR gives your household 100 GB (about 50 hours) " +
                "that every TV in your home can watch, and your saves survive this device.\n\n" +
                "Ask your admin for a Cloud DVR code, then redeem it in DVR → ☁ Cloud."
        val d = AlertDialog.Builder(ctx, R.style.Theme_HudsonTV_Dialog_Guide)
            .setTitle("☁  Never run out of room")
            .setMessage(msg)
            .setPositiveButton("Got it") { dlg, _ ->
                snooze(ctx, SNOOZE_MS); dlg.dismiss()
            }
            .setNegativeButton("Don't remind me") { dlg, _ ->
                snooze(ctx, QUIET_MS); dlg.dismiss()
            }
            .create()
        // Kill the theme's window transition; the contents fade in instead.
        d.window?.let { w ->
            w.attributes = w.attributes?.apply { windowAnimations = 0 }
        }
        d.show()
        d.window?.decorView?.let { dv ->
            dv.alpha = 0f
            dv.animate().alpha(1f).setDuration(650).start()
        }
        // Default: re-offer at most weekly.
        snooze(ctx, SNOOZE_MS)
    }

    private fun eligible(ctx: Context): Boolean {
        // A failed entitlement lookup counts as no entitlement, so the nudge may still show.
        if (runCatching { EntitlementStore.hasCloudDvr(ctx) }.getOrDefault(false)) return false
        if (!FeatureFlags.dvrEnabled(ctx)) return false
        val nextOk = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(K_NEXT_OK_MS, 0L)
        // With no saved time, 0 is used, so the first check is eligible.
        return System.currentTimeMillis() >= nextOk
    }

    private fun snooze(ctx: Context, ms: Long) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(K_NEXT_OK_MS, System.currentTimeMillis() + ms).apply()
    }
}
