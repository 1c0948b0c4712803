/*
 * Suspending wrapper returning CloudUploader.playbackRequest's string and header-like map for one
 * recording.
 */
package com.obrivio.tv.ui.DVR

class PlayCloudPlaybackRequest(private val rec: CloudUploader.CloudRec) {

    suspend fun run(): Pair<String, Map<String, String>> =
        CloudUploader.playbackRequest(rec)
}
