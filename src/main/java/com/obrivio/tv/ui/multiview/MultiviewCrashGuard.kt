package com.obrivio.tv.ui.multiview

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

/**
 * Kill-switch for native crashes during a second (multiview) decode. Such crashes leave
 * no report, so they are detected by a STARTUP MARKER instead:
 *
 *   - Arm a marker BEFORE opening a 2nd (multiview) decode; clear it on survival.
 *     If the process is killed mid-run the marker survives; the NEXT check reads it
 *     → this device model is recorded as aborted and multiview stays disabled for it.
 *
 * To re-enable a model, remove its `Build.MODEL` from `KEY_ABORTED`.
 */
object MultiviewCrashGuard {

    private const val PREFS = "mv_crash_guard"
    private const val KEY_PENDING = "pending_model"
    private const val KEY_ABORTED = "aborted_models"
    private const val TAG = "MultiviewCrashGuard"

    @Volatile private var promoted = false

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A null or blank model maps to "unknown", so all such devices share one ban entry.
     */
    private fun model(): String = Build.MODEL?.trim().orEmpty().ifBlank { "unknown" }

    /** Promote a pending (unsurvived) marker to a permanent per-model abort ban. First-call wins. */
    private fun ensurePromoted(context: Context) {
        if (promoted) return
        synchronized(this) {
            // Rechecked under the lock so only one thread promotes a leftover marker.
            if (promoted) return
            checkStartupAbort(context)
            // This is set even if the check failed inside, so promotion is attempted at most once
            // per process.
            promoted = true
        }
    }

    fun disabled(context: Context): Boolean {
        return runCatching {
            // Promotion must come before the ban lookup. disabled() must be called before
            // armSecondDecode() in each process, or this run's own marker gets promoted into a
            // ban.
            ensurePromoted(context)
            prefs(context).getStringSet(KEY_ABORTED, emptySet())?.contains(model()) == true
        }.getOrDefault(false)
    }

    /** ARM before opening a 2nd (multiview) decode. A native crash kills the process before survival. */
    fun armSecondDecode(context: Context) {
        runCatching {
            // commit() writes synchronously, so the marker is on disk before a native crash can
            // kill the process. apply() could lose it.
            prefs(context).edit().putString(KEY_PENDING, model()).commit()
            Log.i(TAG, "armed 2nd-decode watch for '${model()}'")
        }
    }

    /** Clears the pending marker after the 2nd decode has ended without a crash. */
    fun markSurvived(context: Context) {
        runCatching {
            val p = prefs(context)
            if (p.getString(KEY_PENDING, null) != null) {
                p.edit().remove(KEY_PENDING).apply()
                Log.i(TAG, "2nd-decode survived on '${model()}'")
            }
        }
    }

    /**
     * Called once (via promotion). A leftover pending marker means the PRIOR run
     * died inside a 2nd decode → ban this model.
     */
    private fun checkStartupAbort(context: Context) {
        runCatching {
            val p = prefs(context)
            // With no marker, the previous run either never armed or survived, so there is nothing
            // to ban.
            val pending = p.getString(KEY_PENDING, null) ?: return
            // This copies the set, because the set returned by getStringSet must not be modified
            // in place.
            val aborted = p.getStringSet(KEY_ABORTED, emptySet())!!.toMutableSet()
            aborted.add(pending)
            // The ban and the marker removal are written in one edit, so the same marker cannot be
            // promoted twice.
            p.edit().putStringSet(KEY_ABORTED, aborted).remove(KEY_PENDING).apply()
            Log.w(TAG, "prior 2nd-decode abort detected on '$pending' → multiview pinned to hybrid for it")
        }
    }
}
