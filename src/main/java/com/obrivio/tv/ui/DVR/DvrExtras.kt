package com.obrivio.tv.ui.DVR

// Intent extra keys for DVR recording requests.
const val EXTRA_STREAM_URL = "com.obrivio.tv.dvr.extra.STREAM_URL"
/**
 * Sender and receiver must use identical strings, because renaming a key silently drops that
 * extra.
 */
const val EXTRA_INDEX = "com.obrivio.tv.dvr.extra.INDEX"
const val EXTRA_CHANNEL_TITLE = "com.obrivio.tv.dvr.extra.CHANNEL_TITLE"
