/*
 * Forwards the on/off request to govee.turn and returns its Result unchanged.
 */
package com.obrivio.tv.ui

internal suspend fun PlayerActivity.goveePowerResult(on: Boolean): Result<Unit> =
    govee.turn(on)
