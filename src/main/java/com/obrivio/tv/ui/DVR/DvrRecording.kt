package com.obrivio.tv.ui.DVR

import java.io.File

/**
 * A single recording item surfaced in the DVR section. `isRecordingNow`
 * flags an in-flight capture.
 */
data class DvrRecording(
    val file: File?,
    val title: String,
    val sizeLabel: String,
    val dateLabel: String,
    val channelName: String = "",
    val isRecordingNow: Boolean = false,
    val watchedFraction: Float = 0f,
    val resumePositionMs: Long = 0L,
    val smbUrl: String? = null,
    val cloudRec: CloudUploader.CloudRec? = null,
    // Metadata for the detail pane.
    val episode: String = "",
    val description: String = "",
    val category: String = "",
    val logoUrl: String? = null,
    val isFolder: Boolean = false,
    val groupCount: Int = 0,
    // Opaque group identity.
    val groupKey: String = "",
    /** For folder cards: the title to use for artwork lookup. */
    val artHintTitle: String = "",
    val isNew: Boolean = false,
    /** Display duration, e.g. "45 min". */
    val durationLabel: String = "",
    /** Short location summary for the header chip. */
    val locSummary: String = "",
    /** Header sentinel row rather than a playable recording. */
    val isHeader: Boolean = false,
) {
    /**
     * Any non-null smbUrl counts as remote, even an empty one. An item with no cloudRec, smbUrl or
     * file gets an empty storageKey, so all such items share one key.
     */
    val isRemote: Boolean get() = smbUrl != null
    /**
     * In storageKey, cloud wins over SMB, so an item with both is keyed by cloudRec.key.
     */
    val isCloud: Boolean get() = cloudRec != null
    /** Stable key for local persistence: cloud key > SMB url > file path. */
    val storageKey: String get() =
        cloudRec?.key ?: smbUrl ?: file?.absolutePath.orEmpty()
}
