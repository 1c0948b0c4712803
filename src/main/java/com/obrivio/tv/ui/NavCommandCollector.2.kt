package com.obrivio.tv.ui

import com.obrivio.tv.admin.NavigationCommandBus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each bus command, in order, to the activity's admin handler.
 */
private class NavCommandCollector(private val activity: VodDetailsActivity) : FlowCollector<NavigationCommandBus.NavCommand> {
    override suspend fun emit(value: NavigationCommandBus.NavCommand) {
        activity.handleAdminNavCommand(value)
    }
}
