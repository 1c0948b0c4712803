/*
 * Suspends collecting admin navigation commands, handing each one to the activity through
 * NavCommandCollector.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.admin.NavigationCommandBus

/** Admin → TV remote navigation commands. */
internal suspend fun TvBoxHomeActivity.collectAdminNavCommands() {
    NavigationCommandBus.flow.collect(NavCommandCollector(this@collectAdminNavCommands))
}
