/*
 * Keeps the shared sync state between a TV and its remote devices in one private SharedPreferences
 * file: the device holding authority, a list of recently seen devices, a bounded event log, a
 * bounded list of handled event ids and a counter called the event version. Devices report
 * themselves through registerDevice and read everything through buildStatus. They pull changes
 * with listEventsSince and push changes with applyEvents. applyEvents skips repeated ids, routes
 * each event by type to a profile, preference, avatar or progress handler, and logs and bumps the
 * version only for events that changed something. claimAuthority and recordEvent write log entries
 * directly.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.util.Base64
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.remote.RemoteStateBus
import com.obrivio.tv.ui.ProfilesStore
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields of its own, so every method rereads the preferences file and writes back the
 * whole JSON value it changed.
 */
object AuthorityCoordinator {

    /**
     * appliedCount plus ignoredCount covers every array element that is a JSON object; non-object
     * elements are skipped and counted in neither. stateVersion is read after the whole batch has
     * been handled.
     */
    data class ApplyResult(
        val appliedCount: Int,
        val ignoredCount: Int,
        val changedScopes: Set<String>,
        val stateVersion: Long
    )

    /**
     * The keys below hold JSON text, except KEY_EVENT_VERSION, which holds a long.
     */
    private const val PREFS = "hudson_authority_state_v1"
    private const val KEY_AUTHORITY = "authority_json"
    private const val KEY_DEVICES = "devices_json"
    private const val KEY_EVENT_LOG = "event_log_json"
    private const val KEY_RECENT_EVENT_IDS = "recent_event_ids_json"
    private const val KEY_EVENT_VERSION = "event_version"

    /**
     * The log drops its oldest entries above this size. A client whose last seen version is older
     * than the retained tail gets only the tail back from listEventsSince.
     */
    private const val MAX_LOG_EVENTS = 300
    /**
     * Ids are remembered only inside this window, so an id sent again after 512 newer ids is
     * handled as new.
     */
    private const val MAX_RECENT_EVENT_IDS = 512
    /**
     * A device that has not been upserted for more than 90 seconds is dropped on the next
     * upsertDevice or buildStatus.
     */
    private const val STALE_DEVICE_MS = 90_000L

    /**
     * Refreshes the local device's lastSeenAtMs before reading anything, so the caller always
     * appears in its own device list. It counts as an authority candidate only when its type is
     * "tv", ignoring case.
     */
    fun buildStatus(
        context: Context,
        localDeviceId: String,
        localDeviceName: String,
        localDeviceType: String = "tv"
    ): JSONObject {
        upsertDevice(
            context = context,
            deviceId = localDeviceId,
            deviceName = localDeviceName,
            deviceType = localDeviceType,
            capabilities = JSONArray().put("display").put("playback").put("remote-server"),
            authorityCandidate = localDeviceType.equals("tv", ignoreCase = true)
        )
        val authority = readAuthority(context)
        // Devices are read a second time only to compare lengths, so the list is written back only
        // when pruning removed an entry between upsertDevice's save and this read.
        val devices = pruneStaleDevices(readDevices(context)).also { filtered ->
            val rawDevices = readDevices(context)
            if (filtered.length() != rawDevices.length()) {
                saveDevices(context, filtered)
            }
        }
        // Example: with authority stored for "remote-1" and a local id of "tv-1", isAuthority and
        // canClaimAuthority are both false. With no stored authority, canClaimAuthority is true.
        return JSONObject()
            .put("ok", true)
            .put("deviceId", localDeviceId)
            .put("deviceName", localDeviceName)
            .put("deviceType", localDeviceType)
            .put("authority", authority ?: JSONObject.NULL)
            .put("hasAuthority", authority != null)
            .put("isAuthority", authority?.optString("deviceId") == localDeviceId)
            .put("canClaimAuthority", authority == null || authority.optString("deviceId") == localDeviceId)
            .put("eventVersion", getEventVersion(context))
            .put("devices", devices)
            .put("profiles", buildProfileSummary(context))
            .put("playback", buildPlaybackSummary())
            .put("generatedAtMs", System.currentTimeMillis())
    }

    /**
     * Overwrites any stored authority record without checking who holds it. It then logs an
     * authority_claimed event at a freshly bumped version and returns the updated status.
     */
    fun claimAuthority(
        context: Context,
        localDeviceId: String,
        localDeviceName: String,
        localDeviceType: String = "tv"
    ): JSONObject {
        val now = System.currentTimeMillis()
        val authority = JSONObject()
            .put("deviceId", localDeviceId)
            .put("deviceName", localDeviceName)
            .put("deviceType", localDeviceType)
            .put("claimedAtMs", now)
        getPrefs(context).edit().putString(KEY_AUTHORITY, authority.toString()).apply()

        // The buildStatus call at the end upserts this device again with its own three-item
        // capability list, and that later write is the one left stored.
        upsertDevice(
            context = context,
            deviceId = localDeviceId,
            deviceName = localDeviceName,
            deviceType = localDeviceType,
            capabilities = JSONArray().put("display").put("playback").put("remote-server").put("authority"),
            authorityCandidate = true
        )
        val version = bumpEventVersion(context)
        appendEventLog(
            context,
            JSONObject()
                .put("eventId", UUID.randomUUID().toString())
                .put("eventType", "authority_claimed")
                .put("deviceId", localDeviceId)
                .put("timestamp", System.currentTimeMillis())
                .put("version", version)
                .put("payload", authority)
        )
        // Authority is stored before this call, so the returned status reports isAuthority true
        // for the claiming device.
        return buildStatus(context, localDeviceId, localDeviceName, localDeviceType)
    }

    /**
     * Registers or refreshes a remote device but answers with the local device's status. The local
     * type comes from buildStatus's default of "tv".
     */
    fun registerDevice(
        context: Context,
        body: JSONObject,
        localDeviceId: String,
        localDeviceName: String
    ): JSONObject {
        val deviceId = body.optString("deviceId").trim()
        // A blank id returns an error object before any stored state is touched.
        if (deviceId.isBlank()) {
            return JSONObject().put("ok", false).put("message", "missing_device_id")
        }
        // Missing names and types fall back to fixed defaults, and the capabilities array is
        // stored exactly as sent.
        upsertDevice(
            context = context,
            deviceId = deviceId,
            deviceName = body.optString("deviceName").trim().ifBlank { "HudsonTV Remote" },
            deviceType = body.optString("deviceType").trim().ifBlank { "remote" },
            capabilities = body.optJSONArray("capabilities") ?: JSONArray(),
            authorityCandidate = body.optBoolean("authorityCandidate", false)
        )
        return buildStatus(context, localDeviceId, localDeviceName).apply {
            put("registeredDeviceId", deviceId)
        }
    }

    /**
     * The lower bound is exclusive. Example: with log versions 4, 5, 6 and 7 and a since value of
     * 5, only 6 and 7 come back. The version starts at 1, so passing 1 returns every retained
     * event.
     */
    fun listEventsSince(context: Context, sinceVersionExclusive: Long): JSONObject {
        val out = JSONArray()
        val log = readEventLog(context)
        for (i in 0 until log.length()) {
            val event = log.optJSONObject(i) ?: continue
            if (event.optLong("version", 0L) > sinceVersionExclusive) {
                out.put(event)
            }
        }
        return JSONObject()
            .put("ok", true)
            .put("sinceVersion", sinceVersionExclusive)
            .put("currentVersion", getEventVersion(context))
            .put("events", out)
    }

    fun applyEvents(
        context: Context,
        body: JSONObject,
        defaultProfileName: String
    ): ApplyResult {
        // A body with no events array changes nothing and reports the current version.
        val events = body.optJSONArray("events") ?: return ApplyResult(
            appliedCount = 0,
            ignoredCount = 0,
            changedScopes = emptySet(),
            stateVersion = getEventVersion(context)
        )

        val changedScopes = linkedSetOf<String>()
        var applied = 0
        var ignored = 0

        for (i in 0 until events.length()) {
            val event = events.optJSONObject(i) ?: continue
            // An event without an id gets a random one, so it can never match the list of handled
            // ids.
            val eventId = event.optString("eventId").trim().ifBlank { UUID.randomUUID().toString() }
            // A repeated id is counted as ignored and is neither applied nor logged again.
            if (hasRecentEventId(context, eventId)) {
                ignored += 1
                continue
            }
            val eventType = event.optString("eventType").trim().lowercase(Locale.US)
            val payload = event.optJSONObject("payload") ?: JSONObject()
            // The profile comes from the event first, then from the payload, then from
            // defaultProfileName.
            val profileId = event.optString("profileId").trim()
                .ifBlank { payload.optString("profileId").trim() }
                .ifBlank { defaultProfileName }
            // A missing timestamp becomes the current time, so it passes the staleness check in
            // applyPreferenceToggle.
            val clientTimestamp = event.optLong("timestamp", System.currentTimeMillis())

            val changed = when (eventType) {
                "profile_updated" -> applyProfileUpdate(context, payload, profileId, changedScopes)
                "profile_activated" -> applyProfileActivation(context, payload, profileId, changedScopes)
                "avatar_uploaded" -> applyAvatarUpload(context, payload, changedScopes)
                "favorite_set" -> applyPreferenceToggle(
                    context = context,
                    payload = payload,
                    clientTimestamp = clientTimestamp,
                    allowedKinds = favoriteKinds(),
                    changedScopes = changedScopes
                )
                "watch_later_set" -> applyPreferenceToggle(
                    context = context,
                    payload = payload,
                    clientTimestamp = clientTimestamp,
                    allowedKinds = watchLaterKinds(),
                    changedScopes = changedScopes
                )
                "subscription_set" -> applyPreferenceToggle(
                    context = context,
                    payload = payload,
                    clientTimestamp = clientTimestamp,
                    allowedKinds = subscriptionKinds(),
                    changedScopes = changedScopes
                )
                "progress_checkpoint", "play_started", "play_paused", "play_stopped" ->
                    applyProgressEvent(context, payload, profileId, clientTimestamp, changedScopes)
                else -> false
            }
            // The id is remembered even when nothing changed, so a rejected event resent with the
            // same id is ignored rather than retried.
            rememberEventId(context, eventId)
            if (changed) {
                applied += 1
                // Each applied event gets its own version, so a batch with three changes moves the
                // version forward by three. The logged copy carries the resolved id and profile,
                // so pulling clients see the values that were actually used.
                val authoritativeVersion = bumpEventVersion(context)
                val logged = JSONObject(event.toString())
                    .put("eventId", eventId)
                    .put("profileId", profileId)
                    .put("version", authoritativeVersion)
                    .put("appliedAtMs", System.currentTimeMillis())
                appendEventLog(context, logged)
            } else {
                ignored += 1
            }
        }

        return ApplyResult(
            appliedCount = applied,
            ignoredCount = ignored,
            changedScopes = changedScopes,
            stateVersion = getEventVersion(context)
        )
    }

    /**
     * Logs a change made on this device without running any handler or id check, and returns the
     * new version so the caller can pass it on.
     */
    fun recordEvent(
        context: Context,
        eventType: String,
        deviceId: String,
        profileId: String,
        payload: JSONObject
    ): Long {
        val version = bumpEventVersion(context)
        appendEventLog(
            context,
            JSONObject()
                .put("eventId", UUID.randomUUID().toString())
                .put("eventType", eventType)
                .put("deviceId", deviceId)
                .put("profileId", profileId)
                .put("timestamp", System.currentTimeMillis())
                .put("version", version)
                .put("payload", payload)
        )
        return version
    }

    /**
     * These sets decide which kinds each toggle event type accepts; any other kind makes the event
     * count as ignored.
     */
    private fun favoriteKinds() = setOf("movie_favorite", "series_favorite", "live_favorite")
    private fun watchLaterKinds() = setOf("movie_watch_later", "series_watch_later")
    private fun subscriptionKinds() = setOf("series_followed", "series_subscribed", "series_tracked")

    /**
     * Brings one stored flag to the state the payload asks for. The prefs store offers only toggle
     * methods, so the method first compares the current state with the wanted one.
     */
    private fun applyPreferenceToggle(
        context: Context,
        payload: JSONObject,
        clientTimestamp: Long,
        allowedKinds: Set<String>,
        changedScopes: MutableSet<String>
    ): Boolean {
        val kind = payload.optString("kind").trim().lowercase(Locale.US)
        if (kind !in allowedKinds) return false
        // The id falls back to contentId, then to the text after the last colon of contentKey; for
        // example, "movie:123" yields "123".
        val id = payload.optString("id").trim()
            .ifBlank { payload.optString("contentId").trim() }
            .ifBlank { payload.optString("contentKey").substringAfterLast(':').trim() }
        if (id.isBlank()) return false
        val prefs = AppPreferences.get(context)
        val currentTimestamp = when (kind) {
            "movie_favorite" -> prefs.getMovieFavoriteUpdatedAt(id)
            "movie_watch_later" -> prefs.getMovieWatchLaterUpdatedAt(id)
            "series_favorite" -> prefs.getSeriesFavoriteUpdatedAt(id)
            "series_watch_later" -> prefs.getSeriesWatchLaterUpdatedAt(id)
            "series_followed", "series_subscribed", "series_tracked" -> prefs.getSeriesFollowedUpdatedAt(id)
            "live_favorite" -> prefs.getChannelFavoriteUpdatedAt(id)
            else -> 0L
        }
        // Drop changes older than the one already stored locally.
        if (clientTimestamp > 0L && currentTimestamp > 0L && clientTimestamp < currentTimestamp) {
            // A zero on either side skips this check, and equal timestamps are let through.
            return false
        }
        // desired is null when "enabled" is absent. null never equals a Boolean, so a missing flag
        // always flips the stored state.
        val desired = if (payload.has("enabled")) payload.optBoolean("enabled") else null
        val current = when (kind) {
            "movie_favorite" -> prefs.isMovieFavorite(id)
            "movie_watch_later" -> prefs.isMovieWatchLater(id)
            "series_favorite" -> prefs.isSeriesFavorite(id)
            "series_watch_later" -> prefs.isSeriesWatchLater(id)
            "series_followed", "series_subscribed", "series_tracked" -> prefs.isSeriesFollowed(id)
            "live_favorite" -> prefs.isChannelFavorite(id)
            else -> false
        }
        if (desired == current) return false
        // Each toggle flips the state once; the equality check above makes that flip land on the
        // requested value.
        when (kind) {
            "movie_favorite" -> prefs.toggleMovieFavorite(id)
            "movie_watch_later" -> prefs.toggleMovieWatchLater(id)
            "series_favorite" -> prefs.toggleSeriesFavorite(id)
            "series_watch_later" -> prefs.toggleSeriesWatchLater(id)
            "series_followed", "series_subscribed", "series_tracked" -> prefs.toggleSeriesFollow(id)
            "live_favorite" -> prefs.toggleChannelFavorite(id)
        }
        // All three subscription kinds share one follow flag and report the same "subscriptions"
        // scope.
        changedScopes += when (kind) {
            "movie_favorite", "series_favorite", "live_favorite" -> "favorites"
            "movie_watch_later", "series_watch_later" -> "watchLater"
            else -> "subscriptions"
        }
        return true
    }

    /**
     * Renames a profile when oldName is given and differs from the new name, ignoring case;
     * otherwise it adds the profile if no name matches, ignoring case. Example: oldName "Kids"
     * with name "kids" neither renames nor adds, because an existing profile matches.
     */
    private fun applyProfileUpdate(
        context: Context,
        payload: JSONObject,
        profileId: String,
        changedScopes: MutableSet<String>
    ): Boolean {
        val oldName = payload.optString("oldName").trim()
        // The profileId from applyEvents is the fallback, so a blank name can still resolve to
        // defaultProfileName.
        val newName = payload.optString("name").trim().ifBlank { profileId }
        if (newName.isBlank()) return false
        val existing = ProfilesStore.getProfiles(context).firstOrNull {
            it.name.equals(newName, ignoreCase = true)
        }
        var changed = false
        if (oldName.isNotBlank() && !oldName.equals(newName, ignoreCase = true)) {
            changed = ProfilesStore.renameProfile(context, oldName, newName)
        } else if (existing == null) {
            changed = ProfilesStore.addProfile(context, newName)
        }
        // makeActive counts as a change even when that profile is already active.
        val makeActive = payload.optBoolean("makeActive", false)
        if (makeActive) {
            ProfilesStore.setActive(context, newName)
        }
        if (changed || makeActive) changedScopes += "profiles"
        return changed || makeActive
    }

    /**
     * Creates the profile if no name matches, ignoring case, then activates it. It always reports
     * a change, so every activation is logged and bumps the version.
     */
    private fun applyProfileActivation(
        context: Context,
        payload: JSONObject,
        profileId: String,
        changedScopes: MutableSet<String>
    ): Boolean {
        val name = payload.optString("name").trim().ifBlank { profileId }
        if (name.isBlank()) return false
        if (ProfilesStore.getProfiles(context).none { it.name.equals(name, ignoreCase = true) }) {
            ProfilesStore.addProfile(context, name)
        }
        ProfilesStore.setActive(context, name)
        changedScopes += "profiles"
        return true
    }

    /**
     * Needs both a profile name and Base64 data, and the MIME type defaults to "image/jpeg".
     */
    private fun applyAvatarUpload(
        context: Context,
        payload: JSONObject,
        changedScopes: MutableSet<String>
    ): Boolean {
        val targetProfile = payload.optString("name").trim()
        val dataBase64 = payload.optString("data").trim()
        if (targetProfile.isBlank() || dataBase64.isBlank()) return false
        val mimeType = payload.optString("mimeType").trim().ifBlank { "image/jpeg" }
        // Malformed Base64 makes Base64.decode throw; runCatching turns that into a rejected
        // event.
        val bytes = runCatching { Base64.decode(dataBase64, Base64.DEFAULT) }.getOrNull() ?: return false
        val path = ProfilesStore.saveAvatarBytes(context, targetProfile, bytes, mimeType) ?: return false
        // Only the store's own answer decides whether the profiles scope is marked.
        val changed = ProfilesStore.setAvatarFile(context, targetProfile, path)
        if (changed) changedScopes += "profiles"
        return changed
    }

    /**
     * Builds one playback checkpoint from the payload, fills in the fields it needs, and upserts
     * it into VodProgressStore.
     */
    private fun applyProgressEvent(
        context: Context,
        payload: JSONObject,
        profileId: String,
        clientTimestamp: Long,
        changedScopes: MutableSet<String>
    ): Boolean {
        val effectiveProfile = payload.optString("profileId").trim().ifBlank { profileId }
        // A nested "progress" object wins. Otherwise a copy of the whole payload is used, and an
        // empty payload returns false.
        val checkpoint = payload.optJSONObject("progress")
            ?: if (payload.length() > 0) JSONObject(payload.toString()) else null
            ?: return false
        val contentKey = checkpoint.optString("contentKey").trim()
            .ifBlank { checkpoint.optString("id").trim() }
        if (contentKey.isBlank()) return false
        // Works on a copy, so the caller's payload is never changed, and the resolved profile
        // always replaces any profileId inside the checkpoint.
        val mutable = JSONObject(checkpoint.toString())
            .put("profileId", effectiveProfile)
        if (!mutable.has("contentKey") || mutable.optString("contentKey").trim().isBlank()) {
            mutable.put("contentKey", contentKey)
        }
        // The content type comes from "type" if present, otherwise from the shape of the key.
        if (!mutable.has("contentType")) {
            mutable.put("contentType", checkpoint.optString("type").trim().ifBlank { inferContentType(contentKey) })
        }
        // lastUpdatedEpochMs falls back to the event timestamp, which is itself the current time
        // when the event had none.
        if (!mutable.has("lastUpdatedEpochMs")) {
            mutable.put("lastUpdatedEpochMs", clientTimestamp)
        }
        // completed is derived only when both positionMs and durationMs exist. The pos and dur
        // fallbacks in optLong apply only when those fields are present but are not numbers.
        if (!mutable.has("completed") && mutable.has("positionMs") && mutable.has("durationMs")) {
            val completed = VodProgressStore.computeCompleted(
                mutable.optLong("positionMs", mutable.optLong("pos", 0L)),
                mutable.optLong("durationMs", mutable.optLong("dur", 0L)),
                false
            )
            mutable.put("completed", completed)
        }
        // A checkpoint that fromJson rejects changes nothing and marks no scope.
        val progress = VodProgressStore.PlaybackProgress.fromJson(mutable) ?: return false
        VodProgressStore(context).upsertProgress(progress)
        changedScopes += "resumePositions"
        changedScopes += "watchHistory"
        return true
    }

    /**
     * Examples: "series:7" and "episode:9" give "series", "x:s1e3" gives "series" through the ":s"
     * rule, and "movie:42" gives "movie".
     */
    private fun inferContentType(contentKey: String): String {
        val key = contentKey.lowercase(Locale.US)
        return when {
            key.startsWith("series:") || key.startsWith("episode:") -> "series"
            key.contains(":s") && key.contains("e") -> "series"
            else -> "movie"
        }
    }

    /**
     * A profile without an avatar path is sent as JSON null rather than being left out.
     */
    private fun buildProfileSummary(context: Context): JSONObject {
        val profiles = JSONArray()
        for (profile in ProfilesStore.getProfiles(context)) {
            profiles.put(
                JSONObject()
                    .put("name", profile.name)
                    .put("avatarRes", profile.avatarRes)
                    .put("avatarPath", profile.avatarPath ?: JSONObject.NULL)
                    .put("updatedAtMs", profile.updatedAt)
            )
        }
        return JSONObject()
            .put("active", ProfilesStore.getActiveName(context))
            .put("items", profiles)
    }

    /**
     * With no playback state on the bus, the text fields are null, playing is false and both times
     * are 0.
     */
    private fun buildPlaybackSummary(): JSONObject {
        val state = RemoteStateBus.get()
        return JSONObject()
            .put("title", state?.title ?: JSONObject.NULL)
            .put("mode", state?.mode ?: JSONObject.NULL)
            .put("channelName", state?.channelName ?: JSONObject.NULL)
            .put("playing", state?.isPlaying ?: false)
            .put("positionMs", state?.positionMs ?: 0L)
            .put("durationMs", state?.durationMs ?: 0L)
    }

    /**
     * Replaces the first entry with the same id in place, keeping its position, or appends a new
     * one. Pruning then runs before the save. The new entry is stamped with the current time, so
     * pruning never removes it.
     */
    private fun upsertDevice(
        context: Context,
        deviceId: String,
        deviceName: String,
        deviceType: String,
        capabilities: JSONArray,
        authorityCandidate: Boolean
    ) {
        val devices = readDevices(context)
        var replaced = false
        val next = JSONObject()
            .put("deviceId", deviceId)
            .put("deviceName", deviceName)
            .put("deviceType", deviceType)
            .put("capabilities", capabilities)
            .put("authorityCandidate", authorityCandidate)
            .put("lastSeenAtMs", System.currentTimeMillis())

        for (i in 0 until devices.length()) {
            val device = devices.optJSONObject(i) ?: continue
            if (device.optString("deviceId") == deviceId) {
                devices.put(i, next)
                replaced = true
                break
            }
        }
        if (!replaced) devices.put(next)
        saveDevices(context, pruneStaleDevices(devices))
    }

    /**
     * Entries without a positive lastSeenAtMs are always kept. The age limit is inclusive: an
     * entry exactly 90,000 ms old stays. Example: now 200000 and lastSeen 100000 give an age of
     * 100000, so the entry is dropped.
     */
    private fun pruneStaleDevices(devices: JSONArray): JSONArray {
        val now = System.currentTimeMillis()
        val out = JSONArray()
        for (i in 0 until devices.length()) {
            val device = devices.optJSONObject(i) ?: continue
            val lastSeenAtMs = device.optLong("lastSeenAtMs", 0L)
            if (lastSeenAtMs <= 0L || now - lastSeenAtMs <= STALE_DEVICE_MS) {
                out.put(device)
            }
        }
        return out
    }

    /**
     * A blank or unreadable value means no device holds authority.
     */
    private fun readAuthority(context: Context): JSONObject? {
        val raw = getPrefs(context).getString(KEY_AUTHORITY, null)?.trim().orEmpty()
        if (raw.isBlank()) return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /**
     * Unreadable JSON reads as an empty list, which the next save writes over.
     */
    private fun readDevices(context: Context): JSONArray {
        val raw = getPrefs(context).getString(KEY_DEVICES, "[]").orEmpty()
        return runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
    }

    private fun saveDevices(context: Context, devices: JSONArray) {
        getPrefs(context).edit().putString(KEY_DEVICES, devices.toString()).apply()
    }

    private fun readEventLog(context: Context): JSONArray {
        val raw = getPrefs(context).getString(KEY_EVENT_LOG, "[]").orEmpty()
        return runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
    }

    /**
     * The new event is appended before trimming, so the newest entry always survives.
     */
    private fun appendEventLog(context: Context, event: JSONObject) {
        val log = readEventLog(context)
        log.put(event)
        while (log.length() > MAX_LOG_EVENTS) {
            removeFirst(log)
        }
        getPrefs(context).edit().putString(KEY_EVENT_LOG, log.toString()).apply()
    }

    /**
     * A linear scan over at most MAX_RECENT_EVENT_IDS entries.
     */
    private fun hasRecentEventId(context: Context, eventId: String): Boolean {
        val raw = getPrefs(context).getString(KEY_RECENT_EVENT_IDS, "[]").orEmpty()
        val ids = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        for (i in 0 until ids.length()) {
            if (ids.optString(i) == eventId) return true
        }
        return false
    }

    private fun rememberEventId(context: Context, eventId: String) {
        val raw = getPrefs(context).getString(KEY_RECENT_EVENT_IDS, "[]").orEmpty()
        val ids = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        ids.put(eventId)
        while (ids.length() > MAX_RECENT_EVENT_IDS) {
            removeFirst(ids)
        }
        getPrefs(context).edit().putString(KEY_RECENT_EVENT_IDS, ids.toString()).apply()
    }

    /**
     * Changes the caller's array in place: it copies elements 1 and onward, removes every element
     * from the end, then puts the copies back. On an empty array it does nothing.
     */
    private fun removeFirst(array: JSONArray) {
        val replacement = JSONArray()
        for (i in 1 until array.length()) {
            replacement.put(array.opt(i))
        }
        while (array.length() > 0) {
            array.remove(array.length() - 1)
        }
        for (i in 0 until replacement.length()) {
            array.put(replacement.opt(i))
        }
    }

    /**
     * Defaults to 1 and never reads below 1, so the first bump stores 2.
     */
    private fun getEventVersion(context: Context): Long =
        getPrefs(context).getLong(KEY_EVENT_VERSION, 1L).coerceAtLeast(1L)

    /**
     * apply() updates the in-memory preferences at once, so the next read in the same batch sees
     * the new value.
     */
    private fun bumpEventVersion(context: Context): Long {
        val next = getEventVersion(context) + 1L
        getPrefs(context).edit().putLong(KEY_EVENT_VERSION, next).apply()
        return next
    }

    /**
     * Uses the application context, so the same preferences file is opened whichever Activity or
     * Service calls in.
     */
    private fun getPrefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
