package com.obrivio.tv.ui.tvbox

import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.R
import kotlinx.coroutines.launch

/**
 * Settings screen whose views are grouped by section below; every lateinit field is filled in
 * bindViews, and reading one before that throws UninitializedPropertyAccessException.
 */
class AccountInfoActivity : AppCompatActivity() {

    // ── Provider Panel ─────────────────────────────────────────────────────────
    private lateinit var refreshProviderBtn: TextView
    private lateinit var refreshEpgBtn:      TextView

    // ── Support ───────────────────────────────────────────────────────────────
    private lateinit var supportBtn: TextView

    // ── Navigation ─────────────────────────────────────────────────────────────
    private lateinit var navSubscription:  TextView
    private lateinit var navProvider:      TextView
    private lateinit var navDevice:        TextView
    private lateinit var navNetwork:       TextView
    private lateinit var navGuide:         TextView
    private lateinit var navDisplay:       TextView
    private lateinit var navPlayback:      TextView
    private lateinit var navDvr:           TextView
    private lateinit var navContent:       TextView
    private lateinit var navChannels:      TextView
    private lateinit var navVod:           TextView
    private lateinit var navPlugins:       TextView
    private lateinit var navSupport:       TextView

    private lateinit var sectionSubscription: ScrollView
    private lateinit var sectionProvider:     ScrollView
    private lateinit var sectionDevice:       ScrollView
    private lateinit var sectionNetwork:      ScrollView
    private lateinit var sectionGuide:        ScrollView
    private lateinit var sectionDisplay:      ScrollView
    private lateinit var sectionPlayback:     ScrollView
    private lateinit var sectionDvr:          ScrollView
    private lateinit var sectionContent:      ScrollView
    private lateinit var sectionPlugins:      ScrollView
    private lateinit var sectionSupport:      ScrollView

    // ── Subscription & Connection ──────────────────────────────────────────────
    private lateinit var subStatusLabel:  TextView
    /**
     * Unlike the other fields, subStatus and subExpiry are not private, so code outside this class
     * can reach them; keeping that visibility keeps such callers compiling.
     */
    lateinit var subStatus:     TextView
    lateinit var subExpiry:     TextView
    private lateinit var subConnections: TextView
    /**
     * Held as a plain View rather than a TextView, so only View members are available on it.
     */
    private lateinit var subTrialRow:     View
    private lateinit var subChannelCount: TextView
    private lateinit var subMovieCount:   TextView
    private lateinit var subSeriesCount:  TextView

    // ── Provider ────────────────────────────────────────────────────────────────
    private lateinit var providerUrl:       TextView
    private lateinit var usernameView:      TextView
    private lateinit var passwordView:      TextView
    private lateinit var passwordToggle:    TextView
    private lateinit var editCredBtn:       TextView
    private lateinit var addFromPhoneBtn:   TextView

    // ── Device ──────────────────────────────────────────────────────────────────
    private lateinit var deviceModel:   TextView
    private lateinit var deviceAndroid: TextView
    private lateinit var appVersion:    TextView
    private lateinit var appBuild:      TextView
    private lateinit var updatesBtn:    TextView
    private lateinit var betaToggleBtn: TextView
    private lateinit var epgEngineToggleBtn: TextView

    // ── Network ─────────────────────────────────────────────────────────────────
    private lateinit var netIp:         TextView
    private lateinit var netType:       TextView
    private lateinit var netSignal:     TextView
    private lateinit var lanDeviceId:     TextView
    private lateinit var lanSyncToggleBtn: TextView

    // ── Guide ───────────────────────────────────────────────────────────────────
    private lateinit var rowSizeBtn:    TextView
    private lateinit var guideModeBtn:   TextView
    private lateinit var favFilterBtn:   TextView
    private lateinit var pipPositionBtn:  TextView
    private lateinit var previewSizeBtn:  TextView

    // ── Display ─────────────────────────────────────────────────────────────────
    private lateinit var homeStyleBtn:    TextView
    private lateinit var weatherToggleBtn: TextView
    private lateinit var episodeFocusBtn:  TextView
    private lateinit var layoutTunerBtn:   TextView
    private lateinit var standbyToggleBtn: TextView
    private lateinit var pcmAudioToggleBtn: TextView

    // ── Playback ─────────────────────────────────────────────────────────────────
    private lateinit var zapInvertBtn:    TextView
    private lateinit var timeshiftBtn:    TextView
    private lateinit var volumeOverlayBtn: TextView

    // ── Content ──────────────────────────────────────────────────────────────────
    private lateinit var adultFilterBtn:        TextView
    private lateinit var foreignFilterBtn:      TextView
    private lateinit var parentalToggleBtn:     TextView
    private lateinit var parentalPinBtn:        TextView
    private lateinit var showAllCategoriesBtn:  TextView
    private lateinit var profilesBtn:           TextView
    private lateinit var favoriteTeamsBtn:      TextView
    private lateinit var favoriteTeamsHintTv:   TextView
    private lateinit var localZipBtn:           TextView
    private lateinit var localZipHintTv:        TextView

    // ── Plugins ────────────────────────────────────────────────────────────────
    private lateinit var watchPartyPluginBtn: TextView
    private lateinit var dvrPluginBtn:        TextView
    private lateinit var appStorePluginBtn:   TextView
    private lateinit var goveePluginBtn:      TextView
    private lateinit var tmdbPluginBtn:       TextView

    /**
     * Call after the layout has been set, because findViewById only searches the current content
     * view. Each view's type comes from the field it is assigned to, so a layout id that points at
     * a different widget class fails when the field is assigned or first used.
     */
    private fun bindViews() {
        navSubscription  = findViewById(R.id.accountNavSubscription)
        navProvider      = findViewById(R.id.accountNavProvider)
        navDevice        = findViewById(R.id.accountNavDevice)
        navNetwork       = findViewById(R.id.accountNavNetwork)
        navGuide         = findViewById(R.id.accountNavGuide)
        navDisplay       = findViewById(R.id.accountNavDisplay)
        navPlayback      = findViewById(R.id.accountNavPlayback)
        navDvr           = findViewById(R.id.accountNavDvr)
        navContent       = findViewById(R.id.accountNavContent)
        navChannels      = findViewById(R.id.accountNavChannels)
        navVod = findViewById(R.id.accountNavVod)
        navPlugins       = findViewById(R.id.accountNavPlugins)
        navSupport       = findViewById(R.id.accountNavSupport)

        sectionSubscription = findViewById(R.id.accountSectionSubscription)
        sectionProvider     = findViewById(R.id.accountSectionProvider)
        sectionDevice       = findViewById(R.id.accountSectionDevice)
        sectionNetwork      = findViewById(R.id.accountSectionNetwork)
        sectionGuide        = findViewById(R.id.accountSectionGuide)
        sectionDisplay      = findViewById(R.id.accountSectionDisplay)
        sectionPlayback     = findViewById(R.id.accountSectionPlayback)
        sectionDvr          = findViewById(R.id.accountSectionDvr)
        sectionContent      = findViewById(R.id.accountSectionContent)
        sectionPlugins      = findViewById(R.id.accountSectionPlugins)
        sectionSupport      = findViewById(R.id.accountSectionSupport)

        subStatusLabel   = findViewById(R.id.accountSubStatusLabel)
        subStatus    = findViewById(R.id.accountSubStatus)
        subExpiry    = findViewById(R.id.accountSubExpiry)
        subConnections = findViewById(R.id.accountSubConnections)
        subTrialRow    = findViewById(R.id.accountSubTrialRow)
        subChannelCount = findViewById(R.id.accountSubChannelCount)
        subMovieCount   = findViewById(R.id.accountSubMovieCount)
        subSeriesCount  = findViewById(R.id.accountSubSeriesCount)

        providerUrl     = findViewById(R.id.accountProviderUrl)
        usernameView    = findViewById(R.id.accountUsername)
        passwordView    = findViewById(R.id.accountPassword)
        passwordToggle  = findViewById(R.id.accountPasswordToggle)
        editCredBtn     = findViewById(R.id.accountEditCredBtn)
        addFromPhoneBtn = findViewById(R.id.accountAddFromPhoneBtn)

        refreshProviderBtn = findViewById(R.id.accountRefreshProviderBtn)
        refreshEpgBtn      = findViewById(R.id.accountRefreshEpgBtn)

        deviceModel   = findViewById(R.id.accountDeviceModel)
        deviceAndroid = findViewById(R.id.accountDeviceAndroid)
        appVersion    = findViewById(R.id.accountAppVersion)
        appBuild      = findViewById(R.id.accountAppBuild)
        updatesBtn      = findViewById(R.id.accountUpdatesBtn)
        betaToggleBtn   = findViewById(R.id.accountBetaToggleBtn)
        epgEngineToggleBtn = findViewById(R.id.accountEpgEngineToggleBtn)

        netIp         = findViewById(R.id.accountNetIp)
        netType       = findViewById(R.id.accountNetType)
        netSignal     = findViewById(R.id.accountNetSignal)
        lanDeviceId     = findViewById(R.id.accountLanDeviceId)
        lanSyncToggleBtn = findViewById(R.id.accountLanSyncToggleBtn)

        rowSizeBtn    = findViewById(R.id.accountRowSizeBtn)
        guideModeBtn   = findViewById(R.id.accountGuideModeBtn)
        favFilterBtn   = findViewById(R.id.accountFavFilterBtn)
        pipPositionBtn  = findViewById(R.id.accountPipPositionBtn)
        previewSizeBtn  = findViewById(R.id.accountPreviewSizeBtn)

        homeStyleBtn    = findViewById(R.id.accountHomeStyleBtn)
        weatherToggleBtn = findViewById(R.id.accountWeatherToggleBtn)
        episodeFocusBtn  = findViewById(R.id.accountEpisodeFocusBtn)
        layoutTunerBtn   = findViewById(R.id.accountLayoutTunerBtn)
        standbyToggleBtn = findViewById(R.id.accountStandbyToggleBtn)
        pcmAudioToggleBtn = findViewById(R.id.accountPcmAudioToggleBtn)

        zapInvertBtn    = findViewById(R.id.accountZapInvertBtn)
        timeshiftBtn    = findViewById(R.id.accountTimeshiftBtn)
        volumeOverlayBtn = findViewById(R.id.accountVolumeOverlayBtn)

        adultFilterBtn        = findViewById(R.id.accountAdultFilterBtn)
        foreignFilterBtn      = findViewById(R.id.accountForeignFilterBtn)
        parentalToggleBtn     = findViewById(R.id.accountParentalToggleBtn)
        parentalPinBtn        = findViewById(R.id.accountParentalPinBtn)
        showAllCategoriesBtn  = findViewById(R.id.accountShowAllCategoriesBtn)
        profilesBtn           = findViewById(R.id.accountProfilesBtn)
        favoriteTeamsBtn      = findViewById(R.id.accountFavoriteTeamsBtn)
        favoriteTeamsHintTv   = findViewById(R.id.accountFavoriteTeamsHint)

        watchPartyPluginBtn = findViewById(R.id.accountWatchPartyPluginBtn)
        dvrPluginBtn        = findViewById(R.id.accountDvrPluginBtn)
        appStorePluginBtn   = findViewById(R.id.accountAppStorePluginBtn)
        goveePluginBtn      = findViewById(R.id.accountGoveePluginBtn)
        tmdbPluginBtn       = findViewById(R.id.accountTmdbPluginBtn)

        localZipBtn    = findViewById(R.id.accountLocalZipBtn)
        localZipHintTv = findViewById(R.id.accountLocalZipHint)

        supportBtn         = findViewById(R.id.accountSupportBtn)
    }

    /**
     * The button is disabled before the coroutine starts, so further presses cannot start a second
     * report while one is in flight. Nothing in this method enables the button again or restores
     * its label.
     */
    private fun sendDiagnosticsReport(triggerBtn: TextView) {
        triggerBtn.isEnabled = false
        triggerBtn.text = "Sending…"
        // lifecycleScope dispatches on the main thread and is cancelled when the activity is
        // destroyed, so a report still running when the screen closes is cancelled with it.
        lifecycleScope.launch {
            // Inside launch, a plain this is the CoroutineScope, so the activity has to be named
            // explicitly.
            performDiagnosticsReport(triggerBtn, this@AccountInfoActivity)
        }
    }

    /**
     * Collects a share code in a themed dialog. Pressing Add hands the raw field to
     * onDvrShareCodeConfirmed, and the text is not checked here.
     */
    private fun promptDvrShareCode() {
        val ctx = this@AccountInfoActivity
        val input = EditText(ctx).apply {
            hint = "6-character code"
            isSingleLine = true
            setTextColor(Color.WHITE)
            // CAP_CHARACTERS only asks the soft keyboard to default to capitals. Hardware keys or
            // pasted text can still put lowercase letters in the field.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }
        // Builder buttons dismiss the dialog on their own after the listener runs, and the null
        // Cancel listener means Cancel only closes it. In the Add listener, this is the activity,
        // since the lambda has no receiver of its own. The dialog and which arguments are passed
        // through unchanged.
        AlertDialog.Builder(ctx, R.style.Theme_HudsonTV_Dialog_Guide)
            .setTitle("Enter Share Code")
            .setMessage("Type the one-time code from your friend's TV. Their recording will appear under DVR → ☁ Cloud.")
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Add") { dialog, which -> onDvrShareCodeConfirmed(input, this, dialog, which) }
            .show()
    }
}
