package com.obrivio.tv.data

/**
 * One preference mutation event.
 *
 * @param kind  Which mutation type — see [PrefMutationKind].
 * @param id    The bare id of the affected item.
 * @param enabled  Final state after the mutation. `true` = added;
 *                  `false` = removed.
 * @param atMs  Wall-clock millis when the mutation happened.
 */
data class PrefMutationEvent(
    val kind: PrefMutationKind,
    val id: String,
    val enabled: Boolean,
    val atMs: Long = System.currentTimeMillis(),
)
