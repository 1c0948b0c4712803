/*
 * Adapts the activity into a flow collector, so each command emitted by the bus is forwarded to
 * handleAdminNavCommand one at a time.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.admin.NavigationCommandBus

internal class NavCommandCollector(
    private val activity: TvBoxHomeActivity,
) : kotlinx.coroutines.flow.FlowCollector<NavigationCommandBus.NavCommand> {
    override suspend fun emit(value: NavigationCommandBus.NavCommand) {
        activity.handleAdminNavCommand(value)
    }
}
