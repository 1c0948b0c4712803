package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.obrivio.tv.ui.DVR.UsbStorage

/**
 * Where new recordings save by default, and whether to ask every time (off by default).
 *
 * Destinations are capability-gated (USB plugged, NAS configured, Cloud DVR entitled) so we never
 * offer something that can't work. Pure prefs — no UI.
 */
object RecordDestinationStore {

    enum class Dest { TV, USB, NAS, CLOUD }

    private const val PREFS = "record_dest"
    private const val K_DEF = "default_dest"
    private const val K_ASK = "ask_each_time"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stored default; if never set, derive from the Cloud-DVR record-to-cloud flag, then the NAS settings. */
    fun default(ctx: Context): Dest {
        val p = prefs(ctx)
        val stored = p.getString(K_DEF, null)
        // An unrecognised stored name yields TV but stays stored as is.
        if (stored != null) return runCatching { Dest.valueOf(stored) }.getOrDefault(Dest.TV)
        // The record-to-cloud flag takes precedence over the NAS setting. Any failure reading
        // either store counts as false.
        val toCloud = runCatching { CloudDvrStore.get(ctx).recordToCloud }.getOrDefault(false)
        val d = when {
            toCloud -> Dest.CLOUD
            runCatching { NasStore.isActive(ctx) && NasStore.get(ctx).recordDirectToNetwork }.getOrDefault(false) -> Dest.NAS
            else -> Dest.TV
        }
        // Persist the derived default.
        p.edit().putString(K_DEF, d.name).apply()
        return d
    }

    fun setDefault(ctx: Context, d: Dest) {
        // The default is stored before the cloud flag is synced. If the sync throws, the new
        // default still stands.
        prefs(ctx).edit().putString(K_DEF, d.name).apply()
        // Keep Cloud-DVR's record-to-cloud flag in sync.
        runCatching { CloudDvrStore.setRecordToCloud(ctx, d == Dest.CLOUD) }
    }

    fun askEachTime(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ASK, false)
    fun setAskEachTime(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(K_ASK, on).apply()
    }

    /** Destinations actually available right now; TV recording is always first and always present. */
    fun available(ctx: Context): List<Dest> {
        val out = mutableListOf(Dest.TV)
        if (runCatching { UsbStorage.anyConnected(ctx) }.getOrDefault(false)) out.add(Dest.USB)
        // Offered when the NAS is complete, while the derived default checks isActive instead, so
        // the two can disagree.
        if (runCatching { NasStore.get(ctx).isComplete }.getOrDefault(false)) out.add(Dest.NAS)
        if (runCatching { EntitlementStore.hasCloudDvr(ctx) }.getOrDefault(false)) out.add(Dest.CLOUD)
        return out
    }

    /** Default only when it's actually available — else fall back to TV. */
    fun effectiveDefault(ctx: Context): Dest {
        val avail = available(ctx)
        // May persist a derived default as a side effect. An unavailable default maps to TV
        // without changing what is stored.
        val d = default(ctx)
        return if (d in avail) d else Dest.TV
    }

    fun label(d: Dest) = when (d) {
        Dest.TV -> "This TV"
        Dest.USB -> "USB drive"
        Dest.NAS -> "Network (NAS)"
        Dest.CLOUD -> "Cloud"
    }

    /**
     * [label] plus, for USB, the detail line from [UsbStorage]. Best-effort — falls back to the
     * plain [label] if the probe fails.
     */
    fun labelWithDetail(ctx: Context, d: Dest): String = when (d) {
        // A null or failing detail probe leaves the plain "USB drive" label.
        Dest.USB -> "USB drive" + (runCatching { UsbStorage.detailLine(ctx) }.getOrNull()?.let { " — $it" } ?: "")
        else -> label(d)
    }
    fun icon(d: Dest) = when (d) {
        Dest.TV -> "📺"
        Dest.USB -> "🔌"
        Dest.NAS -> "🗄"
        Dest.CLOUD -> "☁"
    }
}
