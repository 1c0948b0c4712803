package com.obrivio.tv.ui.tvbox

import android.content.Context
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.obrivio.tv.R
import com.obrivio.tv.ui.ProfilesStore

class AccountInfoActivity : AppCompatActivity() {

    private enum class Section {
        SUBSCRIPTION, PROVIDER, DEVICE, NETWORK, GUIDE, DISPLAY, PLAYBACK, DVR, CONTENT, PLUGINS, SUPPORT
    }

    private companion object {
        @Deprecated("Legacy gold accent color")
        const val GOLD_SELECTOR = -10918
    }

    private var currentSection: Section = Section.SUBSCRIPTION
    private val navHandler = Handler(Looper.getMainLooper())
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

    private lateinit var subStatusLabel: TextView
    internal lateinit var subStatus: TextView
    internal lateinit var subExpiry: TextView
    private lateinit var subTrialRow: View
    private lateinit var subConnections: TextView
    private lateinit var subMovieCount: TextView
    private lateinit var subSeriesCount: TextView
    private lateinit var subChannelCount: TextView
    private lateinit var episodeFocusBtn: TextView

    private lateinit var usernameView: TextView
    private lateinit var providerUrl: TextView
    private lateinit var passwordView: TextView
    private lateinit var passwordToggle: TextView
    private var passwordVisible = false
    private lateinit var refreshProviderBtn: TextView
    private lateinit var editCredBtn: TextView
    private lateinit var addFromPhoneBtn: TextView

    private lateinit var deviceModel: TextView
    private lateinit var deviceAndroid: TextView
    private lateinit var lanDeviceId: TextView
    private lateinit var lanSyncToggleBtn: TextView
    private lateinit var layoutTunerBtn: TextView

    private lateinit var netType: TextView
    private lateinit var netIp: TextView
    private lateinit var netSignal: TextView

    private lateinit var rowSizeBtn: TextView
    private lateinit var guideModeBtn: TextView
    private lateinit var showAllCategoriesBtn: TextView
    private lateinit var weatherToggleBtn: TextView
    private lateinit var zapInvertBtn: TextView
    private lateinit var homeStyleBtn: TextView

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
    private lateinit var adultFilterBtn: TextView
    private lateinit var favoriteTeamsBtn: TextView
    private lateinit var favoriteTeamsHintTv: TextView
    private lateinit var localZipBtn: TextView
    private lateinit var localZipHintTv: TextView
    private lateinit var parentalToggleBtn: TextView
    private lateinit var parentalPinBtn: TextView
    private lateinit var profilesBtn: TextView

    private lateinit var tmdbPluginBtn: TextView
    private lateinit var appStorePluginBtn: TextView
    private lateinit var watchPartyPluginBtn: TextView
    private lateinit var goveePluginBtn: TextView

    private lateinit var supportBtn: TextView
    private lateinit var updatesBtn: TextView
    private lateinit var appVersion: TextView
    private lateinit var appBuild: TextView

    /**
     * Lazy because the nav TextViews are lateinit; reading this before bindViews() throws
     * UninitializedPropertyAccessException.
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
     * Same rule as navItems: touch only after bindViews() has set every section panel.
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

    // DVR post-roll choices
    private val postRollChoices = intArrayOf(0, 2, 5, 10, 15)

    // Debounced preview: only the last section scheduled within 140 ms is shown.
    private fun scheduleSectionPreview(section: Section) {
        // Cancel the earlier preview so a fast scroll through the rail shows only the section it
        // stops on.
        pendingSection?.let { navHandler.removeCallbacks(it) }
        val runnable = Runnable {
            // Cleared before showing, so pendingSection is non-null only while a preview is still
            // waiting to run.
            pendingSection = null
            // Focus stays on the nav rail while previewing, and re-showing the current section is
            // skipped.
            if (section != currentSection) showSection(section, moveFocus = false)
        }
        pendingSection = runnable
        navHandler.postDelayed(runnable, 140L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_info)

        // Must run first: every later step reads the lateinit views this assigns.
        bindViews()
        wireNavRail()
        wireContentButtons()
        applyPremiumSettingsVisibility()
        bindStaticFields()
        bindCachedSubscription()

        // Open the Who's Watching settings dialog directly when requested,
        // once the window is attached.
        if (intent?.getBooleanExtra("extra_open_ww_settings", false) == true) {
            window.decorView.post { showWhosWatchingSettingsDialog() }
        }

        // Live-fetch fresh subscription data; the cached values bound above
        // stay on screen until it arrives.
        fetchSubscriptionLive()

        // Show subscription status for each additional provider.
        bindSecondaryProviderSubscriptions()

        loadContentCounts()

        updateAllLabels()
        // Focus is not moved here because the first nav item is given focus after layout below.
        showSection(Section.SUBSCRIPTION, moveFocus = false)
        // Give the first nav item focus after layout.
        navSubscription.post { navSubscription.requestFocus() }
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate on first launch, so these fields are bound twice then;
        // each resume rebinds values that may have changed while away.
        bindStaticFields()
        updateAllLabels()
        // Refresh the screen-fit summary on every resume.
        runCatching {
            // runCatching swallows any exception, so a failing summary never aborts the rest of
            // onResume.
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
        // Returns quietly when this layout has no header avatar view.
        val iv = findViewById<ImageView?>(R.id.accountHeaderAvatar) ?: return
        val fallbackRes = R.drawable.avatar_hudson_f_1
        val ctx: Context = this
        val activeName = ProfilesStore.getActiveName(ctx)
        // Names match case-insensitively and the first match wins; with no active profile or no
        // match, match is null and the default avatar is used.
        val match = ProfilesStore.getProfiles(ctx).firstOrNull { it.name.equals(activeName, ignoreCase = true) }
        val profileRes = match?.avatarRes
        // A resource of 0 or the launcher icon counts as no avatar and falls back to the default.
        val resolvedRes = if (profileRes != null && profileRes != 0 && profileRes != R.mipmap.ic_launcher_round)
            profileRes else fallbackRes
        val uploadedFile = match?.let { ProfilesStore.resolveAvatarFile(ctx, it) }
        val uploadedExists = uploadedFile != null && uploadedFile.exists()
        // An uploaded image on disk beats the avatar resource; uploadedExists is only true when
        // uploadedFile is non-null.
        val data: Any = if (uploadedExists) uploadedFile!! else resolvedRes
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.setPadding(0, 0, 0, 0)
        // Gold ring around the avatar.
        val density = resources.displayMetrics.density
        // Truncates, e.g. density 2.0 gives dp(2) = 4 px, density 1.5 gives 3 px.
        fun dp(value: Int): Int = (value * density).toInt()
        // The background ring sits under the image; the foreground ring below redraws the stroke
        // on top so the image cannot cover it.
        val ringBg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // The literal is a Long because 0xFF... exceeds Int.MAX_VALUE; toInt() keeps the ARGB
            // bits.
            setColor(0xFF26263F.toInt())
            setStroke(dp(2), GOLD_SELECTOR)
        }
        iv.background = ringBg
        val ringFg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Fully transparent fill, so the foreground adds only the stroke.
            setColor(0x00000000)
            setStroke(dp(2), GOLD_SELECTOR)
        }
        iv.foreground = ringFg
        iv.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // With clipToOutline this clips the view to an oval; a non-square view clips to an
                // ellipse, not a circle.
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        iv.clipToOutline = true
        val loader = Coil.imageLoader(ctx)
        val request = ImageRequest.Builder(ctx)
            .data(data)
            .target(iv)
            .transformations(CircleCropTransformation())
            .build()
        // Loads asynchronously; the image view keeps its previous content until the request
        // completes.
        loader.enqueue(request)
    }

}
