/*
 * A self-reposting fade step that, every stepMs, lowers player volume and fullPlayer alpha in
 * proportion to elapsed time, then runs applyMode once the fade is complete.
 */
package com.obrivio.tv.ui.tvbox

internal class SleepTimerTick(
    private val anchor: Long,
    private val totalMs: Long,
    private val activity: TvBoxHomeActivity,
    private val handler: android.os.Handler,
    private val stepMs: Long,
    private val applyMode: Runnable,
    private val player: androidx.media3.exoplayer.ExoPlayer?,
) : Runnable {
    override fun run() {
        val elapsed = System.currentTimeMillis() - anchor
        // For example, 30,000 ms elapsed out of a totalMs of 60,000 gives p of 0.5, so both the
        // volume and the alpha become 0.5.
        val p = (elapsed.toFloat() / totalMs.toFloat()).coerceIn(0f, 1f)
        val remaining = 1f - p
        runCatching { player?.volume = remaining }
        activity.fullPlayer.alpha = remaining
        if (p < 1f) handler.postDelayed(this, stepMs) else applyMode.run()
    }
}
