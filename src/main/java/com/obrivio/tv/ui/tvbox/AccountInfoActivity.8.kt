package com.obrivio.tv.ui.tvbox

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AccountInfoActivity : AppCompatActivity() {

    private lateinit var betaToggleBtn: TextView
    /**
     * Order here is the cycle order used by cyclePostRoll. 0 means off, which updatePostRollLabel
     * shows as "Off".
     */
    private val postRollChoices = intArrayOf(0, 2, 5, 10, 15)
    private lateinit var zapInvertBtn: TextView
    private lateinit var timeshiftBtn: TextView
    private lateinit var volumeOverlayBtn: TextView
    private lateinit var adultFilterBtn: TextView
    private lateinit var foreignFilterBtn: TextView
    private lateinit var standbyToggleBtn: TextView
    private lateinit var pcmAudioToggleBtn: TextView
    private lateinit var epgEngineToggleBtn: TextView
    private lateinit var weatherToggleBtn: TextView
    private lateinit var episodeFocusBtn: TextView
    private lateinit var layoutTunerBtn: TextView

    private companion object

    // ── Set Home Style ──────────────────────────────────────────────────────
    // Lets the user pick which home screen they prefer. Persists the choice
    // via AppPreferences and jumps straight to that home.
    private fun pickHomeStyle() {
        // Only these two styles are offered here. The when below also maps other stored ids, and
        // anything unknown falls back to HomeActivity.
        val options = listOf("tvbox" to "TvBox", "premium" to "Hudson Premium")
        val current = com.obrivio.tv.data.AppPreferences.get(this).homeStyle
        // The current style gets a "● " marker, and the others get two spaces so the titles line
        // up.
        val labels = options.map { (id, title) ->
            (if (id == current) "● " else "  ") + title
        }
        android.app.AlertDialog.Builder(this, com.obrivio.tv.R.style.Theme_HudsonTV_Dialog_Guide)
            .setTitle("Home Style")
            .setItems(labels.toTypedArray()) { _, which ->
                val chosen = options[which].first
                // Picking the style already in use does nothing: no save, no restart.
                if (chosen == current) return@setItems
                com.obrivio.tv.data.AppPreferences.get(this).homeStyle = chosen

                // Map the chosen style to the Activity class that renders it.
                val target: Class<*> = when (chosen) {
                    "premium" -> com.obrivio.tv.ui.premium.HudsonPremiumActivity::class.java
                    "fire"    -> com.obrivio.tv.ui.FireHomeActivity::class.java
                    "spark"   -> com.obrivio.tv.ui.SparkHomeActivity::class.java
                    "tvbox"   -> com.obrivio.tv.ui.tvbox.TvBoxHomeActivity::class.java
                    else      -> com.obrivio.tv.ui.HomeActivity::class.java  // any other style
                }
                // FLAG_ACTIVITY_CLEAR_TOP clears any activities above the target if it is already
                // in the task.
                startActivity(
                    android.content.Intent(this, target)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
                // Closes this settings screen so Back does not return to it after the home switch.
                finish()
            }
            .show()
    }

    // ── Weather ────────────────────────────────────────────────────────────
    private fun updateWeatherToggleLabel() {
        weatherToggleBtn.text = if (com.obrivio.tv.data.AppPreferences.get(this).weatherShowIcons)
            "Weather: Icons" else "Weather: Text"
    }

    private fun toggleWeatherMode() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        prefs.weatherShowIcons = !prefs.weatherShowIcons
        updateWeatherToggleLabel()
    }


    // ── Episode focus style ─────────────────────────────────────────────────
    private fun updateEpisodeFocusLabel() {
        val style = com.obrivio.tv.data.AppPreferences.get(this).episodeFocusStyle
        episodeFocusBtn.text = when (style) {
            "float"      -> "Episode Focus: Float Forward"
            "coverflow"  -> "Episode Focus: Cover Flow"
            else         -> "Episode Focus: Expand In Place"
        }
    }

    private fun cycleEpisodeFocus() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        // Cycle is expand → float → coverflow → expand. Any unknown value restarts at expand,
        // which matches the label's default of "Expand In Place".
        val next = when (prefs.episodeFocusStyle) {
            "expand"    -> "float"
            "float"     -> "coverflow"
            "coverflow" -> "expand"
            else        -> "expand"
        }
        prefs.episodeFocusStyle = next
        updateEpisodeFocusLabel()
    }

    // ── Layout tuner (developer) ──────────────────────────────────────────────
    private fun updateLayoutTunerLabel() {
        layoutTunerBtn.text = if (com.obrivio.tv.data.AppPreferences.get(this).layoutTunerEnabled)
            "Layout Tuner (dev): On" else "Layout Tuner (dev): Off"
    }

    // Developer Mode is a single master switch for everything dev/testing-only.
    // When it's OFF, every developer menu is hidden and turning it off
    // also turns off Demo Mode if it was left running.
    private fun updateDeveloperModeLabel(btn: TextView) {
        btn.text = if (com.obrivio.tv.data.AppPreferences.get(this).developerMode)
            "Developer Mode: On" else "Developer Mode: Off"
    }

    // VOD SQL engine is a developer/beta toggle — label it as such so it's
    // clear it isn't a normal user setting.
    private fun updateVodSqlLabel(btn: TextView) {
        btn.text = if (com.obrivio.tv.data.AppPreferences.get(this).vodDbMode)
            "VOD SQL Engine (dev): On" else "VOD SQL Engine (dev): Off"
    }

    /** Show/hide every developer-mode-only menu item. */
    private fun applyDeveloperGating() {
        // Developer Mode drives the visibility of every dev-only item in one pass, both hiding and
        // showing them.
        val on = com.obrivio.tv.data.AppPreferences.get(this).developerMode
        val vis = if (on) android.view.View.VISIBLE else android.view.View.GONE
        episodeFocusBtn.visibility = vis
        layoutTunerBtn.visibility = vis
        // findViewById gives null when the id is absent from the layout. Setting visibility on
        // null throws, and runCatching absorbs it, so a layout without this button still works.
        runCatching { findViewById<TextView>(com.obrivio.tv.R.id.accountVodSqlBtn).visibility = vis }
        runCatching {
            val demoBtn = findViewById<TextView>(com.obrivio.tv.R.id.accountDemoModeBtn)
            demoBtn.visibility = vis
            // Leaving Developer Mode also drops Demo Mode so it can't linger.
            if (!on && com.obrivio.tv.data.AppPreferences.get(this).demoMode) {
                com.obrivio.tv.data.AppPreferences.get(this).demoMode = false
                // The label is set directly because the button stays on screen in a GONE state and
                // would otherwise show a stale "On".
                demoBtn.text = "Demo Mode: Off"
            }
        }
    }

    private fun toggleLayoutTuner() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        prefs.layoutTunerEnabled = !prefs.layoutTunerEnabled
        updateLayoutTunerLabel()
    }

    // ── Keep Awake During Playback ────────────────────────────────────────────
    private fun updateStandbyToggleLabel() {
        standbyToggleBtn.text = if (com.obrivio.tv.data.AppPreferences.get(this).preventStandbyDuringPlayback)
            "Keep Awake: On" else "Keep Awake: Off"
    }

    // ── Update Channel (Stable / Beta) ────────────────────────────────────────
    private fun updateBetaToggleLabel() {
        betaToggleBtn.text = if (com.obrivio.tv.data.AppPreferences.get(this).joinBetaChannel)
            "Beta Updates: On" else "Beta Updates: Off"
    }

    private fun toggleBetaChannel() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        prefs.joinBetaChannel = !prefs.joinBetaChannel
        updateBetaToggleLabel()
        com.obrivio.tv.ui.HudsonBrand.toast(this,
            if (prefs.joinBetaChannel)
                "Beta updates on — you'll get early builds. Check Software Updates."
            else "Beta updates off — back to stable.", true)

        // Joining beta kicks off an update check right away on a
        // background thread.
        if (prefs.joinBetaChannel) {
            // Uses the application context rather than the Activity, so the background thread does
            // not hold on to this screen after it finishes.
            val appContext = applicationContext
            Thread {
                // Any failure in the check is swallowed, so a failing update check cannot crash
                // the app from this thread.
                runCatching {
                    com.obrivio.tv.admin.AdminUpdateChecker.checkNow(appContext, true)
                }
            }.start()
        }
    }

    private fun toggleStandby() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        prefs.preventStandbyDuringPlayback = !prefs.preventStandbyDuringPlayback
        updateStandbyToggleLabel()
    }

    // ── PCM audio output ──────────────────────────────────────────────────────
    private fun updatePcmAudioToggleLabel() {
        pcmAudioToggleBtn.text = if (com.obrivio.tv.data.AppPreferences.get(this).forcePcmAudioOutput)
            "Audio Output: PCM (software)" else "Audio Output: Auto (Dolby)"
    }

    private fun togglePcmAudio() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        prefs.forcePcmAudioOutput = !prefs.forcePcmAudioOutput
        updatePcmAudioToggleLabel()
        com.obrivio.tv.ui.HudsonBrand.toast(this,
            if (prefs.forcePcmAudioOutput)
                "Audio set to PCM — re-open a channel to apply. Fixes Dolby-related freezes; no soundbar passthrough."
            else "Audio back to Auto (Dolby passthrough). Re-open a channel to apply.", true)
    }

    // ── New EPG engine ────────────────────────────────────────────────────────
    private fun updateEpgEngineToggleLabel() {
        epgEngineToggleBtn.text = if (com.obrivio.tv.data.AppPreferences.get(this).epgDbMode)
            "New EPG Engine: On" else "New EPG Engine: Off"
    }

    // Screen fit (overscan) percentage.
    private fun updateScreenFitLabel(btn: TextView) {
        // Shown as a whole-number percent, e.g. a stored 95 reads "Fit to Screen (Overscan): 95%".
        val pct = com.obrivio.tv.data.AppPreferences.get(this).screenFitPercent
        btn.text = "Fit to Screen (Overscan): $pct%"
    }

    // Start on boot.
    private fun updateLaunchOnBootLabel(btn: TextView) {
        btn.text = if (com.obrivio.tv.data.AppPreferences.get(this).launchOnBoot)
            "Start on Boot: On" else "Start on Boot: Off"
    }

    // TvBox guide cover art.
    private fun updateGuideArtLabel(btn: TextView) {
        btn.text = if (com.obrivio.tv.data.AppPreferences.get(this).guideArtBackdrop)
            "Guide Cover Art: On" else "Guide Cover Art: Off"
    }

    // Auto-switch channel when a reminder fires.
    private fun updateAutoSwitchLabel(btn: TextView) {
        btn.text = if (com.obrivio.tv.data.AppPreferences.get(this).autoSwitchOnReminder)
            "Auto-switch on Reminder: On" else "Auto-switch on Reminder: Off"
    }

    // ── Catch-up / DVR ────────────────────────────────────────────────────────
    private fun updateCatchupLabel(btn: TextView) {
        btn.text = if (com.obrivio.tv.data.AppPreferences.get(this).catchUpEnabled)
            "Catch-up / DVR: On" else "Catch-up / DVR: Off"
    }

    private fun updateDvrStorageLabel(btn: TextView) {
        // Shows the effective default recording destination with its details.
        val d = com.obrivio.tv.data.RecordDestinationStore
        // Shows whichever destination effectiveDefault resolves, not necessarily one the user
        // picked explicitly.
        btn.text = "Recordings Storage: " + d.labelWithDetail(this, d.effectiveDefault(this))
    }

    /** Shows how long recordings keep running past the programme end (0 = off). */
    private fun updatePostRollLabel() {
        val minutes = com.obrivio.tv.data.AppPreferences.get(this).dvrPostRollMin
        // Reads the preference first, then quietly returns if this layout has no post-roll button.
        val btn = findViewById<TextView>(com.obrivio.tv.R.id.accountDvrPostRollBtn) ?: return
        // Any value of zero or below reads as Off, matching the 0 entry in postRollChoices.
        btn.text = if (minutes <= 0) "Keep Recording After End: Off"
                   else "Keep Recording After End: $minutes min"
    }

    private fun cyclePostRoll() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        // An unrecognised stored value is treated as index 1, so the next pick is index 2 (5 min).
        // Examples: 0 goes to 2, 10 goes to 15, 15 wraps to 0 (off), and an unlisted 7 goes to 5.
        val idx = postRollChoices.indexOf(prefs.dvrPostRollMin).let { if (it < 0) 1 else it }
        prefs.dvrPostRollMin = postRollChoices[(idx + 1) % postRollChoices.size]
    }

    private fun toggleEpgEngine() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        prefs.epgDbMode = !prefs.epgDbMode
        updateEpgEngineToggleLabel()
        com.obrivio.tv.ui.HudsonBrand.toast(this,
            if (prefs.epgDbMode)
                "New EPG engine ON — loads the full guide from disk (more channels, flat memory). Close and reopen HudsonTV to apply."
            else "New EPG engine OFF — back to the classic guide. Close and reopen HudsonTV to apply.", true)
    }

    // ── Invert Channel Zap ───────────────────────────────────────────────────
    private fun updateZapInvertLabel() {
        zapInvertBtn.text = if (com.obrivio.tv.data.AppPreferences.get(this).invertChannelZap)
            "Channel Zap: Inverted" else "Channel Zap: Normal"
    }

    private fun toggleZapInvert() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        prefs.invertChannelZap = !prefs.invertChannelZap
        updateZapInvertLabel()
    }

    // ── Timeshift (Catch-up) ─────────────────────────────────────────────────
    private fun updateTimeshiftLabel() {
        timeshiftBtn.text = if (com.obrivio.tv.data.AppPreferences.get(this).timeShiftEnabled)
            "Timeshift: On" else "Timeshift: Off"
    }

    private fun toggleTimeshift() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        prefs.timeShiftEnabled = !prefs.timeShiftEnabled
        updateTimeshiftLabel()
    }

    // ── Volume Overlay Toggle ────────────────────────────────────────────────
    private fun updateVolumeOverlayLabel() {
        volumeOverlayBtn.text = if (com.obrivio.tv.data.AppPreferences.get(this).showVolumeOverlay)
            "Volume Overlay: On" else "Volume Overlay: Off"
    }

    private fun toggleVolumeOverlay() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        prefs.showVolumeOverlay = !prefs.showVolumeOverlay
        updateVolumeOverlayLabel()
    }

    // ── Hide Adult Channels Toggle ───────────────────────────────────────────
    private fun updateAdultFilterLabel() {
        adultFilterBtn.text = if (com.obrivio.tv.data.AppPreferences.get(this).hideAdultChannels)
            "Adult Filter: On" else "Adult Filter: Off"
    }

    private fun updateForeignFilterLabel() {
        // The label is the inverse of the preference: showing foreign VOD means the filter is Off.
        foreignFilterBtn.text = if (com.obrivio.tv.data.AppPreferences.get(this).showForeignVod)
            "Foreign-Language Filter: Off" else "Foreign-Language Filter: On"
    }
    // Filter on = foreign-language VOD content is hidden.
    private fun toggleForeignFilter() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        prefs.showForeignVod = !prefs.showForeignVod
        updateForeignFilterLabel()
        // Drop the premium shelf snapshot and preload cache too, so the
        // Premium home doesn't keep serving the old categories.
        runCatching { com.obrivio.tv.ui.premium.vod.PremiumVodView.invalidateShelfCache() }
        runCatching { com.obrivio.tv.ui.premium.vod.PremiumVodPreloadCache.invalidate() }
        android.widget.Toast.makeText(
            this,
            if (prefs.showForeignVod) "Foreign-language content shown"
            else "Foreign-language content hidden",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }

    private fun toggleAdultFilter() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        prefs.hideAdultChannels = !prefs.hideAdultChannels
        // Apply the filter to the live categories right away.
        runCatching { syncAdultCategoryVisibility(prefs.hideAdultChannels) }
        updateAdultFilterLabel()
    }

    private fun showAllHiddenCategories() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        // toList() copies the ids into a fixed list before the loop, so the loop and the toast
        // count use the ids as they were when this started.
        val hiddenIds = prefs.hiddenLiveCategoryIds.toList()
        // An empty set returns early with its own toast, so the count in the later toast is always
        // at least 1.
        if (hiddenIds.isEmpty()) {
            android.widget.Toast.makeText(this, "No hidden categories.",
                android.widget.Toast.LENGTH_SHORT).show(); return
        }
        hiddenIds.forEach { prefs.setLiveCategoryHidden(it, false) }
        android.widget.Toast.makeText(this, "Unhid ${hiddenIds.size} categories.",
            android.widget.Toast.LENGTH_SHORT).show()
    }
}
