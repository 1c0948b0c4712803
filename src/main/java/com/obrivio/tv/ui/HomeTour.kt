package com.obrivio.tv.ui

import android.app.Activity
import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.tvbox.TvBoxHomeActivity
import com.obrivio.tv.watchparty.RemoteWatchPartyManager

/**
 * First-run home screen tour. Shows once, after onboarding completes.
 *
 * The dialog uses lightweight text bullets rather than highlighting
 * actual elements. Users dismiss with a single "Got it"; the
 * homeTourShown flag prevents re-showing.
 */
object HomeTour {

    /**
     * Show the tour if the user has finished onboarding and hasn't
     * seen the tour before.
     */
    fun maybeShow(activity: Activity) {
        val prefs = AppPreferences.get(activity)
        // Both flags must allow it. A user who never finishes onboarding never sees the tour.
        if (prefs.homeTourShown) return
        if (!prefs.onboardingComplete) return
        // Don't interrupt a watch party in progress.
        if (RemoteWatchPartyManager.isActive) return
        // Defer the tour while a blocking overlay is visible on the home screen.
        val tv = activity as? TvBoxHomeActivity
        // If the overlay check throws, it counts as no overlay and the tour is shown.
        if (tv != null && runCatching { tv.isAnyBlockingOverlayVisible() }.getOrDefault(false)) return
        // The flag is set only through "Got it". Dismissing with back or a tap outside leaves it
        // unset, so the tour can appear again on a later call.
        showDialog(activity, persistOnDismiss = true)
    }

    /**
     * Force-show the tour. Does not update [AppPreferences.homeTourShown]
     * — replaying doesn't mark it shown again.
     */
    fun forceShow(activity: Activity) {
        // Replaying never sets the flag, and it skips the onboarding, watch-party and overlay
        // checks.
        showDialog(activity, persistOnDismiss = false)
    }

    private fun showDialog(activity: Activity, persistOnDismiss: Boolean) {
        val density = activity.resources.displayMetrics.density
        fun dpI(v: Int) = (v * density).toInt()
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpI(20), dpI(12), dpI(20), dpI(8))
        }
        listOf(
            "🎬  Movies, Series, and Live TV all live on one screen — use the sidebar on the left to switch between them.",
            "🔍  Search works across every provider you've configured — even ones you've turned off for browsing.",
            "⚙️  Settings holds Parental Controls, Profiles, Plugins, and a 'What's New' replay if you ever want to see release notes again.",
            "💬  Watch Parties let you watch with friends — invite by room code from the side menu or join a public one.",
        ).forEach { line ->
            body.addView(TextView(activity).apply {
                text = line
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 14f
                setLineSpacing(0f, 1.2f)
                setPadding(0, 0, 0, dpI(12))
            })
        }
        body.addView(TextView(activity).apply {
            text = "Tip: press the MENU button on your remote for the Quick Menu."
            setTextColor(0xFFFFD84D.toInt())
            textSize = 12f
            setPadding(0, dpI(4), 0, 0)
        })

        AlertDialog.Builder(activity, R.style.HudsonAlertDialog)
            .setTitle("Welcome to HudsonTV")
            .setView(body)
            .setPositiveButton("Got it") { _: DialogInterface, _: Int ->
                if (persistOnDismiss) {
                    // A failed write is swallowed, leaving the flag unset so the tour may show
                    // again.
                    runCatching { AppPreferences.get(activity).homeTourShown = true }
                }
            }
            .setCancelable(true)
            .create()
            .show()
    }
}
