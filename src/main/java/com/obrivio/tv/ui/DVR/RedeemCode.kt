package com.obrivio.tv.ui.DVR

import com.obrivio.tv.ui.DVR.DvrShareCodes.RedeemResult

/**
 * Redeems a share code. Any failure while redeeming is reported as
 * NotFound.
 */
suspend fun CloudRecordingsActivity.redeemCode(code: String): RedeemResult =
    runCatching { DvrShareCodes.redeem(this, code) }.getOrDefault(RedeemResult.NotFound)
