package com.obrivio.tv.ui.tvbox

import android.content.Intent
import android.graphics.Typeface
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.R
import com.obrivio.tv.data.HouseholdProfileSync
import com.obrivio.tv.ui.HudsonBrand
import kotlinx.coroutines.launch

class AccountInfoActivity : AppCompatActivity() {

    // ── Side-rail navigation ──────────────────────────────────────────────────

    private enum class Section {
        SUBSCRIPTION, PROVIDER, DEVICE, NETWORK, GUIDE, DISPLAY, PLAYBACK, DVR, CONTENT, PLUGINS, SUPPORT
    }

    // ── Config-panel state ────────────────────────────────────────────────────

    private lateinit var navChannels: TextView
    private lateinit var navGuide: TextView
    private lateinit var navVod: TextView

    // Runs the delayed section preview while focus moves along the rail.
    private val navHandler        = android.os.Handler(android.os.Looper.getMainLooper())
    private var pendingSection: Runnable? = null
    private var currentSection    = Section.SUBSCRIPTION

    private fun wireNavRail() {
        for ((btn, section) in getNavItems()) {
            btn.setOnClickListener {
                // Open immediately, cancelling any pending preview.
                pendingSection?.let { navHandler.removeCallbacks(it) }
                showSection(section, moveFocus = true)
            }
            btn.setOnFocusChangeListener { _, hasFocus ->
                updateNavButtonStyle(btn, section, hasFocus)
                if (hasFocus) scheduleSectionPreview(section)
            }
            // DPAD_RIGHT on a rail item also opens its section.
            btn.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Returning true consumes the key, so the default D-pad focus search does not
                    // also run; showSection moves focus instead.
                    pendingSection?.let { navHandler.removeCallbacks(it) }
                    showSection(section, moveFocus = true)
                    true
                } else false
            }
        }
        // Manage Channels and VOD navigate straight to their own activities.
        wireActionTab(navChannels, ManageChannelsActivity::class.java)
        wireActionTab(navVod,      VodManagerActivity::class.java)

        // What's New tab.
        findViewById<TextView?>(R.id.accountNavWhatsNew)?.apply {
            onFocusChangeListener = android.view.View.OnFocusChangeListener { _, hasFocus ->
                setTextColor(if (hasFocus) 0xFF0A0A14.toInt() else 0x88FFFFFF.toInt())
                setBackgroundColor(if (hasFocus) 0xFFFFD55A.toInt() else 0x00000000)
            }
            // openWhatsNew is called from lifecycleScope, which is cancelled when the activity is
            // destroyed.
            setOnClickListener { lifecycleScope.launch { com.obrivio.tv.app.openWhatsNew(this@AccountInfoActivity) } }
        }

        // Sync household profiles.
        findViewById<TextView>(R.id.accountNavSyncProfiles).apply {
            onFocusChangeListener = android.view.View.OnFocusChangeListener { _, hasFocus ->
                setTextColor(if (hasFocus) 0xFF0A0A14.toInt() else 0x88FFFFFF.toInt())
                setBackgroundColor(if (hasFocus) 0xFFFFD55A.toInt() else 0x00000000)
            }
            setOnClickListener {
                HudsonBrand.toast(this@AccountInfoActivity, "Syncing household profiles…")
                HouseholdProfileSync.syncNow(this@AccountInfoActivity) { added, changed, error ->
                    if (isFinishing || isDestroyed) return@syncNow
                    val msg = when {
                        // An error wins even if some profiles were added. Otherwise two added
                        // names "kids" and "guest" give "✦ New profiles from your household: Kids,
                        // Guest".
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
        val isPremium = com.obrivio.tv.data.AppPreferences.get(this).isPremiumHome
        // Only ever greys out; nothing here re-enables the views when premium home is off.
        if (!isPremium) return
        greyOut(navGuide)
        greyOut(findViewById(R.id.accountGuideArtBtn))
    }

    private fun greyOut(v: android.view.View?) {
        // Tolerates a null view, as findViewById returns null when the button is absent from the
        // layout.
        v ?: return
        v.isEnabled = false
        // Dropping focusability makes D-pad navigation skip the view, not just show it dimmed.
        v.isFocusable = false
        v.isFocusableInTouchMode = false
        v.isClickable = false
        v.alpha = 0.35f
    }

    private fun showSection(section: Section, moveFocus: Boolean = true) {
        // Set before restyling, because updateNavButtonStyle reads currentSection to pick the
        // active colours.
        currentSection = section
        for ((s, panel) in getSectionPanels()) panel.visibility =
            if (s == section) android.view.View.VISIBLE else android.view.View.GONE
        // Every rail item is restyled, since the previously active one must lose its active look.
        for ((btn, s) in getNavItems()) updateNavButtonStyle(btn, s, btn.isFocused)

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
            getSectionPanels()[section]?.let { panel ->
                panel.post {
                    val focusable = arrayListOf<android.view.View>()
                    panel.addFocusables(focusable, android.view.View.FOCUS_DOWN, android.view.View.FOCUSABLES_ALL)
                    // addFocusables can include the panel itself if it is focusable, so it is
                    // skipped to land on a real control.
                    focusable.firstOrNull { v ->
                        v !== panel && v.isShown && v.width > 0 && v.height > 0
                    }?.requestFocus()
                }
            }
        }
    }

    private fun updateNavButtonStyle(btn: TextView, section: Section, hasFocus: Boolean) {
        // Focus outranks the active state: a focused active item gets dark text on the highlight,
        // an unfocused active one white on navy.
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
        tab.setOnClickListener { startActivity(Intent(this, activityCls)) }
        tab.setOnFocusChangeListener { _, hasFocus ->
            tab.setTextColor(if (hasFocus) 0xFF0A0A14.toInt() else 0x88FFFFFF.toInt())
            tab.setBackgroundColor(if (hasFocus) 0xFFFFD55A.toInt() else 0x00000000)
        }
    }

    private fun styleBtn(b: TextView, color: Int = 0xFFE9EEF8.toInt()) {
        b.setTextColor(color)
        // This replaces any focus listener set on the button earlier.
        b.setOnFocusChangeListener { _, f ->
            b.setTextColor(if (f) 0xFFFFD55A.toInt() else color)
            b.setTypeface(if (f) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
        }
    }
}
