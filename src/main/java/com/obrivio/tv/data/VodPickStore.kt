/*
 * Keeps saved movie and series picks as a single JSON array string in private SharedPreferences,
 * with provider id plus item id as the key. Every public call reads the whole array through list,
 * which drops entries that lack either id. add and remove rebuild the full array and write it
 * back. add puts the new pick first and replaces any entry with the same key. The lookups by vodId
 * strip a "::" prefix and match on item id alone.
 */
package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object VodPickStore {

  private const val PREFS = "hudson_vod_picks_v1"
  private const val KEY = "picks"
  const val TYPE_MOVIE = "movie"
  const val TYPE_SERIES = "series"

  data class Pick(
    val providerId: String,
    val id: String,
    val type: String,
    val name: String,
    val poster: String?,
    val categoryId: String,
    val containerExt: String?,
    val playableUrl: String,
    val addedAt: Long
  )

  private fun prefs(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun readArray(ctx: Context): JSONArray {
    /**
     * A missing key, a null value or unparsable JSON all yield an empty array, so stored data
     * never throws to callers.
     */
    return runCatching {
      val raw = prefs(ctx).getString(KEY, "[]") ?: "[]"
      JSONArray(raw)
    }.getOrElse { JSONArray() }
  }

  private fun write(ctx: Context, arr: JSONArray) {
    prefs(ctx).edit().putString(KEY, arr.toString()).apply()
  }

  private fun JSONObject.toPick(): Pick? {
    val providerId = optString("providerId").trim()
    val id = optString("id").trim()
    // Entries without both ids are skipped by list, so they vanish on the next add or remove.
    if (providerId.isBlank() || id.isBlank()) return null
    return Pick(
      providerId = providerId,
      id = id,
      type = optString("type").trim().ifBlank { TYPE_MOVIE },
      name = optString("name").trim().ifBlank { "Title" },
      poster = optString("poster").trim().ifBlank { null },
      categoryId = optString("categoryId").trim(),
      containerExt = optString("ext").trim().ifBlank { null },
      playableUrl = optString("playableUrl").trim(),
      addedAt = optLong("addedAt", 0L)
    )
  }

  private fun Pick.toJson(): JSONObject = JSONObject().apply {
    put("providerId", providerId)
    put("id", id)
    put("type", type)
    put("name", name)
    // A null poster or ext is stored as "", which toPick turns back into null.
    put("poster", poster ?: "")
    put("categoryId", categoryId)
    put("ext", containerExt ?: "")
    put("playableUrl", playableUrl)
    put("addedAt", addedAt)
  }

  fun list(ctx: Context): List<Pick> {
    val arr = readArray(ctx)
    val out = ArrayList<Pick>(arr.length())
    for (i in 0 until arr.length()) {
      arr.optJSONObject(i)?.toPick()?.let { out.add(it) }
    }
    return out
  }

  fun listType(ctx: Context, type: String): List<Pick> {
    // Newest first; entries stored without addedAt read as 0 and sort last.
    return list(ctx).filter { it.type == type }.sortedByDescending { it.addedAt }
  }

  fun contains(ctx: Context, providerId: String, id: String): Boolean {
    return list(ctx).any { it.providerId == providerId && it.id == id }
  }

  fun add(ctx: Context, pick: Pick) {
    // Removing the same key first means re-adding a pick moves it to the front instead of
    // duplicating it.
    val kept = list(ctx).filterNot { it.providerId == pick.providerId && it.id == pick.id }
    val out = JSONArray()
    (listOf(pick) + kept).forEach { out.put(it.toJson()) }
    write(ctx, out)
  }

  fun remove(ctx: Context, providerId: String, id: String) {
    val out = JSONArray()
    for (pick in list(ctx).filterNot { it.providerId == providerId && it.id == id }) {
      out.put(pick.toJson())
    }
    write(ctx, out)
  }

  /**
   * Returns true when the pick is saved afterwards, false when it was removed.
   */
  fun toggle(ctx: Context, pick: Pick): Boolean {
    if (contains(ctx, pick.providerId, pick.id)) {
      remove(ctx, pick.providerId, pick.id)
      return false
    }
    add(ctx, pick)
    return true
  }

  fun findPlayableUrl(ctx: Context, vodId: String): String? {
    // vodId may carry a prefix separated by "::"; only the part after it is the pick id
    val lookupId = vodId.substringAfter("::", vodId).trim()
    // For example, "abc::42" looks up "42", and "42" with no separator stays "42".
    if (lookupId.isBlank()) return null
    // Matches on id only, across providers, so the earliest stored pick with that id and a
    // non-blank URL wins.
    return list(ctx).firstOrNull { it.id == lookupId && it.playableUrl.isNotBlank() }?.playableUrl
  }

  fun findProviderId(ctx: Context, vodId: String): String? {
    val lookupId = vodId.substringAfter("::", vodId).trim()
    if (lookupId.isBlank()) return null
    // Unlike findPlayableUrl, this accepts a pick with a blank playableUrl.
    return list(ctx).firstOrNull { it.id == lookupId }?.providerId
  }
}
