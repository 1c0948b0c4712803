/*
 * Reads the whole rooms node in one request and splits its children into fresh public rooms,
 * returned as ActiveRoom summaries sorted by participant count, largest first, and stale room ids.
 * Stale removal is launched on the manager's scope and not awaited. Any exception while reading or
 * parsing is logged and yields an empty list.
 */
package com.obrivio.tv.watchparty

import android.util.Log
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.ActiveRoom
import kotlinx.coroutines.launch

/**
 * Scans `rooms/` for active (recently-synced, public) watch party rooms.
 * Rooms whose last sync is older than three minutes are deleted in the
 * background so the tree doesn't grow forever.
 */
internal object ListActiveRoomsTask {
    private const val TAG = "RemoteWatchParty"

    suspend fun execute(): List<ActiveRoom> {
        Log.d(TAG, "listActiveRooms: fetching rooms node")
        return try {
            val data = RemoteWatchPartyManager.firebase.get("rooms")
            val keys = data?.keys()?.asSequence()?.toList()
            Log.d(TAG, "listActiveRooms: rooms=$keys")
            // A null read returns an empty list from execute; the key log above tolerates null.
            if (data == null) {
                return emptyList()
            }
            val now = System.currentTimeMillis()
            // Three minutes in milliseconds: with now at 1,000,000 the cutoff is 820,000.
            val cutoff = now - 180000L
            val results = mutableListOf<ActiveRoom>()
            val toDelete = mutableListOf<String>()
            data.keys().forEach { roomId ->
                val room = data.optJSONObject(roomId) ?: return@forEach
                val lastSync = room.optLong("lastSyncAt", 0L)
                Log.d(
                    TAG,
                    "listActiveRooms: room=$roomId lastSync=$lastSync now=$now cutoff=$cutoff isPublic=${room.optBoolean("isPublic", true)}"
                )
                // A missing lastSyncAt reads as 0 and always falls below the cutoff; this check
                // precedes the public check, so stale private rooms are deleted too.
                if (lastSync < cutoff) {
                    toDelete.add(roomId)
                    return@forEach
                }
                if (!room.optBoolean("isPublic", true)) return@forEach
                // Blank names fall back to fixed labels, a missing participants object counts as
                // one viewer, and missing season or episode numbers become -1.
                results.add(
                    ActiveRoom(
                        roomId = roomId,
                        hostName = room.optString("hostDisplayName").ifBlank { "Someone" },
                        title = room.optString("title").ifBlank { "Live TV" },
                        participantCount = room.optJSONObject("participants")?.length() ?: 1,
                        contentType = room.optString("contentType"),
                        posterUrl = room.optString("posterUrl"),
                        seriesTitle = room.optString("seriesTitle"),
                        seasonNumber = room.optInt("seasonNum", -1),
                        episodeNumber = room.optInt("episodeNum", -1)
                    )
                )
            }
            Log.d(TAG, "listActiveRooms: result=${results.size} rooms, toDelete=${toDelete.size}")
            // Clean up stale rooms in the background
            if (toDelete.isNotEmpty()) {
                RemoteWatchPartyManager.scope.launch {
                    toDelete.forEach {
                        // Each delete has its own try, so one failure does not stop the rest.
                        try {
                            RemoteWatchPartyManager.firebase.delete("rooms/$it")
                        } catch (e: Throwable) { /* ignore */
                        }
                    }
                }
            }
            results.sortedByDescending { it.participantCount }
        } catch (t: Throwable) {
            Log.e(TAG, "listActiveRooms failed", t)
            emptyList()
        }
    }
}
