package com.obrivio.tv.ui

import android.view.KeyEvent
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Screen fit (N9), remote buttons (N13) and launch on boot (N16). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SettingsScreensTest {
    private val host = Host()
    private val prefs get() = AppPreferences.get(RuntimeEnvironment.getApplication())

    @Test fun n9_screenFitShrinksTheFrameAndSavesOnOk() {
        host.start(ScreenFitActivity::class.java.name)
        host.step("--key", "DPAD_LEFT")
        host.step("--key", "DPAD_LEFT")
        host.step("--key", "DPAD_CENTER")
        assertEquals(98, prefs.screenFitPercent)
    }

    @Test fun n13_keyLearnAssignsAnActionToThePressedButton() {
        host.start(RemoteButtonSettingsActivity::class.java.name)
        host.step("--click", "btnKeyLearn")
        assertTrue(host.current is KeyLearnActivity)
        host.step("--key", "PROG_RED")
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val list = dialog.listView
        list.performItemClick(list, 1, list.getItemIdAtPosition(1))
        assertEquals("multiview", prefs.getRemoteButtonAction(KeyEvent.KEYCODE_PROG_RED))
    }

    @Test fun n16_bootOpensTheAppOnlyWhenLaunchOnBootIsOn() {
        val app = RuntimeEnvironment.getApplication()
        val boot = android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED)
        prefs.launchOnBoot = false
        LaunchOnBootReceiver().onReceive(app, boot)
        assertEquals(null, org.robolectric.Shadows.shadowOf(app).nextStartedActivity)
        prefs.launchOnBoot = true
        LaunchOnBootReceiver().onReceive(app, boot)
        val next = org.robolectric.Shadows.shadowOf(app).nextStartedActivity
        assertTrue(next != null && next.flags and android.content.Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
