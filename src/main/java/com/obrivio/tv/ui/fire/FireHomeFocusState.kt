package com.obrivio.tv.ui.fire

/**
 * Snapshot of the Home content focus + trailer state.
 *
 * [focusedItemId] identifies the focused tile. [rowIndex] + [tileIndex] and
 * the two list offsets record where that tile sat in the lists.
 */
data class FireHomeFocusState(
    val mode: String,
    val rowIndex: Int,
    val tileIndex: Int,
    val verticalFirstRow: Int,
    val verticalOffsetPx: Int,
    val horizontalFirstTile: Int,
    val horizontalOffsetPx: Int,
    val focusedItemId: String,
    val wasTrailerPlaying: Boolean,
    val selectedTrailerVideoId: String
)
