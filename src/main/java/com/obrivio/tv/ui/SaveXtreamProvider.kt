/*
 * Validates Xtream credentials, then saves an XTREAM provider and dismisses the dialog, or shows
 * the failure message in the dialog status. Fields the dialog doesn't edit are copied from the
 * existing provider when editing, with defaults and the current time for a new one.
 */
package com.obrivio.tv.ui

import android.app.AlertDialog
import android.widget.Button
import android.widget.TextView
import com.obrivio.tv.data.Provider

internal suspend fun CredentialsActivity.saveXtreamProvider(
    ok: Button,
    url: String,
    u: String,
    p: String,
    existing: Provider?,
    name: String,
    dialog: AlertDialog,
    statusText: TextView,
) {
    val result = validateXtreamCredentials(url, u, p)
    ok.isEnabled = true
    // The success value is ignored, since only whether validation succeeded matters. Thrown
    // exceptions also arrive as failures, with a fallback text when they carry no message.
    result.fold(
        onSuccess = {
            saveProvider(
                existing,
                Provider(
                    id = existing?.id ?: "", name = name, type = Provider.Type.XTREAM,
                    baseUrl = url, username = u, password = p,
                    enabled = existing?.enabled ?: true,
                    useForLive = existing?.useForLive ?: true,
                    useForVod = existing?.useForVod ?: true,
                    addedAt = existing?.addedAt ?: System.currentTimeMillis(),
                ),
            )
            dialog.dismiss()
        },
        onFailure = { e ->
            showDialogStatus(statusText, "✗  ${e.message ?: "Connection failed"}", isError = true)
        },
    )
}
