package com.obrivio.tv.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.databinding.ActivityFirstRunBinding
import com.obrivio.tv.ui.onboarding.DeepLinkHandler

/**
 * First-run setup, opened by the profile picker while onboarding is not complete: the profile
 * (name and avatar), the provider account (Xtream server, username, password) and the location
 * (ZIP and state, for local channels). Finishing stores them, applies the account through
 * [DeepLinkHandler] (which starts the activation pipeline) and returns to the profile picker.
 */
class FirstRunActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFirstRunBinding
    private var step = 0
    private var avatarRes = AVATARS.first()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFirstRunBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val prefs = AppPreferences.get(this)
        binding.inputProfileName.setText(prefs.userName.takeUnless { it == "Guest" }.orEmpty())
        binding.inputBaseUrl.setText(prefs.baseUrl)
        binding.inputUsername.setText(prefs.username)
        binding.inputZip.setText(prefs.userZip)
        binding.inputState.setText(prefs.userState)
        AVATARS.forEach { res ->
            binding.avatarGrid.addView(ImageView(this).apply {
                setImageResource(res)
                isFocusable = true
                setPadding(12, 12, 12, 12)
                layoutParams = android.widget.GridLayout.LayoutParams().apply { width = 120; height = 120 }
                setOnClickListener { avatarRes = res; markAvatar() }
            })
        }
        binding.avatarGrid.columnCount = 4
        markAvatar()
        binding.btnBack.text = "Back"
        binding.btnBack.isFocusable = true
        binding.btnNext.isFocusable = true
        binding.btnBack.setOnClickListener { if (step == 0) finish() else show(step - 1) }
        binding.btnNext.setOnClickListener { next() }
        show(0)
    }

    private fun markAvatar() {
        for (i in 0 until binding.avatarGrid.childCount) {
            binding.avatarGrid.getChildAt(i).alpha = if (AVATARS[i] == avatarRes) 1f else 0.45f
        }
    }

    private fun show(newStep: Int) {
        step = newStep
        binding.stepProfile.visibility = if (step == 0) View.VISIBLE else View.GONE
        binding.stepXtream.visibility = if (step == 1) View.VISIBLE else View.GONE
        binding.stepLocation.visibility = if (step == 2) View.VISIBLE else View.GONE
        binding.firstRunTitle.text = when (step) {
            0 -> "Create your profile"
            1 -> "Connect your provider"
            else -> "Where are you watching?"
        }
        binding.firstRunSubtitle.text = when (step) {
            0 -> "Pick a name and an avatar."
            1 -> "Enter the server address, username and password from your provider."
            else -> "Your ZIP code and state pick your local channels. You can skip this."
        }
        binding.btnNext.text = if (step == 2) "Finish" else "Next"
        when (step) {
            0 -> binding.inputProfileName
            1 -> binding.inputBaseUrl
            else -> binding.inputZip
        }.requestFocus()
    }

    private fun next() {
        when (step) {
            0 -> {
                if (binding.inputProfileName.text.isBlank()) {
                    binding.inputProfileName.error = "Enter a name"
                    return
                }
                show(1)
            }
            1 -> {
                val missing = listOf(binding.inputBaseUrl, binding.inputUsername, binding.inputPassword)
                    .firstOrNull { it.text.isBlank() }
                if (missing != null) {
                    missing.error = "Required"
                    missing.requestFocus()
                    return
                }
                show(2)
            }
            else -> finishSetup()
        }
    }

    private fun finishSetup() {
        val prefs = AppPreferences.get(this)
        val name = binding.inputProfileName.text.toString().trim()
        prefs.userName = name
        prefs.userZip = binding.inputZip.text.toString().trim()
        prefs.userState = binding.inputState.text.toString().trim()
        ProfilesStore.adoptOnboardingName(this, name)
        ProfilesStore.setAvatar(this, name, avatarRes)
        val link = Uri.Builder().scheme("hudsontv").authority("onboard")
            .appendQueryParameter("server", binding.inputBaseUrl.text.toString().trim())
            .appendQueryParameter("user", binding.inputUsername.text.toString().trim())
            .appendQueryParameter("pass", binding.inputPassword.text.toString().trim())
            .build()
        if (!DeepLinkHandler.handle(this, link)) {
            show(1)
            binding.firstRunSubtitle.text = "Those account details are incomplete."
            return
        }
        startActivity(Intent(this, ProfilePickerActivity::class.java))
        finish()
    }

    private companion object {
        val AVATARS = listOf(
            R.drawable.avatar_hudson_m_1,
            R.drawable.avatar_hudson_f_1,
            R.drawable.avatar_hudson_hero_m,
            R.drawable.avatar_hudson_hero_f,
            R.drawable.avatar_hudson_king,
            R.drawable.avatar_hudson_queen,
            R.drawable.avatar_hudson_lux_m_1,
            R.drawable.avatar_hudson_lux_f_1,
        )
    }
}
