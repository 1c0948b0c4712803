/*
 * Robolectric tests of the sports game page and its scoreboard, run on the guide that SportsRig
 * seeds. Page tests open the activity with the airing's details as extras, drain the main looper,
 * click buttons found by label, then check the recording store and the next started intent.
 */
package com.obrivio.tv.sports

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obrivio.tv.data.ManualEpgScheduler
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.PlayerActivity
import com.obrivio.tv.ui.manualepg.SportsGameDetailActivity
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SportsGameDetailTest {

    /**
     * setup() takes the activity through create, start and resume, so its views exist when it
     * returns.
     */
    private fun open(title: String, streamId: String, startMs: Long, endMs: Long, channel: String) =
        Robolectric.buildActivity(SportsGameDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), SportsGameDetailActivity::class.java)
                .putExtra("title", title).putExtra("streamId", streamId)
                .putExtra("startMs", startMs).putExtra("endMs", endMs).putExtra("channelName", channel)).setup().get()

    /**
     * Each round sleeps 20 ms of real time so work on other threads can post back, then runs 100
     * ms of looper time; 20 rounds give 2 s.
     */
    private fun settle(n: Int = 20) { repeat(n) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } }

    private fun button(v: View, label: String): View? {
        // Matches the end of the text, so a label with a prefix such as an icon still counts; the
        // first depth-first match wins.
        if (v is TextView && v.text.toString().endsWith(label)) return v
        return (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { button(g.getChildAt(it), label) } }
    }

    /** The game's page shows its guide description; Record schedules the padded recording, Watch zaps to its channel. */
    @Test
    fun recordSchedulesTheGameAndWatchZapsToItsChannel() {
        val now = SportsRig.seed()
        val start = now + 90 * SportsRig.MIN
        // A start 90 minutes ahead on stream 201 is SportsRig's later game, whose guide
        // description the page must show.
        val a = open(SportsRig.LATER, "201", start, start + 150 * SportsRig.MIN, "Stub Sports")
        settle()
        val root = a.window.decorView
        assertTrue(Host().tree(root, "").contains("${SportsRig.LATER}, live."))

        button(root, "Record")!!.performClick(); settle()
        assertTrue(ManualEpgScheduler.isProgramScheduledToRecord(a, "201", start))

        button(root, "Watch")!!.performClick(); settle()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, next.component?.className)
        // The player gets the URL of sports1, the channel SportsRig lists as stream 201.
        assertEquals(SportsRig.sports1.playableUrl, next.getStringExtra("extra_stream_url"))
        assertEquals("live", next.getStringExtra("extra_playback_mode"))
    }

    /** The scoreboard rebound from a football game to a baseball game asks for a new layout, to grow for its count row. */
    @Test
    fun scoreboardRelaysOutForABaseballGame() {
        val v = com.obrivio.tv.ui.manualepg.LiveScoreboardView(RuntimeEnvironment.getApplication())
        v.bind("nfl", "KC", "BUF", "7", "3", "Q1 5:00", com.obrivio.tv.data.EspnSportsApi.Situation())
        // Laying out at the measured size clears the pending layout request, so the assertion
        // below passes only if the second bind asks again.
        v.measure(0, 0); v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        v.bind("mlb", "NYY", "BOS", "2", "1", "Top 3rd", com.obrivio.tv.data.EspnSportsApi.Situation())
        assertTrue(v.isLayoutRequested)
    }

    /** A game whose channel is not in the lineup: nothing is scheduled and nothing starts. */
    @Test
    fun gameOffMyChannelsCannotBeRecordedOrWatched() {
        val now = SportsRig.seed()
        val start = now + 60 * SportsRig.MIN
        // Neither stream 999 nor Elsewhere TV is among SportsRig's three channels.
        val a = open("NFL: Kansas City Chiefs vs Buffalo Bills", "999", start, start + 200 * SportsRig.MIN, "Elsewhere TV")
        settle()
        button(a.window.decorView, "Record")!!.performClick(); settle()
        assertFalse(ManualEpgScheduler.isProgramScheduledToRecord(a, "999", start))
        button(a.window.decorView, "Watch")!!.performClick(); settle()
        // Null means neither click started any activity.
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }
}
