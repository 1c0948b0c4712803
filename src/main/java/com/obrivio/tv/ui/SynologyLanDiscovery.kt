/*
 * Finds NAS services on the local network through Android's NsdManager using DNS-SD. Each call to
 * discover clears the stopped flag, registers one discovery listener per entry in serviceTypes
 * and, for every found service whose type matches its listener, resolves it to a host and port
 * that are passed to onFound. A timeout posted on the main looper runs stopAll, which stops every
 * listener and calls onDone. The stopped flag and the per-run listener list are the state shared
 * between these steps.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class SynologyLanDiscovery(context: Context) {

    /**
     * One resolved service: host holds the first resolved address as text, and port is always
     * above zero.
     */
    data class FoundService(
        val serviceType: String,
        val serviceName: String,
        val host: String,
        val port: Int
    )

    private val appContext = context.applicationContext
    private val nsd = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val main = Handler(Looper.getMainLooper())
    /**
     * Lets stopAll proceed only once per run, so listeners are stopped and onDone fires a single
     * time.
     */
    private val stopped = AtomicBoolean(false)

    private val serviceTypes = listOf(
        "",
        "",
        "",
        ""
    )

    fun discover(
        timeoutMs: Long = 8000L,
        onStatus: (String) -> Unit,
        onFound: (FoundService) -> Unit,
        onDone: () -> Unit
    ) {
        // Cleared at the start so that this run can stop even if an earlier run has already set
        // the flag.
        stopped.set(false)
        onStatus("Searching LAN for NAS services…")

        val activeListeners = mutableListOf<NsdManager.DiscoveryListener>()

        fun stopAll() {
            // compareAndSet means only the first caller gets past this line, and any later call
            // returns at once.
            if (!stopped.compareAndSet(false, true)) return
            // An exception from stopServiceDiscovery is caught, so every remaining listener still
            // gets a stop attempt.
            activeListeners.forEach { l ->
                runCatching { nsd.stopServiceDiscovery(l) }
            }
            activeListeners.clear()
            onDone()
        }

        // This is the only call to stopAll, so onDone always arrives after timeoutMs, even when
        // nothing is found. With the default, that is 8000 ms.
        main.postDelayed({ stopAll() }, timeoutMs)

        serviceTypes.forEach { type ->
            val listener = object : NsdManager.DiscoveryListener {
                // A type whose discovery fails to start simply finds nothing. The run still ends
                // at the timeout.
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
                override fun onDiscoveryStarted(serviceType: String) {
                    onStatus("Discovering $serviceType")
                }
                override fun onDiscoveryStopped(serviceType: String) = Unit
                override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                    // Keeps only services whose type matches this listener's type, ignoring case.
                    if (!serviceInfo.serviceType.equals(type, ignoreCase = true)) return
                    val resolve = object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
                        override fun onServiceResolved(resolved: NsdServiceInfo) {
                            // On API 34 and above, the first of the resolved host addresses is
                            // used. Older versions read the single host field.
                            val host = if (Build.VERSION.SDK_INT >= 34) {
                                resolved.hostAddresses.firstOrNull()?.hostAddress?.trim().orEmpty()
                            } else {
                                @Suppress("DEPRECATION")
                                resolved.host?.hostAddress?.trim().orEmpty()
                            }
                            val port = resolved.port
                            // A service that resolves to a blank host or a zero port is dropped
                            // without any callback.
                            if (host.isNotBlank() && port > 0) {
                                onFound(
                                    FoundService(
                                        serviceType = type,
                                        serviceName = resolved.serviceName ?: resolved.serviceName,
                                        host = host,
                                        port = port
                                    )
                                )
                            }
                        }
                    }
                    // On API 34 and above, the resolve callback runs on a new single-thread
                    // executor. Older versions use the overload that takes no executor.
                    if (Build.VERSION.SDK_INT >= 34) {
                        nsd.resolveService(serviceInfo, Executors.newSingleThreadExecutor(), resolve)
                    } else {
                        @Suppress("DEPRECATION")
                        nsd.resolveService(serviceInfo, resolve)
                    }
                }

                override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
            }
            // The listener is added before discoverServices, so stopAll still tries to stop it if
            // the call throws. runCatching absorbs that throw.
            activeListeners += listener
            runCatching {
                nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
            }
        }
    }
}
