/*
 * Holds a JSON object with the score that ScoredComparator orders by.
 */
package com.obrivio.tv.network

import org.json.JSONObject

data class Scored(
    val obj: JSONObject,
    val score: Double
)
