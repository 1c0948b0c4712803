/*
 * Holds one process-wide recording snapshot whose fields change only through set, which also
 * stamps updatedAtMs.
 */
package com.obrivio.tv.data

/** Process-wide recording state. */
object RecordingStateBus {
    @Volatile
    var isRecording: Boolean = false
        private set
    @Volatile
    var channelTitle: String? = null
        private set
    @Volatile
    var filePath: String? = null
        private set
    @Volatile
    var updatedAtMs: Long = 0L
        private set

    /**
     * Omitted path and title default to null, so clear and any partial call wipe them.
     */
    fun set(isRecording: Boolean, filePath: String? = null, channelTitle: String? = null) {
        this.isRecording = isRecording
        this.filePath = filePath
        this.channelTitle = channelTitle
        updatedAtMs = System.currentTimeMillis()
    }

    fun clear() {
        set(false)
    }
}
