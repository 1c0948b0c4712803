package com.obrivio.tv.ui.DVR

import com.obrivio.tv.ui.DVR.DvrShareCodes.CopyResult
import com.obrivio.tv.ui.DVR.DvrShareCodes.RedeemResult

/**
 * A redeemed share line is already playable — this saves an independent copy
 * to your own cloud. Off the main thread; result mapped to the right toast
 * by the caller.
 */
suspend fun copySharedRecording(
    act: CloudRecordingsActivity,
    redeemed: RedeemResult,
): CopyResult = runCatching {
    // A non-Ok redeemed fails this cast, so it, like any save error, yields Failed.
    DvrShareCodes.saveOwnCopy(act, (redeemed as RedeemResult.Ok).rec)
}.getOrDefault(CopyResult.Failed)
