/*
 * Turns a raw density scale and the display metrics into a FireDensityConfig. currentConfig snaps
 * the scale to the nearest of five notches and picks a column count from the screen class and that
 * notch. It then maps the notch to a 0–1 progress that linearly shrinks spacing, tile, text,
 * button and rail sizes. Pixel values come from dp through the display density, and the rail width
 * comes from a dimension resource.
 */
package com.obrivio.tv.ui.fire

import android.content.Context
import android.util.DisplayMetrics
import com.obrivio.tv.R
import kotlin.math.roundToInt

/**
 * These notches must stay in ascending order, because snapScale clamps between the first and last
 * entries and progress divides by last minus first.
 */
internal val FIRE_DENSITY_NOTCHES = floatArrayOf(0.82f, 0.88f, 0.94f, 1.0f, 1.06f)

class FireDensityManager(private val context: Context) {
    fun currentConfig(rawScale: Float): FireDensityConfig {
        val metrics = context.resources.displayMetrics
        val scale = snapScale(rawScale)
        // A screen counts as 4K if either dimension passes its threshold, and is1440 requires
        // not-4K, so the two flags are never both true.
        val is4k = metrics.widthPixels >= 3000 || metrics.heightPixels >= 1700
        val is1440 = !is4k && metrics.widthPixels >= 2300
        val targetColumns = when {
            is1440 -> {
                // Exact float matching works here because scale is always one of the notch values
                // returned by snapScale.
                when (scale) {
                    0.82f -> 3
                    0.88f, 0.94f -> 4
                    else -> 5
                }
            }
            else -> {
                when {
                    scale <= 0.84f -> 3
                    scale <= 0.95f -> 4
                    else -> 5
                }
            }
        }
        // For example, a 4K screen at 0.94 gets 4 + 1 = 5 columns, and coerceIn keeps the total
        // between 3 and 6.
        val extraColumns = if (is4k && scale >= 0.94f) 1 else 0
        val computedColumns = (targetColumns + extraColumns)
            .coerceIn(3, 6)

        val progress = progress(scale)
        val railWidth = context.resources.getDimensionPixelSize(R.dimen.fire_rail_width)
        // This is the width left after the rail and a 30dp margin, and it never drops below 760dp.
        val contentWidth = (metrics.widthPixels - railWidth - metrics.dp(30f)).coerceAtLeast(metrics.dp(760f))
        val spacing = lerpPx(metrics.dp(16f), metrics.dp(8f), progress)
        val vSpacing = lerpPx(metrics.dp(20f), metrics.dp(10f), progress)
        val minTileWidth = if (is1440) metrics.dp(136f) else metrics.dp(156f)
        // For example, with 1600 px of content, 12 px spacing and 5 columns, (1600 − 48) / 5 = 310
        // px, and integer division drops any remainder.
        val tileWidth = ((contentWidth - spacing * (computedColumns - 1)) / computedColumns)
            .coerceAtLeast(minTileWidth)
        // The height follows a 16:9 ratio, so a width of 310 gives 174.375, which rounds to 174.
        val tileHeight = (tileWidth * 9f / 16f).roundToInt()
        // Compact action buttons apply only at the 1.0 and 1.06 notches.
        val actionCompact = scale >= 1.0f
        return FireDensityConfig(
            snappedScale = scale,
            targetColumns1080p = targetColumns,
            computedColumns = computedColumns,
            contentWidthPx = contentWidth,
            railWidthPx = railWidth,
            tileWidthPx = tileWidth,
            tileHeightPx = tileHeight,
            hSpacingPx = spacing,
            vSpacingPx = vSpacing,
            tileTitleSp = lerpSp(14.5f, 12.5f, progress),
            tileMetaSp = lerpSp(12.5f, 10.5f, progress),
            rowTitleSp = lerpSp(17f, 13f, progress),
            actionButtonHeightPx = lerpPx(metrics.dp(46f), metrics.dp(32f), progress),
            actionIconGapPx = lerpPx(metrics.dp(10f), metrics.dp(6f), progress),
            actionButtonTextSp = lerpSp(15f, 11.5f, progress),
            actionCompact = actionCompact,
            railIconPx = lerpPx(metrics.dp(22f), metrics.dp(18f), progress),
            railIconPaddingPx = lerpPx(metrics.dp(3f), metrics.dp(1f), progress),
            railIconGapPx = lerpPx(metrics.dp(11f), metrics.dp(6f), progress),
            searchColumns = when {
                // The search grid uses one column fewer than the main grid when that grid has 5 or
                // 6 columns, and 3 otherwise.
                computedColumns >= 6 -> 5
                computedColumns >= 5 -> 4
                else -> 3
            }
        )
    }

    fun snapScale(raw: Float): Float {
        // Clamping first sends out-of-range input to the end notches, and on a tie the earlier
        // notch wins because only a strictly smaller distance replaces best.
        val clamped = raw.coerceIn(FIRE_DENSITY_NOTCHES.first(), FIRE_DENSITY_NOTCHES.last())
        var best = FIRE_DENSITY_NOTCHES.first()
        var distance = kotlin.math.abs(best - clamped)
        FIRE_DENSITY_NOTCHES.forEach {
            val dist = kotlin.math.abs(it - clamped)
            if (dist < distance) { distance = dist; best = it }
        }
        return best
    }

    private fun progress(snapped: Float): Float {
        val min = FIRE_DENSITY_NOTCHES.first()
        val max = FIRE_DENSITY_NOTCHES.last()
        // For example, 0.94 gives (0.94 − 0.82) / 0.24 = 0.5.
        return ((snapped - min) / (max - min)).coerceIn(0f, 1f)
    }

    private fun DisplayMetrics.dp(v: Float) = (v * density).roundToInt()
    // The result is a at t = 0 and b at t = 1, so at a density of 1 and t = 0.5 the spacing is 16
    // + (8 − 16) × 0.5 = 12 px.
    private fun lerpPx(a: Int, b: Int, t: Float) = (a + (b - a) * t).roundToInt()
    private fun lerpSp(a: Float, b: Float, t: Float) = a + (b - a) * t
}
