package com.obrivio.tv

import coil.Coil
import coil.ImageLoader

/**
 * Installs [loader] as Coil's singleton image loader and marks Coil as configured.
 */
internal fun setupCoil(loader: ImageLoader) {
    Coil.setImageLoader(loader)
    // Set only after setImageLoader returns; if it throws, the flag stays unchanged.
    HudsonTvApp.coilConfigured = true
}
