/*
 * Asks the repository to make the given provider primary off the main thread, then either explains
 * a refused swap in a new alert or keeps the passed dialog open while the activity refreshes
 * content, and ends with a toast.
 */
package com.obrivio.tv.ui

import android.app.AlertDialog
import android.widget.Toast
import com.obrivio.tv.data.Provider
import com.obrivio.tv.data.ProviderRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun swapToPrimary(
    dialog: AlertDialog,
    activity: CredentialsActivity,
    providerName: String,
    provider: Provider
) {
    // Only the repository call runs on the IO dispatcher; the dialog, alert, toast and activity
    // calls after it run on the caller's context.
    val detailed = withContext(Dispatchers.IO) {
        activity.repo.swapPrimaryDetailed(provider.id)
    }
    if (detailed != ProviderRepository.SwapResult.OK) {
        // The passed dialog is closed before the explanatory alert opens.
        dialog.dismiss()
        val reason = when (detailed) {
            ProviderRepository.SwapResult.DUPLICATE_CREDS ->
                "These two providers have identical credentials — nothing to swap. " +
                    "Edit one of them first so they're distinct."
            ProviderRepository.SwapResult.MISSING_PRIMARY_CREDS ->
                "The current primary has no credentials — swap refused so the " +
                    "secondary's identity isn't overwritten with blanks."
            ProviderRepository.SwapResult.MISSING_TARGET_CREDS ->
                "The target provider is missing credentials — fill them in first."
            ProviderRepository.SwapResult.INVALID_TARGET ->
                "Couldn't swap — provider not found or unsupported type."
            // This branch cannot be reached inside the guard; it exists because the when is used
            // as a value and must cover every result.
            ProviderRepository.SwapResult.OK -> ""
        }
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Swap not performed")
            .setMessage(reason)
            .setPositiveButton("OK", null)
            .show()
        // The activity is refreshed even after a refused swap, then the early return skips the
        // content refresh and the success toast.
        activity.refresh()
        return
    }

    // The dialog is still open here, so each message the callback receives replaces its text;
    // dismissing it only after this call keeps those messages visible.
    activity.refreshContentAfterSwap(dialog) { msg -> dialog.setMessage(msg) }

    dialog.dismiss()
    activity.refresh()
    Toast.makeText(
        activity,
        "Primary swapped to $providerName.",
        Toast.LENGTH_SHORT
    ).show()
}
