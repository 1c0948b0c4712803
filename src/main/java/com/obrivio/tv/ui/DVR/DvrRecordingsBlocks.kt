package com.obrivio.tv.ui.DVR

import android.widget.Toast
import com.obrivio.tv.data.LiveChannelSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Applies the record/tune block to every member (channel snapshot loaded once, empty if it fails). */
internal fun DvrRecordingsActivity.applyMembersState(record: Boolean, members: List<DvrRecordingsActivity.TodayItem>, tune: Boolean) {
    // Loaded once for all members, and only when recording. A failed load falls back to an empty
    // list instead of aborting the loop.
    val recordSet = if (record) runCatching { LiveChannelSnapshot.ensureLoaded(applicationContext) }.getOrDefault(emptyList()) else emptyList()
    members.forEach { m ->
        applyRecordBlocking(m, record, recordSet)
        applyTuneBlocking(m, tune)
    }
}

/** Applies the title rename to [rec] on the caller's thread; true on success. */
internal fun DvrRecordingsActivity.titleApplied(rec: DvrRecording, newTitle: String): Boolean =
    applyTitleBlocking(rec, newTitle)

/** Creates a share code for [rec], or null if creating it fails. */
internal fun DvrRecordingsActivity.shareCode(rec: CloudUploader.CloudRec): String? =
    runCatching { DvrShareCodes.create(this, rec) }.getOrNull()

/** Current status of [rec]'s share code, or null if it cannot be read. */
private fun DvrRecordingsActivity.shareStatus(rec: CloudUploader.CloudRec): DvrShareCodes.CodeStatus? =
    runCatching { DvrShareCodes.statusFor(this, rec) }.getOrNull()

/** Deletes [sel] recordings off-main, reports the count and refreshes once at the end. */
internal suspend fun DvrRecordingsActivity.bulkDelete(sel: List<DvrRecording>) {
    // Counts only deletions that return true, so n can be less than sel.size.
    val n = withContext(Dispatchers.IO) { sel.count { deleteOne(it) } }
    // Plural unless exactly one, so 0 gives "recordings".
    Toast.makeText(this, "Deleted $n recording${if (n == 1) "" else "s"}", Toast.LENGTH_SHORT).show()
    // One refresh after all deletions, not one per item.
    refresh(true)
}
