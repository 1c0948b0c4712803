/*
 * Checks how VodProgressStore merges synced progress rows. Per profile and content key, only a
 * newer lastUpdated replaces a row. Merged rows are mirrored into flat keys in the
 * "hudson_vod_progress" preferences. A separate test covers the completion rule that
 * computeCompleted applies.
 */
package com.obrivio.tv.data

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VodProgressStoreTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Every row belongs to profile p_1 and lasts 6_000_000 ms (100 minutes).
     */
    private fun row(key: String, pos: Long, at: Long) = VodProgressStore.PlaybackProgress(
        profileId = "p_1", contentKey = key, contentType = "movie", movieId = key,
        positionMs = pos, durationMs = 6_000_000L, lastUpdatedEpochMs = at,
    )

    @Test
    fun mergeKeepsTheNewerCheckpointPerProfileAndKey() {
        val store = VodProgressStore(ctx)
        store.upsertProgress(row("m1", 1_000_000L, 2_000L))

        // Older and equal checkpoints change nothing.
        assertFalse(store.mergeIncoming(store.toSyncJson(listOf(row("m1", 5_000L, 1_000L), row("m1", 7_000L, 2_000L)))))
        assertEquals(1_000_000L, store.listRecent("p_1", 10).single().positionMs)

        // A newer one replaces it, a new key is added, and both arrive in the flat keys the
        // watch-tracking store reads.
        val incoming = JSONArray()
            .put(row("m1", 3_000_000L, 3_000L).toJson())
            .put(row("m2", 5_900_000L, 4_000L).toJson().apply { remove("completed") })
        // m2's completed flag was removed, so it is derived on merge. 5_900_000 of 6_000_000 is 98
        // %, which counts as completed, while m1 at 50 % does not.
        assertTrue(store.mergeIncoming(incoming))
        val rows = store.listUpdatedSince(0L, "p_1", 10)
        // Rows come newest first: m2 at 4_000 before m1 at 3_000.
        assertEquals(listOf("m2", "m1"), rows.map { it.contentKey })
        assertTrue(rows.first().completed)
        assertFalse(rows.last().completed)
        val flat = ctx.getSharedPreferences("hudson_vod_progress", Context.MODE_PRIVATE)
        assertEquals(3_000_000L, flat.getLong("vod_m1_pos", -1L))
        assertEquals(3_000L, flat.getLong("vod_m1_updated", -1L))
        // The cut-off is strict, so the row stamped exactly 4_000 is left out.
        assertEquals(emptyList<String>(), store.listUpdatedSince(4_000L, "p_1", 10).map { it.contentKey })
        assertEquals(emptyList<String>(), store.listRecent("p_2", 10).map { it.contentKey })
    }

    @Test
    fun completionRule() {
        // 95 % watched, or at most two minutes left, or marked so.
        assertTrue(VodProgressStore.computeCompleted(5_700_000L, 6_000_000L, false))
        // 94.5 % watched, but 110 s left, within two minutes.
        assertTrue(VodProgressStore.computeCompleted(1_890_000L, 2_000_000L, false))
        // 50 % watched, with 50 minutes left.
        assertFalse(VodProgressStore.computeCompleted(3_000_000L, 6_000_000L, false))
        // Only 60 s remain, yet nothing has been watched, so the two-minute rule does not mark
        // this completed.
        assertFalse(VodProgressStore.computeCompleted(0L, 60_000L, false))
        // A zero duration is still completed when marked so.
        assertTrue(VodProgressStore.computeCompleted(0L, 0L, true))
    }
}
