/*
 * Discovers profiles on the local network through two DNS-SD browses and merges them into one list
 * that is handed to the callback. Desktop peers advertise their profiles in a TXT attribute.
 * Authority peers are first paired over HTTP and then asked for a status document, and the
 * profiles built from it carry the bearer token. Results live in concurrent maps keyed by host,
 * port and service name, and every change rebuilds the merged list through publish. start resets
 * through stop, and a generation counter lets resolutions from an earlier session be dropped.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * onProfilesChanged is called from start and stop, from NSD resolve callbacks and from coroutines
 * on Dispatchers.IO, so it is not tied to one thread.
 */
class DiscoverableProfilesDirectory(
    private val context: Context,
    private val onProfilesChanged: (List<DiscoverableProfile>) -> Unit
) {
    /**
     * Desktop-advertised profiles keep the defaults for avatarRes, updatedAtMs and authToken, so
     * their empty token makes activateProfile ignore them.
     */
    data class DiscoverableProfile(
        val name: String,
        val deviceId: String,
        val deviceName: String,
        val sourceHost: String = "",
        val sourcePort: Int = 0,
        val sourceKind: String = "peer",
        val avatarRes: Int = 0,
        val updatedAtMs: Long = 0L,
        val authToken: String = ""
    )

    private val appContext = context.applicationContext
    /**
     * When the service is unavailable this is null, both discovery starters return at once, and
     * only empty lists are ever published.
     */
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
    private var desktopListener: NsdManager.DiscoveryListener? = null
    private var tvListener: NsdManager.DiscoveryListener? = null
    /**
     * SupervisorJob keeps one failed request from cancelling the other peers' coroutines, and IO
     * suits the blocking OkHttp execute calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A single request to an unreachable peer can take up to roughly 4 s to connect plus 6 s to
     * read before it fails.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    /**
     * All three maps are keyed by peerKey and are written from NSD callbacks and IO coroutines
     * while publish reads them, hence ConcurrentHashMap.
     */
    private val desktopProfilesByPeer = ConcurrentHashMap<String, List<DiscoverableProfile>>()
    private val authorityProfilesByPeer = ConcurrentHashMap<String, List<DiscoverableProfile>>()
    /**
     * A cached token lets later resolutions of the same peer skip autoPair.
     */
    private val authorityTokenByPeer = ConcurrentHashMap<String, String>()
    /**
     * Each listener captures this value when it is created and discards any result that arrives
     * after stop has advanced it.
     */
    @Volatile private var generation = 0

    fun start() {
        // Calling stop first unregisters any earlier listeners, advances the generation and clears
        // the old results before new browses begin.
        stop()
        startDesktopDiscovery()
        startTvDiscovery()
        publish()
    }

    fun stop() {
        // stopServiceDiscovery throws when the listener is not registered, for example after
        // discoverServices failed, so each call is wrapped.
        runCatching { desktopListener?.let { nsdManager?.stopServiceDiscovery(it) } }
        runCatching { tvListener?.let { nsdManager?.stopServiceDiscovery(it) } }
        desktopListener = null
        tvListener = null
        // The generation is advanced before the maps are cleared, so callbacks that check it
        // afterwards do not write into the new session.
        generation++
        desktopProfilesByPeer.clear()
        authorityProfilesByPeer.clear()
        authorityTokenByPeer.clear()
        // This publishes an empty list, so the callback sees the profiles disappear.
        publish()
    }

    fun activateProfile(profile: DiscoverableProfile) {
        // Only authority profiles carry a token, so desktop profiles and profiles without a usable
        // address stop here.
        if (profile.sourceHost.isBlank() || profile.sourcePort <= 0 || profile.authToken.isBlank()) return
        scope.launch {
            // The response is not used, and a failed request is silent because postJson yields
            // null.
            postJson(
                host = profile.sourceHost,
                port = profile.sourcePort,
                path = "/profiles/active",
                token = profile.authToken,
                body = JSONObject().put("name", profile.name)
            )
        }
    }

    fun close() {
        stop()
        // Cancelling the scope means coroutines launched after this, such as those from
        // activateProfile, do nothing.
        scope.cancel()
    }

    private fun startDesktopDiscovery() {
        val manager = nsdManager ?: return
        val gen = generation
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                manager.resolveService(
                    serviceInfo,
                    object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
                        override fun onServiceResolved(info: NsdServiceInfo) {
                            // This drops a resolution that belongs to a session which stop has
                            // already ended.
                            if (gen != generation) return
                            val host = resolvedHost(info)
                            val port = info.port
                            val origin = info.serviceName
                            val key = peerKey(host, port, origin)
                            // Advertised profiles arrive as a JSON array in the "p" TXT attribute.
                            val payload = info.attributes["p"]?.let { String(it) }.orEmpty().trim()
                            // A blank or missing attribute removes this peer's earlier profiles
                            // instead of keeping stale ones.
                            if (payload.isBlank()) {
                                desktopProfilesByPeer.remove(key)
                                publish()
                                return
                            }
                            desktopProfilesByPeer[key] = parseAdvertisedProfiles(
                                payload = payload,
                                fallbackDeviceName = origin,
                                host = host,
                                port = port
                            )
                            publish()
                        }
                    }
                )
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                // A lost event carries only the service name, so every key ending in ":Den" is
                // removed, whatever its host and port.
                desktopProfilesByPeer.keys.removeAll { it.endsWith(":${serviceInfo.serviceName.trim()}") }
                publish()
            }
        }
        desktopListener = listener
        // If this throws, desktopListener stays set, and stop later tries to unregister it inside
        // runCatching.
        runCatching { manager.discoverServices("_hudsontv._tcp.", NsdManager.PROTOCOL_DNS_SD, listener) }
    }

    private fun startTvDiscovery() {
        val manager = nsdManager ?: return
        val gen = generation
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                manager.resolveService(
                    serviceInfo,
                    object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
                        override fun onServiceResolved(info: NsdServiceInfo) {
                            val host = resolvedHost(info)
                            val port = info.port
                            val key = peerKey(host, port, info.serviceName)
                            // Without an address or port nothing can be fetched, so the peer is
                            // ignored.
                            if (host.isBlank() || port <= 0) return
                            scope.launch {
                                // Reuse a cached token for this peer, otherwise pair automatically.
                                val token = authorityTokenByPeer[key] ?: autoPair(host, port).orEmpty()
                                // autoPair may block for seconds, and the session may have been
                                // stopped in the meantime.
                                if (gen != generation) return@launch
                                // If pairing failed, any profiles previously shown for this peer
                                // are removed.
                                if (token.isBlank()) {
                                    authorityProfilesByPeer.remove(key)
                                    publish()
                                    return@launch
                                }
                                authorityTokenByPeer[key] = token
                                val status = getJson(host, port, "/authority/status", token)
                                if (gen != generation) return@launch
                                // A null status (I/O error, non-2xx or unparseable body) also
                                // discards the token, so the next resolution pairs again. A status
                                // with hasAuthority false keeps the token but hides the profiles.
                                if (status == null || !status.optBoolean("hasAuthority", false)) {
                                    if (status == null) authorityTokenByPeer.remove(key)
                                    authorityProfilesByPeer.remove(key)
                                    publish()
                                    return@launch
                                }
                                authorityProfilesByPeer[key] = parseAuthorityProfiles(
                                    status = status,
                                    host = host,
                                    port = port,
                                    token = token
                                )
                                publish()
                            }
                        }
                    }
                )
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                val suffix = ":${serviceInfo.serviceName.trim()}"
                authorityProfilesByPeer.keys.removeAll { it.endsWith(suffix) }
                // The token is forgotten too, so a peer that comes back is paired afresh.
                authorityTokenByPeer.keys.removeAll { it.endsWith(suffix) }
                publish()
            }
        }
        tvListener = listener
        runCatching { manager.discoverServices("_hudsonremote._tcp.", NsdManager.PROTOCOL_DNS_SD, listener) }
    }

    /**
     * The expected payload looks like [{"name":"Kids","deviceId":"d1","deviceName":"Den TV"}].
     * Malformed JSON becomes an empty array, and entries that are not objects or have blank names
     * are skipped. The device name falls back to the service name and then to "Home Network".
     */
    private fun parseAdvertisedProfiles(
        payload: String,
        fallbackDeviceName: String,
        host: String,
        port: Int
    ): List<DiscoverableProfile> {
        val array = runCatching { JSONArray(payload) }.getOrElse { JSONArray() }
        val out = mutableListOf<DiscoverableProfile>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val name = item.optString("name").trim()
            if (name.isBlank()) continue
            val deviceId = item.optString("deviceId").trim()
            val deviceName = item.optString("deviceName").trim().ifBlank { fallbackDeviceName.ifBlank { "Home Network" } }
            out += DiscoverableProfile(
                name = name,
                deviceId = deviceId,
                deviceName = deviceName,
                sourceHost = host,
                sourcePort = port,
                sourceKind = "peer"
            )
        }
        return dedupe(out)
    }

    /**
     * The status is read as
     * {"profiles":{"items":[...]},"authority":{"deviceName":...,"deviceId":...}}. The device name
     * falls back to a top-level deviceName and then to "Home Authority". Every profile shares that
     * device identity and the peer's token.
     */
    private fun parseAuthorityProfiles(
        status: JSONObject,
        host: String,
        port: Int,
        token: String
    ): List<DiscoverableProfile> {
        val profiles = status.optJSONObject("profiles") ?: JSONObject()
        val items = profiles.optJSONArray("items") ?: JSONArray()
        val authority = status.optJSONObject("authority")
        val deviceName = authority?.optString("deviceName").orEmpty().ifBlank {
            status.optString("deviceName").trim().ifBlank { "Home Authority" }
        }
        val deviceId = authority?.optString("deviceId").orEmpty()
        val out = mutableListOf<DiscoverableProfile>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val name = item.optString("name").trim()
            if (name.isBlank()) continue
            out += DiscoverableProfile(
                name = name,
                deviceId = deviceId,
                deviceName = deviceName,
                sourceHost = host,
                sourcePort = port,
                sourceKind = "authority",
                avatarRes = item.optInt("avatarRes", 0),
                updatedAtMs = item.optLong("updatedAtMs", 0L),
                authToken = token
            )
        }
        return dedupe(out)
    }

    private fun publish() {
        // Authority profiles win over desktop-advertised ones with the same name.
        val merged = LinkedHashMap<String, DiscoverableProfile>()
        // Within each map the first profile seen wins, but ConcurrentHashMap iteration order is
        // unspecified, so when two peers offer the same name it is not defined which one is kept.
        authorityProfilesByPeer.values.flatten().forEach { profile ->
            val key = profile.name.trim().lowercase(Locale.US)
            if (key.isBlank() || merged.containsKey(key)) return@forEach
            merged[key] = profile
        }
        desktopProfilesByPeer.values.flatten().forEach { profile ->
            val key = profile.name.trim().lowercase(Locale.US)
            if (key.isBlank() || merged.containsKey(key)) return@forEach
            merged[key] = profile
        }
        onProfilesChanged(merged.values.toList())
    }

    /**
     * Keeps the first profile for each trimmed, lowercased name in input order. For example,
     * "Kids", " KIDS" and "Mom" become "Kids" and "Mom"; blank names are dropped.
     */
    private fun dedupe(source: List<DiscoverableProfile>): List<DiscoverableProfile> {
        val out = LinkedHashMap<String, DiscoverableProfile>()
        source.forEach { profile ->
            val key = profile.name.trim().lowercase(Locale.US)
            if (key.isBlank() || out.containsKey(key)) return@forEach
            out[key] = profile
        }
        return out.values.toList()
    }

    private fun peerKey(host: String, port: Int, origin: String): String {
        return "${host.trim()}:$port:${origin.trim()}"
    }

    /**
     * On API 34 and later the deprecated host field is replaced by hostAddresses, and only the
     * first address is used. The result is an empty string when no address was resolved.
     */
    @Suppress("DEPRECATION")
    private fun resolvedHost(info: NsdServiceInfo): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            info.hostAddresses.firstOrNull()?.hostAddress?.trim().orEmpty()
        } else {
            info.host?.hostAddress?.trim().orEmpty()
        }
    }

    /**
     * Posts an empty JSON object and reads "token" from the reply. The result is null for a
     * non-2xx response, a blank token, an unparseable body or any I/O error. The return inside use
     * leaves autoPair directly, and use still closes the response.
     */
    private fun autoPair(host: String, port: Int): String? {
        val request = Request.Builder()
            .url("http://$host:$port/pair/auto")
            .post(JSONObject().toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return runCatching {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val token = JSONObject(response.body?.string().orEmpty()).optString("token").trim()
                token.ifBlank { null }
            }
        }.getOrNull()
    }

    /**
     * Sends the token as a bearer header. An empty or non-object body makes the JSONObject
     * constructor throw, and runCatching turns that into null, just like a non-2xx status.
     */
    private fun getJson(host: String, port: Int, path: String, token: String): JSONObject? {
        val request = Request.Builder()
            .url("http://$host:$port$path")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        return runCatching {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                JSONObject(response.body?.string().orEmpty())
            }
        }.getOrNull()
    }

    /**
     * This works like getJson but sends the body as UTF-8 JSON in a POST.
     */
    private fun postJson(host: String, port: Int, path: String, token: String, body: JSONObject): JSONObject? {
        val request = Request.Builder()
            .url("http://$host:$port$path")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return runCatching {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                JSONObject(response.body?.string().orEmpty())
            }
        }.getOrNull()
    }
}
