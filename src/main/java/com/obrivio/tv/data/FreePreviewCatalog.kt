/*
 * Exposes FreeChannelStore's channels as a catalog in two shapes: Xtream-style lists and
 * RemoteCatalogStore's live types. Both builders go through resolve, which geo-filters the stored
 * channels. resolve makes a blocking network refresh only when the store holds no channels at all.
 * Manifest groups become categories in first-seen order through catId, and channel ids get the
 * "free:" prefix.
 */
package com.obrivio.tv.data

import android.content.Context
import com.obrivio.tv.ui.remote.RemoteCatalogStore

object FreePreviewCatalog {

    /**
     * Synthetic provider id stamped on every free-preview row. Channel ids are
     * namespaced `"free:…"`.
     */
    const val PROVIDER_ID = "free-preview"

    fun hasChannels(ctx: Context): Boolean = resolve(ctx).isNotEmpty()

    /**
     * Geo-filtered free channels for this device, pulling the manifest from R2 once
     * when nothing is cached yet.
     */
    private fun resolve(ctx: Context): List<FreeChannelStore.Channel> {
        val geoFiltered = FreeChannelStore.channelsForHere(ctx)
        // The refresh runs only when the whole store is empty. If channels exist but none match
        // this device, no network call is made and an empty list results. refreshFromR2 runs
        // synchronously on the caller's thread.
        if (geoFiltered.isEmpty() && FreeChannelStore.current(ctx).isEmpty) {
            FreeChannelStore.refreshFromR2(ctx)
            return FreeChannelStore.channelsForHere(ctx)
        }
        return geoFiltered
    }

    /**
     * Map a manifest group name to a stable synthetic category id.
     */
    private fun catId(group: String): String =
        "free-cat-" + group.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank {
            // This applies when no ASCII letter or digit survives. A blank group gives
            // "free-cat-live"; any other group gives "g" plus the hex of its trimmed name's hash.
            if (group.isBlank()) "live" else "g" + group.trim().hashCode().toUInt().toString(16)
        }

    /** Xtream-style shapes matching the real catalog. */
    fun xtreamCatalog(ctx: Context): Pair<List<XtreamCategory>, List<XtreamChannel>> {
        val src = resolve(ctx)
        if (src.isEmpty()) return emptyList<XtreamCategory>() to emptyList()

        // The LinkedHashMap keeps categories in first-appearance order and merges groups that map
        // to the same id, titled by the first group name seen.
        val cats = LinkedHashMap<String, XtreamCategory>()
        val chs = ArrayList<XtreamChannel>(src.size)
        src.forEachIndexed { i, s ->
            val cid = catId(s.group)
            cats.getOrPut(cid) { XtreamCategory(cid, s.group) }
            chs.add(
                XtreamChannel(
                    "free:${s.id}",
                    s.name,
                    s.url,
                    s.logo,
                    cid,
                    "",
                    i + 1,
                    s.url,
                    PROVIDER_ID
                )
            )
        }
        return cats.values.toList() to chs
    }

    /**
     * Same data, app-native shapes.
     */
    fun liveCatalog(ctx: Context): Pair<List<RemoteCatalogStore.LiveCategory>, List<RemoteCatalogStore.LiveChannel>> {
        val src = resolve(ctx)
        if (src.isEmpty()) return emptyList<RemoteCatalogStore.LiveCategory>() to emptyList()

        val cats = LinkedHashMap<String, RemoteCatalogStore.LiveCategory>()
        val chs = ArrayList<RemoteCatalogStore.LiveChannel>(src.size)
        src.forEach { s ->
            val cid = catId(s.group)
            cats.getOrPut(cid) { RemoteCatalogStore.LiveCategory(cid, s.group) }
            chs.add(
                RemoteCatalogStore.LiveChannel(
                    categoryId = cid,
                    id = "free:${s.id}",
                    title = s.name,
                    logoUrl = s.logo.ifBlank { null },
                    streamUrl = s.url
                )
            )
        }
        return cats.values.toList() to chs
    }
}
