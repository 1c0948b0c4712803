/*
 * Advertises the remote-control server on the local network through Android NSD as a DNS-SD
 * service on the given port, with protocol and version attributes. start keeps its listener so
 * that stop can unregister with that same listener. The registered flag is changed by the listener
 * callbacks and by stop, so it stays false between a start call and the system's confirmation.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

class MdnsAdvertiser(private val context: Context) {
    /**
     * When the service is unavailable, start and stop do nothing.
     */
    private val nsdManager: NsdManager? = context.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager

    private var registrationListener: NsdManager.RegistrationListener? = null

    /**
     * Written from the registration callbacks and read in start.
     */
    @Volatile
    private var registered: Boolean = false

    fun start(port: Int) {
        // Returns early only after onServiceRegistered has confirmed the registration.
        if (registered) return
        val nsd = nsdManager ?: return

        val info = NsdServiceInfo().apply {
            serviceName = "HudsonTV Remote"
            serviceType = "_hudsonremote._tcp."
            setPort(port)
            setAttribute("protocol", "hudson-remote")
            setAttribute("ver", "1")
        }

        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                registered = true
                Log.i(TAG, "mDNS registered: name=${info.serviceName} type=${info.serviceType} port=${info.port}")
            }

            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                registered = false
                Log.e(TAG, "mDNS registration failed: code=$errorCode")
            }

            override fun onServiceUnregistered(info: NsdServiceInfo) {
                registered = false
                Log.i(TAG, "mDNS unregistered")
            }

            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "mDNS unregistration failed: code=$errorCode")
            }
        }
        // Stored before registering so that stop can always unregister with this listener.
        registrationListener = listener
        runCatching { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure {
                registered = false
                Log.e(TAG, "mDNS register threw", it)
            }
    }

    fun stop() {
        val nsd = nsdManager ?: return
        // With no listener, start has not run since the last stop, so there is nothing to
        // unregister.
        val listener = registrationListener ?: return
        runCatching { nsd.unregisterService(listener) }
            .onFailure {
                Log.w(TAG, "mDNS unregister failed/ignored", it)
            }
        // Cleared even when unregistering threw, so a later start builds a fresh registration.
        registrationListener = null
        registered = false
    }

    companion object {
        private const val TAG = "MdnsAdvertiser"
    }
}
