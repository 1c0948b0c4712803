/*
 * Models device commands as a sealed hierarchy whose subclasses each render a JSON object with a
 * name and a value through toCmdJson, which GoveeClient.control nests under cmd. Numeric inputs
 * are clamped into fixed ranges, so out-of-range values are sent adjusted rather than rejected.
 */
package com.obrivio.tv.govee

import org.json.JSONObject

sealed class GoveeCommand {
    data class Brightness(val percent: Int) : GoveeCommand() {
        override fun toCmdJson(): JSONObject =
            JSONObject().apply {
                put("name", "brightness")
                // Clamped to 1..100, so 0 is sent as 1 and 150 as 100.
                put("value", percent.coerceIn(1, 100))
            }
    }

    data class Color(val r: Int, val g: Int, val b: Int) : GoveeCommand() {
        override fun toCmdJson(): JSONObject =
            JSONObject().apply {
                put("name", "color")
                put("value", JSONObject().apply {
                    put("r", r.coerceIn(0, 255))
                    put("g", g.coerceIn(0, 255))
                    put("b", b.coerceIn(0, 255))
                })
            }
    }

    data class ColorTem(val kelvin: Int) : GoveeCommand() {
        override fun toCmdJson(): JSONObject =
            JSONObject().apply {
                put("name", "colorTem")
                put("value", kelvin.coerceIn(2000, 9000))
            }
    }

    data class Turn(val on: Boolean) : GoveeCommand() {
        override fun toCmdJson(): JSONObject =
            JSONObject().apply {
                put("name", "turn")
                put("value", if (on) "on" else "off")
            }
    }

    abstract fun toCmdJson(): JSONObject
}
