/*
 * Both the UI writers and snapshotJson go through a single lock, so an export never mixes half of
 * one update with another. The catalog, the selection and the now-playing state are each replaced
 * by their own setter, in any order and at any rate. Input lists are copied on write, so later
 * changes to a caller's list do not leak into exports. snapshotJson reads everything inside the
 * lock and builds a new JSON tree on each call.
 */
package com.obrivio.tv.remote

import com.obrivio.tv.data.XtreamCategory
import com.obrivio.tv.data.XtreamChannel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide in-memory snapshots of now-playing and guide state,
 * updated by the UI and exported as JSON.
 */
object RemoteDatasets {

    /**
     * Guards every field below; each read and write happens inside synchronized(lock).
     */
    private val lock = Any()

    private var nowPlayingState: RemoteState? = null

    /**
     * Changed only by setGuideCatalog and stays 0 until the first catalog arrives. A selection
     * change does not touch it.
     */
    private var guideUpdatedAtMs: Long = 0L
    private var guideCategories: List<XtreamCategory> = emptyList()
    private var guideAllChannels: List<com.obrivio.tv.data.XtreamChannel> = emptyList()
    private var guideVisibleChannels: List<com.obrivio.tv.data.XtreamChannel> = emptyList()
    private var guideSelectedCategoryId: String? = null
    private var guideSelectedChannelId: String? = null

    fun setGuideCatalog(
        categories: List<XtreamCategory>,
        allChannels: List<com.obrivio.tv.data.XtreamChannel>
    ) {
        synchronized(lock) {
            guideUpdatedAtMs = System.currentTimeMillis()
            // toList copies, so clearing or editing the caller's list afterwards leaves this
            // snapshot unchanged.
            guideCategories = categories.toList()
            guideAllChannels = allChannels.toList()
        }
    }

    fun setGuideSelection(
        selectedCategoryId: String?,
        selectedChannelId: String?,
        visibleChannels: List<com.obrivio.tv.data.XtreamChannel>
    ) {
        synchronized(lock) {
            // The ids are stored as given and are not checked against the catalog or the visible
            // list.
            guideSelectedCategoryId = selectedCategoryId
            guideSelectedChannelId = selectedChannelId
            guideVisibleChannels = visibleChannels.toList()
        }
    }

    fun setNowPlaying(state: RemoteState) {
        synchronized(lock) {
            nowPlayingState = state
        }
    }

    fun snapshotJson(): JSONObject {
        val out = JSONObject()
        synchronized(lock) {
            // This is the export time, unlike catalogUpdatedAtMs, which records when the catalog
            // was last replaced.
            out.put("updatedAtMs", System.currentTimeMillis())

            val np = nowPlayingState
            // JSONObject.NULL keeps the key present with a JSON null. Putting a plain null would
            // drop the key instead.
            out.put("nowPlaying", if (np != null) nowPlayingToJson(np) else JSONObject.NULL)

            val guide = JSONObject()
            guide.put("catalogUpdatedAtMs", guideUpdatedAtMs)
            // An absent selection likewise becomes an explicit null rather than a missing key.
            guide.put("selectedCategoryId", guideSelectedCategoryId ?: JSONObject.NULL)
            guide.put("selectedChannelId", guideSelectedChannelId ?: JSONObject.NULL)

            val cats = JSONArray()
            guideCategories.forEach { c ->
                cats.put(JSONObject().apply {
                    put("id", c.id)
                    put("name", c.name)
                })
            }
            guide.put("categories", cats)

            // Only the size of the full catalog is exported, not its channels.
            guide.put("allChannelsCount", guideAllChannels.size)

            val vis = JSONArray()
            guideVisibleChannels.forEach { ch ->
                vis.put(JSONObject().apply {
                    put("id", ch.id)
                    put("name", ch.name)
                    put("categoryId", ch.categoryId)
                    put("streamId", ch.streamId)
                    // A missing icon is exported as "" so every channel object has the same keys.
                    put("streamIcon", ch.streamIcon.orEmpty())
                })
            }
            guide.put("visibleChannels", vis)

            out.put("guide", guide)
        }
        return out
    }

    private fun nowPlayingToJson(s: RemoteState): JSONObject {
        return JSONObject().apply {
            put("mode", s.mode)
            put("title", s.title)
            put("channelIndex", s.channelIndex)
            put("channelName", s.channelName)
            put("streamUrl", s.streamUrl)
            put("isPlaying", s.isPlaying)
            put("positionMs", s.positionMs)
            put("durationMs", s.durationMs)
            put("contentType", s.contentType)
            put("contentId", s.contentId)
            put("vodMode", s.vodMode)
            put("seriesId", s.seriesId)
            put("seasonNumber", s.seasonNumber)
            put("episodeNumber", s.episodeNumber)
            put("episodeId", s.episodeId)
        }
    }
}
