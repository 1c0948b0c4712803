/*
 * Saves an M3U provider only after its playlist URL validates, then closes the dialog; otherwise
 * shows the error in the dialog status. Editing keeps the existing provider's id, enabled and
 * usage flags and added time, while a new one defaults to enabled for live and VOD.
 */
package com.obrivio.tv.ui

import android.app.AlertDialog
import android.widget.Button
import android.widget.TextView
import com.obrivio.tv.data.Provider

internal suspend fun CredentialsActivity.saveM3uProvider(
    ok: Button,
    existing: Provider?,
    name: String,
    m3u: String,
    epg: String,
    dialog: AlertDialog,
    statusText: TextView,
) {
    // The provider is only saved once the playlist URL could be reached.
    val result = validateM3uPlaylist(this, m3u)
    // Re-enabled on both outcomes, so the user can retry after a failed check.
    ok.isEnabled = true
    if (result.isSuccess) {
        saveProvider(
            existing,
            Provider(
                id = existing?.id ?: "", name = name, type = Provider.Type.M3U,
                m3uUrl = m3u, epgXmlUrl = epg,
                enabled = existing?.enabled ?: true,
                useForLive = existing?.useForLive ?: true,
                useForVod = existing?.useForVod ?: true,
                addedAt = existing?.addedAt ?: System.currentTimeMillis(),
            ),
        )
        dialog.dismiss()
    } else {
        showDialogStatus(statusText, "✗  ${result.exceptionOrNull()?.message ?: "Could not reach playlist URL"}", isError = true)
    }
}
