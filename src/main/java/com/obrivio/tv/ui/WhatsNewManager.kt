package com.obrivio.tv.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.premium.PremiumWhatsNewActivity
import com.obrivio.tv.ui.remote.InternalLogBuffer
import com.obrivio.tv.ui.tvbox.TvBoxHomeActivity
import com.obrivio.tv.watchparty.RemoteWatchPartyManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shows the "What's new" highlights stored in `whats_new.json`. The
 * version code is the map key, version name comes from the JSON's
 * `version` field, title from `title`, and highlights from the
 * `highlights[]`.
 */
object WhatsNewManager {

    private const val TAG = "WhatsNew"
    private const val ASSET = "whats_new.json"

    data class Entry(
        val versionName: String,
        val title: String,
        val highlights: List<String>,
    )

    /**
     * Parse assets/whats_new.json and return the entry for [versionCode],
     * or null if the asset is missing / malformed / has no entry for that
     * version. No prefs reads, no dialog gating, no lifecycle checks.
     */
    suspend fun loadEntry(context: Context, versionCode: Int): Entry? =
        withContext(Dispatchers.IO) {
            /**
             * Covers a missing asset and malformed JSON alike; both yield null.
             */
            runCatching {
                context.assets.open(ASSET).bufferedReader().use { it.readText() }
                    .let { JSONObject(it) }
                    .optJSONObject(versionCode.toString())
                    ?.let { entry ->
                        val highlights = entry.optJSONArray("highlights")
                            ?.let { arr ->
                                (0 until arr.length()).mapNotNull {
                                    // Blank items and non-string slots that optString turns into
                                    // "" are dropped.
                                    arr.optString(it).takeIf { s -> s.isNotBlank() }
                                }
                            }
                            .orEmpty()
                        // An entry whose highlights are all blank or missing counts as no entry,
                        // so no dialog is shown for it.
                        if (highlights.isEmpty()) null
                        else Entry(
                            versionName = entry.optString("version", "11.1.8"),
                            title = entry.optString("title", "What's new"),
                            highlights = highlights,
                        )
                    }
            }.getOrNull()
        }

    /**
     * Shows the entry for [versionCode] in a dialog on [activity]
     * regardless of the `lastSeenWhatsNewVersion` preference, and
     * without marking it as seen on dismiss.
     */
    suspend fun forceShow(activity: Activity, versionCode: Int = 11228) {
        val entry = loadEntry(activity, versionCode) ?: return
        withContext(Dispatchers.Main) {
            displayDialog(activity, entry, persistOnDismiss = false)
        }
    }

    /**
     * Returns every version's highlights from the JSON asset, sorted
     * descending by versionCode (newest first), or an empty list if the
     * asset is missing or malformed.
     */
    suspend fun loadAll(context: Context): List<Entry> = withContext(Dispatchers.IO) {
        runCatching {
            val raw = context.assets.open(ASSET).bufferedReader().use { it.readText() }
            val root = JSONObject(raw)
            val out = mutableListOf<Pair<Int, Entry>>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Keys that aren't integers are skipped, so sorting is numeric: 9 sorts below
                // 11228, unlike string order.
                val code = key.toIntOrNull() ?: continue
                val obj = root.optJSONObject(key) ?: continue
                val highlights = obj.optJSONArray("highlights")
                    ?.let { arr ->
                        (0 until arr.length()).mapNotNull {
                            arr.optString(it).takeIf { s -> s.isNotBlank() }
                        }
                    }
                    ?: continue
                if (highlights.isEmpty()) continue
                out.add(code to Entry(
                    versionName = obj.optString("version", ""),
                    title = obj.optString("title", "Update"),
                    highlights = highlights,
                ))
            }
            // The version code is used only for ordering and is dropped from the result.
            out.sortedByDescending { it.first }.map { it.second }
        }.getOrElse { emptyList() }
    }

    /**
     * Shows the full changelog history — every version in
     * `whats_new.json`, sorted newest-first — in one scrollable dialog
     * on [activity]'s UI thread. Returns silently if the asset is
     * missing/empty.
     */
    suspend fun showFullLog(activity: Activity) {
        val all = loadAll(activity)
        if (all.isEmpty()) return

        withContext(Dispatchers.Main) {
            // The asset was read on the IO dispatcher, so the activity may be finishing by now.
            if (activity.isFinishing) return@withContext

            val density = activity.resources.displayMetrics.density
            // Converts dp to pixels, truncating; at density 2.0, dp(20) is 40 px.
            fun dp(v: Int) = (v * density).toInt()

            val container = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(8), dp(20), dp(8))
            }

            all.forEach { entry ->
                container.addView(TextView(activity).apply {
                    // Versions without a "version" field get an empty name here, so the header
                    // shows just "v".
                    text = "v${entry.versionName}"
                    setTextColor(0xFFFFD55A.toInt())
                    textSize = 13f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setPadding(0, dp(12), 0, dp(4))
                })
                entry.highlights.forEach { point ->
                    container.addView(TextView(activity).apply {
                        text = point
                        setTextColor(0xFFFFFFFF.toInt())
                        textSize = 13f
                        setLineSpacing(0f, 1.15f)
                        setPadding(0, 0, 0, dp(8))
                    })
                }
            }

            // A ScrollView holds a single child, so all rows go into one container and a long
            // history scrolls.
            val scrollView = ScrollView(activity).apply {
                addView(container)
            }

            AlertDialog.Builder(activity, R.style.HudsonAlertDialog)
                .setTitle("📋  Update Log")
                .setView(scrollView)
                .setPositiveButton("Close", null)
                .create()
                .show()
        }
    }

    /**
     * Shows the current version's highlights once per version. Premium
     * users get the full-screen Activity; everyone else (or a failed
     * Activity launch) gets the AlertDialog.
     */
    suspend fun maybeShow(activity: Activity) {
        val prefs = AppPreferences.get(activity)
        val last = prefs.lastSeenWhatsNewVersion
        // First-ever launch (no version recorded yet) shows the current
        // version's highlights too, once onboarding is done. Subsequent
        // launches only show when current > last seen.
        if (last != 0) {
            // Shows only when 11228 is newer than the recorded version; equal or higher means this
            // version was already seen or recorded.
            if (11228 <= last) return
        } else if (!prefs.onboardingComplete) {
            // First-ever launch during onboarding — don't flood the new
            // user with a changelog before the wizard runs. Suppress the
            // dialog and silently record the current version so the
            // trigger is never re-fired for this install.
            prefs.lastSeenWhatsNewVersion = 11228
            return
        }

        // Onboarding is still running: bail out WITHOUT updating
        // lastSeenWhatsNewVersion so the version is re-checked next time.
        if (!prefs.onboardingComplete) {
            // Reached when a version is recorded (but older than 11228) and onboarding is
            // unfinished; nothing is written, so the check runs again next launch.
            return
        }

        // A watch party is active — leave the dialog for later. We don't
        // mark as seen, so the user still sees this version's highlights.
        if (RemoteWatchPartyManager.isActive) {
            return
        }

        // 11228 here must match the version in the check above and the one written on "Got it";
        // otherwise the dialog either never shows or repeats.
        val entry = loadEntry(activity, 11228) ?: return

        withContext(Dispatchers.Main) {
            // Loading ran on the IO dispatcher, so the activity may have started finishing
            // meanwhile.
            if (activity.isFinishing) return@withContext

            // Don't pop the dialog over a blocking overlay on the TvBox home.
            if (hasBlockingOverlay(activity)) return@withContext

            // Route by premium status. If launching the whats-new Activity
            // fails, fall back to the AlertDialog so the user still sees it.
            val isPremium = runCatching { prefs.isPremiumHome }.getOrDefault(false)
            if (isPremium) {
                // Only a thrown launch failure falls back to the dialog, which then marks the
                // version seen on "Got it".
                runCatching {
                    activity.startActivity(
                        Intent(
                            activity,
                            PremiumWhatsNewActivity::class.java,
                        )
                    )
                }.onFailure {
                    displayDialog(activity, entry, persistOnDismiss = true)
                }
            } else {
                displayDialog(activity, entry, persistOnDismiss = true)
            }
        }
    }

    /**
     * Builds + shows the "What's new" dialog with the given [entry].
     * When [persistOnDismiss] is true, "Got it" advances
     * [AppPreferences.lastSeenWhatsNewVersion].
     */
    private fun displayDialog(activity: Activity, entry: Entry, persistOnDismiss: Boolean) {
        // Both callers run this on Dispatchers.Main, as building and showing views requires.
        val ctx: Context = activity
        val density = ctx.resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()

        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(8))
        }

        // Version line above the highlights.
        container.addView(TextView(ctx).apply {
            text = "v${entry.versionName}"
            setTextColor(0x88FFFFFF.toInt())
            textSize = 11f
            setPadding(0, 0, 0, dp(10))
        })

        entry.highlights.forEach { point ->
            container.addView(TextView(ctx).apply {
                text = point
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 14f
                setLineSpacing(0f, 1.15f)
                setPadding(0, 0, 0, dp(10))
            })
        }

        AlertDialog.Builder(ctx, R.style.HudsonAlertDialog)
            .setTitle(entry.title)
            .setView(container)
            .setPositiveButton("Got it") { _, _ ->
                // Mark seen only on explicit dismiss so a crash before
                // this point leaves the dialog to re-appear next launch.
                if (persistOnDismiss) {
                    // A failed preference write is swallowed; the dialog still closes and the
                    // dismissal is still logged, and the version stays unrecorded.
                    runCatching {
                        AppPreferences.get(activity).lastSeenWhatsNewVersion = 11228
                    }
                }
                InternalLogBuffer.log(
                    TAG,
                    "What's New dismissed by user for v${entry.versionName}",
                )
            }
            .setCancelable(true)
            .create()
            .show()
    }

    /**
     * True when [activity] is the TvBox home and one of its blocking
     * overlays is on-screen.
     */
    private fun hasBlockingOverlay(activity: Activity): Boolean = runCatching {
        // Inside the inline runCatching this returns false from hasBlockingOverlay itself, so
        // activities other than the TvBox home never block.
        val home = activity as? TvBoxHomeActivity ?: return false
        home.isAnyBlockingOverlayVisible
    }.getOrDefault(false)
}
