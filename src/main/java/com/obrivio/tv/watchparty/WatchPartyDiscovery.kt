/*
 * Runs one LAN scan at a time: startScan stops any earlier scan, then launches an IO coroutine. It
 * takes a multicast lock, starts JmDNS on the device's local IP, attaches a listener and then asks
 * for a first full listing. Listener events and that listing both write into `hosts`, keyed by
 * service name, and pass a snapshot to onHosts. onHosts is therefore called on IO or JmDNS
 * threads, not on a chosen thread. scanJob, jmDns, listener and multicastLock are guarded by the
 * object's monitor, which stopScan and the coroutine share; `hosts` has its own lock.
 */
package com.obrivio.tv.watchparty

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.InetAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Finds watch parties hosted on the local network: browses the mDNS service that
 * [WatchPartyHost] registers and reports every resolved host, the whole list each time it
 * changes.
 */
object WatchPartyDiscovery {
    private const val TAG = "WatchPartyDiscovery"
    /**
     * The mDNS service type JmDNS expects, fully qualified with the trailing dot.
     */
    private const val MDNS_TYPE = "_hudsonwatchparty._tcp.local."

    /**
     * SupervisorJob keeps one failed scan from cancelling the scope that later scans launch on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var scanJob: Job? = null
    private var jmDns: JmDNS? = null
    private var listener: ServiceListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Insertion order makes list order follow discovery order; re-resolving an existing name keeps
     * its place.
     */
    private val hosts = LinkedHashMap<String, WpHostInfo>()

    @Synchronized
    fun startScan(context: Context, onHosts: (List<WpHostInfo>) -> Unit) {
        stopScan()
        // Only the application context is kept by the long-running coroutine.
        val app = context.applicationContext
        scanJob = scope.launch {
            try {
                val wm = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                val lock = runCatching {
                    // Without reference counting, one release undoes the acquire; if the lock
                    // can't be created or acquired, the scan goes on with a null lock.
                    wm?.createMulticastLock("HudsonWatchPartyScan")?.apply { setReferenceCounted(false); acquire() }
                }.getOrNull()
                // The lock is kept only while the scan is still live; a cancelled scan releases
                // its local lock at the stop check below.
                synchronized(this@WatchPartyDiscovery) { if (isActive) multicastLock = lock }
                val ip = WatchPartyHost.getLocalIp(app)
                @Suppress("DEPRECATION")
                val dns = if (ip.isNullOrBlank()) JmDNS.create() else JmDNS.create(InetAddress.getByName(ip))
                val l = object : ServiceListener {
                    override fun serviceAdded(event: ServiceEvent) {
                        // An added event carries only the name; the resolve request, with a 1000
                        // ms timeout, delivers the address later through serviceResolved.
                        dns.requestServiceInfo(event.type, event.name, 1000)
                    }

                    override fun serviceRemoved(event: ServiceEvent) {
                        // The snapshot is taken under the lock, and onHosts runs outside it.
                        val list = synchronized(hosts) { hosts.remove(event.name); hosts.values.toList() }
                        onHosts(list)
                    }

                    override fun serviceResolved(event: ServiceEvent) {
                        // A service that resolves without an IPv4 address is ignored.
                        val host = event.info?.let { toHost(it) } ?: return
                        val list = synchronized(hosts) { hosts[event.name] = host; hosts.values.toList() }
                        onHosts(list)
                    }
                }
                // A scan stopped while JmDNS was starting closes it again.
                val stopped = synchronized(this@WatchPartyDiscovery) {
                    // Holding the same monitor as the synchronized stopScan means either stopScan
                    // finds jmDns to close or this code sees the cancellation and closes it
                    // itself.
                    if (isActive) { jmDns = dns; listener = l }
                    !isActive
                }
                if (stopped) { runCatching { lock?.release() }; runCatching { dns.close() }; return@launch }
                dns.addServiceListener(MDNS_TYPE, l)
                // An empty first answer lets the sheet say that nobody hosts on this network.
                val found = dns.list(MDNS_TYPE, 3000)
                val list = synchronized(this@WatchPartyDiscovery) {
                    // A stop during the blocking listing skips the merge and the callback.
                    if (!isActive) return@launch
                    synchronized(hosts) {
                        // Entries from the listing overwrite any listener entries with the same
                        // name.
                        for (si in found) toHost(si)?.let { hosts[si.name] = it }
                        hosts.values.toList()
                    }
                }
                onHosts(list)
            } catch (e: Exception) {
                // Any failure still reports an empty list, so the caller is not left waiting.
                Log.w(TAG, "LAN scan failed: ${e.message}")
                onHosts(emptyList())
            }
        }
    }

    private fun toHost(info: ServiceInfo): WpHostInfo? {
        // Takes only the first IPv4 address; a host that advertises only IPv6 yields null.
        val address = info.inet4Addresses.firstOrNull()?.hostAddress ?: return null
        return WpHostInfo(
            name = info.getPropertyString("name")?.takeIf { it.isNotBlank() } ?: info.name,
            ip = address,
            proxyPort = info.port,
            chatPort = info.getPropertyString("chatPort")?.toIntOrNull() ?: WatchPartyHost.CHAT_PORT,
            contentTitle = info.getPropertyString("title").orEmpty(),
            viewerCount = info.getPropertyString("viewers")?.toIntOrNull() ?: 0,
        )
    }

    @Synchronized
    fun stopScan() {
        // Cancelling only marks the job; a coroutine still starting JmDNS sees it at its isActive
        // checks.
        scanJob?.cancel()
        scanJob = null
        val dns = jmDns
        val l = listener
        jmDns = null
        listener = null
        // Cleared so the next scan's first report holds only hosts found by that scan.
        synchronized(hosts) { hosts.clear() }
        runCatching { multicastLock?.release() }
        multicastLock = null
        // Listener removal and close run on the scope, so stopScan returns without waiting for
        // JmDNS to shut down.
        if (dns != null) scope.launch {
            runCatching { if (l != null) dns.removeServiceListener(MDNS_TYPE, l) }
            runCatching { dns.close() }
        }
    }
}
