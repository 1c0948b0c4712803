package com.obrivio.tv

import com.obrivio.tv.data.PersonalizedRowsSnapshot

/**
 * Warm the personalized rows cache.
 */
internal suspend fun preloadPersonalizedRows(app: HudsonTvApp): Int =
    PersonalizedRowsSnapshot.preload(app)
