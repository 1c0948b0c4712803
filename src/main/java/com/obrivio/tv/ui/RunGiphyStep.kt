/*
 * Forwards to the fragment's Giphy probe and returns its diagnostic step unchanged.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.ConnectivityDiagnostic

internal suspend fun runGiphyStep(fragment: SettingsFragment): ConnectivityDiagnostic.Step = fragment.probeGiphy()
