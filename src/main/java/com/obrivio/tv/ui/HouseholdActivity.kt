package com.obrivio.tv.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obrivio.tv.data.HouseholdIdentity
import com.obrivio.tv.data.HouseholdLanService
import com.obrivio.tv.data.HouseholdPairClient
import com.obrivio.tv.ui.DVR.HouseholdLinkUi
import kotlin.concurrent.thread

/**
 * Household screen (Settings → Household): the TVs [HouseholdManager] finds on the LAN, each a button that asks
 * that TV to let this one join ([HouseholdPairClient]; the other TV approves in [HouseholdManager]'s dialog),
 * optionally copying its provider login; and the household link codes of [HouseholdLinkUi].
 */
class HouseholdActivity : AppCompatActivity() {

    private lateinit var peerList: LinearLayout
    private lateinit var status: TextView
    private lateinit var includeCreds: CheckBox
    private val onPeers: (List<HouseholdLanService.Peer>) -> Unit = { peers -> runOnUiThread { showPeers(peers) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
        HouseholdManager.startHostingIfReady(this)
    }

    override fun onStart() {
        super.onStart()
        HouseholdManager.addPeerListener(onPeers)
    }

    override fun onStop() {
        HouseholdManager.removePeerListener(onPeers)
        super.onStop()
    }

    private fun showPeers(peers: List<HouseholdLanService.Peer>) {
        peerList.removeAllViews()
        if (peers.isEmpty()) {
            peerList.addView(text("No other TVs found on this network yet.", 16f))
            return
        }
        for (peer in peers) {
            peerList.addView(Button(this).apply {
                text = "Join ${peer.label}"
                setOnClickListener { join(peer) }
            })
        }
    }

    private fun join(peer: HouseholdLanService.Peer) {
        val withCreds = includeCreds.isChecked
        status.text = "Asking ${peer.label}… approve the request on that TV."
        thread(name = "household-join") {
            val result = HouseholdPairClient.join(this, peer, includeCreds = withCreds) { pin ->
                runOnUiThread { status.text = "Asking ${peer.label}… it must show this code: $pin" }
            }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                status.text = if (result.success) "Joined the household of ${result.hostLabel}." else result.error
                showIdentity()
            }
        }
    }

    private lateinit var identity: TextView

    private fun showIdentity() {
        identity.text = "This TV: ${HouseholdIdentity.deviceLabel(this)} · household ${HouseholdIdentity.householdId(this).take(8)}"
    }

    private fun buildUi(): View {
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(64, 48, 64, 48)
            setBackgroundColor(0xFF101318.toInt())
        }
        col.addView(text("Household", 28f))
        identity = text("", 16f).also { col.addView(it) }
        showIdentity()
        includeCreds = CheckBox(this).apply {
            text = "Also copy the provider login from the other TV"
            setTextColor(0xFFFFFFFF.toInt())
        }
        col.addView(includeCreds)
        peerList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(peerList)
        status = text("", 16f).also { col.addView(it) }
        col.addView(Button(this).apply {
            text = "Show my link code"
            setOnClickListener { HouseholdLinkUi.showMyCode(this@HouseholdActivity) }
        })
        col.addView(Button(this).apply {
            text = "Join with a link code"
            setOnClickListener { HouseholdLinkUi.showJoinPrompt(this@HouseholdActivity) { showIdentity() } }
        })
        showPeers(HouseholdManager.currentPeers())
        return ScrollView(this).apply { addView(col) }
    }

    private fun text(value: String, size: Float) = TextView(this).apply {
        text = value
        textSize = size
        gravity = Gravity.START
        setTextColor(0xFFFFFFFF.toInt())
        setPadding(0, 8, 0, 8)
    }
}
