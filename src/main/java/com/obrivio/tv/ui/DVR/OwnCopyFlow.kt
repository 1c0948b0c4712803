package com.obrivio.tv.ui.DVR

import com.obrivio.tv.ui.HudsonBrand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The non-UI half of DvrRecordingsActivity.saveOwnCopyFlow: runs the actual copy
 * off the main thread (OwnCopySaver), then back on the main thread maps the
 * CopyResult to the right toast and refreshes the list on success.
 */
internal class OwnCopyFlow(
    private val activity: DvrRecordingsActivity,
    private val rec: CloudUploader.CloudRec
) {
    suspend fun run() {
        // The copy runs on IO; the toasts below run back in the caller's context.
        val res = withContext(Dispatchers.IO) { OwnCopySaver(activity, rec).save(this) }
        // Ok, NoEntitlement and NotEnoughSpace get their own messages; Failed and any other result
        // share the generic one.
        when (res) {
            is DvrShareCodes.CopyResult.Ok -> {
                HudsonBrand.toast(activity, "✓ Saved to your cloud — it's yours now")
                // Only a successful copy refreshes; other results leave the list as it was.
                activity.refresh(true)
            }
            is DvrShareCodes.CopyResult.NoEntitlement ->
                HudsonBrand.toast(activity, "You need cloud storage for your own copy — ask the admin for a storage code")
            is DvrShareCodes.CopyResult.NotEnoughSpace ->
                HudsonBrand.toast(activity, "Not enough cloud space — free up room or ask the admin for more")
            else -> HudsonBrand.toast(activity, "Couldn't copy — the sender may have deleted it, or check your connection")
        }
    }
}
