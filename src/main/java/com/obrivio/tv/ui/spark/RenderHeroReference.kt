/*
 * Function object that passes a hero item, possibly null, to the fragment's renderHero.
 */
package com.obrivio.tv.ui.spark

import com.obrivio.tv.ui.fire.FireContentItem

class RenderHeroReference(
    private val fragment: SparkHomeFragment,
) : (FireContentItem?) -> Unit {
    override fun invoke(item: FireContentItem?) {
        fragment.renderHero(item)
    }
}
