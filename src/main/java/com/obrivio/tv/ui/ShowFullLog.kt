/*
 * Suspending wrapper that opens the full log through WhatsNewManager for an activity.
 */
package com.obrivio.tv.ui

import androidx.fragment.app.FragmentActivity

internal suspend fun showFullLog(activity: FragmentActivity) = WhatsNewManager.showFullLog(activity)
