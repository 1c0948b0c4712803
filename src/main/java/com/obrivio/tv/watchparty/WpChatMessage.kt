/*
 * Holds one chat message: sender, text, send time in epoch milliseconds, and an optional GIF
 * preview.
 */
package com.obrivio.tv.watchparty

data class WpChatMessage(
    val from: String,
    val text: String,
    val timestampMs: Long = System.currentTimeMillis(),
    val isLocal: Boolean = false,
    val type: String = "text",
    val gifPreviewUrl: String? = null,
)
