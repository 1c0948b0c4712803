// Stand-in for the Firebase Realtime Database REST API and its event stream (`/<path>.json`), kept in memory; <data>/rtdb.json, when present, is the starting tree.
package com.obrivio.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class RtdbServer(host: String, port: Int, dataDir: File?) : StubServer(host, port) {

    private val lock = Any()
    private var root: JsonElement = dataDir?.let { File(it, "rtdb.json") }?.takeIf { it.isFile }
        ?.let { JsonParser.parseString(it.readText()) } ?: JsonNull.INSTANCE
    private val listeners = CopyOnWriteArrayList<Listener>()
    /** The tree as it was before the write being handled, so streams below it hear only of real changes. */
    private var before: JsonElement = root

    /**
     * Query parameters are never read here, so auth, shallow, orderBy and print have no effect;
     * the real database applies them and answers print=silent with 204 and no body.
     */
    override fun serve(session: IHTTPSession): Response {
        val raw = body(session)
        if (!session.uri.endsWith(".json")) return error(Response.Status.NOT_FOUND, "404 Not Found")
        val path = session.uri.removeSuffix(".json").split('/').filter { it.isNotEmpty() }
        if (session.method == Method.GET && session.headers["accept"]?.contains("text/event-stream") == true) {
            return stream(path)
        }
        val value = runCatching { if (raw.isEmpty()) JsonNull.INSTANCE else parseJson(raw) }
            .getOrElse { return error(Response.Status.BAD_REQUEST, "Invalid data; couldn't parse JSON object, array, or value.") }
        return synchronized(lock) {
            before = root
            when (session.method) {
                Method.GET -> {
                    val current = get(path)
                    val etag = etag(current)
                    if (session.headers["x-firebase-etag"] == "true" && session.headers["if-none-match"] == etag) {
                        text(Response.Status.NOT_MODIFIED, "application/json", "")
                    } else json(current).apply { if (session.headers["x-firebase-etag"] == "true") addHeader("ETag", etag) }
                }
                // Writes never check an if-match header here, whereas the real database refuses,
                // with 412, a conditional write whose ETag no longer matches.
                Method.PUT -> { set(path, value); notify(path, "put", value); json(value) }
                Method.PATCH -> {
                    if (!value.isJsonObject) return@synchronized error(Response.Status.BAD_REQUEST, "Invalid data; couldn't parse JSON object.")
                    for ((k, v) in value.asJsonObject.entrySet()) set(path + k.split('/').filter { it.isNotEmpty() }, v)
                    notify(path, "patch", value)
                    json(value)
                }
                Method.POST -> {
                    val name = pushId()
                    set(path + name, value); notify(path + name, "put", value)
                    json(obj("name" to name))
                }
                Method.DELETE -> { set(path, JsonNull.INSTANCE); notify(path, "put", JsonNull.INSTANCE); json(JsonNull.INSTANCE) }
                else -> error(Response.Status.METHOD_NOT_ALLOWED, "Method not allowed")
            }
        }
    }

    private fun error(status: Response.Status, message: String) = json(obj("error" to message), status)

    // ── tree ───────────────────────────────────────────────────────────────

    private fun get(path: List<String>, tree: JsonElement = root): JsonElement {
        var node = tree
        for (key in path) node = (node as? JsonObject)?.get(key) ?: return JsonNull.INSTANCE
        return node
    }

    /** Writes [value] at [path]; null values and emptied objects disappear, as in the real database. */
    private fun set(path: List<String>, value: JsonElement) {
        root = setIn(root, path, prune(serverValues(value.deepCopy(), get(path))))
    }

    /** Server values: `{".sv": {"increment": n}}` adds n to the number stored there, `{".sv": "timestamp"}` is the time of the write. */
    private fun serverValues(v: JsonElement, old: JsonElement): JsonElement {
        if (!v.isJsonObject) return v
        val sv = v.asJsonObject.get(".sv") ?: return JsonObject().also { o ->
            for ((k, c) in v.asJsonObject.entrySet()) o.add(k, serverValues(c, (old as? JsonObject)?.get(k) ?: JsonNull.INSTANCE))
        }
        val inc = (sv as? JsonObject)?.get("increment") ?: return JsonPrimitive(System.currentTimeMillis())
        val base = old.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong ?: 0L
        // An increment is read as a long, so fractional amounts and stored values lose their
        // fraction here; the real database also adds floating-point increments.
        return JsonPrimitive(base + inc.asLong)
    }

    private fun setIn(node: JsonElement, path: List<String>, value: JsonElement): JsonElement {
        if (path.isEmpty()) return value
        val o = (node as? JsonObject)?.deepCopy() ?: JsonObject()
        val child = setIn(o.get(path[0]) ?: JsonNull.INSTANCE, path.drop(1), value)
        if (child.isJsonNull) o.remove(path[0]) else o.add(path[0], child)
        return if (o.size() == 0) JsonNull.INSTANCE else o
    }

    private fun prune(v: JsonElement): JsonElement {
        if (!v.isJsonObject) return v
        val o = JsonObject()
        for ((k, c) in v.asJsonObject.entrySet()) prune(c).takeUnless { it.isJsonNull }?.let { o.add(k, it) }
        return if (o.size() == 0) JsonNull.INSTANCE else o
    }

    private fun etag(v: JsonElement): String =
        MessageDigest.getInstance("SHA-1").digest(gson.toJson(v).toByteArray())
            .joinToString("") { "%02x".format(it) }

    private val random = SecureRandom()
    private var lastPush = 0L

    /** Firebase-style push id: 8 time characters then 12 random ones, so ids sort by creation. */
    private fun pushId(): String {
        val chars = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        var now = System.currentTimeMillis()
        if (now <= lastPush) now = lastPush + 1
        lastPush = now
        val sb = StringBuilder()
        var t = now
        repeat(8) { sb.insert(0, chars[(t % 64).toInt()]); t /= 64 }
        repeat(12) { sb.append(chars[random.nextInt(64)]) }
        return sb.toString()
    }

    // ── event stream ───────────────────────────────────────────────────────

    private inner class Listener(val path: List<String>) : InputStream() {
        val queue = LinkedBlockingQueue<ByteArray>()
        private var current = ByteArray(0)
        private var pos = 0
        @Volatile private var closed = false

        fun send(event: String, relPath: List<String>, value: JsonElement) {
            val data = obj("path" to "/" + relPath.joinToString("/"), "data" to value)
            queue.add("event: $event\ndata: ${gson.toJson(data)}\n\n".toByteArray())
        }

        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (pos >= current.size) {
                if (closed) return -1
                current = queue.poll(30, TimeUnit.SECONDS) ?: "event: keep-alive\ndata: null\n\n".toByteArray()
                pos = 0
            }
            val n = minOf(len, current.size - pos)
            System.arraycopy(current, pos, b, off, n)
            pos += n
            return n
        }

        override fun available(): Int = if (pos < current.size) current.size - pos else queue.peek()?.size ?: 0

        override fun close() { closed = true; listeners.remove(this) }
    }

    private fun stream(path: List<String>): Response {
        val listener = Listener(path)
        synchronized(lock) {
            listener.send("put", emptyList(), get(path))
            listeners.add(listener)
        }
        return newChunkedResponse(Response.Status.OK, "text/event-stream", listener).apply {
            addHeader("Cache-Control", "no-cache")
        }
    }

    /** Tells each stream above or below [path] what changed, as paths relative to the stream's own. */
    private fun notify(path: List<String>, event: String, value: JsonElement) {
        for (l in listeners) {
            when {
                path.size >= l.path.size && path.subList(0, l.path.size) == l.path ->
                    l.send(event, path.drop(l.path.size), value)
                path.size < l.path.size && l.path.subList(0, path.size) == path && get(l.path) != get(l.path, before) ->
                    l.send("put", emptyList(), get(l.path))
            }
        }
    }
}
