package com.obrivio.tv.ui.tvbox

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.admin.OtaUpdateUi
import com.obrivio.tv.data.AppPreferences
import kotlinx.coroutines.launch

class AccountInfoActivity : AppCompatActivity() {

    private companion object

    private fun wireContentButtonsTogglePasswordClick(activity: AccountInfoActivity, view: View) {
                activity.togglePassword()
    }

    private fun wireContentButtonsOpenCredentials(activity: AccountInfoActivity, view: View) {
            activity.startActivity(Intent(activity, com.obrivio.tv.ui.CredentialsActivity::class.java))
    }

    private fun wireContentButtonsOpenCredentialsFromSection(activity: AccountInfoActivity, view: View) {
            activity.startActivity(Intent(activity, com.obrivio.tv.ui.CredentialsActivity::class.java))
    }

    private fun wireContentButtonsOpenHouseholdPortal(activity: AccountInfoActivity, view: View) {
            activity.startActivity(Intent(activity, com.obrivio.tv.ui.HouseholdPortalActivity::class.java))
    }

    private fun wireContentButtonsRefreshProviderClick(activity: AccountInfoActivity, view: View) {
                activity.refreshProvider()
    }

    private fun wireContentButtonsRefreshEpgClick(activity: AccountInfoActivity, view: View) {
                activity.refreshEpg()
    }

    /** Toggle the Advanced section and update the arrow in its header. */
    private fun wireContentButtonsToggleAdvancedSection(view: View?, view1: TextView, view2: View) {
                // The open state is read before flipping, so it describes the section as it was.
                // With a null view, open is false, visibility is left alone and the header still
                // gets the "▴" text.
                val open = view?.visibility == View.VISIBLE
                view?.visibility = if (open) View.GONE else View.VISIBLE
                // The arrow shows the new state: a section that was open is now closed and gets
                // "▾", and a closed one now open gets "▴".
                view1.text = if (open) "⚙  Advanced  ▾" else "⚙  Advanced  ▴"
    }

    private fun wireContentButtonsShowOtaUpdates(activity: AccountInfoActivity, view: View) {
                       OtaUpdateUi(activity).showUpdatesDialog(true)
    }

    private fun wireContentButtonsToggleBetaChannelClick(activity: AccountInfoActivity, view: View) {
                activity.toggleBetaChannel()
    }

    private fun wireContentButtonsToggleEpgEngineClick(activity: AccountInfoActivity, view: View) {
            activity.toggleEpgEngine()
    }

    private fun wireContentButtonsOpenScreenFit(activity: AccountInfoActivity, view: View) {
            activity.startActivity(Intent(activity, com.obrivio.tv.ui.ScreenFitActivity::class.java))
    }

    private fun wireContentButtonsToggleLaunchOnBoot(activity: AccountInfoActivity, view: TextView, view1: View) {
                val p = AppPreferences.get(activity)
                // The preference is flipped before the label and toast are updated, so both read
                // the new value rather than the old one.
                p.launchOnBoot = !p.launchOnBoot
                activity.updateLaunchOnBootLabel(view)
                com.obrivio.tv.ui.HudsonBrand.toast(activity,
                    if (p.launchOnBoot) "HudsonTV will open automatically when this TV turns on."
                    else "HudsonTV will no longer auto-open on startup.")
    }

    private fun wireContentButtonsToggleDemoMode(activity: AccountInfoActivity, view: TextView, view1: View) {
                val p = AppPreferences.get(activity)
                p.demoMode = !p.demoMode
                // The label is set inline here instead of through a helper. The toast says the
                // change only takes effect after a restart.
                view.text = if (p.demoMode) "Demo Mode: On" else "Demo Mode: Off"
                com.obrivio.tv.ui.HudsonBrand.toast(activity,
                    if (p.demoMode) "Demo Mode on — fictional channel names for screenshots. Restart the app to apply."
                    else "Demo Mode off — real channel names return on next app restart.")
    }

    private fun wireContentButtonsToggleGuideArt(activity: AccountInfoActivity, view: TextView, view1: View) {
                val p = AppPreferences.get(activity)
                // Flipped first so updateGuideArtLabel and the toast both see the new value.
                p.guideArtBackdrop = !p.guideArtBackdrop
                activity.updateGuideArtLabel(view)
                com.obrivio.tv.ui.HudsonBrand.toast(activity,
                    if (p.guideArtBackdrop) "Show cover art behind the guide info panel."
                    else "Guide cover art off — plain panel, fastest performance.")
    }

    private fun wireContentButtonsToggleAutoSwitch(activity: AccountInfoActivity, view: TextView, view1: View) {
                val p = AppPreferences.get(activity)
                // Flipped before the label update and toast, which both read p after the change.
                p.autoSwitchOnReminder = !p.autoSwitchOnReminder
                activity.updateAutoSwitchLabel(view)
                com.obrivio.tv.ui.HudsonBrand.toast(activity,
                    if (p.autoSwitchOnReminder) "When a reminder starts and the app is open, you'll be offered to switch to that channel."
                    else "Reminders will only notify — they won't offer to switch channels.")
    }

    private fun wireContentButtonsToggleCatchUp(activity: AccountInfoActivity, view: TextView, view1: View) {
                val p = AppPreferences.get(activity)
                // Same order as the other toggles: write the preference, refresh the label, then
                // pick the toast from the new value.
                p.catchUpEnabled = !p.catchUpEnabled
                activity.updateCatchupLabel(view)
                com.obrivio.tv.ui.HudsonBrand.toast(activity,
                    if (p.catchUpEnabled) "Catch-up on — press OK on a past or live program in the guide for \"Watch from Start\"."
                    else "Catch-up off — the \"Watch from Start\" option is hidden.")
    }

    private fun wireContentButtonsOpenDvrStorage(activity: AccountInfoActivity, view: View) {
            activity.startActivity(Intent(activity, com.obrivio.tv.ui.DVR.DvrStorageSettingsActivity::class.java))
    }

    private fun wireContentButtonsCyclePostRollClick(activity: AccountInfoActivity, view: View) {
                // The label is refreshed only after cyclePostRoll, so it shows the value the cycle
                // moved to.
                activity.cyclePostRoll()
                activity.updatePostRollLabel()
    }

    private fun wireContentButtonsToggleLanSyncClick(activity: AccountInfoActivity, view: View) {
            activity.toggleLanSync()
    }

    private fun wireContentButtonsCycleRowSizeClick(activity: AccountInfoActivity, view: View) {
                activity.cycleRowSize()
    }

    private fun wireContentButtonsToggleGuideModeClick(activity: AccountInfoActivity, view: View) {
                activity.toggleGuideMode()
    }

    private fun wireContentButtonsToggleFavFilterClick(activity: AccountInfoActivity, view: View) {
            activity.toggleFavFilter()
    }

    private fun wireContentButtonsTogglePipPositionClick(activity: AccountInfoActivity, view: View) {
                activity.togglePipPosition()
    }

    private fun wireContentButtonsCyclePreviewSizeClick(activity: AccountInfoActivity, view: View) {
                activity.cyclePreviewSize()
    }

    private fun wireContentButtonsPickHomeStyleClick(activity: AccountInfoActivity, view: View) {
            activity.pickHomeStyle()
    }

    private fun wireContentButtonsToggleWeatherModeClick(activity: AccountInfoActivity, view: View) {
            activity.toggleWeatherMode()
    }

    private fun wireContentButtonsCycleEpisodeFocusClick(activity: AccountInfoActivity, view: View) {
                activity.cycleEpisodeFocus()
    }

    private fun wireContentButtonsToggleLayoutTunerClick(activity: AccountInfoActivity, view: View) {
            activity.toggleLayoutTuner()
    }

    private fun wireContentButtonsOpenHousehold(activity: AccountInfoActivity, view: View) {
            activity.startActivity(Intent(activity, com.obrivio.tv.ui.HouseholdActivity::class.java))
    }

    private fun wireContentButtonsToggleVodDbMode(activity: AccountInfoActivity, view: TextView, view1: View) {
                val p = AppPreferences.get(activity)
                // Flip, relabel, drop the hot cache, then act on the new mode. The cache is
                // cleared in both directions so reads made after the switch do not reuse entries
                // from the other engine.
                p.vodDbMode = !p.vodDbMode
                activity.updateVodSqlLabel(view)
                // runCatching keeps a failure while clearing the cache from stopping the toggle.
                // The preference and label are already changed at this point.
                runCatching { com.obrivio.tv.data.VodCacheStore.invalidateHotCache() }
                if (p.vodDbMode) {
                    com.obrivio.tv.ui.HudsonBrand.toast(activity, "VOD SQL engine ON — seeding the database…")
                    // Seeding runs only when the engine is switched on. It is tied to the
                    // activity's lifecycleScope, so it is cancelled if the activity is destroyed
                    // first.
                    activity.lifecycleScope.launch { seedVodDatabase(activity) }
                } else {
                    com.obrivio.tv.ui.HudsonBrand.toast(activity, "VOD SQL engine OFF — back to the JSON cache.")
                }
    }

    private fun wireContentButtonsToggleDeveloperMode(activity: AccountInfoActivity, view: TextView, view1: View) {
                val p = AppPreferences.get(activity)
                // The preference is written before applyDeveloperGating runs, so the gating reads
                // the new value.
                p.developerMode = !p.developerMode
                activity.updateDeveloperModeLabel(view)
                // Called after the label update so what is shown or hidden matches the mode just
                // set.
                activity.applyDeveloperGating()
                com.obrivio.tv.ui.HudsonBrand.toast(activity,
                    if (p.developerMode) "Developer Mode on — advanced tuners revealed." else "Developer Mode off.")
    }

    private fun wireContentButtonsToggleStandbyClick(activity: AccountInfoActivity, view: View) {
            activity.toggleStandby()
    }

    private fun wireContentButtonsTogglePcmAudioClick(activity: AccountInfoActivity, view: View) {
            activity.togglePcmAudio()
    }

    private fun wireContentButtonsToggleZapInvertClick(activity: AccountInfoActivity, view: View) {
                activity.toggleZapInvert()
    }

    private fun wireContentButtonsToggleTimeshiftClick(activity: AccountInfoActivity, view: View) {
            activity.toggleTimeshift()
    }

    private fun wireContentButtonsToggleVolumeOverlayClick(activity: AccountInfoActivity, view: View) {
            activity.toggleVolumeOverlay()
    }

    private fun wireContentButtonsToggleAdultFilterClick(activity: AccountInfoActivity, view: View) {
            activity.toggleAdultFilter()
    }

    private fun wireContentButtonsToggleForeignFilterClick(activity: AccountInfoActivity, view: View) {
            activity.toggleForeignFilter()
    }

    private fun wireContentButtonsOpenSports(activity: AccountInfoActivity, view: View) {
                        activity.startActivity(Intent(activity, com.obrivio.tv.ui.manualepg.SportsActivity::class.java))
    }

    private fun wireContentButtonsShowLocalZipDialogClick(activity: AccountInfoActivity, view: View) {
            activity.showLocalZipDialog()
    }

    private fun wireContentButtonsToggleParentalClick(activity: AccountInfoActivity, view: View) {
                activity.toggleParental()
    }

    private fun wireContentButtonsShowSetParentalPinDialogClick(activity: AccountInfoActivity, view: View) {
                activity.showSetParentalPinDialog()
    }

    private fun wireContentButtonsShowAllHiddenCategoriesClick(activity: AccountInfoActivity, view: View) {
                activity.showAllHiddenCategories()
    }

    private fun wireContentButtonsShowWhosWatchingSettingsClick(activity: AccountInfoActivity, view: View) {
            activity.showWhosWatchingSettingsDialog()
    }

    private fun wireContentButtonsOpenProfileSwitch(activity: AccountInfoActivity, view: View) {
            // The boolean extra tells ProfilePickerActivity to open in switch mode. The key must
            // match the one the picker reads.
            activity.startActivity(Intent(activity, com.obrivio.tv.ui.ProfilePickerActivity::class.java)
                                .putExtra("extra_profile_switch_mode", true))
    }

    private fun wireContentButtonsToggleWatchPartyClick(activity: AccountInfoActivity, view: View) {
            activity.toggleWatchParty()
    }

    private fun wireContentButtonsToggleDvrClick(activity: AccountInfoActivity, view: View) {
            activity.toggleDvr()
    }

    private fun wireContentButtonsToggleAppStoreClick(activity: AccountInfoActivity, view: View) {
            activity.toggleAppStore()
    }

    private fun wireContentButtonsOpenGoveeSettings(activity: AccountInfoActivity, view: View) {
                val ctx = activity
                // The unlock flag is read on every click, not cached, so a change to
                // goveePluginEnabled applies the next time the button is pressed. When it is off,
                // a short toast is shown and no activity starts.
                if (AppPreferences.get(ctx).goveePluginEnabled) {
                    activity.startActivity(Intent(ctx, com.obrivio.tv.ui.govee.GoveeSettingsActivity::class.java))
                } else {
                    android.widget.Toast.makeText(ctx, "Govee plugin is not unlocked. Contact your provider.", android.widget.Toast.LENGTH_SHORT).show()
                }
    }

    private fun wireContentButtonsOpenTmdbSettings(activity: AccountInfoActivity, view: View) {
                val ctx = activity
                // Same gate as Govee, using tmdbPluginEnabled. A locked plugin gets a toast and
                // TmdbSettingsActivity is not opened.
                if (AppPreferences.get(ctx).tmdbPluginEnabled) {
                    activity.startActivity(Intent(ctx, com.obrivio.tv.ui.tvbox.TmdbSettingsActivity::class.java))
                } else {
                    android.widget.Toast.makeText(ctx, "TMDB plugin is not unlocked. Contact your provider.", android.widget.Toast.LENGTH_SHORT).show()
                }
    }

    private fun wireContentButtonsOpenAppearance(activity: AccountInfoActivity, view: View) {
            activity.startActivity(Intent(activity, com.obrivio.tv.ui.tvbox.AppearanceActivity::class.java))
    }

    private fun wireContentButtonsOpenRedeemCode(activity: AccountInfoActivity, view: View) {
            activity.startActivity(Intent(activity, com.obrivio.tv.ui.tvbox.RedeemCodeActivity::class.java))
    }

    private fun wireContentButtonsOpenCloudRecordings(activity: AccountInfoActivity, view: View) {
            activity.startActivity(Intent(activity, com.obrivio.tv.ui.DVR.CloudRecordingsActivity::class.java))
    }

    private fun wireContentButtonsPromptDvrShareCodeClick(activity: AccountInfoActivity, view: View) {
            activity.promptDvrShareCode()
    }

    private fun wireContentButtonsOpenSupportChat(activity: AccountInfoActivity, view: View) {
            activity.startActivity(Intent(activity, com.obrivio.tv.ui.SupportChatActivity::class.java))
    }

    private fun wireContentButtonsSendDiagnosticsReportClick(activity: AccountInfoActivity, view: TextView, view1: View) {
            activity.sendDiagnosticsReport(view)
    }

    /**
     * Opens a chooser first instead of starting DiscoverGenresActivity directly.
     */
    private fun wireContentButtonsShowDiscoverGenresChooserClick(activity: AccountInfoActivity, view: View) {
                activity.showDiscoverGenresChooser()
    }

    private fun showDiscoverGenresChooser() {
            // Uses the solid dialog style and a branded title so the chooser matches the app's
            // other dialogs.
            AlertDialog.Builder(this, com.obrivio.tv.R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle(brandedWwTitle("Discover Genres"))
            .setItems(arrayOf("Movies", "TV Series")) { _, which ->
                val kind = if (which == 1) "tv" else "movie"
                // DiscoverGenresActivity receives its media type as the "kind" string extra,
                // either "movie" or "tv".
                startActivity(Intent(this, com.obrivio.tv.ui.DiscoverGenresActivity::class.java)
                    .putExtra("kind", kind))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
