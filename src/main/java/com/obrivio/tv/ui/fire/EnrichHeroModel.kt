/*
 * Asks the TMDB service to enrich the current item's hero model.
 */
package com.obrivio.tv.ui.fire

internal suspend fun FireDetailsActivity.enrichHeroModel(): FireHeroModel =
    tmdbService.enrichHero(item)
