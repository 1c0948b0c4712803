package com.obrivio.tv.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import java.util.Locale

class ProfilePickerActivity : AppCompatActivity() {

    private lateinit var bgImageA: ImageView
    private lateinit var bgImageB: ImageView
    private lateinit var profileContainer: LinearLayout

    private lateinit var pickerClock: TextView
    private lateinit var pickerSub: TextView
    private lateinit var pickerHint: TextView

    private lateinit var pickerBackdropLogo: ImageView
    private lateinit var pickerBackdropTitle: TextView
    private lateinit var pickerBackdropType: TextView
    private lateinit var pickerWatchLaterBtn: TextView

    private val featuredImmersive = FeaturedImmersiveController()

    private fun bindViews() {
        bgImageA = findViewById(R.id.bgImageA)
        bgImageB = findViewById(R.id.bgImageB)

        pickerClock = findViewById(R.id.pickerClock)

        pickerBackdropLogo = findViewById(R.id.pickerBackdropLogo)
        pickerBackdropTitle = findViewById(R.id.pickerBackdropTitle)
        pickerBackdropType = findViewById(R.id.pickerBackdropType)

        profileContainer = findViewById(R.id.profileContainer)

        pickerSub = findViewById(R.id.pickerSub)
        pickerHint = findViewById(R.id.pickerHint)

        pickerWatchLaterBtn = findViewById(R.id.pickerWatchLaterBtn)
        // Sets the unfocused look up front, because the focus listener only runs on the first
        // focus change.
        pickerWatchLaterBtn.background = watchLaterBackground(focused = false)
        pickerWatchLaterBtn.setOnFocusChangeListener { v, hasFocus ->
            v as TextView
            v.setTextColor(if (hasFocus) Color.BLACK else Color.WHITE)
            v.background = watchLaterBackground(focused = hasFocus)
            v.animate()
                .scaleX(if (hasFocus) 1.06f else 1.0f)
                .scaleY(if (hasFocus) 1.06f else 1.0f)
                .setDuration(150)
                .start()

            if (hasFocus) {
                // Focus on the button counts as user interaction only while the immersive
                // controller is running.
                if (featuredImmersive.isRunning()) featuredImmersive.onUserInteraction()
            }
        }
        pickerWatchLaterBtn.setOnClickListener {
            toggleCurrentFeaturedIntoWatchLater()
        }
        // Moving left with the D-pad from the button goes to the profile list.
        pickerWatchLaterBtn.nextFocusLeftId = R.id.profileContainer

        // Nullable because findViewById returns null when the layout has no wordmark view, and the
        // text is then skipped.
        val wm: android.widget.TextView? = findViewById(R.id.pickerHeaderWordmark)
        wm?.text = HudsonBrand.wordmark()
    }

    private fun watchLaterBackground(focused: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dp(22).toFloat()
            // 0xFFFFD55A is a Long literal and needs toInt(). 0x66000000 already fits in an Int.
            setColor(if (focused) 0xFFFFD55A.toInt() else 0x66000000)
            // Only the unfocused state gets a thin outline. The focused fill stands out without
            // one.
            if (!focused) setStroke(dp(1), 0x55FFFFFF)
        }
    }

    private fun maybeShowWelcomeCustomization() {
        val prefs = AppPreferences.get(this)
        if (prefs.welcomeCustomizationShown) return

        val profiles = ProfilesStore.getProfiles(this)
        // The dialog only applies to a lone profile named "Guest". Any other state marks it shown
        // so the check is not repeated on later launches.
        if (profiles.size != 1) {
            prefs.welcomeCustomizationShown = true
            return
        }
        if (!profiles[0].name.equals("Guest", ignoreCase = true)) {
            prefs.welcomeCustomizationShown = true
            return
        }

        // Posting to the view queue defers the dialog until the current layout pass has run.
        bgImageA.post { showWelcomeCustomizationDialog() }
    }

    private fun showWelcomeCustomizationDialog() {
        val avatars = listOf(
            R.drawable.avatar_hudson_queen,
            R.drawable.avatar_hudson_king,
            R.drawable.avatar_hudson_legacy,
            R.drawable.avatar_hudson_hero_m,
            R.drawable.avatar_hudson_hero_f,
            R.drawable.avatar_hudson_lux_f_1,
            R.drawable.avatar_hudson_lux_m_1,
            R.drawable.avatar_hudson_f_1,
            R.drawable.avatar_hudson_m_1,
            R.drawable.avatar_hudson_fun_alien,
            R.drawable.avatar_hudson_fun_zombie,
            R.drawable.avatar_hudson_fun_hulk,
            R.drawable.avatar_hudson_fun_jason,
        )

        // Matches avatars[0], the tile focused when the dialog opens, so the default selection and
        // the first focused tile agree.
        var selectedAvatar = R.drawable.avatar_hudson_queen

        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(12))
        }

        val title = android.widget.TextView(this).apply {
            text = HudsonBrand.goldTv("HudsonTV — Welcome")
            textSize = 20f
            setTextColor(Color.WHITE)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, dp(4))
        }
        layout.addView(title)

        val subtitle = android.widget.TextView(this).apply {
            text = "Let's set up your profile. You can change it anytime."
            textSize = 13f
            setTextColor(Color.WHITE)
            alpha = 0.7f
            setPadding(0, 0, 0, dp(14))
        }
        layout.addView(subtitle)

        val nameInput = android.widget.EditText(this).apply {
            hint = "What should we call you?"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setSingleLine(true)
            // Caps profile names at 24 characters.
            filters = arrayOf(android.text.InputFilter.LengthFilter(24))
            setTextColor(Color.WHITE)
            setHintTextColor(0x88FFFFFF.toInt())
        }
        val nameLp = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(18) }
        layout.addView(nameInput, nameLp)

        val avatarLabel = android.widget.TextView(this).apply {
            text = "Pick your avatar"
            textSize = 13f
            setTextColor(Color.WHITE)
            alpha = 0.85f
            setPadding(0, 0, 0, dp(8))
        }
        layout.addView(avatarLabel)

        val tilePx = dp(64)
        val gapPx = dp(8)
        val avatarViews = mutableListOf<android.widget.ImageView>()

        // Focus wins over selection; selection wins over the idle ring.
        fun paintRing(iv: android.widget.ImageView, drawableRes: Int, focused: Boolean) {
            val isSelected = (drawableRes == selectedAvatar)
            val strokeColor = when {
                focused -> 0xFFFFE36A.toInt()
                isSelected -> 0xFFFFFFFF.toInt()
                else -> 0x33FFFFFF
            }
            val strokeWidth = when {
                focused -> dp(5)
                isSelected -> dp(4)
                else -> dp(2)
            }
            val ring = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(Color.TRANSPARENT)
                setStroke(strokeWidth, strokeColor)
            }
            iv.background = ring
            iv.animate()
                .scaleX(if (focused) 1.08f else 1.0f)
                .scaleY(if (focused) 1.08f else 1.0f)
                .setDuration(120)
                .start()
        }

        // Builds 2 × 5 = 10 tiles from avatars[0] to avatars[9], so avatars must hold at least
        // rowsCount * perRow entries or avatars[idx] throws. Each row is 5 × (64dp + 8dp margins)
        // = 360dp wide.
        val rowsCount = 2
        val perRow = 5
        for (rowIdx in 0 until rowsCount) {
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER
                setPadding(0, dp(4), 0, dp(4))
            }
            for (i in 0 until perRow) {
                val idx = rowIdx * perRow + i
                val res = avatars[idx]

                val iv = android.widget.ImageView(this).apply {
                    val lp = android.widget.LinearLayout.LayoutParams(tilePx, tilePx).apply {
                        leftMargin = gapPx / 2
                        rightMargin = gapPx / 2
                    }
                    layoutParams = lp
                    scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                    setPadding(dp(4), dp(4), dp(4), dp(4))
                    isFocusable = true
                    isFocusableInTouchMode = true
                    isClickable = true

                    val imageLoader = coil.Coil.imageLoader(context)
                    val request = coil.request.ImageRequest.Builder(context)
                        .data(res)
                        .target(this)
                        .transformations(coil.transform.CircleCropTransformation())
                        .build()
                    imageLoader.enqueue(request)

                    contentDescription = "Avatar option"

                    onFocusChangeListener = android.view.View.OnFocusChangeListener { v, hasFocus ->
                        paintRing(v as android.widget.ImageView, res, hasFocus)
                    }

                    setOnClickListener {
                        selectedAvatar = res
                        for (other in avatarViews) {
                            // Looks up each tile's drawable by its position, so avatarViews must
                            // stay in the same order as avatars. Every tile is repainted so the
                            // previous selection loses its white ring, and other.isFocused keeps
                            // the focused tile's ring.
                            paintRing(other, avatars[avatarViews.indexOf(other)], other.isFocused)
                        }
                    }
                }
                avatarViews.add(iv)
                row.addView(iv)
                // Paints the idle or selected ring at creation, because the focus listener only
                // fires when focus changes.
                paintRing(iv, res, focused = false)
            }
            layout.addView(row)
        }

        val dlg = android.app.AlertDialog.Builder(
            this,
            com.obrivio.tv.R.style.Theme_HudsonTV_Dialog_Solid
        ).setView(layout)
            .setCancelable(false)
            .setPositiveButton("Continue") { _, _ ->
                val raw = nameInput.text?.toString()?.trim().orEmpty()
                // A blank name or "Guest" keeps the Guest profile and only stores its avatar.
                // Otherwise the rename must come first, because setActive and setAvatar look the
                // profile up by the new name.
                if (raw.isNotBlank() && !raw.equals("Guest", ignoreCase = true)) {
                    ProfilesStore.renameProfile(this@ProfilePickerActivity, "Guest", raw)
                    ProfilesStore.setActive(this@ProfilePickerActivity, raw)
                    ProfilesStore.setAvatar(this@ProfilePickerActivity, raw, selectedAvatar)
                } else {
                    ProfilesStore.setAvatar(this@ProfilePickerActivity, "Guest", selectedAvatar)
                }
                // The flag is only set from Continue or Skip. setCancelable(false) stops Back from
                // closing the dialog without one of them running.
                AppPreferences.get(this@ProfilePickerActivity).welcomeCustomizationShown = true
            }
            .setNegativeButton("Skip") { _, _ ->
                AppPreferences.get(this@ProfilePickerActivity).welcomeCustomizationShown = true
            }
            .create()

        dlg.setOnShowListener {
            // Gives D-pad users a starting point inside the grid rather than on the name field or
            // the buttons.
            avatarViews.firstOrNull()?.requestFocus()
        }

        dlg.show()
    }

    private fun seedProfileFromOnboarding() {
        val prefs = AppPreferences.get(this)
        val newName = prefs.profileName.trim()
        // Blank names and "Guest" are never seeded as extra profiles.
        if (newName.isBlank() || newName.equals("Guest", ignoreCase = true)) return

        val profiles = ProfilesStore.getProfiles(this)

        // The case-insensitive match means a name already present in any casing is not added again
        // on later launches.
        val alreadyHasName = profiles.any { it.name.equals(newName, ignoreCase = true) }
        if (alreadyHasName) return

        val avatarRes = avatarResFromId(prefs.profileAvatarId)
        ProfilesStore.addProfile(this, newName, avatarRes)
    }

    private fun avatarResFromId(id: String): Int {
        // Locale.US keeps lowercasing independent of the device locale, which can otherwise change
        // letters such as "I". Ids outside both lists fall back to avatar_hudson_f_1.
        return when (id.lowercase(Locale.US)) {
            "f1" -> R.drawable.avatar_f_1
            "f2" -> R.drawable.avatar_f_2
            "f3" -> R.drawable.avatar_f_3
            "m2" -> R.drawable.avatar_m_2
            "m3" -> R.drawable.avatar_m_3

            "hf1" -> R.drawable.avatar_hudson_f_1
            "hm1" -> R.drawable.avatar_hudson_m_1
            "hm3" -> R.drawable.avatar_hudson_m_3

            "shulk" -> R.drawable.avatar_hudson_fun_shulk

            "queen",
            "king",
            "hero_m",
            "hero_f",
            "legacy",
            "trophy",
            "zombie",
            "freddy",
            "jason",
            "alien",
            "hulk",
            "couple",
            "lux_f_1",
            "lux_m_1",
            "lux_m_2",
            "hudson_queen",
            "hudson_king",
            "hudson_hero_m",
            "hudson_hero_f",
            "hudson_m_1",
            "hudson_f_1",
            "hudson_m_3",
            "hudson_fun_zombie",
            "hudson_fun_freddy",
            "hudson_fun_jason",
            "hudson_fun_alien",
            "hudson_fun_hulk",
            "hudson_lux_couple",
            "hudson_lux_f_1",
            "hudson_lux_m_1",
            "hudson_lux_m_2",
            "hudson_fun_shulk",
            "hudson_legacy" -> {
                // Short and "hudson_" prefixed ids map to the same drawable, and "trophy" shares
                // the legacy drawable.
                when (id.lowercase(Locale.US)) {
                    "queen", "hudson_queen" -> R.drawable.avatar_hudson_queen
                    "king", "hudson_king" -> R.drawable.avatar_hudson_king
                    "hero_m", "hudson_hero_m" -> R.drawable.avatar_hudson_hero_m
                    "hero_f", "hudson_hero_f" -> R.drawable.avatar_hudson_hero_f
                    "lux_f_1", "hudson_lux_f_1" -> R.drawable.avatar_hudson_lux_f_1
                    "lux_m_1", "hudson_lux_m_1" -> R.drawable.avatar_hudson_lux_m_1
                    "lux_m_2", "hudson_lux_m_2" -> R.drawable.avatar_hudson_lux_m_2
                    "legacy", "trophy", "hudson_legacy" -> R.drawable.avatar_hudson_legacy
                    "zombie", "hudson_fun_zombie" -> R.drawable.avatar_hudson_fun_zombie
                    "freddy", "hudson_fun_freddy" -> R.drawable.avatar_hudson_fun_freddy
                    "jason", "hudson_fun_jason" -> R.drawable.avatar_hudson_fun_jason
                    "alien", "hudson_fun_alien" -> R.drawable.avatar_hudson_fun_alien
                    "hulk", "hudson_fun_hulk" -> R.drawable.avatar_hudson_fun_hulk
                    "couple", "hudson_lux_couple" -> R.drawable.avatar_hudson_lux_couple
                    "hudson_fun_shulk" -> R.drawable.avatar_hudson_fun_shulk
                    "hudson_m_1" -> R.drawable.avatar_hudson_m_1
                    "hudson_m_3" -> R.drawable.avatar_hudson_m_3
                    "hudson_f_1" -> R.drawable.avatar_hudson_f_1
                    else -> R.drawable.avatar_hudson_queen
                }
            }

            else -> R.drawable.avatar_hudson_f_1
        }
    }

}
