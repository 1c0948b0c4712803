/*
 * Shows a release-notes dialog at most once per version code. maybeShow compares a stored version
 * code with a fixed current one and picks the newest entry from the static notes list that does
 * not exceed it. It then hands that entry to showDialog, which builds the card entirely in code
 * with no layout resources. The stored value is written only from the dialog's dismiss callback,
 * so the steps run in order: check, select, build and show, then record on dismiss. The only state
 * kept between calls is that single preferences entry.
 */
package com.obrivio.tv.data

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object WhatsNewManager {

    /**
     * Holds the last version code whose notes were dismissed. When the key is absent it reads as
     * 0, so a fresh install always passes the version check.
     */
    private const val PREFS_KEY = "whats_new_last_seen_version"

    /**
     * Only versionCode drives selection; versionName and title are just displayed, and each bullet
     * becomes one row in the scroll area.
     */
    data class Entry(val versionCode: Int, val versionName: String, val title: String, val bullets: List<String>)

    /**
     * The order of this list does not matter, because selection takes the largest eligible
     * versionCode rather than the first match.
     */
    private val NOTES = listOf(
        Entry(
            11036,
            "10.5.0",
            "What's New in 10.5.0",
            listOf(
                "⚡ The live guide opens faster — your channels show instantly from cache and the guide refreshes quietly in the background instead of reloading",
                "📺 The guide never goes blank — it keeps showing the current listings while it updates, so it no longer clears and \"reloads channels\" on you",
                "✨ Smoother guide — fixed the stutter when opening the guide and the black flash as the video tucks into the corner",
                "🎬 Tap any cast member to see that actor's other movies & shows that YOUR provider carries — now with the actor's bio, pulled from their full filmography (not just top-billed roles)",
                "▶ Series trailers now auto-play on the show's page, just like movies do",
                "🎭 The \"More with…\" actor menu fits the screen properly now — clean scrolling, on-screen direction hints, and it opens instantly the second time"
            )
        ),
        Entry(
            11001,
            "10.4.95",
            "What's New in 10.4.95",
            listOf(
                "DVR is here (beta) — record live TV, schedule recordings, and record TWO channels at once. Turn it on in Settings → Plugins → DVR (off by default while it's in beta)",
                "Record another channel — keep watching one channel while a second records quietly in the background",
                "New Notification Center (🔔 in the guide) — weather alerts, recording results, new episodes, and messages from HudsonTV all in one place",
                "Recordings library — auto-organized into folders by channel and show, with resume, episode details, and optional save-to-network (NAS)",
                "A subtle \"Recording\" indicator now shows on the Who's-Watching screen and in the DVR menu so you always know a recording is running",
                "Fixed a guide glitch where live video could drop into the corner with no guide showing — the guide now opens cleanly every time",
                "More channels now have a guide — added Roku & PBS schedules and smarter channel matching so hundreds of \"PRIME\" channels finally show program info",
                "PPV & live-event channels now show the event — we read the matchup and start time right from the channel name (e.g. \"Brazil vs Japan · 6:00 PM\") so those channels aren't blank anymore"
            )
        ),
        Entry(
            100000000,
            "10.0.0",
            "What's New in 10.0.0",
            listOf(
                "Added a date panel next to the clock — click it to see today's live games and what's on your favorite channels",
                "Live games for your favorite teams now show a pulsing LIVE badge — tap to jump straight to the channel",
                "Tightened the My Teams filter so news segments that just mention a team name no longer leak into the sports list",
                "Fixed the pause icon ghosting in timeshift — it now clears as soon as playback resumes, no matter how you resume it",
                "Tougher BACK-button exit confirmation so the app stops closing on accidental remote presses"
            )
        )
    )

    fun maybeShow(activity: Activity) {
        // A dialog needs a live activity window, so nothing is shown or recorded while the
        // activity is going away.
        if (activity.isFinishing || activity.isDestroyed) return
        val prefs = activity.getSharedPreferences("hudson_tv_prefs", Context.MODE_PRIVATE)
        val lastSeen = prefs.getInt(PREFS_KEY, 0)
        // The version code the notes are judged against. It is compared with the stored value and
        // with every entry's versionCode, and it is also what gets stored.
        val current = 11081
        // Example: a stored 0 is below 11081, so the code goes on; a stored 11081 returns here,
        // and the notes stay hidden until current is raised.
        if (lastSeen >= current) return

        // Show the newest note at or below the current version code.
        val entry = NOTES
            .filter { it.versionCode <= current }
            .maxByOrNull { it.versionCode }
            ?: return

        // Worked case: with current 11081, the filter keeps 11036 and 11001 and drops 100000000,
        // and max picks 11036, so the 10.5.0 notes appear. If no entry qualifies, the method
        // returns before anything is written.
        showDialog(activity, entry) {
            // The record happens only when the dialog is dismissed. If a session ends without a
            // dismiss, the stored value stays unchanged and the notes appear again next time.
            prefs.edit().putInt(PREFS_KEY, current).apply()
        }
    }

    /**
     * The nesting is backdrop container, then card, then title, version line, a scroll area of
     * bullet rows and a right-aligned button row. onDismiss runs from the dialog's dismiss
     * listener.
     */
    private fun showDialog(activity: Activity, entry: Entry, onDismiss: () -> Unit) {
        // Converts dp to whole pixels by truncation; for example, 16 becomes 32 at density 2.0 and
        // 24 at density 1.5.
        fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                // Calling toInt on a Long hex literal gives the signed ARGB Int that the Android
                // color setters take.
                setColor(0xFF12122E.toInt())
                setStroke(dp(1), 0xFFD4A847.toInt())
            }
            setPadding(dp(28), dp(24), dp(28), dp(20))
        }

        // Title
        root.addView(TextView(activity).apply {
            text = entry.title
            setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })

        // Subtitle / version
        root.addView(TextView(activity).apply {
            text = "Version ${entry.versionName}"
            setTextColor(0xFFD4A847.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setPadding(0, 0, 0, dp(14))
        })

        // Scrollable bullets
        val scroll = ScrollView(activity)
        val bulletsLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        entry.bullets.forEach { bullet ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(4), 0, dp(4))
            }
            row.addView(TextView(activity).apply {
                text = "•"
                setTextColor(0xFFD4A847.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                gravity = Gravity.TOP
                // A fixed width for the bullet column keeps every bullet text starting at the same
                // left edge, even when the text wraps.
                width = dp(18)
            })
            row.addView(TextView(activity).apply {
                text = bullet
                setTextColor(0xEEFFFFFF.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setLineSpacing(0f, 1.25f)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            bulletsLayout.addView(row)
        }
        scroll.addView(bulletsLayout)
        // Zero height with weight 1 sizes the scroll area from the space the card has left rather
        // than from a fixed value.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // "Got it" button — focusable for D-pad
        val btn = TextView(activity).apply {
            text = "  Got it  "
            setTextColor(0xFF000000.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(0xFFD4A847.toInt())
            }
            setPadding(dp(20), dp(10), dp(20), dp(10))
            // The button is a plain TextView, so both focus flags are needed for a D-pad or remote
            // to land on it; a center press then reaches the click listener.
            isFocusable = true
            isFocusableInTouchMode = true
        }
        root.addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                setPadding(0, dp(16), 0, 0)
                addView(btn)
            }
        )

        // Center the card with translucent backdrop
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xCC000000.toInt())
            // The padding keeps the card away from the screen edges. The card's MATCH_PARENT width
            // fills the space between them.
            setPadding(dp(48), dp(36), dp(48), dp(36))
            addView(root, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }

        // The fullscreen theme plus a MATCH_PARENT window makes the container cover the whole
        // screen, so its translucent background dims whatever is behind it.
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(container)
            // Back cancels the dialog. Cancelling also dismisses it, so Back records the version
            // the same way the button does.
            setCancelable(true)
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // The button only dismisses the dialog; recording is left to the dismiss listener below,
        // which keeps a single path for both the button and Back.
        btn.setOnClickListener { dialog.dismiss() }
        // This listener is attached before show, so no dismissal can happen without it.
        dialog.setOnDismissListener { onDismiss() }
        // Focus is requested in a posted runnable after this call, so it runs once the dialog's
        // views are attached rather than on views that are not yet shown.
        dialog.show()

        // Focus the button so D-pad center / remote Enter dismisses immediately
        btn.post { btn.requestFocus() }
    }
}
