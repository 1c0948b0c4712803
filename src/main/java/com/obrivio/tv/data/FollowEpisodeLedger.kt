/*
 * Remembers which airing start time was picked for each episode, stored as one JSON object in
 * SharedPreferences. identity builds the episode key; chosenStart reads it and choose writes it.
 * Both accessors reload the whole ledger, which drops stale entries. choose then saves the whole
 * ledger back, all under the object's lock.
 */
package com.obrivio.tv.data

import android.content.Context

import com.obrivio.tv.guide.TvGuideEpgManager

import java.time.Instant
import java.time.ZoneId

import org.json.JSONObject

object FollowEpisodeLedger {
    private const val PREF = "follow_episode_ledger"
    // Entries whose "at" timestamp is older than 60 days are pruned on load.
    private const val KEEP_MS = 60L * 24 * 60 * 60_000

    fun identity(program: TvGuideEpgManager.GuideProgram): String {
        val title = FollowRuleStore.normalize(program.title)
        val episode = program.episodeNum.trim()
        val subtitle = program.subTitle.trim()
        val description = program.description.trim()
        // Fields are tried from most to least specific, e.g. episodeNum " S01E02 " gives
        // "<title>|n:s01e02".
        return when {
            episode.isNotBlank() -> "$title|n:${episode.lowercase()}"
            subtitle.isNotBlank() -> "$title|s:${FollowRuleStore.normalize(subtitle)}"
            description.isNotBlank() -> "$title|d:${description.lowercase().replace(Regex("\\s+"), " ").hashCode()}"
            // No episode number, subtitle or description: fall back to the local air date.
            else -> "$title|day:${localDay(program.startMs)}"
        }
    }

    @Synchronized
    fun chosenStart(ctx: Context, id: String): Long? {
        // A missing entry, or a start of zero or below, yields null.
        return load(ctx).optJSONObject(id)?.optLong("start")?.takeIf { it > 0L }
    }

    @Synchronized
    fun choose(ctx: Context, id: String, startMs: Long) {
        val ledger = load(ctx)
        ledger.put(id, JSONObject().put("start", startMs).put("at", System.currentTimeMillis()))
        save(ctx, ledger)
    }

    private fun localDay(ms: Long): String = runCatching {
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    }.getOrElse { (ms / 86_400_000).toString() }

    private fun load(ctx: Context): JSONObject {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("ledger", null) ?: return JSONObject()
        // Unparseable stored text becomes an empty ledger, so the next choose overwrites it.
        val ledger = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        val cutoff = System.currentTimeMillis() - KEEP_MS
        // Keys are copied to a list before removal; entries without "at" read as 0 and are
        // dropped.
        ledger.keys().asSequence().filter { (ledger.optJSONObject(it)?.optLong("at") ?: 0L) < cutoff }.toList().forEach(ledger::remove)
        return ledger
    }

    private fun save(ctx: Context, ledger: JSONObject) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("ledger", ledger.toString()).apply()
    }
}
