package com.obrivio.tv.share

/**
 * Callers treat null as an unknown code and stop before sending.
 */
suspend fun resolveShareName(code: String): String? {
    // Null when the code doesn't exist; falls back to the code itself
    // when no name is stored for it.
    return if (ShareCodeService.codeExists(code)) {
        ShareCodeService.resolveCodeName(code) ?: code
    } else null
}
