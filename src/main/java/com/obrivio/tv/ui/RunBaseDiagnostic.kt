/*
 * Runs ConnectivityDiagnostic's base check and returns its result unchanged, without catching any
 * exceptions.
 */
package com.obrivio.tv.ui

import android.content.Context

import com.obrivio.tv.data.ConnectivityDiagnostic

internal suspend fun runBaseDiagnostic(context: Context): ConnectivityDiagnostic.Result =
    ConnectivityDiagnostic.check(context)
