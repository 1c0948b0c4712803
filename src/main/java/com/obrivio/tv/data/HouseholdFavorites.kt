package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import org.json.JSONArray

/**
 * Applies the portal's household favourite-channel list.
 *
 * Payload shape (`favorites` array of channelId strings):
 *   { "favorites": ["123", "456", "789"] }
 *
 * Reuses the existing `AppPreferences.toggleChannelFavorite` backend.
 *
 * Guardrails:
 *   • Diff-only write: re-delivered identical payloads no-op.
 *   • Blank entries are dropped.
 */
object HouseholdFavorites {
    private const val TAG = "HouseholdFavorites"

    /**
     * Apply [favorites] (the `favorites` array from a mailbox message)
     * to the on-device favourites store. Returns true if state changed.
     */
    fun apply(ctx: Context, favorites: JSONArray): Boolean {
        val prefs = AppPreferences.get(ctx)
        val desired = buildSet {
            for (i in 0 until favorites.length()) {
                val id = favorites.optString(i)
                // Ids are normalised before diffing so they match the stored form. The set
                // collapses duplicates.
                if (id.isNotBlank()) add(ContentIdNormalizer.normalize(id))
            }
        }
        // A separate copy, so the toggles below cannot alter the set being diffed. An empty
        // payload therefore removes every favourite.
        val current = prefs.channelFavorites.toHashSet()

        // Toggle to align current → desired; every change goes through
        // AppPreferences.toggleChannelFavorite.
        val toAdd = desired - current
        val toRemove = current - desired
        var changed = false
        // Toggle both adds and removes. It stays correct only because toAdd holds ids absent from
        // current and toRemove holds ids present in it.
        toAdd.forEach { id -> prefs.toggleChannelFavorite(id); changed = true }
        toRemove.forEach { id -> prefs.toggleChannelFavorite(id); changed = true }
        if (changed) Log.i(TAG, "applied ${desired.size} favorite(s) from portal")
        return changed
    }
}
