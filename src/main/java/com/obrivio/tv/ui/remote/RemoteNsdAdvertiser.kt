/*
 * Publishes this device as a DNS-SD service through the platform NsdManager, keeping the manager,
 * listener and confirmed name in volatile singleton fields. start registers once, and a stored
 * listener makes further calls return until stop clears it. The registration callbacks set or
 * clear the confirmed name, and a failed registration calls stop so that a later start can try
 * again. stop unregisters with the stored listener and then resets all three fields.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

/**
 * Advertises this TV device on the LAN using Android NSD (mDNS-SD).
 * Type: _hudsonremote._tcp
 */
object RemoteNsdAdvertiser {
    private const val TAG = "RemoteNsdAdvertiser"
    private const val SERVICE_TYPE = "_hudsonremote._tcp."
    private const val DEFAULT_PORT = 9781

    @Volatile
    private var nsdManager: NsdManager? = null

    @Volatile
    private var regListener: NsdManager.RegistrationListener? = null

    @Volatile
    private var registeredName: String? = null

    fun start(context: android.content.Context, port: Int = DEFAULT_PORT) {
        // The listener is stored before registerService is called, so a registration that is still
        // pending also makes a second call return.
        if (regListener != null) return

        val app = context.applicationContext
        // Only the application context is used; if NSD is missing, no field is changed and nothing
        // is registered.
        val nm = app.getSystemService(android.content.Context.NSD_SERVICE) as? NsdManager ?: run {
            Log.w(TAG, "NSD not available on this device")
            return
        }
        nsdManager = nm

        val deviceName = RemoteCatalogStore.deviceName
            .ifBlank { null }
        // Example: a device name "Den" gives "HudsonTV-Den", and a blank name gives
        // "HudsonTV-HudsonTV"; the result is cut to 60 characters.
        val serviceName = ("HudsonTV-" + (deviceName ?: "HudsonTV")).take(60)

        val info = NsdServiceInfo().apply {
            this.serviceName = serviceName
            this.serviceType = SERVICE_TYPE
            this.port = port
        }

        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                // NSD may rename the service on a name conflict, so the name is taken from the
                // callback rather than from the request.
                registeredName = serviceInfo.serviceName
                Log.i(TAG, "NSD registered name=${serviceInfo.serviceName} type=${serviceInfo.serviceType} port=${serviceInfo.port}")
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "NSD registration failed code=$errorCode name=${serviceInfo.serviceName}")
                // Clearing the listener here lets a later start call register again.
                stop()
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                Log.i(TAG, "NSD unregistered name=${serviceInfo.serviceName}")
                registeredName = null
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "NSD unregistration failed code=$errorCode name=${serviceInfo.serviceName}")
            }
        }
        regListener = listener

        try {
            nm.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (t: Throwable) {
            Log.e(TAG, "registerService threw", t)
            // Registration never began, so only the listener is cleared; nsdManager stays set
            // until stop runs.
            regListener = null
        }
    }

    fun stop() {
        val nm = nsdManager
        val l = regListener
        // Cleared before unregistering, so start can run again even if unregisterService throws.
        regListener = null
        if (nm != null && l != null) {
            try {
                nm.unregisterService(l)
            } catch (t: Throwable) {
                // Ignore
            }
        }
        registeredName = null
        nsdManager = null
    }
}
