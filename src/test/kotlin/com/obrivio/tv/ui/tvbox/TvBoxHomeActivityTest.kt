package com.obrivio.tv.ui.tvbox

import android.content.Intent
import android.os.Looper
import android.view.View
import com.obrivio.stubs.PanelServer
import com.obrivio.tv.R
import com.obrivio.tv.admin.NavigationCommandBus
import com.obrivio.tv.admin.RecoveryGuard
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.LivePlaybackManager
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The TvBox home on the panel stand-in serving src/test/resources/live/panel.json. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class TvBoxHomeActivityTest {
    private lateinit var panel: PanelServer
    private val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPreferences.get(app)

    @Before fun setUp() {
        // The host breaker is process-wide: a test that stopped its servers leaves 127.0.0.1 open-circuited for the next.
        com.obrivio.tv.network.HostBreaker.onSuccess("127.0.0.1")
        panel = PanelServer("127.0.0.1", 0, File("src/test/resources/live")).apply { start(5_000, false) }
        prefs.baseUrl = "http://127.0.0.1:${panel.listeningPort}"
        prefs.username = "demo"
        prefs.password = "demo"
        prefs.homeStyle = "tvbox"
    }

    @After fun tearDown() = panel.stop()

    private fun home(intent: Intent = Intent().putExtra("hudson.extra.SKIP_WHO_WATCHING", true)): TvBoxHomeActivity {
        val a = host.start(TvBoxHomeActivity::class.java.name, intent) as TvBoxHomeActivity
        var t = 0
        while (a.allChannels.isEmpty() && t < 100) { host.settle(100); t++ }
        return a
    }

    private fun guide(a: TvBoxHomeActivity) =
        a.supportFragmentManager.findFragmentById(R.id.tvboxGuideContainer) as TvBoxGuideFragment

    @Test fun b2_tunesFromTheGuideMovesThroughCategoriesAndOpensTheQuickMenu() {
        val a = home()
        val g = guide(a)
        // As in Live TV, the foreign group and the adult channel are left out.
        assertEquals(listOf("US| News", "US| Sports"), g.categories.map { it.name })
        assertFalse(a.allChannels.any { it.name.contains("XXX") })
        g.view!!.findViewById<View>(R.id.tvboxCatArrowRight).performClick()
        assertEquals("US| Sports", g.categories[g.selectedCategory].name)
        host.settle(200)
        g.view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tvboxGuideChannels)
            .findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        host.settle(300)
        val tuned = a.allChannels[a.currentIdx]
        assertEquals("2", tuned.categoryId)
        assertTrue(LivePlaybackManager.propCurrentUrl().orEmpty().endsWith("/live/demo/demo/${tuned.streamId}"))
        host.step("--key", "MENU")
        assertEquals(View.VISIBLE, a.quickMenu.visibility)
        host.step("--key", "BACK")
        assertEquals(View.GONE, a.quickMenu.visibility)
    }

    /** Live playback on this home: a channel plays in the guide's preview, OK on it again full screen with the info bar, BACK brings the guide back. */
    @Test fun c3_aChannelPlaysInThePreviewThenFullScreenAndBackToTheGuide() {
        val a = home()
        val pip = guide(a).view!!.findViewById<androidx.media3.ui.PlayerView>(R.id.tvboxGuidePip)
        val guideView = a.findViewById<View>(R.id.tvboxGuideContainer)
        val row = guide(a).view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tvboxGuideChannels)
            .findViewHolderForAdapterPosition(0)!!.itemView
        row.requestFocus()
        host.step("--key", "ENTER")
        assertNotNull(pip.player)
        assertNull(a.fullPlayer.player)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvboxInfoBar).visibility)
        host.step("--key", "ENTER")
        assertEquals(View.GONE, guideView.visibility)
        assertNotNull(a.fullPlayer.player)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvboxInfoBar).visibility)
        host.step("--key", "MENU")
        assertEquals(View.VISIBLE, a.quickMenu.visibility)
        host.step("--key", "BACK")
        assertEquals(View.GONE, a.quickMenu.visibility)
        assertEquals(View.GONE, guideView.visibility)
        host.step("--key", "BACK")
        assertEquals(View.VISIBLE, guideView.visibility)
        assertNotNull(pip.player)
        assertTrue(guide(a).view!!.findViewById<View>(R.id.tvboxGuideChannels).hasFocus())
    }

    /** The grid holds the shown channels' programmes along the time header; OK on the one airing now plays its channel, on one that has ended catch-up, full screen, on a channel without an archive its channel. */
    @Test fun d3_programmeGridPlaysTheChannelOrAnEndedProgrammeAsCatchUp() {
        val a = home()
        val view = guide(a).view!!
        val news = a.allChannels.first { it.streamId == "101" }
        var t = 0
        while ((com.obrivio.tv.guide.TvGuideEpgManager.isFetching() || com.obrivio.tv.guide.TvGuideEpgManager.get(news).isEmpty()) && t++ < 100) host.settle(100)
        // The programmes that have ended come with the panel's XMLTV, as after a content refresh.
        kotlinx.coroutines.runBlocking { com.obrivio.tv.guide.EpgOrchestrator.mergeXmltvIfConfigured(app, a.allChannels, forceRefresh = true) }
        val channels = view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tvboxGuideChannels)
        val grid = view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tvboxGuideProgramGrid)
        assertTrue(grid.adapter!!.itemCount > 1)
        assertEquals(channels.adapter!!.itemCount, grid.adapter!!.itemCount)
        // The time header starts an hour before the half hour.
        assertTrue(System.currentTimeMillis() - view.findViewById<com.obrivio.tv.guide.GuideTimeHeaderView>(R.id.tvboxTimeHeader).startTimeMs in 3_600_000L..5_400_000L)
        channels.findViewHolderForAdapterPosition(1)!!.itemView.requestFocus()
        listOf("DPAD_RIGHT", "DPAD_LEFT", "ENTER").forEach { host.step("--key", it) }
        assertTrue(LivePlaybackManager.propCurrentUrl().orEmpty().contains("/live/demo/demo/102"))
        channels.findViewHolderForAdapterPosition(0)!!.itemView.requestFocus()
        host.step("--key", "DPAD_RIGHT")
        assertTrue(grid.findViewHolderForAdapterPosition(0)!!.itemView.isFocused)
        host.step("--key", "ENTER")
        assertEquals(news.id, a.allChannels[a.currentIdx].id)
        assertTrue(LivePlaybackManager.propCurrentUrl().orEmpty().contains("/live/demo/demo/101"))
        host.step("--key", "DPAD_LEFT")
        host.step("--key", "ENTER")
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvboxGuideContainer).visibility)
        assertTrue(LivePlaybackManager.propCurrentUrl().orEmpty().contains("/timeshift/demo/demo/"))
    }

    /** The mini menu under the top bar is reached with the D-pad: DOWN from the top bar, UP from the category arrow. */
    @Test fun miniMenuIsReachedWithTheDpad() {
        val a = home()
        a.findViewById<View>(R.id.tvboxNavDvr).requestFocus()
        host.step("--key", "DPAD_DOWN")
        assertTrue(a.findViewById<View>(R.id.miniMenuButtons).hasFocus())
        a.findViewById<View>(R.id.tvboxCatArrowLeft).requestFocus()
        host.step("--key", "DPAD_UP")
        assertTrue(a.findViewById<View>(R.id.miniMenuBtnSearch).isFocused)
    }

    @Test fun d3_miniMenuSearchFindsAChannelAndNothingForAMissingName() {
        val a = home()
        val g = guide(a)
        g.runSearch("golf")
        host.settle(300)
        val results = g.view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.miniMenuSearchResults)
        assertEquals(listOf("US| Golf Live"), (results.adapter as TvBoxGuideFragment.SearchResultAdapter).items.map { it.name })
        g.runSearch("no such channel")
        host.settle(300)
        assertEquals(0, results.adapter!!.itemCount)
        assertEquals(View.VISIBLE, g.view!!.findViewById<View>(R.id.miniMenuSearchEmpty).visibility)
    }

    @Test fun tuneStreamIdFromTheReminderTunesThatChannel() {
        val a = home(Intent().putExtra("tune_stream_id", "202"))
        assertEquals("202", a.allChannels[a.currentIdx].streamId)
    }

    /** A tune that doesn't come through the guide (the admin's TUNE_CHANNEL) fills its channel panel and preview caption, and is the last channel the splash's prewarm reads. */
    @Test fun adminTuneFillsTheGuidesPanelAndIsKeptForThePrewarm() {
        val a = home()
        NavigationCommandBus.post("TUNE_CHANNEL", mapOf("streamId" to "102"))
        host.settle(300)
        val ch = a.allChannels[a.currentIdx]
        val v = guide(a).view!!
        assertEquals("102", ch.streamId)
        assertEquals(ch.id, prefs.lastChannelId)
        assertEquals(com.obrivio.tv.data.cleanChannelName(ch.name), v.findViewById<android.widget.TextView>(R.id.tvboxGuideChName).text.toString())
        assertEquals(guide(a).nowTitle(ch).orEmpty(), v.findViewById<android.widget.TextView>(R.id.tvboxGuidePipNowPlaying).text.toString())
    }

    /** In preview the home lists the free channels of the manifest (manifest-proxy.example's stand-in), none of the panel's. */
    @Test fun previewModeShowsTheFreeChannelsNoPanelChannelsAndNoActivationWait() {
        prefs.baseUrl = ""
        val a = home(Intent().putExtra("hudson.extra.SKIP_WHO_WATCHING", true).putExtra("extra_preview_mode", true))
        assertTrue(a.previewMode)
        var t = 0
        while (a.allChannels.none { it.name == "Free Preview News" } && t++ < 40) host.settle(250)
        assertTrue(a.allChannels.map { it.name }.toString(), a.allChannels.any { it.name == "Free Preview News" })
        assertFalse(a.allChannels.any { it.name.startsWith("US|") })
        assertNull(a.findViewById<View>(R.id.awaitingActivationOverlay))
    }

    @Test fun a5_awaitingActivationOverlayLeavesOnceSignedIn() {
        prefs.baseUrl = ""
        val a = host.start(TvBoxHomeActivity::class.java.name, Intent().putExtra("hudson.extra.SKIP_WHO_WATCHING", true)) as TvBoxHomeActivity
        host.settle(200)
        assertNotNull(a.findViewById<View>(R.id.awaitingActivationOverlay))
        assertTrue(a.isAnyBlockingOverlayVisible)
        // The code to read off the screen, not the raw device id.
        assertTrue(Regex("[A-Z2-9]{3}-[A-Z2-9]{3}").matches(a.findViewById<android.widget.TextView>(R.id.awaitingDeviceId).text))
        prefs.baseUrl = "http://127.0.0.1:${panel.listeningPort}"
        NavigationCommandBus.post("HOME_READY")
        host.settle(3_000)
        assertNull(a.findViewById<View>(R.id.awaitingActivationOverlay))
        assertTrue(a.allChannels.isNotEmpty())
    }

    /** BACK asks whether to leave; BACK again leaves through the outro, as the overlay's confirm does. */
    @Test fun a12_backOnTheExitQuestionLeavesThroughTheOutro() {
        val a = home()
        // Back first closes what the guide has open, then asks whether to leave.
        repeat(3) { if (a.findViewById<View>(R.id.hudsonExitConfirmBtn) == null) host.step("--key", "BACK") }
        host.step("--key", "BACK")
        assertTrue(host.current is com.obrivio.tv.ui.ExitVanityActivity)
    }

    /** Favourites another TV pushed to the cloud come down when the home starts and show under Favourites. */
    @Test fun k8_anotherTvsCloudFavouritesShowUnderFavourites() {
        val store = com.obrivio.stubs.ObjectStoreServer("127.0.0.1", 0, java.nio.file.Files.createTempDirectory("r2").toFile()).apply { start(5_000, true) }
        val r2 = mapOf("hudson.admin.r2_endpoint" to "http://127.0.0.1:${store.listeningPort}", "hudson.admin.r2_bucket" to "bucket",
            "hudson.admin.r2_access_key" to "access", "hudson.admin.r2_secret_key" to "secret")
        r2.forEach { (k, v) -> System.setProperty(k, v) }
        com.obrivio.tv.admin.AdminConfig.enabled = true // as HudsonTvApp starts with these settings
        try {
            // The other TV on the same account pushes its favourite; this TV starts with none.
            val other = home()
            prefs.replaceChannelFavoriteIdsSilently(listOf(other.allChannels.first { it.streamId == "202" }.id))
            kotlinx.coroutines.runBlocking { com.obrivio.tv.data.FavoritesSyncManager.pushNow(app) }
            prefs.replaceChannelFavoriteIdsSilently(emptyList())
            other.finish()
            val a = home()
            var t = 0
            while (prefs.channelFavoriteIds.isEmpty() && t++ < 100) host.settle(100)
            host.step("--click", "tvboxSidebarFavs")
            val list = guide(a).view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tvboxGuideChannels)
            assertEquals(listOf("US| Sports Extra"), (list.adapter as TvBoxGuideFragment.ChannelAdapter).items.map { it.name })
        } finally {
            r2.keys.forEach(System::clearProperty)
            com.obrivio.tv.admin.AdminConfig.enabled = false
            store.stop()
        }
    }

    /** The top bar's entries open their screens: DVR the recordings, App Store the add-on store, Settings the account screen, Watch Party the lobby. */
    @Test fun topBarEntriesOpenTheirScreens() {
        val a = home()
        fun opens(id: Int) = a.findViewById<View>(id).performClick().let { shadowOf(a).nextStartedActivity?.component?.className }
        assertEquals(com.obrivio.tv.ui.DVR.DvrRecordingsActivity::class.java.name, opens(R.id.tvboxNavDvr))
        assertEquals(SparkMenuActivity::class.java.name, opens(R.id.tvboxNavAppStore))
        assertEquals(AccountInfoActivity::class.java.name, opens(R.id.tvboxNavSettings))
        assertEquals(com.obrivio.tv.catchup.CatchupSavedActivity::class.java.name, opens(R.id.miniMenuBtnSaved))
        host.step("--click", "tvboxNavWatchParty")
        assertTrue(a.isWatchPartyLobbyPanelOpen())
        // Notifications: the classic home's inbox.
        host.step("--click", "tvboxNavNotif")
        assertEquals("Notifications", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    /** Swap PiP puts the preview on the other side (Settings' Preview Position); Settings' preview size applies. */
    @Test fun swapPipMovesThePreviewAndSettingsSizeIt() {
        prefs.tvboxPipSize = "large"
        val a = home()
        val pip = a.findViewById<View>(R.id.tvboxGuidePipWrap)
        val info = a.findViewById<View>(R.id.tvboxGuideLiveInfoPanel)
        assertEquals(216, pip.height)
        assertTrue(pip.left > info.left)
        host.step("--click", "tvboxNavSwapPip")
        assertFalse(prefs.tvboxPipOnRight)
        assertTrue(pip.left < info.left)
    }

    /** The On Demand sidebar: Sports opens the sports hub, Trailer mode its channel, Local the lineup's stations for the ZIP. */
    @Test fun onDemandSidebarOpensSportsTrailerModeAndTheLocalChannels() {
        val a = home()
        fun opens(id: Int) = a.findViewById<View>(id).performClick().let { shadowOf(a).nextStartedActivity?.component?.className }
        assertEquals(com.obrivio.tv.ui.manualepg.SportsActivity::class.java.name, opens(R.id.tvboxSidebarSports))
        assertEquals(com.obrivio.tv.ui.TrailerModeActivity::class.java.name, opens(R.id.tvboxSidebarTrailerMode))
        com.obrivio.tv.data.LocalStationsManager.setZip(app, "10001")
        host.step("--click", "tvboxSidebarLocal")
        val list = guide(a).view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tvboxGuideChannels).adapter as TvBoxGuideFragment.ChannelAdapter
        var t = 0
        while (list.items.size > 1 && t++ < 50) host.settle(100)
        assertEquals(listOf("US| NBC 4 New York WNBC"), list.items.map { it.name })
    }

    @Test fun plainStartAsksWhoIsWatchingFirst() {
        host.start(TvBoxHomeActivity::class.java.name, Intent())
        assertTrue(host.current is com.obrivio.tv.ui.WhoWatchingActivity)
    }

    @Test fun a13_recoveryOverlayShowsInSafeMode() {
        repeat(3) { RecoveryGuard.noteBootAttempt(app) }
        // Created only: the controller's visible() step lets the looper's clock run far ahead in this Robolectric.
        val a = org.robolectric.Robolectric.buildActivity(TvBoxHomeActivity::class.java,
            Intent().putExtra("hudson.extra.SKIP_WHO_WATCHING", true)).create().get()
        assertNotNull(a.findViewById<View>(R.id.hudsonRecoveryOverlay))
        host.settle(4_500)
        assertNull(a.findViewById<View>(R.id.hudsonRecoveryOverlay))
    }

    @Test fun c16_bedtimeAutoOffFadesOutAndStopsPlayback() {
        val a = home(Intent().putExtra("tune_stream_id", "101").putExtra("bedtime_daily_auto_off", true))
        assertNotNull(LivePlaybackManager.propCurrentUrl())
        host.settle(10_000)
        assertTrue(a.fullPlayer.alpha < 1f)
        // The fade runs on the wall clock (SleepTimerTick): wait out the rest of its 30 s.
        val end = System.currentTimeMillis() + 40_000
        while (LivePlaybackManager.propCurrentUrl() != null && System.currentTimeMillis() < end) host.settle(1_000)
        assertNull(LivePlaybackManager.propCurrentUrl())
        assertEquals(1f, a.fullPlayer.alpha)
    }

    @Test fun c16_sleepTimerPickerSetsHowLongTheTimerRuns() {
        val a = home(Intent().putExtra("tune_stream_id", "101"))
        host.step("--click", "qmBtnSleepTimer")
        val picker = a.findViewById<View>(R.id.sleepTimerPickerOverlay)
        assertEquals(View.VISIBLE, picker.visibility)
        host.step("--key", "BACK")
        assertEquals(View.GONE, picker.visibility)
        host.step("--click", "qmBtnSleepTimer")
        host.step("--click", "sleepOpt0")
        assertEquals(View.GONE, picker.visibility)
        // 15 minutes: untouched for 14, then the fade that ends it has begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertEquals(1f, a.fullPlayer.alpha)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        host.settle(500)
        assertTrue(a.fullPlayer.alpha < 1f)
    }

    /** The home on stubs/data's panel (it has films and series), its On Demand open: the home and the shelves. */
    private fun onDemand(): Pair<TvBoxHomeActivity, androidx.recyclerview.widget.RecyclerView> {
        panel.stop()
        panel = PanelServer("127.0.0.1", 0, File("stubs/data")).apply { start(5_000, false) }
        prefs.baseUrl = "http://127.0.0.1:${panel.listeningPort}"
        val a = home()
        host.step("--click", "tvboxNavOnDemand")
        return a to guide(a).view!!.findViewById(R.id.tvboxVodShelf)
    }

    @Test fun onDemandShelvesOpenTheLibraryOfTheirKind() {
        val shelves = onDemand().second
        var t = 0
        while (shelves.findViewHolderForAdapterPosition(0) == null && t++ < 100) host.settle(100)
        (shelves.findViewHolderForAdapterPosition(0)!!.itemView as android.view.ViewGroup).getChildAt(0).performClick()
        host.settle(300)
        assertEquals("movies", (host.current as com.obrivio.tv.ui.VodLibraryActivity).intent.getStringExtra("vod_mode"))
    }

    /** OK held on an On Demand title opens its options: Watch later puts it on the profile's list, which the sidebar's Watch later shows. */
    @Test fun onDemandTitleOptionsPutItOnTheWatchLaterList() {
        val (a, shelves) = onDemand()
        var t = 0
        // The first title takes the focus once its shelf is bound for good (a later load binds the rows again).
        while ((shelves.adapter!!.itemCount < 2 || a.currentFocus?.parent?.parent != shelves) && t++ < 100) {
            (shelves.findViewHolderForAdapterPosition(0)?.itemView as? android.view.ViewGroup)?.getChildAt(1)?.requestFocus()
            host.settle(100)
        }
        host.step("--hold", "ENTER")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.vodContextMenuOverlay).visibility)
        host.step("--key", "DPAD_DOWN")
        host.step("--key", "ENTER")
        assertEquals(listOf("1001"), prefs.movieWatchLaterIds)
        host.step("--click", "tvboxSidebarWatchLater")
        host.settle(500)
        assertEquals(listOf("The Long Road"), (shelves.adapter as TvBoxGuideFragment.VodShelfAdapter).rows.flatMap { r -> r.items.map { it.name } })
    }

    /** Recording and reminders from the guide: OK held on a channel's row opens its options; Record records it now, Set reminder arms its next programme. */
    @Test fun channelOptionsRecordTheChannelNowAndRemindOfItsNextProgramme() {
        val a = home()
        val rows = guide(a).view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tvboxGuideChannels)
        val ch = (rows.adapter as TvBoxGuideFragment.ChannelAdapter).items[0]
        var t = 0
        while (com.obrivio.tv.guide.TvGuideEpgManager.get(ch).isEmpty() && t++ < 50) host.settle(100)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.requestFocus()
        host.step("--hold", "ENTER")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.liveChCtxOverlay).visibility)
        host.step("--key", "ENTER")
        val record = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == com.obrivio.tv.ui.DVR.DvrRecordingService::class.java.name }
        assertEquals("com.obrivio.tv.dvr.action.START", record.action)
        assertEquals(a.streamUrl(ch), record.getStringExtra("extra_stream_url"))
        host.step("--hold", "ENTER")
        host.step("--key", "DPAD_DOWN")
        host.step("--key", "ENTER")
        val reminder = com.obrivio.tv.ui.ReminderManager.all(app).single()
        assertEquals(ch.streamId, reminder.streamId)
        assertTrue(reminder.startMs > System.currentTimeMillis())
        assertEquals(View.GONE, a.findViewById<View>(R.id.liveChCtxOverlay).visibility)
    }

    /** Channel options' Favourite and Hide: Live TV's favourites gain the channel, its lists lose the hidden one. */
    @Test fun channelOptionsFavouriteAndHideChangeLiveTvsLists() {
        val a = home()
        val rows = guide(a).view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tvboxGuideChannels)
        val shown = rows.adapter as TvBoxGuideFragment.ChannelAdapter
        val ch = shown.items[0]
        rows.findViewHolderForAdapterPosition(0)!!.itemView.requestFocus()
        host.step("--hold", "ENTER")
        host.step("--key", "DPAD_UP")
        host.step("--key", "ENTER")
        assertEquals(listOf(ch.id), prefs.channelFavoriteIds)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.requestFocus()
        host.step("--hold", "ENTER")
        repeat(3) { host.step("--key", "DPAD_DOWN") }
        host.step("--key", "ENTER")
        val cached = com.obrivio.tv.data.GuideCacheStore(app).get()!!
        assertFalse(com.obrivio.tv.ui.liveFiltered(app, cached.categories, cached.channels).second.any { it.id == ch.id })
        assertFalse(shown.items.any { it.id == ch.id })
    }

    /** A channel tuned in the guide after one above it was hidden is the one the home holds as tuned. */
    @Test fun aChannelTunedAfterHidingOneAboveItIsTheOneTuned() {
        val a = home()
        val rows = guide(a).view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tvboxGuideChannels)
        val shown = rows.adapter as TvBoxGuideFragment.ChannelAdapter
        rows.findViewHolderForAdapterPosition(0)!!.itemView.requestFocus()
        host.step("--hold", "ENTER")
        repeat(3) { host.step("--key", "DPAD_DOWN") }
        host.step("--key", "ENTER")
        host.settle(200)
        val ch = shown.items[0]
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        host.settle(300)
        assertEquals(ch.id, a.allChannels[a.currentIdx].id)
    }

    /** OK held on a programme the search found opens its options; Favourite bookmarks it, Saved lists it and plays it as catch-up. */
    @Test fun c11_aProgrammesFavouriteShowsUnderSavedAndPlaysFromThere() {
        val a = home()
        val g = guide(a)
        val ch = a.allChannels.first { it.streamId == "102" }
        var t = 0
        while (com.obrivio.tv.guide.TvGuideEpgManager.get(ch).isEmpty() && t++ < 50) host.settle(100)
        g.runSearch("News Two Today")
        host.settle(300)
        g.view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tvboxEpgResultsList).findViewHolderForAdapterPosition(0)!!.itemView.requestFocus()
        host.step("--hold", "ENTER")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.epgCtxOverlay).visibility)
        host.step("--key", "DPAD_DOWN")
        host.step("--key", "ENTER")
        assertEquals("News Two Today", com.obrivio.tv.catchup.CatchupBookmarkStore.all(app).single().programTitle)
        host.step("--click", "miniMenuBtnSaved")
        assertTrue(host.current is com.obrivio.tv.catchup.CatchupSavedActivity)
        repeat(2) { host.step("--key", "ENTER") }
        assertTrue(LivePlaybackManager.propCurrentUrl().orEmpty().contains("/timeshift/demo/demo/"))
    }

    @Test fun d3_epgSearchResultsPutChannelHitsFirstThenWhatAirsNowThenByTime() {
        val news = com.obrivio.tv.data.XtreamChannel(id = "101", name = "US| Golf Live")
        val other = com.obrivio.tv.data.XtreamChannel(id = "102", name = "US| Sports 1")
        fun r(ch: com.obrivio.tv.data.XtreamChannel, t: String, time: String, now: Boolean, chMatch: Boolean) =
            TvBoxGuideFragment.EpgResult(ch, t, time, now, chMatch)
        val sorted = listOf(
            r(other, "Golf Masters", "21:00", false, false),
            r(other, "Golf Today", "20:00", true, false),
            r(other, "Golf Tonight", "19:30", false, false),
            r(news, "Evening Round", "20:00", true, true),
        ).sortedWith(TimeOrderComparator(NowFirstComparator(ChannelMatchFirstComparator())))
        assertEquals(listOf("Evening Round", "Golf Today", "Golf Tonight", "Golf Masters"), sorted.map { it.programTitle })
    }

    /** The top bar's weather entry opens the weather panel of the user's ZIP (stubs/data/weather.json); BACK closes it. */
    @Test fun weatherEntryOpensThePanelOfTheUsersPlace() {
        System.setProperty("hudson.weather.base_url", "https://weather.example")
        prefs.userZip = "02108"
        val v = guide(home()).view!!
        var t = 0
        while (!v.findViewById<View>(R.id.tvboxDatePanel).isFocusable && t++ < 50) host.settle(100)
        v.findViewById<View>(R.id.tvboxDatePanel).performClick()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.tvboxWeatherPanel).visibility)
        assertEquals("Boston, MA", v.findViewById<android.widget.TextView>(R.id.tvboxWeatherCity).text.toString())
        assertTrue(v.findViewById<android.widget.TextView>(R.id.tvboxWeatherLine).text.contains("Snow"))
        assertTrue(v.findViewById<android.widget.TextView>(R.id.tvboxWeatherAlertBadge).text.contains("Winter Storm Warning"))
        host.step("--key", "BACK")
        assertEquals(View.GONE, v.findViewById<View>(R.id.tvboxWeatherPanel).visibility)
    }
}
