/*
 * Stateless D-pad boundary checks: each method is true only for its one direction key at an edge
 * index, leaving callers to block or redirect focus.
 */
package com.obrivio.tv.ui.fire

import android.view.KeyEvent

object FireFocusController {
    fun shouldBlockAtFirstRow(keyCode: Int, rowIndex: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_UP && rowIndex <= 0

    fun shouldBlockAtLastRow(keyCode: Int, rowIndex: Int, lastRowIndex: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_DPAD_DOWN && rowIndex >= lastRowIndex

    /**
     * Using <= 0 means a negative index also counts as the first item.
     */
    fun shouldMoveToRail(keyCode: Int, itemIndex: Int): Boolean = keyCode == KeyEvent.KEYCODE_DPAD_LEFT && itemIndex <= 0

    fun shouldBlockAtRowEnd(keyCode: Int, itemIndex: Int, lastIndex: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && itemIndex >= lastIndex

    fun shouldHopChannelsTopToChips(keyCode: Int, channelIndex: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_DPAD_UP && channelIndex <= 0
}
