/*
 * Shows a D-pad-friendly dialog on an Activity for a message queued by AdminCommandExecutor. The
 * dialog is either an informational notice with a Dismiss button and an optional timed close, or
 * an update offer with Later and Install buttons. showPendingUpdatePrompt reads the message kind,
 * takes the message and passes both to showDialog. showDialog builds the layout in code with sizes
 * scaled by screen density and uses tvBtn for the buttons. bindDialogToLifecycle closes each
 * dialog when the activity stops or is destroyed. installOtaIfReady separately asks
 * OtaInstallLauncher to start a pending install and ignores any error.
 */
package com.obrivio.tv.admin

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

object UpdatePromptSurface {
    fun showPendingUpdatePrompt(activity: Activity) {
        // The kind is read before the message is consumed. If reading it throws, the message is
        // treated as an update offer.
        val info = try {
            AdminCommandExecutor.peekPendingKind(activity) == "info"
        } catch (t: Throwable) {
            false
        }

        // When there is no message, or consuming it throws, nothing is shown.
        val msg = try {
            AdminCommandExecutor.consumePendingMessage(activity)
        } catch (t: Throwable) {
            null
        } ?: return

        val (title, body, durationMs) = msg
        // Only informational messages close on a timer, using the message's third field in
        // milliseconds. A value of 0 means no timer.
        val autoDismissMs = if (info) durationMs.toLong() else 0L
        showDialog(activity, title, body, info, autoDismissMs)
    }

    fun installOtaIfReady(activity: Activity) {
        try {
            OtaInstallLauncher.launchIfPending(activity)
        } catch (_: Throwable) {
            // Failures are ignored; launching is best-effort.
        }
    }
    private fun showDialog(
        activity: Activity,
        title: String,
        body: String,
        infoOnly: Boolean,
        autoDismissMs: Long = 0L
    ) {
        // Sizes are in dp converted to pixels. At a density of 2.0, for example, the 24 dp padding
        // becomes 48 px.
        val dp = activity.resources.displayMetrics.density
        val pad = (24 * dp).toInt()

        // The built-in title bar is removed, so the title is drawn as the first child of root.
        val dialog = Dialog(activity, android.R.style.Theme_Material_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#1E1E1E"))
            setPadding(pad, pad, pad, (16 * dp).toInt())
            minimumWidth = (420 * dp).toInt()
        }

        // Title
        root.addView(TextView(activity).apply {
            text = title
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, (10 * dp).toInt())
        })

        // Scrollable body — MUST be focusable so D-pad can scroll it on TV
        val isLong = body.length > 240
        // Bodies longer than 240 characters get a fixed 300 dp viewport to scroll within. Shorter
        // bodies wrap to their text height.
        root.addView(ScrollView(activity).apply {
            isFillViewport = false
            addView(TextView(activity).apply {
                text = body
                textSize = 14f
                setTextColor(Color.parseColor("#CCCCCC"))
                setLineSpacing(4f * dp, 1f)
            })
            // Without focus, D-pad keys could not reach the ScrollView to scroll a long body.
            isFocusable = true
            isFocusableInTouchMode = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                if (isLong) (300 * dp).toInt() else LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = (4 * dp).toInt() }
        })

        // Button row: Later / Install (or "Dismiss" for info)
        val btnRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.topMargin = (16 * dp).toInt() }
        }

        // Both branches add the button row last, set a transparent window background so the dark
        // root colour forms the visible panel, and fix the width at 480 dp.
        if (infoOnly) {
            val ok = tvBtn(activity, dp, "Dismiss", accent = true); ok.setOnClickListener { dialog.dismiss() }
            btnRow.addView(ok)
            root.addView(btnRow)
            dialog.setContentView(root)
            dialog.window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                setLayout((480 * dp).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            }
            // Auto-focus goes to Dismiss button, NOT the ScrollView
            dialog.setOnShowListener { ok.requestFocus() }
            bindDialogToLifecycle(activity, dialog)
            try { dialog.show() } catch (_: Throwable) {}
            // The delayed close runs on the main thread and checks isShowing, so a dialog the user
            // already closed is left alone.
            if (autoDismissMs > 0) {
                Handler(Looper.getMainLooper()).postDelayed({
                    try { if (dialog.isShowing) dialog.dismiss() } catch (_: Throwable) {}
                }, autoDismissMs)
            }
            return
        } else {
            val cancel = tvBtn(activity, dp, "Later", accent = false)
            val install = tvBtn(activity, dp, "Install", accent = true)
            cancel.setOnClickListener { dialog.dismiss() }
            // The prompt is closed before the updates dialog opens, so the two never overlap.
            install.setOnClickListener {
                dialog.dismiss()
                try { OtaUpdateUi(activity).showUpdatesDialog() } catch (_: Throwable) {}
            }
            btnRow.addView(cancel)
            btnRow.addView(install)
            root.addView(btnRow)
            dialog.setContentView(root)
            dialog.window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                setLayout((480 * dp).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            }
            // Install gets initial focus, so pressing select at once starts the update flow.
            dialog.setOnShowListener { install.requestFocus() }
            bindDialogToLifecycle(activity, dialog)
            try { dialog.show() } catch (_: Throwable) { return }
        }
    }

    /** Button with proper TV D-pad focus support. */
    private fun tvBtn(activity: Activity, dp: Float, label: String, accent: Boolean): Button =
        Button(activity).apply {
            text = label
            textSize = 14f
            isAllCaps = false
            isFocusable = true
            isFocusableInTouchMode = true
            setTextColor(Color.parseColor(if (accent) "#00BCD4" else "#AAAAAA"))
            // A colour value of 0 is fully transparent, so only the text colour and the alpha
            // change show which button is focused.
            setBackgroundColor(0)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.marginStart = (8 * dp).toInt() }
            // Visual focus indicator: full opacity when focused, dimmed otherwise
            setOnFocusChangeListener { v, hasFocus ->
                v.alpha = if (hasFocus) 1.0f else 0.65f
            }
        }

    private fun bindDialogToLifecycle(activity: Activity, dialog: Dialog) {
        // Activities that are not a LifecycleOwner get no automatic dismissal.
        val lifecycleOwner = activity as? LifecycleOwner ?: return
        val lifecycle = lifecycleOwner.lifecycle
        // An already destroyed activity gets no observer, because adding one then would serve no
        // purpose.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            try { if (dialog.isShowing) dialog.dismiss() } catch (_: Throwable) {}
            return
        }

        // Dismisses the dialog once the activity stops or is destroyed.
        val observer = object : DefaultLifecycleObserver {
            // Each callback removes its observer after dismissing, so it fires at most once.
            override fun onStop(owner: LifecycleOwner) {
                try { if (dialog.isShowing) dialog.dismiss() } catch (_: Throwable) {}
                lifecycle.removeObserver(this)
            }
            override fun onDestroy(owner: LifecycleOwner) {
                try { if (dialog.isShowing) dialog.dismiss() } catch (_: Throwable) {}
                lifecycle.removeObserver(this)
            }
        }

        lifecycle.addObserver(observer)
        // A user or timer dismissal also detaches the observer. This keeps the lifecycle from
        // holding the dialog afterwards. It replaces any dismiss listener set earlier on this
        // dialog.
        dialog.setOnDismissListener {
            try { lifecycle.removeObserver(observer) } catch (_: Throwable) {}
        }
    }
}
