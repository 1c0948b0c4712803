/*
 * Supplies a reusable Comparator that orders desktop peers by their seenAtMs values.
 */
package com.obrivio.tv.ui.remote

/** [PlaybackLanSyncManager.DesktopPeer] を最後に見つかった時刻の新しい順に並べる。 */
internal class DesktopPeerSeenAtComparator : Comparator<PlaybackLanSyncManager.DesktopPeer> {
    override fun compare(
        a: PlaybackLanSyncManager.DesktopPeer,
        b: PlaybackLanSyncManager.DesktopPeer,
    ): Int =
        compareValues(b.seenAtMs, a.seenAtMs)
}
