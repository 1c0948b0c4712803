/*
 * Turns network service discovery events for one service type into entries of
 * PlaybackLanSyncManager.desktopPeers, a map keyed by "host:port". When a matching service is
 * found, it is resolved with a new ResolveListener, and the resolved address, port, name and a
 * timestamp become a DesktopPeer. When a service is lost, its entry is removed. The listener keeps
 * no state of its own and uses the manager passed in only to start resolves.
 */
package com.obrivio.tv.ui.remote

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log

private const val TAG = "PlaybackLanSync"
private const val DESKTOP_SERVICE_TYPE = "_hudsontv._tcp."

class DesktopDiscoveryListener internal constructor(
    private val manager: NsdManager
) : NsdManager.DiscoveryListener {
    override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
        Log.w(TAG, "Desktop peer discovery start failed code=$errorCode")
    }

    override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
        Log.w(TAG, "Desktop peer discovery stop failed code=$errorCode")
    }

    override fun onDiscoveryStarted(serviceType: String?) {
        Log.d(TAG, "Desktop peer discovery started type=$serviceType")
    }

    override fun onDiscoveryStopped(serviceType: String?) {
        Log.d(TAG, "Desktop peer discovery stopped")
    }

    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        // The type comparison ignores case, and services of any other type are dropped before a
        // resolve starts.
        if (!serviceInfo.serviceType.equals(DESKTOP_SERVICE_TYPE, ignoreCase = true)) return
        // Any exception thrown by resolveService is caught and discarded, so a rejected resolve
        // leaves the peer map unchanged.
        runCatching {
            manager.resolveService(
                serviceInfo,
                object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                        Log.d(TAG, "Desktop peer resolve failed code=$errorCode")
                    }

                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        val host = resolved.host?.hostAddress?.trim().orEmpty()
                        val port = resolved.port
                        // A missing address or a non-positive port gives no usable key, so the
                        // result is dropped. A resolve of host h on port 8080 is stored under
                        // "h:8080", which replaces any earlier entry with that key and refreshes
                        // its timestamp.
                        if (host.isBlank() || port <= 0) return
                        val key = "$host:$port"
                        PlaybackLanSyncManager.desktopPeers[key] = PlaybackLanSyncManager.DesktopPeer(
                            resolved.serviceName.ifBlank { "HudsonTV Desktop" },
                            host,
                            port,
                            System.currentTimeMillis()
                        )
                    }
                }
            )
        }
    }

    override fun onServiceLost(serviceInfo: NsdServiceInfo) {
        // From UPSIDE_DOWN_CAKE the single host field is deprecated, so the first of hostAddresses
        // is used. A lost event without address or port removes the peers of that service name.
        val ip = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            serviceInfo.hostAddresses.firstOrNull()?.hostAddress?.trim().orEmpty()
        } else {
            @Suppress("DEPRECATION")
            serviceInfo.host?.hostAddress?.trim().orEmpty()
        }
        val port = serviceInfo.port
        if (ip.isBlank() || port <= 0) {
            // Removing through the values view deletes the map entries themselves, so every peer
            // stored under this service name goes, whatever its address.
            PlaybackLanSyncManager.desktopPeers.values.removeAll { it.name == serviceInfo.serviceName }
            return
        }
        PlaybackLanSyncManager.desktopPeers.remove("$ip:$port")
    }
}
