package com.obrivio.tv.ui.remote

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * Hosts the phone-remote server for the life of the process. Started once at boot by
 * HudsonTvApp; it seeds the remote's live catalog from the guide cache.
 */
class RemoteServerService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        RemoteBootstrapper.bootstrapFromCaches(applicationContext)
        RemoteServerManager.start(applicationContext)
        return START_STICKY
    }

    override fun onDestroy() {
        RemoteServerManager.stop()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "RemoteServerService"

        fun start(context: Context) {
            runCatching { context.startService(Intent(context, RemoteServerService::class.java)) }
                .onFailure { Log.w(TAG, "start failed: ${it.message}") }
        }
    }
}
