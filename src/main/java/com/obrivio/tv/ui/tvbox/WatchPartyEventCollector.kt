package com.obrivio.tv.ui.tvbox

import android.util.Log
import android.view.View
import android.widget.Toast
import com.obrivio.tv.ui.LivePlaybackManager
import com.obrivio.tv.ui.WatchPartyViewerActivity
import com.obrivio.tv.watchparty.RemoteWatchPartyManager
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.Role
import com.obrivio.tv.watchparty.RemoteWatchPartyManager as WP
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import kotlin.math.abs

/**
 * Handles all [RemoteWatchPartyManager.Event]s emitted to [TvBoxHomeActivity]'s
 * events flow — tune-channel commands, seek/play/pause sync, session starts,
 * stream changes, chat, and participant-count toasts.
 */
internal class WatchPartyEventCollector(
    private val activity: TvBoxHomeActivity
) : FlowCollector<RemoteWatchPartyManager.Event> {

    /**
     * updateWatchPartyBadge at the end runs after every event, except when a dropped
     * SessionStarted or StreamChanged returns early.
     */
    override suspend fun emit(event: RemoteWatchPartyManager.Event) {
        when (event) {
            is RemoteWatchPartyManager.Event.TuneChannel -> {
                val idx = activity.allChannels.indexOfFirst { it.id == event.channelId }
                // A channelId that is not in allChannels is dropped without any message.
                if (idx >= 0) activity.tuneToChannel(activity.allChannels[idx], idx, autoplay = false)
            }

            is RemoteWatchPartyManager.Event.SessionStarted -> {
                // Ignore a late start that arrives
                // after the user already left the
                // session.
                if (WP.currentRole == Role.NONE) {
                    Log.i(
                        "HudsonWP",
                        "TVBOX_DROP_SESSION_STARTED currentRole=NONE (post-leave)"
                    )
                    // Returning here also skips updateWatchPartyBadge at the end of emit.
                    return
                }
                if (event.role == Role.JOINER) {
                    val initial = event.initialState
                    // A null initialState counts as non-VOD, so it falls into the channel lookup
                    // with initial null.
                    if (initial == null || initial.contentType != "vod") {
                        // Try channel ID first; fall back
                        // to a case-insensitive name match
                        // when no channelId is present.
                        val targetId = initial?.channelId?.takeIf { it.isNotBlank() }
                        if (targetId != null) {
                            val idx = activity.allChannels.indexOfFirst {
                                it.id == targetId
                            }
                            if (idx >= 0) {
                                activity.tuneToChannel(
                                    activity.allChannels[idx],
                                    idx,
                                    autoplay = false
                                )
                                // Only a positive position is queued; 0 or a missing state tunes
                                // without any pending seek.
                                if ((initial?.positionMs ?: 0L) > 0L) {
                                    // The !! cannot fail, because a positive positionMs means
                                    // initial was non-null.
                                    activity.pendingWpSeekMs = initial!!.positionMs
                                    activity.pendingWpIsPlaying = initial.isPlaying
                                    // Delay so player has time
                                    // to initialise before seek.
                                    activity.lifecycleScope.launch {
                                        delay(2_000)
                                        activity.applyPendingWpSync()
                                    }
                                }
                            } else {
                                // Channel not found — queue it
                                // together with the sync position.
                                activity.pendingWpChannelId = targetId
                                // pendingWpChannelId is stored even without a positive position;
                                // only the seek fields depend on the position.
                                if ((initial?.positionMs ?: 0L) > 0L) {
                                    activity.pendingWpSeekMs = initial!!.positionMs
                                    activity.pendingWpIsPlaying = initial.isPlaying
                                }
                            }
                        } else {
                            // Title-only room: match by
                            // channel name, ignoring case.
                            val idx = activity.allChannels.indexOfFirst {
                                // With initial or its title null, equals(null) is false for every
                                // channel, so idx stays -1 and no toast is shown.
                                it.name.equals(
                                    initial?.title, ignoreCase = true
                                )
                            }
                            if (idx >= 0) {
                                activity.tuneToChannel(
                                    activity.allChannels[idx],
                                    idx,
                                    autoplay = false
                                )
                            } else if (!initial?.title.isNullOrBlank()) {
                                Toast.makeText(
                                    activity,
                                    "Channel \"${initial!!.title}\" not in your list",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } else {
                        // initial is non-null here, because the null case took the channel branch.
                        WatchPartyViewerActivity.launchVodJoinerInRegularPlayer(
                            activity,
                            initial,
                            WP.getDisplayName(activity),
                        )
                    }
                }
                // Every role other than HOST, including a joiner whose channel wasn't found, gets
                // the joined label.
                val roleLabel =
                    if (event.role == Role.HOST) "Hosting On the Hudson"
                    else "Joined On the Hudson"
                Toast.makeText(
                    activity,
                    roleLabel,
                    Toast.LENGTH_SHORT
                ).show()
            }

            is RemoteWatchPartyManager.Event.SeekTo -> {
                val player = LivePlaybackManager.player
                val current = player?.currentPosition ?: 0L
                // Only a gap larger than SEEK_THRESHOLD_MS triggers a seek. For example, at 10_000
                // with a target of 12_000 it seeks only if the threshold is below 2_000. With no
                // player, current is 0 and seekTo is skipped.
                if (abs(current - event.positionMs) > WP.SEEK_THRESHOLD_MS) {
                    player?.seekTo(event.positionMs)
                }
            }

            is RemoteWatchPartyManager.Event.Play ->
                LivePlaybackManager.player?.play()

            is RemoteWatchPartyManager.Event.Pause ->
                LivePlaybackManager.player?.pause()

            is RemoteWatchPartyManager.Event.StreamChanged -> {
                // Only a joiner accepts
                // host-initiated stream changes;
                // drop it in any other role.
                if (WP.currentRole != Role.JOINER) {
                    Log.i(
                        "HudsonWP",
                        "TVBOX_DROP_STREAM_CHANGED role=${WP.currentRole}"
                    )
                    return
                }
                val st = event.state
                // Unlike SessionStarted, nothing is queued here when the channel is missing; the
                // change is tuned now or dropped.
                if (st.contentType != "vod") {
                    val idx = activity.allChannels.indexOfFirst {
                        it.id == st.channelId
                    }
                    if (idx >= 0) {
                        activity.tuneToChannel(
                            activity.allChannels[idx],
                            idx,
                            autoplay = false
                        )
                    } else {
                        // Channel ID not found —
                        // fall back to name lookup.
                        val nameIdx = activity.allChannels.indexOfFirst {
                            it.name.equals(st.title, ignoreCase = true)
                        }
                        if (nameIdx >= 0) {
                            activity.tuneToChannel(
                                activity.allChannels[nameIdx],
                                nameIdx,
                                autoplay = false
                            )
                        } else if (st.title.isNotBlank()) {
                            Toast.makeText(
                                activity,
                                "Channel \"${st.title}\" not in your list",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } else {
                    WatchPartyViewerActivity.launchVodJoinerInRegularPlayer(
                        activity,
                        st,
                        WP.getDisplayName(activity),
                    )
                }
            }

            is RemoteWatchPartyManager.Event.Disconnected -> {
                // Server-initiated teardown: drop
                // local state if the session is
                // still active.
                Toast.makeText(
                    activity,
                    "Host ended the session",
                    Toast.LENGTH_SHORT
                ).show()
                // leave runs only while the session is still active, so a repeated Disconnected
                // doesn't call it twice. The toast still shows each time.
                if (WP.isActive()) {
                    WP.leave(activity)
                }
            }

            is RemoteWatchPartyManager.Event.ChatMessageReceived -> {
                // Reactions are shown as floating emoji and are
                // appended to the chat only if the overlay is open.
                if (event.type == "reaction") {
                    activity.showFloatingReaction(event.text)
                    // Reactions never auto-open the overlay or raise the unread badge.
                    if (activity.isChatOverlayOpen) {
                        activity.appendChatMessageRich(
                            name = if (event.isLocal) "You" else event.senderName,
                            body = event.text,
                            type = event.type,
                            gifUrl = event.gifPreviewUrl ?: event.gifUrl,
                            isAdmin = event.isAdmin
                        )
                    }
                } else {
                    // Auto-open the chat strip when a message arrives and
                    // the user isn't currently in a panel or lobby.
                    if (!activity.isChatOverlayOpen &&
                        !activity.isChatMinimized &&
                        !activity.chatExplicitlyHidden &&
                        activity.supportFragmentManager.backStackEntryCount == 0 &&
                        !activity.isWatchPartyLobbyPanelOpen() &&
                        activity.quickMenu.visibility != View.VISIBLE
                    ) {
                        activity.showChatOverlay(autoOpen = true)
                    }

                    // This is read after the auto-open attempt, so a message that opened the
                    // overlay is appended rather than counted.
                    val wasOpen = activity.isChatOverlayOpen
                    // If the chat overlay is open, append live.
                    // Otherwise increment the unread badge.
                    if (wasOpen) {
                        activity.appendChatMessageRich(
                            name = if (event.isLocal) "You" else event.senderName,
                            body = event.text,
                            type = event.type,
                            gifUrl = event.gifPreviewUrl ?: event.gifUrl,
                            isAdmin = event.isAdmin
                        )
                    } else {
                        activity.incrementChatBadge()
                        // When pill is showing, show the running unread count.
                        if (activity.isChatMinimized) activity.updateMinimizedPillCount()
                    }
                }
            }

            is RemoteWatchPartyManager.Event.ParticipantCountChanged -> {
                val prev = activity.lastSeenParticipantCount
                activity.lastSeenParticipantCount = event.count
                // Only toast when the count rises from a
                // known, non-zero baseline.
                if (prev in 1..<event.count) {
                    val msg =
                        if (event.count == 2) "Someone joined — now 2 watching"
                        else "Someone joined — now ${event.count} watching"
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                }
            }

            is RemoteWatchPartyManager.Event.SessionEnded -> {
                // Reset the participant baseline so the
                // next session doesn't fire a spurious
                // first-join toast.
                activity.lastSeenParticipantCount = 0
            }

            else -> {}
        }
        activity.updateWatchPartyBadge()
    }
}
