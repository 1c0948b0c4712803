/*
 * Tracks sync peers of one service type found through network service discovery and starts a
 * catch-up pull whenever one resolves. A matching service is resolved, and its "host:port" key
 * goes into PlaybackLanSyncManager.peers and into resolvedKeys under its service name. A coroutine
 * on the manager's scope then calls pullFromPeersIfBehind with the local digest. A lost service
 * removes that key from both peers and peerDigests.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.launch

private const val TAG = "PlaybackLanSync"
private const val P2P_SERVICE_TYPE = "_hudsontvsync._tcp."

class LanDiscoveryListener internal constructor(
    private val manager: NsdManager,
    private val context: Context
) : NsdManager.DiscoveryListener {
    // Service name to the "host:port" key it last resolved to, for lost services without an address.
    private val resolvedKeys = ConcurrentHashMap<String, String>()

    override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
        Log.w(TAG, "NSD discovery start failed code=$errorCode")
    }

    override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
        Log.w(TAG, "NSD discovery stop failed code=$errorCode")
    }

    override fun onDiscoveryStarted(serviceType: String?) {
        Log.d(TAG, "NSD discovery started type=$serviceType")
    }

    override fun onDiscoveryStopped(serviceType: String?) {
        Log.d(TAG, "NSD discovery stopped")
    }

    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        if (!serviceInfo.serviceType.equals(P2P_SERVICE_TYPE, ignoreCase = true)) return
        // Exceptions from resolveService are caught and dropped, so a failed resolve only means
        // the peer is not added.
        runCatching {
            manager.resolveService(
                serviceInfo,
                object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                        Log.d(TAG, "NSD resolve failed code=$errorCode")
                    }

                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        val host = resolved.host?.hostAddress?.trim().orEmpty()
                        val port = resolved.port
                        if (host.isBlank() || port <= 0) return
                        val key = "$host:$port"
                        // Recording the key by name lets a later lost event that has no address
                        // still find the entry to remove.
                        resolved.serviceName?.let { resolvedKeys[it] = key }
                        PlaybackLanSyncManager.peers[key] = PlaybackLanSyncManager.Peer(
                            host,
                            port,
                            System.currentTimeMillis()
                        )
                        // Each successful resolve launches its own pull, so repeated resolves of
                        // the same peer each trigger one. localDigest is evaluated inside the
                        // coroutine rather than on the callback thread, and both calls get the
                        // application context instead of the stored context.
                        PlaybackLanSyncManager.scope.launch {
                            PlaybackLanSyncManager.pullFromPeersIfBehind(
                                context.applicationContext,
                                PlaybackLanSyncManager.localDigest(context.applicationContext)
                            )
                        }
                    }
                }
            )
        }
    }

    override fun onServiceLost(serviceInfo: NsdServiceInfo) {
        val ip = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            serviceInfo.hostAddresses.firstOrNull()?.hostAddress?.trim().orEmpty()
        } else {
            @Suppress("DEPRECATION")
            serviceInfo.host?.hostAddress?.trim().orEmpty()
        }
        val port = serviceInfo.port
        // The name mapping is removed even when the event carries an address, so a stale key does
        // not outlive the service.
        val named = serviceInfo.serviceName?.let { resolvedKeys.remove(it) }
        // An address with a positive port gives the key directly. Otherwise the key recorded at
        // resolve time is used, and with neither the event is ignored.
        val key = if (ip.isBlank() || port <= 0) named ?: return else "$ip:$port"
        PlaybackLanSyncManager.peers.remove(key)
        PlaybackLanSyncManager.peerDigests.remove(key)
    }
}
