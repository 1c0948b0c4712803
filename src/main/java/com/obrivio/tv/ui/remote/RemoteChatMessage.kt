package com.obrivio.tv.ui.remote

/** One text chat line sent from one device to another. */
data class RemoteChatMessage(
    val id: String,
    val timestampMs: Long,
    val fromDeviceId: String,
    val fromDeviceName: String,
    val toDeviceId: String,
    val toDeviceName: String,
    val text: String
)
