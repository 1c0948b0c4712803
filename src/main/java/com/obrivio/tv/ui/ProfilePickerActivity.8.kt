package com.obrivio.tv.ui

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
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

import java.io.File

class ProfilePickerActivity : AppCompatActivity() {

    private lateinit var profileContainer: LinearLayout
    /**
     * This handler runs on the main looper, so posted work can touch views and activity fields.
     */
    private val bgHandler = Handler(Looper.getMainLooper())

    // Avatar crop overlay state
    private var cropOverlayRoot: FrameLayout? = null
    private var cropPreviewImage: ImageView? = null
    private var cropProfileName: String = ""
    private var cropOffsetX = 0f
    private var cropOffsetY = 0f
    private var cropActiveCardAvatar: ImageView? = null

    /** Set for 400 ms after the crop overlay is dismissed. */
    private var cropJustDismissed = false

    /**
     * Crop offsets are kept in their own preferences file, apart from AppPreferences.
     */
    private val avatarCropPrefs: SharedPreferences by lazy {
        getSharedPreferences("hudson_avatar_crop", Context.MODE_PRIVATE)
    }

    private fun showProfilePinDialog(profileName: String) {
        val ctx = this@ProfilePickerActivity
        val prefs = AppPreferences.get(ctx)
        val existing = prefs.getProfilePin(profileName)
        val input = EditText(ctx).apply {
            // LengthFilter caps input at 4 characters, and the input type asks for a numeric,
            // masked keyboard. The Save handler still checks the length and the digits.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = if (existing.isBlank()) "4-digit PIN (leave blank to skip)" else "New 4-digit PIN (blank to remove)"
            setSingleLine()
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0x88FFFFFF.toInt())
            filters = arrayOf(InputFilter.LengthFilter(4))
        }
        val container = FrameLayout(ctx).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(input)
        }
        AlertDialog.Builder(ctx, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle(if (existing.isBlank()) "Set PIN for $profileName" else "Change PIN for $profileName")
            .setView(container)
            .setPositiveButton("Save") { _, _ ->
                val raw = input.text?.toString()?.trim().orEmpty()
                when {
                    raw.isBlank() -> {
                        // An empty PIN means no PIN. The dialog title and hint test for this with
                        // existing.isBlank().
                        prefs.setProfilePin(profileName, "")
                        Toast.makeText(ctx, "PIN removed", Toast.LENGTH_SHORT).show()
                    }
                    // Three or fewer digits, or any non-digit, lands in the else branch, and the
                    // stored PIN is left unchanged.
                    raw.length == 4 && raw.all { it.isDigit() } -> {
                        prefs.setProfilePin(profileName, raw)
                        Toast.makeText(ctx, "PIN saved", Toast.LENGTH_SHORT).show()
                    }
                    else -> Toast.makeText(ctx, "PIN must be 4 digits", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showDeleteProfileConfirm(profileName: String) {
        AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle("Delete $profileName?")
            .setMessage("This removes the profile and its PIN. Favorites and watch history persist (shared across profiles in this build).")
            .setPositiveButton("Delete") { _, _ ->
                val ctx = this@ProfilePickerActivity
                // The PIN is cleared only after the store confirms removal. When it returns false,
                // per the message, the last profile is kept and so is its PIN.
                val removed = ProfilesStore.deleteProfile(ctx, profileName)
                if (removed) {
                    AppPreferences.get(ctx).clearProfilePin(profileName)
                    renderProfiles()
                    Toast.makeText(ctx, "Deleted “$profileName”", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(ctx, "Can't delete the last profile", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun appendAddProfileTile() {
        val card = layoutInflater.inflate(R.layout.item_who_profile, profileContainer, false)
            as FrameLayout
        val clip = card.findViewById<FrameLayout>(R.id.avatarClip)
        val img = card.findViewById<ImageView>(R.id.cardAvatar)
        val nameView = card.findViewById<TextView>(R.id.cardName)
        val spotleyView = card.findViewById<TextView>(R.id.cardMeta)
        val badge = card.findViewById<TextView>(R.id.cardBadge)
        val focusRing = card.findViewById<View>(R.id.cardAvatarFocusRing)
        val editBtn = card.findViewById<ImageView>(R.id.cardEditBtn)

        // Ring on the "+" tile
        val ring = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0x33FFD55A)
            setStroke(dp(2), 0xFFFFD55A.toInt())
        }
        clip.background = ring
        // Using the BACKGROUND outline takes the oval of the ring drawable, so the clip is
        // circular.
        clip.outlineProvider = ViewOutlineProvider.BACKGROUND
        clip.clipToOutline = true

        // Big "+" in the centre
        img.scaleType = ImageView.ScaleType.CENTER
        // No image and no offset here; the "+" TextView added below fills the clip.
        img.setImageDrawable(null)
        img.translationX = 0f
        img.translationY = 0f
        img.contentDescription = "Add Profile"
        img.post { }

        nameView.text = "Add Profile"
        nameView.setTextColor(0xFFFFD55A.toInt())
        spotleyView.visibility = View.GONE
        badge.visibility = View.GONE
        editBtn?.visibility = View.GONE

        // Draw the plus glyph via a TextView overlay so we don't need drawables.
        // Re-use `clip` as the container: overlay a TextView on top of the ImageView.
        val plus = TextView(this).apply {
            text = "+"
            textSize = 36f
            setTextColor(0xFFFFD55A.toInt())
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        clip.addView(plus)

        card.isFocusable = true
        card.isFocusableInTouchMode = true
        card.setOnFocusChangeListener { _, hasFocus ->
            // Scroll the focused card into view.
            if (hasFocus) scrollCardIntoView(card)
            focusRing?.visibility = if (hasFocus) View.VISIBLE else View.GONE
            card.animate().scaleX(if (hasFocus) 1.06f else 1.0f)
                .scaleY(if (hasFocus) 1.06f else 1.0f)
                .alpha(if (hasFocus) 1.0f else 0.55f)
                .setDuration(150).setInterpolator(DecelerateInterpolator()).start()
        }
        // The starting look matches the unfocused end of the focus animation: alpha 0.55 and scale
        // 1.
        if (!card.isFocused) { card.alpha = 0.55f; card.scaleX = 1f; card.scaleY = 1f }
        card.setOnClickListener { showAddProfileDialog() }
        card.setOnKeyListener { v, keyCode, event ->
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // Both DOWN and UP are consumed, but the click fires only on UP. A held or
                    // repeated key therefore opens one dialog.
                    if (event.action == KeyEvent.ACTION_UP) v.performClick(); true
                }
                else -> false
            }
        }
        profileContainer.addView(card)
    }

    private fun showAddProfileDialog() {
        val ctx = this@ProfilePickerActivity
        val input = EditText(ctx).apply {
            hint = "New profile name"
            setSingleLine()
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0x88FFFFFF.toInt())
        }
        val container = FrameLayout(ctx).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(input)
        }
        AlertDialog.Builder(ctx, R.style.Theme_HudsonTV_Dialog_Solid)
            .setTitle("Add Profile")
            .setMessage("Pick a name. You can edit the avatar after.")
            .setView(container)
            .setPositiveButton("Add") { _, _ ->
                val name = input.text?.toString()?.trim().orEmpty()
                // A blank name dismisses the dialog without adding anything and without a message.
                if (name.isBlank()) return@setPositiveButton
                // The avatar is picked from the name. A false result is reported as a name already
                // in use.
                val ok = ProfilesStore.addProfile(ctx, name, avatarResForName(name))
                if (ok) {
                    renderProfiles()
                    Toast.makeText(ctx, "Added “$name”", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(ctx, "Couldn't add — name already in use", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Show a full-screen crop preview overlay with repositionable avatar.
     */
    private fun showPhotoCropOverlay(profileName: String, avatarFile: File, cardAvatar: ImageView) {
        // Don't open multiple overlays
        if (cropOverlayRoot != null) { return }

        // Start from the last committed offset. A profile with no saved offset starts at (0, 0),
        // the centred crop.
        val (savedX, savedY) = getAvatarOffset(profileName)
        cropProfileName = profileName
        cropOffsetX = savedX
        cropOffsetY = savedY
        // Keep the card's avatar so a commit can move it to the new offset straight away, without
        // rebuilding the list.
        cropActiveCardAvatar = cardAvatar

        // The overlay is added to the decor view, so it covers the whole window, including the
        // profile row.
        val rootLayout = window.decorView as FrameLayout
        val ctx = this@ProfilePickerActivity

        // Semi-transparent overlay background
        val overlay = android.widget.FrameLayout(ctx).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(0xCC000000.toInt())
            // The overlay is made focusable and takes focus once attached, so D-pad keys go to it
            // and not to the profile cards underneath.
            isFocusable = true
            isFocusableInTouchMode = true
        }

        // Title hint
        val titleHint = android.widget.TextView(ctx).apply {
            text = "← ↑ → ↓  to reposition  ·  OK to save  ·  Back to cancel"
            textSize = 13f
            setTextColor(0xFFCCCCCC.toInt())
            gravity = android.view.Gravity.CENTER
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL
            ).apply {
                topMargin = dp(52)
            }
        }

        // Circle crop preview
        val previewSize = dp(220)
        val previewFrame = android.widget.FrameLayout(ctx).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(previewSize, previewSize, android.view.Gravity.CENTER)
            // The oval is built from the view's current size, so it keeps matching the frame. With
            // clipToOutline, the translated image is cut to a circle, and any part shifted off the
            // image shows the dark background.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            clipToOutline = true
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(0xFF1A1A1A.toInt())
            }
        }
        // The preview is the same size as its frame. Moving it with translation is what shifts the
        // visible crop. The card avatar gets the same translation values on commit.
        val preview = ImageView(ctx).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(previewSize, previewSize)
            scaleType = ImageView.ScaleType.CENTER_CROP
            translationX = cropOffsetX
            translationY = cropOffsetY
        }
        Coil.imageLoader(ctx).enqueue(
            ImageRequest.Builder(ctx)
                .data(avatarFile)
                .target(preview)
                .apply { crossfade(false); diskCachePolicy(CachePolicy.ENABLED) }
                .build()
        )
        // The ring is a sibling of previewFrame, added after it. That way it draws on top and the
        // oval clip does not cut its stroke.
        val ringBorder = View(ctx).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(previewSize, previewSize, android.view.Gravity.CENTER)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(0x00000000)
                setStroke(dp(3), 0xFFFFE36A.toInt())
            }
        }
        cropPreviewImage = preview
        previewFrame.addView(preview)
        overlay.addView(titleHint)
        overlay.addView(previewFrame)
        overlay.addView(ringBorder)
        rootLayout.addView(overlay)
        cropOverlayRoot = overlay
        overlay.requestFocus()
    }

    /** Apply the current crop offsets to the preview. */
    private fun updateCropPreview() {
        cropPreviewImage?.translationX = cropOffsetX
        cropPreviewImage?.translationY = cropOffsetY
    }

    /** Commit the crop offsets to preferences, apply to card avatar, and dismiss overlay. */
    private fun commitPhotoCrop() {
        // Save and apply the offset before dismissing, because dismissCropOverlay() nulls
        // cropActiveCardAvatar.
        saveAvatarOffset(cropProfileName, cropOffsetX, cropOffsetY)
        cropActiveCardAvatar?.translationX = cropOffsetX
        cropActiveCardAvatar?.translationY = cropOffsetY
        dismissCropOverlay()
    }

    /** Remove the crop overlay view from the window and clear state. */
    private fun dismissCropOverlay() {
        cropOverlayRoot?.let { overlay ->
            (window.decorView as android.widget.FrameLayout).removeView(overlay)
        }
        cropOverlayRoot = null
        cropPreviewImage = null
        cropActiveCardAvatar = null
        // Flag the dismissal; cleared again after 400 ms.
        cropJustDismissed = true
        // The reset is posted to the main looper, so the flag is only ever written on the UI
        // thread. A second dismissal within 400 ms queues another reset.
        bgHandler.postDelayed({ cropJustDismissed = false }, 400)
    }

    // ── Avatar crop offset helpers ────────────────────────────────────────────

    private fun getAvatarOffset(profileName: String): Pair<Float, Float> {
        val p = avatarCropPrefs
        // Offsets are keyed by profile name plus "_x" or "_y". A name with no stored value reads
        // as 0f.
        return Pair(p.getFloat("${profileName}_x", 0f), p.getFloat("${profileName}_y", 0f))
    }

    private fun saveAvatarOffset(profileName: String, x: Float, y: Float) {
        avatarCropPrefs.edit()
            .putFloat("${profileName}_x", x)
            .putFloat("${profileName}_y", y)
            .apply()
    }

}
