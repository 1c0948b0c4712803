/*
 * Suspend task that reruns performSearch for its query, passing true.
 */
package com.obrivio.tv.ui.fire

internal class SearchQueryRetryTask(private val fragment: FireHomeFragment, private val q: String) : suspend () -> Unit {
  override suspend fun invoke() {
    fragment.performSearch(q, true)
  }
}
