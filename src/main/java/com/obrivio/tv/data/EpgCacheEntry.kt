/*
 * One channel's cached programs, stamped with epoch-millisecond fetch time.
 */
package com.obrivio.tv.data

data class EpgCacheEntry(
    val updatedAtMs: Long,
    val programs: List<EpgProgram>
)
