package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

/**
 * Reconcile the household's portal sources into the app's provider list.
 *
 * Mapping:
 *   • the first usable `primary` Xtream source → `primary-xtream` (via updatePrimary)
 *   • each usable secondary source → a provider upserted by its stable key
 *   • a non-primary provider whose key is not among the usable secondary sources → deleted
 *
 * Returns true when anything changed.
 */
object HouseholdSources {

    private const val TAG = "HouseholdSources"

    /** A portal source from the household config. */
    private data class Src(
        val id: String,
        val type: Provider.Type,
        val name: String,
        val primary: Boolean,
        val url: String,
        val username: String,
        val password: String,
        val m3uUrl: String,
    ) {
        /**
         * Xtream needs all three fields, while M3U needs only its URL. An unusable non-primary
         * source adds no key, so the provider it matched is deleted below.
         */
        fun usable(): Boolean = when (type) {
            Provider.Type.XTREAM -> url.isNotBlank() && username.isNotBlank() && password.isNotBlank()
            Provider.Type.M3U -> m3uUrl.isNotBlank()
        }

        /** Stable dedup key: Xtream = lowercased username + host (password not included);
         * M3U = `m3u@<host>`. */
        fun key(): String = when (type) {
            Provider.Type.XTREAM -> "${username.lowercase().trim()}@${host(url)}"
            Provider.Type.M3U -> "m3u@${host(m3uUrl)}"
        }

        /**
         * Returns "" instead of throwing when the URL cannot be parsed or has no host.
         */
        private fun host(u: String): String =
            runCatching { URI(u.trim()).host?.lowercase() }.getOrNull().orEmpty()

        /**
         * The name falls back to the URL host, then to "Provider". Only Xtream providers get a
         * sourceKey.
         */
        fun toProvider(stableId: String, providerKey: String): Provider = Provider(
            id = stableId,
            name = name.ifBlank { host(if (type == Provider.Type.M3U) m3uUrl else url).ifBlank { "Provider" } },
            type = type,
            baseUrl = if (type == Provider.Type.XTREAM) url else "",
            username = if (type == Provider.Type.XTREAM) username else "",
            password = if (type == Provider.Type.XTREAM) password else "",
            m3uUrl = if (type == Provider.Type.M3U) m3uUrl else "",
            providerKey = if (type == Provider.Type.XTREAM) providerKey else "",
        )
    }

    /** Parse one entry of `sources[]` → [Src]. */
    private fun parse(o: JSONObject): Src = Src(
        id = o.optString("id"),
        type = if (o.optString("type").equals("m3u", true)) Provider.Type.M3U else Provider.Type.XTREAM,
        name = o.optString("name"),
        primary = o.optBoolean("primary", false),
        url = o.optString("url"),
        username = o.optString("username"),
        password = o.optString("password"),
        m3uUrl = o.optString("m3uUrl"),
    )

    fun apply(ctx: Context, sources: JSONArray): Boolean {
        val repo = ProviderRepository.get(ctx)
        var changed = false

        // Entries that are not JSON objects are skipped.
        val desired = (0 until sources.length())
            .mapNotNull { sources.optJSONObject(it)?.let(::parse) }

        // Primary source → `primary-xtream`, updated only when host or credentials differ.
        desired.firstOrNull { it.primary && it.type == Provider.Type.XTREAM && it.usable() }?.let { p ->
            val cur = repo.byId("primary-xtream")
            // The comparison is exact, so a URL that differs only in case or a trailing slash
            // still triggers updatePrimary.
            if (cur == null || cur.baseUrl != p.url || cur.username != p.username || cur.password != p.password) {
                repo.updatePrimary(p.url, p.username, p.password); changed = true
            }
        }

        // Secondary sources → upserted providers keyed by the stable source key.
        val desiredKeys = HashSet<String>()
        // Primary entries after the first usable Xtream one are excluded here too, as are primary
        // M3U entries, so they never become providers.
        for (p in desired.filter { !it.primary && it.usable() }) {
            val k = p.key()
            desiredKeys.add(k)
            val np = p.toProvider(repo.secondaryIdForKey(k), providerKey = k)
            val cur = repo.byId(np.id)
            repo.upsertSecondaryByKey(np)
            // Set only when the provider is new or any stored value differs.
            if (cur == null || cur.name != np.name || cur.type != np.type || cur.baseUrl != np.baseUrl ||
                cur.username != np.username || cur.password != np.password ||
                cur.m3uUrl != np.m3uUrl || cur.providerKey != np.providerKey
            ) {
                changed = true
            }
        }

        // Remove every non-primary provider whose key is no longer desired.
        for (p in repo.list().filter { !it.isPrimary }) {
            // keyOf must build exactly the same string as Src.key(). If the two drift apart, every
            // secondary is deleted right after being upserted.
            if (!desiredKeys.contains(keyOf(p))) {
                repo.deleteProvider(p.id); changed = true
            }
        }
        // The count includes unusable and primary entries.
        if (changed) Log.i(TAG, "reconciled ${desired.size} portal source(s) → provider list")
        return changed
    }

    private fun keyOf(p: Provider): String = when (p.type) {
        Provider.Type.XTREAM -> "${p.username.lowercase().trim()}@${hostOf(p.baseUrl)}"
        Provider.Type.M3U -> "m3u@${hostOf(p.m3uUrl)}"
    }

    private fun hostOf(url: String): String =
        runCatching { URI(url.trim()).host?.lowercase() }.getOrNull().orEmpty()
}
