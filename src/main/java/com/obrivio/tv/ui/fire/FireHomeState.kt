/*
 * Immutable snapshot of what the home screen shows for one browse mode: its rows, the starting
 * hero item, the provider status and two flags.
 */
package com.obrivio.tv.ui.fire

data class FireHomeState(
    val mode: FireBrowseMode,
    val providerStatus: FireProviderStatus,
    val rows: List<FireRowSection>,
    val initialHero: FireContentItem?,
    val catalogLoaded: Boolean = true,
    val isLive: Boolean = false,
)
