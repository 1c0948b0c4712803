/*
 * Builds ticker fallback lines for a freshly loaded game list by delegating to
 * tickerFallbackLines.
 */
package com.obrivio.tv.ui.manualepg

internal fun SportsActivity.fallbackLinesForFresh(list: List<SportsActivity.GameRow>): List<String> {
    return tickerFallbackLines(list)
}
