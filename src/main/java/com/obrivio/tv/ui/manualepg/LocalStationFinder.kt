/*
 * Turns a US ZIP code into a city-and-state market using the public zippopotam.us service, then
 * picks channels from a provider lineup whose names look like local broadcast stations for that
 * market. lookupZip has to run first, because its Market is the input that findStations scores
 * against. Each channel name is cleaned and uppercased, then checked against read-only tables of
 * metro cities and network names, and against call-sign and state patterns. buildScore turns those
 * checks into points, a qualifying rule filters the channels, and the survivors are ranked and
 * capped at 30.
 */
package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.DVR.DvrArtwork
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale

/**
 * Sorts the user's provider lineup to find likely local broadcast channels for
 * their ZIP code.
 *
 * Scoring rules (priority order):
 *  1. Name-contains-city or metro-name → very strong local signal
 *  2. Known broadcast network slug (name contains slug as whole word) → strong
 *  3. Call-sign-like token (K or W followed by 2-3 caps) embedded in name → supporting signal
 *  4. State-abbreviation or state-name in name → moderate supporting signal
 *  Requires (rule 1) OR (rule 2 + one of rules 3/4) to qualify.
 */
object LocalStationFinder {

    /** Built-in US metro city names (uppercased) keyed by 2-letter state abbreviation. */
    private val METROS: Map<String, List<String>> = mapOf(
        "AL" to listOf("BIRMINGHAM","HUNTSVILLE","MONTGOMERY","MOBILE"),
        "AK" to listOf("ANCHORAGE"),
        "AZ" to listOf("PHOENIX","TUCSON"),
        "AR" to listOf("LITTLE ROCK"),
        "CA" to listOf("LOS ANGELES","SAN FRANCISCO","SACRAMENTO","SAN DIEGO","FRESNO","BAKERSFIELD"),
        "CO" to listOf("DENVER","COLORADO SPRINGS"),
        "CT" to listOf("HARTFORD","NEW HAVEN"),
        "DE" to listOf("PHILADELPHIA","WILMINGTON"),
        "DC" to listOf("WASHINGTON"),
        "FL" to listOf("MIAMI","TAMPA","ORLANDO","JACKSONVILLE","FORT MYERS","WEST PALM"),
        "GA" to listOf("ATLANTA","SAVANNAH","AUGUSTA","MACON"),
        "HI" to listOf("HONOLULU"),
        "ID" to listOf("BOISE"),
        "IL" to listOf("CHICAGO","SPRINGFIELD","ROCKFORD","PEORIA"),
        "IN" to listOf("INDIANAPOLIS","FORT WAYNE","SOUTH BEND"),
        "IA" to listOf("DES MOINES","CEDAR RAPIDS"),
        "KS" to listOf("WICHITA","KANSAS CITY","TOPEKA"),
        "KY" to listOf("LOUISVILLE","LEXINGTON"),
        "LA" to listOf("NEW ORLEANS","BATON ROUGE","SHREVEPORT","LAFAYETTE"),
        "ME" to listOf("PORTLAND","BANGOR"),
        "MD" to listOf("BALTIMORE","WASHINGTON"),
        "MA" to listOf("BOSTON","SPRINGFIELD"),
        "MI" to listOf("DETROIT","GRAND RAPIDS","FLINT","LANSING"),
        "MN" to listOf("MINNEAPOLIS","ST PAUL","DULUTH"),
        "MS" to listOf("JACKSON","BILOXI"),
        "MO" to listOf("ST LOUIS","KANSAS CITY","SPRINGFIELD"),
        "MT" to listOf("BILLINGS","MISSOULA"),
        "NE" to listOf("OMAHA","LINCOLN"),
        "NV" to listOf("LAS VEGAS","RENO"),
        "NH" to listOf("MANCHESTER","BOSTON"),
        "NJ" to listOf("NEW YORK","PHILADELPHIA","NEWARK"),
        "NM" to listOf("ALBUQUERQUE"),
        "NY" to listOf("NEW YORK","BUFFALO","ROCHESTER","SYRACUSE","ALBANY"),
        "NC" to listOf("CHARLOTTE","RALEIGH","GREENSBORO","ASHEVILLE"),
        "ND" to listOf("FARGO","BISMARCK"),
        "OH" to listOf("CLEVELAND","COLUMBUS","CINCINNATI","DAYTON","TOLEDO","AKRON"),
        "OK" to listOf("OKLAHOMA CITY","TULSA"),
        "OR" to listOf("PORTLAND","EUGENE"),
        "PA" to listOf("PHILADELPHIA","PITTSBURGH","HARRISBURG","SCRANTON","ALLENTOWN"),
        "RI" to listOf("PROVIDENCE"),
        "SC" to listOf("COLUMBIA","CHARLESTON","GREENVILLE"),
        "SD" to listOf("SIOUX FALLS","RAPID CITY"),
        "TN" to listOf("NASHVILLE","MEMPHIS","KNOXVILLE","CHATTANOOGA"),
        "TX" to listOf("DALLAS","FORT WORTH","HOUSTON","SAN ANTONIO","AUSTIN","EL PASO","LUBBOCK","WACO"),
        "UT" to listOf("SALT LAKE CITY"),
        "VT" to listOf("BURLINGTON"),
        "VA" to listOf("RICHMOND","NORFOLK","ROANOKE","WASHINGTON"),
        "WA" to listOf("SEATTLE","SPOKANE","TACOMA"),
        "WV" to listOf("CHARLESTON","HUNTINGTON"),
        "WI" to listOf("MILWAUKEE","MADISON","GREEN BAY"),
        "WY" to listOf("CHEYENNE","CASPER")
    )

    /**
     * Order matters: findStations keeps only the first listed network found in a name, so a name
     * containing both FOX and CW records FOX.
     */
    private val NETWORKS = listOf(
        "ABC","NBC","CBS","FOX","CW","PBS","TELEMUNDO","UNIVISION","MYNETWORK","ION"
    )

    /**
     * Fields hold whatever the ZIP service returned; a missing key becomes an empty string rather
     * than null.
     */
    data class Market(val zip: String, val city: String, val stateAbbr: String, val state: String)

    /**
     * network is empty when the channel qualified through a city match alone.
     */
    data class Candidate(val ch: XtreamChannel, val score: Int, val network: String)

    /** Resolve ZIP via api.zippopotam.us. Returns null on an invalid ZIP or any network/format failure. */
    fun lookupZip(zip: String): Market? {
        // Requires exactly five digits, so a ZIP+4 such as 12345-6789 is rejected before any
        // network call.
        if (!zip.matches(Regex("\\d{5}"))) return null
        // Any exception from the request or from JSON parsing ends up as null through getOrNull.
        return runCatching {
            val req = Request.Builder()
                .url("https://api.zippopotam.us/us/$zip")
                .build()
            // use closes the response, and its body, on every path, including the early null
            // returns.
            XtreamClient.sharedHttpClient.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@runCatching null
                // A missing body becomes an empty string, which JSONObject cannot parse; the
                // resulting exception is caught by runCatching.
                val j = JSONObject(r.body?.string() ?: "")
                val places = j.optJSONArray("places") ?: return@runCatching null
                // Only the first place is used when a ZIP maps to several places.
                val p = places.optJSONObject(0) ?: return@runCatching null
                Market(
                    zip = zip,
                    city = p.optString("place name").trim(),
                    stateAbbr = p.optString("state abbreviation").trim(),
                    state = p.optString("state").trim()
                )
            }
        }.getOrNull()
    }

    /** Score the lineup and return the top 30 likely-local stations. */
    fun findStations(market: Market, lineup: List<XtreamChannel>): List<Candidate> {
        val city  = market.city.uppercase(Locale.US)
        val abbr  = market.stateAbbr.uppercase(Locale.US)
        // An unknown state abbreviation gives no built-in metros, so only the ZIP's own city is
        // checked.
        val metros = METROS[abbr].orEmpty() + city
        // Matches a whole 3- or 4-letter word that begins with K or W, such as WABC or KTLA; it is
        // applied to uppercased text.
        val callSignRe  = Regex("\\b[KW][A-Z]{2,3}\\b")
        val abbrWordRe  = Regex("\\b" + Regex.escape(abbr) + "\\b")

        val candidates = ArrayList<Candidate>()
        for (ch in lineup) {
            // Uppercasing with Locale.US makes the checks case-insensitive against the uppercase
            // tables.
            val clean = DvrArtwork.clean(ch.name).uppercase(Locale.US)
            if (clean.isBlank()) continue

            // Detect network (whole-word match against our slug list)
            val net = NETWORKS.firstOrNull { n ->
                clean.contains(Regex("\\b" + Regex.escape(n) + "\\b"))
            }.orEmpty()
            // Plain substring match with no word boundaries; blank entries are skipped so an empty
            // city cannot match every name.
            val hasCity     = metros.any { m -> m.isNotBlank() && clean.contains(m) }
            val hasCallSign = callSignRe.containsMatchIn(clean)
            // Matches either the abbreviation as a whole word or the full state name anywhere in
            // the text.
            val hasState    = abbrWordRe.containsMatchIn(clean) ||
                              clean.contains(market.state.uppercase(Locale.US))

            val score = buildScore(
                hasCity = hasCity,
                hasNet  = net.isNotBlank(),
                hasCS   = hasCallSign,
                hasAbbr = hasState
            )

            // Must have a strong local signal (city/metro OR network + call-sign/state).
            val qualifies = hasCity || (net.isNotBlank() && (hasCallSign || hasState))
            // Worked scores: a city match alone gives 70 and passes. Network plus state gives 45
            // and passes. Network plus call sign without state gives 40, so it qualifies but is
            // dropped by this threshold.
            if (qualifies && score >= 45) {
                candidates.add(Candidate(ch, score, net))
            }
        }
        // Highest score comes first, and shorter names win ties. distinctBy then keeps the
        // best-ranked entry for each streamId before the list is capped at 30.
        return candidates
            .sortedWith(compareByDescending<Candidate> { it.score }.thenBy { it.ch.name.length })
            .distinctBy { it.ch.streamId }
            .take(30)
    }

    /**
     * The state bonus is added only when there is no city match. That caps city matches at 110
     * (70+25+15) and non-city matches at 60 (25+15+20).
     */
    private fun buildScore(hasCity: Boolean, hasNet: Boolean, hasCS: Boolean, hasAbbr: Boolean) =
        (if (hasCity) 70 else 0) + (if (hasNet) 25 else 0) + (if (hasCS) 15 else 0) + (if (hasAbbr && !hasCity) 20 else 0)
}
