package com.obrivio.tv.admin

import java.security.MessageDigest

/**
 * Deterministic human code derived from the device id.
 *
 * SHA-256 of the trimmed device id → first 8 bytes as a big-endian int64 →
 * clear the sign bit → 6 base-31 digits over an unambiguous alphabet.
 *
 * Display format is `ABC-DEF` (grouped for easier reading).
 */
object ActivationCode {
    private const val DISPLAY_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"  // no 0/O, 1/I
    private const val CODE_BODY_LENGTH = 6

    /**
     * Surrounding whitespace is trimmed, so ids differing only by it map to the same code.
     */
    fun fromDeviceId(deviceId: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(deviceId.trim().toByteArray(Charsets.UTF_8))
        // Take the first 8 bytes as a big-endian int64, then clear the sign
        // bit so the base-31 math below can't go negative.
        var value = 0L
        for (i in 0 until 8) {
            value = (value shl 8) or (digest[i].toLong() and 0xFF)
        }
        value = value and 0x7FFFFFFFFFFFFFFFL
        val body = StringBuilder(CODE_BODY_LENGTH)
        repeat(CODE_BODY_LENGTH) {
            // Digits come out least significant first; only the low 6 base-31 digits of the hash
            // are used, giving 31^6 = 887,503,681 codes.
            val rem = (value % DISPLAY_ALPHABET.length).toInt()
            body.append(DISPLAY_ALPHABET[rem])
            value /= DISPLAY_ALPHABET.length
        }
        // Reverses to most-significant-first, then splits 3+3 into `ABC-DEF`.
        return body.reverse().toString().let { "${it.substring(0, 3)}-${it.substring(3)}" }
    }
}
