package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import org.json.JSONArray

/**
 * Applies the portal's household channel organisation: an ordered list
 * of named live folders, each with an ordered channel list.
 *
 * Payload shape (one folder per entry):
 *   [{ "id": "sports", "name": "Sports", "order": 0,
 *      "channels": [{ "providerId": "primary", "channelId": "123" }, ...] }, ...]
 *
 * Only writes when the folders actually change, and reuses the existing
 * [LiveFolderStore].
 */
object HouseholdChannels {
    private const val TAG = "HouseholdChannels"

    /**
     * Apply [groups] (the `channels` array from a mailbox message) to
     * the on-device live folder store.
     *
     * Returns `true` when the persisted state differed from the new
     * payload. Returns `false` when the payload was identical to what
     * we already had — no write.
     *
     * Folders that are not objects or have a blank id are dropped.
     * Channel refs that are not objects or have a blank channel id are
     * also filtered out.
     */
    fun apply(ctx: Context, groups: JSONArray): Boolean {
        // Pairs carry each folder's order until the sort. sortedBy is stable, so folders with
        // equal order values keep their payload sequence.
        val newFolders = buildList {
            for (i in 0 until groups.length()) {
                val folder = groups.optJSONObject(i) ?: continue
                val folderId = folder.optString("id").trim()
                if (folderId.isBlank()) continue
                val name = folder.optString("name").trim().ifBlank { "Folder" }
                // A missing order defaults to the array index, so an unnumbered folder at index 2
                // sorts as order 2.
                val order = folder.optInt("order", i)
                val rawRefs = folder.optJSONArray("channels") ?: JSONArray()
                val refs = buildList {
                    for (j in 0 until rawRefs.length()) {
                        val ref = rawRefs.optJSONObject(j) ?: continue
                        val channelId = ref.optString("channelId").trim()
                        if (channelId.isBlank()) continue
                        // A blank providerId falls back to "primary-xtream". A blank name above
                        // falls back to "Folder".
                        val providerId = ref.optString("providerId").trim().ifBlank {
                            "primary-xtream"
                        }
                        add(LiveFolderStore.ChannelRef(providerId, channelId))
                    }
                }
                add(order to LiveFolderStore.LiveFolder(folderId, name, refs))
            }
        }
            // Honour the portal's `order`.
            .sortedBy { it.first }
            .map { it.second }

        val current = LiveFolderStore.getFolders(ctx)
        // Whole-list comparison, so a reorder with the same folders still counts as a change and
        // is written.
        if (newFolders == current) return false
        // An empty or fully filtered payload still writes, which leaves no custom folders.
        LiveFolderStore.setFolders(ctx, newFolders)
        Log.i(TAG, "applied ${newFolders.size} custom live folder(s) from portal")
        return true
    }
}
