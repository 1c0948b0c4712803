/*
 * Suspend task that calls performSearch with its query and true.
 */
package com.obrivio.tv.ui.fire

internal class SearchQueryTask(
  private val q: String,
  private val fragment: FireHomeFragment
) : suspend () -> Unit {

  override suspend fun invoke() {
    fragment.performSearch(q, true)
  }
}
