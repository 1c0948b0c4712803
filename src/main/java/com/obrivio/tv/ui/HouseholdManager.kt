package com.obrivio.tv.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.HouseholdLanService
import com.obrivio.tv.data.HouseholdPairServer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide household hosting. The server side runs for the whole app process:
 *
 *  - [HouseholdPairServer] is started once a username is available and asks the foreground
 *    activity to approve each pairing request.
 *  - [HouseholdLanService] advertising is paused shortly after the app has no visible activity and
 *    resumed when an activity comes back to the front.
 *
 * Observers get the discovered peers through [currentPeers] and [addPeerListener].
 */
object HouseholdManager {
    private const val TAG = "HouseholdMgr"

    private val mainHandler = Handler(Looper.getMainLooper())
    private var server: HouseholdPairServer? = null
    @Volatile private var started = false
    @Volatile private var top: Activity? = null
    private var fgCount = 0

    /**
     * Pause advertising only if no activity is in the foreground by the time this runs. It is posted
     * with a delay because activities pause and resume during transitions.
     */
    private val pauseAdvertRunnable = Runnable {
        if (fgCount <= 0) {
            runCatching { HouseholdLanService.pauseAdvertising() }
        }
    }

    /** An Activity came to the front: cancel any pending pause and resume advertising if hosting. */
    fun onActivityResumed(activity: Activity) {
        top = activity
        fgCount++
        mainHandler.removeCallbacks(pauseAdvertRunnable)
        // Advertising is resumed only once hosting has started.
        if (started) runCatching { HouseholdLanService.resumeAdvertising() }
    }

    /** An Activity backgrounded: schedule a delayed check that pauses advertising if nothing is in the foreground. */
    fun onActivityPaused(activity: Activity) {
        // Clears the reference only when it still points at this activity, so a newer activity
        // that already resumed is not forgotten.
        if (top === activity) top = null
        // The guard keeps the count from going negative on an unmatched pause.
        if (fgCount > 0) fgCount--
        mainHandler.removeCallbacks(pauseAdvertRunnable)
        // Removing first leaves at most one pending check, always 1500 ms after the latest pause.
        mainHandler.postDelayed(pauseAdvertRunnable, 1500)
    }

    /** Start the always-on host for the process once we have a username to pair under (no-op after). */
    fun startHostingIfReady(context: Context) {
        if (started) return
        val app = context.applicationContext
        // A failure reading preferences counts as no username, so hosting stays off.
        val hasUser = runCatching { AppPreferences.get(app).username.isNotBlank() }.getOrDefault(false)
        if (!hasUser) return
        // The unsynchronized check above is only a fast path. This re-check under the lock lets
        // exactly one caller proceed, and setting the flag before the try makes concurrent callers
        // return.
        synchronized(this) { if (started) return; started = true }
        try {
            server = HouseholdPairServer(app).also { it.startSafely() }
            HouseholdPairServer.approver = { req, decide -> showApprove(req, decide) }
            HouseholdLanService.start(app) { peers -> onPeersChanged(peers) }
            Log.i(TAG, "household hosting started")
        } catch (t: Throwable) {
            // Clearing the flag lets a later call retry the start after a failure.
            started = false
            Log.w(TAG, "start failed: ${t.message}")
        }
    }

    // ---- Peer fan-out to registered listeners ----
    private val peerListeners = CopyOnWriteArrayList<(List<HouseholdLanService.Peer>) -> Unit>()
    @Volatile private var peers: List<HouseholdLanService.Peer> = emptyList()

    private fun onPeersChanged(p: List<HouseholdLanService.Peer>) {
        peers = p
        // A throwing listener does not stop the rest, and the copy-on-write list tolerates removal
        // during iteration.
        peerListeners.forEach { runCatching { it(p) } }
    }

    fun currentPeers(): List<HouseholdLanService.Peer> = peers
    fun addPeerListener(l: (List<HouseholdLanService.Peer>) -> Unit) {
        peerListeners.add(l)
        // Replays the current snapshot so a new listener need not wait for the next change.
        runCatching { l(peers) }
    }
    fun removePeerListener(l: (List<HouseholdLanService.Peer>) -> Unit) { peerListeners.remove(l) }

    private fun showApprove(req: HouseholdPairServer.Request, decide: (Boolean) -> Unit) {
        val a = top
        // With no usable activity, the request is denied rather than left unanswered.
        if (a == null || a.isFinishing || a.isDestroyed) {
            decide(false); return
        }
        val label = req.label.ifBlank { "A TV" }
        val message = if (req.wantCreds) {
            val pin = req.pin.takeIf { it.isNotBlank() }
            val pinLine = if (pin != null)
                "⚠️ Only Allow if “$label” is showing this exact code:\n\n        $pin\n\nIf the code is different or you don't see it, press Deny."
            else "Only approve TVs you own."
            "Allow $label to join your household AND copy your provider login, profiles, saved lists and Continue Watching?\n\n$pinLine"
        } else {
            "Allow $label to join your household (profiles, saved lists and Continue Watching)? It will keep its own login. Only approve TVs you own."
        }
        a.runOnUiThread {
            // Any failure to show the dialog counts as Deny, so the requester still gets an
            // answer.
            runCatching {
                AlertDialog.Builder(a, R.style.Theme_HudsonTV_Dialog_Solid)
                    .setTitle("$label wants to join your household")
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("Allow") { _, _ -> decide(true) }
                    .setNegativeButton("Deny") { _, _ -> decide(false) }
                    .setOnCancelListener { decide(false) }
                    .show()
            }.onFailure { decide(false) }
        }
    }
}
