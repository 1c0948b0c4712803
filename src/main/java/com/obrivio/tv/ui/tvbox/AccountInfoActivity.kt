/*
 * Implements a remote-driven settings screen in which a rail of nav buttons picks one of eleven
 * scrollable panels, and each panel's buttons flip or cycle values in AppPreferences and then
 * repaint their own labels. onCreate binds the views, wires the listeners and paints static and
 * cached values. It then starts coroutines that fetch live subscription data for the primary and
 * secondary providers and the content counts, and those results overwrite the same views. Focus
 * moves on the rail schedule a debounced preview through navHandler and pendingSection, while a
 * click or DPAD_RIGHT opens a section at once; currentSection is shared by showSection, the rail
 * styling and onResume. Dialogs for PINs, ZIP entry, share codes and profile-picker options are
 * built in code rather than inflated.
 */
package com.obrivio.tv.ui.tvbox

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.google.gson.JsonParser
import com.obrivio.tv.R
import com.obrivio.tv.admin.OtaUpdateUi
import com.obrivio.tv.admin.SubscriptionCache
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.FeatureFlags
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.data.HouseholdPortal
import com.obrivio.tv.data.HouseholdProfileSync
import com.obrivio.tv.data.LocalStationsManager
import com.obrivio.tv.data.ParentalGate
import com.obrivio.tv.data.PluginRegistry
import com.obrivio.tv.data.ProviderReachability
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.ui.HudsonBrand
import com.obrivio.tv.ui.ProfilePickerActivity
import com.obrivio.tv.ui.ProfilePickerBackdropStore
import com.obrivio.tv.ui.ProfilesStore
import com.obrivio.tv.ui.remote.RemoteServerManager
import com.obrivio.tv.ui.remote.RemoteWarmupManager
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.obrivio.tv.ui.tvbox.loadContentCounts as contentCounts

class AccountInfoActivity : AppCompatActivity() {
    /**
     * Each value is paired with one rail button in navItems and one panel in sectionPanels, and
     * showSection uses it to decide which panel is visible and which labels to refresh. A new
     * value needs an entry in both tables, or it will have no button to reach it or no panel to
     * show.
     */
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

    private companion object {
        /**
         * Used as the stroke colour of both the background ring and the foreground ring that
         * refreshHeaderAvatar draws around the header avatar.
         */
        @Deprecated("Legacy gold accent color")
        const val GOLD_SELECTOR = -10918
        // No companion state currently.
    }

    /**
     * The section whose panel is visible now. updateNavButtonStyle reads it to mark the active
     * rail item, the preview runnable compares against it to skip redundant work, and onResume
     * checks it to decide whether to re-read the network state.
     */
    private var currentSection: Section = Section.SUBSCRIPTION

    // Runs the delayed section preview while focus moves along the rail.
    private val navHandler        = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * The preview runnable last posted to navHandler, kept so a later focus move, a click or
     * DPAD_RIGHT can remove it before it runs; the runnable sets it back to null when it fires.
     */
    private var pendingSection: Runnable? = null

    // Nav rail
    private lateinit var navSubscription: TextView
    private lateinit var navProvider: TextView
    private lateinit var navDevice: TextView
    private lateinit var navNetwork: TextView
    private lateinit var navGuide: TextView
    private lateinit var navDisplay: TextView
    private lateinit var navPlayback: TextView
    private lateinit var navDvr: TextView
    private lateinit var navContent: TextView

    // ── Config-panel state ────────────────────────────────────────────────────

    private lateinit var navChannels: TextView
    private lateinit var navVod: TextView
    private lateinit var navPlugins: TextView
    private lateinit var navSupport: TextView

    // Panels
    private lateinit var sectionSubscription: ScrollView
    private lateinit var sectionProvider: ScrollView
    private lateinit var sectionDevice: ScrollView
    private lateinit var sectionNetwork: ScrollView
    private lateinit var sectionGuide: ScrollView
    private lateinit var sectionDisplay: ScrollView
    private lateinit var sectionPlayback: ScrollView
    private lateinit var sectionDvr: ScrollView
    private lateinit var sectionContent: ScrollView
    private lateinit var sectionPlugins: ScrollView
    private lateinit var sectionSupport: ScrollView

    // ── Views ───────────────────────────────────────────────────────────────

    // Subscription
    private lateinit var subStatusLabel:    TextView
    lateinit var subStatus:     TextView
    internal lateinit var subExpiry: TextView
    private lateinit var subTrialRow:     View
    private lateinit var subConnections: TextView
    private lateinit var subMovieCount: TextView
    private lateinit var subSeriesCount: TextView
    private lateinit var subChannelCount: TextView
    private lateinit var episodeFocusBtn: TextView

    private lateinit var usernameView: TextView

    // ── Provider ────────────────────────────────────────────────────────────────
    private lateinit var providerUrl:       TextView

    // Account
    private lateinit var passwordView:      TextView
    private lateinit var passwordToggle: TextView

    /**
     * True while passwordView shows the stored password. bindStaticFields sets it to false on
     * every create and resume, so returning to this screen masks the password again.
     */
    private var passwordVisible = false

    // ── Provider Panel ─────────────────────────────────────────────────────────
    private lateinit var refreshProviderBtn: TextView
    private lateinit var editCredBtn: TextView
    private lateinit var addFromPhoneBtn: TextView

    // ── Device ──────────────────────────────────────────────────────────────────
    private lateinit var deviceModel:   TextView
    private lateinit var deviceAndroid: TextView
    private lateinit var lanDeviceId: TextView

    // Customize
    private lateinit var lanSyncToggleBtn:  TextView
    private lateinit var layoutTunerBtn: TextView

    // Network
    private lateinit var netType:           TextView

    // ── Network ─────────────────────────────────────────────────────────────────
    private lateinit var netIp:         TextView
    private lateinit var netSignal: TextView

    // ── Guide ───────────────────────────────────────────────────────────────────
    private lateinit var rowSizeBtn:    TextView
    private lateinit var guideModeBtn: TextView
    private lateinit var showAllCategoriesBtn: TextView
    private lateinit var weatherToggleBtn: TextView

    // ── Playback ─────────────────────────────────────────────────────────────────
    private lateinit var zapInvertBtn:    TextView

    // ── Display ─────────────────────────────────────────────────────────────────
    private lateinit var homeStyleBtn:    TextView

    private lateinit var refreshEpgBtn: TextView

    private lateinit var timeshiftBtn: TextView
    private lateinit var previewSizeBtn: TextView
    private lateinit var pipPositionBtn: TextView
    private lateinit var standbyToggleBtn: TextView
    private lateinit var volumeOverlayBtn: TextView
    private lateinit var betaToggleBtn: TextView
    private lateinit var epgEngineToggleBtn: TextView
    private lateinit var pcmAudioToggleBtn: TextView

    private lateinit var dvrPluginBtn: TextView

    private lateinit var favFilterBtn: TextView
    private lateinit var foreignFilterBtn: TextView

    // ── Content ──────────────────────────────────────────────────────────────────
    private lateinit var adultFilterBtn:        TextView
    private lateinit var favoriteTeamsBtn: TextView
    private lateinit var favoriteTeamsHintTv: TextView
    private lateinit var localZipBtn: TextView
    private lateinit var localZipHintTv: TextView
    private lateinit var parentalToggleBtn: TextView
    private lateinit var parentalPinBtn: TextView
    private lateinit var profilesBtn: TextView

    private lateinit var tmdbPluginBtn: TextView
    private lateinit var appStorePluginBtn: TextView

    // ── Plugins ────────────────────────────────────────────────────────────────
    private lateinit var watchPartyPluginBtn: TextView
    private lateinit var goveePluginBtn: TextView

    // ── Support ───────────────────────────────────────────────────────────────
    private lateinit var supportBtn: TextView
    private lateinit var updatesBtn: TextView
    private lateinit var appVersion: TextView
    private lateinit var appBuild: TextView

    /**
     * Lazy because the rail TextViews are lateinit: the list must first be read after bindViews
     * has assigned them, otherwise reading a field throws. The order here is the order in which
     * wireNavRail attaches listeners.
     */
    private val navItems: List<Pair<TextView, Section>> by lazy {
        listOf(
            navSubscription to Section.SUBSCRIPTION,
            navProvider to Section.PROVIDER,
            navDevice to Section.DEVICE,
            navNetwork to Section.NETWORK,
            navGuide to Section.GUIDE,
            navDisplay to Section.DISPLAY,
            navPlayback to Section.PLAYBACK,
            navDvr to Section.DVR,
            navContent to Section.CONTENT,
            navPlugins to Section.PLUGINS,
            navSupport to Section.SUPPORT
        )
    }
    /**
     * Lazy for the same reason as navItems: it captures the panel ScrollViews, so it may only be
     * touched after bindViews. showSection walks it to make exactly the chosen panel visible.
     */
    private val sectionPanels: Map<Section, ScrollView> by lazy {
        mapOf(
            Section.SUBSCRIPTION to sectionSubscription,
            Section.PROVIDER to sectionProvider,
            Section.DEVICE to sectionDevice,
            Section.NETWORK to sectionNetwork,
            Section.GUIDE to sectionGuide,
            Section.DISPLAY to sectionDisplay,
            Section.PLAYBACK to sectionPlayback,
            Section.DVR to sectionDvr,
            Section.CONTENT to sectionContent,
            Section.PLUGINS to sectionPlugins,
            Section.SUPPORT to sectionSupport
        )
    }
    /**
     * Accessors used by wireNavRail and showSection; both return the same lazily built instances
     * as the properties.
     */
    @JvmName("navItemsList")
    private fun getNavItems(): List<Pair<TextView, Section>> = navItems
    @JvmName("sectionPanelsMap")
    private fun getSectionPanels(): Map<Section, ScrollView> = sectionPanels
    /**
     * Minute values stepped through by cyclePostRoll, wrapping from the last back to the first;
     * updatePostRollLabel shows 0 as Off.
     */
    private val postRollChoices = intArrayOf(0, 2, 5, 10, 15)

    // Debounced preview: only the last section scheduled within 140 ms is shown.
    private fun scheduleSectionPreview(section: Section) {
        // Cancel the previous pending preview first so at most one runnable is queued; without
        // this, scrolling quickly down the rail would flash every section passed over.
        pendingSection?.let { navHandler.removeCallbacks(it) }
        // Example: focus goes Subscription, Provider, Device within 100 ms; the Provider runnable
        // is removed, and only Device is shown, 140 ms after the last move. The section check
        // skips work when a click already opened the same section during the delay.
        val runnable = Runnable {
            pendingSection = null
            if (section != currentSection) showSection(section, moveFocus = false)
        }
        pendingSection = runnable
        navHandler.postDelayed(runnable, 140L)
    }

    /**
     * Order matters here: the view fields must exist before anything is wired or painted, the
     * cached subscription is shown before the live fetch replaces it, and the first section is
     * shown before rail focus is requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_info)

        // Must run first, since every later step reads the lateinit view fields and navItems and
        // sectionPanels capture them when first read.
        bindViews()
        wireNavRail()
        wireContentButtons()
        applyPremiumSettingsVisibility()
        bindStaticFields()
        // Paints the last persisted subscription text so the panel is not empty while
        // fetchSubscriptionLive's coroutine waits on the network.
        bindCachedSubscription()

        // Open the Who's Watching settings dialog directly when requested,
        // once the window is attached.
        if (intent?.getBooleanExtra("extra_open_ww_settings", false) == true) {
            // Posting to the decor view defers the dialog until the current frame's work is done
            // and the window is attached to host it.
            window.decorView.post { showWhosWatchingSettingsDialog() }
        }

        // Live-fetch fresh subscription data; the cached values bound above
        // stay on screen until it arrives.
        fetchSubscriptionLive()

        // Show subscription status for each additional provider.
        bindSecondaryProviderSubscriptions()

        // Runs in the background and fills the channel, movie and series counts when it finishes;
        // a failure leaves the counters as the layout set them.
        loadContentCounts()

        // Paints labels for all sections at once, so panels not yet opened already carry current
        // values; showSection refreshes only the opened one.
        updateAllLabels()
        // moveFocus is false because focus is placed on the first rail item on the next line, not
        // inside the panel.
        showSection(Section.SUBSCRIPTION, moveFocus = false)
        // Give the first nav item focus after layout.
        navSubscription.post { navSubscription.requestFocus() }
    }

    /**
     * Re-reads everything that an activity started from here may have changed, such as
     * credentials, screen fit, DVR storage, profile avatar and connectivity. On first start this
     * runs straight after onCreate, so static fields and labels are painted twice.
     */
    override fun onResume() {
        super.onResume()
        // Also resets password masking and rebuilds the source cards, picking up providers added
        // in the credentials or household screens.
        bindStaticFields()
        updateAllLabels()
        // Refresh the screen-fit summary on every resume.
        runCatching {
            // Any exception here, such as a missing view, is caught so the later refresh steps in
            // onResume still run.
            updateScreenFitLabel(findViewById(R.id.accountScreenFitBtn))
        }
        // Refresh the DVR storage summary on every resume.
        runCatching {
            updateDvrStorageLabel(findViewById(R.id.accountDvrStorageBtn))
        }
        // Refresh the Network panel in case connectivity changed while away.
        if (currentSection == Section.NETWORK) populateNetworkSection()
        // Show the active Who's Watching profile's avatar in the header.
        refreshHeaderAvatar()
    }

    /** Paint the header avatar with the active Who's Watching profile: its
     *  uploaded image if present, else its avatar resource, else the default. */
    private fun refreshHeaderAvatar() {
        // Returns quietly when the layout has no header avatar, so this works with layouts that
        // omit it.
        val iv = findViewById<ImageView?>(R.id.accountHeaderAvatar) ?: return
        val fallbackRes = R.drawable.avatar_hudson_f_1
        val ctx: Context = this
        val activeName = ProfilesStore.getActiveName(ctx)
        // Profiles are matched to the active name without regard to case; when none matches, match
        // is null and the default avatar resource is used.
        val match = ProfilesStore.getProfiles(ctx).firstOrNull { it.name.equals(activeName, ignoreCase = true) }
        val profileRes = match?.avatarRes
        // A resource id of 0 or the launcher icon counts as no avatar. Example: a profile whose
        // avatarRes is R.mipmap.ic_launcher_round gets fallbackRes instead.
        val resolvedRes = if (profileRes != null && profileRes != 0 && profileRes != R.mipmap.ic_launcher_round)
            profileRes else fallbackRes
        // An uploaded image file takes precedence over any resource, but only if it is present on
        // disk at this moment.
        val uploadedFile = match?.let { ProfilesStore.resolveAvatarFile(ctx, it) }
        val uploadedExists = uploadedFile != null && uploadedFile.exists()
        // The !! cannot fail because uploadedExists is only true when uploadedFile is non-null;
        // data is either a File or an Int resource id, both of which Coil accepts.
        val data: Any = if (uploadedExists) uploadedFile!! else resolvedRes
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.setPadding(0, 0, 0, 0)
        // Gold ring around the avatar.
        val density = resources.displayMetrics.density
        fun dp(value: Int): Int = (value * density).toInt()
        // The background oval paints a fill and ring behind the image; a second, transparent oval
        // with the same stroke is set as the foreground so the ring is drawn over the loaded
        // bitmap and is not hidden by it.
        val ringBg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFF26263F.toInt())
            setStroke(dp(2), GOLD_SELECTOR)
        }
        iv.background = ringBg
        val ringFg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0x00000000)
            setStroke(dp(2), GOLD_SELECTOR)
        }
        iv.foreground = ringFg
        // Clipping the view to an oval matches the circular crop below, so square content or
        // padding never shows outside the ring.
        iv.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        iv.clipToOutline = true
        // Coil loads asynchronously into the ImageView; the circle-crop transformation shapes the
        // bitmap itself, complementing the outline clip applied to the view.
        val loader = Coil.imageLoader(ctx)
        val request = ImageRequest.Builder(ctx)
            .data(data)
            .target(iv)
            .transformations(CircleCropTransformation())
            .build()
        loader.enqueue(request)
    }

    /**
     * Assigns the lateinit view fields from activity_account_info; each id must exist in that
     * layout, since the results are stored in non-null fields. Optional controls are instead
     * looked up later with nullable types at the point of use.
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
     * Disables the button while the report is being sent so a second press cannot start another;
     * performDiagnosticsReport writes the final outcome text into the same button.
     */
    private fun sendDiagnosticsReport(triggerBtn: TextView) {
        triggerBtn.isEnabled = false
        triggerBtn.text = "Sending…"
        lifecycleScope.launch {
            performDiagnosticsReport(triggerBtn, this@AccountInfoActivity)
        }
    }

    /**
     * Collects a share code in a single-line field that capitalises letters as typed; the Add
     * button hands the field and this activity to onDvrShareCodeConfirmed, which redeems the code
     * in the background.
     */
    private fun promptDvrShareCode() {
        val ctx = this@AccountInfoActivity
        val input = EditText(ctx).apply {
            hint = "6-character code"
            isSingleLine = true
            setTextColor(Color.WHITE)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }
        // Cancel passes a null listener, so it only closes the dialog without redeeming anything.
        AlertDialog.Builder(ctx, R.style.Theme_HudsonTV_Dialog_Guide)
            .setTitle("Enter Share Code")
            .setMessage("Type the one-time code from your friend's TV. Their recording will appear under DVR → ☁ Cloud.")
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Add") { dialog, which -> onDvrShareCodeConfirmed(input, this, dialog, which) }
            .show()
    }

    /**
     * Wires three paths per rail item: focus restyles the item and schedules a debounced preview,
     * while a click or DPAD_RIGHT cancels that preview and opens the section with focus moved into
     * its panel.
     */
    private fun wireNavRail() {
        for ((btn, section) in getNavItems()) {
            btn.setOnClickListener {
                // Open immediately, cancelling any pending preview.
                pendingSection?.let { navHandler.removeCallbacks(it) }
                // moveFocus is true so the user lands on the first control of the panel they
                // chose, not back on the rail.
                showSection(section, moveFocus = true)
            }
            // The restyle runs before scheduling so the gold focus highlight appears at once, even
            // though the panel switch waits for the debounce.
            btn.setOnFocusChangeListener { _, hasFocus ->
                updateNavButtonStyle(btn, section, hasFocus)
                if (hasFocus) scheduleSectionPreview(section)
            }
            // DPAD_RIGHT on a rail item also opens its section.
            btn.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Reacting to ACTION_DOWN only opens the section once per press, and returning
                    // true consumes the key so the default focus search does not also move focus
                    // to the right.
                    pendingSection?.let { navHandler.removeCallbacks(it) }
                    showSection(section, moveFocus = true)
                    true
                } else false
            }
        }
        // Manage Channels and VOD navigate straight to their own activities.
        wireActionTab(navChannels, ManageChannelsActivity::class.java)
        // Channels and VOD are not in navItems, so they have no panel here and get their own focus
        // styling from wireActionTab.
        wireActionTab(navVod,      VodManagerActivity::class.java)

        // What's New tab.
        findViewById<TextView?>(R.id.accountNavWhatsNew)?.apply {
            // What's New is looked up as nullable, so a layout without it is skipped; it is styled
            // by hand because it is not part of navItems.
            onFocusChangeListener = android.view.View.OnFocusChangeListener { _, hasFocus ->
                setTextColor(if (hasFocus) 0xFF0A0A14.toInt() else 0x88FFFFFF.toInt())
                setBackgroundColor(if (hasFocus) 0xFFFFD55A.toInt() else 0x00000000)
            }
            setOnClickListener { lifecycleScope.launch { com.obrivio.tv.app.openWhatsNew(this@AccountInfoActivity) } }
        }

        // Sync household profiles.
        findViewById<TextView>(R.id.accountNavSyncProfiles).apply {
            // Same focus colours as the rail items in updateNavButtonStyle, but with no active
            // state, because this item never opens a panel.
            onFocusChangeListener = android.view.View.OnFocusChangeListener { _, hasFocus ->
                setTextColor(if (hasFocus) 0xFF0A0A14.toInt() else 0x88FFFFFF.toInt())
                setBackgroundColor(if (hasFocus) 0xFFFFD55A.toInt() else 0x00000000)
            }
            // Shows a toast before starting so the user knows the press registered; the result
            // arrives later through the callback.
            setOnClickListener {
                HudsonBrand.toast(this@AccountInfoActivity, "Syncing household profiles…")
                // The callback may arrive after the user has left, so it exits when the activity
                // is finishing or destroyed instead of toasting over another screen.
                HouseholdProfileSync.syncNow(this@AccountInfoActivity) { added, changed, error ->
                    if (isFinishing || isDestroyed) return@syncNow
                    // An error wins over any names received. Example: added = [kids, mom] gives "✦
                    // New profiles from your household: Kids, Mom"; with no additions, changed
                    // picks between the two plain messages.
                    val msg = when {
                        error != null -> "Sync failed — check your connection"
                        added.isNotEmpty() -> buildString {
                            append("✦ New profile")
                            if (added.size > 1) append("s")
                            append(" from your household: ")
                            append(added.joinToString(", ") { it.replaceFirstChar { c -> c.uppercase() } })
                        }
                        else -> if (changed) "Profiles updated from your household"
                                else "Profiles are up to date"
                    }
                    HudsonBrand.toast(this@AccountInfoActivity, msg, true)
                }
            }
        }
    }

    /**
     * With the premium home active, the Guide tab and the guide-art button are greyed out.
     */
    private fun applyPremiumSettingsVisibility() {
        // Runs once from onCreate and only ever disables; switching away from the premium home
        // re-enables the items only when the activity is created again.
        val isPremium = com.obrivio.tv.data.AppPreferences.get(this).isPremiumHome
        if (!isPremium) return
        greyOut(navGuide)
        greyOut(findViewById(R.id.accountGuideArtBtn))
    }

    /**
     * Null is ignored so optional views can be passed directly. Clearing focusability makes DPAD
     * navigation skip the view, and alpha 0.35 marks it as unavailable; navGuide keeps its
     * listeners but cannot receive focus or clicks.
     */
    private fun greyOut(v: android.view.View?) {
        v ?: return
        v.isEnabled = false
        v.isFocusable = false
        v.isFocusableInTouchMode = false
        v.isClickable = false
        v.alpha = 0.35f
    }

    /**
     * Updates currentSection before restyling so updateNavButtonStyle marks the new section
     * active, and refreshes the labels of the shown panel because a toggle elsewhere may have
     * changed them.
     */
    private fun showSection(section: Section, moveFocus: Boolean = true) {
        currentSection = section
        // Exactly one panel ends up VISIBLE; the rest use GONE so they take no layout space in the
        // shared container.
        for ((s, panel) in getSectionPanels()) panel.visibility =
            if (s == section) android.view.View.VISIBLE else android.view.View.GONE
        // Every rail item is restyled, not just the old and new ones, and each keeps its focus
        // highlight through btn.isFocused.
        for ((btn, s) in getNavItems()) updateNavButtonStyle(btn, s, btn.isFocused)

        // Only these panels have labels refreshed on open; the others rely on updateAllLabels,
        // bindStaticFields and onResume.
        when (section) {
            Section.GUIDE   -> { updateRowSizeLabel(); updateGuideModeLabel(); updateFavFilterLabel(); updatePipPositionLabel(); updatePreviewSizeLabel() }
            Section.DISPLAY -> { updateHomeStyleLabel(); updateWeatherToggleLabel(); updateEpisodeFocusLabel(); updateLayoutTunerLabel() }
            Section.NETWORK-> populateNetworkSection()
            Section.PLAYBACK-> { updateStandbyToggleLabel(); updatePcmAudioToggleLabel(); updateZapInvertLabel(); updateVolumeOverlayLabel() }
            Section.DVR     -> { updateTimeshiftLabel(); updateCatchupLabel(findViewById(R.id.accountCatchupBtn)); updateDvrStorageLabel(findViewById(R.id.accountDvrStorageBtn)); updatePostRollLabel(); updatePluginsVisibility() }
            Section.CONTENT -> { updateAdultFilterLabel(); updateForeignFilterLabel(); updateParentalLabel(); updateParentalPinLabel(); updateFavoriteTeamsHint(); updateLocalZipHint() }
            Section.PLUGINS -> updatePluginsVisibility()
            else -> {}
        }

        // Auto-focus the first interactive child in the newly visible panel.
        if (moveFocus) {
            // Posted so the newly visible panel has been laid out; the first focusable that is
            // shown and has a non-zero size gets focus, and the panel itself is excluded so focus
            // does not sit on the ScrollView.
            getSectionPanels()[section]?.let { panel ->
                panel.post {
                    val focusable = arrayListOf<android.view.View>()
                    panel.addFocusables(focusable, android.view.View.FOCUS_DOWN, android.view.View.FOCUSABLES_ALL)
                    focusable.firstOrNull { v ->
                        v !== panel && v.isShown && v.width > 0 && v.height > 0
                    }?.requestFocus()
                }
            }
        }
    }

    /**
     * Focus wins over active, and active wins over idle: a focused item gets dark text on gold,
     * the current section gets white on dark blue, and others get dim text on a transparent
     * background.
     */
    private fun updateNavButtonStyle(btn: TextView, section: Section, hasFocus: Boolean) {
        val active = section == currentSection
        btn.setTextColor(when {
            hasFocus -> 0xFF0A0A14.toInt()
            active   -> 0xFFFFFFFF.toInt()
            else     -> 0x88FFFFFF.toInt()
        })
        btn.setBackgroundColor(when {
            hasFocus -> 0xFFFFD55A.toInt()   // gold
            active   -> 0xFF18203E.toInt()
            else     -> 0x00000000
        })
    }

    // ── Content buttons ───────────────────────────────────────────────────────

    private fun wireActionTab(tab: TextView, activityCls: Class<*>) {
        // Opens its activity on every click; these tabs never change currentSection or the visible
        // panel.
        tab.setOnClickListener { startActivity(Intent(this, activityCls)) }
        tab.setOnFocusChangeListener { _, hasFocus ->
            tab.setTextColor(if (hasFocus) 0xFF0A0A14.toInt() else 0x88FFFFFF.toInt())
            tab.setBackgroundColor(if (hasFocus) 0xFFFFD55A.toInt() else 0x00000000)
        }
    }

    /**
     * Each call replaces any focus listener the button had, so a later setOnFocusChangeListener on
     * the same button would drop this styling. Focus turns the text gold and bold; losing focus
     * restores the given colour and normal weight.
     */
    private fun styleBtn(b: TextView, color: Int = 0xFFE9EEF8.toInt()) {
        b.setTextColor(color)
        b.setOnFocusChangeListener { _, f ->
            b.setTextColor(if (f) 0xFFFFD55A.toInt() else color)
            b.setTypeface(if (f) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
        }
    }

    /**
     * Both styleBtn functions compile to a JVM method taking a TextView and an Int, since the
     * extension receiver becomes the first parameter; the JvmName gives this one a distinct JVM
     * name so they do not clash.
     */
    @JvmName("styleBtnOf")
    private fun TextView.styleBtn(color: Int = 0xFFE9EEF8.toInt()) = styleBtn(this, color)

    /**
     * Gives each content button a click handler that forwards to a wireContentButtons* method,
     * plus focus styling. Several labels are painted here because updateAllLabels does not cover
     * them, and ids looked up as nullable may be absent from the layout.
     */
    private fun wireContentButtons() {
        // Each forwarder receives the activity and the clicked view; most ignore the view and call
        // a method on the activity.
        passwordToggle.setOnClickListener { wireContentButtonsTogglePasswordClick(this, it) }
        passwordToggle.styleBtn()

        editCredBtn.setOnClickListener { wireContentButtonsOpenCredentials(this, it) }
        editCredBtn.styleBtn()

        // Optional second entry point to the credentials screen, skipped when the layout lacks it.
        findViewById<TextView?>(R.id.accountAddM3uBtn)?.apply {
            setOnClickListener { wireContentButtonsOpenCredentialsFromSection(this@AccountInfoActivity, it) }
            styleBtn()
        }
        // When the household portal is not configured the button is removed from layout, so it
        // cannot be focused or clicked.
        if (HouseholdPortal.isConfigured) {
            addFromPhoneBtn.setOnClickListener { wireContentButtonsOpenHouseholdPortal(this, it) }
            addFromPhoneBtn.styleBtn()
        } else {
            addFromPhoneBtn.visibility = View.GONE
        }
        refreshProviderBtn.setOnClickListener { wireContentButtonsRefreshProviderClick(this, it) }
        refreshProviderBtn.styleBtn()
        refreshEpgBtn.setOnClickListener { wireContentButtonsRefreshEpgClick(this, it) }
        refreshEpgBtn.styleBtn()
        // The Advanced container is looked up once and captured by the click lambda; it may be
        // null, which the toggle tolerates.
        findViewById<TextView?>(R.id.accountProviderAdvancedBtn)?.apply {
            val section = this@AccountInfoActivity.findViewById<View>(R.id.accountProviderAdvancedContainer)
            setOnClickListener { wireContentButtonsToggleAdvancedSection(section, this, it) }
            styleBtn()
        }
        updatesBtn.setOnClickListener { wireContentButtonsShowOtaUpdates(this, it) }
        updatesBtn.styleBtn()
        betaToggleBtn.setOnClickListener { wireContentButtonsToggleBetaChannelClick(this, it) }
        betaToggleBtn.styleBtn()

        // The EPG engine label is painted here because updateAllLabels does not include it.
        epgEngineToggleBtn.setOnClickListener { wireContentButtonsToggleEpgEngineClick(this, it) }
        epgEngineToggleBtn.styleBtn()
        updateEpgEngineToggleLabel()

        // The screen-fit label is painted here and again in onResume, since the value is changed
        // in another activity.
        findViewById<TextView>(R.id.accountScreenFitBtn).apply {
            setOnClickListener { wireContentButtonsOpenScreenFit(this@AccountInfoActivity, it) }
            styleBtn()
            updateScreenFitLabel(this)
        }
        findViewById<TextView>(R.id.accountLaunchOnBootBtn).apply {
            setOnClickListener { wireContentButtonsToggleLaunchOnBoot(this@AccountInfoActivity, this, it) }
            styleBtn()
            updateLaunchOnBootLabel(this)
        }
        findViewById<TextView>(R.id.accountDemoModeBtn).apply {
            setOnClickListener { wireContentButtonsToggleDemoMode(this@AccountInfoActivity, this, it) }
            styleBtn()
            // The demo label is set inline because there is no separate updater; the toggle and
            // applyDeveloperGating write the same strings.
            text = if (AppPreferences.get(this@AccountInfoActivity).demoMode) "Demo Mode: On" else "Demo Mode: Off"
        }
        findViewById<TextView>(R.id.accountGuideArtBtn).apply {
            setOnClickListener { wireContentButtonsToggleGuideArt(this@AccountInfoActivity, this, it) }
            styleBtn()
            updateGuideArtLabel(this)
        }
        findViewById<TextView>(R.id.accountAutoSwitchBtn).apply {
            setOnClickListener { wireContentButtonsToggleAutoSwitch(this@AccountInfoActivity, this, it) }
            styleBtn()
            updateAutoSwitchLabel(this)
        }
        findViewById<TextView>(R.id.accountCatchupBtn).apply {
            setOnClickListener { wireContentButtonsToggleCatchUp(this@AccountInfoActivity, this, it) }
            styleBtn()
            updateCatchupLabel(this)
        }
        findViewById<TextView>(R.id.accountDvrStorageBtn).apply {
            setOnClickListener { wireContentButtonsOpenDvrStorage(this@AccountInfoActivity, it) }
            styleBtn()
            updateDvrStorageLabel(this)
        }
        findViewById<TextView>(R.id.accountDvrPostRollBtn).apply {
            setOnClickListener { wireContentButtonsCyclePostRollClick(this@AccountInfoActivity, it) }
            styleBtn()
            updatePostRollLabel()
        }
        lanSyncToggleBtn.setOnClickListener { wireContentButtonsToggleLanSyncClick(this, it) }
        lanSyncToggleBtn.styleBtn()

        rowSizeBtn.setOnClickListener { wireContentButtonsCycleRowSizeClick(this, it) }
        rowSizeBtn.styleBtn()

        guideModeBtn.setOnClickListener { wireContentButtonsToggleGuideModeClick(this, it) }
        guideModeBtn.styleBtn()

        favFilterBtn.setOnClickListener { wireContentButtonsToggleFavFilterClick(this, it) }
        favFilterBtn.styleBtn()

        pipPositionBtn.setOnClickListener { wireContentButtonsTogglePipPositionClick(this, it) }
        pipPositionBtn.styleBtn()

        previewSizeBtn.setOnClickListener { wireContentButtonsCyclePreviewSizeClick(this, it) }
        previewSizeBtn.styleBtn()

        homeStyleBtn.setOnClickListener { wireContentButtonsPickHomeStyleClick(this, it) }
        homeStyleBtn.styleBtn()
        weatherToggleBtn.setOnClickListener { wireContentButtonsToggleWeatherModeClick(this, it) }
        weatherToggleBtn.styleBtn()
        episodeFocusBtn.setOnClickListener { wireContentButtonsCycleEpisodeFocusClick(this, it) }
        episodeFocusBtn.styleBtn()
        layoutTunerBtn.setOnClickListener { wireContentButtonsToggleLayoutTunerClick(this, it) }
        layoutTunerBtn.styleBtn()
        // Household
        findViewById<TextView?>(R.id.accountHouseholdBtn)?.setOnClickListener { wireContentButtonsOpenHousehold(this, it) }
        // VOD SQL toggle + Developer Mode toggle
        findViewById<TextView>(R.id.accountVodSqlBtn).apply {
            setOnClickListener { wireContentButtonsToggleVodDbMode(this@AccountInfoActivity, this, it) }
            styleBtn()
            updateVodSqlLabel(this)
        }
        findViewById<TextView>(R.id.accountDeveloperModeBtn).apply {
            setOnClickListener { wireContentButtonsToggleDeveloperMode(this@AccountInfoActivity, this, it) }
            styleBtn()
            updateDeveloperModeLabel(this)
        }
        // Runs after the developer-only buttons are labelled; it hides them when Developer Mode is
        // off and can also switch off Demo Mode.
        applyDeveloperGating()

        standbyToggleBtn.setOnClickListener { wireContentButtonsToggleStandbyClick(this, it) }
        standbyToggleBtn.styleBtn()

        pcmAudioToggleBtn.setOnClickListener { wireContentButtonsTogglePcmAudioClick(this, it) }
        pcmAudioToggleBtn.styleBtn()

        zapInvertBtn.setOnClickListener { wireContentButtonsToggleZapInvertClick(this, it) }
        zapInvertBtn.styleBtn()

        timeshiftBtn.setOnClickListener { wireContentButtonsToggleTimeshiftClick(this, it) }
        timeshiftBtn.styleBtn()

        volumeOverlayBtn.setOnClickListener { wireContentButtonsToggleVolumeOverlayClick(this, it) }
        volumeOverlayBtn.styleBtn()

        adultFilterBtn.setOnClickListener { wireContentButtonsToggleAdultFilterClick(this, it) }
        foreignFilterBtn.setOnClickListener { wireContentButtonsToggleForeignFilterClick(this, it) }
        // The layout's text is replaced in code for this button.
        favoriteTeamsBtn.text = "🏆  Sports"
        favoriteTeamsBtn.setOnClickListener { wireContentButtonsOpenSports(this, it) }
        localZipBtn.setOnClickListener { wireContentButtonsShowLocalZipDialogClick(this, it) }
        // Only the adult and foreign filter buttons get focus styling here; favoriteTeamsBtn,
        // localZipBtn, parentalPinBtn, showAllCategoriesBtn and supportBtn keep whatever focus
        // appearance the layout gives them.
        adultFilterBtn.styleBtn()
        foreignFilterBtn.styleBtn()

        parentalToggleBtn.setOnClickListener { wireContentButtonsToggleParentalClick(this, it) }
        parentalPinBtn.setOnClickListener { wireContentButtonsShowSetParentalPinDialogClick(this, it) }
        showAllCategoriesBtn.setOnClickListener { wireContentButtonsShowAllHiddenCategoriesClick(this, it) }
        findViewById<TextView?>(R.id.accountWhosWatchingBtn)?.setOnClickListener { wireContentButtonsShowWhosWatchingSettingsClick(this, it) }
        parentalToggleBtn.styleBtn()
        profilesBtn.setOnClickListener { wireContentButtonsOpenProfileSwitch(this, it) }
        profilesBtn.styleBtn()

        watchPartyPluginBtn.setOnClickListener { wireContentButtonsToggleWatchPartyClick(this, it) }
        // Plugin buttons use a light grey base colour; updatePluginsVisibility also dims locked or
        // disabled ones with alpha 0.5.
        watchPartyPluginBtn.styleBtn(Color.LTGRAY)
        dvrPluginBtn.setOnClickListener { wireContentButtonsToggleDvrClick(this, it) }
        dvrPluginBtn.styleBtn(Color.LTGRAY)
        appStorePluginBtn.setOnClickListener { wireContentButtonsToggleAppStoreClick(this, it) }
        appStorePluginBtn.styleBtn(Color.LTGRAY)
        goveePluginBtn.setOnClickListener { wireContentButtonsOpenGoveeSettings(this, it) }
        goveePluginBtn.styleBtn(Color.LTGRAY)
        tmdbPluginBtn.setOnClickListener { wireContentButtonsOpenTmdbSettings(this, it) }
        tmdbPluginBtn.styleBtn(Color.LTGRAY)
        // Wired and styled but set to GONE, so it stays out of focus and layout unless something
        // makes it visible.
        findViewById<TextView?>(R.id.accountAppearanceBtn)?.apply {
            visibility = View.GONE
            setOnClickListener { wireContentButtonsOpenAppearance(this@AccountInfoActivity, it) }
            styleBtn(Color.LTGRAY)
        }

        findViewById<TextView?>(R.id.accountRedeemBtn)?.apply {
            setOnClickListener { wireContentButtonsOpenRedeemCode(this@AccountInfoActivity, it) }
            styleBtn(Color.LTGRAY)
        }
        findViewById<TextView?>(R.id.accountCloudDvrBtn)?.apply {
            setOnClickListener { wireContentButtonsOpenCloudRecordings(this@AccountInfoActivity, it) }
            styleBtn(Color.LTGRAY)
        }
        findViewById<TextView?>(R.id.accountDvrShareCodeBtn)?.apply {
            setOnClickListener { wireContentButtonsPromptDvrShareCodeClick(this@AccountInfoActivity, it) }
            styleBtn(Color.LTGRAY)
        }
        supportBtn.setOnClickListener { wireContentButtonsOpenSupportChat(this, it) }
        // The TextView itself is passed on so the diagnostics flow can disable it and rewrite its
        // text.
        findViewById<TextView?>(R.id.accountSendDiagnosticsBtn)?.apply {
            setOnClickListener { wireContentButtonsSendDiagnosticsReportClick(this@AccountInfoActivity, this, it) }
        }
        findViewById<TextView?>(R.id.accountDiscoverGenresBtn)?.apply {
            setOnClickListener { wireContentButtonsShowDiscoverGenresChooserClick(this@AccountInfoActivity, it) }
            styleBtn(Color.LTGRAY)
        }
    }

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
    private fun wireContentButtonsToggleAdvancedSection(section: View?, header: TextView, clicked: View) {
                // open is read before flipping, so the arrow reflects the new state: a container
                // that was hidden becomes visible and the header shows ▴.
                val open = section?.visibility == View.VISIBLE
                section?.visibility = if (open) View.GONE else View.VISIBLE
                header.text = if (open) "⚙  Advanced  ▾" else "⚙  Advanced  ▴"
    }

    /**
     * Opens the update dialog built by OtaUpdateUi against this activity.
     */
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

    /**
     * Shared pattern for the boolean prefs in this group: flip the stored value, repaint the label
     * of the button passed in, then toast a sentence describing the new state. The demo-mode,
     * guide-art, auto-switch and catch-up handlers follow it too.
     */
    private fun wireContentButtonsToggleLaunchOnBoot(activity: AccountInfoActivity, view: TextView, clicked: View) {
                val p = AppPreferences.get(activity)
                p.launchOnBoot = !p.launchOnBoot
                activity.updateLaunchOnBootLabel(view)
                com.obrivio.tv.ui.HudsonBrand.toast(activity,
                    if (p.launchOnBoot) "HudsonTV will open automatically when this TV turns on."
                    else "HudsonTV will no longer auto-open on startup.")
    }

    /**
     * Demo mode is only read at startup elsewhere, which is why both toasts ask for a restart.
     */
    private fun wireContentButtonsToggleDemoMode(activity: AccountInfoActivity, view: TextView, clicked: View) {
                val p = AppPreferences.get(activity)
                p.demoMode = !p.demoMode
                view.text = if (p.demoMode) "Demo Mode: On" else "Demo Mode: Off"
                com.obrivio.tv.ui.HudsonBrand.toast(activity,
                    if (p.demoMode) "Demo Mode on — fictional channel names for screenshots. Restart the app to apply."
                    else "Demo Mode off — real channel names return on next app restart.")
    }

    private fun wireContentButtonsToggleGuideArt(activity: AccountInfoActivity, view: TextView, clicked: View) {
                val p = AppPreferences.get(activity)
                p.guideArtBackdrop = !p.guideArtBackdrop
                activity.updateGuideArtLabel(view)
                com.obrivio.tv.ui.HudsonBrand.toast(activity,
                    if (p.guideArtBackdrop) "Show cover art behind the guide info panel."
                    else "Guide cover art off — plain panel, fastest performance.")
    }

    private fun wireContentButtonsToggleAutoSwitch(activity: AccountInfoActivity, view: TextView, clicked: View) {
                val p = AppPreferences.get(activity)
                p.autoSwitchOnReminder = !p.autoSwitchOnReminder
                activity.updateAutoSwitchLabel(view)
                com.obrivio.tv.ui.HudsonBrand.toast(activity,
                    if (p.autoSwitchOnReminder) "When a reminder starts and the app is open, you'll be offered to switch to that channel."
                    else "Reminders will only notify — they won't offer to switch channels.")
    }

    private fun wireContentButtonsToggleCatchUp(activity: AccountInfoActivity, view: TextView, clicked: View) {
                val p = AppPreferences.get(activity)
                p.catchUpEnabled = !p.catchUpEnabled
                activity.updateCatchupLabel(view)
                com.obrivio.tv.ui.HudsonBrand.toast(activity,
                    if (p.catchUpEnabled) "Catch-up on — press OK on a past or live program in the guide for \"Watch from Start\"."
                    else "Catch-up off — the \"Watch from Start\" option is hidden.")
    }

    private fun wireContentButtonsOpenDvrStorage(activity: AccountInfoActivity, view: View) {
            activity.startActivity(Intent(activity, com.obrivio.tv.ui.DVR.DvrStorageSettingsActivity::class.java))
    }

    /**
     * cyclePostRoll only stores the new value, so the label must be repainted here.
     */
    private fun wireContentButtonsCyclePostRollClick(activity: AccountInfoActivity, view: View) {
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

    /**
     * The hot VOD cache is invalidated in runCatching so a failure there does not stop the toggle;
     * the label is updated before that step.
     */
    private fun wireContentButtonsToggleVodDbMode(activity: AccountInfoActivity, view: TextView, clicked: View) {
                val p = AppPreferences.get(activity)
                p.vodDbMode = !p.vodDbMode
                activity.updateVodSqlLabel(view)
                runCatching { com.obrivio.tv.data.VodCacheStore.invalidateHotCache() }
                if (p.vodDbMode) {
                    com.obrivio.tv.ui.HudsonBrand.toast(activity, "VOD SQL engine ON — seeding the database…")
                    // Enabling launches showVodSqlEngineToast in the activity's lifecycleScope, so
                    // it is cancelled if the activity is destroyed first.
                    activity.lifecycleScope.launch { activity.showVodSqlEngineToast() }
                } else {
                    com.obrivio.tv.ui.HudsonBrand.toast(activity, "VOD SQL engine OFF — back to the JSON cache.")
                }
    }

    /**
     * Gating is reapplied right after the flip, so developer items appear or disappear at once;
     * switching off can also clear Demo Mode through applyDeveloperGating.
     */
    private fun wireContentButtonsToggleDeveloperMode(activity: AccountInfoActivity, view: TextView, clicked: View) {
                val p = AppPreferences.get(activity)
                p.developerMode = !p.developerMode
                activity.updateDeveloperModeLabel(view)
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
            // The extra asks the picker to run in switch mode rather than as a launch-time
            // chooser.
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

    /**
     * The settings screen opens only when the plugin flag is set in AppPreferences; otherwise a
     * short toast explains that it is locked.
     */
    private fun wireContentButtonsOpenGoveeSettings(activity: AccountInfoActivity, view: View) {
                val ctx = activity
                if (AppPreferences.get(ctx).goveePluginEnabled) {
                    activity.startActivity(Intent(ctx, com.obrivio.tv.ui.govee.GoveeSettingsActivity::class.java))
                } else {
                    android.widget.Toast.makeText(ctx, "Govee plugin is not unlocked. Contact your provider.", android.widget.Toast.LENGTH_SHORT).show()
                }
    }

    /**
     * Same gate as the lighting plugin handler, using tmdbPluginEnabled.
     */
    private fun wireContentButtonsOpenTmdbSettings(activity: AccountInfoActivity, view: View) {
                val ctx = activity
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

    private fun wireContentButtonsSendDiagnosticsReportClick(activity: AccountInfoActivity, view: TextView, clicked: View) {
            activity.sendDiagnosticsReport(view)
    }

    private fun wireContentButtonsShowDiscoverGenresChooserClick(activity: AccountInfoActivity, view: View) {
                activity.showDiscoverGenresChooser()
    }

    /**
     * Index 1 selects "tv" and any other index selects "movie"; the choice is passed as the "kind"
     * extra.
     */
    private fun showDiscoverGenresChooser() {
            AlertDialog.Builder(this, com.obrivio.tv.R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle(brandedWwTitle("Discover Genres"))
            .setItems(arrayOf("Movies", "TV Series")) { _, which ->
                val kind = if (which == 1) "tv" else "movie"
                startActivity(Intent(this, com.obrivio.tv.ui.DiscoverGenresActivity::class.java)
                    .putExtra("kind", kind))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Renders a card per configured Xtream / M3U source that has
     * usable credentials, read from [ProviderRepository].
     */
    private fun renderSourceCards() {
        // Returns when the layout has no sources container. Called from bindStaticFields on create
        // and every resume, so it rebuilds the list from scratch.
        val container = findViewById<LinearLayout>(R.id.accountSourcesContainer) ?: return
        // Clearing first prevents duplicate cards when the method runs again on resume.
        container.removeAllViews()
        // Only providers with usable credentials get a card.
        val allProviders = ProviderRepository.get(this).list()
        val providers = allProviders.filter { it.hasUsableCredentials() }
        val prefs = AppPreferences.get(this)
        // Logs only counts and whether each primary credential is non-blank, never the values
        // themselves.
        android.util.Log.i(
            "AccountInfo",
            "renderSourceCards: list=${allProviders.size} usable=${providers.size} " +
                "primaryUser=${prefs.username.isNotBlank()} primaryPass=${prefs.password.isNotBlank()} " +
                "primaryUrl=${prefs.baseUrl.isNotBlank()}"
        )
        // The count suffix appears only when at least one usable provider exists, e.g. "SOURCES ·
        // 2".
        val countLabel = findViewById<TextView>(R.id.accountSourcesCountLabel)
        countLabel?.text = if (providers.isEmpty()) "SOURCES" else "SOURCES · ${providers.size}"
        if (providers.isEmpty()) {
            val empty = TextView(this).apply {
                text = "No sources yet — add one below."
                setTextColor(0xFF788699.toInt())
                textSize = 13f
                setPadding(
                    renderSourceCardsDp(4),
                    renderSourceCardsDp(6),
                    renderSourceCardsDp(4),
                    renderSourceCardsDp(6)
                )
            }
            container.addView(empty)
            return
        }
        // An unreadable reachability flag counts as reachable.
        val primaryReachable = runCatching {
            // Read once for all cards; an exception while reading falls back to true, which shows
            // the green dot.
            ProviderReachability.reachable
        }.getOrDefault(true)
        // Each card is a horizontal row: a status dot, then a weighted text column with name, type
        // tag and details.
        providers.forEach { provider ->
            val row = LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = ContextCompat.getDrawable(this.context, R.drawable.account_card_bg)
                setPadding(
                    renderSourceCardsDp(15),
                    renderSourceCardsDp(13),
                    renderSourceCardsDp(15),
                    renderSourceCardsDp(13)
                )
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = renderSourceCardsDp(10) }
            }
            // Only the primary card can show the amber dot; secondary cards get green whatever
            // their state.
            val isPrimary = provider.isPrimary
            // Amber dot only for an unreachable primary; green otherwise.
            val dotColor = if (isPrimary && !primaryReachable) 0xFFF2B34A.toInt() else 0xFF57C98A.toInt()
            // A 9dp oval with a 12dp gap before the text column.
            val dot = View(this).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    renderSourceCardsDp(9),
                    renderSourceCardsDp(9)
                ).apply {
                    marginEnd = renderSourceCardsDp(12)
                }
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(dotColor)
                }
            }
            row.addView(dot)
            val textColumn = LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            // A blank name becomes null and then "" after orEmpty. Example: "trex__" becomes
            // "TRex", while "--" humanizes to "" and falls back to "Main Line" for the primary or
            // "Provider" otherwise.
            val rawName = provider.name.takeUnless { it.isBlank() }
            val displayName = rawName?.let(::humanizeProviderName).orEmpty().ifBlank {
                if (isPrimary) "Main Line" else "Provider"
            }
            val nameView = TextView(this).apply {
                text = displayName
                setTextColor(0xFFEAF0F9.toInt())
                textSize = 15f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            textColumn.addView(nameView)
            // M3U sources are addressed by playlist URL and the others by base URL plus username.
            val isM3u = provider.type == com.obrivio.tv.data.Provider.Type.M3U
            val hostForTitle = runCatching {
                val raw = if (isM3u) provider.m3uUrl else provider.baseUrl
                java.net.URI(raw.trim()).host
            }.getOrNull()
            val typeLabel = TextView(this).apply {
                val tag = buildString {
                    if (isPrimary) append("PRIMARY · ")
                    append(if (isM3u) "M3U" else "XTREAM")
                }
                text = tag
                setTextColor(0xFF788699.toInt())
                textSize = 12f
                setPadding(0, renderSourceCardsDp(3), 0, 0)
            }
            textColumn.addView(typeLabel)
            // M3U cards show only the playlist URL; other cards show URL and user. The password is
            // not rendered on any card.
            if (isM3u) {
                textColumn.renderSourceCardsDetail(this, "Playlist", provider.m3uUrl)
            } else {
                textColumn.renderSourceCardsDetail(this, "URL", provider.baseUrl)
                textColumn.renderSourceCardsDetail(this, "User", provider.username)
            }
            row.addView(textColumn)
            container.addView(row)
        }
    }

    // ------------------------------------------------------------------ //
    //  Helpers
    // ------------------------------------------------------------------ //

    private fun android.content.Context.renderSourceCardsDp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * Adds one "label  value" line under the card; a blank value shows "—".
     */
    private fun LinearLayout.renderSourceCardsDetail(
        activity: AccountInfoActivity,
        label: String,
        value: String
    ) {
        addView(
            TextView(activity).apply {
                // Two spaces separate label and value, e.g. "User  alice".
                text = "$label  ${value.trim().ifBlank { "—" }}"
                setTextColor(0xFF9FB0C6.toInt())
                textSize = 12f
                setPadding(0, renderSourceCardsDp(4), 0, 0)
                // Up to two lines with a middle ellipsis, so both the scheme and the tail of a
                // long URL stay visible.
                setSingleLine(false)
                maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
            }
        )
    }

    /**
     * Runs on create and on every resume, so edits made in the credentials screen show up when the
     * user returns.
     */
    private fun bindStaticFields() {
        val prefs = AppPreferences.get(this)
        // Trimmed values; a blank base URL shows "Not configured" and a blank username shows "—".
        providerUrl.text = prefs.baseUrl.trim().ifBlank { "Not configured" }
        usernameView.text = prefs.username.trim().ifBlank { "—" }
        passwordView.text = "••••••••"
        passwordVisible = false
        passwordToggle.text = "Show"
        // runCatching keeps a failure while building the source cards from stopping the device and
        // version fields below.
        runCatching { renderSourceCards() }
        // Trimmed so a blank manufacturer or model does not leave a leading or trailing space; if
        // both are blank, "Unknown device" is shown.
        val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        deviceModel.text = model.ifBlank { "Unknown device" }
        deviceAndroid.text = "Android ${Build.VERSION.RELEASE}"
        appVersion.text = "Version 11.1.8"
        appBuild.text = "Build 11228"
    }

    /**
     * Shows the last state persisted by fetchSubscriptionLive before any network result arrives.
     */
    private fun bindCachedSubscription() {
        // The file and keys are shared with fetchSubscriptionLive.
        val prefs = getSharedPreferences("sub_status_cache", MODE_PRIVATE)
        // A null text means nothing has been cached yet, which leads to the "Checking…"
        // placeholder below.
        val cachedText = prefs.getString("status_text", null)
        // Defaults to "unknown", which applySubscriptionUi colours with its fallback grey.
        val cachedState = prefs.getString("status_state", "unknown") ?: "unknown"
        // fetchSubscriptionLive stores "active" or "inactive"; applySubscriptionUi colours
        // "active" green, and "inactive" falls to its fallback grey because it only has branches
        // for active, trial and expired.
        if (cachedText != null) {
            applySubscriptionUi(cachedText, cachedState)
        } else {
            subStatus.text = "Checking…"
            subExpiry.text = ""
            subStatusLabel.text = "Subscription"
        }
        bindConnectionsFromCache()
    }

    /**
     * Reads connection and status data from SubscriptionCache, independent of the
     * SharedPreferences cache above.
     */
    internal fun bindConnectionsFromCache() {
        val active = SubscriptionCache.activeConnections
        val max = SubscriptionCache.maxConnections
        // A max of 0 or less shows "—". Example: active 1 and max 3 gives "1 / 3 active".
        subConnections.text = if (max > 0) "$active / $max active" else "—"
        // The trial row is shown only for trial accounts.
        val status = SubscriptionCache.status
        // Case-insensitive substring match, so "Trial" or "TRIAL_ACTIVE" both show the trial row;
        // a null status hides it.
        val isTrial = status?.lowercase()?.contains("trial") == true
        subTrialRow.visibility = if (isTrial) View.VISIBLE else View.GONE
    }

    /**
     * Fetches the primary provider's account info and overwrites the subscription views with it,
     * persisting the result for bindCachedSubscription on the next launch.
     */
    private fun fetchSubscriptionLive() {
        val prefs = AppPreferences.get(this)
        val base = prefs.baseUrl.trim()
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        // Any blank credential stops here with "Not configured" and no network call.
        if (base.isBlank() || user.isBlank() || pass.isBlank()) {
            subStatus.text = "Not configured"
            subExpiry.text = ""
            return
        }

        // Tied to lifecycleScope, so the fetch is cancelled when the activity is destroyed and
        // never writes to dead views.
        lifecycleScope.launch {
            // The network call runs on IO; a null response returns early and leaves the cached
            // values on screen.
            val infoJson = withContext(Dispatchers.IO) { com.obrivio.tv.data.UpstreamProxy.getAccountInfo(base, user, pass) } ?: return@launch
            try {
                // A parse failure or a non-object response throws into the catch below, which is
                // empty, so the views keep their previous values.
                val info = JsonParser.parseString(infoJson).asJsonObject
                // Without a user_info object nothing is updated or persisted.
                val userInfo = info.getAsJsonObject("user_info") ?: return@launch

                val authVal = getStr(userInfo, "auth")
                val status = getStr(userInfo, "status").uppercase()
                val expiryRaw = getStr(userInfo, "exp_date")
                val expiryDate = formatExpiry(expiryRaw)
                val isTrial = getStr(userInfo, "is_trial")
                val activeCon = getStr(userInfo, "active_cons")
                val maxCon = getStr(userInfo, "max_connections")
                // A missing or non-numeric exp_date becomes 0, which the state rules below treat
                // as no expiry.
                val expSecs = expiryRaw.toLongOrNull() ?: 0L
                val nowSecs = System.currentTimeMillis() / 1000L

                // Persist the result so the next launch shows the last-known state.
                val prefsCache = getSharedPreferences("sub_status_cache", 0)
                // Order matters. Example: auth "0" is inactive whatever the status. auth "1",
                // ACTIVE and exp 0 is active. An exp_date in the past with any status is inactive.
                // ACTIVE with a negative exp_date fails the second and third branches, formats to
                // a blank date and is active through the fourth.
                val state = when {
                    authVal != "1" -> "inactive"
                    status == "ACTIVE" && (expSecs == 0L || expSecs > nowSecs) -> "active"
                    expSecs in 1..nowSecs -> "inactive"
                    status == "ACTIVE" && expiryDate.isBlank() -> "active"
                    else -> "inactive"
                }
                // Chooses the text shown in subStatus. A non-blank stored last_update_ts wins;
                // otherwise a numeric last_update above the threshold becomes Instant.toString()
                // output in UTC. Anything else becomes "Active". Because the result is stored, the
                // first value written, even "Active", is reused on later fetches.
                val updateText = runCatching { run {
                    // A missing server_info returns "Active" from the runCatching block without
                    // touching the stored timestamp.
                    val opts = info.getAsJsonObject("server_info") ?: return@runCatching "Active"
                    val storedUpdate = prefsCache.getString("last_update_ts", "") ?: ""
                    opts.get("last_update").let { elem ->
                        if (elem != null && elem.isJsonPrimitive) {
                            // ifBlank runs its lambda only when nothing has been stored, so a live
                            // last_update is parsed just once.
                            storedUpdate.ifBlank {
                                val epochSecs = elem.asString.toLongOrNull()
                                // Values at or below the threshold are not treated as epoch
                                // seconds and produce "Active" instead.
                                val isEpoch = epochSecs != null && epochSecs > 1_700_000_000L
                                if (isEpoch) java.time.Instant.ofEpochSecond(epochSecs!!).toString() else "Active"
                            }
                        } else storedUpdate.ifBlank { "Active" }
                    }.also {
                        // Stored through also so the same text is returned and persisted in one
                        // step.
                        prefsCache.edit()
                            .putString("last_update_ts", it)
                            .apply()
                    }
                }}.getOrDefault("Active")

                // Persists the text and state read by bindCachedSubscription at the next launch.
                prefsCache.edit()
                    .putString("status_text", updateText)
                    .putString("status_state", state)
                    .apply()
                // Re-render with the fresh values.
                subStatus.text = updateText
                // For an active account the label reads "Registered Since" over the stored
                // timestamp; an inactive one is labelled "Expired" in a red tone.
                when (state) {
                    "active" -> {
                        subStatus.setTextColor(0xFFEAE6E1.toInt())
                        subStatusLabel.text = "Registered Since"
                    }
                    "inactive" -> {
                        subStatus.setTextColor(0xFFFF8A80.toInt())
                        subStatusLabel.text = "Expired"
                    }
                    else -> {
                        subStatus.setTextColor(0xFFEAE6E1.toInt())
                        subStatusLabel.text = "Subscription"
                    }
                }
                // The else branch only matters if state is neither value, which the rules above do
                // not produce.
                subExpiry.text = when (state) {
                    "active" -> if (expiryDate.isNotBlank()) "Exp: $expiryDate" else "Reseller Account"
                    "inactive" -> if (expiryDate.isNotBlank()) "Exp: $expiryDate" else "Renew to continue streaming"
                    else -> "Could not verify"
                }

                // Raw strings are shown as received, so missing fields give " /  active".
                subConnections.text = "$activeCon / $maxCon active"
                // Trial if is_trial is "1" or the upper-cased status contains TRIAL.
                val isTrialLabel = isTrial == "1" || status.contains("TRIAL")
                subTrialRow.visibility = if (isTrialLabel) View.VISIBLE else View.GONE
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Fetches subscription info for every enabled secondary Xtream
     * provider and shows it in its own card.
     */
    private fun bindSecondaryProviderSubscriptions() {
        // Builds one card per qualifying secondary provider and starts one coroutine per card;
        // they run concurrently and each writes only its own card's views.
        val container = findViewById<LinearLayout>(R.id.accountSubExtraProvidersContainer) ?: return
        container.removeAllViews()
        // The filter requires non-primary, enabled, XTREAM type and non-blank URL, username and
        // password; other providers get no card.
        val secondaries = com.obrivio.tv.data.ProviderRepository.get(this)
            .list()
            // Only enabled non-primary Xtream rows with full credentials.
            .filter {
                !it.isPrimary &&
                it.enabled &&
                it.type == com.obrivio.tv.data.Provider.Type.XTREAM &&
                it.baseUrl.isNotBlank() &&
                it.username.isNotBlank() &&
                it.password.isNotBlank()
            }
        // The container is hidden when there is nothing to show, so no empty section takes space.
        if (secondaries.isEmpty()) {
            container.visibility = android.view.View.GONE
            return
        }
        container.visibility = android.view.View.VISIBLE
        // Cards are added in repository order before any fetch completes, so the order does not
        // depend on network timing.
        for (sec in secondaries) {
            // Fall back to a generic label when the name is blank.
            val displayName = sec.name.takeIf { it.isNotBlank() }
                ?.let(::humanizeProviderName)
                ?.ifBlank { "Secondary Provider" } ?: "Secondary Provider"
            // The card starts as "Checking…" with "—" for connections until its coroutine reports.
            val card = inflateProviderCard(displayName)
            container.addView(card.root)
            // Each launch captures its own sec and card, so a slow provider cannot overwrite
            // another provider's card.
            lifecycleScope.launch {
                val infoJson = withContext(Dispatchers.IO) {
                    com.obrivio.tv.data.UpstreamProxy.getAccountInfo(
                        baseUrl = sec.baseUrl.trim(),
                        username = sec.username.trim(),
                        password = sec.password.trim()
                    )
                } ?: run {
                    // A null response marks the card unverified and ends this coroutine only.
                    card.status.text = "Could not verify"
                    return@launch
                }
                // runCatching is inline, so return@launch inside it leaves the whole coroutine;
                // parse exceptions go to onFailure.
                runCatching {
                    val obj = com.google.gson.JsonParser.parseString(infoJson).asJsonObject
                    val userInfo = obj.getAsJsonObject("user_info")
                    // A response without user_info cannot be judged, so the card says it could not
                    // verify.
                    if (userInfo == null) {
                        card.status.text = "Could not verify"
                        return@launch
                    }
                    val authVal = getStr(userInfo, "auth")
                    val status = getStr(userInfo, "status").uppercase()
                    val expRaw = getStr(userInfo, "exp_date")
                    val maxCon = getStr(userInfo, "max_connections")
                    val activeCon = getStr(userInfo, "active_cons")
                    // Same trial rule as the primary fetch: is_trial "1" or a status containing
                    // TRIAL.
                    val isTrial = getStr(userInfo, "is_trial") == "1" || status.contains("TRIAL")
                    val expSecs = expRaw.toLongOrNull() ?: 0L
                    val nowSecs = System.currentTimeMillis() / 1000L
                    // Stricter than the primary rules: auth "1", ACTIVE and no past expiry are all
                    // required, so a negative exp_date here shows Expired.
                    val isActive = authVal == "1" && status == "ACTIVE" &&
                        (expSecs == 0L || expSecs > nowSecs)
                    card.status.text = if (isActive) "Active" else "Expired"
                    card.status.setTextColor(
                        if (isActive) 0xFF53C07A.toInt() else 0xFFFF8A80.toInt()
                    )
                    // Inactive cards skip the date and prompt to renew; active trial cards prefix
                    // the date with "Trial".
                    card.detail.text = if (isActive) {
                        if (isTrial) {
                            "Trial — exp. ${formatExpiry(expRaw)}"
                        } else {
                            "Exp: ${formatExpiry(expRaw)}"
                        }
                    } else {
                        "Renew to continue streaming"
                    }
                    // Hidden as "—" when the provider reports no maximum or a maximum of "0".
                    card.connections.text = if (maxCon.isNotBlank() && maxCon != "0")
                        "$activeCon / $maxCon active"
                    else
                        "—"
                }.onFailure {
                    // Malformed response: mark the card as unverified.
                    card.status.text = "Could not verify"
                }
            }
        }
    }

    // ------------------------------------------------------------------ //
    //  Provider name helpers
    // ------------------------------------------------------------------ //

    /**
     * Cleans up admin-typed provider names by stripping trailing
     * separators (`_`, `-`, `.`, ` `) and applying brand-specific
     * casing on known vendors.
     */
    private fun humanizeProviderName(raw: String): String {
        // Only trailing separators are stripped. Example: "Main Line." becomes "Main Line", while
        // "_Main" keeps its leading underscore.
        val trimmed = raw.trim().trimEnd('_', '-', '.', ' ')
        // A name made only of separators returns "", and callers then substitute a generic label.
        if (trimmed.isBlank()) return ""
        // The lowercase comparison means "TREX", "trex" and "Trex" all map to the same casing;
        // other names keep theirs.
        return when (trimmed.lowercase()) {
            "trex" -> "TRex"
            else -> trimmed
        }
    }

    // ------------------------------------------------------------------ //
    //  Provider card inflation
    // ------------------------------------------------------------------ //

    /** Builds a provider card: name label, status, detail line and
     *  connection counter. */
    private fun inflateProviderCard(providerName: String): ProviderCard {
        // Builds the card in code and returns its three updatable text views in a ProviderCard, so
        // the caller's coroutine can fill them in later.
        val ctx = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(ctx, R.drawable.account_card_bg)
            setPadding(dp(20), dp(20), dp(20), dp(20))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(12) }
        }
        val eyebrow = TextView(ctx).apply {
            text = providerName.uppercase(Locale.getDefault())
            setTextColor(0xFF4488FF.toInt())
            textSize = 10f
            letterSpacing = 0.1f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            // A fresh TextView has no layout params yet, so the elvis creates new LinearLayout
            // params and the safe cast keeps any existing ones; the same idiom repeats for status
            // and detail.
            layoutParams = (layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )).apply { bottomMargin = dp(8) }
        }
        root.addView(eyebrow)
        val status = TextView(ctx).apply {
            text = "Checking…"
            setTextColor(0x88FFFFFF.toInt())
            textSize = 22f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            layoutParams = (layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )).apply { bottomMargin = dp(4) }
        }
        root.addView(status)
        val detail = TextView(ctx).apply {
            text = ""
            setTextColor(0x88FFFFFF.toInt())
            textSize = 13f
            layoutParams = (layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )).apply { bottomMargin = dp(14) }
        }
        root.addView(detail)
        // Connection counter row.
        val connRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val connLabel = TextView(ctx).apply {
            text = "Connections"
            setTextColor(0x55FFFFFF.toInt())
            textSize = 12f
            // The label has a fixed width of 140dp, and the value takes the remaining width
            // through its weight of 1.
            layoutParams = LinearLayout.LayoutParams(dp(140), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val connValue = TextView(ctx).apply {
            text = "—"
            setTextColor(0xCCFFFFFF.toInt())
            textSize = 12f
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        connRow.addView(connLabel)
        connRow.addView(connValue)
        root.addView(connRow)

        // The card's root is added to the container by the caller, not here.
        return ProviderCard(root, status, detail, connValue)
    }

    // ── Updatable subscription UI ──────────────────────────────────────────

    internal fun applySubscriptionUi(statusText: String, state: String, expiry: String? = null) {
        // Picks a colour for the state string; any value other than active, trial or expired uses
        // the dim fallback.
        val color = when (state) {
            "active"  -> 0xFF4CAF50.toInt()
            "trial"   -> 0xFFFFA500.toInt()
            "expired" -> 0xFFFF4444.toInt()
            else      -> 0x88FFFFFF.toInt()
        }
        // subStatusLabel is given the full, unsplit statusText, so the label mirrors the whole
        // string even when subStatus is trimmed below.
        subStatus.text = statusText
        subStatus.setTextColor(color)
        // Mirror status to the dedicated label
        subStatusLabel.text = statusText
        subStatusLabel.setTextColor(color)
        // An explicit expiry wins and no splitting happens; otherwise subExpiry is changed only
        // when the text contains '·'.
        if (expiry != null) {
            subExpiry.text = "Expires $expiry"
        } else if (statusText.contains('·')) {
            // Splits at the first '·' only. Example: "Active · 3 days left" gives subStatus
            // "Active" and subExpiry "3 days left"; with no '·', subExpiry keeps its previous
            // text.
            val parts = statusText.split('·', limit = 2)
            subStatus.text = parts[0].trim()
            subExpiry.text = parts[1].trim()
        }
    }

    // ── Content counts ──────────────────────────────────────────────────────

    private fun loadContentCounts() {
        // Counts are loaded on IO and written on the main thread, inside lifecycleScope so the
        // write is skipped after destruction.
        lifecycleScope.launch {
            val fmt = NumberFormat.getNumberInstance(Locale.getDefault())
            // runCatching turns a thrown failure into a Result; on failure nothing is written.
            val result = withContext(Dispatchers.IO) { runCatching { fetchContentCounts() } }
            // Counts are only shown when loading succeeded
            result.onSuccess { counts ->
                subChannelCount.text = counts.first?.let { fmt.format(it) } ?: "—"
                subMovieCount.text   = counts.second?.let { fmt.format(it) } ?: "—"
                subSeriesCount.text  = counts.third?.let { fmt.format(it) } ?: "—"
            }
        }
    }

    /**
     * Reads the password from preferences at each press, so it shows the currently stored value; a
     * blank password shows "—".
     */
    private fun togglePassword() {
        val prefs = AppPreferences.get(this)
        passwordVisible = !passwordVisible
        // The mask is the same fixed string bindStaticFields writes, so its length says nothing
        // about the password.
        passwordView.text = if (passwordVisible)
            prefs.password.trim().ifBlank { "—" }
        else
            "••••••••"
        passwordToggle.text = if (passwordVisible) "Hide" else "Show"
    }

    // ── Action handlers ─────────────────────────────────────────────────────

    private fun refreshProvider() {
        // Starts the refresh and toasts at once; completion is not reported on this screen.
        RemoteWarmupManager.refreshNow(this)
        Toast.makeText(this, "Provider refresh started", Toast.LENGTH_SHORT).show()
    }

    private fun refreshEpg() {
        // Clear the guide cache, then refresh live content
        GuideCacheStore(this).clear()
        // Runs after the guide cache has been cleared, so the live refresh rebuilds it instead of
        // reusing stale entries.
        RemoteWarmupManager.refreshLiveOnly(this)
        // applicationContext is passed so the IO work does not hold the activity as its context.
        val appCtx = applicationContext
        // The marker clearing runs on IO in lifecycleScope and is cancelled if the activity is
        // destroyed first.
        lifecycleScope.launch(Dispatchers.IO) { refreshEpgCache(appCtx) }
        Toast.makeText(this, "EPG refresh started", Toast.LENGTH_SHORT).show()
    }

    // ── Network section ─────────────────────────────────────────────────────

    private fun populateNetworkSection() {
        // Connection type, signal and LAN id are recomputed on every call; onResume calls this
        // only while the Network panel is shown.
        val ip = RemoteServerManager.getLocalIpAddress() ?: "—"
        netIp.text = ip

        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Below API 23 no capabilities are read, so every transport check is false and the type
        // shows "Unknown".
        val capabilities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.getNetworkCapabilities(cm.activeNetwork)
        } else null

        val isWifi     = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val isEthernet = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        val isCellular = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true

        // Ethernet is tested before WiFi, so a network reporting both transports shows "Ethernet".
        netType.text = when {
            isEthernet -> "Ethernet"
            isWifi     -> "WiFi"
            isCellular -> "Cellular"
            else       -> "Unknown"
        }

        // WiFi signal strength (RSSI in dBm)
        if (isWifi) {
            // Queried on applicationContext; a missing service leads to the -100 dBm fallback
            // below.
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
            // connectionInfo is deprecated, hence the suppression; a missing manager or info falls
            // back to -100 dBm.
            @Suppress("DEPRECATION")
            val rssi = wm?.connectionInfo?.rssi ?: -100
            // Maps RSSI into five levels, 0 to 4.
            val level = WifiManager.calculateSignalLevel(rssi, 5) // 0–4
            // Always four glyphs. Example: level 3 gives "▮▮▮▯", and level 0 gives four hollow
            // bars.
            val bars  = "▮".repeat(level) + "▯".repeat(4 - level)
            netSignal.text = "$bars  $rssi dBm"
        } else {
            // Without WiFi there is no RSSI to show; Ethernet gets an explicit N/A and other types
            // a dash.
            netSignal.text = if (isEthernet) "N/A (Ethernet)" else "—"
        }

        // LAN sync device ID
        val prefs = AppPreferences.get(this)
        // Shown as stored; the LAN Sync toggle label is repainted alongside it.
        lanDeviceId.text = prefs.lanSyncDeviceId
        updateLanSyncLabel()
    }

    // ── Customize section ───────────────────────────────────────────────────

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The update*Label methods below read AppPreferences at call time, and each toggle or cycle
     * writes the new value before calling its updater, so the button text follows what was just
     * saved.
     */
    private fun updateLanSyncLabel() {
        val prefs = AppPreferences.get(this)
        lanSyncToggleBtn.text = if (prefs.lanSyncAuthorityEnabled) "LAN Sync: On" else "LAN Sync: Off"
    }

    private fun toggleLanSync() {
        val prefs = AppPreferences.get(this)
        prefs.lanSyncAuthorityEnabled = !prefs.lanSyncAuthorityEnabled
        updateLanSyncLabel()
    }

    private fun updateRowSizeLabel() {
        val prefs = AppPreferences.get(this)
        rowSizeBtn.text = if (prefs.tvboxGuideRowSize == "slim") "Row Size: Slim" else "Row Size: Normal"
    }

    /**
     * Any stored value other than "slim" is treated as normal, so an unknown value becomes "slim"
     * on the first press.
     */
    private fun cycleRowSize() {
        val prefs = AppPreferences.get(this)
        // Matches the label logic, which shows Normal for anything that is not "slim".
        prefs.tvboxGuideRowSize = if (prefs.tvboxGuideRowSize == "slim") "normal" else "slim"
        updateRowSizeLabel()
    }

    private fun updateGuideModeLabel() {
        val prefs = AppPreferences.get(this)
        guideModeBtn.text = if (prefs.liveGuideMode == "tvguide") "Guide Style: TV Grid" else "Guide Style: Classic"
    }

    /**
     * Any value other than "tvguide" switches to "tvguide"; the label shows Classic for every
     * other value.
     */
    private fun toggleGuideMode() {
        val prefs = AppPreferences.get(this)
        prefs.liveGuideMode = if (prefs.liveGuideMode == "tvguide") "classic" else "tvguide"
        updateGuideModeLabel()
    }

    private fun updateFavFilterLabel() {
        val prefs = AppPreferences.get(this)
        favFilterBtn.text = if (prefs.tvboxFavoritesFilter) "Guide Filter: Favorites Only" else "Guide Filter: All Channels"
    }

    private fun toggleFavFilter() {
        val prefs = AppPreferences.get(this)
        prefs.tvboxFavoritesFilter = !prefs.tvboxFavoritesFilter
        updateFavFilterLabel()
    }

    private fun updatePipPositionLabel() {
        val prefs = AppPreferences.get(this)
        pipPositionBtn.text = if (prefs.tvboxPipOnRight) "Preview Position: Right" else "Preview Position: Left"
    }

    private fun togglePipPosition() {
        val prefs = AppPreferences.get(this)
        prefs.tvboxPipOnRight = !prefs.tvboxPipOnRight
        updatePipPositionLabel()
    }

    /**
     * An unknown or empty size is shown as Small, matching where cyclePreviewSize restarts.
     */
    private fun updatePreviewSizeLabel() {
        val prefs = AppPreferences.get(this)
        previewSizeBtn.text = when(prefs.tvboxPipSize) {
            "medium" -> "Preview Size: Medium"
            "large" -> "Preview Size: Large"
            "xlarge" -> "Preview Size: Extra Large"
            else -> "Preview Size: Small"
        }
    }

    /**
     * Cycles small, medium, large, xlarge and back to small; an unrecognised value becomes small.
     */
    private fun cyclePreviewSize() {
        val prefs = AppPreferences.get(this)
        prefs.tvboxPipSize = when(prefs.tvboxPipSize) {
            "small" -> "medium"
            "medium" -> "large"
            "large" -> "xlarge"
            else -> "small"
        }
        updatePreviewSizeLabel()
    }

    /**
     * Fire, Spark and Classic have labels even though pickHomeStyle offers only TvBox and Premium,
     * so values set elsewhere still display; unknown values show TvBox.
     */
    private fun updateHomeStyleLabel() {
        val prefs = AppPreferences.get(this)
        homeStyleBtn.text = when(prefs.homeStyle) {
            "classic" -> "Home Style: Classic"
            "spark" -> "Home Style: Spark"
            "fire" -> "Home Style: Fire"
            "premium" -> "Home Style: Hudson Premium"
            else -> "Home Style: TvBox"
        }
    }

    // ── Set Home Style ──────────────────────────────────────────────────────
    // Lets the user pick which home screen they prefer. Persists the choice
    // via AppPreferences and jumps straight to that home.
    private fun pickHomeStyle() {
        // The current style gets a "● " marker and the others two spaces, keeping the titles
        // aligned.
        val options = listOf("tvbox" to "TvBox", "premium" to "Hudson Premium")
        val current = com.obrivio.tv.data.AppPreferences.get(this).homeStyle
        // Builds the visible labels; which in the click callback indexes options in the same
        // order.
        val labels = options.map { (id, title) ->
            (if (id == current) "● " else "  ") + title
        }
        // Uses the platform AlertDialog, unlike most dialogs here, which use the AppCompat
        // builder.
        android.app.AlertDialog.Builder(this, com.obrivio.tv.R.style.Theme_HudsonTV_Dialog_Guide)
            .setTitle("Home Style")
            .setItems(labels.toTypedArray()) { _, which ->
                val chosen = options[which].first
                // Choosing the current style closes the dialog without saving or restarting the
                // home screen.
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
                // CLEAR_TOP removes activities above an existing instance of the target, and
                // finish() closes settings, so the user lands on the new home.
                startActivity(
                    android.content.Intent(this, target)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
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

    /**
     * Cycles expand, float, coverflow and back to expand; an unknown value restarts at expand,
     * matching the label's default.
     */
    private fun cycleEpisodeFocus() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        // Computes the next value before writing, so the label updater below reads the new one.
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
        // Developer-only controls are hidden with GONE rather than disabled, so they also drop out
        // of DPAD focus order.
        val on = com.obrivio.tv.data.AppPreferences.get(this).developerMode
        val vis = if (on) android.view.View.VISIBLE else android.view.View.GONE
        episodeFocusBtn.visibility = vis
        layoutTunerBtn.visibility = vis
        // runCatching tolerates a layout without this id, so gating continues with the demo
        // button.
        runCatching { findViewById<TextView>(com.obrivio.tv.R.id.accountVodSqlBtn).visibility = vis }
        runCatching {
            val demoBtn = findViewById<TextView>(com.obrivio.tv.R.id.accountDemoModeBtn)
            demoBtn.visibility = vis
            // Leaving Developer Mode also drops Demo Mode so it can't linger.
            if (!on && com.obrivio.tv.data.AppPreferences.get(this).demoMode) {
                // Clearing the stored flag and the label together keeps them consistent without
                // waiting for updateAllLabels.
                com.obrivio.tv.data.AppPreferences.get(this).demoMode = false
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

    /**
     * Flips the stored choice, repaints the label, toasts the new state and, only when joining
     * beta, starts an update check.
     */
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
            val appContext = applicationContext
            // A plain Thread, not lifecycleScope, so the check keeps running after this activity
            // finishes; runCatching inside the thread swallows any failure.
            Thread {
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
        // Shows the stored percentage as an integer followed by "%".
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

    /**
     * The label is recomputed in onResume because the destination is changed in
     * DvrStorageSettingsActivity.
     */
    private fun updateDvrStorageLabel(btn: TextView) {
        // Shows the effective default recording destination with its details.
        val d = com.obrivio.tv.data.RecordDestinationStore
        // The effective default destination is resolved first, then formatted with its detail
        // text.
        btn.text = "Recordings Storage: " + d.labelWithDetail(this, d.effectiveDefault(this))
    }

    /** Shows how long recordings keep running past the programme end (0 = off). */
    private fun updatePostRollLabel() {
        // Zero or any negative value shows Off.
        val minutes = com.obrivio.tv.data.AppPreferences.get(this).dvrPostRollMin
        // Looked up by id rather than through a field, and returns quietly when the layout lacks
        // the button.
        val btn = findViewById<TextView>(com.obrivio.tv.R.id.accountDvrPostRollBtn) ?: return
        btn.text = if (minutes <= 0) "Keep Recording After End: Off"
                   else "Keep Recording After End: $minutes min"
    }

    /**
     * Steps to the next entry of postRollChoices, wrapping at the end. Example: 5 goes to 10, and
     * 15 goes back to 0, which is Off.
     */
    private fun cyclePostRoll() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        // A stored value not in the list is treated as index 1, so 7 minutes advances to 5.
        val idx = postRollChoices.indexOf(prefs.dvrPostRollMin).let { if (it < 0) 1 else it }
        // Only stores the value; the click forwarder repaints the label afterwards.
        prefs.dvrPostRollMin = postRollChoices[(idx + 1) % postRollChoices.size]
    }

    /**
     * Flips the stored engine flag and repaints; the toast asks for a restart, since the choice is
     * read when the app starts.
     */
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
        // The label is inverted from the stored flag: showForeignVod true means the filter is Off.
        foreignFilterBtn.text = if (com.obrivio.tv.data.AppPreferences.get(this).showForeignVod)
            "Foreign-Language Filter: Off" else "Foreign-Language Filter: On"
    }
    // Filter on = foreign-language VOD content is hidden.
    private fun toggleForeignFilter() {
        // Flips the stored flag; the Premium caches are then invalidated so their shelves are
        // rebuilt from the new setting.
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        prefs.showForeignVod = !prefs.showForeignVod
        updateForeignFilterLabel()
        // Drop the premium shelf snapshot and preload cache too, so the
        // Premium home doesn't keep serving the old categories.
        runCatching { com.obrivio.tv.ui.premium.vod.PremiumVodView.invalidateShelfCache() }
        // Each invalidation is wrapped on its own, so a failure in one does not skip the other or
        // the toast.
        runCatching { com.obrivio.tv.ui.premium.vod.PremiumVodPreloadCache.invalidate() }
        android.widget.Toast.makeText(
            this,
            if (prefs.showForeignVod) "Foreign-language content shown"
            else "Foreign-language content hidden",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Stores the new flag before syncing categories, so the sync and the label both see the new
     * value.
     */
    private fun toggleAdultFilter() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        prefs.hideAdultChannels = !prefs.hideAdultChannels
        // Apply the filter to the live categories right away.
        runCatching { syncAdultCategoryVisibility(prefs.hideAdultChannels) }
        // The label repaints even if the category sync failed, since the stored flag has already
        // changed.
        updateAdultFilterLabel()
    }

    /**
     * Un-hides every hidden live category and toasts the count; when none are hidden, it only
     * toasts.
     */
    private fun showAllHiddenCategories() {
        val prefs = com.obrivio.tv.data.AppPreferences.get(this)
        // Copied to a list first, so the loop is unaffected by setLiveCategoryHidden changing the
        // stored set during iteration.
        val hiddenIds = prefs.hiddenLiveCategoryIds.toList()
        if (hiddenIds.isEmpty()) {
            android.widget.Toast.makeText(this, "No hidden categories.",
                android.widget.Toast.LENGTH_SHORT).show(); return
        }
        // Each id is cleared individually. Example: three hidden ids give "Unhid 3 categories."
        hiddenIds.forEach { prefs.setLiveCategoryHidden(it, false) }
        android.widget.Toast.makeText(this, "Unhid ${hiddenIds.size} categories.",
            android.widget.Toast.LENGTH_SHORT).show()
    }

    private fun updateParentalLabel() {
        parentalToggleBtn.text = if (AppPreferences.get(this).parentalLockEnabled) "Parental Lock: On" else "Parental Lock: Off"
    }

    /**
     * The PIN button label is refreshed too, keeping the pair of Content buttons in step.
     */
    private fun toggleParental() {
        val p = AppPreferences.get(this)
        p.parentalLockEnabled = !p.parentalLockEnabled
        updateParentalLabel()
        updateParentalPinLabel()
    }

    private fun updateParentalPinLabel() {
        val p = AppPreferences.get(this)
        parentalPinBtn.text = if (p.parentalPin.isBlank()) "Set Parental PIN" else "Change Parental PIN"
    }

    // Set or change the 4-digit parental PIN; an existing PIN must be entered first.
    private fun showSetParentalPinDialog() {
        // Setting a PIN for the first time needs no verification; changing one requires the
        // current PIN first.
        val p = AppPreferences.get(this)
        val hasPin = p.parentalPin.isNotBlank()
        // hasPin was read before any dialog opened, so the branch reflects the state at the press.
        if (hasPin) {
            promptPin("Enter current PIN") {
                // A wrong PIN shows a long toast and stops; no new-PIN prompt follows.
                if (!p.verifyParentalPin(it)) { android.widget.Toast.makeText(this, "Wrong PIN. Use admin panel reset if you forgot.", android.widget.Toast.LENGTH_LONG).show(); return@promptPin }
                promptNewPin()
            }
        } else promptNewPin()
    }

    /**
     * Chains three dialogs: enter, validate, confirm, then save. Saving also turns the parental
     * lock on, so a newly set PIN takes effect at once.
     */
    private fun promptNewPin() {
        // Validation runs before confirmation. Example: "123" is rejected with "PIN must be 4
        // digits." and the flow ends.
        promptPin("Set new 4-digit PIN") { a ->
            if (a.length != 4 || !a.all { c -> c.isDigit() }) { android.widget.Toast.makeText(this, "PIN must be 4 digits.", android.widget.Toast.LENGTH_SHORT).show(); return@promptPin }
            // The confirmation must equal the first entry exactly, or the flow ends with "PINs
            // don't match." and nothing is saved.
            promptPin("Confirm new PIN") { b ->
                if (a != b) { android.widget.Toast.makeText(this, "PINs don't match.", android.widget.Toast.LENGTH_SHORT).show(); return@promptPin }
                // AppPreferences is fetched again here, inside the last callback, and the PIN is
                // stored as the plain digits entered.
                val p = AppPreferences.get(this); p.parentalPin = a
                // Enables the lock only if it was off, so saving a PIN never turns it off.
                if (!p.parentalLockEnabled) p.parentalLockEnabled = true
                updateParentalLabel(); updateParentalPinLabel()
                android.widget.Toast.makeText(this, "Parental PIN updated.", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds a one-field numeric dialog and calls onCommit with the text when OK is pressed;
     * Cancel calls nothing.
     */
    private fun promptPin(title: String, onCommit: (String) -> Unit) {
        val et = EditText(this).apply {
            // A numeric keypad with password-style masking.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // LengthFilter caps input at four characters, so longer PINs cannot be typed.
            filters = arrayOf(InputFilter.LengthFilter(4)); setSelectAllOnFocus(true)
            isSingleLine = true; setPadding(dp(14), dp(10), dp(14), dp(10))
            setTextColor(0xFFFFFFFF.toInt()); setBackgroundColor(0xFF1A1A1A.toInt()); textSize = 22f; gravity = Gravity.CENTER
        }
        // Built with create() rather than show() so the window background can be set before
        // showing, and buttons coloured after.
        val dlg = AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert).setTitle(title).setView(et)
            .setPositiveButton("OK") { _, _ -> onCommit(et.text?.toString().orEmpty()) }
            .setNegativeButton("Cancel", null).create()
        dlg.window?.setBackgroundDrawable(ColorDrawable(0xF2141414.toInt()))
        // Must come before getButton: AlertDialog buttons do not exist until the dialog is shown,
        // and getButton returns null before then.
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(HudsonBrand.GOLD)
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(0xCCFFFFFF.toInt())
        // Posted so focus and the soft keyboard are requested after the dialog's window has taken
        // focus.
        et.post { promptPinFocus(et) }
    }

    // Hide or show every cached live category whose name looks adult, following the filter state.
    private fun syncAdultCategoryVisibility(adultFilterOn: Boolean) {
        // Uses the categories in the guide cache; with an empty or unreadable cache nothing
        // changes.
        val prefs = AppPreferences.get(this)
        // Any error reading the cache becomes an empty list, so this method does not throw on a
        // bad cache.
        val cats = runCatching { GuideCacheStore(this).get()?.categories ?: emptyList() }.getOrNull() ?: emptyList()
        if (cats.isNotEmpty()) {
            // Adult detection is by category name through ParentalGate.
            val adultIds = cats.filter { ParentalGate.isAdultCategoryName(it.name) }.map { it.id }
            if (adultIds.isNotEmpty()) {
                // Turning the filter off un-hides every adult-named category, including ones
                // hidden by other means, since the same hidden flag is written.
                for (id in adultIds) prefs.setLiveCategoryHidden(id, adultFilterOn)
            }
        }
    }

    // Favorite Teams hint: counts the followed sports rules so the row reads
    // "Following N teams"; falls back to a generic prompt when none are followed.
    private fun updateFavoriteTeamsHint() {
        // Counts follow rules whose isSports is set; an error reading the store counts as 0.
        val n = runCatching { com.obrivio.tv.data.FollowRuleStore.all(this).count { it.isSports } }.getOrDefault(0)
        // Example: n = 1 gives "Following 1 team", and n = 3 gives "Following 3 teams".
        favoriteTeamsHintTv.text = if (n == 0) "Follow your college & pro teams — every game records."
            else "Following $n team${if (n == 1) "" else "s"}"
    }

    // Refresh the Local ZIP sub-label so it shows the current ZIP and detected area.
    fun updateLocalZipHint() {
        // Reads the saved ZIP and detected area each time, so the hint reflects the last save.
        val z = com.obrivio.tv.data.LocalStationsManager.getZip(this)
        val area = com.obrivio.tv.data.LocalStationsManager.getDetectedLabel(this)
        // The area appears only when present: "ZIP 12345 · area" or just "ZIP 12345"; with no ZIP
        // a prompt is shown.
        localZipHintTv.text = if (!z.isNullOrBlank()) {
            if (!area.isNullOrBlank()) "ZIP $z · $area" else "ZIP $z"
        } else "Tap to set your ZIP — needed for the 📡 Local guide folder."
    }

    // Number-pad dialog for ZIP entry: a large display, a 3×3 grid (1-9), then a row
    // with backspace / 0 / confirm. No EditText, so no soft keyboard — built for
    // remote navigation. Saves automatically once all 5 digits are entered.
    private fun showLocalZipDialog() {
        // The dp helper is given the density captured once, so every size inside the dialog uses
        // the same scale.
        val density = resources.displayMetrics.density
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(showLocalZipDialogDp(density, 20), showLocalZipDialogDp(density, 14),
                showLocalZipDialogDp(density, 20), showLocalZipDialogDp(density, 14))
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val info = TextView(this).apply {
            text = "Enter your 5-digit US ZIP so we can populate the \ud83d\udce1 Local guide folder with your nearby OTA stations."
            textSize = 13f
            setTextColor(0xCCFFFFFF.toInt())
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, showLocalZipDialogDp(density, 14))
            layoutParams = LinearLayout.LayoutParams(showLocalZipDialogDp(density, 260), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        box.addView(info)
        val display = TextView(this).apply {
            textSize = 26f
            setTextColor(0xFFFFD55A.toInt())
            gravity = Gravity.CENTER
            letterSpacing = 0.1f
            setPadding(0, 0, 0, showLocalZipDialogDp(density, 14))
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        }
        box.addView(display)

        val maxLen = 5
        // Prefilled from the saved ZIP with non-digits dropped, then truncated to five digits.
        // Example: "12345-6789" becomes "12345".
        val buf = StringBuilder((LocalStationsManager.getZip(this) ?: "").filter { it.isDigit() }.take(maxLen))
        // Declared before the closures and assigned after create(), so trySave can dismiss a
        // dialog that does not exist yet when the closures are defined.
        var dialog: android.app.AlertDialog? = null

        // Shows the typed digits with "_" placeholders for the missing ones.
        fun renderZip() {
            // Example: buf "12" renders "1 2 _ _ _".
            val sb = StringBuilder()
            for (i in 0 until maxLen) {
                if (i > 0) sb.append(" ")
                sb.append(if (i < buf.length) buf[i] else "_")
            }
            display.text = sb.toString()
        }

        // Saves only a full five-digit entry, launches follow-up work on IO and closes the dialog;
        // a partial entry keeps the dialog open with a toast.
        fun trySave() {
            val z = buf.toString()
            // The digit check is defensive, since only digit keys append to buf.
            if (z.length == maxLen && z.all { it.isDigit() }) {
                LocalStationsManager.setZip(this, z)
                // Runs on IO in lifecycleScope, so it is cancelled if the activity is destroyed
                // first.
                lifecycleScope.launch(Dispatchers.IO) {
                    trySaveLocalZip()
                }
                // dialog is null only before create(); by the time a key can be pressed it is set.
                dialog?.dismiss()
                return
            }
            Toast.makeText(this, "Enter all 5 digits.", Toast.LENGTH_SHORT).show()
        }

        // Appends one digit and re-renders; the fifth digit triggers trySave, so no confirm press
        // is needed.
        fun pressDigit(c: Char) {
            // Digits beyond five are ignored.
            if (buf.length < maxLen) {
                buf.append(c)
                renderZip()
                // With a prefilled five-digit ZIP, digit keys do nothing until backspace frees a
                // slot.
                if (buf.length == maxLen) trySave()
            }
        }

        // Backspace on an empty buffer does nothing.
        fun pressBack() {
            // The guard avoids deleteCharAt(-1), which would throw.
            if (buf.isEmpty()) return
            buf.deleteCharAt(buf.length - 1)
            renderZip()
        }

        renderZip()

        val pad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // Three rows of digits, then backspace, zero and confirm; the last row's glyphs are
        // written as Unicode escapes and matched by the same escapes below.
        val rows = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("\u232b", "0", "\u2713")
        )
        val keys = mutableListOf<TextView>()
        for (row in rows) {
            val line = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(0, showLocalZipDialogDp(density, 3), 0, showLocalZipDialogDp(density, 3))
            }
            for (k in row) {
                // The dp lambda lets the key builder size itself with this dialog's density.
                val btn = makeZipKeyButton(k) { showLocalZipDialogDp(density, it) }
                when (k) {
                    "\u232b" -> btn.setOnClickListener { pressBack() }
                    "\u2713" -> btn.setOnClickListener { trySave() }
                    else -> btn.setOnClickListener { pressDigit(k[0]) }
                }
                line.addView(btn)
                keys.add(btn)
            }
            pad.addView(line)
        }
        box.addView(pad)

        // Only a Cancel button is added; saving goes through the confirm key or the fifth digit.
        val dlg = android.app.AlertDialog.Builder(this, com.obrivio.tv.R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle("Local ZIP")
            .setView(box)
            .setNegativeButton("Cancel", null)
            .create()
        // Assigned here so the closures above can dismiss this instance.
        dialog = dlg
        // Focusing the first key on show lets remote users start typing immediately without first
        // searching for focus.
        dlg.setOnShowListener { keys.firstOrNull()?.requestFocus() }
        dlg.show()
    }

    /**
     * Builds one keypad key. Focus swaps between two drawables, inverts the text colour and
     * animates the scale to 1.08 over 120 ms.
     */
    private fun makeZipKeyButton(label: String, dp: (Int) -> Int): TextView {
        val tv = TextView(this).apply {
            text = label
            textSize = 18f
            setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
        }
        // Each key is 56×44dp with 5dp side margins, giving three keys per row on the pad.
        val lp = LinearLayout.LayoutParams(dp(56), dp(44))
        lp.leftMargin = dp(5)
        lp.rightMargin = dp(5)
        tv.layoutParams = lp
        // Both drawables are built once per key and swapped, rather than recreated on each focus
        // change.
        val idle = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(8).toFloat()
            setColor(0xFF1A1A30.toInt())
            setStroke(dp(1), 0x44FFD55A)
        }
        val focused = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(8).toFloat()
            setColor(0xFFF0A500.toInt())
            setStroke(dp(2), 0xFFFFE066.toInt())
        }
        // Starts idle, since keys are created without focus.
        tv.background = idle
        // Highlight and slightly enlarge the key while it has remote focus.
        tv.setOnFocusChangeListener { v, hasFocus ->
            v.background = if (hasFocus) focused else idle
            val key = v as TextView
            key.setTextColor(if (hasFocus) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            // Losing focus animates back to scale 1, so no key stays enlarged.
            key.animate().scaleX(if (hasFocus) 1.08f else 1f).scaleY(if (hasFocus) 1.08f else 1f)
                .setDuration(120L).setInterpolator(DecelerateInterpolator()).start()
        }
        return tv
    }

    // ─── Plugin visibility & toggles ────────────────────────────────────────

    private fun updatePluginsVisibility() {
        // Watch Party and DVR state is read through FeatureFlags, while the App Store and the two
        // lockable plugins read AppPreferences directly.
        val ctx = this
        val prefs = AppPreferences.get(ctx)
        // The same FeatureFlags read drives toggleWatchParty, so the label and the next toggle
        // agree.
        val watchParty = FeatureFlags.watchPartyEnabled(ctx)
        watchPartyPluginBtn.text = if (watchParty) "Watch Party: On" else "Watch Party: Off"
        watchPartyPluginBtn.alpha = if (watchParty) 1f else 0.5f

        val dvr = FeatureFlags.dvrEnabled(ctx)
        dvrPluginBtn.text = if (dvr) "DVR: On" else "DVR: Off"
        dvrPluginBtn.alpha = if (dvr) 1f else 0.5f

        // Off or locked buttons are dimmed to alpha 0.5 but stay focusable, so locked plugins can
        // still show their toast.
        appStorePluginBtn.text = if (prefs.appStoreEnabled) "App Store: On" else "App Store: Off"
        appStorePluginBtn.alpha = if (prefs.appStoreEnabled) 1f else 0.5f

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

    /**
     * Computes the new state from FeatureFlags and writes it to both PluginRegistry and
     * AppPreferences, keeping the two stores in step, then repaints.
     */
    private fun toggleWatchParty() {
        val ctx = this
        // Inverting the flag as FeatureFlags reports it means the button flips what the user sees,
        // whichever store FeatureFlags reads.
        val newState = !FeatureFlags.watchPartyEnabled(ctx)
        // Written to the registry first, then mirrored into preferences.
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

    /**
     * App Store has only the preferences flag, so there is no registry write here.
     */
    private fun toggleAppStore() {
        val prefs = AppPreferences.get(this)
        prefs.appStoreEnabled = !prefs.appStoreEnabled
        updatePluginsVisibility()
    }

    /**
     * Repaints labels tied to fixed fields. Labels of buttons passed in as views, such as
     * catch-up, screen fit and post-roll, are painted in wireContentButtons, showSection or
     * onResume instead.
     */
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

    /**
     * Back and Escape finish this activity directly and return true, so the key is consumed here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Other keys go to the default handling, which includes DPAD focus movement.
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { finish(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    // ─── Who's Watching / Profile Picker ──────────────────────
    private fun showWhosWatchingSettingsDialog() {
        // Each row holds a label, the current value and an action. Toggles save and reopen this
        // dialog to show the new value, pickers reopen it after a choice, and "Switch Profile now"
        // just starts the picker.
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
        // Flips the flag and reopens, since setItems closes the dialog on any selection.
        rows += Triple("Show picker on cold start", showOnLaunch) {
            prefs.showWhosWatchingOnLaunch = !prefs.showWhosWatchingOnLaunch
            showWhosWatchingSettingsDialog()
        }

        // Auto-pick within N hours (0 = disabled / always show picker)
        val autoPickLabel = if (prefs.whosWatchingAutoPickWithinHours == 0) "Off"
            else "${prefs.whosWatchingAutoPickWithinHours}h"
        // Opens the hour picker, which reopens this dialog after a choice.
        rows += Triple("Auto-pick last profile within", autoPickLabel) {
            showAutoPickPicker()
        }

        // Backdrop source
        val bsStyle = prefs.whosWatchingBackdropStyle
        // Unknown values, including "new_releases", show the hybrid label, matching the picker's
        // first entry.
        val bsLabel = when (bsStyle) {
            "favorites"  -> "Favorites"
            "off"        -> "Off"
            "gold"       -> "Gold gradient"
            "classics"   -> "Classics"
            "watch_later"-> "Watch Later"
            else         -> "Hybrid HudsonTV & Movies"
        }
        // Opens the backdrop picker, which invalidates cached frames when the choice changes.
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
        // A when over a Boolean with both branches is exhaustive, so discLabel is always a String.
        val discLabel = when (discoverable) {
            true  -> "On (LAN + cloud)"
            false -> "Off (private)"
        }
        rows += Triple("Discoverable to HudsonTV peers", discLabel) {
            prefs.profileDiscoverableOnNetwork = !prefs.profileDiscoverableOnNetwork
            showWhosWatchingSettingsDialog()
        }

        // Rows are shown as "label   ·   value"; which in the click callback indexes rows in the
        // same order.
        val display = rows.map { "${it.first}   ·   ${it.second}" }.toTypedArray()
        // Done only closes the dialog; every change was saved when its row was picked.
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
        // Colours the first "TV" in the string, which lies in the brand prefix before the
        // subtitle, so a subtitle containing "TV" stays uncoloured.
        val full = "HudsonTV — $subtitle"
        val span = SpannableString(full)
        // idx is never negative for this prefix, but the guard keeps setSpan from throwing on an
        // index of -1.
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
        // hours and labels are parallel arrays; the index of a choice picks the stored value.
        val ctx = this
        val prefs = AppPreferences.get(ctx)
        val hours = intArrayOf(0, 1, 4, 12, 24)
        val labels = arrayOf("Off (always show picker)", "Within 1 hour", "Within 4 hours", "Within 12 hours", "Within 24 hours")
        val current = prefs.whosWatchingAutoPickWithinHours
        // A stored value not in the list, e.g. 6, gives -1, which becomes 0, so "Off" is
        // pre-selected even though 6 is stored until the user picks.
        val idx = hours.indexOf(current).coerceAtLeast(0)
        // setSingleChoiceItems does not close on selection, so the callback dismisses explicitly
        // before reopening the settings list.
        AlertDialog.Builder(ctx, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle(brandedWwTitle("Auto-pick last profile"))
            .setSingleChoiceItems(labels, idx) { dlg, which ->
                prefs.whosWatchingAutoPickWithinHours = hours[which]
                dlg.dismiss()
                showWhosWatchingSettingsDialog()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Picker for the profile-picker backdrop style. Persisted to
     *  [AppPreferences.whosWatchingBackdropStyle]. */
    private fun showBackdropStylePicker() {
        // styles and labels are parallel arrays; an unknown stored style pre-selects the first
        // entry.
        val ctx = this
        val prefs = AppPreferences.get(ctx)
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
        // Same fallback as the auto-pick picker: a missing value pre-selects index 0.
        val idx = styles.indexOf(current).coerceAtLeast(0)
        AlertDialog.Builder(ctx, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle(brandedWwTitle("Backdrop style"))
            .setSingleChoiceItems(labels, idx) { dlg, which ->
                val newVal = styles[which]
                // The change is checked before writing, so picking the current style does not drop
                // cached backdrop frames.
                val changed = prefs.whosWatchingBackdropStyle != newVal
                prefs.whosWatchingBackdropStyle = newVal
                // Cached frames are only invalidated when the source actually changes.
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

    /**
     * Holds the updatable views of one secondary provider card built by inflateProviderCard; the
     * coroutine in bindSecondaryProviderSubscriptions writes into them.
     */
    internal data class ProviderCard(
        val root: LinearLayout,
        val statusLabel: TextView,
        val expiryLabel: TextView,
        val connectionsLabel: TextView
    ) {
        /**
         * Shorter aliases that return the same views as the constructor properties.
         */
        val status get() = statusLabel
        val detail get() = expiryLabel
        val connections get() = connectionsLabel
    }

    /**
     * Repaints the ZIP hint; internal so other code in the module can call it.
     */
    internal fun trySaveLocalZipMain() = updateLocalZipHint()

    /** A string field of the panel's user_info, "" when absent or null. */
    private fun getStr(obj: com.google.gson.JsonObject, key: String): String =
        obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    /** exp_date in Unix seconds as a date; "" when there is none (0, blank or not a number). */
    private fun formatExpiry(raw: String): String {
        // Zero, negative, blank or non-numeric input gives "". Otherwise the seconds are
        // multiplied by 1000 for java.util.Date and formatted as full month name, day and year in
        // the default locale.
        val secs = raw.trim().toLongOrNull()?.takeIf { it > 0L } ?: return ""
        // A new SimpleDateFormat is made per call, so no formatter instance is shared between
        // threads.
        return java.text.SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(java.util.Date(secs * 1000L))
    }

    /**
     * getOrThrow rethrows a failed Result, so loadContentCounts' runCatching receives the failure
     * and leaves the counters untouched.
     */
    private fun fetchContentCounts(): Triple<Int?, Int?, Int?> = contentCounts().getOrThrow()

    private fun showLocalZipDialogDp(density: Float, value: Int): Int = (value * density).toInt()

    /**
     * Requests focus first, because the input method shows for the focused view; SHOW_IMPLICIT
     * leaves the final decision to the input method.
     */
    private fun promptPinFocus(et: EditText) {
        et.requestFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager)
            ?.showSoftInput(et, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
    }

    /** Clears the XMLTV refresh markers so the next EPG cycle refetches every feed. */
    private fun refreshEpgCache(ctx: Context) = com.obrivio.tv.guide.EpgOrchestrator.clearRefreshMarkers(ctx)

    /** Logs the user's report and ships the log buffer to the admin object store. */
    private suspend fun performDiagnosticsReport(triggerBtn: TextView, activity: AccountInfoActivity) {
        // Logs an entry with the device model, then ships the buffer, both on IO. sent is true
        // only when shipNow did not throw and the collector reports an empty buffer afterwards.
        val sent = withContext(Dispatchers.IO) {
            com.obrivio.tv.admin.AdminLogCollector.info("support", "USER_DIAGNOSTICS",
                "Diagnostics report from settings", mapOf("model" to "${Build.MANUFACTURER} ${Build.MODEL}"))
            // The size check runs only if shipping succeeded, because && short-circuits.
            runCatching { com.obrivio.tv.admin.AdminLogCollector.shipNow(activity) }.isSuccess &&
                com.obrivio.tv.admin.AdminLogCollector.size() == 0
        }
        // Runs on the main thread after withContext returns, so writing the button text here is
        // allowed.
        triggerBtn.text = if (sent) "Report sent ✓" else "Report not sent"
        HudsonBrand.toast(activity, if (sent) "Diagnostics sent to support" else "Could not send diagnostics")
    }

    /** Redeems the typed share code; the recording then shows under DVR → Cloud. */
    private fun onDvrShareCodeConfirmed(input: EditText, activity: AccountInfoActivity,
                                        dialog: android.content.DialogInterface, which: Int) {
        // Only surrounding whitespace is removed; letter case is left as typed, and the input type
        // capitalises characters during entry.
        val code = input.text?.toString().orEmpty().trim()
        // Launched in the activity's lifecycleScope, so leaving the screen cancels both the
        // redemption and the toast.
        activity.lifecycleScope.launch {
            // Any exception during redemption is reported as NotFound, so the user sees the
            // "didn't work" message rather than a crash.
            val result = withContext(Dispatchers.IO) {
                runCatching { com.obrivio.tv.ui.DVR.DvrShareCodes.redeem(activity, code) }
                    .getOrDefault(com.obrivio.tv.ui.DVR.DvrShareCodes.RedeemResult.NotFound)
            }
            HudsonBrand.toast(activity, when (result) {
                is com.obrivio.tv.ui.DVR.DvrShareCodes.RedeemResult.Ok -> "✓ Added “${result.rec.title}” — find it under DVR → ☁ Cloud"
                com.obrivio.tv.ui.DVR.DvrShareCodes.RedeemResult.AlreadyUsed -> "That code was already used — ask your friend to share a fresh one"
                com.obrivio.tv.ui.DVR.DvrShareCodes.RedeemResult.Expired -> "That code expired — ask your friend to share a fresh one"
                com.obrivio.tv.ui.DVR.DvrShareCodes.RedeemResult.OwnRecording -> "That's your own recording — it's already in your cloud"
                com.obrivio.tv.ui.DVR.DvrShareCodes.RedeemResult.NotFound -> "That code didn't work — check it and try again"
            })
        }
    }
}
