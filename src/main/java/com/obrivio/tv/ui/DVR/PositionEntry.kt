/*
 * A watch position, its duration and the time it was saved.
 */
package com.obrivio.tv.ui.DVR

internal data class PositionEntry(val pos: Long, val dur: Long, val at: Long)
