/*
 * Gathers the device's network state into volatile fields that other code reads after calling
 * refresh. refresh reads connectivity, the Wi-Fi SSID and DHCP addresses on the calling thread,
 * then refreshExternal makes blocking HTTPS requests for the public IP and ISP, at most once per
 * hour. Each stage catches its own errors, so a failed stage leaves the earlier values in place.
 */
package com.obrivio.tv.admin

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** 网络信息聚合器：进程内单例，缓存最近一次 refresh 的结果。 */
object NetworkInfoCache {

    @Volatile var wifiStatus: String = "disconnected"   // connected / disconnected
    @Volatile var wifiSsid: String? = null
    @Volatile var ipAddress: String? = null
    @Volatile var gatewayIp: String? = null
    @Volatile var dnsServer: String? = null
    @Volatile var externalIp: String? = null
    @Volatile var ispName: String? = null

    /**
     * Time of the last external attempt, set even when both requests fail; 0 means it has never
     * run.
     */
    private var externalLastFetchMs: Long = 0

    /** 每次 refresh 同步读本地信息；外部 IP / ISP 1h 缓存，超 TTL 才重拉。 */
    @SuppressLint("MissingPermission")
    fun refresh(context: Context) {
        try {
            // connectivity status
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val net = cm.activeNetwork
                val caps = net?.let { cm.getNetworkCapabilities(it) }
                // Ethernet also counts, so wifiStatus reads "connected" on a wired link.
                caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            } else {
                @Suppress("DEPRECATION")
                cm.activeNetworkInfo?.isConnected == true
            }
            wifiStatus = if (active) "connected" else "disconnected"

            // Wi-Fi SSID + DHCP info
            val wifiMgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = wifiMgr.connectionInfo
            val ssid = info?.ssid?.removeSurrounding("\"")
            // An SSID such as "Home" arrives quoted and becomes Home; the placeholder value and
            // blank names are stored as null.
            wifiSsid = if (!ssid.isNullOrBlank() && ssid != "<unknown ssid>") ssid else null
            val dhcp = wifiMgr.dhcpInfo
            // These addresses are overwritten on every refresh, and a zero field clears to null.
            ipAddress = intToIp(dhcp.ipAddress)
            gatewayIp = intToIp(dhcp.gateway)
            dnsServer = intToIp(dhcp.dns1)
        } catch (_: Throwable) {}

        refreshExternal()
    }

    /** 外部 IP(api.ipify.org)与 ISP(ipinfo.io)各走一次,任一失败不互相阻断,成功才更新对应字段。 */
    private fun refreshExternal() {
        // The TTL skip applies only once an IP is known, so after a failed IP fetch every refresh
        // tries again.
        if (System.currentTimeMillis() - externalLastFetchMs < EXTERNAL_TTL_MS && externalIp != null) return
        // 分别尝试：任一失败不互相阻断
        try {
            val conn = URL("https://api.ipify.org").openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                externalIp = conn.inputStream.bufferedReader().use { it.readText() }.trim()
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {}
        try {
            val conn = URL("https://ipinfo.io/json").openConnection() as HttpURLConnection
            val json = try {
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                JSONObject(body)
            } finally {
                conn.disconnect()
            }
            // optString gives an empty string when org is missing, which takeIf turns into null,
            // replacing any older name.
            ispName = json.optString("org").takeIf { !it.isNullOrBlank() }
        } catch (_: Throwable) {}
        externalLastFetchMs = System.currentTimeMillis()
    }

    // 小端 Int IP -> 点分字符串；0 视为无值
    private fun intToIp(i: Int): String? {
        if (i == 0) return null
        return ((i and 0xff).toString() + "." + (i shr 8 and 0xff) + "." +
            (i shr 16 and 0xff) + "." + (i shr 24 and 0xff))
    }

    private const val EXTERNAL_TTL_MS = 60 * 60 * 1000L
}
