/*
 * Callable that asks the fragment to focus its selected rail.
 */
package com.obrivio.tv.ui.spark

class RequestSelectedRailFocusReference(
    private val fragment: SparkHomeFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.requestSelectedRailFocus()
    }
}
