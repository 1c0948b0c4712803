package com.obrivio.tv.ui.premium.vod

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-profile "Taste Prediction" — a bet on which pool title gets picked next,
 * plus counters of bets made and bets that hit, keyed by [who].
 *
 * Persisted in its own SharedPreferences. Writes are wrapped so a disk/IO fault
 * degrades to "no write" and never crashes the caller.
 */
object TastePrediction {

    /**
     * Changing this file name leaves earlier bets and counters unread.
     */
    private const val PREFS = "hudson_taste_pred"

    /**
     * An empty betKey, with betTs 0, means no bet is armed.
     */
    data class Snap(
        val betKey: String,
        val betName: String,
        val betTs: Long,
        val made: Int,
        val hit: Int
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Read-only snapshot of the current bet and counters for [who]. */
    fun read(ctx: Context, who: String): Snap {
        /**
         * Keys are namespaced per profile, e.g. who "kids" reads "kids.betKey" and "kids.made".
         */
        val p = prefs(ctx)
        return Snap(
            betKey = p.getString("$who.betKey", "") ?: "",
            betName = p.getString("$who.betName", "") ?: "",
            betTs = p.getLong("$who.betTs", 0L),
            made = p.getInt("$who.made", 0),
            hit = p.getInt("$who.hit", 0)
        )
    }

    /** Stake a new guess. Increments the made counter and stores the bet. */
    fun setBet(ctx: Context, who: String, key: String, name: String, nowMs: Long) {
        // A new bet overwrites any armed bet. made rises on every call (3 becomes 4) and hit is
        // left alone.
        runCatching {
            val p = prefs(ctx)
            p.edit()
                .putString("$who.betKey", key)
                .putString("$who.betName", name)
                .putLong("$who.betTs", nowMs)
                .putInt("$who.made", p.getInt("$who.made", 0) + 1)
                .apply()
        }
    }

    /** A guess hit → +hit. The bet itself is cleared separately via [clearBet]. */
    fun recordHit(ctx: Context, who: String) {
        // This does not check that a bet is armed. Callers pair it with clearBet.
        runCatching {
            val p = prefs(ctx)
            p.edit().putInt("$who.hit", p.getInt("$who.hit", 0) + 1).apply()
        }
    }

    /** Clear the armed bet; the made/hit counters are kept. */
    fun clearBet(ctx: Context, who: String) {
        // Only the bet keys are removed, so later reads fall back to the empty defaults.
        runCatching {
            prefs(ctx).edit()
                .remove("$who.betKey")
                .remove("$who.betName")
                .remove("$who.betTs")
                .apply()
        }
    }
}
