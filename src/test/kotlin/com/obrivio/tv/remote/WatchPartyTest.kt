/*
 * Tests RemoteWatchPartyManager's host and join flows against a local RtdbServer that every test
 * in the class shares. The companion starts the server once and publishes its URL through
 * hudson.wp.db_url. The db getter builds a new FirebaseRtdbTransport on that URL each time it is
 * read, so tests can seed, read and patch rooms directly. Events are caught by collectors started
 * on Dispatchers.IO before the call that triggers them, with a short delay so the collector is
 * subscribed in time. Screen tests drive TvBoxHomeActivity through Host and settle it between
 * polls. @After leaves any session so the manager's role does not carry into the next test.
 */
package com.obrivio.tv.remote

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.stubs.RtdbServer
import com.obrivio.tv.R
import com.obrivio.tv.admin.PlaybackTracker
import com.obrivio.tv.host.Host
import com.obrivio.tv.ui.tvbox.TvBoxHomeActivity
import com.obrivio.tv.watchparty.RemoteWatchPartyManager
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.Event
import com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Remote watch parties through RemoteWatchPartyManager against the realtime-database stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.TV)
class WatchPartyTest {
    companion object {
        private lateinit var server: RtdbServer

        @JvmStatic @BeforeClass
        fun startDb() {
            // Port 0 picks a free port; the URL property built from it is what both the manager
            // and db read.
            server = RtdbServer("127.0.0.1", 0, null).apply { start(5_000, true) }
            System.setProperty("hudson.wp.db_url", "http://127.0.0.1:${server.listeningPort}")
        }

        @JvmStatic @AfterClass
        fun stopDb() {
            server.stop()
            System.clearProperty("hudson.wp.db_url")
        }
    }

    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use makes a fresh transport; the !! fails if the companion has not set
     * the property.
     */
    private val db get() = FirebaseRtdbTransport(System.getProperty("hudson.wp.db_url")!!)

    @After
    fun leave() = RemoteWatchPartyManager.leave(ctx)

    /**
     * Polls up to 50 times, 100 ms apart, for a room that already has streamUrl; return inside the
     * inline repeat leaves awaitRoom with that room.
     */
    private suspend fun awaitRoom(id: String): JSONObject {
        repeat(50) { db.get("rooms/$id")?.takeIf { it.has("streamUrl") }?.let { return it }; delay(100) }
        // Reached only if no complete room appeared in about five seconds.
        throw AssertionError("room $id not written")
    }

    @Test
    fun hostingALiveChannelOpensARoom() = runBlocking {
        RemoteWatchPartyManager.host(ctx, "live", streamUrl = "http://127.0.0.1:8901/live/demo/demo/7.ts", channelId = "7", title = "World News")
        // The room id comes from the manager, so the test needs no code of its own.
        val room = awaitRoom(RemoteWatchPartyManager.getRoomId(ctx))
        assertEquals("World News", room.getString("title"))
        assertEquals("7", room.getString("channelId"))
        assertEquals(RemoteWatchPartyManager.Role.HOST, RemoteWatchPartyManager.currentRole)
    }

    @Test
    fun joinerFollowsTheHostsChannelAndChats() = runBlocking {
        // Seeds room PARTY234 as if another TV were hosting channel 9.
        db.put("rooms/PARTY234", JSONObject().put("hostDeviceId", "other-tv").put("hostName", "Den").put("contentType", "live")
            .put("streamUrl", "http://127.0.0.1:8901/live/demo/demo/9.ts").put("channelId", "9").put("title", "Match TV")
            .put("isPublic", true).put("positionMs", 0).put("isPlaying", true).put("lastSyncAt", System.currentTimeMillis()))
        // The collector starts before join and waits 100 ms, so the SessionStarted event cannot be
        // emitted before anyone is listening.
        val started = async(Dispatchers.IO) { RemoteWatchPartyManager.events.filterIsInstance<Event.SessionStarted>().first() }
        delay(100)
        // Joins with the lower-case "party234"; the seeded room is PARTY234, so the code is
        // expected to match regardless of case.
        RemoteWatchPartyManager.join(ctx, "party234")
        val event = withTimeout(10_000) { started.await() }
        assertEquals(RemoteWatchPartyManager.Role.JOINER, RemoteWatchPartyManager.currentRole)
        assertEquals("Match TV", event.initialState!!.title)
        // the host tunes another channel
        val tuned = async(Dispatchers.IO) { RemoteWatchPartyManager.events.filterIsInstance<Event.TuneChannel>().first { it.channelId == "10" } }
        delay(500)
        // The patch names other-tv, the seeded host's device id, as updatedBy and adds categoryId
        // 2, which must come through on the event.
        db.patch("rooms/PARTY234", JSONObject().put("channelId", "10").put("categoryId", "2").put("updatedBy", "other-tv").put("lastSyncAt", System.currentTimeMillis()))
        assertEquals("2", withTimeout(10_000) { tuned.await() }.categoryId)
        // a chat line reaches the room
        RemoteWatchPartyManager.sendChatMessage("hello from the den")
        var texts = emptyList<String>()
        // Polls the room's messages up to 50 times; return@runBlocking ends the test as passed
        // once the line is found.
        repeat(50) {
            val msgs = db.get("rooms/PARTY234/messages")
            texts = msgs?.keys()?.asSequence()?.map { msgs.getJSONObject(it).optString("text") }?.toList().orEmpty()
            if ("hello from the den" in texts) return@runBlocking
            delay(100)
        }
        throw AssertionError("chat line not in the room: $texts")
    }

    /** A message that arrives while the TvBox home's chat is closed (joined by code) opens the chat, listed once. */
    @Test
    fun aMessageOpensTheHomesChatListedOnce() = runBlocking {
        db.put("rooms/PARTY567", JSONObject().put("hostDeviceId", "other-tv").put("hostName", "Den").put("contentType", "live")
            .put("streamUrl", "http://127.0.0.1:8901/live/demo/demo/9.ts").put("channelId", "9").put("isPublic", true)
            .put("lastSyncAt", System.currentTimeMillis()))
        val host = Host()
        // The home is started with hudson.extra.SKIP_WHO_WATCHING set to true.
        val home = host.start(TvBoxHomeActivity::class.java.name, Intent().putExtra("hudson.extra.SKIP_WHO_WATCHING", true)) as TvBoxHomeActivity
        RemoteWatchPartyManager.join(ctx, "party567")
        // Waits, settling the home between tries, until the join has written a participants node,
        // so the manager is in the room before the message arrives.
        repeat(50) { if (db.get("rooms/PARTY567/participants") == null) { delay(100); host.settle(100) } }
        // The message is patched in under its own key, as another TV would send it.
        db.patch("rooms/PARTY567/messages/msg_1_1234", JSONObject().put("senderId", "other-tv").put("senderName", "Den")
            .put("text", "hello").put("timestamp", System.currentTimeMillis()).put("type", "text"))
        // Up to 150 rounds for the chat overlay to open on its own; the adapter must then list the
        // message exactly once.
        repeat(150) { if (!home.isChatOverlayOpen) { delay(100); host.settle(100) } }
        assertEquals(1, home.findViewById<RecyclerView>(R.id.wpChatList).adapter?.itemCount)
    }

    /** Joining (by code) a room that holds stored messages opens the TvBox home's chat, each listed once. */
    @Test
    fun joiningARoomWithMessagesListsEachOnce() = runBlocking {
        val t = System.currentTimeMillis()
        // Builds a message from another TV with a given text and timestamp.
        val msg = { text: String, at: Long -> JSONObject().put("senderId", "other-tv").put("senderName", "Den").put("text", text).put("timestamp", at) }
        db.put("rooms/PARTY678", JSONObject().put("hostDeviceId", "other-tv").put("hostName", "Den").put("contentType", "live")
            .put("streamUrl", "http://127.0.0.1:8901/live/demo/demo/9.ts").put("channelId", "9").put("lastSyncAt", t)
            .put("messages", JSONObject().put("msg_1_1", msg("hi", t - 2000)).put("msg_1_2", msg("ready?", t - 1000))))
        val host = Host()
        val home = host.start(TvBoxHomeActivity::class.java.name, Intent().putExtra("hudson.extra.SKIP_WHO_WATCHING", true)) as TvBoxHomeActivity
        RemoteWatchPartyManager.join(ctx, "party678")
        repeat(150) { if (!home.isChatOverlayOpen) { delay(100); host.settle(100) } }
        // A further 500 ms of settling gives any duplicate insertion the chance to show before the
        // count of 2 is checked.
        host.settle(500)
        assertEquals(2, home.findViewById<RecyclerView>(R.id.wpChatList).adapter?.itemCount)
    }

    /**
     * A public live room on channel 9 with no streamUrl; the title includes the id.
     */
    private fun room(id: String) = JSONObject().put("hostDeviceId", "other-tv").put("hostName", "Den").put("contentType", "live")
        .put("channelId", "9").put("title", "Match TV $id").put("isPublic", true).put("lastSyncAt", System.currentTimeMillis())

    /**
     * Opens the home, then clicks the watch-party navigation entry to show the lobby.
     */
    private fun lobby(host: Host): TvBoxHomeActivity =
        (host.start(TvBoxHomeActivity::class.java.name, Intent().putExtra("hudson.extra.SKIP_WHO_WATCHING", true)) as TvBoxHomeActivity)
            .also { host.step("--click", "tvboxNavWatchParty") }

    /** Hosting from the TvBox lobby leaves the focus in the chat, even when the lobby's room list lands while it slides out. */
    @Test
    fun hostingFromTheLobbyFocusesTheChat() = runBlocking {
        db.put("rooms/PARTY789", room("789"))
        // Registers live playback as running, giving the lobby something to host; it is stopped
        // again before the focus check.
        PlaybackTracker.onLiveStarted("http://127.0.0.1:8901/live/demo/demo/7.ts", "World News")
        val host = Host()
        val home = lobby(host)
        // Waits, up to 50 rounds, until the lobby's room list shows the seeded room.
        repeat(50) { if (home.findViewById<RecyclerView>(R.id.wpLobbyRoomList).adapter?.itemCount == 0) { delay(100); host.settle(100) } }
        home.findViewById<View>(R.id.wpLobbyStart).performClick()
        // The clock stands still: the rooms fetched on hosting are listed before the 160 ms slide-out ends.
        repeat(40) { delay(50); shadowOf(Looper.getMainLooper()).idle() }
        // Settling for 1000 ms lets the slide-out and any later layout finish before focus is
        // read.
        host.settle(1000)
        PlaybackTracker.onStreamStopped()
        assertEquals(R.id.wpChatInput, home.window.decorView.findFocus()?.id)
    }

    /** A room that a refresh of the open lobby lists is reached by UP from Enter code and keeps the focus over the next refresh. */
    @Test
    fun aRoomRowKeepsTheFocusOverTheLobbysRefreshes() = runBlocking {
        // Empties the rooms, so the lobby opens with focus on Enter code.
        db.delete("rooms")
        val host = Host()
        val home = lobby(host)
        assertEquals(R.id.wpLobbyEnterCode, home.window.decorView.findFocus()?.id)
        // This room is added while the lobby is already open, so only a refresh can list it.
        db.put("rooms/PARTY890", room("890"))
        // The first round waits for a refresh and then presses UP, which must land on a row; the
        // second waits for a further refresh, and the row must still hold the focus.
        repeat(2) {
            repeat(120) { delay(10); host.settle(100) }
            if (it == 0) host.step("--key", "DPAD_UP")
            // The focused view's parent is the room list, meaning a room row has the focus.
            assertEquals(R.id.wpLobbyRoomList, (home.window.decorView.findFocus()?.parent as? View)?.id)
        }
    }

    @Test
    fun joiningACodeThatDoesNotExistLeavesNoSession() = runBlocking {
        RemoteWatchPartyManager.join(ctx, "NOSUCHRM")
        // Polls up to 50 times for the role to return to NONE, and passes as soon as it does.
        repeat(50) { if (RemoteWatchPartyManager.currentRole == RemoteWatchPartyManager.Role.NONE) return@runBlocking; delay(100) }
        assertEquals(RemoteWatchPartyManager.Role.NONE, RemoteWatchPartyManager.currentRole)
    }

    /** Joining a room that still holds a resync from long ago starts no countdown that seeks back. */
    @Test
    fun joiningARoomWithAnOldResyncStartsNoResync() = runBlocking {
        // The room holds a resync whose countdown ended 60 s ago, with a resume position of 1000
        // ms.
        db.put("rooms/PARTY456", room("456").put("streamUrl", "http://127.0.0.1:8901/live/demo/demo/9.ts").put("resyncId", "resync-456")
            .put("resyncResumeAtMs", 1_000).put("resyncCountdownEnd", System.currentTimeMillis() - 60_000).put("resyncIsPlaying", true))
        // Synchronized, since the collector adds from an IO thread while the test reads.
        val seen = Collections.synchronizedList(mutableListOf<Event>())
        val collector = launch(Dispatchers.IO) { RemoteWatchPartyManager.events.collect { seen.add(it) } }
        delay(100)
        RemoteWatchPartyManager.join(ctx, "party456")
        // Waits up to ten seconds for the join's TuneChannel, then 500 ms more so a late Resync
        // would still be caught.
        repeat(100) { if (seen.none { it is Event.TuneChannel }) delay(100) }
        delay(500)
        collector.cancel()
        assertEquals(true, seen.any { it is Event.TuneChannel })
        // The join must tune, but the old resync must produce no Resync event.
        assertEquals(emptyList<Event>(), seen.filterIsInstance<Event.Resync>())
    }
}
