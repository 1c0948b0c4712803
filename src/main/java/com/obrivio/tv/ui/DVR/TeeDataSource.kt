package com.obrivio.tv.ui.DVR

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

/**
 * Transparent wrapper: every byte read from [upstream] is also pushed to
 * [LiveTee] (if a capture is active for the URL).
 *
 * Also feeds [PreCaptureRing] on every read so the most recent bytes of the
 * current stream are available as a recording lead-in.
 */
class TeeDataSource(private val upstream: DataSource) : DataSource {

    class Factory(private val upstreamFactory: DataSource.Factory) : DataSource.Factory {
        /**
         * Each created source wraps its own upstream instance and keeps its own openedUri.
         */
        override fun createDataSource(): DataSource = TeeDataSource(upstreamFactory.createDataSource())
    }

    private var openedUri: String? = null

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        // Set and reported before upstream.open, so the ring is reset even if the open then
        // throws.
        openedUri = dataSpec.uri.toString()
        // Reset the pre-capture ring whenever the player opens a new stream
        // so stale bytes from the previous channel are never captured.
        PreCaptureRing.onOpen(openedUri!!)
        return upstream.open(dataSpec)
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = upstream.read(buffer, offset, length)
        // Zero and negative results, including end of input, are neither buffered nor forwarded.
        if (read > 0) {
            // Always keep the pre-capture ring filled (cheap memcpy)
            PreCaptureRing.append(buffer, offset, read)
            // Forward to active LiveTee if this URL is being recorded
            if (LiveTee.isActive()) {
                // Matching uses the requested URI, not upstream.uri, which can differ after
                // redirects.
                val u = openedUri
                if (u != null && LiveTee.matches(u)) LiveTee.write(buffer, offset, read)
            }
        }
        return read
    }

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    @Throws(IOException::class)
    override fun close() {
        upstream.close()
    }
}
