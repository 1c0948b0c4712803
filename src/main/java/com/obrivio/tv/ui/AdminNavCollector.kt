/*
 * Forwards each navigation command collected from the admin command bus flow to the series details
 * activity's handler.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.admin.NavigationCommandBus
import kotlinx.coroutines.flow.FlowCollector

class AdminNavCollector(private val activity: SeriesDetailsActivity) : FlowCollector<NavigationCommandBus.NavCommand> {
            override suspend fun emit(value: NavigationCommandBus.NavCommand) { activity.handleAdminNavCommand(value) }
        }
