/*
 * Exercises FirebaseRtdbTransport over HTTP against local servers: an RtdbServer for writes,
 * reads, etag-conditional reads and the event stream, and a NanoHTTPD server that answers every
 * request with 401 for the denial cases. Each transport is built from its server's port, so the
 * server must be running before the transport's URL is formed.
 */
package com.obrivio.tv.watchparty.transport

import com.obrivio.stubs.RtdbServer
import com.obrivio.tv.watchparty.FirebaseAnonymousAuth
import com.obrivio.tv.watchparty.transport.FirebaseRtdbTransport.Snapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's realtime-database transport against the database stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class FirebaseRtdbTransportTest {
    /**
     * Port 0 lets the system pick a free port. The transport field below reads that port through
     * listeningPort, so this field must be declared and started first.
     */
    private val server = RtdbServer("127.0.0.1", 0, null).apply { start(5_000, true) }
    private val transport = FirebaseRtdbTransport("http://127.0.0.1:${server.listeningPort}")

    /**
     * JUnit makes a new instance for each test, so every test gets its own server and stops it
     * here.
     */
    @After
    fun stop() = server.stop()

    @Test
    fun writesReadsPatchesAndDeletes() = runBlocking {
        assertTrue(transport.put("rooms/r1", JSONObject().put("title", "Movie night").put("isPlaying", false)))
        // The patch touches only isPlaying, so the title written by put must survive, as the reads
        // below check.
        assertTrue(transport.patch("rooms/r1", JSONObject().put("isPlaying", true)))
        val room = transport.get("rooms/r1")!!
        assertEquals("Movie night", room.getString("title"))
        assertTrue(room.getBoolean("isPlaying"))
        assertTrue(transport.delete("rooms/r1"))
        assertNull(transport.get("rooms/r1"))
    }

    @Test
    fun conditionalGetIsNotModifiedUntilTheDataChanges() = runBlocking {
        transport.put("inbox/c1", JSONObject().put("n", 1))
        val first = transport.getConditional("inbox/c1", null) as Snapshot.Value
        assertEquals(1, first.json!!.getInt("n"))
        // The same etag against unchanged data gives the shared NotModified object, hence
        // assertSame.
        assertSame(Snapshot.NotModified, transport.getConditional("inbox/c1", first.etag))
        transport.put("inbox/c1", JSONObject().put("n", 2))
        // After put writes "n" as 2, the old etag no longer matches, so a fresh Value comes back.
        val second = transport.getConditional("inbox/c1", first.etag) as Snapshot.Value
        assertEquals(2, second.json!!.getInt("n"))
    }

    @Test
    fun streamGivesTheSnapshotThenEachChange() = runBlocking {
        transport.put("rooms/r2", JSONObject().put("title", "Match"))
        val events = Channel<FirebaseRtdbTransport.SseEvent>(Channel.UNLIMITED)
        // streamBlocking blocks, so it runs on Dispatchers.IO in its own scope while runBlocking's
        // thread keeps writing. The unlimited channel means trySend is never refused for lack of
        // room.
        val listener = CoroutineScope(Dispatchers.IO).launch { transport.streamBlocking("rooms/r2") { events.trySend(it) } }
        // The first event is the whole node at path "/". withTimeout turns a missing event into a
        // failure instead of a hang.
        val snapshot = withTimeout(5_000) { events.receive() }
        assertEquals("put" to "/", snapshot.type to snapshot.path)
        assertEquals("Match", snapshot.data!!.getString("title"))
        // A write to a child arrives as a put whose path is relative to the streamed node.
        transport.put("rooms/r2/participants/d1", JSONObject().put("name", "Living room"))
        val joined = withTimeout(5_000) { events.receive() }
        assertEquals("put" to "/participants/d1", joined.type to joined.path)
        assertEquals("Living room", joined.data!!.getString("name"))
        transport.patch("rooms/r2", JSONObject().put("positionMs", 1500))
        val synced = withTimeout(5_000) { events.receive() }
        assertEquals("patch" to "/", synced.type to synced.path)
        assertEquals(1500, synced.data!!.getInt("positionMs"))
        // cancelling the listener closes its connection
        withTimeout(5_000) { listener.cancelAndJoin() }
    }

    /** A database that denies every request, noting each request's query (its auth parameter). */
    private fun denyingDatabase(queries: MutableList<String>) = object : NanoHTTPD("127.0.0.1", 0) {
        // Every request is refused with 401 and a JSON error body, and its raw query string is
        // recorded.
        override fun serve(session: IHTTPSession): Response = newFixedLengthResponse(Response.Status.UNAUTHORIZED,
            "application/json", "{\"error\":\"Permission denied\"}").also { queries += session.queryParameterString }
    }.apply { start(5_000, true) }

    @Test
    fun aRoomsRequestTheRulesDenyIsNotRepeatedWithTheLegacySecret() = runBlocking {
        // The server records queries on its own threads, so the list must accept concurrent adds.
        val auths = java.util.concurrent.CopyOnWriteArrayList<String>()
        val denying = denyingDatabase(auths)
        System.setProperty("hudson.wp.firebase_web_api_key", "web-key")
        System.setProperty("hudson.wp.db_legacy_secret", "legacy-secret")
        // Reflection presets the anonymous token with an expiry of Long.MAX_VALUE, so the expected
        // query, "auth=anon-token", is known ahead.
        FirebaseAnonymousAuth::class.java.getDeclaredField("idToken").apply { isAccessible = true }.set(null, "anon-token")
        FirebaseAnonymousAuth::class.java.getDeclaredField("expiresAtMs").apply { isAccessible = true }.set(null, Long.MAX_VALUE)
        try {
            assertNull(FirebaseRtdbTransport("http://127.0.0.1:${denying.listeningPort}").get("rooms/r3"))
            // Exactly one query was recorded, carrying the anonymous token. So the denied read was
            // not sent again, even though a legacy secret was set.
            assertEquals(listOf("auth=anon-token"), auths)
        } finally {
            denying.stop()
            System.clearProperty("hudson.wp.firebase_web_api_key")
            System.clearProperty("hudson.wp.db_legacy_secret")
        }
    }

    @Test
    fun aDeniedInboxPollOrCodeLookupReadsAsNoData() = runBlocking {
        val denying = denyingDatabase(java.util.concurrent.CopyOnWriteArrayList())
        val denied = FirebaseRtdbTransport("http://127.0.0.1:${denying.listeningPort}")
        try {
            // A denied inbox poll reads as NotModified, and a denied codes lookup reads as null.
            assertSame(Snapshot.NotModified, denied.getConditional("inbox/c2", null))
            assertNull(denied.get("codes/ABC123"))
        } finally {
            denying.stop()
        }
    }
}
