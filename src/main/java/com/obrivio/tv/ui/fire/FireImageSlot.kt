/*
 * Layout slots an image can fill, each with its own selection order in FireImagePolicy.
 */
package com.obrivio.tv.ui.fire

enum class FireImageSlot {
    HERO_RIGHT_16X9,
    TILE_16X9,
    POSTER_ONLY_9X16
}
