/*
 * Trailer playback contract: play a source, fade audio, report via an optional listener, then
 * release.
 */
package com.obrivio.tv.ui.fire.trailer

interface TrailerRenderer {
    fun play(source: TrailerSource)
    fun stop()
    fun setListener(listener: TrailerListener?)
    fun fadeInAudio(durationMs: Long = 200L)
    fun fadeOutAndStop(durationMs: Long = 200L)
    fun release()
}
