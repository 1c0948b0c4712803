/*
 * Robolectric test that the exit outro has a non-empty bundled clip, shows a VideoView, and
 * finishes on the BACK key.
 */
package com.obrivio.tv.ui

import android.view.KeyEvent
import android.widget.VideoView
import com.obrivio.tv.R
import com.obrivio.tv.host.Host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class ExitVanityActivityTest {
    /** The outro plays the bundled clip; any key ends it and the app with it. */
    @Test
    fun outroPlaysTheClipAndAKeyExits() {
        val host = Host()
        val activity = host.start(ExitVanityActivity::class.java.name)!!
        assertTrue(activity.resources.openRawResource(R.raw.vanity_outro).use { it.readBytes().size } > 0)
        // Walks the tree breadth-first: each level is the children of the last one's groups, and
        // an empty level ends the sequence.
        val video = generateSequence(listOf(activity.window.decorView)) { level ->
            level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }
                .ifEmpty { null }
        }.flatten().filterIsInstance<VideoView>().firstOrNull()
        assertTrue("no video view", video != null)
        assertFalse(activity.isFinishing)
        host.step("--key", "BACK")
        assertTrue(activity.isFinishing)
    }
}
