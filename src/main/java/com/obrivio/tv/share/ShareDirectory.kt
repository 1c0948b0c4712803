package com.obrivio.tv.share

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.HouseholdIdentity
import com.obrivio.tv.watchparty.WatchPartyConfig
import com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Opt-in directory of discoverable homes. Homes only appear here when the user publishes
 * them (see [AppPreferences.directoryListingEnabled]).
 *
 * Stored in RTDB under `/directory/{householdCode}` = { name, users: {userCode: name},
 * listed, updatedAt, accountKey?, householdId? }.
 */
object ShareDirectory {

    data class User(val code: String, val name: String)
    data class Home(val householdCode: String, val name: String, val users: List<User>)

    private const val ROOT = "directory"
    private const val TAG = "ShareDirectory"

    private val transport by lazy { FirebaseRtdbTransport(WatchPartyConfig.DB_URL) }

    /**
     * Fire-and-forget self-sync on a background scope; failures are ignored.
     */
    fun republishSelf(context: Context) {
        // The application context keeps the background coroutine from holding on to an Activity.
        val app = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { syncSelf(app) }
        }
    }

    /**
     * Publish (or refresh) this household into the directory if the user opted in, otherwise
     * remove any existing listing. Does nothing when no household code exists.
     */
    suspend fun syncSelf(context: Context) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val prefs = AppPreferences.get(app)
        // The code is trimmed, so a whitespace-only code counts as missing and nothing is
        // published or deleted.
        val householdCode = ShareCodeService.currentHouseholdCode()?.trim().orEmpty()
        if (householdCode.isBlank()) return@withContext
        if (!prefs.directoryListingEnabled) {
            // Not listed — make sure any previous listing is removed.
            runCatching { transport.delete("$ROOT/$householdCode") }
                .onFailure { Log.w(TAG, "unpublish failed: ${it.message}") }
            return@withContext
        }
        // The name falls back from the directory name to the user name, then to the generic
        // "HudsonTV Home".
        val homeName = prefs.directoryHouseholdName.ifBlank { prefs.userName.ifBlank { "HudsonTV Home" } }
        val usersObj = JSONObject()
        // The map is keyed by sub-code, so when two profiles share a code, the later name replaces
        // the earlier one.
        for ((name, code) in ShareCodeService.profileSubCodes()) usersObj.put(code, name)
        val payload = JSONObject().apply {
            put("name", homeName)
            put("listed", true)
            put("updatedAt", System.currentTimeMillis())
            put("users", usersObj)
            // Homes sharing this key are merged into one result in search.
            val accountKey = ShareCodeService.accountKey()
            if (accountKey.isNotBlank()) put("accountKey", accountKey)
            // Homes sharing this id are merged into one result in search.
            val householdId = HouseholdIdentity.householdId(app)
            if (householdId.isNotBlank()) put("householdId", householdId)
        }
        runCatching { transport.put("$ROOT/$householdCode", payload) }
            .onFailure { Log.w(TAG, "publish failed: ${it.message}") }
    }

    /**
     * Search listed homes by any known substring: a user's name or code, the household name, or
     * the household share code. Returns at most [limit] homes, sorted by name.
     */
    suspend fun search(query: String, limit: Int = 60): List<Home> = withContext(Dispatchers.IO) {
        // If the read fails or the root is not an object, the search returns no homes instead of
        // throwing.
        val root = runCatching { transport.get(ROOT) }.getOrNull() ?: return@withContext emptyList()
        val q = query.trim().lowercase()
        // Raw listed entries with the two merge keys.
        data class Raw(
            val code: String,
            val name: String,
            val users: List<User>,
            val accountKey: String,
            val householdId: String,
            val updatedAt: Long,
        )
        val raws = ArrayList<Raw>()
        for (code in root.keys()) {
            val h = root.optJSONObject(code) ?: continue
            // Entries without `listed == true` are skipped, even if they are still stored.
            if (!h.optBoolean("listed", false)) continue
            val name = h.optString("name").ifBlank { "HudsonTV Home" }
            val usersObj = h.optJSONObject("users") ?: JSONObject()
            val users = ArrayList<User>()
            // A user with a blank name is shown by its code.
            for (uc in usersObj.keys()) users.add(User(uc.trim(), usersObj.optString(uc).ifBlank { uc }))
            raws.add(
                Raw(
                    code = code.trim(),
                    name = name,
                    users = users,
                    accountKey = h.optString("accountKey", "").trim(),
                    householdId = h.optString("householdId", "").trim(),
                    updatedAt = h.optLong("updatedAt", 0L),
                )
            )
        }

        // Merge entries that share an account key, a household id, or a non-generic name
        // (case-insensitive) into ONE row with a deduped combined user list (union-find).
        val n = raws.size
        val parent = IntArray(n) { it }
        fun find(i: Int): Int {
            var x = i
            // The first pass walks up to the root.
            while (parent[x] != x) x = parent[x]
            var y = i
            // The second pass points every node on the path straight at the root, so later finds
            // are shorter.
            while (parent[y] != x) { val nxt = parent[y]; parent[y] = x; y = nxt }
            return x
        }
        fun union(a: Int, b: Int) { val ra = find(a); val rb = find(b); if (ra != rb) parent[ra] = rb }
        fun isGenericName(s: String): Boolean {
            return s.isBlank() || s.equals("HudsonTV Home", true) || s.equals("My Home", true)
        }
        for (i in 0 until n) {
            for (j in i + 1 until n) {
                val a = raws[i]; val b = raws[j]
                // Blank keys never match, so homes without a key are not merged with each other.
                val sameAccount = a.accountKey.isNotBlank() && a.accountKey == b.accountKey
                val sameHousehold = a.householdId.isNotBlank() && a.householdId == b.householdId
                // Name fallback ONLY for an identical, meaningful name (never a generic/blank
                // "HudsonTV Home"/"My Home").
                val sameName = !isGenericName(a.name) && a.name.equals(b.name, ignoreCase = true)
                if (sameAccount || sameHousehold || sameName) union(i, j)
            }
        }
        val groups = LinkedHashMap<Int, MutableList<Int>>()
        // Each group is keyed by its root index, so every member of a merged set lands in the same
        // list.
        for (i in 0 until n) groups.getOrPut(find(i)) { ArrayList() }.add(i)

        val homes = groups.values.map { idx ->
            // Newest entry first; it is the representative.
            val group = idx.map { raws[it] }.sortedByDescending { it.updatedAt }
            // The stable sort means a tie on `updatedAt` keeps the entry that came first in the
            // directory as the representative.
            val rep = group.first()
            // Prefer a meaningful (non-generic) name; fall back to the representative's.
            val name = group.map { it.name }.firstOrNull { !isGenericName(it) } ?: rep.name
            // Dedupe the combined user list by (case-insensitive) name.
            val users = LinkedHashMap<String, User>()
            group.forEach { g -> g.users.forEach { u ->
                val key = u.name.trim().lowercase(); if (key.isNotEmpty() && key !in users) users.putIfAbsent(key, u)
            } }
            Home(rep.code, name, users.values.sortedBy { it.name.lowercase() })
        }

        // Filtering runs after merging, so a user from any merged entry makes the whole home
        // match. The limit applies after sorting by name.
        homes.filter { h ->
            q.isBlank() || h.name.lowercase().contains(q) || h.householdCode.lowercase().contains(q) ||
                h.users.any { it.name.lowercase().contains(q) || it.code.lowercase().contains(q) }
        }.sortedBy { it.name.lowercase() }.take(limit)
    }
}
