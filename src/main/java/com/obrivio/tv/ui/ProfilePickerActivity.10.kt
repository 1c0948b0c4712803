package com.obrivio.tv.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.PathInterpolator
import androidx.appcompat.app.AppCompatActivity
import com.obrivio.tv.R

class ProfilePickerActivity : AppCompatActivity() {

    // ── Apple curves ──────────────────────────────────────────────────────────
    private val APPLE_EASE_IN_OUT: PathInterpolator

    // ── Featured immersive auto-hide ──────────────────────────────────────────
    /**
     * Animación de salida-entrada del panel izquierdo al estilo "cinema
     * immersive": si el usuario queda idle 10 s, fade-out + slide-left del
     * panel; al interactuar vuelve a entrar. DESACTIVADO automáticamente si
     * la columna W/W está pinned al arrancar.
     */
    private inner class FeaturedImmersiveController {
        /**
         * The main looper runs hideRunnable on the UI thread, where the panel views can be
         * animated.
         */
        private val handler = Handler(Looper.getMainLooper())
        private var isRunning = false
        private var panelHidden = false
        var autoHideDisabled = false
            private set
        private val hideRunnable = Runnable { hidePanel() }

        private val IDLE_THRESHOLD_MS = 10_000L
        private val HIDE_DURATION_MS  = 700L
        private val SHOW_DURATION_MS  = 450L

        fun isRunning(): Boolean = isRunning

        fun start() {
            if (isRunning) return
            isRunning = true
            // The pinned state is read once per start; start is a no-op while running, so a later
            // pin needs forceShowAndDisableHide.
            autoHideDisabled = isWwColumnPinned()
            if (!autoHideDisabled) scheduleHide()
        }

        fun onUserInteraction() {
            if (!isRunning) return
            if (panelHidden) showPanel()
            if (!autoHideDisabled) scheduleHide()
        }

        /**
         * Cancels any pending hide, so the panel stays visible until resumeAutoHide.
         */
        fun forceShowAndDisableHide() {
            autoHideDisabled = true
            handler.removeCallbacks(hideRunnable)
            if (panelHidden) showPanel()
        }

        fun resumeAutoHide() {
            autoHideDisabled = false
            if (isRunning) scheduleHide()
        }

        /**
         * Cancelling first keeps at most one hide pending, so each call restarts the full 10 s
         * idle countdown instead of stacking timers.
         */
        private fun scheduleHide() {
            handler.removeCallbacks(hideRunnable)
            if (autoHideDisabled) return
            handler.postDelayed(hideRunnable, IDLE_THRESHOLD_MS)
        }

        private fun hidePanel() {
            if (panelHidden) return
            panelHidden = true
            val panel = findViewById<View>(R.id.leftPanel) ?: return
            val scrim = findViewById<View>(R.id.leftScrim)
            // Shifting left by the panel's own width moves it its full width off its laid-out
            // spot, and showPanel returns it to 0.
            panel.animate()
                .translationX(-panel.width.toFloat())
                .alpha(0f)
                .setDuration(HIDE_DURATION_MS)
                .setInterpolator(APPLE_EASE_IN_OUT)
                .start()
            scrim?.animate()?.alpha(0f)?.setDuration(HIDE_DURATION_MS)?.start()
        }

        private fun showPanel() {
            if (!panelHidden) return
            panelHidden = false
            val panel = findViewById<View>(R.id.leftPanel) ?: return
            val scrim = findViewById<View>(R.id.leftScrim)
            panel.animate()
                .translationX(0f)
                .alpha(1f)
                .setDuration(SHOW_DURATION_MS)
                .setInterpolator(APPLE_EASE_IN_OUT)
                .start()
            scrim?.animate()?.alpha(1f)?.setDuration(SHOW_DURATION_MS)?.start()
        }

        /**
         * After stop, onUserInteraction is ignored until start runs again.
         */
        fun stop() {
            handler.removeCallbacks(hideRunnable)
            isRunning = false
        }
    }
}
