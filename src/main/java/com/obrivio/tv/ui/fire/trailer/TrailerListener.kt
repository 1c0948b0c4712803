/*
 * Trailer state callbacks, each defaulting to doing nothing when not overridden.
 */
package com.obrivio.tv.ui.fire.trailer

interface TrailerListener {
    fun onReady() {}
    fun onPlaying() {}
    fun onPaused() {}
    fun onEnded() {}
    fun onError(reason: String) {}
}
