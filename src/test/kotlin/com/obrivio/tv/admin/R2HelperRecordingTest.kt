/*
 * Starts a file-backed object store on a free local port for each test and points R2Helper at it
 * through system properties. The test then uploads a recording in two parts, lists it, deletes it
 * and checks the bytes on disk.
 */
package com.obrivio.tv.admin

import com.obrivio.stubs.ObjectStoreServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cloud recordings through the admin store: R2Helper's multipart upload, listing and delete against the object store stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class R2HelperRecordingTest {
    /**
     * The store writes objects under this folder, which is deleted after every test.
     */
    @get:Rule val dir = TemporaryFolder()
    private lateinit var store: ObjectStoreServer

    @Before
    fun setUp() {
        // Port 0 picks a free port, read back through listeningPort once the server has started.
        store = ObjectStoreServer("127.0.0.1", 0, dir.root).apply { start(5_000, true) }
        System.setProperty("hudson.admin.r2_endpoint", "http://127.0.0.1:${store.listeningPort}")
        System.setProperty("hudson.admin.r2_bucket", "bucket")
        System.setProperty("hudson.admin.r2_access_key", "access")
        System.setProperty("hudson.admin.r2_secret_key", "secret")
        // R2Helper sends nothing while admin is switched off, as R2HelperTest checks.
        AdminConfig.enabled = true
    }

    @After
    fun tearDown() {
        store.stop()
        // Clearing the properties keeps this store's address out of later tests.
        listOf("endpoint", "bucket", "access_key", "secret_key").forEach { System.clearProperty("hudson.admin.r2_$it") }
    }

    @Test
    fun recordingUploadedInPartsLandsWholeIsListedAndDeleted() {
        val key = "dvr/hh1/rec1.ts"
        val first = ByteArray(1000) { 1 }
        val second = ByteArray(500) { 2 }
        val uploadId = R2Helper.createMultipart(key, "video/mp2t")!!
        // Parts go up in reverse order and are completed out of order, so the store must assemble
        // them by part number: 1000 bytes of 1 followed by 500 of 2, 1500 in total.
        val etag2 = R2Helper.uploadPart(key, uploadId, 2, second)!!
        val etag1 = R2Helper.uploadPart(key, uploadId, 1, first)!!
        assertTrue(R2Helper.completeMultipart(key, uploadId, listOf(2 to etag2, 1 to etag1)))
        assertArrayEquals(first + second, File(dir.root, "bucket/$key").readBytes())
        assertEquals(listOf(key to 1500L), R2Helper.listObjects("dvr/hh1/")!!.map { it.key to it.sizeBytes })
        assertTrue(R2Helper.deleteObject(key))
        // After the delete the listing is an empty list, not null.
        assertEquals(emptyList<R2Helper.R2Object>(), R2Helper.listObjects("dvr/hh1/"))
    }
}
