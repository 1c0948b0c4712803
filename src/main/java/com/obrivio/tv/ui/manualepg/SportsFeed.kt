package com.obrivio.tv.ui.manualepg

import android.content.Context

import com.obrivio.tv.data.SportsCatalog

/**
 * The teams the sports hub follows ("active" teams): their keys are kept in prefs,
 * resolved against [SportsCatalog] when read. Feeds the desk EPG and the hub's team filters.
 */
object SportsFeed {

    private const val PREFS = "hudson_sports_feed"
    private const val KEY_ACTIVE = "active_keys"

    fun activeKeys(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY_ACTIVE, emptySet()).orEmpty()

    /** The followed teams that the catalog knows; keys of teams gone from the catalog are skipped. */
    fun active(ctx: Context): List<SportsCatalog.Team> {
        val keys = activeKeys(ctx)
        if (keys.isEmpty()) return emptyList()
        return SportsCatalog.allTeams(ctx).filter { it.key in keys }
    }

    fun setActive(ctx: Context, teams: Collection<SportsCatalog.Team>) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY_ACTIVE, teams.map { it.key }.toSet()).apply()
    }
}
