package com.obrivio.tv.ui

import android.app.AlertDialog
import android.graphics.Typeface
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.HouseholdProfileSync
import com.obrivio.tv.data.VodFavoritesSyncManager
import com.obrivio.tv.data.VodProgressSyncManager
import com.obrivio.tv.ui.remote.DiscoverableProfilesDirectory
import com.obrivio.tv.ui.remote.PlaybackLanSyncManager
import com.obrivio.tv.watchparty.RemoteWatchPartyManager
import java.io.File

/**
 * Full-screen profile picker. Lets the user pick a profile to activate or
 * edit an existing one.
 */
class ProfilePickerActivity : AppCompatActivity() {

    companion object

    /** Directory of discoverable profiles, if one has been started. */
    private var discoverableProfilesDirectory: DiscoverableProfilesDirectory? = null

    private lateinit var profileContainer: LinearLayout

    /** Root of the photo crop overlay while it is shown. */
    private var cropOverlayRoot: android.widget.FrameLayout? = null

    /** Suppresses card clicks right after the crop overlay has closed. */
    private var cropJustDismissed = false

    /**
     * The offset and CENTER_CROP apply only to photo files. The resource branch resets both, so a
     * view that earlier showed a shifted photo does not keep that shift.
     */
    private fun loadAvatar(view: ImageView, file: File?, name: String, offset: Pair<Float, Float> = 0f to 0f) {
        if (file != null) {
            view.translationX = offset.first; view.translationY = offset.second
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            Coil.imageLoader(view.context).enqueue(
                ImageRequest.Builder(view.context).data(file).target(view)
                    .crossfade(false).diskCachePolicy(CachePolicy.ENABLED)
                    .error(avatarResForName(name)).build()
            )
        } else {
            // A stored avatar of 0 or the launcher icon counts as unset, so the name-based default
            // is used instead. The name match ignores case.
            val res = ProfilesStore.getProfiles(this)
                .firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?.avatarRes?.takeIf { it != 0 && it != com.obrivio.tv.R.mipmap.ic_launcher_round }
                ?: avatarResForName(name)
            view.translationX = 0f; view.translationY = 0f
            view.scaleType = ImageView.ScaleType.FIT_CENTER
            Coil.imageLoader(view.context).enqueue(
                ImageRequest.Builder(view.context).data(res).target(view).build()
            )
        }
    }

    private fun selectProfile(name: String, switchMode: Boolean) {
        val profileStore = AppPreferences.get(this)
        val existingPin = profileStore.getProfilePin(name)
        // A blank stored PIN means the profile has no PIN. The selection is committed only when
        // the prompt reports a match.
        if (existingPin.isNotBlank()) {
            promptForProfilePin(name, existingPin) { validated ->
                if (validated) {
                    commitProfileSelection(name, switchMode)
                }
            }
            // The PIN prompt answers through a callback, so return here to keep the commit from
            // running before the PIN is entered.
            return
        }
        commitProfileSelection(name, switchMode)
    }

    private fun commitProfileSelection(name: String, switchMode: Boolean) {
        HouseholdProfileSync.clearNewProfile(this, name)
        ProfilesStore.setActive(this, name)
        AppPreferences.get(this).setWhosWatchingLastPickAtMs(System.currentTimeMillis())
        // Each pull is wrapped so that a failing sync cannot stop the profile from becoming active
        // or the screen from finishing.
        runCatching { PlaybackLanSyncManager.pullFromPeersNow(applicationContext) }
        runCatching { VodProgressSyncManager.maybePullOnLaunch(applicationContext) }
        runCatching { VodFavoritesSyncManager.maybePullOnLaunch(applicationContext) }
        RemoteWatchPartyManager.setDisplayName(this, name)
        // In switch mode the caller receives RESULT_OK. Otherwise this screen starts home itself.
        if (switchMode) {
            setResult(RESULT_OK)
            finish()
        } else {
            launchConfiguredHome()
            finish()
        }
    }

    private fun promptForProfilePin(name: String, expectedPin: String, onResult: (Boolean) -> Unit) {
        PinPad.show(
            this,
            "PIN required",
            "Enter the 4-digit PIN for $name",
        ) { enteredPin ->
            if (enteredPin == null) {
                onResult(false)
                return@show
            }
            // This is an exact string comparison, so case and whitespace must match the stored
            // PIN.
            if (enteredPin == expectedPin) {
                onResult(true)
            } else {
                Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show()
                onResult(false)
            }
        }
    }

    private fun selectDiscoverableProfile(
        profile: DiscoverableProfilesDirectory.DiscoverableProfile,
        switchMode: Boolean,
    ) {
        val profiles = ProfilesStore.getProfiles(this)
        // A local profile is created only when no existing name matches ignoring case. An
        // avatarRes of 0 falls back to the name-based default.
        if (profiles.none { it.name.equals(profile.name, ignoreCase = true) }) {
            ProfilesStore.addProfile(
                this,
                profile.name,
                if (profile.avatarRes != 0) profile.avatarRes else avatarResForName(profile.name),
            )
        }
        ProfilesStore.setActive(this, profile.name)
        AppPreferences.get(this).setWhosWatchingLastPickAtMs(System.currentTimeMillis())
        discoverableProfilesDirectory?.activateProfile(profile)
        PlaybackLanSyncManager.forceSyncNow(applicationContext)
        PlaybackLanSyncManager.pullFromPeersNow(applicationContext)
        VodProgressSyncManager.maybePullOnLaunch(applicationContext)
        VodFavoritesSyncManager.maybePullOnLaunch(applicationContext)
        if (switchMode) {
            setResult(RESULT_OK)
            finish()
        } else {
            launchConfiguredHome()
            finish()
        }
    }

    private fun buildSectionLabel(text: String): TextView =
        TextView(this).apply {
            this.text = text
            textSize = 11f
            alpha = 0.72f
            setTextColor(0xD9FFFFFF.toInt())
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(8), dp(18), dp(8), dp(6))
        }

    private fun openProfileEdit(name: String, photoFile: File?, avatarView: ImageView) {
        showProfileEditMenu(name, photoFile, avatarView)
    }

    private fun showProfileEditMenu(name: String, photoFile: File?, avatarView: ImageView) {
        val prefs = AppPreferences.get(this)
        // Guest, in any letter case, is offered no delete option.
        val isGuest = name.equals("Guest", ignoreCase = true)
        val hasPin = prefs.getProfilePin(name).isNotBlank()

        // The actions are kept as label/action pairs so the index from setItems selects the
        // matching action. Insertion order is the on-screen order.
        val opts = mutableListOf<Pair<String, () -> Unit>>()
        opts += "✏  Rename" to { showRenameProfileDialog(name) }
        if (photoFile != null) {
            opts += "🖼  Reframe photo" to { showPhotoCropOverlay(name, photoFile, avatarView) }
        } else {
            opts += "🖼  Change avatar" to { showAvatarPicker(name, avatarView) }
        }
        opts += (if (hasPin) "🔒  Change / remove PIN" else "🔒  Set PIN") to {
            showProfilePinDialog(name)
        }
        if (!isGuest) {
            opts += "🗑  Delete profile" to { showDeleteProfileConfirm(name) }
        }

        val labels = opts.map { it.first }.toTypedArray()
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle(name)
            .setItems(labels) { _, which -> opts[which].second() }
            .setNegativeButton("Close", null)
            .show()
    }

    private fun showRenameProfileDialog(oldName: String) {
        val input = EditText(this).apply {
            setText(oldName)
            // This places the cursor at the end of the prefilled name, or at 0 when the text is
            // null.
            setSelection(text?.length ?: 0)
            hint = "Profile name"
            setSingleLine()
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0x88FFFFFF.toInt())
        }
        val pad = dp(20)
        val wrapper = android.widget.FrameLayout(this).apply {
            setPadding(pad, dp(8), pad, 0); addView(input)
        }
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle("Rename $oldName")
            .setView(wrapper)
            .setPositiveButton("Save") { _, _ ->
                val newName = input.text?.toString()?.trim().orEmpty()
                // A blank name or an unchanged name does nothing. A change of letter case alone
                // still renames, because this comparison is case-sensitive.
                if (newName.isBlank() || newName == oldName) return@setPositiveButton
                if (ProfilesStore.renameProfile(this, oldName, newName)) {
                    // The PIN is moved only after the rename succeeds, so it stays keyed under the
                    // profile's current name.
                    AppPreferences.get(this).renameProfilePin(oldName, newName)
                    renderProfiles()
                    // Re-render on the next frame and once more shortly after.
                    profileContainer.post { renderProfiles() }
                    profileContainer.postDelayed({ renderProfiles() }, 200)
                    Toast.makeText(this, "Renamed to \u201c$newName\u201d", Toast.LENGTH_SHORT).show()
                } else {
                    // A false result from renameProfile is reported to the user as a name
                    // collision.
                    Toast.makeText(this, "Couldn't rename \u2014 name already in use", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

}
