/*
 * Keeps watch positions in SharedPreferences in step with one JSON object per household in cloud
 * storage. Each position key holds a Long, with sibling keys "key::dur" and "key::at" for duration
 * and update time. push merges local entries into the cloud copy and uploads it, while pull copies
 * newer cloud entries into local prefs. The newer "at" wins either way, and errors are swallowed.
 */
package com.obrivio.tv.ui.DVR

import android.content.Context
import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.data.HouseholdIdentity
import org.json.JSONObject

object DvrPositionSync {
    private const val PREFS = "hudson_dvr_positions"
    private const val MAX_ENTRIES = 300
    private fun r2Key(ctx: Context): String =
        "dvr/${HouseholdIdentity.dvrHouseholdId(ctx)}/positions.json"
    private fun p(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun syncable(k: String): Boolean = k.contains("dvr/") || k.startsWith("smb")

    /** Upload current watch positions (merge-newest with cloud); failures are ignored. */
    fun push(ctx: Context) {
        runCatching {
            val sp = p(ctx)
            val local = HashMap<String, PositionEntry>()
            for ((k, v) in sp.all) {
                // Sibling keys are skipped, as are keys that neither contain "dvr/" nor start with
                // "smb"; only Long values count as positions.
                if (k.endsWith("::dur") || k.endsWith("::at") || !syncable(k)) continue
                if (v is Long) local[k] = PositionEntry(v, sp.getLong("$k::dur", 0L), sp.getLong("$k::at", 0L))
            }
            if (local.isEmpty()) return
            val remote = HashMap<String, JSONObject>()
            val js = runCatching { R2Helper.getObject(r2Key(ctx)) }.getOrNull()
            if (js != null) {
                runCatching { JSONObject(js).optJSONObject("positions") }.getOrNull()?.let { a ->
                    a.keys().forEach { a.optJSONObject(it)?.let { e -> remote[it] = e } }
                }
            }
            var dirty = false
            local.forEach { (k, e) ->
                val r = remote[k]
                // Local wins only when strictly newer; equal timestamps keep the cloud entry.
                if (r == null || e.at > r.optLong("at")) {
                    remote[k] = JSONObject().put("pos", e.pos).put("dur", e.dur).put("at", e.at)
                    dirty = true
                }
            }
            if (!dirty) return
            // Keeps the 300 most recently updated entries, dropping older ones from the cloud
            // copy.
            val pruned = remote.entries.sortedByDescending { it.value.optLong("at") }.take(MAX_ENTRIES)
            val out = JSONObject()
            pruned.forEach { (k, v) -> out.put(k, v) }
            R2Helper.putObject(r2Key(ctx), JSONObject().put("positions", out).toString())
        }
    }

    /** Merge cloud positions locally (newest wins). */
    fun pull(ctx: Context): Boolean = runCatching {
        val body = R2Helper.getObject(r2Key(ctx)) ?: return false
        val remote = JSONObject(body).optJSONObject("positions") ?: return false
        val sp = p(ctx)
        val e = sp.edit()
        var dirty = false
        remote.keys().forEach { k ->
            val o = remote.optJSONObject(k) ?: return@forEach
            val at = o.optLong("at")
            // A missing local timestamp reads as 0, so any positive remote one wins.
            if (at > sp.getLong("$k::at", 0L)) {
                e.putLong(k, o.optLong("pos"))
                e.putLong("$k::at", at)
                // A zero duration leaves any local duration untouched.
                o.optLong("dur").takeIf { it > 0 }?.let { e.putLong("$k::dur", it) }
                dirty = true
            }
        }
        // Returns true only when local positions changed.
        if (dirty) e.apply()
        dirty
    }.getOrDefault(false)
}
