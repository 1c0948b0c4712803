/*
 * Builds the settings screens from R.xml.prefs_settings, stored in the app's own preferences file,
 * and wires three rows to background work. The device row fills its summary from a capability
 * lookup. The network row opens a dialog that runNetworkDiagnostic fills, and buildDiagRow,
 * probeDoH and probeGiphy are public helpers that produce result lines and probe steps. The
 * local-channels row reruns location detection. Each blocking step runs on Dispatchers.IO inside
 * lifecycleScope and returns to the main thread before it touches a preference or a view.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ConnectivityDiagnostic
import com.obrivio.tv.data.LocalStationsManager
import com.obrivio.tv.watchparty.GiphyClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The classic preference settings (SettingsActivity): R.xml.prefs_settings over the app's own
 * preferences file, opened at [PreferenceFragmentCompat.ARG_PREFERENCE_ROOT] for a nested screen;
 * the diagnostics screen shows the device capabilities, runs the network diagnostic and detects
 * the local channels' location.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This must come before setPreferencesFromResource, so the inflated rows read and write
        // AppPreferences.PREFS_NAME and not the default preferences file.
        preferenceManager.sharedPreferencesName = AppPreferences.PREFS_NAME
        setPreferencesFromResource(R.xml.prefs_settings, rootKey)

        // findPreference is null when the screen opened at rootKey lacks this row, so the ?. skips
        // the wiring there.
        findPreference<Preference>(KEY_DEVICE)?.let { pref ->
            lifecycleScope.launch {
                val caps = withContext(Dispatchers.IO) { loadDeviceCapabilities(this@SettingsFragment) }
                // The summary joins manufacturer, model and RAM, so 2048 gives "… · 2048 MB RAM".
                // A RAM value of zero or less reads "RAM unknown", isFireTvSafeMode appends a
                // third part, and a null result reads "Unavailable".
                pref.summary = caps?.let {
                    "${it.manufacturer} ${it.model} · ${if (it.totalRamMb > 0) "${it.totalRamMb} MB RAM" else "RAM unknown"}" +
                        if (it.isFireTvSafeMode) " · Fire TV safe mode" else ""
                } ?: "Unavailable"
            }
        }
        // Returning true marks the click as handled.
        findPreference<Preference>(KEY_NETWORK)?.setOnPreferenceClickListener { showNetworkDiagnostic(); true }
        findPreference<Preference>(KEY_LOCAL)?.setOnPreferenceClickListener { pref ->
            val status = TextView(requireContext())
            // Set at once on the main thread, so the row shows progress while detection runs.
            pref.summary = "Detecting…"
            lifecycleScope.launch {
                // Detection blocks, so it runs on IO; updateLocalChannelsStatus runs back on the
                // main thread only after it returns.
                withContext(Dispatchers.IO) { LocalStationsManager.autoDetect(requireContext(), true) }
                updateLocalChannelsStatus(requireContext(), status, this@SettingsFragment)
            }
            true
        }
        // Shows the last detected location as soon as the screen opens, before any click.
        refreshLocalChannelsSummary()
    }

    /** The local channels row shows where the stations were detected for. */
    fun refreshLocalChannelsSummary() {
        // Returns quietly when the fragment is detached, so calling it then does nothing.
        val ctx = context ?: return
        findPreference<Preference>(KEY_LOCAL)?.summary = LocalStationsManager.getDetectedLabel(ctx)
    }

    private fun showNetworkDiagnostic() {
        val ctx = requireContext()
        // Density turns dp into pixels: at density 2.0 the 8 dp padding becomes 16 px.
        val dens = resources.displayMetrics.density
        // A placeholder line, first in rows, shown while the diagnostic has not yet produced
        // results.
        val sub = TextView(ctx).apply { text = "Running…"; setPadding((8 * dens).toInt(), 0, 0, (8 * dens).toInt()) }
        val rows = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; addView(sub) }
        // The dialog is shown before any probe starts, so "Running…" appears at once; "Close" has
        // no listener and only dismisses.
        AlertDialog.Builder(ctx)
            .setTitle("Network diagnostic")
            .setView(ScrollView(ctx).apply { setPadding((16 * dens).toInt(), 0, (16 * dens).toInt(), 0); addView(rows) })
            .setPositiveButton("Close", null)
            .show()
        // Gets the placeholder, the rows container and the density, and runs in lifecycleScope, so
        // it is cancelled when the fragment's lifecycle is destroyed.
        lifecycleScope.launch { runNetworkDiagnostic(sub, ctx, rows, this@SettingsFragment, dens) }
    }

    /** One result line: a status mark, the probe's label and its detail. */
    fun buildDiagRow(ctx: Context, dp: Float, label: String, step: ConnectivityDiagnostic.Step): View =
        TextView(ctx).apply {
            // The when is used as a value, so it must cover every Status; a new enum value will
            // not compile here until it gets a mark.
            val mark = when (step.status) {
                ConnectivityDiagnostic.Status.OK -> "✓"
                ConnectivityDiagnostic.Status.WARN -> "!"
                ConnectivityDiagnostic.Status.FAIL -> "✗"
                ConnectivityDiagnostic.Status.SKIPPED -> "–"
            }
            text = "$mark  $label — ${step.detail}"
            // Only OK and FAIL have their own colour; WARN and SKIPPED share the else colour.
            setTextColor(when (step.status) {
                ConnectivityDiagnostic.Status.OK -> 0xFF57C98A.toInt()
                ConnectivityDiagnostic.Status.FAIL -> 0xFFFF8A80.toInt()
                else -> 0xFFF2B34A.toInt()
            })
            // The 8 dp and 4 dp padding is scaled by the density passed in as dp.
            setPadding((8 * dp).toInt(), (4 * dp).toInt(), (8 * dp).toInt(), (4 * dp).toInt())
        }

    /** A DNS-over-HTTPS query to the first bootstrap resolver (setting hudson.dns.resolver1). */
    suspend fun probeDoH(): ConnectivityDiagnostic.Step = withContext(Dispatchers.IO) {
        // The resolver host comes from a system property, with a fixed default when it is unset.
        val resolver = System.getProperty("hudson.dns.resolver1", "1.1.1.1")
        // Timing starts before the connection opens, so the reported ms covers both connect and
        // response.
        val start = System.currentTimeMillis()
        // Any exception, such as a timeout or an unreachable host, becomes a FAIL step carrying
        // its message, or the exception class name when there is no message.
        runCatching {
            val conn = java.net.URL("https://$resolver/dns-query?name=example.com&type=A").openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = PROBE_TIMEOUT_MS
            conn.readTimeout = PROBE_TIMEOUT_MS
            conn.setRequestProperty("accept", "application/dns-json")
            // Reading responseCode sends the request, and the body is never read. disconnect runs
            // even if this throws. A 2xx code gives OK with the time, and any other code gives
            // WARN with only the code.
            try { conn.responseCode } finally { conn.disconnect() }
        }.fold(
            onSuccess = { code ->
                val ms = System.currentTimeMillis() - start
                if (code in 200..299) ConnectivityDiagnostic.Step("DoH", ConnectivityDiagnostic.Status.OK, "HTTP $code in $ms ms")
                else ConnectivityDiagnostic.Step("DoH", ConnectivityDiagnostic.Status.WARN, "HTTP $code")
            },
            onFailure = { ConnectivityDiagnostic.Step("DoH", ConnectivityDiagnostic.Status.FAIL, it.message ?: it.javaClass.simpleName) },
        )
    }

    /** The GIF service behind the watch-party picker: one trending page. */
    suspend fun probeGiphy(): ConnectivityDiagnostic.Step = withContext(Dispatchers.IO) {
        // A non-empty list is OK and an empty one WARN; an exception from the call is not caught
        // here and reaches the caller.
        val n = GiphyClient.featured(1, 0).size
        if (n > 0) ConnectivityDiagnostic.Step("Giphy", ConnectivityDiagnostic.Status.OK, "reachable")
        else ConnectivityDiagnostic.Step("Giphy", ConnectivityDiagnostic.Status.WARN, "no GIFs returned")
    }

    private companion object {
        /**
         * These keys must match the row keys in R.xml.prefs_settings; on a mismatch findPreference
         * returns null and the row stays unwired.
         */
        const val KEY_DEVICE = "settings_device_capabilities"
        const val KEY_NETWORK = "settings_network_diagnostic"
        const val KEY_LOCAL = "settings_local_channels"
        /**
         * Applied to connect and read separately, so one DoH probe can take up to about 8 seconds
         * before it fails.
         */
        const val PROBE_TIMEOUT_MS = 4_000
    }
}
