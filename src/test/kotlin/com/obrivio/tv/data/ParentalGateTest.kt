/*
 * Drives ParentalGate's PIN prompt on a bare activity with the parental lock on.
 */
package com.obrivio.tv.data

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import com.obrivio.tv.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class ParentalGateTest {
    /**
     * Types into the first EditText found depth-first in the latest dialog, presses the positive
     * button, and idles the main looper so the check's callback and any toast run before the
     * assertions.
     */
    private fun enterPin(pin: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun find(v: android.view.View): EditText? = v as? EditText
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The PIN pad guards adult titles: a wrong PIN is refused, the right one lets play start. */
    @Test
    fun adultTitleAsksForThePinAndOnlyTheRightOneOpens() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val prefs = AppPreferences.get(activity)
        prefs.parentalLockEnabled = true
        prefs.parentalPin = "4321"
        var opened = 0

        // For this title the call returns true and runs nothing until a PIN is entered. The wrong
        // PIN leaves the counter at zero and shows a toast.
        assertTrue(ParentalGate.gateOrPromptPin(activity, "Late Night Adult Show") { opened++ })
        enterPin("1111")
        assertEquals(0, opened)
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())

        // A second call opens a new dialog, which enterPin picks up as the latest one.
        ParentalGate.gateOrPromptPin(activity, "Late Night Adult Show") { opened++ }
        enterPin("4321")
        assertEquals(1, opened)
    }
}
