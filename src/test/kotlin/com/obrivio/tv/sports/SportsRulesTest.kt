package com.obrivio.tv.sports

import com.obrivio.tv.data.SportsCatalog
import com.obrivio.tv.data.SportsGamesSnapshot
import com.obrivio.tv.data.SportsMatchup
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.manualepg.MosaicWatch
import com.obrivio.tv.ui.manualepg.SchedulePacks
import com.obrivio.tv.ui.manualepg.SportsActivity
import com.obrivio.tv.ui.manualepg.SportsFeed
import com.obrivio.tv.ui.manualepg.WatchEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SportsRulesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** The hub's warm start: saved rows come back with their alternate channels; nothing saved reads as null. */
    @Test
    fun gamesSnapshotRoundTrip() {
        assertNull(SportsGamesSnapshot.load(ctx))
        val hit = EpgDatabase.TitleHit("201", SportsRig.LIVE, 1_000L, 2_000L, "Sports")
        val rows = listOf(SportsActivity.GameRow(hit, SportsRig.sports1, listOf(SportsRig.sports2)))
        SportsGamesSnapshot.save(ctx, rows)
        assertEquals(rows, SportsGamesSnapshot.load(ctx))
        SportsGamesSnapshot.save(ctx, emptyList())
        assertNull(SportsGamesSnapshot.load(ctx))
    }

    /** A time in the title is today's time, Eastern when the title says ET; no or a bad time gives 0. */
    @Test
    fun titleStartTimes() {
        val ms = SportsActivity.titleStartMs("NBA: Lakers vs Celtics 7:30 PM ET")
        val et = Calendar.getInstance(TimeZone.getTimeZone("America/New_York")).apply { timeInMillis = ms }
        assertEquals(19, et.get(Calendar.HOUR_OF_DAY)); assertEquals(30, et.get(Calendar.MINUTE))
        assertEquals(0L, SportsActivity.titleStartMs("NBA: Lakers vs Celtics"))
        assertEquals(0L, SportsActivity.titleStartMs("Match 13:75 pm"))
    }

    /** A listing for tomorrow whose title names a time already past today starts tomorrow: not live a day early. */
    @Test
    fun titleTimeOfTomorrowsListingIsTomorrow() {
        val title = "NBA: Lakers vs Celtics 7:30 PM"
        val today = SportsActivity.titleStartMs(title); val tomorrow = today + 24 * 60 * SportsRig.MIN
        val g = SportsActivity.GameRow(EpgDatabase.TitleHit("201", title, tomorrow, tomorrow + 150 * SportsRig.MIN, "Sports"), SportsRig.sports1)
        val hub = Robolectric.buildActivity(SportsActivity::class.java).get()
        assertFalse(hub.isAiringNow(g, today + 60 * SportsRig.MIN))
        assertEquals(tomorrow, hub.startMsFor(g))
    }

    /** Presets: the Eastern slot in another zone (a late show moves to the next day); the network as a whole word, local stations first. */
    @Test
    fun presetSlotsAndChannels() {
        val snf = SchedulePacks.shows.first { it.title == "Sunday Night Football" }
        assertEquals(Calendar.SUNDAY to 17 * 60 + 20, SchedulePacks.localAiring(snf, TimeZone.getTimeZone("America/Los_Angeles")))
        assertEquals(Calendar.MONDAY to 1 * 60 + 20, SchedulePacks.localAiring(snf, TimeZone.getTimeZone("Europe/London")))
        val chans = listOf(XtreamChannel(name = "CNBC", streamId = "1"), XtreamChannel(name = "NBC Sports", streamId = "2"),
            XtreamChannel(name = "US: NBC 4 New York", streamId = "3"))
        assertEquals(listOf("3", "2"), SchedulePacks.matchChannels(snf, chans, setOf("3")).map { it.streamId })
    }

    /** Scheduled mosaics: the next start on one of its days, not before now. */
    @Test
    fun mosaicNextStart() {
        val cal = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, 21, 0, 0); set(Calendar.MILLISECOND, 0) } // a Wednesday
        val monday = WatchEvent("w", "Wall", 1 shl (Calendar.MONDAY - 1), 20 * 60, listOf("201"))
        val next = Calendar.getInstance().apply { timeInMillis = MosaicWatch.nextStart(monday, cal.timeInMillis) }
        assertEquals(Calendar.MONDAY, next.get(Calendar.DAY_OF_WEEK)); assertEquals(20, next.get(Calendar.HOUR_OF_DAY))
        assertEquals(cal.timeInMillis + 60 * 60_000L, MosaicWatch.nextStart(monday.copy(days = 0, startMin = 22 * 60), cal.timeInMillis))
    }

    /** Followed teams resolve against the catalog by key; teams the catalog no longer has drop out. */
    @Test
    fun activeTeamsComeFromTheCatalog() {
        val celtics = SportsCatalog.allTeams(ctx).first { it.name == "Boston Celtics" }
        SportsFeed.setActive(ctx, listOf(celtics, celtics.copy(id = "gone")))
        assertEquals(listOf(celtics), SportsFeed.active(ctx))
    }

    /** A listing's teams resolve from the shipped catalogue, so its league's scoreboard is looked up. */
    @Test
    fun gameOfAnyLeagueTeamResolvesToItsTeams() {
        val m = SportsMatchup.parse(ctx, "Denver Nuggets vs Phoenix Suns")!!
        assertEquals(listOf("Denver Nuggets", "Phoenix Suns", "nba"), listOf(m.away.team?.name, m.home.team?.name, m.leagueId))
    }

    /** A start time after the teams is no league prefix: the game still resolves to its teams. */
    @Test
    fun startTimeAfterTheTeamsKeepsTheMatchup() {
        val m = SportsMatchup.parse(ctx, "Lakers vs Celtics 7:30 PM")!!
        assertEquals("Boston Celtics", m.home.team?.name)
    }
}
