/*
 * Revokes a recording's share code on the IO dispatcher, counting an exception as failure, then
 * toasts the outcome.
 */
package com.obrivio.tv.ui.DVR

import com.obrivio.tv.ui.HudsonBrand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DvrRecordingsActivity.revokeShareCode(rec: CloudUploader.CloudRec) {
    val ok = withContext(Dispatchers.IO) { runCatching { DvrShareCodes.revoke(this@revokeShareCode, rec) }.getOrDefault(false) }
    HudsonBrand.toast(this, if (ok) "Code revoked — it can no longer be used" else "Couldn't revoke — check your connection")
}
