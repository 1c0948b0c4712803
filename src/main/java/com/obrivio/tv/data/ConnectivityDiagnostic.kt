/*
 * Runs four connectivity probes in a fixed order (active network, DNS lookup, a HEAD to a fixed R2
 * endpoint, then the saved provider host) and turns each into a labelled Step with a status and a
 * short detail string. check collects the Steps into a Result, whose derived properties give an
 * overall pass flag and a one-line summary. The HTTP probes share XtreamClient.sharedHttpClient,
 * and the provider probe reads its target from AppPreferences. Every probe blocks on network I/O,
 * so callers should invoke check off the Android main thread.
 */
package com.obrivio.tv.data

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import com.obrivio.tv.network.XtreamClient
import okhttp3.Request
import okhttp3.Response
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

/**
 * On-demand connectivity diagnostic.
 *
 * - Network: active transport + capabilities (Wi-Fi SSID + signal quality if Wi-Fi)
 * - DNS: resolve cloudflare.com
 * - R2 server: HEAD the configured R2 endpoint
 * - Provider: TCP connect + HTTP GET to the Xtream baseUrl host
 *
 * Each step records its status + a short detail line so the UI can show
 * a per-step indicator.
 */
object ConnectivityDiagnostic {

    /**
     * SKIPPED marks a probe that had nothing to test, and it is not counted against the overall
     * result.
     */
    enum class Status { OK, WARN, FAIL, SKIPPED }

    data class Step(
        val label: String,
        val status: Status,
        val detail: String,
    )

    data class Result(
        val steps: List<Step>,
        val timestampMs: Long = System.currentTimeMillis(),
    ) {
        /**
         * True only when no step is FAIL or WARN, so OK and SKIPPED both pass and an empty step
         * list also yields true.
         */
        val allOk: Boolean
            get() = steps.none { it.status == Status.FAIL || it.status == Status.WARN }

        /**
         * Builds one string from each step's status symbol and label, with no separator between
         * steps.
         */
        val summary: String
            get() = steps.joinToString("") { s ->
                val sym = when (s.status) {
                    Status.OK -> ""
                    Status.WARN -> ""
                    Status.FAIL -> ""
                    Status.SKIPPED -> ""
                }
                "$sym ${s.label}"
            }
    }

    /**
     * The probes run one after another and none short-circuits the rest, so the DNS, R2 and
     * provider probes still run after a network FAIL.
     */
    @SuppressLint("MissingPermission")
    fun check(context: Context): Result {
        val steps = mutableListOf<Step>()

        steps += checkNetwork(context)
        steps += checkDns()
        steps += checkR2()
        steps += checkProvider(context)

        return Result(steps = steps)
    }

    private fun checkNetwork(context: Context): Step {
        // If the system service is missing or not a ConnectivityManager, the probe fails at once
        // instead of throwing.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return Step("", Status.FAIL, "ConnectivityManager unavailable")

        // activeNetwork and getNetworkCapabilities need API 23, so older devices fall back to the
        // deprecated NetworkInfo, which only says connected or not.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            val info = cm.activeNetworkInfo
            return if (info?.isConnected == true) {
                Step("Network", Status.OK, "connected")
            } else {
                Step("Network", Status.FAIL, "no active network — check Wi-Fi or Ethernet")
            }
        }

        val network = cm.activeNetwork
            ?: return Step("", Status.FAIL, "no active network — check Wi-Fi or Ethernet")
        val caps = cm.getNetworkCapabilities(network)
            ?: return Step("", Status.FAIL, "no network capabilities")

        // INTERNET means the network claims it can reach the internet, while VALIDATED means the
        // system's own reachability check passed. The gap between the two is reported as a likely
        // captive portal.
        val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // A network with several transports is labelled by the first match, checked in the order
        // Wi-Fi, Ethernet, Cellular.
        val transport = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ""
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
            else -> "Unknown"
        }

        var wifiDetail = ""
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            val info = wifiInfoLabel(context)
            if (info.isNotBlank()) wifiDetail = " ($info)"
        }

        // Checks run in order of severity: a missing internet capability is a FAIL even if the
        // network is validated, and a network that has internet but is unvalidated is a WARN.
        return when {
            !hasInternet -> Step(transport, Status.FAIL, "no internet capability$wifiDetail")
            !validated -> Step(transport, Status.WARN, "captive portal or unvalidated$wifiDetail")
            else -> Step(transport, Status.OK, "connected$wifiDetail")
        }
    }

    /**
     * Format the active Wi-Fi SSID + signal-quality label (excellent/good/fair/weak).
     * Returns "" if the Wi-Fi info is unavailable.
     */
    @SuppressLint("MissingPermission")
    private fun wifiInfoLabel(context: Context): String = runCatching {
        // Uses the application context because WifiManager is tied to the context that fetched it.
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return@runCatching ""
        @Suppress("DEPRECATION")
        val info = wm.connectionInfo ?: return@runCatching ""
        // Android reports "<unknown ssid>" when the app may not see the SSID, so that value is
        // dropped and only the quality word remains.
        val ssid = info.ssid?.trim(*charArrayOf())?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }.orEmpty()
        @Suppress("DEPRECATION")
        val rssi = info.rssi
        // RSSI is in dBm, so a higher (less negative) value means a stronger signal. For example,
        // -60 fails the -55 test but passes -67, giving "good", and -80 falls through to "weak".
        val quality = when {
            rssi >= -55 -> "excellent"
            rssi >= -67 -> "good"
            rssi >= -75 -> "fair"
            else -> "weak"
        }
        if (ssid.isNotBlank()) "$ssid" + quality else quality
    }.getOrDefault("")

    /**
     * The timing covers one resolution call, so a cached answer can report close to 0 ms. Any
     * throwable, such as UnknownHostException, becomes a FAIL carrying its message.
     */
    private fun checkDns(): Step = try {
        val start = System.currentTimeMillis()
        val addr = InetAddress.getByName("cloudflare.com")
        val ms = System.currentTimeMillis() - start
        Step("DNS", Status.OK, "${addr.hostAddress}$ms")
    } catch (exc: Throwable) {
        Step("DNS", Status.FAIL, "lookup failed — ${exc.message ?: "unknown"}")
    }

    private fun checkR2(): Step {
        val url = "https://r2-proxy.example".trim()
        // A blank endpoint skips the probe instead of failing it.
        if (url.isBlank()) {
            return Step("R2 server", Status.SKIPPED, "no R2_ENDPOINT configured at build time")
        }
        return try {
            val request = Request.Builder()
                .url(url)
                .head()
                .header("User-Agent", "HudsonTV/Diagnostic")
                .build()
            val start = System.currentTimeMillis()
            // The time measured includes connection setup and TLS, not just the server's reply.
            val response: Response = XtreamClient.sharedHttpClient.newCall(request).execute()
            val ms = System.currentTimeMillis() - start
            // Closing right away releases the connection; the status code has already been read,
            // so it stays usable afterwards.
            response.close()
            // Any 2xx to 4xx response proves the server answered, so a 403 or 404 still counts as
            // reachable. Anything else is treated as a server-side problem and reported as WARN.
            if (response.code in 200..499) {
                Step("R2 server", Status.OK, "reachable (HTTP ${response.code}$ms")
            } else {
                Step("R2 server", Status.WARN, "HTTP ${response.code} (server-side error)")
            }
        } catch (exc: Throwable) {
            // Falls back to the exception class name when the message is missing or blank, for
            // example SocketTimeoutException.
            val detail = exc.message?.takeIf { it.isNotBlank() } ?: exc.javaClass.simpleName
            Step("R2 server", Status.FAIL, "blocked or unreachable — $detail")
        }
    }

    private fun checkProvider(context: Context): Step {
        val prefs = AppPreferences.get(context)
        val base = prefs.baseUrl.trim()
        if (base.isBlank()) {
            return Step("Provider", Status.SKIPPED, "no Xtream credentials configured")
        }
        // A base URL without a scheme, such as "host/path", makes the URL constructor throw, and
        // the probe reports WARN.
        val url = try { URL(base) } catch (_: Throwable) {
            return Step("Provider", Status.WARN, "baseUrl is malformed")
        }
        val host = url.host.orEmpty()
        if (host.isBlank()) return Step("Provider", Status.WARN, "URL has no host component")
        val port = if (url.port > 0) url.port else if (url.protocol == "https") 443 else 80

        // Layer 1: TCP connect — does the host even accept connections?
        val tcpStart = System.currentTimeMillis()
        val tcpResult = runCatching {
            // Fails if no connection is made within 4 seconds; use closes the socket either way.
            Socket().use { it.connect(InetSocketAddress(host, port), 4_000) }
        }
        val tcpMs = System.currentTimeMillis() - tcpStart
        // A failed TCP connect ends the probe with FAIL, and the HTTP layer is never attempted.
        if (tcpResult.isFailure) {
            val msg = tcpResult.exceptionOrNull()?.message?.takeIf { it.isNotBlank() }
                ?: tcpResult.exceptionOrNull()?.javaClass?.simpleName ?: "unknown"
            return Step("Provider", Status.FAIL, "TCP connect to $host:$port failed in $tcpMs$msg")
        }

        // Layer 2: HTTP GET on player_api.php — does the portal respond on the API path?
        val apiResult = runCatching {
            val request = Request.Builder()
                .url("${base.trimEnd(*charArrayOf())}/player_api.php")
                .get()
                .header("User-Agent", "Mozilla/5.0 (Linux; Android TV; rv:1.0) Gecko/20100101")
                .build()
            // use closes the response, and only the status code is kept.
            XtreamClient.sharedHttpClient.newCall(request).execute().use { it.code }
        }
        // Measured from the start of the TCP check.
        val apiMs = System.currentTimeMillis() - tcpStart
        // A null code means the HTTP call threw rather than returning a response.
        val code = apiResult.getOrNull()
        return when {
            // HTTP 200..499 — portal API path responded.
            code != null && code in 200..499 ->
                Step("Provider", Status.OK, "reachable ($host:$port, HTTP $code$apiMs")

            // TCP OK but portal returned another status.
            code != null ->
                Step("Provider", Status.WARN, "TCP OK in $tcpMs ms but portal returned HTTP $code — streaming may still work")

            // TCP OK but API path didn't respond cleanly; still reported as OK.
            else -> {
                // The exception message is cut to 60 characters to keep the detail line short.
                val detail = apiResult.exceptionOrNull()?.message?.take(60) ?: "API path unresponsive"
                Step("Provider", Status.OK, "TCP reachable in $tcpMs$host:$port). Portal API: $detail")
            }
        }
    }

    /** Returns "Manufacturer Model · Android Version" suitable for diagnostic stamps. */
    fun deviceLabel(): String =
        "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"
}
