/*
 * Shows a dialog with the pairing code from RemoteServerManager and reads the code again every
 * second while the dialog is open. One main-looper handler drives the refresh: show starts it, and
 * both hide and the dismiss listener stop it. The dialog and its text view are held in singleton
 * fields, so only one overlay is tracked at a time.
 */
package com.obrivio.tv.ui.remote

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView

object RemotePairingOverlay {
    private const val TAG = "RemotePairingOverlay"

    private val handler = Handler(Looper.getMainLooper())
    private var dialog: AlertDialog? = null
    private var codeText: TextView? = null

    fun show(activity: Activity) {
        // A finishing activity, or a dialog that is already showing, ends the call with no change.
        if (activity.isFinishing) return
        if (dialog?.isShowing == true) return

        val code = RemoteServerManager.currentPairingCode()
        Log.i(TAG, "Showing pairing overlay. code=$code")

        val tv = TextView(activity).apply {
            // Show the code in groups of three.
            text = code.chunked(3).joinToString(" ")
            textSize = 52f
            setPadding(32, 24, 32, 24)
        }

        codeText = tv

        dialog = AlertDialog.Builder(activity)
            .setTitle("Pair HudsonTV Remote")
            .setMessage("Enter this code on your phone:")
            .setView(tv)
            .setCancelable(true)
            .create().also { dlg ->
                dlg.setOnDismissListener {
                    // A late dismissal from an older dialog is ignored, so it cannot clear the
                    // state of a newer one.
                    if (dialog !== dlg) return@setOnDismissListener
                    handler.removeCallbacks(refreshRunnable)
                    dialog = null
                    codeText = null
                    Log.i(TAG, "Pairing overlay dismissed")
                }
                dlg.show()
            }

        // Removing first prevents a second refresh loop if one is already queued.
        handler.removeCallbacks(refreshRunnable)
        handler.post(refreshRunnable)
    }

    fun hide() {
        handler.removeCallbacks(refreshRunnable)
        dialog?.dismiss()
        dialog = null
        codeText = null
    }

    private val refreshRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                val code = RemoteServerManager.currentPairingCode()
                codeText?.text = code.chunked(3).joinToString(" ")
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to refresh pairing code", t)
            }
            // Reschedules itself every time; the loop ends only when hide or a dismissal removes
            // the callback.
            handler.postDelayed(this, 1000)
        }
    }
}
