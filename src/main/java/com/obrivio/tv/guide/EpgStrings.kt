package com.obrivio.tv.guide

/**
 * EpgStrings — bounded String interner for EPG fields.
 *
 * intern() canonicalizes equal strings to a single shared instance via a
 * bounded pool:
 *
 *   - Cap 24000 interned strings.
 *   - Pure put-if-absent: two equal strings always map to the one canonical
 *     instance; entries are never evicted.
 *   - Once the pool reaches the cap, intern() returns the original instance.
 *   - Null and empty input map to "".
 *   - Access to the pool is synchronized.
 */
object EpgStrings {

    private const val CAP = 24000

    private val pool = HashMap<String, String>(4096)

    /** Returns the canonical, shared instance for [s]. Bounded & deterministic. */
    fun intern(s: String?): String {
        if (s == null) return ""
        if (s.isEmpty()) return ""
        // HashMap isn't thread-safe, so every read and insert goes through this lock.
        synchronized(pool) {
            val existing = pool[s]
            if (existing != null) return existing
            // At CAP, new strings are returned as-is without being stored. Strings already in the
            // pool still resolve to their canonical instance.
            if (pool.size < CAP) pool[s] = s
            return s
        }
    }
}
