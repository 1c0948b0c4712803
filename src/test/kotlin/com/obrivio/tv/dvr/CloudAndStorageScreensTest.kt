package com.obrivio.tv.dvr

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obrivio.tv.catchup.DvrStorageManager
import com.obrivio.tv.data.CloudDvrStore
import com.obrivio.tv.data.NasStore
import com.obrivio.tv.data.PluginRegistry
import com.obrivio.tv.data.RecordDestinationStore
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.DVR.CloudRecordingsActivity
import com.obrivio.tv.ui.DVR.DvrRecordingsActivity
import com.obrivio.tv.ui.DVR.DvrStorageSettingsActivity
import com.obrivio.tv.ui.awaitTheAppsPluginStates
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
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class CloudAndStorageScreensTest {

    private fun rowWithText(root: View, text: String): View? {
        if (root is ViewGroup) {
            if (root.isClickable && (0 until root.childCount).any { (root.getChildAt(it) as? TextView)?.text == text }) return root
            for (i in 0 until root.childCount) rowWithText(root.getChildAt(i), text)?.let { return it }
        }
        return null
    }

    /** Without the Cloud DVR entitlement (the licence server refuses) the cloud screen lists nothing. */
    @Test
    fun cloudRecordingsAreRefusedWithoutTheEntitlement() {
        val host = Host()
        val activity = host.start(CloudRecordingsActivity::class.java.name)!!
        val views = host.tree(activity.window.decorView, "")
        assertTrue(views, views.contains("Cloud DVR isn't active on this TV"))
        assertFalse(CloudDvrStore.isActive(activity))
    }

    /** The storage screen changes the cap on this TV and the destination ("ask each time"). */
    @Test
    fun storageSettingsChangeCapAndDestination() {
        val app = RuntimeEnvironment.getApplication()
        val before = DvrStorageManager.capGb(app)
        val host = Host()
        val activity = host.start(DvrStorageSettingsActivity::class.java.name)!!
        rowWithText(activity.window.decorView, "Space on this TV")!!.performClick()
        assertTrue(DvrStorageManager.capGb(app) != before)

        rowWithText(activity.window.decorView, "Record to")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        assertEquals(listOf("📺  This TV", "Ask each time"), items)   // no USB, NAS or cloud here
        shadowOf(dialog).clickOnItem(1)
        assertTrue(RecordDestinationStore.askEachTime(app))
        assertTrue(host.tree(activity.window.decorView, "").contains("Ask each time"))
    }

    /** DVR on, no Cloud DVR and 400 MB free: the library offers cloud storage; "Don't remind me" quiets it for months. */
    @Test
    fun lowSpaceOffersCloudStorageFromTheLibrary() {
        val app = RuntimeEnvironment.getApplication()
        awaitTheAppsPluginStates() // DVR turned on after that, which would otherwise put it back off
        PluginRegistry.setEnabled(app, PluginRegistry.Id.DVR, true)
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 100_000, 100_000)   // 4 KB blocks
        val host = Host()
        host.start(DvrRecordingsActivity::class.java.name)
        host.settle(500)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("☁  Never run out of room", shadowOf(dialog).title.toString())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        host.settle(100)
        val nextOk = app.getSharedPreferences("cloud_upsell", 0).getLong("next_ok_ms", 0L)
        assertTrue(nextOk > System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
    }

    /** A NAS password with an at sign stays inside the user info of the recordings' address. */
    @Test
    fun nasAddressCarriesAPasswordWithAnAtSign() {
        val cfg = NasStore.Config(true, "nas.local", "media", "HudsonDVR", "den", "Summer@2024", "", true, true)
        assertEquals("den:Summer%402024@nas.local/media/HudsonDVR", NasStore.baseSmbUrl(cfg))
    }
}
