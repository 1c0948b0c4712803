/*
 * Suspend task: a blank or whitespace-only query reloads the selected browse category, otherwise
 * it runs a browse search.
 */
package com.obrivio.tv.ui.fire

internal class BrowseSearchTask(private val query: String, private val fragment: FireHomeFragment) : suspend () -> Unit {
  override suspend fun invoke() {
    if (query.isBlank()) {
      fragment.loadBrowseCategory(fragment.selectedBrowseCategoryId, true)
    } else {
      fragment.performBrowseSearch(query)
    }
  }
}
