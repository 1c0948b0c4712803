package com.obrivio.tv.ui.tvbox

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.GuideCacheStore
import com.obrivio.tv.ui.remote.RemoteServerManager
import com.obrivio.tv.ui.remote.RemoteWarmupManager
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountInfoActivity : AppCompatActivity() {

    // ── Views ───────────────────────────────────────────────────────────────

    // Subscription
    private lateinit var subStatusLabel:    TextView
    private lateinit var subStatus:         TextView
    private lateinit var subExpiry:         TextView
    private lateinit var subChannelCount:   TextView
    private lateinit var subMovieCount:     TextView
    private lateinit var subSeriesCount:    TextView

    // Account
    private lateinit var passwordView:      TextView
    private lateinit var passwordToggle:    TextView

    // Customize
    private lateinit var lanSyncToggleBtn:  TextView
    private lateinit var rowSizeBtn:        TextView
    private lateinit var guideModeBtn:      TextView
    private lateinit var favFilterBtn:      TextView
    private lateinit var pipPositionBtn:    TextView
    private lateinit var previewSizeBtn:    TextView
    private lateinit var homeStyleBtn:      TextView

    // Network
    private lateinit var netType:           TextView
    private lateinit var netIp:             TextView
    private lateinit var netSignal:         TextView
    private lateinit var lanDeviceId:       TextView

    // ── Updatable subscription UI ──────────────────────────────────────────

    private fun applySubscriptionUi(statusText: String, state: String, expiry: String? = null) {
        // Any state other than the three known ones gets semi-transparent white (alpha 0x88), so
        // an unrecognised status still shows, only dimmed.
        val color = when (state) {
            "active"  -> 0xFF4CAF50.toInt()
            "trial"   -> 0xFFFFA500.toInt()
            "expired" -> 0xFFFF4444.toInt()
            else      -> 0x88FFFFFF.toInt()
        }
        // The label keeps the full status text, while subStatus may be cut down just below to the
        // part before the separator.
        subStatus.text = statusText
        subStatus.setTextColor(color)
        // Mirror status to the dedicated label
        subStatusLabel.text = statusText
        subStatusLabel.setTextColor(color)
        // An explicit expiry wins. Otherwise a "Status · date" string is split at the first '·'
        // only, so any later '·' stays in the expiry part. With neither, subExpiry keeps whatever
        // it showed before.
        if (expiry != null) {
            subExpiry.text = "Expires $expiry"
        } else if (statusText.contains('·')) {
            val parts = statusText.split('·', limit = 2)
            subStatus.text = parts[0].trim()
            subExpiry.text = parts[1].trim()
        }
    }

    // ── Content counts ──────────────────────────────────────────────────────

    private fun loadContentCounts() {
        lifecycleScope.launch {
            val fmt = NumberFormat.getNumberInstance(Locale.getDefault())
            // Failures are caught on the IO thread, so a failed fetch leaves the count views
            // unchanged instead of crashing the coroutine.
            val result = withContext(Dispatchers.IO) { runCatching { fetchContentCounts() } }
            // Counts are only shown when loading succeeded
            result.onSuccess { counts ->
                subChannelCount.text = counts.first?.let { fmt.format(it) } ?: "—"
                subMovieCount.text   = counts.second?.let { fmt.format(it) } ?: "—"
                subSeriesCount.text  = counts.third?.let { fmt.format(it) } ?: "—"
            }
        }
    }

    // ── Password toggle ─────────────────────────────────────────────────────

    private var passwordVisible = false

    private fun togglePassword() {
        val prefs = AppPreferences.get(this)
        passwordVisible = !passwordVisible
        passwordView.text = if (passwordVisible)
            // A blank stored password shows "—" rather than an empty field.
            prefs.password.trim().ifBlank { "—" }
        else
            "••••••••"
        passwordToggle.text = if (passwordVisible) "Hide" else "Show"
    }

    // ── Action handlers ─────────────────────────────────────────────────────

    private fun refreshProvider() {
        RemoteWarmupManager.refreshNow(this)
        Toast.makeText(this, "Provider refresh started", Toast.LENGTH_SHORT).show()
    }

    private fun refreshEpg() {
        // Clear the guide cache, then refresh live content
        GuideCacheStore(this).clear()
        RemoteWarmupManager.refreshLiveOnly(this)
        // The cache refresh gets the application context rather than the activity.
        val appCtx = applicationContext
        lifecycleScope.launch(Dispatchers.IO) { refreshEpgCache(appCtx) }
        Toast.makeText(this, "EPG refresh started", Toast.LENGTH_SHORT).show()
    }

    // ── Network section ─────────────────────────────────────────────────────

    private fun populateNetworkSection() {
        val ip = RemoteServerManager.getLocalIpAddress() ?: "—"
        netIp.text = ip

        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork needs API 23. Below that, capabilities stay null, so the type reads
        // "Unknown" and the signal "—".
        val capabilities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.getNetworkCapabilities(cm.activeNetwork)
        } else null

        val isWifi     = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val isEthernet = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        val isCellular = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true

        // Ethernet is tested first, so a network reporting several transports is labelled Ethernet
        // before WiFi or Cellular.
        netType.text = when {
            isEthernet -> "Ethernet"
            isWifi     -> "WiFi"
            isCellular -> "Cellular"
            else       -> "Unknown"
        }

        // WiFi signal strength (RSSI in dBm)
        if (isWifi) {
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
            @Suppress("DEPRECATION")
            val rssi = wm?.connectionInfo?.rssi ?: -100
            // With 5 levels the result is 0..4, so filled plus empty bars always total four, e.g.
            // level 3 gives "▮▮▮▯".
            val level = WifiManager.calculateSignalLevel(rssi, 5) // 0–4
            val bars  = "▮".repeat(level) + "▯".repeat(4 - level)
            netSignal.text = "$bars  $rssi dBm"
        } else {
            netSignal.text = if (isEthernet) "N/A (Ethernet)" else "—"
        }

        // LAN sync device ID
        val prefs = AppPreferences.get(this)
        lanDeviceId.text = prefs.lanSyncDeviceId
        updateLanSyncLabel()
    }

    // ── Customize section ───────────────────────────────────────────────────

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun updateLanSyncLabel() {
        val prefs = AppPreferences.get(this)
        lanSyncToggleBtn.text = if (prefs.lanSyncAuthorityEnabled) "LAN Sync: On" else "LAN Sync: Off"
    }

    private fun toggleLanSync() {
        val prefs = AppPreferences.get(this)
        prefs.lanSyncAuthorityEnabled = !prefs.lanSyncAuthorityEnabled
        updateLanSyncLabel()
    }

    private fun updateRowSizeLabel() {
        val prefs = AppPreferences.get(this)
        // Any stored value other than "slim", including an unset one, is shown as Normal.
        rowSizeBtn.text = if (prefs.tvboxGuideRowSize == "slim") "Row Size: Slim" else "Row Size: Normal"
    }

    private fun cycleRowSize() {
        val prefs = AppPreferences.get(this)
        // Anything that is not "slim" switches to "slim", so an unknown value never sticks.
        prefs.tvboxGuideRowSize = if (prefs.tvboxGuideRowSize == "slim") "normal" else "slim"
        updateRowSizeLabel()
    }

    private fun updateGuideModeLabel() {
        val prefs = AppPreferences.get(this)
        guideModeBtn.text = if (prefs.liveGuideMode == "tvguide") "Guide Style: TV Grid" else "Guide Style: Classic"
    }

    private fun toggleGuideMode() {
        val prefs = AppPreferences.get(this)
        // Anything other than "tvguide" switches to "tvguide".
        prefs.liveGuideMode = if (prefs.liveGuideMode == "tvguide") "classic" else "tvguide"
        updateGuideModeLabel()
    }

    private fun updateFavFilterLabel() {
        val prefs = AppPreferences.get(this)
        favFilterBtn.text = if (prefs.tvboxFavoritesFilter) "Guide Filter: Favorites Only" else "Guide Filter: All Channels"
    }

    private fun toggleFavFilter() {
        val prefs = AppPreferences.get(this)
        prefs.tvboxFavoritesFilter = !prefs.tvboxFavoritesFilter
        updateFavFilterLabel()
    }

    private fun updatePipPositionLabel() {
        val prefs = AppPreferences.get(this)
        pipPositionBtn.text = if (prefs.tvboxPipOnRight) "Preview Position: Right" else "Preview Position: Left"
    }

    private fun togglePipPosition() {
        val prefs = AppPreferences.get(this)
        prefs.tvboxPipOnRight = !prefs.tvboxPipOnRight
        updatePipPositionLabel()
    }

    private fun updatePreviewSizeLabel() {
        val prefs = AppPreferences.get(this)
        previewSizeBtn.text = when(prefs.tvboxPipSize) {
            "medium" -> "Preview Size: Medium"
            "large" -> "Preview Size: Large"
            "xlarge" -> "Preview Size: Extra Large"
            else -> "Preview Size: Small"
        }
    }

    private fun cyclePreviewSize() {
        val prefs = AppPreferences.get(this)
        // The cycle runs small → medium → large → xlarge → small, and any unknown value restarts
        // at "small".
        prefs.tvboxPipSize = when(prefs.tvboxPipSize) {
            "small" -> "medium"
            "medium" -> "large"
            "large" -> "xlarge"
            else -> "small"
        }
        updatePreviewSizeLabel()
    }

    private fun updateHomeStyleLabel() {
        val prefs = AppPreferences.get(this)
        // An unknown or unset style is labelled TvBox.
        homeStyleBtn.text = when(prefs.homeStyle) {
            "classic" -> "Home Style: Classic"
            "spark" -> "Home Style: Spark"
            "fire" -> "Home Style: Fire"
            "premium" -> "Home Style: Hudson Premium"
            else -> "Home Style: TvBox"
        }
    }

}
