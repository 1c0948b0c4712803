/*
 * Keeps a household's cloud DVR recordings in R2: it uploads a recording file whole or opens a
 * multipart sink, then records each recording as a CloudRec row in a per-household JSON index and
 * a per-recording meta object. Every index change reads the whole "items" array at
 * CloudDvrStore.indexKey, edits it, and writes the whole array back. Nothing here coordinates two
 * writers that edit the same index at once. Keys use the sync household id; the local household id
 * is used only by the migration and by delete. Most calls make blocking network requests.
 */
package com.obrivio.tv.ui.DVR

import android.content.Context
import android.util.Log

import com.obrivio.tv.admin.R2Helper
import com.obrivio.tv.data.CloudDvrStore
import com.obrivio.tv.data.HouseholdIdentity

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

object CloudUploader {

    /**
     * One index row; toJson and fromJson round-trip it, so a field added here must be added to
     * both.
     */
    data class CloudRec(
        val id: String,
        val key: String,
        val ext: String,
        val sizeBytes: Long,
        val channel: String,
        val title: String,
        val episode: String,
        val description: String,
        val category: String,
        val startMs: Long,
        val endMs: Long,
        val startedAtMs: Long,
        val endedAtMs: Long,
        val recordedAt: Long,
        val logo: String = "",
        val thumbKey: String = "",
        val thumbUrl: String = ""
    ) {
        fun toJson(): JSONObject = JSONObject().also { j ->
            j.put("id", id)
            j.put("key", key)
            j.put("ext", ext)
            j.put("sizeBytes", sizeBytes)
            j.put("channel", channel)
            j.put("title", title)
            j.put("episode", episode)
            j.put("description", description)
            j.put("category", category)
            j.put("startMs", startMs)
            j.put("endMs", endMs)
            j.put("startedAtMs", startedAtMs)
            j.put("endedAtMs", endedAtMs)
            j.put("recordedAt", recordedAt)
            // Blank optional fields are left out, and fromJson reads an absent field back as "",
            // so the round trip gives the same value.
            if (logo.isNotBlank()) j.put("logo", logo)
            if (thumbKey.isNotBlank()) j.put("thumbKey", thumbKey)
            if (thumbUrl.isNotBlank()) j.put("thumbUrl", thumbUrl)
        }

        companion object {
            /**
             * Missing fields never throw: ext defaults to "ts", numbers to 0 and strings to "". A
             * row without "key" gets a blank key, and list drops those rows.
             */
            fun fromJson(o: JSONObject): CloudRec = CloudRec(
                id = o.optString("id"),
                key = o.optString("key"),
                ext = o.optString("ext", "ts"),
                sizeBytes = o.optLong("sizeBytes", 0L),
                channel = o.optString("channel"),
                title = o.optString("title"),
                episode = o.optString("episode"),
                description = o.optString("description"),
                category = o.optString("category"),
                startMs = o.optLong("startMs", 0L),
                endMs = o.optLong("endMs", 0L),
                startedAtMs = o.optLong("startedAtMs", 0L),
                endedAtMs = o.optLong("endedAtMs", 0L),
                recordedAt = o.optLong("recordedAt", 0L),
                logo = o.optString("logo", ""),
                thumbKey = o.optString("thumbKey", ""),
                thumbUrl = o.optString("thumbUrl", "")
            )
        }
    }

    private const val TAG = "CloudUploader"
    /**
     * This preferences file holds only the migration flag, so the merge runs at most once per
     * install after it succeeds.
     */
    private const val PREFS = "hudson_cloud_dvr"
    private const val K_DVR_MIGRATED = "dvr_migrated_to_sync"
    private fun syncHh(context: Context): String =
        HouseholdIdentity.syncHouseholdId(context)

    /** One-time: merge the local household's index entries into the sync household's index. */
    private fun migrateToSyncHid(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (p.getBoolean(K_DVR_MIGRATED, false)) return
        val localHh = HouseholdIdentity.householdId(context)
        val syncHh = HouseholdIdentity.syncHouseholdId(context)
        // When both ids match there is nothing to merge, so the flag is set at once.
        if (localHh == syncHh) {
            p.edit().putBoolean(K_DVR_MIGRATED, true).apply()
            return
        }
        // Any exception, from the network or from bad JSON, leaves the flag unset, so the next
        // list call tries again.
        runCatching {
            val oldIdx = R2Helper.getObject(CloudDvrStore.indexKey(localHh))
                ?.let { JSONObject(it).optJSONArray("items") }
                ?: JSONArray()
            // An empty old index still counts as success and sets the flag.
            if (oldIdx.length() == 0) return@runCatching
            val newIdxKey = CloudDvrStore.indexKey(syncHh)
            val existing = R2Helper.getObject(newIdxKey)
                ?.let { JSONObject(it).optJSONArray("items") }
                ?: JSONArray()
            // Rows already in the sync index go first and win when ids collide. For example,
            // existing ids {a,b} and old ids {b,c} give a, b, c, with b taken from the sync index.
            // The old index itself is left in place.
            val merged = JSONArray()
            val seen = HashSet<String>()
            for (i in 0 until existing.length()) {
                val o = existing.optJSONObject(i) ?: continue
                merged.put(o)
                seen.add(o.optString("id"))
            }
            for (i in 0 until oldIdx.length()) {
                val o = oldIdx.optJSONObject(i) ?: continue
                if (seen.add(o.optString("id"))) merged.put(o)
            }
            R2Helper.putObject(
                newIdxKey,
                JSONObject().put("items", merged).toString()
            )
            Log.i(TAG, "DVR migrated ${oldIdx.length()} recording(s) $localHh -> $syncHh")
        }.onSuccess {
            p.edit().putBoolean(K_DVR_MIGRATED, true).apply()
        }.onFailure { e ->
            Log.w(TAG, "DVR migration retry next open: ${e.message}")
        }
    }

    // ----- Backfill -----
    // For index rows without a thumbKey that have a local poster, upload the poster and
    // patch the index. Rows with no local poster are left alone.
    private fun backfillThumbs(context: Context) {
        val hh = syncHh(context)
        runCatching {
            val idxKey = CloudDvrStore.indexKey(hh)
            // runCatching is inline, so this return leaves backfillThumbs; a missing index ends
            // the backfill quietly.
            val root = R2Helper.getObject(idxKey) ?: return
            val items = JSONObject(root).optJSONArray("items") ?: return
            var changed = false
            for (i in 0 until items.length()) {
                val o = items.optJSONObject(i) ?: continue
                // Rows that already have a thumbKey are skipped, so a poster is uploaded only
                // until one upload for that row succeeds.
                if (o.optString("thumbKey").isNotBlank()) continue
                val id = o.optString("id")
                if (id.isBlank()) continue
                val f = DvrPosters.cloud(context, id)
                if (!f.exists() || f.length() <= 0L) continue
                // Uses the same key that upload gives a thumbnail: the recording id with the "jpg"
                // extension.
                val thumbKey = CloudDvrStore.objectKey(hh, id, "jpg")
                // o is the array element itself, so patching it changes items; a failed upload
                // leaves the row for the next backfill.
                if (R2Helper.putFileStreaming(thumbKey, "image/jpeg", f)) {
                    o.put("thumbKey", thumbKey)
                    changed = true
                }
            }
            // The index is rewritten only when at least one row got a thumbKey.
            if (changed) {
                R2Helper.putObject(
                    idxKey,
                    JSONObject().apply { put("items", items) }.toString()
                )
            }
        }.onFailure { e -> Log.w(TAG, "thumb backfill skipped: ${e.message}") }
    }

    /**
     * Finished one-shot upload from a local .ts/.mp4 file. Also uploads a local poster as the
     * thumbnail and looks up a poster URL for the title. recordedAt is [endedAtMs] when positive,
     * otherwise [startedAtMs].
     */
    fun upload(
        context: Context, local: File, id: String, meta: DvrMeta?,
        title: String, startedAtMs: Long, endedAtMs: Long
    ): CloudRec? {
        // A missing or empty file returns null before any network call.
        if (!local.exists() || local.length() <= 0L) return null
        val hh = syncHh(context)
        // "show.MP4" becomes "mp4" and gives video/mp4; a file with no extension becomes "ts". Any
        // other extension is sent as video/mp2t.
        val ext = local.extension.ifBlank { "ts" }.lowercase()
        val key = CloudDvrStore.objectKey(hh, id, ext)
        val ct = if (ext == "mp4") "video/mp4" else "video/mp2t"
        if (!R2Helper.putFileStreaming(key, ct, local)) {
            Log.e(TAG, "upload failed key=$key")
            return null
        }
        // Prefer the title from saved meta when it is not blank.
        val effectiveTitle = meta?.title?.takeIf { it.isNotBlank() } ?: title
        // A failed or missing poster gives "" and does not fail the recording upload.
        val thumbKey = runCatching {
            val f = DvrPosters.cloud(context, id)
            if (f.exists() && f.length() > 0L) {
                val jk = CloudDvrStore.objectKey(hh, id, "jpg")
                if (R2Helper.putFileStreaming(jk, "image/jpeg", f)) jk else ""
            } else ""
        }.getOrDefault("")
        // Artwork lookup errors are swallowed the same way.
        val thumbUrl = runCatching {
            DvrArtwork.posterUrlForTitle(context, effectiveTitle).orEmpty()
        }.getOrDefault("")
        val rec = CloudRec(
            id = id,
            key = key,
            ext = ext,
            sizeBytes = local.length(),
            channel = meta?.channel.orEmpty(),
            title = effectiveTitle,
            episode = meta?.episode.orEmpty(),
            description = meta?.description.orEmpty(),
            category = meta?.category.orEmpty(),
            startMs = meta?.startMs ?: 0L,
            endMs = meta?.endMs ?: 0L,
            startedAtMs = startedAtMs,
            endedAtMs = endedAtMs,
            recordedAt = if (endedAtMs > 0L) endedAtMs else startedAtMs,
            logo = meta?.logo ?: "",
            thumbKey = thumbKey,
            thumbUrl = thumbUrl
        )
        // Registration swallows its own errors, so rec is returned even when the index write
        // failed.
        registerCloudRec(context, hh, rec)
        return rec
    }

    /**
     * Start a multipart upload for a recording and return a sink that writes its parts.
     * Returns null when the multipart upload cannot be created.
     */
    fun openMultipartSink(
        context: Context,
        id: String,
        ext: String,
        meta: DvrMeta?,
        title: String,
        startedAtMs: Long
    ): CloudMultipartSink? {
        val hh = syncHh(context)
        val e = ext.lowercase()
        val key = CloudDvrStore.objectKey(hh, id, e)
        // The extension is already lowercased, so both "MP4" and "mp4" give video/mp4.
        val ct = if (e.equals("mp4", true)) "video/mp4" else "video/mp2t"
        val uploadId = R2Helper.createMultipart(key, ct)
        if (uploadId == null) {
            Log.e(TAG, "openMultipartSink: createMultipart failed for $key")
            return null
        }
        // The sink receives the key, upload id and metadata it needs to finish the recording.
        return CloudMultipartSink(
            context = context,
            key = key,
            uploadId = uploadId,
            hh = hh,
            id = id,
            ext = e,
            meta = meta,
            title = title,
            startedAtMs = startedAtMs
        )
    }

    /** Blocking network list. Call off the main thread. */
    fun list(context: Context): List<CloudRec> {
        // Migration runs before the backfill, so the backfill also sees rows merged from the local
        // household.
        migrateToSyncHid(context)
        backfillThumbs(context)
        val hh = syncHh(context)
        // A null read (missing index) gives an empty list instead of an error.
        val json = R2Helper.getObject(CloudDvrStore.indexKey(hh)) ?: return emptyList()
        return runCatching {
            // This return leaves list. Rows are kept only when they have a non-blank key and are
            // sorted newest recordedAt first; a parse error gives an empty list.
            val arr = JSONObject(json).optJSONArray("items") ?: return emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(CloudRec::fromJson) }
                .filter { it.key.isNotBlank() }
                .sortedByDescending { it.recordedAt }
        }.getOrDefault(emptyList())
    }

    /** Signed URL and headers for playback. */
    fun playbackRequest(rec: CloudRec): Pair<String, Map<String, String>> =
        R2Helper.signedGetForPlayer(rec.key) ?: error("cloud DVR is not configured")

    /** True when the recording's object is positively gone (same check as a shared source). */
    fun isPlaybackGone(rec: CloudRec): Boolean = DvrShareCodes.sourceGone(rec)

    fun delete(context: Context, rec: CloudRec): Boolean {
        val hh = syncHh(context)
        val prev = HouseholdIdentity.householdId(context)
        // Media is deleted only when the key sits under "dvr/<hh>/" for the sync or the local
        // household, which covers rows migrated from the local id that kept the old prefix.
        val deleteHh = when {
            rec.key.startsWith("dvr/$hh/") -> hh
            rec.key.startsWith("dvr/$prev/") -> prev
            else -> null
        }
        val r2MediaOk = if (deleteHh != null) {
            R2Helper.deleteObject(rec.key)
        } else {
            // Key is outside both household prefixes: only the index row is removed.
            true
        }
        if (deleteHh != null) {
            // The meta object is removed under the household that matched the key, and any failure
            // is ignored.
            runCatching { R2Helper.deleteObject(CloudDvrStore.metaKey(deleteHh, rec.id)) }
        }
        // The row is always removed from the sync household's index. The return value reports only
        // the media deletion.
        removeFromIndex(hh, rec.id)
        return r2MediaOk
    }

    /** Rename [rec] in the R2 index. Returns updated [CloudRec] or null on failure. */
    fun retitle(context: Context, rec: CloudRec, newTitle: String): CloudRec? {
        val t = newTitle.trim()
        // A blank or unchanged title returns rec as it is, with no network calls; null is kept for
        // a failed write.
        if (t.isBlank() || t == rec.title.trim()) return rec
        val hh = syncHh(context)
        val updated = rec.copy(title = t)
        return runCatching {
            // A failed meta write is ignored; a failed index write fails the rename.
            runCatching {
                R2Helper.putObject(
                    CloudDvrStore.metaKey(hh, updated.id),
                    updated.toJson().toString()
                )
            }
            // writeIndex throws when the read or the write fails, which makes this method return
            // null.
            writeIndex(hh, updated)
            updated
        }.onFailure { e -> Log.e(TAG, "retitle failed: ${e.message}") }
            .getOrNull()
    }

    /**
     * Calls list, so it also runs the migration and backfill and blocks on the network.
     */
    fun usedBytes(context: Context): Long = list(context).sumOf { it.sizeBytes }

    // ----- Index maintenance (best-effort) -----
    /** Write per-object meta + merge into household index. */
    internal fun registerCloudRec(context: Context, hh: String, rec: CloudRec) {
        // A failed meta write is ignored; the index is still updated.
        runCatching {
            R2Helper.putObject(
                CloudDvrStore.metaKey(hh, rec.id),
                rec.toJson().toString()
            )
        }
        upsertIndex(hh, rec)
    }

    /**
     * Logs and swallows writeIndex errors for callers that treat indexing as best effort.
     */
    private fun upsertIndex(hh: String, rec: CloudRec) {
        runCatching { writeIndex(hh, rec) }
            .onFailure { e -> Log.e(TAG, "upsertIndex failed: ${e.message}") }
    }

    private fun writeIndex(hh: String, rec: CloudRec) {
        run {
            val key = CloudDvrStore.indexKey(hh)
            // A failed read throws rather than passing for a missing index, which would be
            // rewritten with this entry alone.
            val current = R2Helper.getObject(key, strict = true)
            val root = JSONObject()
            val arr = JSONArray()
            var found = false
            if (current != null) {
                // When the stored text cannot be parsed, parsed is null and no existing rows are
                // copied, so only rec is written.
                val parsed = runCatching { JSONObject(current).optJSONArray("items") }.getOrNull()
                parsed?.let {
                    for (i in 0 until it.length()) {
                        val o = it.optJSONObject(i) ?: continue
                        // A matching row is replaced where it stands. If several rows share the
                        // id, each one is replaced. With no match, rec is appended at the end.
                        if (o.optString("id") == rec.id) {
                            arr.put(rec.toJson())
                            found = true
                        } else arr.put(o)
                    }
                }
            }
            if (!found) arr.put(rec.toJson())
            root.put("items", arr)
            // check throws IllegalStateException when putObject returns false, and retitle relies
            // on this.
            check(R2Helper.putObject(key, root.toString())) { "index write failed" }
        }
    }

    private fun removeFromIndex(hh: String, id: String) {
        runCatching {
            val key = CloudDvrStore.indexKey(hh)
            // A missing index returns quietly. Otherwise the index is written back even when no
            // row matched the id.
            val current = R2Helper.getObject(key) ?: return
            val arr = JSONObject(current).optJSONArray("items") ?: return
            val kept = JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.optString("id") != id) kept.put(o)
            }
            R2Helper.putObject(key, JSONObject().put("items", kept).toString())
        }.onFailure { e -> Log.e(TAG, "removeFromIndex failed: ${e.message}") }
    }
}
