/*
 * Shows a long-duration toast telling the user that watching this Watch Party needs provider
 * credentials added under Settings.
 */
package com.obrivio.tv.watchparty

import android.content.Context
import android.widget.Toast

internal fun showCredentialsRequiredToast(context: Context) {
    Toast.makeText(
        context,
        "You need provider credentials to watch this Watch Party. " +
            "Open Settings → Credentials to add them.",
        Toast.LENGTH_LONG
    ).show()
}
