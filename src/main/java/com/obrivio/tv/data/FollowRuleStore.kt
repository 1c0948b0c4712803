package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stored follow rules for programmes.
 *
 * Each rule can auto-tune to a programme, record it, or both.
 * Plain rules are keyed by normalized programme title; sports rules also by league.
 */
object FollowRuleStore {

    private const val PREFS = "hudson_follow_rules_v1"
    private const val KEY_ITEMS = "items"

    data class Rule(
        val title: String,
        val autoTune: Boolean,
        val record: Boolean,
        val createdMs: Long,
        /**
         * "exact" (default, a title rule — [key] = the normalized title) or "contains" (a sports
         * rule with [keywords], a [league] that is part of its [key], and an [endPadMin] end padding).
         */
        val matchMode: String = "exact",
        val keywords: List<String> = emptyList(),
        val league: String = "",
        val endPadMin: Int = 0,
        /** Sports this rule belongs to; empty on rules stored without them. */
        val sports: List<String> = emptyList(),
        /** Priority of the rule; 0 by default, and only stored when non-zero. */
        val priority: Int = 0,
    ) {
        /**
         * Sports keys also carry the league, so one title in two leagues gives two separate rules.
         * A plain title key never has this "sport:" prefix unless the title itself does.
         */
        val key: String get() = if (matchMode == "contains")
            "sport:${league}:${normalize(title)}"
        else normalize(title)
        val isSports: Boolean get() = matchMode == "contains"
    }

    /**
     * Trims, lowercases with a fixed locale and collapses whitespace runs, so "  The  News\t"
     * becomes "the news". Lookups by title depend on this form.
     */
    fun normalize(t: String): String =
        t.trim().lowercase(Locale.US).replace(Regex("\\s+"), " ")

    fun all(ctx: Context): List<Rule> {
        val raw = prefs(ctx).getString(KEY_ITEMS, null) ?: return emptyList()
        // Any parse failure yields an empty list rather than throwing.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    fun count(ctx: Context): Int = all(ctx).size

    fun rulesForTitle(ctx: Context, programTitle: String): List<Rule> {
        val k = normalize(programTitle)
        return all(ctx).filter { it.key == k }
    }

    /** Set (or replace on the same title) a rule, merging flags with an existing one. Returns the stored rule. */
    fun set(ctx: Context, title: String, autoTune: Boolean, record: Boolean, now: Long): Rule {
        val k = normalize(title)
        val existing = all(ctx).firstOrNull { it.key == k }
        // Flags are OR-ed with any existing rule, so passing false never clears one; setFlags does
        // that. The original createdMs and priority carry over.
        val rule = Rule(
            title = title.trim(),
            autoTune = autoTune || (existing?.autoTune ?: false),
            record = record || (existing?.record ?: false),
            createdMs = existing?.createdMs ?: now,
            priority = existing?.priority ?: 0,
        )
        // The replaced rule moves to the end of the stored list.
        val list = all(ctx).filter { it.key != k }.toMutableList()
        list.add(rule)
        persist(ctx, list)
        return rule
    }

    /** Create or update a sports rule (match-contains). Both flags false still stores it;
     *  replacing on [Rule.key] merges flags. */
    fun setSports(
        ctx: Context, title: String, keywords: List<String>, league: String,
        autoTune: Boolean, record: Boolean, endPadMin: Int, now: Long,
        sports: List<String> = emptyList(),
    ): Rule {
        // This rule is built first only to compute the league-qualified key for the lookup.
        val probe = Rule(
            title = title.trim(), autoTune = autoTune, record = record, createdMs = now,
            matchMode = "contains", keywords = keywords, league = league, endPadMin = endPadMin,
            sports = sports,
        )
        val k = probe.key
        val existing = all(ctx).firstOrNull { it.key == k }
        val rule = probe.copy(
            autoTune = autoTune || (existing?.autoTune ?: false),
            record = record || (existing?.record ?: false),
            createdMs = existing?.createdMs ?: now,
            priority = existing?.priority ?: 0,
        )
        val list = all(ctx).filter { it.key != k }.toMutableList()
        list.add(rule)
        persist(ctx, list)
        return rule
    }

    /**
     * Takes a full Rule.key, including the "sport:" form for sports rules.
     */
    fun remove(ctx: Context, key: String) {
        val list = all(ctx).filter { it.key != key }
        persist(ctx, list)
    }

    /** Set a rule's flags in-place by key; both flags false removes it. */
    fun setFlags(ctx: Context, key: String, autoTune: Boolean, record: Boolean) {
        // Unlike set, this overwrites both flags instead of merging them, and keeps the rule's
        // place in the list.
        val list = all(ctx).toMutableList()
        val idx = list.indexOfFirst { it.key == key }
        if (idx < 0) return
        if (!autoTune && !record) list.removeAt(idx)
        else list[idx] = list[idx].copy(autoTune = autoTune, record = record)
        persist(ctx, list)
    }

    /** Set a rule's priority by key. No-op if the rule is gone. */
    fun setPriority(ctx: Context, key: String, priority: Int) {
        val list = all(ctx).toMutableList()
        val idx = list.indexOfFirst { it.key == key }
        if (idx < 0) return
        list[idx] = list[idx].copy(priority = priority)
        persist(ctx, list)
    }

    private fun persist(ctx: Context, list: List<Rule>) {
        val arr = JSONArray()
        for (r in list) arr.put(toJson(r))
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so the next all() reads the new list.
        prefs(ctx).edit().putString(KEY_ITEMS, arr.toString()).apply()
    }

    private fun toJson(r: Rule) = JSONObject().apply {
        put("title", r.title)
        put("autoTune", r.autoTune)
        put("record", r.record)
        put("createdMs", r.createdMs)
        // Omitted at 0; fromJson restores the 0 default.
        if (r.priority != 0) put("priority", r.priority)
        // Only non-exact rules store the extra fields.
        if (r.matchMode != "exact") {
            put("matchMode", r.matchMode)
            put("keywords", JSONArray(r.keywords))
            put("league", r.league)
            put("endPadMin", r.endPadMin)
            if (r.sports.isNotEmpty()) put("sports", JSONArray(r.sports))
        }
    }

    private fun fromJson(o: JSONObject): Rule {
        val k = o.optJSONArray("keywords")
        // Blank entries are dropped, so stored keywords can shrink on reload.
        val kw = if (k != null)
            (0 until k.length()).map { k.optString(it) }.filter { it.isNotBlank() }
        else emptyList()
        val sp = o.optJSONArray("sports")
        val sports = if (sp != null)
            (0 until sp.length()).map { sp.optString(it) }.filter { it.isNotBlank() }
        else emptyList()
        return Rule(
            title = o.optString("title"),
            autoTune = o.optBoolean("autoTune", false),
            record = o.optBoolean("record", false),
            createdMs = o.optLong("createdMs"),
            matchMode = o.optString("matchMode", "exact"),
            keywords = kw,
            league = o.optString("league", ""),
            endPadMin = o.optInt("endPadMin", 0),
            sports = sports,
            priority = o.optInt("priority", 0),
        )
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
