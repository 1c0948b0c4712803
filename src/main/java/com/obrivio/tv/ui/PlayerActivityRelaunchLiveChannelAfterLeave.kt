package com.obrivio.tv.ui

import android.content.Intent
import android.util.Log
import com.obrivio.tv.data.GuideCacheStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Direct fullscreen-player relaunch on party teardown.
 *
 * Looks up the last channel in `GuideCacheStore`, builds the live URL via
 * `activity.buildLiveStreamUrlForChannel`, then starts PlayerActivity
 * directly in live mode. If the cache lookup fails, the channel is not
 * found or the URL is blank, falls back to `launchTvBoxHomeFallback`.
 * The activity is finished in every case.
 */
internal suspend fun relaunchLiveChannelAfterLeave(
    act: PlayerActivity,
    lastCh: String,
) {
    val tag = "PlayerActivity"
    val handoffSucceeded = runCatching {
        // Only the cache read runs on IO; URL building and the launch run on the caller's
        // dispatcher.
        val guideEntry = withContext(Dispatchers.IO) {
            GuideCacheStore(act).get()
        }
        val liveCh = guideEntry?.channels?.firstOrNull { it.id == lastCh }
        if (liveCh == null) {
            false
        } else {
            val url = act.buildLiveStreamUrlForChannel(liveCh)
            if (url.isBlank()) {
                false
            } else {
                val intent = Intent(act, PlayerActivity::class.java).apply {
                    // CLEAR_TASK with NEW_TASK replaces the whole task, so the new live player is
                    // the only activity left.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    putExtra("extra_playback_mode", "live")
                    putExtra("extra_stream_url", url)
                    putExtra("extra_channel_id", liveCh.id)
                    putExtra("extra_guide_channel_id", liveCh.id)
                    putExtra("extra_source", "wp_leave_fire")
                }
                Log.i(tag, "WP_LEAVE_RETURN_LIVE target=fullscreen_fire channelId=${liveCh.id} url=$url")
                act.startActivity(intent)
                true
            }
        }
    }.getOrElse {
        Log.e(tag, "WP_LEAVE_FIRE_LOOKUP_CRASH ${it.message}", it)
        false
    }
    if (!handoffSucceeded) {
        Log.w(tag, "WP_LEAVE_FIRE_FALLBACK_HOME — channel lookup failed for $lastCh")
        act.launchTvBoxHomeFallback(lastCh)
    }
    // Runs after either the live launch or the home fallback, so this player never stays open.
    act.finish()
}
