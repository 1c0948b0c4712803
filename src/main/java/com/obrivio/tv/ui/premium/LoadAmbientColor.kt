package com.obrivio.tv.ui.premium

import android.content.Context
import android.graphics.drawable.BitmapDrawable

import androidx.palette.graphics.Palette

import coil.Coil
import coil.request.ImageRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Extract the cinematic ambient tint color from a backdrop URL via Palette at low
 * resolution. Returns 0 on any failure.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun loadAmbientColor(ctx: Context, url: String): Int {
    val palette = runCatching {
        // Palette reads pixels, which hardware bitmaps don't allow; 72 px keeps decoding and
        // sampling cheap.
        val req = ImageRequest.Builder(ctx).data(url).allowHardware(false).size(72).build()
        val result = Coil.imageLoader(ctx).execute(req)
        val bmp = (result.drawable as? BitmapDrawable)?.bitmap
        bmp?.let { Palette.from(it).clearFilters().generate() }
    }.getOrNull() ?: return 0
    // Each getter returns 0 when its swatch is absent, so the next is tried; dominant is the last
    // resort.
    val raw = palette.getDarkVibrantColor(0).takeIf { it != 0 }
        ?: palette.getVibrantColor(0).takeIf { it != 0 }
        ?: palette.getMutedColor(0).takeIf { it != 0 }
        ?: palette.getDominantColor(0)

    return raw
}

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
