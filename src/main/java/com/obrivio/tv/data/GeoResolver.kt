package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * On-device geographic detection. Makes no outbound calls.
 *
 * Sources, in order of preference:
 *   1. ZIP — explicit user input, stored on-device in SharedPreferences.
 *      A set ZIP implies the US.
 *   2. Worker-hint cache — country and region reported by the worker,
 *      stored in the same prefs file and read when no ZIP is set.
 *   3. TelephonyManager network (or SIM) country ISO code.
 *   4. Locale.getDefault().country — last-resort coarse hint.
 */
object GeoResolver {

    private const val PREFS = "hudson_geo"
    private const val KEY_ZIP            = "zip"
    private const val KEY_WORKER_COUNTRY = "w_country"
    private const val KEY_WORKER_REGION  = "w_region"

    /**
     * All keys live in the one private "hudson_geo" file, so ZIP and worker hints are read and
     * cleared together.
     */
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The user-typed US ZIP, or null when none is set. */
    fun zip(ctx: Context): String? = prefs(ctx).getString(KEY_ZIP, null)?.takeIf { it.isNotBlank() }

    /** Stores the first five digits of [zip]; clears the ZIP when none remain. */
    fun setZip(ctx: Context, zip: String?) {
        // Keeps only the first five digits, so "02139-4307" becomes "02139". Input with no digits,
        // or null, becomes empty or null and removes the stored ZIP.
        val cleaned = zip?.filter { it.isDigit() }?.take(5)
        prefs(ctx).edit().apply {
            if (!cleaned.isNullOrBlank()) putString(KEY_ZIP, cleaned) else remove(KEY_ZIP)
        }.apply()
    }

    /** Cache the country + region the worker reported. */
    fun cacheGeoFromWorker(ctx: Context, country: String?, region: String?) {
        // Editor.putString with a null value removes the key, so a null country or region clears
        // that cached hint.
        prefs(ctx).edit()
            .putString(KEY_WORKER_COUNTRY, country?.uppercase())
            .putString(KEY_WORKER_REGION,  region?.uppercase())
            .apply()
    }

    /**
     * Returns the most-confident ISO 3166-1 alpha-2 country code we have,
     * or null if no source could resolve it. Never throws. Never makes
     * outbound calls.
     */
    fun country(ctx: Context): String? {
        // 1) ZIP set → US.
        if (zip(ctx) != null) return "US"

        // 2) Worker hint already cached.
        prefs(ctx).getString(KEY_WORKER_COUNTRY, null)?.let { return it }

        // 3) TelephonyManager — passive, on-device.
        runCatching {
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val iso = (tm?.networkCountryIso?.takeIf { it.isNotBlank() } ?: tm?.simCountryIso)?.takeIf { it.isNotBlank() }
            // runCatching is inline, so this return exits country() directly. A thrown exception
            // is swallowed and falls through to the Locale step, as does a blank ISO code.
            if (iso != null) return iso.uppercase()
        }

        // 4) Locale fallback.
        val localeCc = Locale.getDefault().country.takeIf { it.isNotBlank() }
        if (localeCc != null) return localeCc.uppercase()

        // Reached only when no ZIP is set, no worker country is cached, and both the telephony and
        // Locale codes are blank.
        return null
    }

    /**
     * Region code finer-grained than country, e.g. "US-CA".
     * Returns null if no source can resolve.
     *
     * ZIP-derived US state is approximated from the first 3 digits via the
     * lookup table in [stateForZip].
     */
    fun region(ctx: Context): String? {
        val zip = zip(ctx)
        if (zip != null) {
            // An unmapped prefix (e.g. 715) falls through to the cached worker region instead of
            // returning null.
            stateForZip(zip)?.let { return "US-$it" }
        }
        return prefs(ctx).getString(KEY_WORKER_REGION, null)?.takeIf { it.isNotBlank() }
    }

    /**
     * Lightweight ZIP-prefix → state mapping. This is a hint, not an
     * exact lookup.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun stateForZip(zip: String): String? {
        // Leading zeros vanish in the Int, so "02139" gives "021", then 21, then "MA". Prefixes
        // between the ranges fall to the else branch and give null.
        val p = zip.take(3).toIntOrNull() ?: return null
        return when (p) {
            in 5..5, in 6..9    -> "PR"
            in 10..27           -> "MA"
            in 28..29           -> "RI"
            in 30..38           -> "NH"
            in 39..49           -> "ME"
            in 50..54           -> "VT"
            in 55..59           -> "MA"
            in 60..69           -> "CT"
            in 70..89           -> "NJ"
            in 100..149         -> "NY"
            in 150..196         -> "PA"
            in 197..199         -> "DE"
            in 200..205         -> "DC"
            in 206..219         -> "MD"
            in 220..246         -> "VA"
            in 247..268         -> "WV"
            in 270..289         -> "NC"
            in 290..299         -> "SC"
            in 300..319         -> "GA"
            in 320..349         -> "FL"
            in 350..369         -> "AL"
            in 370..385         -> "TN"
            in 386..397         -> "MS"
            in 400..427         -> "KY"
            in 430..459         -> "OH"
            in 460..479         -> "IN"
            in 480..499         -> "MI"
            in 500..528         -> "IA"
            in 530..549         -> "WI"
            in 550..567         -> "MN"
            in 570..577         -> "SD"
            in 580..588         -> "ND"
            in 590..599         -> "MT"
            in 600..629         -> "IL"
            in 630..658         -> "MO"
            in 660..679         -> "KS"
            in 680..693         -> "NE"
            in 700..714         -> "LA"
            in 716..729         -> "AR"
            in 730..749         -> "OK"
            in 750..799         -> "TX"
            in 800..816         -> "CO"
            in 820..831         -> "WY"
            in 832..838         -> "ID"
            in 840..847         -> "UT"
            in 850..865         -> "AZ"
            in 870..884         -> "NM"
            in 889..898         -> "NV"
            in 900..961         -> "CA"
            in 967..968         -> "HI"
            in 970..979         -> "OR"
            in 980..994         -> "WA"
            in 995..999         -> "AK"
            else                -> null
        }
    }
}
