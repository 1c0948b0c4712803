package com.obrivio.tv.ui.remote

import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * Shared HTTP clients by kind of traffic. Background work (LAN sync, artwork enrichment) goes through one
 * client whose dispatcher runs only a few calls at a time, so it never crowds out playback and browsing.
 */
object TrafficHttpClients {

    private val backgroundClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dispatcher(Dispatcher().apply { maxRequests = 4; maxRequestsPerHost = 2 })
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    fun background(): OkHttpClient = backgroundClient
}
