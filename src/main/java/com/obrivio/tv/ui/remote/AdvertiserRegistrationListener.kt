/*
 * Logs each NsdManager registration callback for the advertised sync service under the shared
 * PlaybackLanSync tag and does nothing else, so registration and unregistration failures show up
 * only as warnings carrying the platform error code.
 */
package com.obrivio.tv.ui.remote

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

private const val TAG = "PlaybackLanSync"

class AdvertiserRegistrationListener internal constructor() : NsdManager.RegistrationListener {
    override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
        Log.i(TAG, "NSD sync registered ${serviceInfo.serviceName}")
    }

    override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        Log.w(TAG, "NSD sync register failed code=$errorCode")
    }

    override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
        Log.i(TAG, "NSD sync unregistered")
    }

    override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        Log.w(TAG, "NSD sync unregister failed code=$errorCode")
    }
}
