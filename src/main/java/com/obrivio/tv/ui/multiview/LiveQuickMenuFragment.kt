/*
 * A quick menu panel for live TV slides up from the bottom with two buttons. One turns multiview
 * on and opens the multiview screen for the current channel; the other passes Record taps to the
 * host through onRecordToggle. The host must set the callbacks and dvrAllowed before the view is
 * created, because onViewCreated reads dvrAllowed once to wire the Record button. While DVR is
 * allowed, a main-thread handler redraws the record label every second from DvrStateStore. Every
 * exit goes through dismiss, which slides the panel out, removes the fragment and then fires
 * onDismiss.
 */
package com.obrivio.tv.ui.multiview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.DVR.DvrStateStore
import com.obrivio.tv.ui.LivePlaybackManager
import java.util.concurrent.TimeUnit

class LiveQuickMenuFragment : Fragment(R.layout.fragment_live_quick_menu) {

    companion object {
        fun newInstance() = LiveQuickMenuFragment()
    }

    /** Fired after the slide-out animation, once the panel has been removed. */
    var onDismiss: (() -> Unit)? = null

    /**
     * Fired when the user taps Record; this fragment only forwards the tap and then dismisses.
     * Set this before showing the fragment.
     */
    var onRecordToggle: (() -> Unit)? = null

    /** Whether DVR is available. Controls the Record button state. */
    var dvrAllowed: Boolean = true

    /**
     * Read by refreshMultiviewState and written only by onMultiviewToggle, which can set multiview
     * on but never off.
     */
    private lateinit var prefs: AppPreferences

    private lateinit var panel: LinearLayout
    private lateinit var btnMultiview: LinearLayout
    private lateinit var multiviewState: TextView
    private lateinit var btnRecord: LinearLayout
    private lateinit var recordIcon: TextView
    private lateinit var recordLabel: TextView
    private lateinit var recordState: TextView
    private lateinit var backdrop: View

    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms until removeCallbacks is called in dismiss or onDestroyView. It
     * is first posted only when dvrAllowed is true, so the disabled Record button never ticks.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            refreshRecordState()
            timerHandler.postDelayed(this, 1000L)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefs = AppPreferences(requireContext())

        panel = view.findViewById(R.id.qmPanel)
        btnMultiview = view.findViewById(R.id.qmBtnMultiview)
        multiviewState = view.findViewById(R.id.qmMultiviewState)
        btnRecord = view.findViewById(R.id.qmBtnRecord)
        recordIcon = view.findViewById(R.id.qmRecordIcon)
        recordLabel = view.findViewById(R.id.qmRecordLabel)
        recordState = view.findViewById(R.id.qmRecordState)
        backdrop = view.findViewById(R.id.qmBackdrop)

        refreshMultiviewState()
        refreshRecordState()

        // Dismiss on backdrop click
        backdrop.setOnClickListener { dismiss() }

        // Multiview button
        btnMultiview.setOnClickListener { onMultiviewToggle() }
        // Center or Enter on key down opens multiview. Every other key goes to handleBackKey, so
        // Back still closes the panel while this button has focus. D-pad moves return false and
        // keep default focus navigation.
        btnMultiview.setOnKeyListener { _, code, event ->
            if (event.action == KeyEvent.ACTION_DOWN && (KeyEvent.KEYCODE_DPAD_CENTER == code || KeyEvent.KEYCODE_ENTER == code)) {
                onMultiviewToggle(); true
            } else handleBackKey(code, event)
        }

        // Record button
        if (dvrAllowed) {
            btnRecord.setOnClickListener { onRecordTap() }
            btnRecord.setOnKeyListener { _, code, event ->
                if (event.action == KeyEvent.ACTION_DOWN && (KeyEvent.KEYCODE_DPAD_CENTER == code || KeyEvent.KEYCODE_ENTER == code)) {
                    onRecordTap(); true
                } else handleBackKey(code, event)
            }
            // The first tick waits one second because refreshRecordState has already drawn the
            // initial state above.
            timerHandler.postDelayed(timerRunnable, 1000L)
        } else {
            btnRecord.alpha = 0.35f
            recordState.text = "Not available"
            btnRecord.setOnClickListener {
                Toast.makeText(requireContext(), "DVR not available on this device", Toast.LENGTH_SHORT).show()
            }
            // Even when disabled, the button keeps Back handling so the panel can still be closed
            // while it has focus.
            btnRecord.setOnKeyListener { _, code, event -> handleBackKey(code, event) }
        }

        // Back key dismisses the panel
        view.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss(); true
            } else false
        }

        // Slide in from bottom
        panel.translationY = panel.height.toFloat().coerceAtLeast(300f)
        // At this point the panel may not be measured, so height can be 0. The 300 px floor on the
        // line above still starts it off its resting place, and post delays the slide until after
        // layout.
        panel.post {
            panel.animate()
                .translationY(0f)
                .setDuration(260L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }

        // Request focus on first button
        btnMultiview.post { btnMultiview.requestFocus() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        timerHandler.removeCallbacks(timerRunnable)
    }

    private fun refreshMultiviewState() {
        val multiviewOn = prefs.multiviewEnabled
        multiviewState.text = if (multiviewOn) "On" else "Off"
        btnMultiview.alpha = if (multiviewOn) 1.0f else 0.85f
    }

    private fun refreshRecordState() {
        // Returns early if the fragment is not attached, so a late tick does not touch its views.
        if (!isAdded) return
        val ctx = context ?: return
        val recording = DvrStateStore.isRecording(ctx)
        if (recording) {
            // If recording started 125,000 ms ago, mins is 2 and secs is 125 % 60 = 5, so the
            // label reads "2:05". Minutes do not roll into hours, so 65 minutes shows as "65:00".
            val elapsed = System.currentTimeMillis() - DvrStateStore.getStartedAtMs(ctx)
            val mins = TimeUnit.MILLISECONDS.toMinutes(elapsed)
            val secs = TimeUnit.MILLISECONDS.toSeconds(elapsed) % 60
            recordIcon.text = "⏹"
            recordIcon.setTextColor(0xFFFF3B30.toInt())
            recordLabel.text = "Stop REC"
            recordState.text = String.format("%d:%02d", mins, secs)
        } else {
            recordIcon.text = "⏺"
            recordIcon.setTextColor(0xFFFFFFFF.toInt())
            recordLabel.text = "Record"
            recordState.text = "Ready"
        }
    }

    /**
     * Shared by both button key listeners so Back dismisses no matter which button has focus.
     */
    private fun handleBackKey(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss()
            return true
        }
        return false
    }

    /**
     * The record label is not updated here; the host handles the toggle and the panel closes at
     * once.
     */
    private fun onRecordTap() {
        // Fire the callback immediately, then dismiss the panel.
        onRecordToggle?.invoke()
        dismiss()
    }

    private fun onMultiviewToggle() {
        // If multiview is currently off, turn it on; then open MultiviewActivity either way.
        if (!prefs.multiviewEnabled) {
            prefs.multiviewEnabled = true
            refreshMultiviewState()
        }
        // The channel name and index come from LivePlaybackManager, so MultiviewActivity opens on
        // whatever is playing now.
        val name = LivePlaybackManager.propCurrentName()
        val index = LivePlaybackManager.propCurrentIndex()
        MultiviewActivity.launch(requireActivity(), name, index)
        dismiss()
    }

    fun dismiss() {
        // The timer is cancelled before the slide-out starts, so no refresh runs during the 200 ms
        // animation.
        timerHandler.removeCallbacks(timerRunnable)
        panel.animate()
            .translationY(panel.height.toFloat().coerceAtLeast(300f))
            .setDuration(200L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The fragment is removed only if it is still attached. onDismiss fires either
                    // way, after the animation ends.
                    if (isAdded) {
                        parentFragmentManager.beginTransaction()
                            .remove(this@LiveQuickMenuFragment)
                            .commitAllowingStateLoss()
                    }
                    onDismiss?.invoke()
                }
            })
            .start()
    }
}
