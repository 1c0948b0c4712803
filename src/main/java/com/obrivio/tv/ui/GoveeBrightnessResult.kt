/*
 * Forwards the target brightness to govee.setBrightness and returns its Result unchanged.
 */
package com.obrivio.tv.ui

internal suspend fun PlayerActivity.goveeBrightnessResult(target: Int): Result<Unit> =
    govee.setBrightness(target)
