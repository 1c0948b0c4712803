/*
 * Receives remote-control commands as a JSON string inside a broadcast and acts on the trimmed,
 * lowercased "cmd" field. Depending on the command it writes preferences, changes the music stream
 * volume, publishes key, d-pad, back and home events on RemoteCommandBus, or starts an activity
 * with extras. Live TV commands all go through dispatchLiveCommand, which picks a target activity
 * from the home-style preferences. Series playback that first needs an episode ID looks it up on a
 * daemon thread and posts the launch back to the main looper. The volume paths share one timestamp
 * so that bursts of volume commands are thinned out. Failures are logged instead of being thrown
 * to the broadcast caller.
 */
package com.obrivio.tv.ui.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ContentIdNormalizer
import com.obrivio.tv.data.EntitlementManager
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.data.VodUrlResolver
import com.obrivio.tv.govee.GoveePrefs
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.remote.RemoteCommand
import com.obrivio.tv.remote.RemoteCommandBus
import com.obrivio.tv.ui.DVR.CloudUploader
import com.obrivio.tv.ui.DVR.DvrRecordingsActivity
import com.obrivio.tv.ui.FireHomeActivity
import com.obrivio.tv.ui.HomeActivity
import com.obrivio.tv.ui.LiveTvActivity
import com.obrivio.tv.ui.NextEpisodesActivity
import com.obrivio.tv.ui.PlayerActivity
import com.obrivio.tv.ui.SearchActivity
import com.obrivio.tv.ui.SeriesDetailsActivity
import com.obrivio.tv.ui.SeriesEpisodeNotificationStore
import com.obrivio.tv.ui.SettingsActivity
import com.obrivio.tv.ui.SparkHomeActivity
import com.obrivio.tv.ui.VodDetailsActivity
import com.obrivio.tv.ui.VodLibraryActivity
import com.obrivio.tv.ui.premium.HudsonPremiumActivity
import com.obrivio.tv.ui.tvbox.AccountInfoActivity
import com.obrivio.tv.ui.tvbox.TvBoxHomeActivity
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONObject

/**
 * All command handling happens in onReceive on the thread that delivers the broadcast. Only the
 * cloud DVR calls and the series episode lookups run on separate threads.
 */
class RemoteCommandReceiver : BroadcastReceiver() {
    @Volatile
    private var lastVolumeAtMs: Long = 0L

    /**
     * Validates the action and payload, parses the JSON once and branches on the command name.
     * Each branch checks its own required fields and returns early when they are missing, so an
     * incomplete command does nothing instead of opening a half-filled screen.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored silently.
        if (intent.action != "com.obrivio.tv.ACTION_REMOTE_COMMAND") return
        val json = intent.getStringExtra("extra_cmd").orEmpty()
        // The command ID is used only in log lines; when it is absent it becomes an empty string,
        // so logs still print.
        val commandId = intent.getStringExtra("extra_cmd_id").orEmpty().ifBlank { "" }
        // An empty or whitespace-only payload is logged and dropped before parsing, so JSONObject
        // is never handed a blank string.
        if (json.isBlank()) {
            InternalLogBuffer.log("COMMAND_FAILURE", "RemoteCommandReceiver empty payload id=$commandId")
            return
        }
        // A malformed payload or an exception thrown by any branch below ends up in the single
        // catch at the end. The broadcast is then logged and dropped without crashing the
        // receiver.
        try {
            val root = JSONObject(json)
            // Matching is case-insensitive and ignores surrounding spaces; for example " Live:Tune
            // " becomes "live:tune". A missing "cmd" field becomes an empty name.
            val cmd = root.optString("cmd").trim().lowercase(Locale.US)
            when (cmd) {
                "settings:set" -> {
                    // Settings may arrive nested under "settings" or as top-level keys of the
                    // command object. In the second case the root also holds "cmd", but
                    // applySettingsPatch reads only the keys it knows, so that extra field is
                    // ignored.
                    val payload = root.optJSONObject("settings") ?: root
                    val prefs = AppPreferences.get(context.applicationContext)
                    applySettingsPatch(context.applicationContext, prefs, payload)
                }
                "live:channel_next", "live:channel_previous", "live:next", "live:previous", "live:selectcategory", "live:tune" -> {
                    // The tune fields may sit under "data", under "channel" or directly on the
                    // root object; the first of these that exists is used, and the others are not
                    // merged in.
                    if (cmd == "live:tune") {
                        val data = root.optJSONObject("data") ?: root.optJSONObject("channel") ?: root
                        val normalizedChannelId = normalizeContentId(
                            data.optString("channelId").ifBlank { data.optString("") }
                        )
                        val categoryId = data.optString("categoryId")
                        // A tune without a usable channel ID is logged with the full payload and
                        // dropped. No activity is started.
                        if (normalizedChannelId.isBlank()) {
                            Log.w("RemoteCommandReceiver", "live:tune missing channelId id=$commandId payload=$json")
                            InternalLogBuffer.log("COMMAND_FAILURE", "live:tune missing channelId id=$commandId payload=$json")
                            return
                        }
                        // The normalized channel ID and the category are passed on separately, so
                        // the target screen gets them as extras as well as inside the raw JSON.
                        dispatchLiveCommand(context, "live:tune", json, normalizedChannelId, categoryId)
                        return
                    }
                    // Selecting a category always goes to LiveTvActivity, whatever the home style.
                    // It does not go through dispatchLiveCommand, and a blank category ID is
                    // dropped without a log entry.
                    if (cmd == "live:selectcategory") {
                        val categoryId = root.optString("categoryId").trim()
                        if (categoryId.isBlank()) return
                        val launch = Intent(context, LiveTvActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        }
                        context.startActivity(launch)
                        // The forward stays inside this package because of setPackage. It carries
                        // the original JSON unchanged, and the category ID is not copied into a
                        // separate extra.
                        val fwd = Intent("com.obrivio.tv.ACTION_REMOTE_INTERNAL").apply {
                            setPackage(context.packageName)
                            putExtra("extra_cmd", "live:selectcategory")
                            putExtra("extra_json", json)
                        }
                        context.sendBroadcast(fwd)
                        return
                    }
                    // Channel aliases map onto the plain next/previous live commands.
                    val liveCmd = if (cmd == "live:channel_next" || cmd == "live:next") "live:next" else "live:previous"
                    dispatchLiveCommand(context, liveCmd, json)
                }
                "volume:delta" -> {
                    // The delta is clamped to −8..8 before use, so 20 becomes 8. A zero delta,
                    // including a missing field, is ignored before the throttle timestamp is
                    // touched.
                    val delta = root.optInt("delta", 0).coerceIn(-8, 8)
                    if (delta == 0) return
                    val now = SystemClock.elapsedRealtime()
                    // Commands less than 100 ms after the last accepted volume change are dropped.
                    // The timestamp is updated only for commands that pass.
                    if (now - lastVolumeAtMs < 100L) return
                    lastVolumeAtMs = now
                    runCatching {
                        // If the audio service cannot be obtained, the rest of the command is
                        // skipped and nothing is logged.
                        val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
                        val direction = if (delta > 0) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
                        // Each command changes the volume by at most two system steps, whatever
                        // the clamped delta is. A delta of 5 raises twice, a delta of −1 lowers
                        // once.
                        val steps = abs(delta).coerceAtMost(2)
                        repeat(steps) {
                            // Flags of 0 ask the system for no volume UI or sound. The app's own
                            // overlay is refreshed right after from the resulting stream volume.
                            am.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                direction,
                                0,
                            )
                        }
                        VolumeOverlayController.emitFromCurrentAudio(context.applicationContext, "MOBILE")
                    }.onFailure {
                        InternalLogBuffer.log("COMMAND_FAILURE", "volume:delta failed delta=$delta", it)
                    }
                }
                "volume:set" -> {
                    // "value" is read first and "volumePercent" is the fallback. When both are
                    // missing, the result is −1, which the range check below rejects.
                    val percent = root.optInt("value", root.optInt("volumePercent", -1))
                    if (percent !in 0..100) return
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastVolumeAtMs < 100L) return
                    lastVolumeAtMs = now
                    runCatching {
                        val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
                        // Clamping the maximum to at least 1 keeps the percentage mapping defined
                        // even if the stream reports a maximum of 0.
                        val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                        // The percentage is scaled to the stream's index range and truncated. For
                        // example, 50 % of a maximum of 15 gives 7.5, which becomes 7, and 100 %
                        // gives exactly the maximum.
                        val wanted = ((percent.coerceIn(0, 100) / 100f) * maxVol).toInt().coerceIn(0, maxVol)
                        am.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            wanted,
                            0,
                        )
                        VolumeOverlayController.emitFromCurrentAudio(context.applicationContext, "MOBILE")
                    }.onFailure {
                        InternalLogBuffer.log("COMMAND_FAILURE", "volume:set failed percent=$percent", it)
                    }
                }
                "key" -> {
                    // A missing keyCode reads as 0 and is ignored.
                    val keyCode = root.optInt("keyCode", 0)
                    if (keyCode == 0) return
                    // Volume up, down and mute are handled here directly and never reach the bus.
                    // Every other key code is published for whichever screen is listening.
                    val handled = handleVolumeKey(context, keyCode)
                    if (handled) return
                    RemoteCommandBus.publish(RemoteCommand.Key(keyCode))
                }
                "playpause" -> RemoteCommandBus.publish(RemoteCommand.PlayPause)
                "dpad" -> {
                    // The direction is only lowercased and checked for blank. Any other string is
                    // published unchanged, so listeners must cope with values they do not expect.
                    val dir = root.optString("direction").trim().lowercase(Locale.US)
                    if (dir.isBlank()) return
                    RemoteCommandBus.publish(RemoteCommand.Dpad(dir))
                }
                "back" -> RemoteCommandBus.publish(RemoteCommand.Back)
                "home" -> {
                    // The home screen is chosen in fixed priority: TV box, then premium, then
                    // Spark only with the "home_spark" entitlement, then Fire only with the
                    // "home_classic" entitlement, and otherwise HomeActivity. A Spark or Fire
                    // preference without its entitlement falls through to HomeActivity.
                    val home =
                        when {
                            AppPreferences.get(context).isTvBoxHome() -> TvBoxHomeActivity::class.java
                            AppPreferences.get(context).isPremiumHome() -> HudsonPremiumActivity::class.java
                            AppPreferences.get(context).isSparkHome() &&
                                EntitlementManager.isActive(context, "home_spark") ->
                                SparkHomeActivity::class.java
                            AppPreferences.get(context).isFireHome() &&
                                EntitlementManager.isActive(context, "home_classic") ->
                                FireHomeActivity::class.java
                            else -> HomeActivity::class.java
                        }
                    val launch = Intent(context, home).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                    // The activity is started first and the Home event is published afterwards, so
                    // a listener that is already running also learns of the request.
                    context.startActivity(launch)
                    RemoteCommandBus.publish(RemoteCommand.Home)
                }
                "live:open" -> dispatchLiveCommand(context, "live:open", json)
                "nav:open" -> {
                    // The "screen" field is used when the first lookup comes back blank. Matching
                    // is case-insensitive, and any name that is not recognised opens HomeActivity.
                    val screen = root.optString("").ifBlank { root.optString("screen") }.trim()
                    when (screen.lowercase(Locale.US)) {
                        "upcoming", "nextepisodes", "next_episodes" -> {
                            val launch = Intent(context, NextEpisodesActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            }
                            context.startActivity(launch)
                        }
                        "livetv", "live" -> dispatchLiveCommand(context, "live:open", "{\"cmd\":\"live:open\"}")
                        "movies" -> {
                            val launch = Intent(context, VodLibraryActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                putExtra("", "movies")
                            }
                            context.startActivity(launch)
                        }
                        "series", "tvshows", "tv" -> {
                            val launch = Intent(context, VodLibraryActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                putExtra("", "series")
                            }
                            context.startActivity(launch)
                        }
                        "search" -> {
                            val launch = Intent(context, SearchActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            }
                            context.startActivity(launch)
                        }
                        "dvr" -> {
                            val launch = Intent(context, DvrRecordingsActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            }
                            context.startActivity(launch)
                        }
                        "settings" -> {
                            // On the TV box home style the settings request opens the account
                            // screen instead of SettingsActivity.
                            val cls = if (AppPreferences.get(context).isTvBoxHome()) AccountInfoActivity::class.java else SettingsActivity::class.java
                            val launch = Intent(context, cls).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            }
                            context.startActivity(launch)
                        }
                        else -> {
                            val launch = Intent(context, HomeActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            }
                            context.startActivity(launch)
                        }
                    }
                }
                "search:open" -> {
                    // "text" takes priority over "query". A non-blank query is sent with append
                    // set to false, so it replaces any existing search text; without one, the
                    // search screen simply opens.
                    val query = root.optString("text").ifBlank { root.optString("query") }.trim()
                    val launch = Intent(context, SearchActivity::class.java).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP,
                        )
                        if (query.isNotBlank()) {
                            putExtra("extra_remote_query_text", query)
                            putExtra("extra_remote_append", false)
                        }
                    }
                    context.startActivity(launch)
                }
                "search:type" -> {
                    // Typing requires non-blank text. "append" defaults to false, so unless the
                    // sender asks for appending, the text replaces what is already in the search
                    // field.
                    val text = root.optString("text").ifBlank { root.optString("query") }.trim()
                    if (text.isBlank()) return
                    val append = root.optBoolean("append", false)
                    val launch = Intent(context, SearchActivity::class.java).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP,
                        )
                        putExtra("extra_remote_query_text", text)
                        putExtra("extra_remote_append", append)
                    }
                    context.startActivity(launch)
                }
                "series:favorite_toggle", "movie:favorite_toggle", "movie:watch_later_toggle", "series:watch_later_toggle", "series:subscribe_toggle" -> {
                    // Each of the five commands maps to exactly one toggle on AppPreferences.
                    // Sending the same command twice therefore flips the flag back. A blank ID
                    // after normalization does nothing.
                    val id = normalizeContentId(root.optString(""))
                    if (id.isBlank()) return
                    val prefs = AppPreferences.get(context.applicationContext)
                    when (cmd) {
                        "series:favorite_toggle" -> prefs.toggleSeriesFavorite(id)
                        "movie:favorite_toggle" -> prefs.toggleMovieFavorite(id)
                        "movie:watch_later_toggle" -> prefs.toggleMovieWatchLater(id)
                        "series:watch_later_toggle" -> prefs.toggleSeriesWatchLater(id)
                        "series:subscribe_toggle" -> prefs.toggleSeriesFollow(id)
                    }
                }
                // Cloud DVR recordings are renamed or deleted on a background thread.
                "dvr:rename", "dvr:delete" -> {
                    // Both DVR commands need a recording ID; without one they are logged as
                    // failures and no thread is started.
                    val recId = root.optString("recId").trim()
                    if (recId.isBlank()) {
                        InternalLogBuffer.log("COMMAND_FAILURE", "$cmd missing recId id=$commandId")
                        return
                    }
                    // "title" takes priority over "folder" and is used only by rename. A rename
                    // with a blank title changes nothing, but it still writes the success log line
                    // below.
                    val title = root.optString("title").ifBlank { root.optString("folder") }.trim()
                    // The application context is captured because the thread can outlive this
                    // broadcast's context.
                    val appCtx = context.applicationContext
                    Thread {
                        try {
                            // The recording is found by ID in the list returned by CloudUploader.
                            // The list call runs on this new thread, not on the receiver's thread.
                            val rec = CloudUploader.list(appCtx).find { it.id == recId }
                            if (rec == null) {
                                Log.w("RemoteCommandReceiver", "$cmd: recId $recId not found")
                                return@Thread
                            }
                            if (cmd == "dvr:delete") CloudUploader.delete(appCtx, rec)
                            else if (title.isNotBlank()) CloudUploader.retitle(appCtx, rec, title)
                            InternalLogBuffer.log("COMMAND", "$cmd recId=$recId")
                        } catch (t: Throwable) {
                            Log.w("RemoteCommandReceiver", "$cmd failed: ${t.message}")
                        }
                    }.start()
                }
                "series:play" -> {
                    // The category is passed along only so the fallback details screen can receive
                    // it when no first episode can be found.
                    val seriesId = normalizeContentId(root.optString(""))
                    if (seriesId.isBlank()) return
                    val categoryId = root.optString("categoryId").trim()
                    playSeriesFirstEpisodeAsync(context, seriesId, categoryId)
                }
                "series:open_details" -> {
                    val seriesId = normalizeContentId(root.optString(""))
                    // Unlike series:play, a missing ID here is logged with the full payload before
                    // the command is dropped.
                    if (seriesId.isBlank()) {
                        Log.w("RemoteCommandReceiver", "series:open_details missing id id=$commandId payload=$json")
                        InternalLogBuffer.log("COMMAND_FAILURE", "series:open_details missing id id=$commandId payload=$json")
                        return
                    }
                    // Title, poster and category are optional. Blank values are still put into the
                    // intent as empty strings instead of being left out.
                    val name = root.optString("title").trim()
                    val cover = root.optString("posterUrl").trim()
                    val categoryId = root.optString("categoryId").trim()
                    val launch = Intent(context, SeriesDetailsActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        putExtra("extra_series_id", seriesId)
                        putExtra("extra_series_name", name)
                        putExtra("extra_series_cover", cover)
                        putExtra("extra_category_id", categoryId)
                    }
                    context.startActivity(launch)
                }
                "series:play_episode" -> {
                    // The series ID is required; the episode ID and the season and episode numbers
                    // are all optional, with −1 meaning that a number is absent.
                    val seriesId = normalizeContentId(root.optString(""))
                    if (seriesId.isBlank()) return
                    val episodeId = normalizeContentId(root.optString("episodeId"))
                    val season = root.optInt("season", -1)
                    val episode = root.optInt("episode", -1)
                    // The episode is marked watched only when both numbers are positive. Any
                    // failure in the store is swallowed, so it never blocks playback.
                    if (season > 0 && episode > 0) {
                        runCatching {
                            SeriesEpisodeNotificationStore(context.applicationContext).markWatched(seriesId, season, episode)
                        }
                    }
                    // Playback is chosen in this order: an explicit episode ID plays directly;
                    // otherwise positive season and episode numbers are looked up on the server;
                    // otherwise the first episode is played.
                    if (episodeId.isNotBlank()) {
                        launchSeriesEpisodePlayback(
                            context,
                            seriesId,
                            episodeId,
                            season,
                            episode,
                            positionMs = root.optLong("positionMs", 0L),
                            durationMs = root.optLong("durationMs", 0L),
                        )
                    } else if (season > 0 && episode > 0) {
                        val categoryId = root.optString("categoryId").trim()
                        playSeriesEpisodeByNumberAsync(context, seriesId, categoryId, season, episode)
                    } else {
                        val categoryId = root.optString("categoryId").trim()
                        playSeriesFirstEpisodeAsync(context, seriesId, categoryId)
                    }
                }
                "vod:open_details" -> {
                    val rawType = root.optString("").trim().lowercase(Locale.US).ifBlank { "movies" }
                    // The type is forced to one of two values. "series" stays, and anything else,
                    // including blank or unknown text, becomes "movies".
                    val type = if (rawType == "series") "series" else "movies"
                    val id = normalizeContentId(root.optString(""))
                    if (id.isBlank()) {
                        Log.w("RemoteCommandReceiver", "vod:open_details missing id id=$commandId payload=$json")
                        InternalLogBuffer.log("COMMAND_FAILURE", "vod:open_details missing id id=$commandId payload=$json")
                        return
                    }
                    // Title, poster, category and container extension are optional and are passed
                    // on as empty strings when missing.
                    val title = root.optString("title").trim()
                    val poster = root.optString("posterUrl").trim()
                    val categoryId = root.optString("categoryId").trim()
                    val containerExt = root.optString("containerExt").trim()
                    val launch = Intent(context, VodDetailsActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        putExtra("", type)
                        putExtra("", id)
                        putExtra("", title)
                        putExtra("vod_cover", poster)
                        putExtra("vod_category_id", categoryId)
                        putExtra("vod_container_ext", containerExt)
                    }
                    context.startActivity(launch)
                }
                "" -> {
                    val type = if (root.optString("").trim().lowercase(Locale.US) == "series") "series" else "movies"
                    val launch = Intent(context, VodLibraryActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        putExtra("", type)
                    }
                    context.startActivity(launch)
                }
                "movie:play" -> {
                    // This command can also start series playback when its type field says
                    // "series". Any other type value takes the movie path.
                    val isSeries = root.optString("").trim().lowercase(Locale.US) == "series"
                    if (isSeries) {
                        val seriesId = normalizeContentId(root.optString(""))
                        if (seriesId.isBlank()) return
                        val episodeId = normalizeContentId(root.optString("episodeId"))
                        val season = root.optInt("season", -1)
                        val episode = root.optInt("episode", -1)
                        // With an episode ID the episode plays directly. Without one this path
                        // always falls back to the first episode; it never uses season and episode
                        // numbers, unlike series:play_episode.
                        if (episodeId.isNotBlank()) {
                            launchSeriesEpisodePlayback(
                                context,
                                seriesId,
                                episodeId,
                                season,
                                episode,
                                positionMs = root.optLong("positionMs", 0L),
                                durationMs = root.optLong("durationMs", 0L),
                            )
                        } else {
                            val categoryId = root.optString("categoryId").trim()
                            playSeriesFirstEpisodeAsync(context, seriesId, categoryId)
                        }
                    } else {
                        // A movie needs a normalized ID. A blank title is allowed and is replaced
                        // during the launch.
                        val movieId = normalizeContentId(root.optString(""))
                        if (movieId.isBlank()) return
                        val title = root.optString("title").trim()
                        launchMoviePlayback(
                            context,
                            movieId,
                            title,
                            positionMs = root.optLong("positionMs", 0L),
                            durationMs = root.optLong("durationMs", 0L),
                        )
                    }
                }
                else -> {
                    // Unknown commands are logged at info level and in the failure buffer with the
                    // full payload. Nothing else happens.
                    Log.i("RemoteCommandReceiver", "Unhandled cmd=$cmd$commandId payload=$json")
                    InternalLogBuffer.log("COMMAND_FAILURE", "Unhandled remote command id=$commandId cmd=$cmd payload=$json")
                }
            }
        } catch (t: Throwable) {
            Log.e("RemoteCommandReceiver", "Failed to parse remote command id=$commandId payload=$json", t)
            InternalLogBuffer.log("COMMAND_FAILURE", "Failed to parse command id=$commandId payload=$json", t)
        }
    }

    /**
     * Applies a partial settings update: only keys present in the JSON are written, and absent
     * keys leave their preference unchanged. Each read uses the current value as its fallback, so
     * a value that cannot be converted keeps the old setting. For example, "yes" for a boolean key
     * leaves it as it was.
     */
    private fun applySettingsPatch(
        context: Context,
        prefs: AppPreferences,
        settings: JSONObject,
    ) {
        // org.json's optBoolean also accepts the strings "true" and "false" in any case, so "TRUE"
        // sets this flag.
        if (settings.has("hideAdultChannels")) prefs.hideAdultChannels = settings.optBoolean("hideAdultChannels", prefs.hideAdultChannels)
        if (settings.has("showAdultContent")) prefs.showAdultContent = settings.optBoolean("showAdultContent", prefs.showAdultContent)
        if (settings.has("showDockFavorites")) prefs.showDockFavorites = settings.optBoolean("showDockFavorites", prefs.showDockFavorites)
        if (settings.has("showDockWatchLater")) prefs.showDockWatchLater = settings.optBoolean("showDockWatchLater", prefs.showDockWatchLater)
        // String settings are stored exactly as sent, without trimming or checking against allowed
        // values.
        if (settings.has("liveGuideMode")) prefs.liveGuideMode = settings.optString("liveGuideMode", prefs.liveGuideMode)
        if (settings.has("dvrSaveLocation")) prefs.dvrSaveLocation = settings.optString("dvrSaveLocation", prefs.dvrSaveLocation)
        if (settings.has("dvrEnablePreview")) prefs.dvrEnablePreview = settings.optBoolean("dvrEnablePreview", prefs.dvrEnablePreview)
        if (settings.has("timeShiftEnabled")) prefs.timeShiftEnabled = settings.optBoolean("timeShiftEnabled", prefs.timeShiftEnabled)
        // The JSON key differs from the property name here; senders must use "timeShiftDebugInfo".
        if (settings.has("timeShiftDebugInfo")) prefs.timeShiftShowDebugInfo = settings.optBoolean("timeShiftDebugInfo", prefs.timeShiftShowDebugInfo)
        if (settings.has("showDvrBufferProgressBar")) prefs.showDvrBufferProgressBar = settings.optBoolean("showDvrBufferProgressBar", prefs.showDvrBufferProgressBar)
        if (settings.has("playbackWatchdogEnabled")) prefs.playbackWatchdogEnabled = settings.optBoolean("playbackWatchdogEnabled", prefs.playbackWatchdogEnabled)
        if (settings.has("playbackWatchdogLevel")) prefs.playbackWatchdogLevel = settings.optString("playbackWatchdogLevel", prefs.playbackWatchdogLevel)
        if (settings.has("stabilityBufferMode")) prefs.stabilityBufferMode = settings.optString("stabilityBufferMode", prefs.stabilityBufferMode)
        if (settings.has("qualityFallbackMode")) prefs.qualityFallbackMode = settings.optString("qualityFallbackMode", prefs.qualityFallbackMode)
        // optInt truncates numbers and parses numeric strings. For example, 2.9 becomes 2 and "30"
        // becomes 30, and there is no range check here.
        if (settings.has("watchdogCooldownSeconds")) prefs.watchdogCooldownSeconds = settings.optInt("watchdogCooldownSeconds", prefs.watchdogCooldownSeconds)
        if (settings.has("watchdogDiagnosticsOverlay")) prefs.watchdogDiagnosticsOverlay = settings.optBoolean("watchdogDiagnosticsOverlay", prefs.watchdogDiagnosticsOverlay)
        if (settings.has("showVolumeOverlay")) prefs.showVolumeOverlay = settings.optBoolean("showVolumeOverlay", prefs.showVolumeOverlay)
        if (settings.has("adaptiveQualityAssistEnabled")) prefs.adaptiveQualityAssistEnabled = settings.optBoolean("adaptiveQualityAssistEnabled", prefs.adaptiveQualityAssistEnabled)
        if (settings.has("adaptiveQualityAssistAggressiveness")) prefs.adaptiveQualityAssistAggressiveness = settings.optString("adaptiveQualityAssistAggressiveness", prefs.adaptiveQualityAssistAggressiveness)
        if (settings.has("adaptiveQualityAssistMaxTier")) prefs.adaptiveQualityAssistMaxTier = settings.optInt("adaptiveQualityAssistMaxTier", prefs.adaptiveQualityAssistMaxTier)
        if (settings.has("adaptiveQualityAssistStabilityWindowMinutes")) prefs.adaptiveQualityAssistStabilityWindowMinutes = settings.optInt("adaptiveQualityAssistStabilityWindowMinutes", prefs.adaptiveQualityAssistStabilityWindowMinutes)
        if (settings.has("autoStabilizeUnstableChannels")) prefs.autoStabilizeUnstableChannels = settings.optBoolean("autoStabilizeUnstableChannels", prefs.autoStabilizeUnstableChannels)
        // The JSON key "miniPlayerOnHome" writes the enableMiniPreview property; the names do not
        // match.
        if (settings.has("miniPlayerOnHome")) prefs.enableMiniPreview = settings.optBoolean("miniPlayerOnHome", prefs.enableMiniPreview)
        if (settings.has("pseudoTvPreferSynology")) prefs.pseudoTvPreferSynology = settings.optBoolean("pseudoTvPreferSynology", prefs.pseudoTvPreferSynology)
        if (settings.has("parentalLockEnabled")) prefs.parentalLockEnabled = settings.optBoolean("parentalLockEnabled", prefs.parentalLockEnabled)
        // Tokens, keys and passwords are written as plain strings exactly as received. An empty
        // string in the JSON overwrites any stored value.
        if (settings.has("tmdbReadToken")) prefs.tmdbReadToken = settings.optString("tmdbReadToken", prefs.tmdbReadToken)
        if (settings.has("tvdbApiKey")) prefs.tvdbApiKey = settings.optString("tvdbApiKey", prefs.tvdbApiKey)
        // The list arrives under "tvdbEnabledLists" and is stored as a single CSV string without
        // being split or checked.
        if (settings.has("tvdbEnabledLists")) prefs.tvdbEnabledListsCsv = settings.optString("tvdbEnabledLists", prefs.tvdbEnabledListsCsv)
        if (settings.has("webDavBaseUrl")) prefs.webDavBaseUrl = settings.optString("webDavBaseUrl", prefs.webDavBaseUrl)
        if (settings.has("webDavUsername")) prefs.webDavUsername = settings.optString("webDavUsername", prefs.webDavUsername)
        if (settings.has("webDavPassword")) prefs.webDavPassword = settings.optString("webDavPassword", prefs.webDavPassword)
        // The separate preference object is created only when at least one of its two keys is
        // present, so other patches never touch it.
        if (settings.has("goveeEnabled") || settings.has("goveeApiKey")) {
            val govee = GoveePrefs(context)
            if (settings.has("goveeEnabled")) govee.enabled = settings.optBoolean("goveeEnabled", govee.enabled)
            if (settings.has("goveeApiKey")) govee.apiKey = settings.optString("goveeApiKey", govee.apiKey)
        }
    }

    /**
     * Every ID-based command sends its raw ID through this one normalizer before the blank check,
     * so an ID is considered missing only after normalization.
     */
    private fun normalizeContentId(raw: String): String = ContentIdNormalizer.normalize(raw)

    /**
     * Returns true for volume up, down and mute even when the change is throttled or the audio
     * service is missing, so these keys are never published to the bus. Returns false for every
     * other key code.
     */
    private fun handleVolumeKey(context: Context, keyCode: Int): Boolean {
        val direction = when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> AudioManager.ADJUST_RAISE
            KeyEvent.KEYCODE_VOLUME_DOWN -> AudioManager.ADJUST_LOWER
            KeyEvent.KEYCODE_VOLUME_MUTE -> AudioManager.ADJUST_TOGGLE_MUTE
            else -> return false
        }
        val now = SystemClock.elapsedRealtime()
        // Volume keys use a 70 ms window, shorter than the 100 ms used by volume:delta and
        // volume:set. Because the timestamp is shared, a key within 70 ms of any accepted volume
        // change is swallowed.
        if (now - lastVolumeAtMs < 70L) return true
        lastVolumeAtMs = now
        val audioManager =
            context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return true
        // Mute uses ADJUST_TOGGLE_MUTE, so repeated mute keys switch between muted and unmuted.
        runCatching {
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                direction,
                0,
            )
            VolumeOverlayController.emitFromCurrentAudio(context.applicationContext, "MOBILE")
        }.onFailure {
            InternalLogBuffer.log("COMMAND_FAILURE", "Volume command failed keyCode=$keyCode", it)
        }
        return true
    }

    /**
     * Checks that server credentials are stored, optionally saves a resume point, resolves the
     * movie stream URL and starts PlayerActivity. Each step can stop the launch only by logging;
     * nothing is thrown to the caller.
     */
    private fun launchMoviePlayback(
        context: Context,
        movieId: String,
        title: String,
        positionMs: Long = 0L,
        durationMs: Long = 0L,
    ) {
        val prefs = AppPreferences.get(context.applicationContext)
        val baseUrl = prefs.baseUrl.trim().trimEnd('/')
        val username = prefs.username.trim()
        val password = prefs.password.trim()
        // All three stored values must be non-blank after trimming. Otherwise the launch is logged
        // as a failure and PlayerActivity is not started.
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
            InternalLogBuffer.log("COMMAND_FAILURE", "vod:play missing Xtream credentials")
            return
        }
        // A resume point is saved under the movie ID only when both position and duration are
        // positive. Store errors are ignored.
        if (positionMs > 0L && durationMs > 0L) {
            runCatching { VodProgressStore(context.applicationContext).saveProgress(movieId, positionMs, durationMs) }
        }
        // The stream URL comes from VodUrlResolver instead of being built here as it is for
        // episodes.
        val streamUrl = VodUrlResolver.resolveMovieUrl(context, movieId, "")
        val launch = Intent(context, PlayerActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("extra_stream_url", streamUrl)
            putExtra("extra_playback_mode", "")
            putExtra("", "movies")
            putExtra("", movieId)
            // A blank title is replaced with "Movie" so the player always receives a non-empty
            // title.
            putExtra("", title.ifBlank { "Movie" })
            putExtra("", "")
            putExtra("vod_container_ext", "")
        }
        // Failures to start the player, for example a missing activity, are logged instead of
        // escaping the receiver.
        runCatching { context.startActivity(launch) }
            .onFailure { InternalLogBuffer.log("COMMAND_FAILURE", "Failed launching movie playback id=$movieId", it) }
    }

    /**
     * Builds an episode stream URL from the stored server credentials and the episode ID,
     * optionally saves a resume point and starts PlayerActivity. It is called both directly from
     * onReceive and, through the main looper, from the two background lookups.
     */
    private fun launchSeriesEpisodePlayback(
        context: Context,
        seriesId: String,
        episodeId: String,
        season: Int,
        episode: Int,
        positionMs: Long = 0L,
        durationMs: Long = 0L,
    ) {
        val prefs = AppPreferences.get(context.applicationContext)
        val baseUrl = prefs.baseUrl.trim().trimEnd('/')
        val username = prefs.username.trim()
        val password = prefs.password.trim()
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
            InternalLogBuffer.log("COMMAND_FAILURE", "series:play_episode missing Xtream credentials")
            return
        }
        if (positionMs > 0L && durationMs > 0L) {
            // Progress is keyed by the episode ID, not the series ID, so each episode has its own
            // resume point.
            runCatching { VodProgressStore(context.applicationContext).saveProgress(episodeId, positionMs, durationMs) }
        }
        // Trailing slashes were removed from the base URL, so a base ending in "/" still gives one
        // slash before "series". The result has the form base/series/username/password/episodeId.
        val streamUrl = "$baseUrl/series/$username/$password/$episodeId"
        val launch = Intent(context, PlayerActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("extra_stream_url", streamUrl)
            putExtra("extra_playback_mode", "")
            putExtra("", "series")
            putExtra("", episodeId)
            putExtra("series_id", seriesId)
            // Season and episode numbers are added only when positive, so callers that pass −1
            // leave those extras out entirely.
            if (season > 0) putExtra("season_number", season)
            if (episode > 0) putExtra("episode_number", episode)
        }
        runCatching { context.startActivity(launch) }
            .onFailure {
                InternalLogBuffer.log("COMMAND_FAILURE", "Failed launching series episode playback series=$seriesId episode=$episodeId", it)
            }
    }

    /**
     * Looks up the first episode of a series on a background thread and plays it. If the lookup
     * fails or returns nothing, it opens the series details screen instead. The credential check
     * runs on the calling thread, so no thread is started without credentials.
     */
    private fun playSeriesFirstEpisodeAsync(context: Context, seriesId: String, categoryId: String) {
        val appCtx = context.applicationContext
        val prefs = AppPreferences.get(appCtx)
        val baseUrl = prefs.baseUrl.trim()
        val username = prefs.username.trim()
        val password = prefs.password.trim()
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
            InternalLogBuffer.log("COMMAND_FAILURE", "series:play missing Xtream credentials")
            return
        }
        // A daemon thread does the network call, so it will not keep the process alive if
        // everything else finishes.
        thread(isDaemon = true, name = "remote-series-first-episode") {
            // Both an exception and a failed Result become null here, so every lookup problem
            // takes the same fallback path.
            val first = runCatching {
                XtreamClient(baseUrl, username, password).getSeriesFirstEpisode(seriesId).getOrNull()
            }.getOrNull()
            if (first == null) {
                InternalLogBuffer.log("COMMAND_FAILURE", "series:play could not resolve first episode series=$seriesId")
                // The fallback screen receives only the series ID and category; no name or poster
                // is available on this path.
                val fallback = Intent(appCtx, SeriesDetailsActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("extra_series_id", seriesId)
                    putExtra("extra_category_id", categoryId)
                }
                // Activities are started from the main looper and not from the worker thread; a
                // start failure there is swallowed without logging.
                Handler(Looper.getMainLooper()).post {
                    runCatching { appCtx.startActivity(fallback) }
                }
                return@thread
            }
            Handler(Looper.getMainLooper()).post {
                // The found episode is always launched as season 1, episode 1, whatever numbers
                // the server data gives it.
                launchSeriesEpisodePlayback(appCtx, seriesId, first.id, 1, 1)
            }
        }
    }

    /**
     * Resolves an episode ID by season and episode number on a background thread, then plays it.
     * If the numbers cannot be resolved, it falls back to the first-episode path.
     */
    private fun playSeriesEpisodeByNumberAsync(
        context: Context,
        seriesId: String,
        categoryId: String,
        season: Int,
        episode: Int,
    ) {
        val appCtx = context.applicationContext
        val prefs = AppPreferences.get(appCtx)
        val baseUrl = prefs.baseUrl.trim()
        val username = prefs.username.trim()
        val password = prefs.password.trim()
        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
            InternalLogBuffer.log("COMMAND_FAILURE", "series:play_episode missing Xtream credentials")
            return
        }
        thread(isDaemon = true, name = "remote-series-episode-number") {
            val info = runCatching {
                XtreamClient(baseUrl, username, password).getSeriesInfo(seriesId).getOrNull()
            }.getOrNull()
            // The numbers are treated as 1-based positions in the returned lists. Season 2,
            // episode 3 reads index 1 of the seasons and index 2 of that season's episodes, and
            // values below 1 become index 0. The lookup uses list order, not any number stored on
            // the episode.
            val seasonIndex = (season - 1).coerceAtLeast(0)
            val episodeIndex = (episode - 1).coerceAtLeast(0)
            val resolved =
                info?.seasons
                    ?.getOrNull(seasonIndex)
                    ?.episodes
                    ?.getOrNull(episodeIndex)
                    ?.id
                    ?.trim()
                    .orEmpty()
            // A missing series, season or episode, or a blank ID, leads to the same result: the
            // failure is logged and the first episode is played instead.
            if (resolved.isBlank()) {
                InternalLogBuffer.log(
                    "COMMAND_FAILURE",
                    "series:play_episode unresolved series=$seriesId season=$season episode=$episode",
                )
                Handler(Looper.getMainLooper()).post {
                    // The fallback is posted to the main looper, and it then starts its own lookup
                    // thread; this thread does not call it directly.
                    playSeriesFirstEpisodeAsync(appCtx, seriesId, categoryId)
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    launchSeriesEpisodePlayback(appCtx, seriesId, resolved, season, episode)
                }
            }
        }
    }

    /**
     * Sends a live command to the screen that matches the selected home style, checked in the
     * order Spark, Fire, TV box, premium, then LiveTvActivity. This order differs from the "home"
     * command, and no entitlement is checked here. The first match starts its activity and
     * returns, so only the final LiveTvActivity path also sends the internal broadcast.
     */
    private fun dispatchLiveCommand(
        context: Context,
        cmd: String,
        payload: String,
        channelId: String? = null,
        categoryId: String? = null,
    ) {
        val prefs = AppPreferences.get(context.applicationContext)
        if (prefs.isSparkHome()) {
            val launch = Intent(context, SparkHomeActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // The Spark, Fire and TV box targets get the same set of extras: a flag to return
                // to the live guide, the command name, the raw JSON, and the channel and category
                // IDs only when they are not blank.
                putExtra("extra_return_to_live_guide", true)
                putExtra("extra_remote_live_cmd", cmd)
                putExtra("extra_remote_live_json", payload)
                if (!channelId.isNullOrBlank()) putExtra("extra_channel_id", channelId)
                if (!categoryId.isNullOrBlank()) putExtra("extra_category_id", categoryId)
            }
            context.startActivity(launch)
            return
        }
        if (prefs.isFireHome()) {
            val launch = Intent(context, FireHomeActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("extra_return_to_live_guide", true)
                putExtra("extra_remote_live_cmd", cmd)
                putExtra("extra_remote_live_json", payload)
                if (!channelId.isNullOrBlank()) putExtra("extra_channel_id", channelId)
                if (!categoryId.isNullOrBlank()) putExtra("extra_category_id", categoryId)
            }
            context.startActivity(launch)
            return
        }
        if (prefs.isTvBoxHome()) {
            val launch = Intent(context, TvBoxHomeActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("extra_return_to_live_guide", true)
                putExtra("extra_remote_live_cmd", cmd)
                putExtra("extra_remote_live_json", payload)
                if (!channelId.isNullOrBlank()) putExtra("extra_channel_id", channelId)
                if (!categoryId.isNullOrBlank()) putExtra("extra_category_id", categoryId)
            }
            context.startActivity(launch)
            return
        }
        // The premium home is matched by the raw homeStyle string. It receives only a stream ID
        // for live:tune; other live commands just bring it forward without the command or payload.
        if (prefs.homeStyle == "premium") {
            val launch = Intent(context, HudsonPremiumActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                if (cmd == "live:tune") {
                    if (!channelId.isNullOrBlank()) {
                        putExtra("premium_tune_stream_id", channelId)
                    }
                }
            }
            context.startActivity(launch)
            return
        }
        // Bring Live TV to the front, then forward the command to it by broadcast.
        val launch = Intent(context, LiveTvActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Only live:tune adds the tune flag and the IDs as extras. live:open, live:next and
            // live:previous arrive only through the broadcast below.
            if (cmd == "live:tune") {
                putExtra(EXTRA_REMOTE_LIVE_TUNE, true)
                if (!channelId.isNullOrBlank()) {
                    putExtra(EXTRA_REMOTE_CHANNEL_ID, channelId)
                }
                if (!categoryId.isNullOrBlank()) {
                    putExtra(EXTRA_REMOTE_CATEGORY_ID, categoryId)
                }
            }
        }
        context.startActivity(launch)

        // The broadcast is sent right after startActivity for every command that reaches this
        // point, so a tune reaches LiveTvActivity both as intent extras and as this in-package
        // broadcast.
        val fwd = Intent("com.obrivio.tv.ACTION_REMOTE_INTERNAL").apply {
            setPackage(context.packageName)
            putExtra("extra_cmd", cmd)
            putExtra("extra_json", payload)
        }
        context.sendBroadcast(fwd)
    }

    /**
     * Extra names put on the LiveTvActivity intent for live:tune. They are public constants so the
     * receiving side can read the same keys.
     */
    companion object {
        const val EXTRA_REMOTE_LIVE_TUNE = "remote_live_tune"
        const val EXTRA_REMOTE_CHANNEL_ID = "remote_channel_id"
        const val EXTRA_REMOTE_CATEGORY_ID = "remote_category_id"
    }
}
