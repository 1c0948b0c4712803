/*
 * Adapters that pass NavigationCommandBus commands into activities: the player collector acts only
 * on YIELD_PLAYBACK, while the VOD details collector forwards every command unchanged.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.admin.NavigationCommandBus

import kotlinx.coroutines.flow.FlowCollector

class NavCommandCollector(private val activity: PlayerActivity) : FlowCollector<NavigationCommandBus.NavCommand> {
    override suspend fun emit(value: NavigationCommandBus.NavCommand) {
        if (value.type == "YIELD_PLAYBACK") {
            // A missing fromName falls back to "Another TV".
            activity.handleYielded(value.params["fromName"] ?: "Another TV")
        }
    }
}

class VodDetailsNavCommandCollector(private val activity: VodDetailsActivity) : FlowCollector<NavigationCommandBus.NavCommand> {
    override suspend fun emit(value: NavigationCommandBus.NavCommand) {
        activity.handleAdminNavCommand(value)
    }
}
