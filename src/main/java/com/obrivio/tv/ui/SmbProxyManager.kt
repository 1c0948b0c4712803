package com.obrivio.tv.ui

import android.content.Context
import java.io.IOException
import java.net.ServerSocket
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-scoped singleton that lazily starts a single [SmbProxyServer] and hands out
 * plain HTTP URLs callers can pass to ExoPlayer.
 */
object SmbProxyManager {

    @Volatile private var server: SmbProxyServer? = null
    @Volatile private var port: Int = 0
    private val started = AtomicBoolean(false)

    /** Lazily build and return the process-wide proxy. Safe to call repeatedly. */
    @Synchronized
    @Throws(IOException::class)
    fun getOrStart(context: Context): SmbProxyServer {
        // @Synchronized ensures concurrent callers share one server.
        server?.let { return it }
        val p = pickPort()
        val s = SmbProxyServer(p)
        s.start(NanoHttpdCompat.SOCKET_READ_TIMEOUT_MS, false)
        server = s
        port = p
        started.set(true)
        return s
    }

    /** Stop the proxy. Idempotent. */
    @Synchronized
    fun stop() {
        try {
            server?.stop()
        } catch (_: Throwable) {
            // best-effort
        }
        // Cleared so the next getOrStart picks a port and starts again.
        server = null
        port = 0
        started.set(false)
    }

    /**
     * Convert an `smb://` URL to a `<baseUrl>/smb?u=<base64>` URL served by the local proxy,
     * where the parameter is the URL-safe, unpadded Base64 of the trimmed SMB URL.
     * Uses the [context] application context inside; safe to pass an Activity.
     */
    fun toHttpUrl(context: Context, smbUrl: String): String {
        // Only the application context reaches the process-wide server.
        val app = context.applicationContext
        val s = getOrStart(app)
        // Trimmed so surrounding whitespace does not change the parameter.
        val encoded = encodeUrlSafeBase64(smbUrl.trim())
        // URL-safe Base64 uses only letters, digits, '-' and '_', which URLEncoder leaves as they
        // are.
        val encodedParam = URLEncoder.encode(encoded, StandardCharsets.UTF_8.name())
        return s.baseUrl() + "/smb?u=" + encodedParam
    }

    private fun encodeUrlSafeBase64(raw: String): String {
        // Without padding, a 7-byte URL encodes to 10 characters rather than 12.
        val bytes = raw.toByteArray(StandardCharsets.UTF_8)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    // ---- Port selection ----------------------------------------------------

    /** Socket read timeout passed to the server on start. */
    private object NanoHttpdCompat {
        const val SOCKET_READ_TIMEOUT_MS = 15_000
    }

    /**
     * Pick a port from a small fixed set of high ports, taking the first one that can be bound.
     * Falls back to the first candidate if none is free.
     */
    private fun pickPort(): Int {
        val candidates = listOf(
            18232,
            18233,
            18234,
            19232,
            19233,
            20232,
        )
        for (p in candidates) {
            if (PortProbe.isFree(p)) return p
        }
        // The first candidate is returned even though it may still be in use.
        return 18232
    }

    private object PortProbe {
        fun isFree(port: Int): Boolean = runCatching {
            // Binding succeeded, so the port was free; use{} closes the socket right away.
            ServerSocket(port).use { true }
        }.getOrDefault(false)
    }
}
