package com.obrivio.tv.ui.DVR

import android.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.R
import com.obrivio.tv.ui.HudsonBrand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * RedeemSharedCode — redeems a share code someone else handed out.
 *
 * On success the list is refreshed and the user is offered to also save
 * their own copy in their cloud, which stays even if the sharer deletes
 * theirs. Every other result is reported with a toast.
 */

internal fun CloudRecordingsActivity.redeemSharedCode(code: String) {
    // Runs in lifecycleScope, so if the activity is destroyed before the redeem call returns,
    // nothing is refreshed or shown.
    lifecycleScope.launch {
        // The network call runs on IO. The result is handled back on the scope's main thread,
        // where the dialog and toasts must run.
        val result = withContext(Dispatchers.IO) {
            RedeemCodeCall(this@redeemSharedCode, code)()
        }

        when (result) {
            is DvrShareCodes.RedeemResult.Ok -> {
                // Refresh now so the new recording shows without leaving the page.
                refresh()
                // Only a successful redeem offers a copy. Both buttons leave the shared recording
                // streamable.
                AlertDialog.Builder(this@redeemSharedCode, R.style.Theme_HudsonTV_Dialog_Guide)
                    .setTitle("✓ Added “${result.rec.title}”")
                    .setMessage(
                        "You can stream it from ${result.from}'s cloud right away." +
                            "\n\nWant your own copy too? It uses your cloud space, but " +
                            "stays even if they delete theirs."
                    )
                    .setNegativeButton("Just stream") { _, _ ->
                        HudsonBrand.toast(
                            this@redeemSharedCode,
                            "Tip: long-press it any time to save your own copy"
                        )
                    }
                    .setPositiveButton("Save my own copy") { _, _ ->
                        HudsonBrand.toast(this@redeemSharedCode, "Copying to your cloud…")
                        // The copy is tied to this activity's lifecycle, so it is cancelled if the
                        // activity is destroyed.
                        lifecycleScope.launch {
                            CopySharedRecordingCall(this@redeemSharedCode, result)()
                        }
                    }
                    .show()
            }
            DvrShareCodes.RedeemResult.AlreadyUsed ->
                HudsonBrand.toast(
                    this@redeemSharedCode,
                    "That code was already used — ask your friend to share a fresh one"
                )
            DvrShareCodes.RedeemResult.Expired ->
                HudsonBrand.toast(this@redeemSharedCode, "That code expired — ask your friend to share a fresh one")
            DvrShareCodes.RedeemResult.OwnRecording ->
                HudsonBrand.toast(this@redeemSharedCode, "That's your own recording — it's already in your cloud")
            DvrShareCodes.RedeemResult.NotFound ->
                HudsonBrand.toast(this@redeemSharedCode, "That code didn't work — check it and try again")
        }
    }
}
