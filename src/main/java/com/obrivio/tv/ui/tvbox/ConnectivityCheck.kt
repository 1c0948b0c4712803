/*
 * Runs the connectivity diagnostic with this activity as context.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.ConnectivityDiagnostic

internal suspend fun TvBoxHomeActivity.runConnectivityCheck(): ConnectivityDiagnostic.Result =
    ConnectivityDiagnostic.check(this)
