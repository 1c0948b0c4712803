/*
 * Drives the recordings library on a TV configuration. It writes a transport-stream file and its
 * `.meta` JSON sidecar into the directory DvrStorage picks, then starts DvrRecordingsActivity
 * through Host. The single test plays the first list row full screen and closes it with BACK. It
 * then renames the row and deletes it through the long-press options dialog. Each step waits with
 * `host.settle` before asserting, and the checks cover both the files on disk and the text of the
 * rendered list.
 */
package com.obrivio.tv.dvr

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.DVR.DvrMeta
import com.obrivio.tv.ui.DVR.DvrRecordingsActivity
import com.obrivio.tv.ui.DVR.DvrStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The library lists a recording on this TV; it plays, is renamed and is deleted from its options. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class DvrLibraryTest {

    /**
     * Every options menu and prompt is read as the most recently shown dialog, so this must be
     * called right after the click that opens it; the cast fails if that dialog is not an
     * AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun playRenameAndDeleteARecording() {
        val app = RuntimeEnvironment.getApplication()
        // The recording goes into the same directory the activity scans, so the list can find it
        // without any import step.
        val file = File(DvrStorage.pickRecordingDir(app), "HudsonTV_Stub News One_1000.ts")
        file.writeBytes(File("stubs/data/media/sample.ts").readBytes())
        // The sidecar sits beside the media as path plus `.meta`; its title, not the file name, is
        // what the list is expected to show.
        File(file.path + ".meta").writeText(DvrMeta(channel = "Stub News One", title = "Morning Bulletin").toJson())

        val host = Host()
        val activity = host.start(DvrRecordingsActivity::class.java.name) as DvrRecordingsActivity
        host.settle(1_500)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewRecordings)
        // The failure message is the whole window's view tree, so a missing row shows what did
        // render instead.
        assertTrue(host.tree(activity.window.decorView, ""), host.tree(list, "").contains("Morning Bulletin"))

        // play: the full-screen player opens on the recording, BACK closes it
        list.getChildAt(0).performClick()
        host.settle(300)
        assertTrue(activity.isFullscreen)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dvrFullscreenPane).visibility)
        // its HUD shows where it is and how long it runs
        host.settle(1_000)
        assertTrue(activity.findViewById<TextView>(R.id.dvrHudPosition).text.isNotBlank())
        assertTrue(activity.findViewById<TextView>(R.id.dvrHudDuration).text.isNotBlank())
        host.step("--key", "BACK")
        host.settle(800)
        assertFalse(activity.isFullscreen)

        // rename through the options
        list.getChildAt(0).performLongClick()
        // Item 1 of the long-press options is taken as rename here and item 2 as delete below;
        // reordering that menu breaks both steps.
        shadowOf(latestDialog()).clickOnItem(1)
        // The rename prompt replaces the options dialog as the latest one, and its custom view is
        // expected to be the EditText itself.
        val prompt = latestDialog()
        (shadowOf(prompt).view as EditText).setText("Evening Bulletin")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.settle(1_500)
        // Reads the sidecar back so the rename is proven written to disk, not only shown in the
        // list.
        assertEquals("Evening Bulletin", DvrMeta.fromJson(File(file.path + ".meta").readText())?.title)
        assertTrue(host.tree(list, "").contains("Evening Bulletin"))

        // delete through the options
        list.getChildAt(0).performLongClick()
        shadowOf(latestDialog()).clickOnItem(2)
        // Delete asks for confirmation; the positive button confirms it.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.settle(1_500)
        // Deletion must remove the media file itself, not only its list row.
        assertFalse(file.exists())
        assertFalse(host.tree(list, "").contains("Evening Bulletin"))
    }
}
