/*
 * Chooses one of two flows when created. If the intent carries a link that DeepLinkHandler
 * accepts, the screen switches to the activation view, which follows ActivationCoordinator's step
 * and failure flows. Otherwise it shows the profile-name step. The profile step saves the name to
 * AppPreferences and ProfilesStore, then moves on to FirstRunActivity. The activation view
 * re-renders on every step/reason pair and opens ProfilePickerActivity on READY. Both paths finish
 * this activity.
 */
package com.obrivio.tv.ui.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.admin.ActivationCoordinator
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.databinding.ActivityOnboardingBinding
import com.obrivio.tv.ui.FirstRunActivity
import com.obrivio.tv.ui.ProfilePickerActivity
import com.obrivio.tv.ui.ProfilesStore
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The onboarding wizard, opened by SplashActivity on a licensed device without credentials, and
 * by an activation link: `hudsontv://onboard?server=…&user=…&pass=…`, an M3U `get.php` URL or an
 * M3U file ([DeepLinkHandler]). A link stores the credentials and starts the activation pipeline,
 * whose steps this screen shows; when it is ready the profile picker opens. Without a link the
 * user names the first profile and goes on to the provider step ([FirstRunActivity]).
 */
class OnboardingActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOnboardingBinding
    /**
     * This guards against a second link arriving through onNewIntent and starting a second
     * collector; the first collector keeps rendering.
     */
    private var activating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Returning here keeps the profile step from being drawn over the activation view.
        if (handleLink(intent)) return
        showProfileStep()
        // Data that is present when handleLink returned false means the handler rejected it; this
        // message replaces the prompt that showProfileStep just set.
        if (intent?.data != null) binding.onboardSubtitle.text = "That activation link has no usable account."
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link that does not apply is ignored, and whatever screen is showing stays.
        handleLink(intent)
    }

    /** Applies an activation link carried by [intent]; false when it carries none that applies. */
    private fun handleLink(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        // The activation view is shown only when handle returns true.
        if (!DeepLinkHandler.handle(this, uri)) return false
        showActivation()
        return true
    }

    private fun showProfileStep() {
        binding.onboardTitle.text = "Welcome to HudsonTV"
        binding.onboardSubtitle.text = "Who's watching? Enter a name for your profile."
        binding.profileNameInput.visibility = View.VISIBLE
        // The avatar is picked on the first-run profile step.
        binding.avatarRow.visibility = View.GONE
        binding.profileNameInput.setText(AppPreferences.get(this).userName)
        binding.nextBtn.text = "Next"
        binding.nextBtn.setOnClickListener {
            // Surrounding spaces are trimmed, so a name made only of whitespace is rejected.
            val name = binding.profileNameInput.text.toString().trim()
            if (name.isBlank()) {
                binding.profileNameInput.error = "Enter a name"
                return@setOnClickListener
            }
            AppPreferences.get(this).userName = name
            // Both stores get the name before the next screen starts.
            ProfilesStore.adoptOnboardingName(this, name)
            startActivity(Intent(this, FirstRunActivity::class.java))
            // Finishing removes the wizard, so Back does not return to it.
            finish()
        }
        binding.profileNameInput.requestFocus()
    }

    private fun showActivation() {
        binding.onboardTitle.text = "Activating your device"
        binding.profileNameInput.visibility = View.GONE
        binding.avatarRow.visibility = View.GONE
        binding.nextBtn.text = "Retry"
        binding.nextBtn.visibility = View.GONE
        // Retry restarts the coordinator; the button stays hidden until render sees FAILED.
        binding.nextBtn.setOnClickListener { ActivationCoordinator.start(this) }
        if (activating) return
        activating = true
        // Collection is tied to lifecycleScope and ends when the activity is destroyed. combine
        // emits once both flows have a value, then again on each change of either.
        lifecycleScope.launch {
            ActivationCoordinator.currentStep.combine(ActivationCoordinator.failureReason) { step, reason -> step to reason }
                .collect { (step, reason) -> render(step, reason) }
        }
    }

    private fun render(step: ActivationCoordinator.Step, reason: String?) {
        // IDLE, READY and FAILED map to 0, so they get no counter; LOADING_EPG renders as "Loading
        // the guide  (4/TOTAL_STEPS)".
        val number = when (step) {
            ActivationCoordinator.Step.CONNECTING_ADMIN -> 1
            ActivationCoordinator.Step.CONNECTING_PROVIDER -> 2
            ActivationCoordinator.Step.LOADING_CHANNELS -> 3
            ActivationCoordinator.Step.LOADING_EPG -> 4
            ActivationCoordinator.Step.LOADING_VOD -> 5
            else -> 0
        }
        binding.nextBtn.visibility = if (step == ActivationCoordinator.Step.FAILED) View.VISIBLE else View.GONE
        binding.onboardSubtitle.text = when (step) {
            ActivationCoordinator.Step.IDLE -> "Starting…"
            ActivationCoordinator.Step.CONNECTING_ADMIN -> "Connecting to HudsonTV"
            ActivationCoordinator.Step.CONNECTING_PROVIDER -> "Signing in to your provider"
            ActivationCoordinator.Step.LOADING_CHANNELS -> "Loading channels"
            ActivationCoordinator.Step.LOADING_EPG -> "Loading the guide"
            ActivationCoordinator.Step.LOADING_VOD -> "Loading movies and series"
            ActivationCoordinator.Step.READY -> "Ready"
            // A null reason shows as "unknown error".
            ActivationCoordinator.Step.FAILED -> "Activation failed — ${reason ?: "unknown error"}"
        } + if (number > 0) "  ($number/${ActivationCoordinator.TOTAL_STEPS})" else ""
        // The picker opens on the first READY that is rendered, and this activity then finishes.
        if (step == ActivationCoordinator.Step.READY) {
            startActivity(Intent(this, ProfilePickerActivity::class.java))
            finish()
        }
    }
}
