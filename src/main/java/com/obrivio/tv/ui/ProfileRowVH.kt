/*
 * Builds one row of a TV-style profile list entirely in code. The row holds a focusable left
 * section, made of a circular avatar, the profile name and an "Active" pill, and a focusable Photo
 * button. create() assembles the view tree once and passes the child views to the private
 * constructor. bind() runs for each position: it fills the text, loads the avatar with Coil and
 * replaces the click, D-pad key and focus listeners. Focus feedback is stored in the row's and the
 * button's background drawables, which the focus listeners rewrite in place.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation

/**
 * The constructor is private, so holders come from create(), which keeps the stored child
 * references matched to the views actually in the tree.
 */
class ProfileRowVH private constructor(
    private val root: LinearLayout,
    private val avatarImage: ImageView,
    private val leftSection: LinearLayout,
    private val title: TextView,
    private val badge: TextView,
    private val btnPhoto: TextView
) : RecyclerView.ViewHolder(root) {

    companion object {
        fun create(parent: ViewGroup): ProfileRowVH {
            val ctx = parent.context

            // Converts dp to pixels by scaling by density and truncating. At density 2.0, dp(14)
            // gives 28; at 1.5, dp(1) gives 1.
            fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(10), dp(14), dp(10))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(18).toFloat()
                    setColor(0x22000000)
                    // This 1dp stroke colour is the unfocused state that the left section's focus
                    // listener in bind() restores, so the two values must stay in sync.
                    setStroke(dp(1), 0x55FFFFFF)
                }
                val lp = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.bottomMargin = dp(12)
                layoutParams = lp
                // The row itself takes no focus, so D-pad navigation lands on the left section or
                // the Photo button.
                isFocusable = false
            }

            val avatarSize = dp(56)
            val avatar = ImageView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(avatarSize, avatarSize).apply {
                    marginEnd = dp(14)
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // Colours with a high alpha byte are written as Long literals and need
                    // toInt(). Values like 0x22000000 already fit in an Int.
                    setColor(0xFF2A2E3A.toInt())
                }
                // Clipping to the outline of the oval background makes the image circular even
                // before the circle-crop transformation applies.
                clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND
                isFocusable = false
            }

            val title = TextView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 18f
            }

            val badge = TextView(ctx).apply {
                setTextColor(0xFF000000.toInt())
                textSize = 12f
                setPadding(dp(10), dp(4), dp(10), dp(4))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(12).toFloat()
                    setColor(0xFFFFFFFF.toInt())
                }
                visibility = View.GONE
            }

            val titleRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                addView(title)
                addView(badge)
            }

            val leftSection = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Zero width with weight 1 lets this section take all row width left after the
                // Photo button.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
                isFocusable = true
                isFocusableInTouchMode = true
                addView(avatar)
                addView(titleRow)
            }

            val photoBtn = TextView(ctx).apply {
                text = "Photo"
                setTextColor(0xFFFFD54F.toInt())
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(dp(16), dp(10), dp(16), dp(10))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(10).toFloat()
                    setColor(0x18FFFFFF)
                    setStroke(dp(1), 0x44FFFFFF)
                }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    marginStart = dp(10)
                }
                isFocusable = true
                isFocusableInTouchMode = true
                // 0.75 is the unfocused alpha that the button's focus listener restores.
                alpha = 0.75f
            }

            row.addView(leftSection)
            row.addView(photoBtn)

            return ProfileRowVH(
                root = row,
                avatarImage = avatar,
                leftSection = leftSection,
                title = title,
                badge = badge,
                btnPhoto = photoBtn
            )
        }
    }

    /**
     * The listeners are set again on each call because recycled holders would otherwise capture
     * the previous item's name and active flag.
     */
    fun bind(
        profile: ProfilesStore.Profile,
        isActive: Boolean,
        onPick: (String) -> Unit,
        onChangeAvatar: ((String) -> Unit)? = null
    ) {
        title.text = profile.name
        badge.text = if (isActive) "Active" else ""
        // The pill is GONE rather than empty when inactive, so it takes no space after the title.
        badge.visibility = if (isActive) View.VISIBLE else View.GONE
        title.setTypeface(null, if (isActive) Typeface.BOLD else Typeface.NORMAL)

        // Load avatar — use custom photo if set, else fall back to drawable resource
        val customFile = ProfilesStore.resolveAvatarFile(root.context, profile)
        // A custom file is tried first, and avatarRes is its error fallback. Without a file, the
        // resource loads directly.
        if (customFile != null) {
            avatarImage.load(customFile) {
                transformations(CircleCropTransformation())
                error(profile.avatarRes)
                crossfade(true)
            }
        } else {
            avatarImage.load(profile.avatarRes) {
                transformations(CircleCropTransformation())
                crossfade(true)
            }
        }

        // Selection focus behavior
        leftSection.alpha = if (isActive) 1.0f else 0.88f
        // Callbacks receive profile.name, so the name is the identifier the caller gets back.
        leftSection.setOnClickListener { onPick(profile.name) }
        // The key listener fires only on ACTION_UP of centre or Enter and returns true there.
        // Every other key returns false, so D-pad movement still moves focus.
        leftSection.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                onPick(profile.name)
                true
            } else false
        }

        fun dp(ctx: Context, v: Int) =
            (v * ctx.resources.displayMetrics.density).toInt()

        // Alpha is 1.0 when focused or active, otherwise 0.88. The stroke change goes to the whole
        // row's background, not to this section: 2dp opaque white while focused, back to 1dp
        // translucent white.
        leftSection.setOnFocusChangeListener { v, hasFocus ->
            FocusMotion.applyScale(v, hasFocus, focusedScale = 1.02f, durationMs = 130L)
            v.alpha = if (hasFocus) 1.0f else if (isActive) 1.0f else 0.88f
            (root.background as? GradientDrawable)?.setStroke(
                dp(v.context, if (hasFocus) 2 else 1),
                if (hasFocus) 0xFFFFFFFF.toInt() else 0x55FFFFFF.toInt()
            )
        }

        // Photo button — avatar change callback
        if (onChangeAvatar != null) {
            // Visibility is set explicitly because a recycled holder may have been hidden by an
            // earlier bind.
            btnPhoto.visibility = View.VISIBLE
            btnPhoto.setOnClickListener { onChangeAvatar(profile.name) }
            btnPhoto.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                ) {
                    onChangeAvatar(profile.name); true
                } else false
            }
        } else {
            btnPhoto.visibility = View.GONE
        }
        // This listener is installed whether or not the button is shown. Focus switches the stroke
        // between 2dp amber and 1dp translucent white.
        btnPhoto.setOnFocusChangeListener { v, hasFocus ->
            (v.background as? GradientDrawable)?.setStroke(
                dp(v.context, if (hasFocus) 2 else 1),
                if (hasFocus) 0xFFFFD54F.toInt() else 0x44FFFFFF
            )
            v.alpha = if (hasFocus) 1.0f else 0.75f
        }
    }
}
