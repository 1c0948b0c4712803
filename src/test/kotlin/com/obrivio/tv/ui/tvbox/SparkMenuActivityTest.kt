/*
 * Starts the add-on menu activity and checks EntitlementManager state after clicks and remote
 * keys. The tests cover installing by clicking a row, the D-pad reaching an installed add-on's
 * toggle, and two themes where turning one on shows the other as Off. Setup installs and enables
 * add-ons directly through EntitlementManager before the activity starts, so the list is built
 * from that state.
 */
package com.obrivio.tv.ui.tvbox

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.data.EntitlementManager
import com.obrivio.tv.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The add-on store: add-ons install locally, with no purchase. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SparkMenuActivityTest {
    private val host = Host()

    @Test fun b7_storeInstallsAnAddOnLocally() {
        val a = host.start(SparkMenuActivity::class.java.name) as SparkMenuActivity
        val list = a.findViewById<RecyclerView>(R.id.sparkAddonList)
        // Only attached children are searched. The == true comparison treats a row without a name
        // view, where the safe call gives null, as no match.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.sparkAddonName)?.text?.isNotBlank() == true }
        val name = row.findViewById<TextView>(R.id.sparkAddonName).text.toString()
        // The row's label is matched to the catalog by name; first throws if no catalog entry has
        // that name.
        val addon = EntitlementManager.catalog.first { it.name == name }
        assertFalse(EntitlementManager.isInstalled(a, addon.id))
        row.performClick()
        host.settle(200)
        assertTrue(EntitlementManager.isInstalled(a, addon.id))
    }

    /** On an installed add-on's row the remote reaches Remove and then the On/Off toggle, and OK switches it. */
    @Test fun b7_remoteReachesAnInstalledAddOnsToggle() {
        EntitlementManager.install(RuntimeEnvironment.getApplication(), "dvr")
        val a = host.start(SparkMenuActivity::class.java.name) as SparkMenuActivity
        // host.step sends each key in turn, so focus moves right twice before ENTER acts on
        // whatever then holds it.
        for (key in listOf("DPAD_RIGHT", "DPAD_RIGHT", "ENTER")) host.step("--key", key)
        assertEquals(R.id.sparkAddonToggle, a.window.decorView.findFocus()?.id)
        // ENTER on the focused toggle is expected to leave dvr disabled.
        assertFalse(EntitlementManager.isEnabled(a, "dvr"))
    }

    /** Turning one theme on shows the theme that was on as Off. */
    @Test fun b7_turningAThemeOnShowsTheOtherThemeOff() {
        val app = RuntimeEnvironment.getApplication()
        EntitlementManager.install(app, "theme_oled")
        EntitlementManager.install(app, "theme_purple")
        // Both themes are installed, but purple is set off, so turning it on must show the other
        // theme as Off.
        EntitlementManager.setEnabled(app, "theme_purple", false)
        val a = host.start(SparkMenuActivity::class.java.name) as SparkMenuActivity
        val list = a.findViewById<RecyclerView>(R.id.sparkAddonList)
        fun toggle(name: String): TextView {
            // Scrolls to the last adapter position and settles, so that rows near the end are
            // attached before the children are searched by name.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            host.settle(200)
            return (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.sparkAddonName)?.text == name }.findViewById(R.id.sparkAddonToggle)
        }
        toggle("Midnight Purple").performClick()
        assertEquals("\u25CB Off", toggle("OLED Black").text.toString())
    }
}
