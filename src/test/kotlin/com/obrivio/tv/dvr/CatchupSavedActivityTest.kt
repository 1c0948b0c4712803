/*
 * Seeds one catch-up bookmark, opens the saved catch-up screen, checks that the show is listed,
 * then follows the storage footer into the Recordings library.
 */
package com.obrivio.tv.dvr

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obrivio.tv.catchup.CatchupBookmarkStore
import com.obrivio.tv.catchup.CatchupSavedActivity
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.DVR.DvrRecordingsActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The saved catch-up shows are listed, and the storage footer leads into the Recordings library. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class CatchupSavedActivityTest {

    /**
     * Searches depth-first for the first TextView whose text starts with the given prefix, so the
     * footer can be matched by its leading words alone.
     */
    private fun find(v: View, text: String): TextView? = when (v) {
        is TextView -> v.takeIf { it.text.toString().startsWith(text) }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun savedShowsAndTheWayIntoTheLibrary() {
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        // The bookmark's id comes from the channel and the start time. The show ran from two hours
        // ago to one hour ago and is saved now.
        CatchupBookmarkStore.add(app, CatchupBookmarkStore.Bookmark(
            CatchupBookmarkStore.idFor("101", now - 7_200_000L), "101", "Stub News One", "World Report", "News from around the world.",
            now - 7_200_000L, now - 3_600_000L, now))
        val host = Host()
        val activity = host.start(CatchupSavedActivity::class.java.name)!!
        val root = activity.window.decorView
        // On failure, the message is the host's dump of the view tree.
        assertTrue(host.tree(root, ""), find(root, "World Report") != null)

        find(root, "Recordings library")!!.performClick()
        // The settle lets the started activity become current before it is checked.
        host.settle(500)
        assertTrue(host.current is DvrRecordingsActivity)
    }
}
