/*
 * Picks between a YouTube renderer and an Exo renderer and passes their events to one outer
 * listener, but only while the sending renderer is the active one. For YouTube it tries a
 * deduplicated list of keys in order. Each attempt arms a timeout on the main looper, and an error
 * or timeout moves on to the next key until a limit or the end of the list is reached; only then
 * is the error reported. Reaching playing clears the pending flag and cancels the timeout, and
 * every stop, pause, detach or release also cancels it. Direct URLs go to the Exo renderer with no
 * fallback. configureEmulatorMode shortens the timeout and the fallback count, or turns trailers
 * off.
 */
package com.obrivio.tv.ui.fire.trailer

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout

class TrailerController(
    private val youtubeRenderer: YouTubeTrailerRenderer,
    private val exoRenderer: ExoTrailerRenderer,
) {
    private val tag = "FIRE_TRAILER"

    private var active: TrailerRenderer? = null
    private var listener: TrailerListener? = null
    private val main = Handler(Looper.getMainLooper())
    private var activeCandidates: List<String> = emptyList()
    private var candidateIndex: Int = 0
    private var pendingPlay: Boolean = false
    /**
     * Sets how long a key may take to reach playing before it counts as failed.
     */
    private var candidateTimeoutMs: Long = 12_000L
    /**
     * Sets how many keys after the first may be tried. With 2, indices 0, 1 and 2 are attempted at
     * most.
     */
    private var maxFallbackCandidatesAfterFirst: Int = 2
    private var disableTrailers: Boolean = false
    /**
     * Checking pendingPlay means a timeout that fires after playing or after a stop does nothing.
     */
    private val candidateTimeout = Runnable {
        if (pendingPlay) tryNextCandidate("timeout")
    }

    init {
        youtubeRenderer.setListener(object : TrailerListener {
            override fun onReady() {
                // Drops events from a renderer that is no longer active, so a late callback from a
                // replaced renderer never reaches the outer listener.
                if (active === youtubeRenderer) {
                    Log.i(tag, "TRAILER_READY selectedKey=${activeCandidates.getOrNull(candidateIndex).orEmpty()} attemptIndex=$candidateIndex")
                    listener?.onReady()
                }
            }

            override fun onPlaying() {
                if (active === youtubeRenderer) {
                    // Reaching playing ends the attempt: the timeout is cancelled and this key
                    // stays selected.
                    pendingPlay = false
                    cancelCandidateTimeout()
                    Log.i(tag, "TRAILER_IFRAME_PLAYING selectedKey=${activeCandidates.getOrNull(candidateIndex).orEmpty()} attemptIndex=$candidateIndex")
                    Log.i(tag, "TRAILER_PLAYING selectedKey=${activeCandidates.getOrNull(candidateIndex).orEmpty()} attemptIndex=$candidateIndex reachedPlaying=true")
                    listener?.onPlaying()
                }
            }

            override fun onPaused() {
                if (active === youtubeRenderer) listener?.onPaused()
            }

            override fun onEnded() {
                if (active === youtubeRenderer) listener?.onEnded()
            }

            override fun onError(reason: String) {
                if (active === youtubeRenderer) {
                    // YouTube errors are not forwarded. They advance to the next key, and only the
                    // final failure reaches the outer listener.
                    tryNextCandidate(reason)
                }
            }
        })

        exoRenderer.setListener(object : TrailerListener {
            override fun onReady() {
                if (active === exoRenderer) listener?.onReady()
            }

            override fun onPlaying() {
                if (active === exoRenderer) listener?.onPlaying()
            }

            override fun onPaused() {
                if (active === exoRenderer) listener?.onPaused()
            }

            override fun onEnded() {
                if (active === exoRenderer) listener?.onEnded()
            }

            override fun onError(reason: String) {
                if (active === exoRenderer) listener?.onError(reason)
            }
        })
    }

    /**
     * Counts only YouTube playback, so this stays false while Exo is active.
     */
    val isPlaying: Boolean
        get() = active === youtubeRenderer && youtubeRenderer.isPlaying

    val currentVideoId: String?
        get() = if (active === youtubeRenderer) youtubeRenderer.currentVideoId else null

    fun setListener(listener: TrailerListener?) {
        this.listener = listener
    }

    /**
     * Outside an emulator this restores the defaults. On an emulator it uses a 1.5 s timeout and
     * one fallback, and may turn trailers off.
     */
    fun configureEmulatorMode(isEmulator: Boolean, disableOnEmulator: Boolean) {
        if (!isEmulator) {
            candidateTimeoutMs = 12_000L
            maxFallbackCandidatesAfterFirst = 2
            disableTrailers = false
            return
        }

        candidateTimeoutMs = 1_500L
        maxFallbackCandidatesAfterFirst = 1
        disableTrailers = disableOnEmulator
    }

    fun attachTo(container: FrameLayout) {
        youtubeRenderer.attachTo(container)
    }

    fun detach() {
        cancelCandidateTimeout()
        pendingPlay = false
        exoRenderer.stop()
        youtubeRenderer.detach()
        active = null
    }

    /**
     * Trims keys, drops blanks and removes duplicates in first-seen order, so [" a", "a", "", "b"]
     * becomes [a, b]. Also resets the attempt index to 0.
     */
    fun loadCandidates(keys: List<String>) {
        activeCandidates = keys
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
        candidateIndex = 0
    }

    /**
     * Resumes from candidateIndex, not 0. After loadCandidates that is the first key, but a
     * repeated call continues from the last key attempted.
     */
    fun play() {
        if (disableTrailers) {
            listener?.onError("Trailers disabled on emulator")
            return
        }
        if (activeCandidates.isEmpty()) {
            listener?.onError("Trailer unavailable")
            return
        }
        switchTo(youtubeRenderer)
        playCandidateAt(candidateIndex)
    }

    fun playYouTubeKey(key: String) {
        playYouTubeCandidates(listOf(key))
    }

    fun playYouTubeCandidates(keys: List<String>) {
        // Stops whatever is active and resets the index through loadCandidates before starting
        // from the first key.
        stop()
        loadCandidates(keys)
        if (disableTrailers) {
            listener?.onError("Trailers disabled on emulator")
            return
        }
        if (activeCandidates.isEmpty()) {
            listener?.onError("Trailer unavailable")
            return
        }
        play()
    }

    fun playDirectUrl(url: String) {
        val normalized = url.trim()
        if (normalized.isBlank()) {
            listener?.onError("Trailer unavailable")
            return
        }
        // Direct URLs have no fallback or timeout, so any leftover candidate attempt is cleared
        // after the switch.
        switchTo(exoRenderer)
        exoRenderer.play(TrailerSource.DirectUrl(normalized))
        pendingPlay = false
        cancelCandidateTimeout()
    }

    fun fadeInAudio(durationMs: Long = 200L) {
        active?.fadeInAudio(durationMs)
    }

    fun fadeOutAndStop(durationMs: Long = 200L) {
        cancelCandidateTimeout()
        pendingPlay = false
        active?.fadeOutAndStop(durationMs)
    }

    fun stop() {
        cancelCandidateTimeout()
        pendingPlay = false
        active?.stop()
    }

    /**
     * The YouTube renderer gets its own pause, while any other renderer is fully stopped.
     */
    fun pauseBehindOverlay() {
        cancelCandidateTimeout()
        pendingPlay = false
        if (active === youtubeRenderer) {
            youtubeRenderer.pauseBehindOverlay()
        } else {
            active?.stop()
        }
    }

    fun release() {
        cancelCandidateTimeout()
        pendingPlay = false
        youtubeRenderer.release()
        exoRenderer.release()
        active = null
        listener = null
    }

    /**
     * Stops the previous renderer before switching so only one plays. Selecting the already active
     * renderer keeps its state.
     */
    private fun switchTo(target: TrailerRenderer) {
        if (active === target) return
        active?.stop()
        active = target
    }

    private fun playCandidateAt(index: Int) {
        // An index out of range, as with an empty list, reports unavailable instead of playing.
        if (index !in activeCandidates.indices) {
            listener?.onError("Trailer unavailable")
            return
        }
        pendingPlay = true
        Log.i(tag, "TRAILER_IFRAME_LOAD_START selectedKey=${activeCandidates[index]} attemptIndex=$index")
        Log.i(tag, "TRAILER_ATTEMPT selectedKey=${activeCandidates[index]} attemptIndex=$index reachedPlaying=false")
        youtubeRenderer.play(TrailerSource.YouTubeKey(activeCandidates[index]))
        // Arms the timeout after the load is requested. onPlaying or an error cancels it.
        main.postDelayed(candidateTimeout, candidateTimeoutMs)
    }

    private fun tryNextCandidate(reason: String) {
        cancelCandidateTimeout()
        pendingPlay = false
        val failedIndex = candidateIndex
        val failedKey = activeCandidates.getOrNull(failedIndex).orEmpty()
        Log.w(tag, "TRAILER_IFRAME_FAILED errorReason=$reason failedKey=$failedKey")
        candidateIndex += 1
        val nextIndex = candidateIndex
        val nextKey = activeCandidates.getOrNull(nextIndex).orEmpty()
        Log.w(tag, "TRAILER_FALLBACK errorReason=$reason nextIndex=$nextIndex selectedKey=$nextKey reachedPlaying=false")

        // With a limit of 2 and four keys, failures at 0 and 1 move on to 1 and 2. A failure at 2
        // makes the index 3, which is over the limit, so the reason is reported and key 3 is never
        // tried.
        if (candidateIndex > maxFallbackCandidatesAfterFirst) {
            listener?.onError(reason.ifBlank { "Trailer unavailable" })
            return
        }

        // When there are fewer keys than the limit allows, reaching the end of the list reports
        // the error instead.
        if (candidateIndex in activeCandidates.indices) {
            playCandidateAt(candidateIndex)
        } else {
            listener?.onError(reason.ifBlank { "Trailer unavailable" })
        }
    }

    private fun cancelCandidateTimeout() {
        main.removeCallbacks(candidateTimeout)
    }
}
