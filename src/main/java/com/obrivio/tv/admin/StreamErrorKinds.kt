package com.obrivio.tv.admin

import com.obrivio.tv.data.TelemetryReporter
import java.util.concurrent.ConcurrentHashMap

/**
 * Sorts a failed live stream into one of the telemetry error kinds and counts each kind for
 * the heartbeat.
 */
object StreamErrorKinds {
    private val counts = ConcurrentHashMap<String, Int>()

    /**
     * [errorCodeName] is media3's PlaybackException.errorCodeName; [httpCode] the HTTP status,
     * when the failure carried one.
     */
    fun classify(errorCodeName: String?, httpCode: Int?): String {
        val name = errorCodeName.orEmpty()
        return when {
            httpCode == 404 || httpCode == 410 -> TelemetryReporter.Tag.STREAM_404
            httpCode != null && httpCode >= 500 -> TelemetryReporter.Tag.STREAM_PROVIDER_5XX
            httpCode != null && httpCode >= 400 -> TelemetryReporter.Tag.STREAM_PROVIDER_4XX
            name.contains("TIMEOUT") -> TelemetryReporter.Tag.STREAM_TIMEOUT
            name.contains("FILE_NOT_FOUND") -> TelemetryReporter.Tag.STREAM_404
            name.contains("DECOD") || name.contains("AUDIO_TRACK") ||
                name.contains("PARSING") || name.contains("FORMAT") -> TelemetryReporter.Tag.STREAM_CODEC
            else -> TelemetryReporter.Tag.STREAM_CONN_DROPPED
        }
    }

    fun record(kind: String) {
        if (kind.isBlank()) return
        counts.merge(kind, 1, Int::plus)
    }

    /** Failures per kind since the process started. */
    fun counts(): Map<String, Int> = HashMap(counts)
}
