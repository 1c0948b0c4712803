package com.obrivio.tv.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obrivio.tv.admin.NavigationCommandBus
import com.obrivio.tv.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The classic home (issue 9) in preview mode, as the splash opens it without an account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class HomeActivityTest {
    private val host = Host()

    private fun home() = host.start(HomeActivity::class.java.name, Intent()
        .putExtra(HomeActivity.EXTRA_SKIP_WHO_WATCHING, true)
        .putExtra(HomeActivity.EXTRA_PREVIEW_MODE, true)) as HomeActivity

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** B1: the menu lists its entries (the first ones on screen), and picking Live TV opens the live screen through the router. */
    @Test fun menuEntryOpensItsScreen() {
        val a = home()
        val texts = views(a.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
        assertTrue(texts.toString(), texts.containsAll(listOf("Search", "Live TV", "DVR", "Movies")))
        assertEquals("Preview", a.subscriptionLine)
        val tile = views(a.window.decorView).first { (it as? TextView)?.text == "Live TV" }
        generateSequence(tile) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        host.settle(500)
        assertEquals(LiveTvActivity::class.java, host.current?.javaClass)
    }

    /** B12: an admin NAVIGATE command on the bus is carried out by the resumed home. */
    @Test fun adminNavigateCommandOpensTheDestination() {
        home()
        NavigationCommandBus.post("NAVIGATE", mapOf("destination" to "account"))
        host.settle(500)
        assertEquals(WhoWatchingActivity::class.java, host.current?.javaClass)
    }
}
