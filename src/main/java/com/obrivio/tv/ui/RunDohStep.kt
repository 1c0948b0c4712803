/*
 * Forwards to the fragment's DoH probe and returns its diagnostic step unchanged.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.ConnectivityDiagnostic

internal suspend fun runDohStep(fragment: SettingsFragment): ConnectivityDiagnostic.Step = fragment.probeDoH()
