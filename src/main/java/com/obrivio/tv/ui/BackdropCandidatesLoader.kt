package com.obrivio.tv.ui

/**
 * Coroutine body that resolves the candidates for the backdrop pool.
 */
internal suspend fun WhoWatchingActivity.loadBackdropCandidates(): List<WhoWatchingActivity.BackdropCandidate> {
    return resolveBackdropCandidates()
}
