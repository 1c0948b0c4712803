package com.obrivio.tv.ui.premium

import android.content.Context
import android.graphics.drawable.BitmapDrawable

import androidx.palette.graphics.Palette

import coil.Coil
import coil.request.ImageRequest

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
    return palette.getDarkVibrantColor(0).takeIf { it != 0 }
        ?: palette.getVibrantColor(0).takeIf { it != 0 }
        ?: palette.getMutedColor(0).takeIf { it != 0 }
        ?: palette.getDominantColor(0)
}
