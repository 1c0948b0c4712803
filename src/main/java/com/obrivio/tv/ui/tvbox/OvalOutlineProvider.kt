/*
 * Gives a view an oval outline spanning its current width and height, for clipping or shadows.
 */
package com.obrivio.tv.ui.tvbox

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class OvalOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setOval(0, 0, view.width, view.height)
    }
}
