/*
 * Suspend task that waits 450 ms, then enriches visible tiles only if the fragment is still added
 * and visible.
 */
package com.obrivio.tv.ui.fire

import kotlinx.coroutines.delay

internal class EnrichVisibleTilesTask(private val fragment: FireHomeFragment) : suspend () -> Unit {
  override suspend fun invoke() {
    delay(450)
    if (fragment.isAdded && fragment.isVisible) {
      fragment.enrichVisibleTiles()
    }
  }
}
