package com.obrivio.tv.ui.premium

import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Palette-extract an accent colour from the series poster
 * using Coil + androidx.palette. Returns 0 (transparent) when the
 * image or its palette can't be obtained.
 */
internal suspend fun PremiumSeriesDetailsActivity.loadAmbientColor(url: String): Int =
    withContext(Dispatchers.IO) {
        val palette = try {
            // Hardware bitmaps cannot be read pixel by pixel, and Palette needs those pixels.
            val request = ImageRequest.Builder(this@loadAmbientColor)
                .data(url)
                .allowHardware(false)
                .size(72) // small sample
                .build()
            val drawable = Coil.imageLoader(this@loadAmbientColor).execute(request).drawable
            // Only a BitmapDrawable yields a bitmap; any other drawable gives a null palette and
            // so 0.
            val bmp = (drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
            bmp?.let {
                androidx.palette.graphics.Palette.from(it).clearFilters().generate()
            }
        } catch (e: Throwable) {
            null
        }
        // Prefer a vivid swatch, fall back through muted/dominant.
        palette?.let {
            // Each getter returns its default 0 when that swatch is absent, so 0 means "try next".
            it.getDarkVibrantColor(0).takeIf { c -> c != 0 }
                ?: it.getVibrantColor(0).takeIf { c -> c != 0 }
                ?: it.getMutedColor(0).takeIf { c -> c != 0 }
                ?: it.getDominantColor(0)
        } ?: 0
    }
