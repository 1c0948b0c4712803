package com.obrivio.tv.ui.tvbox

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.HouseholdPortal

class AccountInfoActivity : AppCompatActivity() {

    private lateinit var passwordToggle: TextView
    private lateinit var editCredBtn: TextView
    private lateinit var addFromPhoneBtn: TextView
    private lateinit var refreshProviderBtn: TextView
    private lateinit var refreshEpgBtn: TextView
    private lateinit var updatesBtn: TextView
    private lateinit var betaToggleBtn: TextView
    private lateinit var epgEngineToggleBtn: TextView
    private lateinit var lanSyncToggleBtn: TextView
    private lateinit var rowSizeBtn: TextView
    private lateinit var guideModeBtn: TextView
    private lateinit var favFilterBtn: TextView
    private lateinit var pipPositionBtn: TextView
    private lateinit var previewSizeBtn: TextView
    private lateinit var homeStyleBtn: TextView
    private lateinit var weatherToggleBtn: TextView
    private lateinit var episodeFocusBtn: TextView
    private lateinit var layoutTunerBtn: TextView
    private lateinit var standbyToggleBtn: TextView
    private lateinit var pcmAudioToggleBtn: TextView
    private lateinit var zapInvertBtn: TextView
    private lateinit var timeshiftBtn: TextView
    private lateinit var volumeOverlayBtn: TextView
    private lateinit var adultFilterBtn: TextView
    private lateinit var foreignFilterBtn: TextView
    private lateinit var favoriteTeamsBtn: TextView
    private lateinit var localZipBtn: TextView
    private lateinit var parentalToggleBtn: TextView
    private lateinit var parentalPinBtn: TextView
    private lateinit var showAllCategoriesBtn: TextView
    private lateinit var profilesBtn: TextView
    private lateinit var watchPartyPluginBtn: TextView
    private lateinit var dvrPluginBtn: TextView
    private lateinit var appStorePluginBtn: TextView
    private lateinit var goveePluginBtn: TextView
    private lateinit var tmdbPluginBtn: TextView
    private lateinit var supportBtn: TextView

    /**
     * Call only after every lateinit button field has been assigned, or the first access throws
     * UninitializedPropertyAccessException. Buttons looked up as TextView? are optional in the
     * layout and are skipped when absent. The non-null lookups assume the view exists.
     */
    private fun wireContentButtons() {
        // Outside an apply block, this is the activity and it is the clicked view.
        passwordToggle.setOnClickListener { onPasswordToggleClick(this, it) }
        passwordToggle.styleBtn()

        editCredBtn.setOnClickListener { onEditCredClick(this, it) }
        editCredBtn.styleBtn()

        findViewById<TextView?>(R.id.accountAddM3uBtn)?.apply {
            setOnClickListener { onAddM3uClick(this@AccountInfoActivity, it) }
            styleBtn()
        }
        // Without a configured household portal, the phone button is hidden and never gets a
        // listener, so it cannot be reached.
        if (HouseholdPortal.isConfigured) {
            addFromPhoneBtn.setOnClickListener { onAddFromPhoneClick(this, it) }
            addFromPhoneBtn.styleBtn()
        } else {
            addFromPhoneBtn.visibility = View.GONE
        }
        refreshProviderBtn.setOnClickListener { onRefreshProviderClick(this, it) }
        refreshProviderBtn.styleBtn()
        refreshEpgBtn.setOnClickListener { onRefreshEpgClick(this, it) }
        refreshEpgBtn.styleBtn()
        findViewById<TextView?>(R.id.accountProviderAdvancedBtn)?.apply {
            // The advanced container is looked up once here and captured by the listener. Each
            // click toggles that same view instead of searching again.
            val section = this@AccountInfoActivity.findViewById<View>(R.id.accountProviderAdvancedContainer)
            setOnClickListener { onProviderAdvancedClick(section, this, it) }
            styleBtn()
        }
        updatesBtn.setOnClickListener { onUpdatesClick(this, it) }
        updatesBtn.styleBtn()
        betaToggleBtn.setOnClickListener { onBetaToggleClick(this, it) }
        betaToggleBtn.styleBtn()

        epgEngineToggleBtn.setOnClickListener { onEpgEngineToggleClick(this, it) }
        epgEngineToggleBtn.styleBtn()
        // Set the label right after wiring so the button shows the stored engine choice before any
        // click.
        updateEpgEngineToggleLabel()

        // Inside apply, this is the button, so the activity must be named as
        // this@AccountInfoActivity. The button is also passed so the handler can relabel it after
        // a change.
        findViewById<TextView>(R.id.accountScreenFitBtn).apply {
            setOnClickListener { onScreenFitClick(this@AccountInfoActivity, it) }
            styleBtn()
            updateScreenFitLabel(this)
        }
        findViewById<TextView>(R.id.accountLaunchOnBootBtn).apply {
            setOnClickListener { onLaunchOnBootClick(this@AccountInfoActivity, this, it) }
            styleBtn()
            updateLaunchOnBootLabel(this)
        }
        findViewById<TextView>(R.id.accountDemoModeBtn).apply {
            setOnClickListener { onDemoModeClick(this@AccountInfoActivity, this, it) }
            styleBtn()
            // The label is read straight from AppPreferences when the screen opens. After that,
            // only the click handler can change it.
            text = if (AppPreferences.get(this@AccountInfoActivity).demoMode) "Demo Mode: On" else "Demo Mode: Off"
        }
        findViewById<TextView>(R.id.accountGuideArtBtn).apply {
            setOnClickListener { onGuideArtClick(this@AccountInfoActivity, this, it) }
            styleBtn()
            updateGuideArtLabel(this)
        }
        findViewById<TextView>(R.id.accountAutoSwitchBtn).apply {
            setOnClickListener { onAutoSwitchClick(this@AccountInfoActivity, this, it) }
            styleBtn()
            updateAutoSwitchLabel(this)
        }
        findViewById<TextView>(R.id.accountCatchupBtn).apply {
            setOnClickListener { onCatchupClick(this@AccountInfoActivity, this, it) }
            styleBtn()
            updateCatchupLabel(this)
        }
        findViewById<TextView>(R.id.accountDvrStorageBtn).apply {
            setOnClickListener { onDvrStorageClick(this@AccountInfoActivity, it) }
            styleBtn()
            updateDvrStorageLabel(this)
        }
        findViewById<TextView>(R.id.accountDvrPostRollBtn).apply {
            setOnClickListener { onDvrPostRollClick(this@AccountInfoActivity, it) }
            styleBtn()
            updatePostRollLabel()
        }
        lanSyncToggleBtn.setOnClickListener { onLanSyncClick(this, it) }
        lanSyncToggleBtn.styleBtn()

        rowSizeBtn.setOnClickListener { onRowSizeClick(this, it) }
        rowSizeBtn.styleBtn()

        guideModeBtn.setOnClickListener { onGuideModeClick(this, it) }
        guideModeBtn.styleBtn()

        favFilterBtn.setOnClickListener { onFavFilterClick(this, it) }
        favFilterBtn.styleBtn()

        pipPositionBtn.setOnClickListener { onPipPositionClick(this, it) }
        pipPositionBtn.styleBtn()

        previewSizeBtn.setOnClickListener { onPreviewSizeClick(this, it) }
        previewSizeBtn.styleBtn()

        homeStyleBtn.setOnClickListener { onHomeStyleClick(this, it) }
        homeStyleBtn.styleBtn()
        weatherToggleBtn.setOnClickListener { onWeatherToggleClick(this, it) }
        weatherToggleBtn.styleBtn()
        episodeFocusBtn.setOnClickListener { onEpisodeFocusClick(this, it) }
        episodeFocusBtn.styleBtn()
        layoutTunerBtn.setOnClickListener { onLayoutTunerClick(this, it) }
        layoutTunerBtn.styleBtn()
        // Household
        findViewById<TextView?>(R.id.accountHouseholdBtn)?.setOnClickListener { onHouseholdClick(this, it) }
        // VOD SQL toggle + Developer Mode toggle
        findViewById<TextView>(R.id.accountVodSqlBtn).apply {
            setOnClickListener { onVodSqlClick(this@AccountInfoActivity, this, it) }
            styleBtn()
            updateVodSqlLabel(this)
        }
        findViewById<TextView>(R.id.accountDeveloperModeBtn).apply {
            setOnClickListener { onDeveloperModeClick(this@AccountInfoActivity, this, it) }
            styleBtn()
            updateDeveloperModeLabel(this)
        }
        // This runs after the VOD SQL and developer mode buttons are wired and labelled, so the
        // gating acts on buttons that are already set up.
        applyDeveloperGating()

        standbyToggleBtn.setOnClickListener { onStandbyToggleClick(this, it) }
        standbyToggleBtn.styleBtn()

        pcmAudioToggleBtn.setOnClickListener { onPcmAudioToggleClick(this, it) }
        pcmAudioToggleBtn.styleBtn()

        zapInvertBtn.setOnClickListener { onZapInvertClick(this, it) }
        zapInvertBtn.styleBtn()

        timeshiftBtn.setOnClickListener { onTimeshiftClick(this, it) }
        timeshiftBtn.styleBtn()

        volumeOverlayBtn.setOnClickListener { onVolumeOverlayClick(this, it) }
        volumeOverlayBtn.styleBtn()

        // The sports, local zip, parental PIN, show-all-categories and who's-watching buttons get
        // listeners but no styleBtn call, so they keep their look from the layout.
        adultFilterBtn.setOnClickListener { onAdultFilterClick(this, it) }
        foreignFilterBtn.setOnClickListener { onForeignFilterClick(this, it) }
        // This text replaces whatever the layout gives this button.
        favoriteTeamsBtn.text = "🏆  Sports"
        favoriteTeamsBtn.setOnClickListener { onFavoriteTeamsClick(this, it) }
        localZipBtn.setOnClickListener { onLocalZipClick(this, it) }
        adultFilterBtn.styleBtn()
        foreignFilterBtn.styleBtn()

        parentalToggleBtn.setOnClickListener { onParentalToggleClick(this, it) }
        parentalPinBtn.setOnClickListener { onParentalPinClick(this, it) }
        showAllCategoriesBtn.setOnClickListener { onShowAllCategoriesClick(this, it) }
        findViewById<TextView?>(R.id.accountWhosWatchingBtn)?.setOnClickListener { onWhosWatchingClick(this, it) }
        parentalToggleBtn.styleBtn()
        profilesBtn.setOnClickListener { onProfilesClick(this, it) }
        profilesBtn.styleBtn()

        watchPartyPluginBtn.setOnClickListener { onWatchPartyPluginClick(this, it) }
        // Plugin and account-service buttons pass Color.LTGRAY to styleBtn instead of using its
        // default.
        watchPartyPluginBtn.styleBtn(Color.LTGRAY)
        dvrPluginBtn.setOnClickListener { onDvrPluginClick(this, it) }
        dvrPluginBtn.styleBtn(Color.LTGRAY)
        appStorePluginBtn.setOnClickListener { onAppStorePluginClick(this, it) }
        appStorePluginBtn.styleBtn(Color.LTGRAY)
        goveePluginBtn.setOnClickListener { onGoveePluginClick(this, it) }
        goveePluginBtn.styleBtn(Color.LTGRAY)
        tmdbPluginBtn.setOnClickListener { onTmdbPluginClick(this, it) }
        tmdbPluginBtn.styleBtn(Color.LTGRAY)
        findViewById<TextView?>(R.id.accountAppearanceBtn)?.apply {
            // The appearance button is hidden when the screen opens, but it still gets its
            // listener and styling, so it works if it is made visible later.
            visibility = View.GONE
            setOnClickListener { onAppearanceClick(this@AccountInfoActivity, it) }
            styleBtn(Color.LTGRAY)
        }

        findViewById<TextView?>(R.id.accountRedeemBtn)?.apply {
            setOnClickListener { onRedeemClick(this@AccountInfoActivity, it) }
            styleBtn(Color.LTGRAY)
        }
        findViewById<TextView?>(R.id.accountCloudDvrBtn)?.apply {
            setOnClickListener { onCloudDvrClick(this@AccountInfoActivity, it) }
            styleBtn(Color.LTGRAY)
        }
        findViewById<TextView?>(R.id.accountDvrShareCodeBtn)?.apply {
            setOnClickListener { onDvrShareCodeClick(this@AccountInfoActivity, it) }
            styleBtn(Color.LTGRAY)
        }
        // The support and diagnostics buttons are wired without styleBtn. The diagnostics button
        // is also passed to its handler so the handler can update it.
        supportBtn.setOnClickListener { onSupportClick(this, it) }
        findViewById<TextView?>(R.id.accountSendDiagnosticsBtn)?.apply {
            setOnClickListener { onSendDiagnosticsClick(this@AccountInfoActivity, this, it) }
        }
        findViewById<TextView?>(R.id.accountDiscoverGenresBtn)?.apply {
            setOnClickListener { onDiscoverGenresClick(this@AccountInfoActivity, it) }
            styleBtn(Color.LTGRAY)
        }
    }

}
