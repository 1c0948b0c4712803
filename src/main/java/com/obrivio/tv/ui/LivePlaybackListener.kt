package com.obrivio.tv.ui

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.obrivio.tv.ui.remote.InternalLogBuffer

/**
 * The Media3 [Player.Listener] for live playback. It drives state
 * transitions (READY / BUFFERING / ENDED), error classification and
 * failover dispatch, and the live-TV stream-type refresh.
 *
 * It only listens to events that Media3 fires and routes them back into
 * [LivePlaybackManager] and the related singletons.
 */
internal class LivePlaybackListener(
    private val exo: ExoPlayer,
) : Player.Listener {
        /**
         * The stream type is re-evaluated whenever the track set changes, not just at STATE_READY,
         * so a type change mid-stream is picked up.
         */
        override fun onTracksChanged(tracks: Tracks) {
            LivePlaybackManager.refreshStreamType(exo, "onTracksChanged")
        }
        override fun onPlayerError(error: PlaybackException) {
            InternalLogBuffer.log("PLAYBACK", "Player error ${error.errorCodeName}", error)
            // ---- Audio-sink-failure fallback ----
            // When the audio track fails to initialise or rejects writes
            // (ERROR_CODE_AUDIO_TRACK_INIT_FAILED / WRITE_FAILED), handle it
            // here with the app context in hand.
            //
            // Strategy:
            //   1. First failure → mark forcePcmAudioOutput, then FULLY REBUILD
            //      the player via LivePlaybackManager.rebuildPlayerForAudioFallback.
            //   2. Failure with PCM already forced → disable the audio
            //      renderer so video keeps playing.
            val isAudioSinkFailure = error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED
            // Audio-sink failures return before the circuit breaker, so they never count toward
            // it. They fall through to the generic path only when appContext is null, or when PCM
            // is already forced and no player exists.
            if (isAudioSinkFailure) {
                val ctx = LivePlaybackManager.appContext
                if (ctx != null) {
                    val prefs = com.obrivio.tv.data.AppPreferences.get(ctx)
                    if (!prefs.forcePcmAudioOutput) {
                        // The flag is persisted before the rebuild so that a second sink failure
                        // from the rebuilt player takes the video-only branch instead of
                        // rebuilding again. Nothing in this listener clears it.
                        prefs.forcePcmAudioOutput = true
                        android.util.Log.w("HudsonAudio", "Audio sink rejecting tracks — switching to PCM output + rebuilding")
                        com.obrivio.tv.ui.remote.InternalLogBuffer.log(
                            "PLAYBACK",
                            "Audio sink rejecting writes — switching to PCM output and rebuilding player",
                        )
                        com.obrivio.tv.ui.LivePlaybackManager.rebuildPlayerForAudioFallback(ctx)
                        return
                    } else {
                        // PCM was already set and STILL failing → wedged
                        // audio driver. Disable the audio renderer so the
                        // video pipeline restarts cleanly. The user gets
                        // a mute picture (much better than a frozen one).
                        val p = com.obrivio.tv.ui.LivePlaybackManager.player
                        if (p != null) {
                            android.util.Log.w(
                                "HudsonAudio",
                                "Audio still failing after PCM fallback — playing VIDEO-ONLY (TV audio driver wedged; unplug TV from wall to reset)",
                            )
                            com.obrivio.tv.ui.remote.InternalLogBuffer.log(
                                "PLAYBACK",
                                "Audio driver wedged — video-only mode until TV power-cycle",
                            )
                            // Any exception here is swallowed and the method still returns, so a
                            // failed audio disable never reaches failover or reconnect.
                            runCatching {
                                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                                    .build()
                                // After an error the player is idle, so re-prepare is needed
                                // before the new track selection takes effect.
                                p.prepare()
                                p.playWhenReady = true
                            }
                            return
                        }
                    }
                }
            }
            // The HTTP status is taken from the direct cause or, failing that, the cause's cause.
            // It is null for non-HTTP errors, so every httpCode comparison below is false for
            // them.
            val httpCode =
                (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
                    ?: ((error.cause?.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode)

            // Single breaker gate. If we're already tripped, just log and
            // return — no retries, no failover, no re-prepare.
            if (LivePlaybackManager.cbIsTripped()) {
                InternalLogBuffer.log("PLAYBACK", "Circuit breaker tripped — suppressing retry")
                return
            }
            // This runs before the 409 check. A 409 or 551 that trips the breaker gets the
            // conn_limit reason, while a 551 that doesn't trip it continues into failover like any
            // other error.
            if (LivePlaybackManager.cbRecordFailure()) {
                val kind = com.obrivio.tv.admin.StreamErrorKinds.classify(error.errorCodeName, httpCode)
                com.obrivio.tv.admin.ChannelHealthTracker.recordError(LivePlaybackManager.currentChannelNameValue.orEmpty(), kind)
                com.obrivio.tv.admin.StreamErrorKinds.record(kind)
                // Report the classified error to telemetry as well as the admin log.
                LivePlaybackManager.appContext?.let { ctx -> runCatching { com.obrivio.tv.data.TelemetryReporter.recordError(ctx.applicationContext, kind) } }
                // The admin warning carries the classified kind plus channel and HTTP code as
                // strings. An absent HTTP code becomes an empty string, not "null".
                com.obrivio.tv.admin.AdminLogCollector.warn(
                    "PLAYBACK",
                    kind,
                    "Live stream failed after retries: ${error.errorCodeName ?: "UNKNOWN"}",
                    mapOf("channel" to (LivePlaybackManager.currentChannelNameValue.orEmpty()), "httpCode" to (httpCode?.toString().orEmpty())),
                )
                InternalLogBuffer.log("PLAYBACK", "Circuit breaker → tripping after 5 failures in 60s")
                // Stop ExoPlayer cleanly so we don't keep firing requests.
                runCatching { LivePlaybackManager.player?.stop() }
                // 409 (and 551) mean a concurrent-connection cap, not an
                // auth failure, so they get a distinct message.
                val is409OrLimit = httpCode == 409 || httpCode == 551
                // stepIndex equals total (5 of 5) to put the watchdog UI straight into its
                // terminal ERROR state. The RECOVERING events below use step 4.
                LivePlaybackManager.notifyWatchdogUi(LivePlaybackManager.WatchdogUiEvent(
                    phase = "ERROR",
                    message = if (is409OrLimit) {
                        "Too many active streams.\nClose another stream or wait a moment, then press OK to retry."
                    } else {
                        "We couldn't restore this signal. Press OK to retry, or BACK for the guide."
                    },
                    // Final step of the state machine → watchdog state goes
                    // straight to ERROR.
                    step = 5,
                    total = 5,
                    diagnostics = if (is409OrLimit) "conn_limit_${httpCode}" else "circuit_breaker_${error.errorCodeName}",
                ))
                LivePlaybackManager.publishRemoteState()
                return
            }
            // HTTP 409 means this provider is out of connection slots: stop
            // and show the error instead of retrying.
            if (httpCode == 409) {
                InternalLogBuffer.log("PLAYBACK", "HTTP 409 – too many simultaneous streams, not retrying")
                // A 409 below the breaker threshold stops at once, with no provider penalty,
                // failover or reconnect. It is recorded under the literal kind "http_409" rather
                // than a classified one.
                LivePlaybackManager.player?.stop()
                com.obrivio.tv.admin.ChannelHealthTracker.recordError(LivePlaybackManager.currentChannelNameValue.orEmpty(), "http_409")
                LivePlaybackManager.notifyWatchdogUi(LivePlaybackManager.WatchdogUiEvent(
                    phase = "ERROR",
                    message = "Too many active streams.\nClose another stream or wait a moment, then press OK to retry.",
                    step = 5,
                    total = 5,
                    diagnostics = "http_409_too_many_streams",
                ))
                LivePlaybackManager.publishRemoteState()
                return
            }
            // Feed every player-error failure into the provider penalty board.
            LivePlaybackManager.appContext?.let { ctx ->
                val pid = com.obrivio.tv.data.LiveAlternateUrls.providerIdFor(LivePlaybackManager.currentUrlValue.orEmpty())
                    ?: "primary-xtream"
                com.obrivio.tv.data.ProviderHealthMonitor.recordStreamFailure(ctx, pid, error.errorCodeName ?: "UNKNOWN")
            }
            // Record the failure under the URL's actual providerId so
            // subsequent nextFor() calls skip it.
            // If the failing URL doesn't carry a providerId, the failure
            // tracking is skipped; without an alternate we fall through to
            // the reconnect path below.
            val failedUrl = LivePlaybackManager.currentUrlValue.orEmpty()
            if (failedUrl.isNotBlank()) {
                val failedProviderId = com.obrivio.tv.data.LiveAlternateUrls.providerIdFor(failedUrl)
                if (!failedProviderId.isNullOrBlank()) {
                    com.obrivio.tv.data.LiveAlternateUrls.recordFailure(failedProviderId, error.errorCodeName ?: "UNKNOWN")
                    // attemptedProviderIds only grows here. Both the failed provider and the
                    // chosen alternate are added, so nextFor won't hand back a provider already
                    // tried.
                    LivePlaybackManager.attemptedProviderIds += failedProviderId
                }
                val next = com.obrivio.tv.data.LiveAlternateUrls.nextFor(failedUrl, LivePlaybackManager.attemptedProviderIds)
                if (next != null) {
                    InternalLogBuffer.log(
                        "PLAYBACK",
                        "FAILOVER → switching to alternate provider=${next.providerId}",
                    )
                    com.obrivio.tv.data.LiveAlternateUrls.recordFederatedFailover()
                    // Once per session, toast the name of the BACKUP
                    // provider, resolved via ProviderRepository.
                    if (!LivePlaybackManager.federationToastShownThisSession) {
                        // The flag is set before the name lookup, so a null appContext or a failed
                        // lookup still uses up the one toast for this session.
                        LivePlaybackManager.federationToastShownThisSession = true
                        LivePlaybackManager.appContext?.let { ctx ->
                            val backupName = runCatching {
                                com.obrivio.tv.data.ProviderRepository.get(ctx).byId(next.providerId)?.name
                            }.getOrNull()?.takeIf { it.isNotBlank() } ?: "backup provider"
                            // The toast is posted to the main looper so it runs on the main thread
                            // whichever thread delivered this callback.
                            android.os.Handler(android.os.Looper.getMainLooper()).post {
                                runCatching { com.obrivio.tv.ui.HudsonBrand.toast(ctx, "Switched to backup provider: $backupName") }
                            }
                        }
                    }
                    // Surface RECOVERING on each failover swap so the UI
                    // shows progress until the next STATE_READY.
                    LivePlaybackManager.notifyWatchdogUi(LivePlaybackManager.WatchdogUiEvent(
                        phase = "RECOVERING",
                        message = "Switching source",
                        step = 4, total = 5,
                        diagnostics = "failover_to_${next.providerId}",
                    ))
                    LivePlaybackManager.appContext?.let { ctx ->
                        LivePlaybackManager.postDevToastThrottled(ctx, "DEV: failover → ${next.providerId}")
                    }
                    LivePlaybackManager.attemptedProviderIds += next.providerId
                    // The early return happens only with a context. If appContext is null,
                    // execution falls through to forceReconnect even though the alternate is
                    // already marked as attempted.
                    LivePlaybackManager.appContext?.let { ctx ->
                        LivePlaybackManager.play(ctx, next.url, LivePlaybackManager.currentChannelNameValue, LivePlaybackManager.currentChannelIndexValue)
                        LivePlaybackManager.publishRemoteState()
                        return
                    }
                }
            }
            // No alternate available — surface RECOVERING and force a reconnect.
            LivePlaybackManager.notifyWatchdogUi(LivePlaybackManager.WatchdogUiEvent(
                phase = "RECOVERING",
                message = "Recovering",
                step = 4, total = 5,
                diagnostics = "player_error_${error.errorCodeName}",
            ))
            LivePlaybackManager.forceReconnect("player_error_${error.errorCodeName}")
            LivePlaybackManager.publishRemoteState()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Readiness counts as recovery only while playWhenReady is true, so a paused-but-ready
            // player leaves escalation state untouched.
            if (playbackState == Player.STATE_READY && exo.playWhenReady) {
                LivePlaybackManager.markProgress(exo)
                LivePlaybackManager.refreshStreamType(exo, "state_ready")
                LivePlaybackManager.notifyWatchdogUi(LivePlaybackManager.WatchdogUiEvent("HIDE"))
                // Pending catch-up: seek to media-time 0 once the stream is ready, if seekable.
                if (LivePlaybackManager.pendingCatchupSeekToStart) {
                    // The flag is cleared before the seekability check, so the seek to 0 is
                    // attempted at most once per pending request, even when the item isn't
                    // seekable.
                    LivePlaybackManager.pendingCatchupSeekToStart = false
                    val seekable = runCatching { exo.isCurrentMediaItemSeekable }.getOrDefault(false)
                    // Duration and live offset feed only the log line below.
                    val dur = runCatching { exo.duration }.getOrDefault(C.TIME_UNSET)
                    val liveOffset = runCatching { exo.currentLiveOffset }.getOrDefault(C.TIME_UNSET)
                    android.util.Log.i("HudsonCatchup", "ready seekable=$seekable durationMs=$dur liveOffsetMs=$liveOffset")
                    if (seekable) runCatching { exo.seekTo(0L) }
                }
                // Confirmed playback resets the recovery ladder: heartbeat reconnect, escalation
                // history, and step back to 0.
                LivePlaybackManager.cancelHeartbeatReconnect()
                LivePlaybackManager.escalationEvents.clear()
                LivePlaybackManager.currentRecoveryStep = 0
                // Snapshot the bitrate of the currently-selected video
                // format for the per-channel health row.
                val videoBitrate = exo.videoFormat?.bitrate?.takeIf { it > 0 }?.toLong() ?: 0L
                com.obrivio.tv.admin.ChannelHealthTracker.recordPlaySuccess(LivePlaybackManager.currentChannelNameValue.orEmpty(), videoBitrate)
                // Confirmed playback → record a success for this URL's
                // provider. No-op for URLs we couldn't parse back to a
                // providerId.
                LivePlaybackManager.currentUrlValue?.let { urlSuccess ->
                    val pid = com.obrivio.tv.data.LiveAlternateUrls.providerIdFor(urlSuccess)
                    if (!pid.isNullOrBlank()) com.obrivio.tv.data.LiveAlternateUrls.recordSuccess(pid)
                }
            } else if (playbackState == Player.STATE_BUFFERING) {
                LivePlaybackManager.notifyWatchdogUi(LivePlaybackManager.WatchdogUiEvent("BUFFERING", message = "Buffering"))
                com.obrivio.tv.admin.ChannelHealthTracker.recordBufferEvent(LivePlaybackManager.currentChannelNameValue.orEmpty())
            } else if (playbackState == Player.STATE_ENDED &&
                (LivePlaybackManager.currentStreamType != LivePlaybackManager.StreamType.UNKNOWN
                    || !LivePlaybackManager.pausedForVod) &&
                !LivePlaybackManager.pausedForVod) {
                // Live-stream STATE_ENDED is usually a TRANSIENT broadcaster
                // end-of-segment, not "channel is gone". Try a LIGHT same-URL
                // reconnect first after a short pause; only if that is
                // rejected escalate to runRecoveryL5. Ignored while paused
                // for VOD.
                InternalLogBuffer.log(
                    "PLAYBACK",
                    "Live STATE_ENDED (broadcaster EOS) — light same-URL re-prepare (segment_end); watchdog escalates if no frames.",
                )
                // forceReconnect returns whether a reconnect was actually scheduled. Only a
                // rejection escalates to runRecoveryL5, and 200 ms is the settle delay before
                // re-preparing the same URL.
                val scheduled = LivePlaybackManager.forceReconnect("segment_end", drainMs = 200L)
                if (!scheduled) {
                    // Reconnect rejected: fall through to the L5 path so
                    // genuine dead channels still advance to a sibling source.
                    com.obrivio.tv.ui.WatchdogTelemetry.record(
                        com.obrivio.tv.ui.WatchdogTelemetry.Kind.STALL_DETECTED,
                        LivePlaybackManager.currentStreamType.name.lowercase(java.util.Locale.US),
                        "type=stream_ended (broadcaster EOS)",
                        LivePlaybackManager.currentChannelNameValue.orEmpty(),
                    )
                    LivePlaybackManager.appContext?.let { ctx -> com.obrivio.tv.admin.TelemetryCounters.inc(ctx, "stalls") }
                    // This path is reached only when not paused for VOD. Whatever the stream type,
                    // the clause combined with the trailing !pausedForVod admits exactly that
                    // case.
                    LivePlaybackManager.runRecoveryL5("stream_ended")
                }
            }
            // Remote state is published on every state change, including IDLE and an ENDED while
            // paused for VOD.
            LivePlaybackManager.publishRemoteState()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Local remote state is published first. The watch-party broadcast goes out only while
            // a party is active and this device holds the HOST role, so guest devices never echo
            // play/pause back.
            LivePlaybackManager.publishRemoteState()
            // "Keep Awake" (Settings → Playback): the shown player keeps the screen on while it plays, and only then.
            LivePlaybackManager.attachedPlayerViewRef?.get()?.keepScreenOn = isPlaying &&
                LivePlaybackManager.appContext?.let { com.obrivio.tv.data.AppPreferences.get(it).preventStandbyDuringPlayback } == true
            // Watch party: when THIS device is the host, broadcast every
            // play/pause change so guests stay in sync.
            if (com.obrivio.tv.watchparty.RemoteWatchPartyManager.isActive &&
                com.obrivio.tv.watchparty.RemoteWatchPartyManager.currentRole ==
                com.obrivio.tv.watchparty.RemoteWatchPartyManager.Role.HOST) {
                com.obrivio.tv.watchparty.RemoteWatchPartyManager.broadcastPlayPause(isPlaying)
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            LivePlaybackManager.publishRemoteState()
        }
    }
