/*
 * Suspending shortcut that has AdminHeartbeat poll admin commands right away.
 */
package com.obrivio.tv.ui.tvbox

internal suspend fun TvBoxHomeActivity.pollAdminCommands() {
    com.obrivio.tv.admin.AdminHeartbeat.pollCommandsNow(this)
}
