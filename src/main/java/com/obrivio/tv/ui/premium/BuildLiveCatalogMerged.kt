package com.obrivio.tv.ui.premium

import android.content.Context

import com.obrivio.tv.data.MergedLiveCatalog

/**
 * Loads the merged Live-TV catalog that the guide shows.
 */
suspend fun buildLiveCatalogMerged(app: Context): MergedLiveCatalog.MergedCatalog =
    MergedLiveCatalog.load(app)
