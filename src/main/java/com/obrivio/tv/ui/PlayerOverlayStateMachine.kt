package com.obrivio.tv.ui

/**
 * Overlay state machine for the playback screen.
 * Tracks whether an overlay (currently only the guide) is open.
 * Wraps playback mode state (LIVE, MOVIE, SHOW).
 */
class PlayerOverlayStateMachine {

    enum class OverlayType {
        NONE,
        GUIDE
    }

    /**
     * overlayOpen is true exactly when overlayType is GUIDE. Both transitions below set the two
     * fields together.
     */
    data class State(
        val overlayOpen: Boolean = false,
        val overlayType: OverlayType = OverlayType.NONE,
        val playbackMode: PlaybackMode = PlaybackMode.LIVE
    )

    /**
     * Transitions return a new State and leave the input unchanged.
     */
    fun openGuide(state: State): State {
        return state.copy(
            overlayOpen = true,
            overlayType = OverlayType.GUIDE
        )
    }

    fun closeOverlay(state: State): State {
        return state.copy(
            overlayOpen = false,
            overlayType = OverlayType.NONE
        )
    }

    fun setPlaybackMode(state: State, mode: PlaybackMode): State {
        // Changing the mode keeps the current overlay fields.
        return state.copy(playbackMode = mode)
    }
}
