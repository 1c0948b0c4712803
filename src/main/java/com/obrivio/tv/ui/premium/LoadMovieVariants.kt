package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.VodVariantResolver

/** Alternate copies of the same movie; empty on failure. */
internal suspend fun loadMovieVariants(act: PremiumMovieDetailsActivity): List<VodVariantResolver.Variant> =
    runCatching { VodVariantResolver.movieVariants(act, act.movieName) }.getOrDefault(emptyList())
