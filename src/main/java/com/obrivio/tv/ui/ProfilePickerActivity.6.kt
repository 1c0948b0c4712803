package com.obrivio.tv.ui

import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.HouseholdProfileSync
import com.obrivio.tv.ui.remote.DiscoverableProfilesDirectory
import android.graphics.drawable.GradientDrawable
import java.util.Locale

/** Lets the user pick a local profile or one discovered on the home network. */
class ProfilePickerActivity : AppCompatActivity() {
    private var discoverableProfiles: List<DiscoverableProfilesDirectory.DiscoverableProfile> = emptyList()

    private var initialFocusApplied = false

    private lateinit var profileContainer: LinearLayout
    private lateinit var pickerHint: TextView
    private lateinit var pickerSub: TextView
    private lateinit var pickerWatchLaterBtn: TextView

    private fun renderProfiles() {
        // Walk up from the focused view to the direct child of the container; its tag is the local
        // profile id set below. Network cards carry no tag, so focus on one gives null and is not
        // restored.
        val focusedProfileId = profileContainer.findFocus().let { focused ->
            if (focused != null) {
                generateSequence(focused) { it.parent as? View }
                    .firstOrNull { it.parent == profileContainer }
                    ?.tag as? String
            } else null
        }
        val scrollView = profileContainer.parent as? ScrollView
        // Read the scroll offset before the views are removed, because removing them resets it; it
        // is re-applied at the end.
        val currentScroll = scrollView?.scrollY ?: 0

        profileContainer.removeAllViews()

        val all = ProfilesStore.getProfiles(this)
        // First discovered profile wins for each normalized name
        val discoverable = LinkedHashMap<String, DiscoverableProfilesDirectory.DiscoverableProfile>()
        // Dedupe by trimmed, lowercased name. The first entry wins and blank names are dropped, so
        // "Ann " and "ann" collapse to one entry.
        for (profile in discoverableProfiles) {
            val key = profile.name.trim().lowercase(Locale.US)
            if (key.isNotBlank() && !discoverable.containsKey(key)) {
                discoverable[key] = profile
            }
        }
        // Discovered profiles whose name matches a local one get no card of their own. The local
        // card shows them with a NETWORK badge instead.
        val filteredDiscoverable = discoverable.values.filter { candidate ->
            all.none { it.name.equals(candidate.name, ignoreCase = true) }
        }
        val isSwitchMode = intent.getBooleanExtra("extra_profile_switch_mode", false)
        pickerSub.text = when {
            discoverable.isEmpty() -> "Select a profile"
            filteredDiscoverable.isEmpty() -> "Local profiles plus your home network"
            else -> "Select a local or home-network profile"
        }
        pickerHint.text = if (filteredDiscoverable.isEmpty()) {
            "Hold OK to edit avatar"
        } else {
            "Hold OK to edit avatar \u2022 Network profiles are ready to attach"
        }

        val activeName = ProfilesStore.getActiveName(this)
        // An active name that matches no profile falls back to the first card. With no profiles,
        // index 0 matches nothing.
        val startIdx = all.indexOfFirst { it.name.equals(activeName, ignoreCase = true) }.coerceAtLeast(0)
        val focusIdx = if (initialFocusApplied) {
            // After the first render, focus stays on the same profile id. If that card is gone or
            // a network card had focus, this is -1 and no card requests focus.
            all.indexOfFirst { it.id == focusedProfileId }
        } else {
            startIdx
        }
        // Only the first render focuses the active profile; later renders keep the user's current
        // focus.
        initialFocusApplied = true

        all.forEachIndexed { idx, profile ->
            val card = layoutInflater.inflate(R.layout.item_who_profile, profileContainer, false) as FrameLayout
            card.tag = profile.id
            val avatarClip = card.findViewById<FrameLayout>(R.id.avatarClip)
            val avatar = card.findViewById<ImageView>(R.id.cardAvatar)
            val nameTv = card.findViewById<TextView>(R.id.cardName)
            val metaTv = card.findViewById<TextView>(R.id.cardMeta)
            val badgeTv = card.findViewById<TextView>(R.id.cardBadge)
            val focusRing = card.findViewById<View>(R.id.cardAvatarFocusRing)
            val editBtn = card.findViewById<ImageView?>(R.id.cardEditBtn)

            val maskBg = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF111111.toInt()) }
            avatarClip.background = maskBg
            // Clips the avatar to the oval background so square images appear round.
            avatarClip.outlineProvider = ViewOutlineProvider.BACKGROUND
            avatarClip.clipToOutline = true

            val avatarFile = ProfilesStore.resolveAvatarFile(this, profile)
            loadAvatar(avatar, avatarFile, profile.name, getAvatarOffset(profile.name))
            nameTv.text = profile.name
            // Uses the same trim and lowercase key as the dedupe map, or the lookup would miss.
            val matchingDiscovery = discoverable[profile.name.trim().lowercase(Locale.US)]
            if (matchingDiscovery != null) {
                badgeTv.visibility = View.VISIBLE
                badgeTv.text = "NETWORK"
                metaTv.isVisible = true
                metaTv.text = "Available on ${matchingDiscovery.deviceName}"
            } else if (HouseholdProfileSync.isNewProfile(this, profile.name)) {
                badgeTv.visibility = View.GONE
                metaTv.visibility = View.VISIBLE
                metaTv.text = "\u2726 New from your household"
                metaTv.setTextColor(0xFFFFD55A.toInt())
            } else {
                badgeTv.visibility = View.GONE; metaTv.visibility = View.GONE; metaTv.text = ""
            }

            // Dim until focused: focused = scale 1.06, alpha 1.0; unfocused = alpha 0.55
            card.alpha = 1f
            card.isFocusable = true
            card.isFocusableInTouchMode = true
            // D-pad right from any card moves to the Watch Later button.
            card.nextFocusRightId = R.id.pickerWatchLaterBtn
            editBtn?.visibility = View.GONE
            card.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                applyFocusVisual(focusRing, nameTv, card, hasFocus)
                if (hasFocus) scrollCardIntoView(card)
            }
            // A newly inflated card is not attached and so not focused. It starts in the unfocused
            // state that applyFocusVisual animates back to.
            if (!card.isFocused) {
                card.alpha = 0.55f; card.scaleX = 1f; card.scaleY = 1f
            }
            card.setOnClickListener { selectProfile(profile.name, isSwitchMode) }
            editBtn?.setOnClickListener { openProfileEdit(profile.name, avatarFile, avatar) }
            card.setOnLongClickListener { openProfileEdit(profile.name, avatarFile, avatar); true }

            // Holding OK opens the editor; a short press still selects the profile
            var pendingHold: Runnable? = null
            var holdConsumed = false
            // The key listener handles OK itself so that a hold opens the editor and a short press
            // selects. Consuming DOWN keeps the view's default click on OK from also firing.
            card.setOnKeyListener { v, keyCode, event ->
                val isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                if (!isOk) return@setOnKeyListener false
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        // Auto-repeat DOWN events arrive while OK is held. Only the first one
                        // schedules the hold, and the repeats are still consumed.
                        if (event.repeatCount == 0) {
                            holdConsumed = false
                            val runnable = Runnable {
                                holdConsumed = true
                                openProfileEdit(profile.name, avatarFile, avatar)
                            }
                            pendingHold = runnable
                            // Uses the platform long-press timeout, so a hold feels the same as a
                            // long-press elsewhere.
                            v.postDelayed(runnable, ViewConfiguration.getLongPressTimeout().toLong())
                        }
                        true
                    }
                    KeyEvent.ACTION_UP -> {
                        // Releasing before the timeout cancels the hold. If the hold already
                        // fired, the click is suppressed so the profile is not also selected.
                        pendingHold?.let { v.removeCallbacks(it) }
                        pendingHold = null
                        if (!holdConsumed) v.performClick()
                        holdConsumed = false
                        true
                    }
                    else -> false
                }
            }

            profileContainer.addView(card)
            // Posted because the card is not laid out yet, so an immediate focus request could be
            // lost.
            if (idx == focusIdx) card.post { card.requestFocus() }
        }

        if (AppPreferences.get(this).whosWatchingShowAddTile) {
            appendAddProfileTile()
        }

        if (filteredDiscoverable.isNotEmpty()) {
            profileContainer.addView(buildSectionLabel("On Your Network"))
            // These cards get no tag, so the focus lookup at the top of this method never matches
            // them.
            filteredDiscoverable.forEach { profile ->
                val card = layoutInflater.inflate(R.layout.item_who_profile, profileContainer, false) as FrameLayout
                val avatarClip = card.findViewById<FrameLayout>(R.id.avatarClip)
                val avatar = card.findViewById<ImageView>(R.id.cardAvatar)
                val nameTv = card.findViewById<TextView>(R.id.cardName)
                val metaTv = card.findViewById<TextView>(R.id.cardMeta)
                val badgeTv = card.findViewById<TextView>(R.id.cardBadge)
                val focusRing = card.findViewById<View>(R.id.cardAvatarFocusRing)
                val editBtn = card.findViewById<ImageView?>(R.id.cardEditBtn)

                val maskBg = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF111111.toInt()) }
                avatarClip.background = maskBg
                avatarClip.outlineProvider = ViewOutlineProvider.BACKGROUND
                avatarClip.clipToOutline = true

                val localMatch = ProfilesStore.getProfiles(this)
                    .firstOrNull { it.name.equals(profile.name, ignoreCase = true) }
                val avatarFile = localMatch?.let { ProfilesStore.resolveAvatarFile(this, it) }
                val avatarUrl = localMatch?.let { ProfilesStore.avatarUrlOf(it) }
                when {
                    avatarFile != null -> loadAvatar(avatar, avatarFile, profile.name, getAvatarOffset(profile.name))
                    !avatarUrl.isNullOrBlank() -> {
                        // Coil-loaded avatars are centered with no offset, unlike local files,
                        // which use a per-name offset.
                        avatar.translationX = 0f; avatar.translationY = 0f; avatar.scaleType = ImageView.ScaleType.CENTER_CROP
                        Coil.imageLoader(avatar.context).enqueue(
                            ImageRequest.Builder(avatar.context).data(avatarUrl).target(avatar)
                                .placeholder(R.drawable.avatar_hudson_queen)
                                .error(R.drawable.avatar_hudson_queen)
                                .transformations(CircleCropTransformation()).build()
                        )
                    }
                    profile.avatarRes != 0 -> {
                        avatar.translationX = 0f; avatar.translationY = 0f; avatar.scaleType = ImageView.ScaleType.CENTER_CROP
                        Coil.imageLoader(avatar.context).enqueue(
                            ImageRequest.Builder(avatar.context).data(profile.avatarRes).target(avatar)
                                .transformations(CircleCropTransformation()).build()
                        )
                    }
                    else -> {
                        avatar.translationX = 0f; avatar.translationY = 0f; avatar.scaleType = ImageView.ScaleType.CENTER_CROP
                        Coil.imageLoader(avatar.context).enqueue(
                            ImageRequest.Builder(avatar.context).data(avatarResForName(profile.name)).target(avatar)
                                .transformations(CircleCropTransformation()).build()
                        )
                    }
                }
                nameTv.text = profile.name
                metaTv.isVisible = true
                metaTv.text = if (profile.sourceKind == "authority") "Home authority • ${profile.deviceName}" else "Home network • ${profile.deviceName}"
                badgeTv.isVisible = true
                badgeTv.text = if (ProfilesStore.getProfiles(this).any { it.name.equals(profile.name, ignoreCase = true) }) "ADDED" else "NETWORK"
                editBtn?.isVisible = false

                card.isFocusable = true
                card.isFocusableInTouchMode = true
                card.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    applyFocusVisual(focusRing, nameTv, card, hasFocus)
                    if (hasFocus) scrollCardIntoView(card)
                }
                if (!card.isFocused) {
                    card.alpha = 0.55f
                    card.scaleX = 1f
                    card.scaleY = 1f
                }
                card.setOnClickListener { selectProfile(profile.name, isSwitchMode) }
                // Returns false so OK falls through to the normal click handling; network cards
                // have no hold-to-edit.
                card.setOnKeyListener { _, _, _ -> false }
                profileContainer.addView(card)
            }
        }

        // Restore runs only if the list had been scrolled. It is posted so it happens after the
        // new children are laid out.
        if (scrollView != null && currentScroll > 0) {
            scrollView.post { scrollView.scrollTo(0, currentScroll) }
        }
    }

    companion object {
        /**
         * Focused cards scale to 1.06 at full alpha, and unfocused cards return to 1.0 at 0.55
         * over 150 ms. The ring shows only while focused.
         */
        private fun applyFocusVisual(
            focusRing: View?,
            name: TextView,
            card: FrameLayout,
            hasFocus: Boolean,
        ) {
            focusRing?.visibility = if (hasFocus) View.VISIBLE else View.GONE
            name.setTextColor(if (hasFocus) 0xFFFFD55A.toInt() else 0xFFFFFFFF.toInt())
            card.animate()
                .scaleX(if (hasFocus) 1.06f else 1f)
                .scaleY(if (hasFocus) 1.06f else 1f)
                .alpha(if (hasFocus) 1f else 0.55f)
                .setDuration(150)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

}
