/*
 * Builds ticker fallback lines for a game list, the same delegation as fallbackLinesForFresh.
 */
package com.obrivio.tv.ui.manualepg

internal fun SportsActivity.fallbackLinesForGms(gms: List<SportsActivity.GameRow>): List<String> {
    return tickerFallbackLines(gms)
}
