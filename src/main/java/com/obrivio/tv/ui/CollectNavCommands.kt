/*
 * Suspends while feeding bus navigation commands into a collector bound to the activity.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.admin.NavigationCommandBus

private suspend fun collectNavCommands(activity: VodDetailsActivity) {
    NavigationCommandBus.flow.collect(VodDetailsNavCommandCollector(activity))
}
