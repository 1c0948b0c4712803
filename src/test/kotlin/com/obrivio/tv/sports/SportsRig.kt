package com.obrivio.tv.sports

import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.guide.TvGuideEpgManager
import org.robolectric.RuntimeEnvironment

/**
 * The lineup and guide the sports tests run on: an NBA game live now on two channels, one later today,
 * one that finished this morning, and a news channel. Times are relative to now.
 */
object SportsRig {
    const val LIVE = "NBA: Los Angeles Lakers vs Boston Celtics"
    const val LATER = "NBA: Oklahoma City Thunder vs Golden State Warriors"
    const val DONE = "NBA: New York Knicks vs Miami Heat"
    const val MIN = 60_000L

    val sports1 = XtreamChannel(id = "201", name = "Stub Sports", streamId = "201", playableUrl = "http://127.0.0.1:9/live/demo/demo/201.ts")
    val sports2 = XtreamChannel(id = "202", name = "Stub Sports Two", streamId = "202", playableUrl = "http://127.0.0.1:9/live/demo/demo/202.ts")
    val news = XtreamChannel(id = "101", name = "Stub News One", streamId = "101", playableUrl = "http://127.0.0.1:9/live/demo/demo/101.ts")

    fun seed(now: Long = System.currentTimeMillis()): Long {
        val ctx = RuntimeEnvironment.getApplication()
        LiveChannelSnapshot.set(listOf(sports1, sports2, news))
        fun p(title: String, startMin: Long, lenMin: Long, cat: String = "Sports") =
            TvGuideEpgManager.GuideProgram(title, "$title, live.", now + startMin * MIN, now + (startMin + lenMin) * MIN, category = cat)
        val db = EpgDatabase.get(ctx)
        db.upsertChannel("201", listOf(p(DONE, -300, 150), p(LIVE, -60, 150), p(LATER, 90, 150)), now)
        db.upsertChannel("202", listOf(p(LIVE, -60, 150)), now)
        db.upsertChannel("101", listOf(p("World Report", -30, 60, "News")), now)
        return now
    }
}
