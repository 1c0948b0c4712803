/*
 * Function object that forwards each chosen content item to the fragment's openItem.
 */
package com.obrivio.tv.ui.spark

import com.obrivio.tv.ui.fire.FireContentItem

class OpenItemReference(
    private val fragment: SparkHomeFragment,
) : (FireContentItem) -> Unit {
    override fun invoke(item: FireContentItem) {
        fragment.openItem(item)
    }
}
