package com.obrivio.tv.data

/**
 * A live channel of a panel (Xtream `get_live_streams`), an M3U list or the free preview catalog.
 *
 * [streamId] builds the panel's stream URL; [playableUrl], when set, is the URL to play as it is.
 * [sourceProviderId] names the provider the channel came from ("primary-xtream" for the primary).
 * [tvArchive] and [catchupDays] are the panel's catch-up flag and window.
 */
data class XtreamChannel(
    val id: String = "",
    val name: String = "",
    val streamId: String = "",
    val streamIcon: String = "",
    val categoryId: String = "",
    val epgChannelId: String = "",
    val num: Int = 0,
    val playableUrl: String = "",
    val sourceProviderId: String = "primary-xtream",
    val tvArchive: Boolean = false,
    val catchupDays: Int = 0,
    /** The provider's own name when [name] is replaced for display (demo mode). */
    val originalName: String = "",
    /** Name of the channel's category, where the source gives it. */
    val categoryName: String = "",
    /** What the channel carries ("series", "vod", "news"), where the source tells; blank otherwise. */
    val mediaType: String = "",
) {
    /** The provider's own name: [originalName] when [name] was replaced, else [name]. */
    val realName: String get() = originalName.ifBlank { name }
}
