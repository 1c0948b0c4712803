/*
 * Returns Coil's shared ImageLoader for the given context.
 */
package com.obrivio.tv.ui.fire

import android.content.Context
import coil.Coil
import coil.ImageLoader

object FireImageLoaderProvider {
    fun get(context: Context): ImageLoader = Coil.imageLoader(context)
}
