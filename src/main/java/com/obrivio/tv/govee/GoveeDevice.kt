/*
 * Holds one listed device's id, model and display name.
 */
package com.obrivio.tv.govee

data class GoveeDevice(
    val device: String,
    val model: String,
    val deviceName: String
)
