/*
 * Keeps a bounded in-memory ring of sanitized diagnostic events and, when a persistence window is
 * set, mirrors each one to JSON-lines files under the app's files directory. Every public method
 * takes one lock, so the deque, the config and the file work are serialized. log() reloads
 * preferences at most every 5 seconds, filters by verbosity, hashes URLs and redacts
 * credential-like pairs, evicts the oldest entries, then appends to disk. Until initialize runs,
 * logging uses the built-in defaults and stays memory-only, because no context exists.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import com.obrivio.tv.data.AppPreferences
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

object InternalLogBuffer {
    /**
     * One stored entry. message and errorMessage are already sanitized, and urlHash repeats the
     * first hash tag found in message.
     */
    private data class Event(
        val tsMs: Long,
        val kind: String,
        val message: String,
        val errorClass: String? = null,
        val errorMessage: String? = null,
        val urlHash: String? = null
    )

    /**
     * Normalized snapshot of preferences. After a refresh, persistentWindow holds only "off",
     * "24h" or "7d", and verbosity holds only "normal" or "verbose".
     */
    private data class Config(
        val enabled: Boolean,
        val persistentWindow: String,
        val verbosity: String,
        val maxEntries: Int
    )

    private const val DEFAULT_MAX_ENTRIES = 1000
    private const val MIN_MAX_ENTRIES = 500
    private const val MAX_MAX_ENTRIES = 2000
    /**
     * Disk budget shared by all .jsonl files, current and rotated.
     */
    private const val PERSIST_MAX_BYTES = 24L * 1024L * 1024L
    /**
     * Size at which events_current.jsonl is rotated out.
     */
    private const val PERSIST_ROTATE_BYTES = 4L * 1024L * 1024L
    private val lock = Object()
    private val entries = ArrayDeque<Event>(DEFAULT_MAX_ENTRIES)
    /**
     * SimpleDateFormat is not thread-safe. It is used only from toLine, which runs under the lock,
     * and it formats in the device time zone.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private var appContext: Context? = null
    private var config = Config(
        enabled = true,
        persistentWindow = "off",
        verbosity = "normal",
        maxEntries = DEFAULT_MAX_ENTRIES
    )
    private var lastConfigRefreshAtMs = 0L
    private val URL_REGEX = Regex("https?://[^\\s]+", RegexOption.IGNORE_CASE)
    /**
     * The first alternative matches a scheme word plus its value, so both parts of "Authorization:
     * Bearer abc" are redacted.
     */
    private val TOKEN_REGEX = Regex("(?i)(authorization\\s*[:=]\\s*[a-z][a-z0-9_-]*\\s+[^,\\s]+|(token|password|pass|username|user|api[_-]?key|authorization)\\s*[:=]\\s*[^,\\s]+)")
    /**
     * The shared MessageDigest is not thread-safe. It is reached only through sanitizeMessage
     * under the lock.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256")
    private val HEX_CHARS = "0123456789abcdef".toCharArray()

    /**
     * Keeps the application context rather than the caller's, and forces a preference load so the
     * first log sees real settings.
     */
    fun initialize(context: Context) {
        synchronized(lock) {
            appContext = context.applicationContext
            refreshConfigLocked(force = true)
        }
    }

    fun log(kind: String, message: String, error: Throwable? = null) {
        // The timestamp is taken before the lock, so contending threads may store entries slightly
        // out of time order.
        val now = System.currentTimeMillis()
        synchronized(lock) {
            refreshConfigLocked(force = false)
            if (!config.enabled) return
            if (!shouldLogLocked(config, kind)) return
            val msg = sanitizeMessage(message)
            val cleanKind = kind.trim().ifBlank { "INFO" }
            val errClass = error?.javaClass?.simpleName
            // A blank or missing error message is stored as null rather than "".
            val errMsg = sanitizeMessage(error?.message.orEmpty()).takeIf { it.isNotBlank() }
            // Reads the tag back from the sanitized text, so this is the hash of the first URL in
            // the message.
            val urlHash = extractUrlHash(msg)
            val entry = Event(
                tsMs = now,
                kind = cleanKind,
                message = msg,
                errorClass = errClass,
                errorMessage = errMsg,
                urlHash = urlHash
            )
            // Evicts oldest entries so the ring never exceeds the cap after the append. For
            // example, a cap of 500 with 500 stored entries removes one entry, then adds one.
            while (entries.size >= config.maxEntries) {
                entries.removeFirst()
            }
            entries.addLast(entry)
            persistIfEnabledLocked(entry)
        }
    }

    /**
     * Returns the newest limit entries, oldest first. A limit of 0 or less is treated as 1.
     */
    fun asText(limit: Int = Int.MAX_VALUE): String {
        synchronized(lock) {
            if (entries.isEmpty()) return "(no logs)"
            val take = limit.coerceAtLeast(1)
            val skip = (entries.size - take).coerceAtLeast(0)
            return entries.drop(skip).joinToString("\n") { toLine(it) }
        }
    }

    fun asJsonArray(limit: Int = 500): JSONArray {
        synchronized(lock) {
            val out = JSONArray()
            // Clamps the limit to 1..2000, so 5000 becomes 2000. An empty ring yields an empty
            // array.
            val take = limit.coerceIn(1, MAX_MAX_ENTRIES)
            val skip = (entries.size - take).coerceAtLeast(0)
            entries.drop(skip).forEach { out.put(toJson(it)) }
            return out
        }
    }

    fun snapshotForCrash(limit: Int = 400): JSONArray = asJsonArray(limit)

    fun size(): Int {
        synchronized(lock) {
            return entries.size
        }
    }

    /**
     * File delete failures are ignored. A deleted current file is recreated by the next persisted
     * event.
     */
    fun clear(clearPersistent: Boolean = false) {
        synchronized(lock) {
            entries.clear()
            if (clearPersistent) {
                persistentLogFilesLocked().forEach { file ->
                    runCatching { file.delete() }
                }
            }
        }
    }

    fun configJson(): JSONObject {
        synchronized(lock) {
            refreshConfigLocked(force = false)
            return JSONObject().apply {
                put("enabled", config.enabled)
                put("persistentLogging", config.persistentWindow)
                put("verbosity", config.verbosity)
                // ringSize is the live count and ringCap the refreshed limit.
                put("ringSize", entries.size)
                put("ringCap", config.maxEntries)
            }
        }
    }

    fun persistentLogFiles(): List<File> {
        synchronized(lock) {
            // Files are returned oldest first by modification time.
            return persistentLogFilesLocked().sortedBy { it.lastModified() }
        }
    }

    private fun toLine(e: Event): String {
        val ts = fmt.format(Date(e.tsMs))
        val errPart = if (e.errorClass.isNullOrBlank()) "" else " :: ${e.errorClass}: ${e.errorMessage.orEmpty()}"
        val urlPart = if (e.urlHash.isNullOrBlank()) "" else " [urlHash=${e.urlHash}]"
        return "$ts [${e.kind}] ${e.message}$errPart$urlPart"
    }

    private fun toJson(e: Event): JSONObject {
        return JSONObject().apply {
            put("tsMs", e.tsMs)
            put("kind", e.kind)
            put("message", e.message)
            // With org.json, putting null removes the key, so JSONObject.NULL keeps each field
            // present as an explicit JSON null.
            put("errorClass", e.errorClass ?: JSONObject.NULL)
            put("errorMessage", e.errorMessage ?: JSONObject.NULL)
            put("urlHash", e.urlHash ?: JSONObject.NULL)
        }
    }

    private fun refreshConfigLocked(force: Boolean) {
        val ctx = appContext ?: return
        val now = System.currentTimeMillis()
        // Non-forced calls reuse the config if it was loaded less than 5000 ms ago.
        if (!force && now - lastConfigRefreshAtMs < 5000L) return
        val prefs = AppPreferences.get(ctx)
        val window = prefs.diagnosticsPersistentLogging.trim().lowercase(Locale.US)
        val verbosity = prefs.diagnosticsVerbosity.trim().lowercase(Locale.US)
        // An out-of-range preference is clamped, so 100 becomes 500 and 5000 becomes 2000.
        val ringCap = prefs.diagnosticsRingBufferCap.coerceIn(MIN_MAX_ENTRIES, MAX_MAX_ENTRIES)
        config = Config(
            enabled = prefs.diagnosticsLoggingEnabled,
            persistentWindow = if (window == "24h" || window == "7d") window else "off",
            verbosity = if (verbosity == "verbose") "verbose" else "normal",
            maxEntries = ringCap
        )
        // A lowered cap trims the oldest entries right away instead of waiting for the next log.
        while (entries.size > config.maxEntries) {
            entries.removeFirst()
        }
        lastConfigRefreshAtMs = now
    }

    /**
     * In normal mode, only kind DEBUG is dropped, compared trimmed and case-insensitively.
     */
    private fun shouldLogLocked(cfg: Config, kind: String): Boolean {
        if (cfg.verbosity == "verbose") return true
        val normalizedKind = kind.trim().uppercase(Locale.US)
        return normalizedKind != "DEBUG"
    }

    private fun persistIfEnabledLocked(event: Event) {
        val ctx = appContext ?: return
        if (config.persistentWindow == "off") return
        val logsDir = File(ctx.filesDir, "diagnostics/logs").apply { mkdirs() }
        val current = File(logsDir, "events_current.jsonl")
        val line = toJson(event).toString() + "\n"
        runCatching {
            // Rotate the current file once it grows too large; fall back to copy-and-truncate if rename fails.
            if (current.exists() && current.length() >= PERSIST_ROTATE_BYTES) {
                // The timestamped name still ends in .jsonl, so cleanup and persistentLogFiles
                // include rotated files.
                val old = File(logsDir, "events_${System.currentTimeMillis()}.jsonl")
                if (!current.renameTo(old)) {
                    old.writeText(current.readText(), Charsets.UTF_8)
                    current.writeText("", Charsets.UTF_8)
                }
            }
            // The append comes after rotation, so the new line lands in a fresh current file. Any
            // IO failure is swallowed, and cleanup still runs.
            current.appendText(line, Charsets.UTF_8)
        }
        cleanupPersistentLocked(logsDir)
    }

    private fun cleanupPersistentLocked(logsDir: File) {
        // Runs after every persisted event. A window of "off" gives 0, which skips age pruning.
        val maxAgeMs = when (config.persistentWindow) {
            "24h" -> 24L * 3600_000L
            "7d" -> 7L * 24L * 3600_000L
            else -> 0L
        }
        val now = System.currentTimeMillis()
        val files = persistentLogFilesLocked().sortedByDescending { it.lastModified() }
        if (maxAgeMs > 0L) {
            // Age is measured from last modification, so a file is kept while it is still being
            // written.
            files.filter { now - it.lastModified() > maxAgeMs }.forEach { file ->
                runCatching { file.delete() }
            }
        }
        // Delete oldest files first until the total size fits the budget.
        val persistentFiles = persistentLogFilesLocked().sortedByDescending { it.lastModified() }
        var total = persistentFiles.sumOf { it.length() }
        // reversed() walks oldest first. For example, 30 MB across files drops the oldest files
        // until the running total is at most 24 MB.
        persistentFiles.reversed().forEach { file ->
            if (total <= PERSIST_MAX_BYTES) return@forEach
            // The total shrinks even if the delete fails, which stops the loop early.
            total -= file.length()
            runCatching { file.delete() }
        }
    }

    private fun persistentLogFilesLocked(): List<File> {
        val ctx = appContext ?: return emptyList()
        val dir = File(ctx.filesDir, "diagnostics/logs")
        if (!dir.exists()) return emptyList()
        // listFiles returns null on an IO error, which becomes an empty list.
        return dir.listFiles()?.filter { it.isFile && it.name.endsWith(".jsonl") }.orEmpty()
    }

    // Replaces URLs with short hashes and redacts credential-like key/value pairs.
    private fun sanitizeMessage(raw: String): String {
        if (raw.isBlank()) return ""
        // URLs are hashed before redaction, so credentials inside a query string vanish with the
        // whole URL.
        val replacedUrls = URL_REGEX.replace(raw) { match ->
            val hash = sha256Short(match.value)
            "[urlHash:$hash]"
        }
        val replacedSecrets = TOKEN_REGEX.replace(replacedUrls) { match ->
            val key = match.value.substringBefore(':').substringBefore('=').trim()
            "$key=[redacted]"
        }
        // The cap applies after replacement, so a tag near the end can be cut, and then
        // extractUrlHash finds no closing bracket.
        return replacedSecrets.take(600)
    }

    /**
     * Returns only the first tag. A missing tag, an unclosed tag or a blank hash gives null.
     */
    private fun extractUrlHash(message: String): String? {
        val tag = "[urlHash:"
        val start = message.indexOf(tag)
        if (start < 0) return null
        val end = message.indexOf(']', start)
        if (end <= start) return null
        return message.substring(start + tag.length, end).trim().takeIf { it.isNotBlank() }
    }

    private fun sha256Short(value: String): String {
        val digest = sha256.digest(value.toByteArray(Charsets.UTF_8))
        val out = StringBuilder(12)
        // The first 6 digest bytes become 12 lowercase hex characters, high nibble first, so byte
        // 0xA3 yields "a3".
        for (i in 0 until 6) {
            val b = digest[i].toInt() and 0xff
            out.append(HEX_CHARS[b shr 4])
            out.append(HEX_CHARS[b and 0x0f])
        }
        return out.toString()
    }
}
