package com.obrivio.tv.ui

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import coil.load
import coil.transform.CircleCropTransformation
import com.obrivio.tv.R
import java.util.Locale

class ProfilePickerActivity : AppCompatActivity() {

    private lateinit var profileContainer: LinearLayout

    private fun showAvatarPicker(profileName: String, avatarView: ImageView) {
        val hudsonOriginals = listOf(
            R.drawable.avatar_hudson_queen,
            R.drawable.avatar_hudson_king,
            R.drawable.avatar_hudson_legacy,
            R.drawable.avatar_hudson_hero_m,
            R.drawable.avatar_hudson_hero_f,
            R.drawable.avatar_hudson_lux_m_1,
            R.drawable.avatar_hudson_lux_f_1,
            R.drawable.avatar_hudson_lux_couple,
            R.drawable.avatar_hudson_lux_m_2,
            R.drawable.avatar_hudson_f_1,
            R.drawable.avatar_hudson_m_1,
            R.drawable.avatar_hudson_m_3,
            R.drawable.avatar_hudson_fun_alien,
            R.drawable.avatar_hudson_fun_hulk,
            R.drawable.avatar_hudson_fun_shulk,
            R.drawable.avatar_hudson_fun_zombie,
            R.drawable.avatar_hudson_fun_jason,
            R.drawable.avatar_hudson_fun_freddy,
        )
        val remoteAvatars = AvatarManifestStore.avatars(this@ProfilePickerActivity)

        // Built-in avatars come first, then remote ones, and tile order follows this list.
        val choices: List<AvatarChoice> =
            hudsonOriginals.map { AvatarChoice(resId = it) } +
                remoteAvatars.map { AvatarChoice(url = it.url) }

        val pad = dp(20)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, dp(12))
            // Clipping is off down the tree so the 1.10x focus scale and the ring aren't cut at
            // row or scroll edges.
            clipChildren = false
            clipToPadding = false
        }

        val title = TextView(this).apply {
            text = HudsonBrand.goldTv("HudsonTV — Choose Your Avatar")
            textSize = 20f
            setTextColor(Color.WHITE)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, dp(4))
        }
        root.addView(title)

        val hint = TextView(this).apply {
            text = "Pick your face — $profileName"
            textSize = 13f
            alpha = 0.65f
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, dp(16))
        }
        root.addView(hint)

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            clipChildren = false
            clipToPadding = false
            descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (resources.displayMetrics.heightPixels * 0.60f).toInt()
            )
        }

        val grid = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        scroll.addView(grid)
        root.addView(scroll)

        val dp82 = dp(82)
        val sideGap = dp(7)

        val choiceViews = mutableListOf<FrameLayout>()
        val imageViews = mutableListOf<ImageView>()
        var row: LinearLayout? = null
        // The initial highlight is the avatar derived from the profile name, not whatever avatar
        // was stored earlier, so a stored avatar only shows a ring once it is picked again here.
        var selectedAvatarKey: String? = AvatarChoice(resId = avatarResForName(profileName)).key()

        fun paintTile(fl: FrameLayout, focused: Boolean) {
            // Tiles and choices share one index, so each tile must be in choiceViews before it is
            // first painted or focused; an unknown tile gives -1 and choices[-1] throws.
            val idx = choiceViews.indexOf(fl)
            val c = choices[idx]
            val isSelected = c.key() == selectedAvatarKey
            fl.foreground = ringFor(this, focused, isSelected)
            fl.animate().scaleX(if (focused) 1.10f else 1.0f).scaleY(if (focused) 1.10f else 1.0f).setDuration(140).setInterpolator(DecelerateInterpolator()).start()
        }

        fun applyChoiceToProfile(choice: AvatarChoice, imageView: ImageView) {
            selectedAvatarKey = choice.key()

            // Reset any leftover offset on the profile avatar.
            imageView.translationX = 0f
            imageView.translationY = 0f

            if (choice.resId != null) {
                imageView.load(choice.resId) {
                    transformations(CircleCropTransformation())
                }
                ProfilesStore.setAvatar(this, profileName, choice.resId)
            } else if (choice.url != null) {
                imageView.load(choice.url) {
                    // Remote images show the queen avatar while loading and if the load fails.
                    placeholder(R.drawable.avatar_hudson_queen)
                    error(R.drawable.avatar_hudson_queen)
                    transformations(CircleCropTransformation())
                }
                ProfilesStore.setAvatarUrl(this, profileName, choice.url)
            }
            // All tiles are repainted so the previously selected tile loses its ring and the new
            // one gains it.
            choiceViews.forEach { paintTile(it, it.isFocused) }
        }

        choices.forEachIndexed { i, choice ->
            // Five tiles per row.
            if (i % 5 == 0) {
                row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER
                    clipChildren = false
                    clipToPadding = false
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(10); bottomMargin = dp(10) }
                    descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
                }
                grid.addView(row)
            }

            val iv = ImageView(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = "Avatar option ${i + 1}"
            }
            choice.resId?.let { res ->
                iv.load(res) {
                    transformations(CircleCropTransformation())
                }
            } ?: iv.load(choice.url) {
                placeholder(R.drawable.avatar_hudson_queen)
                error(R.drawable.avatar_hudson_queen)
                transformations(CircleCropTransformation())
            }
            imageViews.add(iv)

            // Le focus/sélection ne dépend PAS du bitmap. C'est le container qui peint l'anneau.
            val tileContainer = FrameLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp82, dp82).apply { setMargins(sideGap, 0, sideGap, 0) }
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xFF161616.toInt())
                }
                // The oval background's outline clips the image to a circle.
                clipToOutline = true
            }
            tileContainer.addView(iv)
            choiceViews.add(tileContainer)
            row?.addView(tileContainer)

            tileContainer.setOnFocusChangeListener { v, hasFocus ->
                paintTile(v as FrameLayout, hasFocus)
            }
            tileContainer.setOnClickListener {
                applyChoiceToProfile(choice, avatarView)
            }
            tileContainer.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    applyChoiceToProfile(choice, avatarView)
                    true
                } else {
                    false
                }
            }
            paintTile(tileContainer, false)
        }

        val dialog = AlertDialog.Builder(this, R.style.Theme_HudsonTV_Dialog_Solid)
            .setView(root)
            .setPositiveButton("Done", null)
            .create()

        dialog.setOnShowListener {
            runCatching {
                val m = resources.displayMetrics
                dialog.window?.setLayout((m.widthPixels * 0.86f).toInt(), (m.heightPixels * 0.88f).toInt())
            }
            // A key that matches no tile gives -1, so focus falls back to the first tile.
            val selectedIndex = choices.indexOfFirst { it.key() == selectedAvatarKey }.takeIf { it >= 0 } ?: 0
            choiceViews.getOrNull(selectedIndex)?.requestFocus()

            // OK/Enter/A reaching the window root clicks the focused tile.
            dialog.window?.decorView?.setOnKeyListener { _, keyCode, event ->
                if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) && event.action == KeyEvent.ACTION_UP) {
                    val focused = choiceViews.firstOrNull { it.isFocused }
                    if (focused != null) {
                        focused.performClick()
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
        }
        dialog.show()
    }

    private data class AvatarChoice(val resId: Int? = null, val url: String? = null) {
        /**
         * The prefix keeps drawable ids and URLs in separate key spaces; two choices with the same
         * URL share a key and are both ringed when one is picked.
         */
        fun key(): String = if (resId != null) "res:$resId" else "url:${url.orEmpty()}"
    }

    private fun ringFor(activity: ProfilePickerActivity, focused: Boolean, selected: Boolean): GradientDrawable {
        val color = when {
            // Focus wins over selection, so a focused selected tile shows the gold 5dp ring.
            focused -> 0xFFFFE36A.toInt()
            selected -> 0xFFFFFFFF.toInt()
            else -> 0x55FFFFFF
        }
        val width = when {
            focused -> 5
            selected -> 4
            else -> 2
        }
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            setStroke(activity.dp(width), color)
        }
    }

    private fun avatarResForName(name: String): Int {
        if (name.equals("Guest", ignoreCase = true)) {
            return R.drawable.avatar_hudson_fun_alien
        }

        val hudsonPool = intArrayOf(
            R.drawable.avatar_hudson_queen,
            R.drawable.avatar_hudson_king,
            R.drawable.avatar_hudson_f_1,
            R.drawable.avatar_hudson_m_1,
            R.drawable.avatar_hudson_m_3
        )

        // Lowercasing with a fixed locale gives "Alice" and "ALICE" the same avatar on any device.
        return hudsonPool[kotlin.math.abs(name.lowercase(Locale.US).hashCode()) % hudsonPool.size]
    }

    /**
     * The result is truncated: dp(7) at density 1.5 is 10, not 11.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun scrollCardIntoView(card: View) {
        val scroll = profileContainer.parent as? ScrollView ?: return

        // Posted so heights and positions are read after layout.
        card.post {
            // Content no taller than the viewport gives 0, and nothing scrolls.
            val maxScrollY = (profileContainer.height - scroll.height).coerceAtLeast(0)
            if (maxScrollY == 0) return@post

            // Keep one card height of margin around the focused card.
            val pad = card.height
            val visibleTop = scroll.scrollY
            val visibleBottom = visibleTop + scroll.height
            var target = scroll.scrollY

            if (card.top - pad < visibleTop) {
                target = card.top - pad
            } else if (card.bottom + pad > visibleBottom) {
                target = card.bottom + pad - scroll.height
            }

            // The clamp keeps the first and last cards from asking for a scroll outside the
            // content.
            target = target.coerceIn(0, maxScrollY)
            if (target != scroll.scrollY) {
                scroll.smoothScrollTo(0, target)
            }
        }
    }

    companion object
}
