package com.obrivio.tv.dvr

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obrivio.tv.data.FollowRuleStore
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.guide.TvGuideEpgManager
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.DVR.FollowRuleSync
import com.obrivio.tv.ui.manualepg.FollowShowActivity
import com.obrivio.tv.ui.manualepg.ScheduleSearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** Season passes: finding a show's upcoming airings and following it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class SeasonPassTest {

    private fun clickable(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> generateSequence(v as View) { it.parent as? View }.firstOrNull { it.isClickable }
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { clickable(v.getChildAt(it), text) }
        else -> null
    }

    private fun editText(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    /** Starts an object store of its own, as the other TVs share, and points the app's R2 settings at it. */
    private fun objectStore() = com.obrivio.stubs.ObjectStoreServer("127.0.0.1", 0, java.nio.file.Files.createTempDirectory("r2").toFile()).apply {
        start(5_000, true)
        mapOf("endpoint" to "http://127.0.0.1:$listeningPort", "bucket" to "hudson", "access_key" to "stub", "secret_key" to "stub")
            .forEach { (k, v) -> System.setProperty("hudson.admin.r2_$k", v) }
    }

    /** Sets when this TV last read its inbox; the heartbeat that the app's launch sends reads it no sooner than a minute after. */
    private fun lastInboxPassAt(sync: Any, ms: Long) = ReflectionHelpers.setStaticField(sync.javaClass, "lastPullMs", ms)

    /** Typing a title lists its upcoming airings from the guide; picking it opens the season pass. */
    @Test
    fun guideSearchFindsAShowAndOpensItsSeasonPass() {
        val now = System.currentTimeMillis()
        fun p(start: Long) = TvGuideEpgManager.GuideProgram("Harbour Lights", "Drama.", now + start * 60_000L, now + (start + 60) * 60_000L, category = "Drama")
        EpgDatabase.get(RuntimeEnvironment.getApplication()).upsertChannel("101", listOf(p(60), p(24 * 60)), now)
        val host = Host()
        val a = host.start(ScheduleSearchActivity::class.java.name)!!
        host.settle(1_500)
        editText(a.window.decorView)!!.setText("harbour")
        var t = 0
        while (!host.tree(a.window.decorView, "").contains("2 airings on 1 channels") && t++ < 200) { Thread.sleep(50); host.settle(100) } // the search runs on IO
        assertTrue(host.tree(a.window.decorView, ""), host.tree(a.window.decorView, "").contains("2 airings on 1 channels"))
        clickable(a.window.decorView, "Harbour Lights")!!.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(FollowShowActivity::class.java.name, next.component?.className)
        assertEquals("Harbour Lights", next.getStringExtra(FollowShowActivity.EXTRA_SHOW_TITLE))
    }

    /** More browse rows that arrive while a search shows leave its results on screen; clearing the search shows them. */
    @Test
    fun browseRowsLoadedDuringASearchLeaveItsResults() {
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        val shows = (1..24).map { "Show $it" } + "Lantern Bay"
        EpgDatabase.get(app).upsertChannel("102", shows.mapIndexed { i, t ->
            TvGuideEpgManager.GuideProgram(t, "Drama.", now + (i + 1) * 3_600_000L, now + (i + 2) * 3_600_000L, category = "Drama")
        }, now)
        // TMDB: the second browse source lists 15 of them; the third, the next 9, once released.
        val asked = java.util.concurrent.CountDownLatch(1)
        val release = java.util.concurrent.CountDownLatch(1)
        fun page(titles: List<String>) = org.json.JSONObject().put("results", org.json.JSONArray(titles.map { org.json.JSONObject().put("name", it) })).toString()
        val tmdb = object : fi.iki.elonen.NanoHTTPD("127.0.0.1", 0) {
            override fun serve(session: IHTTPSession): Response = newFixedLengthResponse(when (session.uri) {
                "/3/trending/tv/day" -> page(shows.take(15))
                "/3/tv/airing_today" -> { asked.countDown(); release.await(); page(shows.subList(15, 24)) }
                else -> page(emptyList())
            })
        }.apply { start(5_000, true) }
        System.setProperty("hudson.tmdb.base", "http://127.0.0.1:${tmdb.listeningPort}/3")
        com.obrivio.tv.data.AppPreferences.get(app).tmdbReadToken = "stub-read-token"
        try {
            val host = Host()
            val a = host.start(ScheduleSearchActivity::class.java.name)!!
            val query = editText(a.window.decorView)!!
            val list = (query.parent as ViewGroup).getChildAt(2) as androidx.recyclerview.widget.RecyclerView
            var t = 0
            while (list.adapter!!.itemCount < 16 && t++ < 200) { Thread.sleep(50); host.settle(100) } // the browse rows load on IO
            val home = list.adapter!!.itemCount
            list.scrollToPosition(home - 1) // the last row asks for more
            host.settle(300)
            assertTrue(asked.await(5, java.util.concurrent.TimeUnit.SECONDS))
            query.setText("lantern")
            t = 0
            while (!host.tree(a.window.decorView, "").contains("Lantern Bay") && t++ < 200) { Thread.sleep(50); host.settle(100) }
            release.countDown()
            t = 0
            while (ReflectionHelpers.getField<List<*>>(a, "baseItems").size < home + 9 && t++ < 200) { Thread.sleep(50); host.settle(100) }
            assertTrue(host.tree(a.window.decorView, ""), host.tree(a.window.decorView, "").contains("Lantern Bay"))
            query.setText("")
            host.settle(300)
            assertEquals(home + 9, list.adapter!!.itemCount)
        } finally {
            release.countDown()
            tmdb.stop()
            System.clearProperty("hudson.tmdb.base")
            ReflectionHelpers.getField<MutableMap<*, *>>(com.obrivio.tv.ui.manualepg.SeasonPassDiscover, "browseCache").clear()
        }
    }

    /** Following with Record turned off saves an auto-tune-only rule and closes the screen. */
    @Test
    fun followingAShowSavesItsRule() {
        val app = RuntimeEnvironment.getApplication()
        val host = Host()
        val a = host.start(FollowShowActivity::class.java.name,
            android.content.Intent().putExtra(FollowShowActivity.EXTRA_SHOW_TITLE, "Harbour Lights"))!!
        host.settle(500)
        clickable(a.window.decorView, "Record")!!.performClick()
        clickable(a.window.decorView, "🎟  Start Season Pass")!!.performClick()
        host.settle(500)
        val rule = FollowRuleStore.rulesForTitle(app, "Harbour Lights").single()
        assertTrue(rule.autoTune)
        assertFalse(rule.record)
        assertTrue(a.isFinishing)
    }

    /** A follow another TV sends while this TV applies its inbox stays in the inbox for the next pass. */
    @Test
    fun followSentWhileTheInboxIsAppliedIsKept() {
        val app = RuntimeEnvironment.getApplication()
        val store = objectStore()
        lastInboxPassAt(FollowRuleSync, System.currentTimeMillis())
        val me = com.obrivio.tv.admin.DeviceIdentity.getDeviceId(app)
        assertTrue(FollowRuleSync.push(app, me, "Harbour Lights", autoTune = true, record = true))
        // The other TV's follow arrives while this TV saves the first one.
        var sent = false
        val other = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            if (!sent) sent = FollowRuleSync.push(app, me, "Night Desk", autoTune = true, record = true)
        }
        app.getSharedPreferences("hudson_follow_rules_v1", 0).registerOnSharedPreferenceChangeListener(other)
        lastInboxPassAt(FollowRuleSync, 0L)
        assertEquals(1, FollowRuleSync.pullOwn(app))
        val inbox = com.obrivio.tv.admin.R2Helper.getObject("dvr/${com.obrivio.tv.data.HouseholdIdentity.dvrHouseholdId(app)}/follow-rules/$me.json")
        store.stop()
        assertTrue(inbox, inbox!!.contains("Night Desk") && !inbox.contains("Harbour Lights"))
    }

    /** A recording another TV schedules here while this TV imports its queue stays queued for the next pass. */
    @Test
    fun scheduleSentWhileTheQueueIsImportedIsKept() {
        val app = RuntimeEnvironment.getApplication()
        val store = objectStore()
        lastInboxPassAt(com.obrivio.tv.ui.DVR.RemoteScheduleSync, System.currentTimeMillis())
        val me = com.obrivio.tv.ui.DVR.RemoteScheduleSync.Device(com.obrivio.tv.admin.DeviceIdentity.getDeviceId(app), "Den", 0L)
        fun entry(id: String, title: String) = com.obrivio.tv.data.ManualEpgStore.Entry(id, "201", "201", "US| Golf Live", title, 127, 1170, 60, createdMs = 0L)
        assertTrue(com.obrivio.tv.ui.DVR.RemoteScheduleSync.push(app, me, entry("r1", "Harbour Lights")))
        // The other TV's recording arrives while this TV saves the first one.
        var sent = false
        val other = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            if (!sent) sent = com.obrivio.tv.ui.DVR.RemoteScheduleSync.push(app, me, entry("r2", "Night Desk"))
        }
        app.getSharedPreferences("hudson_manual_epg_v1", 0).registerOnSharedPreferenceChangeListener(other)
        lastInboxPassAt(com.obrivio.tv.ui.DVR.RemoteScheduleSync, 0L)
        assertEquals(1, com.obrivio.tv.ui.DVR.RemoteScheduleSync.pullOwn(app))
        val inbox = com.obrivio.tv.admin.R2Helper.getObject("dvr/${com.obrivio.tv.data.HouseholdIdentity.dvrHouseholdId(app)}/remote-sched/${me.id}.json")
        store.stop()
        assertTrue(inbox, inbox!!.contains("Night Desk") && !inbox.contains("Harbour Lights"))
    }
}
