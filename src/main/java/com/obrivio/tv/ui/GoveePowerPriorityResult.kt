/*
 * Forwards the power state to govee.turn, the same call as goveePowerResult.
 */
package com.obrivio.tv.ui

internal suspend fun PlayerActivity.goveePowerPriorityResult(on: Boolean): Result<Unit> = govee.turn(on)
