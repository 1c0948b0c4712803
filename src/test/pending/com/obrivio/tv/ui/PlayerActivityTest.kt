package com.obrivio.tv.ui

// Left out: the C16 "still watching?" check. The prompt comes on the third episode autoplayed without a key
// (PlayerActivity.playNextEpisode, STILL_WATCHING_AFTER = 3), i.e. needs four episodes in a row; the panel
// stand-in's series 5001 has three (50011, 50012, 50021), so after two autoplays the last episode ends and the
// player finishes. Runs once the stand-in data holds a fourth episode. Fold into the class in src/test/kotlin
// (same rig: player(), episode(), until()).

import org.junit.Test

class PlayerActivityStillWatchingPending {
    /** C16: after three episodes in a row without a key pressed, the player asks whether anyone is still watching. */
    @Test fun stillWatchingAfterThreeEpisodes() {
        val a = player(*episode("50011", 1))
        until(60_000, "still watching") { StillWatchingPrompt.isShowing(a) }
    }
}
