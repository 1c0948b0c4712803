package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import com.obrivio.tv.watchparty.WatchPartyHost
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener

/**
 * Household LAN presence over mDNS. Every HudsonTV box under the same home router
 * advertises `_hudsontvhh._tcp.local.` and scans for the rest, so two TVs in the same
 * house can SEE each other without anyone typing an IP or a PIN.
 *
 * This class does not move media, sync the library, or restream. It only answers
 * "which of my boxes am I sharing the couch with right now"; nothing in this file
 * ships a byte of media.
 *
 * jmDNS multicast is bound to the LAN IPv4 from [WatchPartyHost.getLocalIp], and
 * the whole setup runs on a daemon thread.
 */
object HouseholdLanService {

    private const val TAG = "HouseholdLan"

    /** mDNS service type. `_hudsontv` namespaces it; `hh` = household. */
    private const val MDNS_TYPE = "_hudsontvhh._tcp.local."

    /** Port carried in the SRV record. Presence is what matters here; nothing in
     *  this class listens on it. */
    const val PAIR_PORT = 8767

    /**
     * One HudsonTV box found on the LAN.
     * @param deviceId stable per-install id from the `did` mDNS TXT prop; peers without it are ignored.
     * @param label device label from `name`, or the mDNS service-instance name when blank.
     * @param accountUser account username from `user`, empty when not published.
     * @param householdId the publisher's current household id from `hid`.
     */
    data class Peer(
        val deviceId: String,
        val label: String,
        val accountUser: String,
        val householdId: String,
        val ip: String,
        val port: Int,
    ) {
        /**
         * A blank accountUser never matches, even when the given user is blank too.
         */
        fun sameAccountAs(user: String): Boolean =
            accountUser.isNotBlank() && accountUser.equals(user, ignoreCase = true)
    }

    @Volatile private var jmDns: JmDNS? = null
    @Volatile private var listener: ServiceListener? = null
    @Volatile private var advertised: ServiceInfo? = null
    /** Bumped by each [stop], so a setup thread of an earlier start knows its instance is stale. */
    @Volatile private var generation = 0

    /** Live peer map, keyed by the peer's mDNS service-instance name. */
    private val peers = ConcurrentHashMap<String, Peer>()
    /** This install's stable id, stamped into our own TXT so we can drop ourselves. */
    @Volatile private var selfDeviceId: String = ""
    /** App context retained so foreground resume can re-derive the advert without a caller. */
    @Volatile private var appCtx: Context? = null
    /** Optional callback fired whenever the roster changes, so the UI can recompose. */
    @Volatile private var onChange: ((List<Peer>) -> Unit)? = null

    /** Advertise ourselves and start scanning. Idempotent — a second call tears the
     *  first registration down before re-registering under the fresh bind IP. */
    fun start(context: Context, onPeers: ((List<Peer>) -> Unit)? = null) {
        // Tears down any earlier instance first; stop also clears onChange and appCtx, so both
        // must be assigned after this call.
        stop()
        val gen = generation
        val ctx = context.applicationContext
        appCtx = ctx
        onChange = onPeers
        selfDeviceId = HouseholdIdentity.deviceId(ctx)
        val bindIp = WatchPartyHost.getLocalIp(ctx)
        // A bad or missing bind IP becomes null here, and JmDNS then picks its own interface.
        val bindAddr = runCatching { if (bindIp != null) InetAddress.getByName(bindIp) else null }.getOrNull()
        // JmDNS setup can block on the network, so it runs off the caller's thread; start returns
        // before the advert and listener exist, and pause or resume called in that gap finds
        // nothing to act on.
        Thread({
            try {
                val dns = if (bindAddr != null) JmDNS.create(bindAddr) else JmDNS.create()
                // A stop (or a second start) that ran while JmDNS was being created gets this
                // instance closed instead of adopted.
                synchronized(this) {
                    if (gen != generation) { dns.close(); return@Thread }
                    jmDns = dns
                }

                val info = buildSelfInfo(ctx)
                runCatching {
                    dns.registerService(info)
                }.onSuccess {
                    advertised = info
                    Log.i(TAG, "advertised ${info.name}")
                }.onFailure { Log.w(TAG, "advertise failed: ${it.message}") }

                val l = object : ServiceListener {
                    override fun serviceAdded(event: ServiceEvent) {
                        // A bare `serviceAdded` has no resolved address — pull it.
                        dns.requestServiceInfo(event.type, event.name, true)
                    }
                    override fun serviceRemoved(event: ServiceEvent) {
                        if (peers.remove(event.name) != null) notifyChange()
                    }
                    override fun serviceResolved(event: ServiceEvent) {
                        val si = event.info ?: return
                        // Only IPv4 peers are kept; a resolve carrying no IPv4 address adds
                        // nothing.
                        val ip = si.inet4Addresses.firstOrNull()?.hostAddress ?: return
                        // Peers without a `did`, or whose props cannot be read, are never added.
                        val did = si.prop("did").ifBlank { return }
                        // Our own advert is delivered back through this listener, so it is dropped
                        // by device id.
                        if (did == selfDeviceId) return // that's us — every box sees itself
                        // Keyed by instance name, so a repeated resolve replaces the entry and
                        // serviceRemoved can find it.
                        peers[event.name] = Peer(
                            deviceId = did,
                            label = si.prop("name").ifBlank { event.name },
                            accountUser = si.prop("user"),
                            householdId = si.prop("hid"),
                            ip = ip,
                            port = si.port,
                        )
                        Log.d(TAG, "peer ${peers[event.name]?.label} @ $ip user=${si.prop("user")}")
                        notifyChange()
                    }
                }
                listener = l
                dns.addServiceListener(MDNS_TYPE, l)
                Log.i(TAG, "household scan started (bind=$bindIp)")
            } catch (e: Throwable) {
                Log.e(TAG, "start failed: ${e.message}", e)
            }
        }, "HouseholdLan").apply { isDaemon = true; start() }
    }

    /**
     * Build this box's advertised [ServiceInfo]. Shared by the initial register in
     * [start] and the foreground re-register in [resumeAdvertising].
     *
     * Publishes this box's `did`, device label, account `user` and `hid` so other
     * boxes can tell via mDNS that it belongs to the same account — see [Peer.sameAccountAs].
     */
    private fun buildSelfInfo(ctx: Context) = ServiceInfo.create(
        MDNS_TYPE,
        "hudsontv-${selfDeviceId.take(8)}",
        PAIR_PORT,
        0,
        0,
        mapOf(
            "did" to selfDeviceId,
            "name" to HouseholdIdentity.deviceLabel(ctx).take(40),
            "user" to HouseholdIdentity.accountUser(ctx).take(40),
            "hid" to HouseholdIdentity.householdId(ctx),
        ),
    )

    /**
     * Pull our mDNS advert while the app is backgrounded. The peer listener stays up,
     * so we still SEE the other boxes; we just do not ADVERTISE ourselves. Idempotent —
     * a second call finds [advertised] already null and does nothing.
     */
    fun pauseAdvertising() {
        val ad = advertised ?: return
        // An unregister failure is ignored; advertised is cleared regardless, so a later resume
        // re-registers.
        runCatching { jmDns?.unregisterService(ad) }
        advertised = null
        Log.i(TAG, "advert paused (backgrounded)")
    }

    /**
     * Re-assert our mDNS advert when the app is foregrounded again. Requires a prior
     * [start] (the [jmDns] handle and app context must still be live). Idempotent —
     * if [advertised] is already set it is a no-op.
     */
    fun resumeAdvertising() {
        val dns = jmDns ?: return
        // Also null when the first register in start failed, so resume retries that advert.
        if (advertised != null) return
        // Null after stop, which makes resume a no-op until the next start.
        val ctx = appCtx ?: return
        runCatching {
            val info = buildSelfInfo(ctx)
            dns.registerService(info)
            advertised = info
            Log.i(TAG, "advert resumed (foregrounded)")
        }.onFailure { Log.w(TAG, "resume advert failed: ${it.message}") }
    }

    @Synchronized
    fun stop() {
        generation++
        // Wrapped so a failing remove or close still lets every field below be reset; the inner
        // runCatching keeps an unregister failure from skipping close.
        runCatching {
            listener?.let { jmDns?.removeServiceListener(MDNS_TYPE, it) }
            advertised?.let { runCatching { jmDns?.unregisterService(it) } }
            jmDns?.close()
        }
        jmDns = null
        listener = null
        advertised = null
        appCtx = null
        // Cleared without notifyChange, so the callback does not see the roster empty out.
        peers.clear()
        onChange = null
    }

    /**
     * Returns a copy, so later roster changes do not show up in the returned list.
     */
    fun currentPeers(): List<Peer> = peers.values.toList()

    // helpers

    private fun ServiceInfo.prop(key: String) =
        runCatching { getPropertyString(key)?.trim().orEmpty() }.getOrDefault("")

    private fun notifyChange() {
        // Runs on whichever thread delivered the mDNS event, and passes a copy so the callback
        // never holds the live map.
        onChange?.invoke(peers.values.toList())
    }
}
