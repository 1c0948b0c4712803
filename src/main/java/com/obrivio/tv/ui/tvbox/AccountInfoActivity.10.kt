package com.obrivio.tv.ui.tvbox

import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.FeatureFlags
import com.obrivio.tv.data.PluginRegistry
import com.obrivio.tv.ui.ProfilePickerActivity
import com.obrivio.tv.ui.ProfilePickerBackdropStore

class AccountInfoActivity : AppCompatActivity() {

    // ─── Plugin buttons ─────────────────────────────────────────────────────
    private lateinit var watchPartyPluginBtn: TextView
    private lateinit var dvrPluginBtn: TextView
    private lateinit var appStorePluginBtn: TextView
    private lateinit var goveePluginBtn: TextView
    private lateinit var tmdbPluginBtn: TextView

    private companion object {
        // No companion state currently.
    }

    // ─── Plugin visibility & toggles ────────────────────────────────────────

    private fun updatePluginsVisibility() {
        val ctx = this
        val prefs = AppPreferences.get(ctx)
        val watchParty = FeatureFlags.watchPartyEnabled(ctx)
        watchPartyPluginBtn.text = if (watchParty) "Watch Party: On" else "Watch Party: Off"
        // Disabled plugins stay visible but are dimmed to half opacity.
        watchPartyPluginBtn.alpha = if (watchParty) 1f else 0.5f

        val dvr = FeatureFlags.dvrEnabled(ctx)
        dvrPluginBtn.text = if (dvr) "DVR: On" else "DVR: Off"
        dvrPluginBtn.alpha = if (dvr) 1f else 0.5f

        appStorePluginBtn.text = if (prefs.appStoreEnabled) "App Store: On" else "App Store: Off"
        appStorePluginBtn.alpha = if (prefs.appStoreEnabled) 1f else 0.5f

        // When disabled, this button reads "Locked" instead of "Off", unlike the toggle buttons
        // above.
        goveePluginBtn.text = if (prefs.goveePluginEnabled)
            "Govee Lighting  →  Configure"
        else
            "Govee Lighting  —  Locked"
        goveePluginBtn.alpha = if (prefs.goveePluginEnabled) 1f else 0.5f

        tmdbPluginBtn.text = if (prefs.tmdbPluginEnabled)
            "TMDB Enrichment  →  Configure"
        else
            "TMDB Enrichment  —  Locked"
        tmdbPluginBtn.alpha = if (prefs.tmdbPluginEnabled) 1f else 0.5f
    }

    private fun toggleWatchParty() {
        val ctx = this
        // The flipped value is read from FeatureFlags and then written to both PluginRegistry and
        // AppPreferences. After that, the labels are refreshed from the new state.
        val newState = !FeatureFlags.watchPartyEnabled(ctx)
        PluginRegistry.setEnabled(ctx, PluginRegistry.Id.WATCH_PARTY, newState)
        AppPreferences.get(ctx).watchPartyEnabled = newState
        updatePluginsVisibility()
    }

    private fun toggleDvr() {
        val ctx = this
        val newState = !FeatureFlags.dvrEnabled(ctx)
        PluginRegistry.setEnabled(ctx, PluginRegistry.Id.DVR, newState)
        AppPreferences.get(ctx).dvrEnabled = newState
        updatePluginsVisibility()
    }

    private fun toggleAppStore() {
        val prefs = AppPreferences.get(this)
        // App Store is toggled only in AppPreferences and is not registered with PluginRegistry.
        prefs.appStoreEnabled = !prefs.appStoreEnabled
        updatePluginsVisibility()
    }

    private fun updateAllLabels() {
        updateRowSizeLabel()
        updateGuideModeLabel()
        updateFavFilterLabel()
        updatePipPositionLabel()
        updatePreviewSizeLabel()
        updateHomeStyleLabel()
        updateWeatherToggleLabel()
        updateEpisodeFocusLabel()
        updateLayoutTunerLabel()
        updateStandbyToggleLabel()
        updateZapInvertLabel()
        updateTimeshiftLabel()
        updateVolumeOverlayLabel()
        updateBetaToggleLabel()
        updateAdultFilterLabel()
        updateForeignFilterLabel()
        updateParentalLabel()
        updateParentalPinLabel()
        updateFavoriteTeamsHint()
        updateLocalZipHint()
        updatePluginsVisibility()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Back and Escape both close the screen and consume the key. Any other key falls
            // through to the default handling.
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { finish(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    // ─── Who's Watching / Profile Picker ──────────────────────
    private fun showWhosWatchingSettingsDialog() {
        val ctx = this
        val prefs = AppPreferences.get(ctx)
        // Build the list of settings rows. Each row toggles or cycles a value,
        // then re-opens this dialog so the user sees the new state.
        val rows = mutableListOf<Triple<String, String?, () -> Unit>>()

        // "Switch Profile now" — open the picker in switch mode.
        rows += Triple("👥  Switch Profile now", "Open Who's Watching") {
            startActivity(Intent(this, ProfilePickerActivity::class.java).apply {
                putExtra("extra_profile_switch_mode", true)
            })
        }

        // Show-on-launch toggle (cold start only).
        val showOnLaunch = if (prefs.showWhosWatchingOnLaunch) "On" else "Off"
        // Tapping an item in a setItems list closes the dialog. Each toggle therefore re-opens it
        // so the new value shows.
        rows += Triple("Show picker on cold start", showOnLaunch) {
            prefs.showWhosWatchingOnLaunch = !prefs.showWhosWatchingOnLaunch
            showWhosWatchingSettingsDialog()
        }

        // Auto-pick within N hours (0 = disabled / always show picker)
        val autoPickLabel = if (prefs.whosWatchingAutoPickWithinHours == 0) "Off"
            else "${prefs.whosWatchingAutoPickWithinHours}h"
        rows += Triple("Auto-pick last profile within", autoPickLabel) {
            showAutoPickPicker()
        }

        // Backdrop source
        val bsStyle = prefs.whosWatchingBackdropStyle
        // The else branch covers both "new_releases" and any unrecognised value, so this label
        // always agrees with the row the picker pre-checks.
        val bsLabel = when (bsStyle) {
            "favorites"  -> "Favorites"
            "off"        -> "Off"
            "gold"       -> "Gold gradient"
            "classics"   -> "Classics"
            "watch_later"-> "Watch Later"
            else         -> "Hybrid HudsonTV & Movies"
        }
        rows += Triple("Backdrop style", bsLabel) { showBackdropStylePicker() }

        // Show "Add Profile" tile
        val addTile = if (prefs.whosWatchingShowAddTile) "On" else "Off"
        rows += Triple("Show \"+ Add Profile\" tile", addTile) {
            prefs.whosWatchingShowAddTile = !prefs.whosWatchingShowAddTile
            showWhosWatchingSettingsDialog()
        }

        // Require PIN for adult profiles
        val reqPin = if (prefs.whosWatchingRequirePinForAdult) "On" else "Off"
        rows += Triple("Require PIN to enter adult profile", reqPin) {
            prefs.whosWatchingRequirePinForAdult = !prefs.whosWatchingRequirePinForAdult
            showWhosWatchingSettingsDialog()
        }

        // LAN + cloud discoverability
        val discoverable = prefs.profileDiscoverableOnNetwork
        // A when on a Boolean with both branches is exhaustive, so it needs no else.
        val discLabel = when (discoverable) {
            true  -> "On (LAN + cloud)"
            false -> "Off (private)"
        }
        rows += Triple("Discoverable to HudsonTV peers", discLabel) {
            prefs.profileDiscoverableOnNetwork = !prefs.profileDiscoverableOnNetwork
            showWhosWatchingSettingsDialog()
        }

        // map keeps the order of rows, so the `which` index from the click maps straight back to
        // the same row's action.
        val display = rows.map { "${it.first}   ·   ${it.second}" }.toTypedArray()
        AlertDialog.Builder(ctx, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle(brandedWwTitle("Who's Watching"))
            .setItems(display) { _, which ->
                rows[which].third.invoke()
            }
            .setNegativeButton("Done", null)
            .show()
    }

    /** "HudsonTV — <subtitle>" dialog title with the "TV" part coloured gold. */
    private fun brandedWwTitle(subtitle: String): CharSequence {
        val full = "HudsonTV — $subtitle"
        val span = SpannableString(full)
        // This takes the first "TV" in the string, which is always inside the "HudsonTV" prefix.
        // For example, "HudsonTV — X" gives idx 6, so characters 6 to 7 are coloured.
        val idx = full.indexOf("TV")
        if (idx >= 0) {
            span.setSpan(
                ForegroundColorSpan(0xFFFFD55A.toInt()),
                idx, idx + 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return span
    }

    /** Picker for the auto-pick window. 0 = disabled (always show picker),
     *  larger values widen the "treat as returning user" window. Persisted
     *  to [AppPreferences.whosWatchingAutoPickWithinHours]. */
    private fun showAutoPickPicker() {
        val ctx = this
        val prefs = AppPreferences.get(ctx)
        // hours and labels are parallel arrays. Both must keep the same length and order, because
        // `which` indexes into hours.
        val hours = intArrayOf(0, 1, 4, 12, 24)
        val labels = arrayOf("Off (always show picker)", "Within 1 hour", "Within 4 hours", "Within 12 hours", "Within 24 hours")
        val current = prefs.whosWatchingAutoPickWithinHours
        // indexOf gives -1 when the stored hour count is not one of the offered values, for
        // example 6. Clamping to 0 then pre-checks the "Off" row, so an unknown value never leaves
        // the list with nothing checked.
        val idx = hours.indexOf(current).coerceAtLeast(0)
        AlertDialog.Builder(ctx, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle(brandedWwTitle("Auto-pick last profile"))
            .setSingleChoiceItems(labels, idx) { dlg, which ->
                prefs.whosWatchingAutoPickWithinHours = hours[which]
                // A single-choice list does not close itself when tapped, so it is dismissed
                // before the settings dialog is re-opened.
                dlg.dismiss()
                showWhosWatchingSettingsDialog()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Picker for the profile-picker backdrop style. Persisted to
     *  [AppPreferences.whosWatchingBackdropStyle]. */
    private fun showBackdropStylePicker() {
        val ctx = this
        val prefs = AppPreferences.get(ctx)
        // styles and labels are parallel arrays. Row 0 doubles as the fallback for unknown stored
        // values.
        val styles = arrayOf("new_releases", "favorites", "watch_later", "classics", "gold", "off")
        val labels = arrayOf(
            "Hybrid HudsonTV & Movies",
            "Your Favorites",
            "Your Watch Later",
            "Your Classics",
            "Gold gradient",
            "Off (plain black)"
        )
        val current = prefs.whosWatchingBackdropStyle
        // A stored style missing from the list, for example one that was later removed, pre-checks
        // row 0 ("new_releases"). This matches the else branch of the label shown in the main
        // dialog.
        val idx = styles.indexOf(current).coerceAtLeast(0)
        AlertDialog.Builder(ctx, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle(brandedWwTitle("Backdrop style"))
            .setSingleChoiceItems(labels, idx) { dlg, which ->
                val newVal = styles[which]
                // The comparison must be made before the write below. Re-selecting the current
                // style keeps the cached backdrop frames.
                val changed = prefs.whosWatchingBackdropStyle != newVal
                prefs.whosWatchingBackdropStyle = newVal
                if (changed) {
                    // Drop cached frames so the picker re-fetches from the
                    // freshly-selected source the next time it opens.
                    ProfilePickerBackdropStore.invalidate()
                }
                dlg.dismiss()
                showWhosWatchingSettingsDialog()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private data class ProviderCard(
        val root: LinearLayout,
        val statusLabel: TextView,
        val expiryLabel: TextView,
        val connectionsLabel: TextView
    )

    private enum class Section {
        SUBSCRIPTION,
        PROVIDER,
        DEVICE,
        NETWORK,
        GUIDE,
        DISPLAY,
        PLAYBACK,
        DVR,
        CONTENT,
        PLUGINS,
        SUPPORT
    }
}
