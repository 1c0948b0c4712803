/*
 * Runs R2Helper against an in-process NanoHTTPD fake that keeps PUT bodies in a map keyed by
 * request path. The fake returns stored bodies on GET, 404 for unknown paths and 405 for other
 * methods. It ignores the signing headers, so the tests check only paths, bodies and whether a
 * request was sent at all.
 */
package com.obrivio.tv.admin

import fi.iki.elonen.NanoHTTPD
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The admin store: signed PUT/GET against an object store at the configured R2 endpoint. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class R2HelperTest {
    /**
     * Keys are request paths, which carry the bucket as their first segment, e.g.
     * "/bucket/devices/…".
     */
    private val objects = ConcurrentHashMap<String, String>()
    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response {
            val path = session.uri
            return when (session.method) {
                Method.PUT -> {
                    val len = session.headers["content-length"]?.toIntOrNull() ?: 0
                    // Reads in a loop until content-length bytes are in, since one read may return
                    // fewer.
                    val body = ByteArray(len).also { var n = 0; while (n < len) n += session.inputStream.read(it, n, len - n) }
                    objects[path] = String(body)
                    newFixedLengthResponse(Response.Status.OK, "application/json", "")
                }
                Method.GET -> objects[path]?.let { newFixedLengthResponse(Response.Status.OK, "application/json", it) }
                    ?: newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
                else -> newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "")
            }
        }
    }

    @Before
    fun setUp() {
        // false starts the server on a non-daemon thread.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
        System.setProperty("hudson.admin.r2_endpoint", "http://127.0.0.1:${server.listeningPort}")
        System.setProperty("hudson.admin.r2_bucket", "bucket")
        System.setProperty("hudson.admin.r2_access_key", "access")
        System.setProperty("hudson.admin.r2_secret_key", "secret")
        AdminConfig.enabled = true
    }

    @After
    fun tearDown() {
        server.stop()
        listOf("endpoint", "bucket", "access_key", "secret_key").forEach { System.clearProperty("hudson.admin.r2_$it") }
        // Restored because switchedOffAdminSendsNothing turns admin off.
        AdminConfig.enabled = true
    }

    @Test
    fun objectIsWrittenToTheBucketAndReadBack() {
        val key = AdminConfig.heartbeatKey("dev-1")
        assertTrue(R2Helper.putObject(key, """{"deviceId":"dev-1"}"""))
        // Shows that the bucket name goes into the path, not the host name.
        assertEquals("""{"deviceId":"dev-1"}""", objects["/bucket/$key"])
        assertEquals("""{"deviceId":"dev-1"}""", R2Helper.getObject(key))
        // The fake's 404 for an unknown key comes back from getObject as null.
        assertNull(R2Helper.getObject("devices/none.json"))
    }

    @Test
    fun presignedUrlOfAKeyWithASpaceFetchesTheObject() {
        val key = "recordings/Evening News.json"
        assertTrue(R2Helper.putObject(key, "{}"))
        // NanoHTTPD hands serve the decoded path, so the fetch finds the object only if the
        // presigned URL encodes the space and the server decodes it back to the stored key.
        assertEquals("{}", java.net.URL(R2Helper.presignedGetUrl(key)!!).readText())
    }

    @Test
    fun switchedOffAdminSendsNothing() {
        AdminConfig.enabled = false
        assertFalse(R2Helper.putObject("devices/dev-1/heartbeat.json", "{}"))
        // Nothing reached the server at all, not merely a failed write.
        assertTrue(objects.isEmpty())
    }
}
