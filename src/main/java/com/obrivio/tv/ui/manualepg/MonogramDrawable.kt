/*
 * Draws a string in bold light text, centred in whatever bounds it is given; alpha and colour
 * filters are ignored, and it reports itself as translucent.
 */
package com.obrivio.tv.ui.manualepg

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable

internal class MonogramDrawable(private val letter: String) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFEAF1FF.toInt(); textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    override fun draw(c: Canvas) {
        val b = bounds
        // Text size follows the bounds: a tile 100 px tall gets 50 px text.
        paint.textSize = b.height() * 0.5f
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs, not the baseline, sit at the centre.
        c.drawText(letter, b.exactCenterX(), b.exactCenterY() - (paint.descent() + paint.ascent()) / 2f, paint)
    }
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
