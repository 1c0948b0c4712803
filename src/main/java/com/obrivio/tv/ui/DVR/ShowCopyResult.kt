package com.obrivio.tv.ui.DVR

import com.obrivio.tv.ui.DVR.DvrShareCodes.CopyResult
import com.obrivio.tv.ui.DVR.DvrShareCodes.RedeemResult
import com.obrivio.tv.ui.HudsonBrand

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a redeemed shared recording to the user's cloud, shows the
 * outcome as a toast and reloads the list.
 */
suspend fun CloudRecordingsActivity.showCopyResult(redeemed: RedeemResult) {
    // Copy runs on IO; the toast and refresh below resume on the caller's context.
    val result = withContext(Dispatchers.IO) { copySharedRecording(this@showCopyResult, redeemed) }
    val msg = when (result) {
        is CopyResult.Ok -> "✓ Saved to your cloud — it's yours now"
        // Non-Ok messages stress that streaming still works, since a redeemed line is playable
        // without a copy.
        CopyResult.NoEntitlement ->
            "You need cloud storage for a copy — ask the admin for a storage code. Streaming still works."
        is CopyResult.NotEnoughSpace -> "Not enough cloud space for a copy — streaming still works"
        CopyResult.Failed -> "Couldn't copy — you can still stream it, or try again later"
    }
    HudsonBrand.toast(this, msg, true)
    refresh()
}
