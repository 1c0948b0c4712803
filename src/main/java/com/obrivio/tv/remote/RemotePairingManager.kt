/*
 * Runs single-code pairing. beginPairing returns a request id and a code for the caller to show.
 * confirm succeeds only for the latest id with the matching code. It then issues a persistent
 * token through RemoteAuth, which validateToken checks on later requests.
 */
package com.obrivio.tv.remote

import android.content.Context
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong

class RemotePairingManager(private val context: Context) {

    private val rng = SecureRandom()
    private val auth = RemoteAuth(context)
    private val currentRequestId = AtomicLong(0)

    @Volatile private var currentCode: String? = null

    fun beginPairing(): Pair<Long, String> {
        // Each new request supersedes the previous one. After requests 1 and 2, confirm(1, code)
        // returns null even if the code is right.
        val id = currentRequestId.incrementAndGet()
        val code = generateCode()
        currentCode = code
        return id to code
    }

    fun confirm(requestId: Long, code: String): String? {
        val latest = currentRequestId.get()
        val expected = currentCode
        if (requestId != latest) return null
        if (expected.isNullOrBlank()) return null
        // Only surrounding whitespace is forgiven, so " 4821 " matches "4821".
        if (code.trim() != expected) return null
        // Clearing the code before issuing means a second confirm with the same code returns null.
        currentCode = null
        return auth.issueToken()
    }

    fun validateToken(token: String?): Boolean {
        return auth.isValid(token)
    }

    // Four-digit code in the range 1000..9999.
    private fun generateCode(): String {
        // A draw of 42 gives "1042", so codes never start with zero.
        val n = rng.nextInt(9000) + 1000
        return n.toString()
    }
}
