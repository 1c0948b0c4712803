package com.obrivio.tv.sports

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.obrivio.tv.data.FollowRuleStore
import com.obrivio.tv.data.NotificationStore
import com.obrivio.tv.data.SportsCatalog
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.manualepg.SportsActivity
import com.obrivio.tv.ui.manualepg.SportsFeed
import com.obrivio.tv.ui.manualepg.showLeagueTeams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SportsHubTest {

    /** The hub lists the guide's games on my channels, live first, one row per airing with its other channel. */
    @Test
    fun hubShowsGamesOnMyChannelsLiveFirst() {
        SportsRig.seed()
        SportsActivity.cachedGames = null
        val host = Host()
        val activity = host.start(SportsActivity::class.java.name)
        assertTrue(activity is SportsActivity)
        var t = 0
        while (!host.tree(activity!!.window.decorView, "").contains(SportsRig.LATER) && t++ < 200) { Thread.sleep(50); host.settle(100) } // the guide's games, read on IO
        val out = File("target/host-test/sports-hub")
        host.write(out)
        val views = File(out, "views.txt").readText()
        assertTrue(views, views.contains("Live now"))
        val live = views.indexOf(SportsRig.LIVE); val later = views.indexOf(SportsRig.LATER)
        assertTrue(views, live in 0 until later)
        // The live game airs on two channels: one row, the other channel counted.
        assertEquals(views, 1, Regex(Regex.escape("\"${SportsRig.LIVE}\"")).findAll(views).count() - 1) // hero + one row
        assertTrue(views, views.contains("(+1 more)"))
        // Finished games are not in the guide window; the news channel is no game.
        assertFalse(views, views.contains("World Report"))
        assertTrue(views, views.contains("\"NBA\""))
    }

    /** With a followed team whose game is on now, the hub's refresh posts a "playing now" alert. */
    @Test
    fun followedTeamPlayingNowRaisesAlert() {
        val ctx = RuntimeEnvironment.getApplication()
        val now = SportsRig.seed()
        FollowRuleStore.setSports(ctx, "Boston Celtics", listOf("celtics", "boston celtics"), "nba",
            autoTune = false, record = true, endPadMin = 5, now = now)
        val host = Host()
        host.start(SportsActivity::class.java.name)
        host.settle(1500)
        val alerts = NotificationStore.all(ctx).filter { it.type == NotificationStore.Type.SPORTS }
        assertTrue(alerts.toString(), alerts.any { it.title.contains("Boston Celtics is playing now") && it.body == SportsRig.LIVE })
    }

    /** A followed team unchecked in its league's dialog is followed no more after OK. */
    @Test
    fun uncheckingAFollowedTeamInItsLeagueUnfollowsIt() {
        val ctx = RuntimeEnvironment.getApplication()
        SportsRig.seed()
        val celtics = SportsCatalog.allTeams(ctx).first { it.name == "Boston Celtics" }
        SportsFeed.setActive(ctx, listOf(celtics))
        val host = Host()
        val hub = host.start(SportsActivity::class.java.name) as SportsActivity
        hub.showLeagueTeams("nba")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        host.settle(300)
        val list = dialog.listView
        val i = (0 until list.count).first { list.getItemAtPosition(it) == celtics.name }
        assertTrue(list.isItemChecked(i))
        list.performItemClick(list.getChildAt(i - list.firstVisiblePosition), i, 0L)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.settle(300)
        assertFalse(SportsFeed.activeKeys(ctx).toString(), celtics.key in SportsFeed.activeKeys(ctx))
    }
}
