/*
 * Robolectric tests of the team page and the favourite-teams picker. The team test follows the
 * Warriors on SportsRig's guide, starts the team page from the intent a plain activity launched,
 * waits for its games, and opens one. The picker test toggles one team chip twice.
 */
package com.obrivio.tv.sports

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obrivio.tv.data.FavoriteTeamsManager
import com.obrivio.tv.data.FollowRuleStore
import com.obrivio.tv.data.TeamsCatalog
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.FavoriteTeamsActivity
import com.obrivio.tv.ui.manualepg.SportsGameDetailActivity
import com.obrivio.tv.ui.manualepg.SportsTeamActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SportsTeamTest {

    /**
     * Matches the whole text, not just its end, so a title cannot match a longer row.
     */
    private fun find(v: View, text: String): View? {
        if (v is TextView && v.text.toString() == text) return v
        return (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }
    }

    /** A followed team's page lists its games on my channels; a game opens its detail page with its airing. */
    @Test
    fun teamPageListsItsGamesAndOpensOne() {
        val ctx = RuntimeEnvironment.getApplication()
        val now = SportsRig.seed()
        // The Warriors play in SportsRig's later game but not in the live Lakers–Celtics one,
        // which the page must leave out.
        val rule = FollowRuleStore.setSports(ctx, "Golden State Warriors", listOf("warriors", "golden state warriors"), "nba",
            autoTune = false, record = true, endPadMin = 5, now = now)
        // A bare activity serves as the launcher; the intent it records is handed to the host
        // below.
        val from = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        SportsTeamActivity.start(from, rule, "")
        val host = Host()
        host.start(SportsTeamActivity::class.java.name, shadowOf(from).nextStartedActivity)
        val team = host.current!!
        var t = 0
        // Polls up to 200 times, each a 50 ms sleep and 100 ms of looper time, until the later
        // game shows.
        while (!host.tree(team.window.decorView, "").contains(SportsRig.LATER) && t++ < 200) { Thread.sleep(50); host.settle(100) } // the team's games, read on IO
        val views = host.tree(team.window.decorView, "")
        assertTrue(views, views.contains(SportsRig.LATER))
        assertFalse(views, views.contains(SportsRig.LIVE))
        // The click listener sits on the title's parent row, not on the text itself.
        find(team.window.decorView, SportsRig.LATER)!!.let { it.parent as View }.performClick()
        val next = shadowOf(team).nextStartedActivity
        assertEquals(SportsGameDetailActivity::class.java.name, next.component?.className)
        assertEquals("201", next.getStringExtra("streamId"))
        // Stream 201 and a start 90 minutes ahead are the later game's airing in SportsRig.
        assertEquals(now + 90 * SportsRig.MIN, next.getLongExtra("startMs", 0L))
    }

    /** A tap on a team chip makes it a favourite; a second tap drops it. */
    @Test
    fun pickingFavouriteTeams() {
        val ctx = RuntimeEnvironment.getApplication()
        val team = TeamsCatalog.all.first()
        val host = Host()
        val a = host.start(FavoriteTeamsActivity::class.java.name)!!
        val chip = find(a.window.decorView, team.displayName)!!
        chip.performClick()
        assertTrue(FavoriteTeamsManager.isSelected(ctx, team.id))
        // The selection holds only this team, so the store starts empty.
        assertEquals(listOf(team.id), FavoriteTeamsManager.getSelected(ctx).map { it.id })
        chip.performClick()
        assertFalse(FavoriteTeamsManager.isSelected(ctx, team.id))
    }
}
