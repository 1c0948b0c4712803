/*
 * Runs the Spark home activity against a local panel server that serves the files under
 * stubs/data. Tabs are switched by clicking the views in the top tab strip whose text matches a
 * label, and rows, containers, settings and search status are then read back. setUp starts the
 * server on a free port and points the stored base URL, credentials and home style at it before
 * any test starts the activity; tearDown stops it. Each wait is a bounded poll that settles the
 * host, so a check that never passes falls through to the asserts, which then report the failure.
 */
package com.obrivio.tv.ui.spark

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.SparkHomeActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The Spark home on the panel stand-in serving stubs/data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SparkHomeTest {
    private lateinit var panel: PanelServer
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.get(app)

    @Before fun setUp() {
        // Port 0 lets the server pick any free port; listeningPort, read after start, gives the
        // one actually bound.
        panel = PanelServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }
        prefs.baseUrl = "http://127.0.0.1:${panel.listeningPort}"
        prefs.username = "demo"
        prefs.password = "demo"
        prefs.homeStyle = "spark"
    }

    @After fun tearDown() = panel.stop()

    /**
     * Tries up to 80 times with 100 ms settles, about 8 s, and returns without error on timeout.
     */
    private fun waitFor(check: () -> Boolean) {
        var t = 0
        while (!check() && t < 80) { host.settle(100); t++ }
    }

    private fun tab(a: SparkHomeActivity, label: String): View {
        val tabs = a.findViewById<LinearLayout>(R.id.sparkTopTabs)
        // The label must match exactly; first throws NoSuchElementException when no tab carries
        // it.
        return (0 until tabs.childCount).map { tabs.getChildAt(it) }.first { (it as TextView).text == label }
    }

    private fun rowTitles(a: SparkHomeActivity): List<String> {
        val rows = a.findViewById<RecyclerView>(R.id.sparkRowsRecycler)
        // Only children currently attached to the RecyclerView are read, not the whole adapter.
        // mapNotNull drops children that have no title view.
        return (0 until rows.childCount).mapNotNull { rows.getChildAt(it).findViewById<TextView>(R.id.sparkRowTitle)?.text?.toString() }
    }

    @Test fun b5_tabsShowTheMovieRowsAndTheLiveAndSettingsPanels() {
        val a = host.start(SparkHomeActivity::class.java.name) as SparkHomeActivity
        tab(a, "Movies").performClick()
        waitFor { rowTitles(a).isNotEmpty() }
        // The row titles are passed as the failure message, so a failed run shows what did load.
        assertTrue(rowTitles(a).toString(), rowTitles(a).any { it == "Drama" || it == "Comedy" })
        tab(a, "Live TV").performClick()
        host.settle(500)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.sparkLiveContainer).visibility)
        // The Settings tab sets the tab Spark starts on.
        tab(a, "Settings").performClick()
        host.settle(300)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.sparkSettingsContainer).visibility)
        val settings = a.supportFragmentManager.fragments.first().childFragmentManager.findFragmentByTag("spark_settings") as SparkSettingsFragment
        val startTab = settings.findPreference<androidx.preference.ListPreference>("pref_spark_startup_tab")!!
        // callChangeListener only runs the preference's listener and does not store anything, so
        // the value is set as well, as a pick from the list would do.
        startTab.callChangeListener("movies")
        startTab.value = "movies"
        assertEquals("movies", prefs.sparkStartupTab)
    }

    @Test fun g2_searchTabFindsATitleAndNothingForAMissingOne() {
        val a = host.start(SparkHomeActivity::class.java.name) as SparkHomeActivity
        tab(a, "Movies").performClick()
        waitFor { rowTitles(a).isNotEmpty() }
        tab(a, "Search").performClick()
        host.settle(1500)
        val input = a.findViewById<EditText>(R.id.sparkSearchInput)
        val status = a.findViewById<TextView>(R.id.sparkSearchStatus)
        input.setText("Long Road")
        // "No results" also contains "result", so this wait can end on either outcome; the next
        // assert tells them apart by requiring the "1 result" prefix.
        waitFor { status.text.contains("result") }
        assertTrue(status.text.toString(), status.text.startsWith("1 result"))
        input.setText("No Such Film")
        waitFor { status.text.startsWith("No results") }
        assertEquals("No results for \"No Such Film\"", status.text.toString())
    }
}
