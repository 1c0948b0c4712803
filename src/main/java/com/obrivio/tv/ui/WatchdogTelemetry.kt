package com.obrivio.tv.ui

import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Rolling buffer of recent watchdog activity.
 *
 * In-memory ring of the last [MAX_EVENTS] events; lost on process death.
 *
 * Thread-safe via [ConcurrentLinkedDeque]; record from any thread.
 */
object WatchdogTelemetry {

    enum class Kind { STALL_DETECTED, ESCALATION, RETUNE, RECOVERED, ERROR }

    data class Event(
        val timestampMs: Long,
        val kind: Kind,
        val streamType: String,
        val detail: String,
        val context: String
    )

    private const val MAX_EVENTS = 100
    private val events = ConcurrentLinkedDeque<Event>()

    fun record(kind: Kind, streamType: String = "", detail: String = "", context: String = "") {
        events.addLast(Event(System.currentTimeMillis(), kind, streamType, detail,  context))
        while (events.size > MAX_EVENTS) events.pollFirst()
    }

    fun snapshotNewestFirst(): List<Event> = events.toList().reversed()

    fun clear() = events.clear()

    /** Format for the diagnostic viewer. */
    fun formatLine(e: Event, dateFmt: java.text.SimpleDateFormat): String {
        val ts = dateFmt.format(java.util.Date(e.timestampMs))
        val type = if (e.streamType.isBlank()) "" else " [${e.streamType}]"
        val ctx = if (e.context.isBlank()) "" else "  ${e.context}"
        val detail = if (e.detail.isBlank()) "" else e.detail
        return "$ts$type  ${e.kind}$detail$ctx"
    }

    /** Default timestamp formatter for [formatLine]. */
    fun defaultDateFormat(): java.text.SimpleDateFormat =
        java.text.SimpleDateFormat("", java.util.Locale.US)
}
