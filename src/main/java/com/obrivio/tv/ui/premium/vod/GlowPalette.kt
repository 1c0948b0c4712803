package com.obrivio.tv.ui.premium.vod

import android.graphics.drawable.BitmapDrawable
import androidx.palette.graphics.Palette
import coil.Coil
import coil.request.ImageRequest

// Fetch a poster and extract its colour palette for the ambient back-glow.
// Null on any failure. clearFilters() drops Palette's default filters.
internal suspend fun loadGlowPalette(view: PremiumVodView, url: String): Palette? = runCatching {
    // allowHardware(false) is needed because Palette reads pixels, which hardware bitmaps refuse;
    // size(72) keeps sampling cheap.
    val req = ImageRequest.Builder(view.context).data(url).allowHardware(false).size(72).build()
    val res = Coil.imageLoader(view.context).execute(req)
    // A result that is not a BitmapDrawable gives null rather than a palette.
    val bmp = (res.drawable as? BitmapDrawable)?.bitmap
    if (bmp != null) Palette.from(bmp).clearFilters().generate() else null
}.getOrNull()
