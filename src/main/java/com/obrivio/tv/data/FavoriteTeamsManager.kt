package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the user's chosen favorite teams across one or more leagues.
 *
 * Stored in SharedPreferences as a string-set of team IDs, resolved to
 * [TeamsCatalog.Team] records on read.
 */
object FavoriteTeamsManager {
    private const val PREFS = "fav_teams"
    private const val KEY_IDS = "team_ids"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getSelected(ctx: Context): List<TeamsCatalog.Team> {
        val ids = prefs(ctx).getStringSet(KEY_IDS, emptySet()) ?: emptySet()
        // IDs for which byId returns null are dropped here but stay stored, so count can exceed
        // this list's size.
        return ids.mapNotNull { TeamsCatalog.byId(it) }
    }

    fun isSelected(ctx: Context, teamId: String): Boolean =
        prefs(ctx).getStringSet(KEY_IDS, emptySet())?.contains(teamId) ?: false

    /** Toggles a team; returns the new selected state. */
    fun toggle(ctx: Context, teamId: String): Boolean {
        // The set returned by getStringSet must not be modified in place, so the toggle edits a
        // copy.
        val current = prefs(ctx).getStringSet(KEY_IDS, emptySet())?.toMutableSet() ?: mutableSetOf()
        val nowSelected = if (teamId in current) {
            current.remove(teamId); false
        } else {
            current.add(teamId); true
        }
        // apply persists in the background, but the in-memory value updates at once, so the next
        // isSelected or count sees the change.
        prefs(ctx).edit().putStringSet(KEY_IDS, current.toSet()).apply()
        return nowSelected
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(KEY_IDS).apply()
    }

    fun count(ctx: Context): Int =
        prefs(ctx).getStringSet(KEY_IDS, emptySet())?.size ?: 0

    /** Union of aliases across all selected teams. */
    fun searchTerms(ctx: Context): List<String> =
        getSelected(ctx).flatMap { it.searchTerms }.distinct()
}
