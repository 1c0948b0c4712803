/*
 * Stores and reads the app's settings through Android SharedPreferences, split between one main
 * file and a per-profile file. The per-profile file is chosen afresh on every access from the
 * active profile name kept in a separate profiles file. Typed private helpers wrap the main file,
 * and most public getters and setters are one-line wrappers over them with a fixed key and
 * default. The per-profile id lists go through splitPipe, setInList and replaceListSilently, which
 * write the pipe-joined list, a JSON object of add/remove times and a touched-at time in one
 * editor. Toggles then emit a PrefMutationEvent on PrefsMutationBus, and favorites and watch-later
 * toggles also call a sync object. Every write uses apply(), so it is visible to readers at once
 * and reaches disk later.
 */
package com.obrivio.tv.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's settings, kept in the SharedPreferences file {@code hudson_tv_prefs}.
 *
 * Every instance over the same file sees the same values; {@link #get(Context)} hands out one
 * shared instance. The per-profile lists (favorites, watch later, classics), the parental lock and
 * the who's-watching display settings live in the active profile's own file
 * {@code hudson_tv_prefs_profile_<sane name>} (the layout {@link ProfileStateBackup} and
 * {@link HouseholdProfileSync} read and write): each list is a pipe-joined string, with a
 * {@code <key>_touched_at} time and a {@code <key>_meta_v3} object of per-item add/remove times.
 */
public class AppPreferences {

    /**
     * Any code that opens a SharedPreferences file under this public name in the same app shares
     * these values.
     */
    public static final String PREFS_NAME = "hudson_tv_prefs";
    /**
     * The sanitized active profile name is appended to this prefix, so the fallback profile
     * "Guest" reads and writes the file whose suffix is "guest".
     */
    private static final String PROFILE_PREFS_PREFIX = "hudson_tv_prefs_profile_";
    /** The active profile's name, as ui.ProfilesStore keeps it. */
    private static final String PROFILES_PREFS = "hudson_profiles";
    /**
     * Key in the profiles file that holds the active profile's display name; profilePrefs reads it
     * on each call rather than caching it.
     */
    private static final String KEY_ACTIVE_PROFILE = "active_profile";

    /**
     * These list keys live in the profile file, not the main one. Renaming one leaves every
     * profile's saved list, and its meta and touched-at siblings, unread under the old name.
     */
    private static final String LIST_CHANNEL_FAVORITES = "channel_favorites";
    private static final String LIST_MOVIE_FAVORITES = "movie_favorites";
    private static final String LIST_SERIES_FAVORITES = "series_favorites";
    private static final String LIST_MOVIE_WATCH_LATER = "movie_watch_later";
    private static final String LIST_SERIES_WATCH_LATER = "series_watch_later";
    private static final String LIST_MOVIE_CLASSICS = "movie_classics";
    private static final String LIST_SERIES_CLASSICS = "series_classics";
    private static final String LIST_SERIES_FOLLOWED = "series_followed";

    /** How long the direct provider path stays avoided after a failure (one hour). */
    private static final long PROVIDER_DIRECT_COOLDOWN_MS = 60L * 60L * 1000L;

    /**
     * Written without a lock. It is volatile so a thread that reads it after another thread's
     * assignment sees the finished object. Two threads racing through get() may each build an
     * instance; the last assignment stays, and both wrap the same files.
     */
    private static volatile AppPreferences instance;

    /** The shared instance for the context's application (a new one when the application changes). */
    public static AppPreferences get(Context context) {
        // Uses the application context when there is one, so the cached instance does not keep an
        // activity alive, and falls back to the given context when getApplicationContext returns
        // null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppPreferences p = instance;
        // Contexts are compared by identity, so the same application context keeps reusing one
        // instance, and a different context object replaces the cache.
        if (p == null || p.appContext != app) {
            p = new AppPreferences(app);
            instance = p;
        }
        return p;
    }

    private final Context appContext;
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        // Keeps the application context, which is used later to open the profile files and is
        // passed to the sync objects, so an activity given here is not retained.
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ── storage helpers ─────────────────────────────────────────────────────

    private String str(String key, String def) {
        // Returns def when the stored value is null. A key that already holds a value of another
        // type makes getString throw ClassCastException.
        String v = prefs.getString(key, def);
        return v != null ? v : def;
    }

    private void putStr(String key, String value) {
        // Null is stored as an empty string rather than removed, so later reads return "" and not
        // the getter's default. For example, setHomeStyle(null) makes getHomeStyle() return "" and
        // isTvBoxHome() false.
        prefs.edit().putString(key, value != null ? value : "").apply();
    }

    private boolean bool(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    private void putBool(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private int integer(String key, int def) {
        return prefs.getInt(key, def);
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private long lng(String key, long def) {
        return prefs.getLong(key, def);
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private Set<String> stringSet(SharedPreferences sp, String key) {
        // Returns a fresh HashSet copy, empty when the key is missing. Callers can change it and
        // write it back without altering the set SharedPreferences handed out.
        Set<String> v = sp.getStringSet(key, null);
        return v != null ? new HashSet<>(v) : new HashSet<String>();
    }

    /** Lowercase, anything outside [a-z0-9_] becomes _, at most 40 chars, blank → "default". */
    private static String sanitize(String name) {
        // Example: "Kid's Room" becomes "kid_s_room". Letters outside ASCII a-z also become _, so
        // names such as "A B" and "a_b" map to the same file and PIN key.
        String s = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        if (s.length() > 40) s = s.substring(0, 40);
        // After the replacement, s holds only [a-z0-9_], so trim() removes nothing here and only
        // an empty name turns into "default".
        return s.trim().isEmpty() ? "default" : s;
    }

    private SharedPreferences profilePrefs() {
        // Reads the active name on every call instead of holding one file. A profile switch
        // therefore applies to the next list, parental or who's-watching read without recreating
        // this object.
        String active = appContext.getSharedPreferences(PROFILES_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ACTIVE_PROFILE, "Guest");
        // A missing or blank name falls back to "Guest". The name is trimmed before sanitizing, so
        // " Kids " and "Kids" share a file.
        if (active == null || active.trim().isEmpty()) active = "Guest";
        return appContext.getSharedPreferences(PROFILE_PREFS_PREFIX + sanitize(active.trim()), Context.MODE_PRIVATE);
    }

    // ── per-profile lists ───────────────────────────────────────────────────

    private static List<String> splitPipe(String raw) {
        // Always returns a new mutable list, empty for null, empty or blank input. Example: " a |
        // b|a||c " gives [a, b, c]: each piece is trimmed, empty pieces are dropped, and a
        // repeated id keeps only its first position.
        List<String> out = new ArrayList<>();
        if (raw == null || raw.trim().isEmpty()) return out;
        for (String s : raw.split("\\|")) {
            String t = s.trim();
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        return out;
    }

    private List<String> list(String key) {
        // Reads from whichever profile is active at the moment of the call; a missing key reads as
        // "" and gives an empty list.
        return splitPipe(profilePrefs().getString(key, ""));
    }

    /**
     * Parses <key>_meta_v3 from the given file, reading a missing value as {}. Unreadable JSON
     * gives an empty object, so the next list write replaces the damaged value with only the
     * entries that write adds.
     */
    private JSONObject meta(SharedPreferences sp, String key) {
        try {
            return new JSONObject(sp.getString(key + "_meta_v3", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private long addedAt(String key, String id) {
        // Returns the "a" time of the id's entry, or 0 when the entry or its time is missing. A
        // removal sets only "r", so an id removed after being added still reports its old add
        // time. Each UpdatedAt getter below returns this same value.
        JSONObject f = meta(profilePrefs(), key).optJSONObject(id);
        return f != null ? f.optLong("a", 0L) : 0L;
    }

    private boolean contains(String key, String id) {
        // Exact match against trimmed stored ids, so an id passed with surrounding spaces does not
        // match.
        return list(key).contains(id);
    }

    /** Adds or removes [id], recording the add/remove time. Returns the state now held. */
    private boolean setInList(String key, String id, boolean add) {
        // Opens the profile file once and uses it for both the read and the write, so one call's
        // change lands in a single profile even if the active profile changes during the call.
        SharedPreferences sp = profilePrefs();
        List<String> items = splitPipe(sp.getString(key, ""));
        boolean has = items.contains(id);
        // Already in the wanted state: returns at once without touching meta or touched-at, so
        // repeating an add or a remove keeps the earlier timestamps.
        if (has == add) return has;
        // New ids go to the end, so the list keeps insertion order. Remove drops the single copy,
        // since splitPipe allows no duplicates.
        if (add) items.add(id); else items.remove(id);
        long now = System.currentTimeMillis();
        JSONObject meta = meta(sp, key);
        try {
            JSONObject f = meta.optJSONObject(id);
            if (f == null) f = new JSONObject();
            // Sets only "a" on add or "r" on remove and keeps the other field. An add at 100
            // followed by a removal at 250 leaves {"a":100,"r":250}.
            f.put(add ? "a" : "r", now);
            meta.put(id, f);
        } catch (Exception ignored) {
        }
        // One editor writes the list, meta and touched-at together, so readers see all three
        // change at once.
        sp.edit()
                .putString(key, join(items))
                .putString(key + "_meta_v3", meta.toString())
                .putLong(key + "_touched_at", now)
                .apply();
        // add equals the stored state at this point, because the early return handled the
        // no-change case.
        return add;
    }

    private static String join(List<String> items) {
        // Joins with '|' and no separator before the first item, so an empty list gives "", which
        // splitPipe reads back as empty.
        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            if (sb.length() > 0) sb.append('|');
            sb.append(s);
        }
        return sb.toString();
    }

    /** Replaces the whole list without events or pushes; removed items get a removal time. */
    private void replaceListSilently(String key, List<String> ids) {
        // Replaces the stored list wholesale. It emits no event and calls no sync object, unlike
        // the toggles.
        SharedPreferences sp = profilePrefs();
        List<String> old = splitPipe(sp.getString(key, ""));
        List<String> next = new ArrayList<>();
        // Incoming ids are trimmed, null and blank ones are dropped, and duplicates keep their
        // first position, matching splitPipe. The stored order follows the incoming list.
        for (String id : ids) {
            String t = id == null ? "" : id.trim();
            if (!t.isEmpty() && !next.contains(t)) next.add(t);
        }
        long now = System.currentTimeMillis();
        JSONObject meta = meta(sp, key);
        try {
            // Example: old [a, b] and new [b, c] gives c "a" = now and a "r" = now. b, present in
            // both lists, keeps its meta untouched.
            for (String id : next) {
                if (!old.contains(id)) {
                    JSONObject f = meta.optJSONObject(id);
                    if (f == null) f = new JSONObject();
                    f.put("a", now);
                    meta.put(id, f);
                }
            }
            for (String id : old) {
                if (!next.contains(id)) {
                    JSONObject f = meta.optJSONObject(id);
                    if (f == null) f = new JSONObject();
                    f.put("r", now);
                    meta.put(id, f);
                }
            }
        } catch (Exception ignored) {
        }
        // touched-at moves to now even when the old and new lists are equal.
        sp.edit()
                .putString(key, join(next))
                .putString(key + "_meta_v3", meta.toString())
                .putLong(key + "_touched_at", now)
                .apply();
    }

    private boolean toggle(String key, String id, PrefMutationKind kind) {
        // Reads membership, then asks setInList for the opposite state, so each call flips it.
        // setInList re-reads the list before writing, and the returned value is the state now
        // stored.
        boolean now = setInList(key, id, !contains(key, id));
        // The event carries the kind, the id, the new state and a second clock read, separate from
        // the time stored in the meta.
        PrefsMutationBus.INSTANCE.emit(new PrefMutationEvent(kind, id, now, System.currentTimeMillis()));
        return now;
    }

    private boolean toggleVodFavorite(String key, String id, PrefMutationKind kind) {
        // Movie and series favorites go through this path: the list write and event happen first,
        // and then VodFavoritesSyncManager.schedulePush is called with the application context.
        boolean now = toggle(key, id, kind);
        VodFavoritesSyncManager.INSTANCE.schedulePush(appContext);
        return now;
    }

    /** A watch-later change reaches the cloud with the profile's lists (the profile backup carries them). */
    private boolean toggleWatchLater(String key, String id, PrefMutationKind kind) {
        boolean now = toggle(key, id, kind);
        // Called after the list write and event, like the favorites paths, but through
        // HouseholdProfileSync.pushSoon instead of a favorites sync object.
        HouseholdProfileSync.INSTANCE.pushSoon(appContext);
        return now;
    }

    public List<String> getChannelFavoriteIds() { return list(LIST_CHANNEL_FAVORITES); }
    /** Same list as {@link #getChannelFavoriteIds()}. */
    public List<String> getChannelFavorites() { return getChannelFavoriteIds(); }
    public boolean isChannelFavorite(String id) { return contains(LIST_CHANNEL_FAVORITES, id); }
    public long channelFavoriteAddedAt(String id) { return addedAt(LIST_CHANNEL_FAVORITES, id); }
    /**
     * Same add time as channelFavoriteAddedAt; a removal does not change it.
     */
    public long getChannelFavoriteUpdatedAt(String id) { return addedAt(LIST_CHANNEL_FAVORITES, id); }

    public boolean toggleChannelFavorite(String id) {
        // Channel favorites call FavoritesSyncManager.schedulePush, not the one movie and series
        // favorites use.
        boolean now = toggle(LIST_CHANNEL_FAVORITES, id, PrefMutationKind.CHANNEL_FAVORITE);
        FavoritesSyncManager.INSTANCE.schedulePush(appContext);
        return now;
    }

    public void replaceChannelFavoriteIdsSilently(List<String> ids) {
        // Applies a list produced elsewhere. It emits no event and calls no sync object, while the
        // meta add/remove times and touched-at are still updated.
        replaceListSilently(LIST_CHANNEL_FAVORITES, ids);
    }

    public List<String> getMovieFavoriteIds() { return list(LIST_MOVIE_FAVORITES); }
    /** Movie favorites (the movie side of the "My Stuff" lists). */
    public List<String> getFavoriteIds() { return getMovieFavoriteIds(); }
    public boolean isMovieFavorite(String id) { return contains(LIST_MOVIE_FAVORITES, id); }
    public long getMovieFavoriteUpdatedAt(String id) { return addedAt(LIST_MOVIE_FAVORITES, id); }
    public boolean toggleMovieFavorite(String id) { return toggleVodFavorite(LIST_MOVIE_FAVORITES, id, PrefMutationKind.MOVIE_FAVORITE); }
    /** Toggle made by the app itself (auto-tagging), not by a favorite button. */
    public boolean toggleMovieFavoriteAutoTagged(String id) { return toggleMovieFavorite(id); }
    /**
     * Replaces movie favorites silently; the provider map stored beside them is not touched here.
     */
    public void bulkReplaceMovieFavoriteIdsSilently(List<String> ids) { replaceListSilently(LIST_MOVIE_FAVORITES, ids); }

    public List<String> getSeriesFavoriteIds() { return list(LIST_SERIES_FAVORITES); }
    public boolean isSeriesFavorite(String id) { return contains(LIST_SERIES_FAVORITES, id); }
    public long getSeriesFavoriteUpdatedAt(String id) { return addedAt(LIST_SERIES_FAVORITES, id); }
    public boolean toggleSeriesFavorite(String id) { return toggleVodFavorite(LIST_SERIES_FAVORITES, id, PrefMutationKind.SERIES_FAVORITE); }
    /**
     * Same path as a manual toggle, with event and push included.
     */
    public boolean toggleSeriesFavoriteAutoTagged(String id) { return toggleSeriesFavorite(id); }
    public void bulkReplaceSeriesFavoriteIdsSilently(List<String> ids) { replaceListSilently(LIST_SERIES_FAVORITES, ids); }

    public List<String> getMovieWatchLaterIds() { return list(LIST_MOVIE_WATCH_LATER); }
    /** Movie watch-later list (the movie side of the "My Stuff" lists). */
    public List<String> getWatchLaterIds() { return getMovieWatchLaterIds(); }
    public boolean isMovieWatchLater(String id) { return contains(LIST_MOVIE_WATCH_LATER, id); }
    public long getMovieWatchLaterUpdatedAt(String id) { return addedAt(LIST_MOVIE_WATCH_LATER, id); }
    public boolean toggleMovieWatchLater(String id) { return toggleWatchLater(LIST_MOVIE_WATCH_LATER, id, PrefMutationKind.MOVIE_WATCH_LATER); }

    public List<String> getSeriesWatchLaterIds() { return list(LIST_SERIES_WATCH_LATER); }
    public boolean isSeriesWatchLater(String id) { return contains(LIST_SERIES_WATCH_LATER, id); }
    public long getSeriesWatchLaterUpdatedAt(String id) { return addedAt(LIST_SERIES_WATCH_LATER, id); }
    public boolean toggleSeriesWatchLater(String id) { return toggleWatchLater(LIST_SERIES_WATCH_LATER, id, PrefMutationKind.SERIES_WATCH_LATER); }

    public List<String> getMovieClassicIds() { return list(LIST_MOVIE_CLASSICS); }
    /** Movie classics (the movie side of the "My Stuff" lists). */
    public List<String> getClassicIds() { return getMovieClassicIds(); }
    public boolean isMovieClassic(String id) { return contains(LIST_MOVIE_CLASSICS, id); }
    /**
     * Classics emit an event but call no sync object, unlike favorites and watch-later.
     */
    public boolean toggleMovieClassic(String id) { return toggle(LIST_MOVIE_CLASSICS, id, PrefMutationKind.MOVIE_CLASSIC); }

    public List<String> getSeriesClassicIds() { return list(LIST_SERIES_CLASSICS); }
    public boolean isSeriesClassic(String id) { return contains(LIST_SERIES_CLASSICS, id); }
    public boolean toggleSeriesClassic(String id) { return toggle(LIST_SERIES_CLASSICS, id, PrefMutationKind.SERIES_CLASSIC); }

    public List<String> getSeriesFollowedIds() { return list(LIST_SERIES_FOLLOWED); }
    public boolean isSeriesFollowed(String id) { return contains(LIST_SERIES_FOLLOWED, id); }
    public long getSeriesFollowedUpdatedAt(String id) { return addedAt(LIST_SERIES_FOLLOWED, id); }
    /**
     * Emits the SERIES_SUBSCRIBED kind and calls no sync object.
     */
    public boolean toggleSeriesFollow(String id) { return toggle(LIST_SERIES_FOLLOWED, id, PrefMutationKind.SERIES_SUBSCRIBED); }

    // Favorite → provider tags (id → provider id), kept beside the favorites of the profile.

    private Map<String, String> providerMap(String key) {
        // Reads a JSON object from the profile file, treating a missing value as {}. Unreadable
        // JSON gives an empty map, and each value is read with optString, so a number comes back
        // in its string form.
        Map<String, String> out = new HashMap<>();
        try {
            JSONObject o = new JSONObject(profilePrefs().getString(key, "{}"));
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                out.put(k, o.optString(k));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private void putProviderMap(String key, Map<String, String> map) {
        // Overwrites the whole map. Unlike the lists, it keeps no meta or touched-at time and
        // emits no event.
        profilePrefs().edit().putString(key, new JSONObject(map).toString()).apply();
    }

    public Map<String, String> getMovieFavoriteProviderMap() { return providerMap("movie_favorite_providers"); }
    public Map<String, String> getSeriesFavoriteProviderMap() { return providerMap("series_favorite_providers"); }
    public void bulkReplaceMovieFavoriteProvidersSilently(Map<String, String> map) { putProviderMap("movie_favorite_providers", map); }
    public void bulkReplaceSeriesFavoriteProvidersSilently(Map<String, String> map) { putProviderMap("series_favorite_providers", map); }

    // History, likes and TMDB match overrides.

    private List<String> globalList(String key) { return splitPipe(str(key, "")); }

    /**
     * Moves the id to the front, most recent first: [x, y, z] plus y gives [y, x, z]. There is no
     * length cap, and these lists live in the main file, so every profile shares them.
     */
    private void addToGlobalList(String key, String id) {
        List<String> items = globalList(key);
        items.remove(id);
        items.add(0, id);
        // The whole list is re-joined and written back with each call.
        putStr(key, join(items));
    }

    public List<String> getMovieHistoryIds() { return globalList("pref_movie_history"); }
    public List<String> getSeriesHistoryIds() { return globalList("pref_series_history"); }

    /**
     * Liking and disliking exclude each other: each setter puts the id at the front of one list
     * and drops it from the opposite list.
     */
    public void setMovieLiked(String id) { addToGlobalList("pref_movie_liked", id); removeFromGlobalList("pref_movie_disliked", id); }
    public void setSeriesLiked(String id) { addToGlobalList("pref_series_liked", id); removeFromGlobalList("pref_series_disliked", id); }
    public void setMovieDisliked(String id) { addToGlobalList("pref_movie_disliked", id); removeFromGlobalList("pref_movie_liked", id); }
    public void setSeriesDisliked(String id) { addToGlobalList("pref_series_disliked", id); removeFromGlobalList("pref_series_liked", id); }

    private void removeFromGlobalList(String key, String id) {
        List<String> items = globalList(key);
        // Writes only when the id was present, so removing an absent id leaves the stored string
        // as it is.
        if (items.remove(id)) putStr(key, join(items));
    }

    /** A pinned TMDB id for a VOD id, or null when none is pinned. */
    public Integer getTmdbMovieOverride(String vodId) { return override("pref_tmdb_movie_override_" + vodId); }
    /**
     * The key embeds the VOD id, so each id has its own override key.
     */
    public Integer getTmdbSeriesOverride(String vodId) { return override("pref_tmdb_series_override_" + vodId); }

    private Integer override(String key) {
        // A missing key reads as 0, and any value of 0 or below gives null, so only positive ids
        // count as pinned.
        int v = integer(key, 0);
        return v > 0 ? v : null;
    }

    // ── hidden categories ───────────────────────────────────────────────────

    public Set<String> getHiddenLiveCategoryIds() { return stringSet(prefs, "pref_hidden_live_category_ids"); }

    public void setLiveCategoryHidden(String id, boolean hidden) {
        // Works on a copy and writes the whole set back. The guide filter version is bumped after
        // the write, as a separate apply.
        Set<String> s = getHiddenLiveCategoryIds();
        if (hidden) s.add(id); else s.remove(id);
        prefs.edit().putStringSet("pref_hidden_live_category_ids", s).apply();
        bumpGuideFilterVersion();
    }

    public Set<String> getHiddenLiveChannelIds() { return stringSet(prefs, "pref_hidden_live_channel_ids"); }

    public void setLiveChannelHidden(String id, boolean hidden) {
        // Same pattern as categories: copy, change, write the set back, then bump the guide filter
        // version.
        Set<String> s = getHiddenLiveChannelIds();
        if (hidden) s.add(id); else s.remove(id);
        prefs.edit().putStringSet("pref_hidden_live_channel_ids", s).apply();
        bumpGuideFilterVersion();
    }

    public String vodCategoryKey(String providerId, String mode, String categoryId) {
        // Example: ("p1", "movie", "42") gives "p1|movie|42"; the hidden VOD set stores these
        // combined keys.
        return providerId + "|" + mode + "|" + categoryId;
    }

    public Set<String> getHiddenVodCategoryKeys() { return stringSet(prefs, "pref_hidden_vod_category_keys"); }

    public void setVodCategoryHidden(String providerId, String mode, String categoryId, boolean hidden) {
        // Changing hidden VOD categories does not bump the guide filter version, unlike the live
        // category and channel setters.
        Set<String> s = getHiddenVodCategoryKeys();
        String key = vodCategoryKey(providerId, mode, categoryId);
        if (hidden) s.add(key); else s.remove(key);
        prefs.edit().putStringSet("pref_hidden_vod_category_keys", s).apply();
    }

    private int getGuideFilterVersion() { return integer("pref_guide_filter_version", 0); }
    /**
     * Read and write are two separate calls. The counter starts at 0, so the first bump stores 1.
     */
    public void bumpGuideFilterVersion() { putInt("pref_guide_filter_version", getGuideFilterVersion() + 1); }

    public List<String> discoverGenres(String kind) {
        // The kind string is appended to the key, so each kind has its own list; reading trims
        // entries and drops duplicates through splitPipe.
        return globalList("pref_discover_genres_" + kind);
    }
    /**
     * Joined without trimming or de-duplicating; both happen on read.
     */
    public void setDiscoverGenres(String kind, List<String> genres) { putStr("pref_discover_genres_" + kind, String.join("|", genres)); }

    // ── provider and account ────────────────────────────────────────────────

    public String getBaseUrl() { return str("pref_base_url", ""); }
    /**
     * A null base URL is stored as "", the same value as an unset one.
     */
    public void setBaseUrl(String v) { putStr("pref_base_url", v); }
    /** The base URL as stored (the same value as {@link #getBaseUrl()}). */
    public String getStoredBaseUrl() { return getBaseUrl(); }
    public String getUsername() { return str("pref_username", ""); }
    public void setUsername(String v) { putStr("pref_username", v); }
    public String getPassword() { return str("pref_password", ""); }
    public void setPassword(String v) { putStr("pref_password", v); }
    public String getProviderBackupUrl() { return str("pref_provider_backup_url", ""); }
    public void setProviderBackupUrl(String v) { putStr("pref_provider_backup_url", v); }
    public String getStreamBaseUrl() { return str("pref_stream_base_url", ""); }
    public void setStreamBaseUrl(String v) { putStr("pref_stream_base_url", v); }
    public String getProviderMode() { return str("pref_provider_mode", ""); }
    public void setProviderMode(String v) { putStr("pref_provider_mode", v); }
    public String getPrimaryProviderName() { return str("pref_primary_provider_name", ""); }
    public void setPrimaryProviderName(String v) { putStr("pref_primary_provider_name", v); }
    public String getServerFingerprint() { return str("pref_server_fingerprint", ""); }
    public void setServerFingerprint(String v) { putStr("pref_server_fingerprint", v); }
    /**
     * Epoch ms of the last direct-path failure; 0 means none is recorded.
     */
    public long getProviderDirectFailedAtMs() { return lng("pref_provider_direct_failed_at_ms", 0L); }
    public void setProviderDirectFailedAtMs(long v) { putLong("pref_provider_direct_failed_at_ms", v); }

    public boolean isProviderDirectInCooldown() {
        long failedAt = getProviderDirectFailedAtMs();
        // Example: a failure 30 minutes ago gives true, one 61 minutes ago gives false, and 0
        // gives false. A stored time ahead of the clock makes the difference negative, which gives
        // true.
        return failedAt > 0L && System.currentTimeMillis() - failedAt < PROVIDER_DIRECT_COOLDOWN_MS;
    }

    /**
     * Kept as a string, not an epoch number like the other time keys.
     */
    public String getActivatedAt() { return str("pref_activated_at", ""); }
    public void setActivatedAt(String v) { putStr("pref_activated_at", v); }
    public String getXmltvUrl() { return str("pref_xmltv_url", ""); }
    public void setXmltvUrl(String v) { putStr("pref_xmltv_url", v); }
    public String getTmdbReadToken() { return str("pref_tmdb_read_token", ""); }
    public void setTmdbReadToken(String v) { putStr("pref_tmdb_read_token", v); }
    public String getTvdbApiKey() { return str("pref_tvdb_api_key", ""); }
    public void setTvdbApiKey(String v) { putStr("pref_tvdb_api_key", v); }
    /**
     * Comma-separated names kept as one raw string; nothing here parses it.
     */
    public String getTvdbEnabledListsCsv() { return str("pref_tvdb_enabled_lists", ""); }
    public void setTvdbEnabledListsCsv(String v) { putStr("pref_tvdb_enabled_lists", v); }
    public String getWebDavBaseUrl() { return str("pref_webdav_base_url", ""); }
    public void setWebDavBaseUrl(String v) { putStr("pref_webdav_base_url", v); }
    public String getWebDavUsername() { return str("pref_webdav_username", ""); }
    public void setWebDavUsername(String v) { putStr("pref_webdav_username", v); }
    public String getWebDavPassword() { return str("pref_webdav_password", ""); }
    public void setWebDavPassword(String v) { putStr("pref_webdav_password", v); }

    // ── onboarding, user, profiles ──────────────────────────────────────────

    public boolean getOnboardingComplete() { return bool("pref_onboarding_complete", false); }
    /**
     * Plain main-file flag, shared by every profile.
     */
    public void setOnboardingComplete(boolean v) { putBool("pref_onboarding_complete", v); }
    public boolean getWelcomeSeen() { return bool("pref_welcome_seen", false); }
    public void setWelcomeSeen(boolean v) { putBool("pref_welcome_seen", v); }
    public boolean getWelcomeCustomizationShown() { return bool("pref_welcome_customization_shown", false); }
    public void setWelcomeCustomizationShown(boolean v) { putBool("pref_welcome_customization_shown", v); }
    public boolean getHomeTourShown() { return bool("pref_home_tour_shown", false); }
    public void setHomeTourShown(boolean v) { putBool("pref_home_tour_shown", v); }
    /** Same key data/WhatsNewManager reads. */
    public int getLastSeenWhatsNewVersion() { return integer("whats_new_last_seen_version", 0); }
    /**
     * Shares its key with the reader noted above, so writing here changes what that reader sees.
     */
    public void setLastSeenWhatsNewVersion(int v) { putInt("whats_new_last_seen_version", v); }
    public String getUserName() { return str("pref_user_name", ""); }
    public void setUserName(String v) { putStr("pref_user_name", v); }
    public String getUserState() { return str("pref_user_state", ""); }
    public void setUserState(String v) { putStr("pref_user_state", v); }
    public String getUserZip() { return str("pref_user_zip", ""); }
    public void setUserZip(String v) { putStr("pref_user_zip", v); }
    public String getProfileName() { return str("pref_profile_name", ""); }
    public void setProfileName(String v) { putStr("pref_profile_name", v); }
    public String getProfileAvatarId() { return str("pref_profile_avatar_id", ""); }
    public void setProfileAvatarId(String v) { putStr("pref_profile_avatar_id", v); }
    /**
     * Counter stored as a plain int; the read and the write are separate calls, with no increment
     * helper.
     */
    public int getStartupFailCount() { return integer("pref_startup_fail_count", 0); }
    public void setStartupFailCount(int v) { putInt("pref_startup_fail_count", v); }
    private long getInstalledAt() { return lng("pref_installed_at", 0L); }

    /** Records the first-start time once. */
    public void ensureInstalledAt() {
        // Writes only while no positive time is stored, so later starts keep the first value.
        if (getInstalledAt() <= 0L) putLong("pref_installed_at", System.currentTimeMillis());
    }

    private static String pinKey(String profileName) {
        // PINs live in the main file under the sanitized name, so they follow the name rather than
        // the active profile; "Kids" and "kids" share one PIN.
        return "pref_profile_pin_" + sanitize(profileName.trim());
    }

    public String getProfilePin(String profileName) { return str(pinKey(profileName), ""); }
    public void setProfilePin(String profileName, String pin) { putStr(pinKey(profileName), pin); }
    /**
     * Removes the key, after which getProfilePin returns "".
     */
    public void clearProfilePin(String profileName) { prefs.edit().remove(pinKey(profileName)).apply(); }

    public void renameProfilePin(String oldName, String newName) {
        String pin = getProfilePin(oldName);
        // No PIN stored for the old name: nothing moves, and any PIN under the new name stays.
        if (pin.isEmpty()) return;
        // Removal of the old key and write of the new one go in one editor, so the change appears
        // in a single step.
        prefs.edit().remove(pinKey(oldName)).putString(pinKey(newName), pin).apply();
    }

    // Who's watching.

    public boolean getShowWhosWatchingOnLaunch() { return bool("pref_show_whos_watching_on_launch", true); }
    public void setShowWhosWatchingOnLaunch(boolean v) { putBool("pref_show_whos_watching_on_launch", v); }
    /**
     * Per-profile, defaulting to 1 hour. Among the who's-watching settings here, only this and the
     * backdrop style use the profile file.
     */
    public int getWhosWatchingAutoPickWithinHours() { return profilePrefs().getInt("ww_auto_pick_hours_v1", 1); }
    public void setWhosWatchingAutoPickWithinHours(int v) { profilePrefs().edit().putInt("ww_auto_pick_hours_v1", v).apply(); }
    /**
     * Per-profile; reads "new_releases" when nothing is stored.
     */
    public String getWhosWatchingBackdropStyle() { String v = profilePrefs().getString("ww_backdrop_style_v1", "new_releases"); return v != null ? v : "new_releases"; }
    public void setWhosWatchingBackdropStyle(String v) { profilePrefs().edit().putString("ww_backdrop_style_v1", v).apply(); }
    /**
     * Global: the last pick time is shared by every profile, unlike the auto-pick window.
     */
    public long getWhosWatchingLastPickAtMs() { return lng("pref_whos_watching_last_pick_at_ms", 0L); }
    public void setWhosWatchingLastPickAtMs(long v) { putLong("pref_whos_watching_last_pick_at_ms", v); }
    public boolean getWhosWatchingShowAddTile() { return bool("pref_whos_watching_show_add_tile", true); }
    public void setWhosWatchingShowAddTile(boolean v) { putBool("pref_whos_watching_show_add_tile", v); }
    public boolean getWhosWatchingRequirePinForAdult() { return bool("pref_whos_watching_require_pin_for_adult", false); }
    public void setWhosWatchingRequirePinForAdult(boolean v) { putBool("pref_whos_watching_require_pin_for_adult", v); }
    public boolean getProfileDiscoverableOnNetwork() { return bool("pref_profile_discoverable_on_network", true); }
    public void setProfileDiscoverableOnNetwork(boolean v) { putBool("pref_profile_discoverable_on_network", v); }

    // ── parental ────────────────────────────────────────────────────────────

    public boolean getParentalLockEnabled() { return profilePrefs().getBoolean("parental_lock_enabled", false); }
    /**
     * Lock and PIN are per-profile, so each profile keeps its own state and switching profiles
     * changes which lock applies.
     */
    public void setParentalLockEnabled(boolean v) { profilePrefs().edit().putBoolean("parental_lock_enabled", v).apply(); }
    public String getParentalPin() { String v = profilePrefs().getString("parental_pin", ""); return v != null ? v : ""; }
    /**
     * Null is stored as "", which verifyParentalPin treats as having no PIN.
     */
    public void setParentalPin(String v) { profilePrefs().edit().putString("parental_pin", v != null ? v : "").apply(); }

    public boolean verifyParentalPin(String pin) {
        String stored = getParentalPin();
        // An empty stored PIN makes every check fail. The input is trimmed and the stored PIN is
        // not: with "1234" stored, " 1234 " passes and null fails.
        return !stored.isEmpty() && stored.equals(pin == null ? "" : pin.trim());
    }

    /**
     * Defaults to true, so adult channels start hidden until turned off.
     */
    public boolean getHideAdultChannels() { return bool("pref_hide_adult_channels", true); }
    public void setHideAdultChannels(boolean v) { putBool("pref_hide_adult_channels", v); }
    public boolean getShowAdultContent() { return bool("pref_show_adult_content", false); }
    public void setShowAdultContent(boolean v) { putBool("pref_show_adult_content", v); }
    public boolean getFamilyMode() { return bool("pref_family_mode", false); }
    public void setFamilyMode(boolean v) { putBool("pref_family_mode", v); }
    public boolean getShowForeignVod() { return bool("pref_show_foreign_vod", false); }
    public void setShowForeignVod(boolean v) { putBool("pref_show_foreign_vod", v); }
    /** English-only catalogs: the foreign-language filter of the settings ({@link #getShowForeignVod()} off). */
    public boolean getEnglishOnlyContent() { return !getShowForeignVod(); }
    /**
     * Read-only here: no setter in this class writes these two keys.
     */
    public boolean getSearchForeignFilter() { return bool("pref_search_foreign_filter", false); }
    public boolean getSecondaryUsEnglishOnly() { return bool("pref_secondary_us_english_only", false); }

    // ── home style ──────────────────────────────────────────────────────────

    /** One of "tvbox", "premium", "fire", "spark", "classic"; unset means TvBox. */
    public String getHomeStyle() { return str("pref_home_style", "tvbox"); }
    /**
     * Stores any string; the is*Home checks below compare exactly, so a value like "Premium"
     * matches none of them.
     */
    public void setHomeStyle(String v) { putStr("pref_home_style", v); }
    public boolean isPremiumHome() { return "premium".equals(getHomeStyle()); }
    /**
     * True on a fresh install, because the getter's default is "tvbox".
     */
    public boolean isTvBoxHome() { return "tvbox".equals(getHomeStyle()); }
    public boolean isFireHome() { return "fire".equals(getHomeStyle()); }
    public boolean isSparkHome() { return "spark".equals(getHomeStyle()); }
    /**
     * Defaults to "home"; no setter for it is here.
     */
    public String getSparkStartupTab() { return str("pref_spark_startup_tab", "home"); }

    // ── live TV and guide ───────────────────────────────────────────────────

    public String getLastChannelId() { return str("pref_last_channel_id", ""); }
    public void setLastChannelId(String v) { putStr("pref_last_channel_id", v); }
    public String getLastLiveName() { return str("pref_last_live_name", ""); }
    public void setLastLiveName(String v) { putStr("pref_last_live_name", v); }
    /**
     * Defaults to -1, meaning no index has been saved.
     */
    public int getLastLiveIndex() { return integer("pref_last_live_index", -1); }
    public void setLastLiveIndex(int v) { putInt("pref_last_live_index", v); }
    public String getLastLiveCategoryId() { return str("pref_last_live_category_id", ""); }
    public void setLastLiveCategoryId(String v) { putStr("pref_last_live_category_id", v); }
    /**
     * Defaults to "classic".
     */
    public String getLiveGuideMode() { return str("pref_live_guide_mode", "classic"); }
    public void setLiveGuideMode(String v) { putStr("pref_live_guide_mode", v); }
    public boolean getTvboxFavoritesFilter() { return bool("pref_tvbox_favorites_filter", false); }
    public void setTvboxFavoritesFilter(boolean v) { putBool("pref_tvbox_favorites_filter", v); }
    /** The guide's favorites-only filter (the "Guide Filter" setting). */
    public boolean getFavoritesOnly() { return getTvboxFavoritesFilter(); }
    /**
     * Defaults to "normal".
     */
    public String getTvboxGuideRowSize() { return str("pref_tvbox_guide_row_size", "normal"); }
    public void setTvboxGuideRowSize(String v) { putStr("pref_tvbox_guide_row_size", v); }
    public boolean getTvboxPipOnRight() { return bool("pref_tvbox_pip_on_right", true); }
    public void setTvboxPipOnRight(boolean v) { putBool("pref_tvbox_pip_on_right", v); }
    /**
     * Defaults to "small"; the PiP sits on the right unless the flag above is turned off.
     */
    public String getTvboxPipSize() { return str("pref_tvbox_pip_size", "small"); }
    public void setTvboxPipSize(String v) { putStr("pref_tvbox_pip_size", v); }
    public boolean getGuideArtBackdrop() { return bool("pref_guide_art_backdrop", true); }
    public void setGuideArtBackdrop(boolean v) { putBool("pref_guide_art_backdrop", v); }
    public String getPremiumFavSort() { return str("pref_premium_fav_sort", "default"); }
    public void setPremiumFavSort(String v) { putStr("pref_premium_fav_sort", v); }
    public boolean getInvertChannelZap() { return bool("pref_invert_channel_zap", false); }
    public void setInvertChannelZap(boolean v) { putBool("pref_invert_channel_zap", v); }
    public boolean getEpgDbMode() { return bool("pref_epg_db_mode", false); }
    public void setEpgDbMode(boolean v) { putBool("pref_epg_db_mode", v); }
    /**
     * Read-only default true; no setter is here.
     */
    public boolean getEpgFullFeedsLowRam() { return bool("pref_epg_full_feeds_low_ram", true); }
    public boolean getVodDbMode() { return bool("pref_vod_db_mode", false); }
    public void setVodDbMode(boolean v) { putBool("pref_vod_db_mode", v); }
    public boolean getCatchUpEnabled() { return bool("pref_catch_up_enabled", true); }
    public void setCatchUpEnabled(boolean v) { putBool("pref_catch_up_enabled", v); }
    public boolean getAutoSwitchOnReminder() { return bool("pref_auto_switch_on_reminder", true); }
    public void setAutoSwitchOnReminder(boolean v) { putBool("pref_auto_switch_on_reminder", v); }
    public boolean getEnableMiniPreview() { return bool("pref_enable_mini_preview", true); }
    public void setEnableMiniPreview(boolean v) { putBool("pref_enable_mini_preview", v); }
    public boolean getShowDockFavorites() { return bool("pref_show_dock_favorites", true); }
    public void setShowDockFavorites(boolean v) { putBool("pref_show_dock_favorites", v); }
    public boolean getShowDockWatchLater() { return bool("pref_show_dock_watch_later", true); }
    public void setShowDockWatchLater(boolean v) { putBool("pref_show_dock_watch_later", v); }

    // Multiview.

    public boolean getMultiviewEnabled() { return bool("pref_multiview_enabled", false); }
    public void setMultiviewEnabled(boolean v) { putBool("pref_multiview_enabled", v); }
    public boolean getMultiviewSimultaneous() { return bool("pref_multiview_simultaneous", false); }
    /**
     * Integer focus index, default 0.
     */
    public int getMultiviewLastFocus() { return integer("pref_multiview_last_focus", 0); }
    public void setMultiviewLastFocus(int v) { putInt("pref_multiview_last_focus", v); }
    /**
     * Integer corner code, default 0.
     */
    public int getMultiviewPipCorner() { return integer("pref_multiview_pip_corner", 0); }
    public void setMultiviewPipCorner(int v) { putInt("pref_multiview_pip_corner", v); }
    public boolean getMultiviewWasFullscreen() { return bool("pref_multiview_was_fullscreen", false); }
    public void setMultiviewWasFullscreen(boolean v) { putBool("pref_multiview_was_fullscreen", v); }
    public boolean getMultiviewCoachShown() { return bool("pref_multiview_coach_shown", false); }
    public void setMultiviewCoachShown(boolean v) { putBool("pref_multiview_coach_shown", v); }
    /**
     * Each slot has its own key, for example slot 2 reads pref_multiview_slot_2, and "" means no
     * channel is stored.
     */
    public String getMultiviewSlotChannelId(int slot) { return str("pref_multiview_slot_" + slot, ""); }
    public void setMultiviewSlotChannelId(int slot, String channelId) { putStr("pref_multiview_slot_" + slot, channelId); }

    // ── playback ────────────────────────────────────────────────────────────

    public boolean getForcePcmAudioOutput() { return bool("pref_force_pcm_audio_output", false); }
    public void setForcePcmAudioOutput(boolean v) { putBool("pref_force_pcm_audio_output", v); }
    public boolean getTimeShiftEnabled() { return bool("pref_time_shift_enabled", true); }
    public void setTimeShiftEnabled(boolean v) { putBool("pref_time_shift_enabled", v); }
    public boolean getTimeShiftShowDebugInfo() { return bool("pref_time_shift_show_debug_info", false); }
    public void setTimeShiftShowDebugInfo(boolean v) { putBool("pref_time_shift_show_debug_info", v); }
    public boolean getShowDvrBufferProgressBar() { return bool("pref_show_dvr_buffer_progress_bar", true); }
    public void setShowDvrBufferProgressBar(boolean v) { putBool("pref_show_dvr_buffer_progress_bar", v); }
    public boolean getShowVolumeOverlay() { return bool("pref_show_volume_overlay", true); }
    public void setShowVolumeOverlay(boolean v) { putBool("pref_show_volume_overlay", v); }
    public boolean getPreventStandbyDuringPlayback() { return bool("pref_prevent_standby_during_playback", true); }
    public void setPreventStandbyDuringPlayback(boolean v) { putBool("pref_prevent_standby_during_playback", v); }
    public boolean getVodPauseScreensaverEnabled() { return bool("pref_vod_pause_screensaver_enabled", true); }
    /**
     * A percentage with a default of 100.
     */
    public int getScreenFitPercent() { return integer("pref_screen_fit_percent", 100); }
    public void setScreenFitPercent(int v) { putInt("pref_screen_fit_percent", v); }

    public boolean getPlaybackWatchdogEnabled() { return bool("pref_playback_watchdog_enabled", true); }
    public void setPlaybackWatchdogEnabled(boolean v) { putBool("pref_playback_watchdog_enabled", v); }
    /**
     * Level string, default "normal"; the buffer and fallback modes below default to "off".
     */
    public String getPlaybackWatchdogLevel() { return str("pref_playback_watchdog_level", "normal"); }
    public void setPlaybackWatchdogLevel(String v) { putStr("pref_playback_watchdog_level", v); }
    public String getStabilityBufferMode() { return str("pref_stability_buffer_mode", "off"); }
    public void setStabilityBufferMode(String v) { putStr("pref_stability_buffer_mode", v); }
    public String getQualityFallbackMode() { return str("pref_quality_fallback_mode", "off"); }
    public void setQualityFallbackMode(String v) { putStr("pref_quality_fallback_mode", v); }
    /**
     * Seconds, default 20.
     */
    public int getWatchdogCooldownSeconds() { return integer("pref_watchdog_cooldown_seconds", 20); }
    public void setWatchdogCooldownSeconds(int v) { putInt("pref_watchdog_cooldown_seconds", v); }
    public boolean getWatchdogDiagnosticsOverlay() { return bool("pref_watchdog_diagnostics_overlay", false); }
    public void setWatchdogDiagnosticsOverlay(boolean v) { putBool("pref_watchdog_diagnostics_overlay", v); }
    public boolean getAdaptiveQualityAssistEnabled() { return bool("pref_adaptive_quality_assist_enabled", false); }
    public void setAdaptiveQualityAssistEnabled(boolean v) { putBool("pref_adaptive_quality_assist_enabled", v); }
    public String getAdaptiveQualityAssistAggressiveness() { return str("pref_adaptive_quality_assist_aggressiveness", "gentle"); }
    public void setAdaptiveQualityAssistAggressiveness(String v) { putStr("pref_adaptive_quality_assist_aggressiveness", v); }
    /**
     * Tier number, default 1; the stability window below is in minutes, default 5.
     */
    public int getAdaptiveQualityAssistMaxTier() { return integer("pref_adaptive_quality_assist_max_tier", 1); }
    public void setAdaptiveQualityAssistMaxTier(int v) { putInt("pref_adaptive_quality_assist_max_tier", v); }
    public int getAdaptiveQualityAssistStabilityWindowMinutes() { return integer("pref_adaptive_quality_assist_stability_window_minutes", 5); }
    public void setAdaptiveQualityAssistStabilityWindowMinutes(int v) { putInt("pref_adaptive_quality_assist_stability_window_minutes", v); }
    public boolean getAutoStabilizeUnstableChannels() { return bool("pref_auto_stabilize_unstable_channels", false); }
    public void setAutoStabilizeUnstableChannels(boolean v) { putBool("pref_auto_stabilize_unstable_channels", v); }

    // Fire home.

    public float getFireUiScale() { return prefs.getFloat("pref_fire_ui_scale", 1.0f); }
    /**
     * These display toggles are read-only here; only the last-updated time has a setter.
     */
    public boolean getFireFocusQaMode() { return bool("pref_fire_focus_qa_mode", false); }
    public boolean getFireTrailersEnabled() { return bool("pref_fire_trailers_enabled", true); }
    public boolean getDisableTrailersOnEmulator() { return bool("pref_disable_trailers_on_emulator", true); }
    public boolean getForceFireTvSafeMode() { return bool("pref_force_fire_tv_safe_mode", false); }
    public long getFireVodHomeLastUpdatedAtMs() { return lng("pref_fire_vod_home_last_updated_at_ms", 0L); }
    public void setFireVodHomeLastUpdatedAtMs(long v) { putLong("pref_fire_vod_home_last_updated_at_ms", v); }

    /** True on an emulator image (generic fingerprints, SDK models). */
    public boolean isEmulatorBuild() {
        // Null Build fields are read as "", so the string checks below never see null.
        String fp = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Any one match is enough: a fingerprint starting with "generic", one containing
        // "emulator", or a model such as "Android SDK built for x86" or one starting with
        // "sdk_gphone".
        return fp.startsWith("generic") || fp.contains("emulator") || model.contains("Emulator")
                || model.contains("Android SDK built for") || model.startsWith("sdk_gphone");
    }

    // ── DVR ─────────────────────────────────────────────────────────────────

    public boolean getDvrEnabled() { return bool("pref_dvr_enabled", false); }
    public void setDvrEnabled(boolean v) { putBool("pref_dvr_enabled", v); }
    /**
     * Defaults to "internal".
     */
    public String getDvrSaveLocation() { return str("pref_dvr_save_location", "internal"); }
    public void setDvrSaveLocation(String v) { putStr("pref_dvr_save_location", v); }
    public boolean getDvrEnablePreview() { return bool("pref_dvr_enable_preview", true); }
    public void setDvrEnablePreview(boolean v) { putBool("pref_dvr_enable_preview", v); }
    public int getDvrPostRollMin() { return integer("pref_dvr_post_roll_min", 2); }
    public void setDvrPostRollMin(int v) { putInt("pref_dvr_post_roll_min", v); }
    /**
     * Minutes to ms: the default of 2 gives 120000. Multiplying by 60_000L makes the product long,
     * so large minute values do not overflow int.
     */
    public long getDvrPostRollMs() { return getDvrPostRollMin() * 60_000L; }
    /**
     * Read straight from the key with default 0, giving 0 ms; no pre-roll setter is here.
     */
    public long getDvrPreRollMs() { return integer("pref_dvr_pre_roll_min", 0) * 60_000L; }
    public boolean getDvrWakeToRecord() { return bool("pref_dvr_wake_to_record", true); }

    // ── features and plugins ────────────────────────────────────────────────

    public boolean getWatchPartyEnabled() { return bool("pref_watch_party_enabled", true); }
    public void setWatchPartyEnabled(boolean v) { putBool("pref_watch_party_enabled", v); }
    public boolean getAppStoreEnabled() { return bool("pref_app_store_enabled", false); }
    public void setAppStoreEnabled(boolean v) { putBool("pref_app_store_enabled", v); }
    /** Unlocked by the provider; locked until then. */
    public boolean getGoveePluginEnabled() { return bool("pref_govee_plugin_enabled", false); }
    /** Unlocked by the provider; locked until then. */
    public boolean getTmdbPluginEnabled() { return bool("pref_tmdb_plugin_enabled", false); }
    public boolean getWatchNextEnabled() { return bool("pref_watch_next_enabled", true); }
    public boolean getSuggestionNotificationsEnabled() { return bool("pref_suggestion_notifications_enabled", true); }
    public boolean getBackgroundCrawlEnabled() { return bool("pref_background_crawl_enabled", true); }
    /**
     * Epoch ms of the last refresh; 0 until one is recorded.
     */
    public long getLastContentRefreshMs() { return lng("pref_last_content_refresh_ms", 0L); }
    public void setLastContentRefreshMs(long v) { putLong("pref_last_content_refresh_ms", v); }
    public boolean getLaunchOnBoot() { return bool("pref_launch_on_boot", false); }
    public void setLaunchOnBoot(boolean v) { putBool("pref_launch_on_boot", v); }
    public boolean getJoinBetaChannel() { return bool("pref_join_beta_channel", false); }
    public void setJoinBetaChannel(boolean v) { putBool("pref_join_beta_channel", v); }
    public boolean getDeveloperMode() { return bool("pref_developer_mode", false); }
    public void setDeveloperMode(boolean v) { putBool("pref_developer_mode", v); }
    public boolean getDemoMode() { return bool("pref_demo_mode", false); }
    public void setDemoMode(boolean v) { putBool("pref_demo_mode", v); }
    public boolean getLayoutTunerEnabled() { return bool("pref_layout_tuner_enabled", false); }
    public void setLayoutTunerEnabled(boolean v) { putBool("pref_layout_tuner_enabled", v); }
    public boolean getWeatherShowIcons() { return bool("pref_weather_show_icons", true); }
    public void setWeatherShowIcons(boolean v) { putBool("pref_weather_show_icons", v); }
    public String getEpisodeFocusStyle() { return str("pref_episode_focus_style", "expand"); }
    public void setEpisodeFocusStyle(String v) { putStr("pref_episode_focus_style", v); }

    /**
     * One key per key code, for example 183 gives pref_remote_button_183; "" means no action is
     * stored.
     */
    public String getRemoteButtonAction(int keyCode) { return str("pref_remote_button_" + keyCode, ""); }
    public void setRemoteButtonAction(int keyCode, String action) { putStr("pref_remote_button_" + keyCode, action); }

    // Admin ticker.

    public String getTickerText() { return str("pref_ticker_text", ""); }
    public void setTickerText(String v) { putStr("pref_ticker_text", v); }
    public String getTickerStyle() { return str("pref_ticker_style", ""); }
    public void setTickerStyle(String v) { putStr("pref_ticker_style", v); }
    /** Epoch ms; 0 means the ticker never expires. */
    public long getTickerTtlExpiry() { return lng("pref_ticker_ttl_expiry", 0L); }
    public void setTickerTtlExpiry(long v) { putLong("pref_ticker_ttl_expiry", v); }

    // Diagnostics.

    public boolean getDiagnosticsLoggingEnabled() { return bool("pref_diagnostics_logging_enabled", true); }
    public String getDiagnosticsPersistentLogging() { return str("pref_diagnostics_persistent_logging", "off"); }
    public String getDiagnosticsVerbosity() { return str("pref_diagnostics_verbosity", "normal"); }
    /**
     * Entry cap, default 1000; the verbosity and persistence settings above are plain strings.
     */
    public int getDiagnosticsRingBufferCap() { return integer("pref_diagnostics_ring_buffer_cap", 1000); }

    // LAN sync (the authority key is the one PlaybackLanSyncManager reads directly).

    public String getLanSyncDeviceId() { return str("pref_lan_sync_device_id", ""); }
    public void setLanSyncDeviceId(String v) { putStr("pref_lan_sync_device_id", v); }
    public String getLanPairToken() { return str("pref_lan_pair_token", ""); }
    public void setLanPairToken(String v) { putStr("pref_lan_pair_token", v); }
    public boolean getLanSyncAuthorityEnabled() { return bool("pref_lan_sync_authority_enabled", false); }
    public void setLanSyncAuthorityEnabled(boolean v) { putBool("pref_lan_sync_authority_enabled", v); }

    // Share directory.

    public boolean getDirectoryListingEnabled() { return bool("pref_directory_listing_enabled", false); }
    public void setDirectoryListingEnabled(boolean v) { putBool("pref_directory_listing_enabled", v); }
    /**
     * Empty until a name has been stored; listing stays off by default.
     */
    public String getDirectoryHouseholdName() { return str("pref_directory_household_name", ""); }
    public void setDirectoryHouseholdName(String v) { putStr("pref_directory_household_name", v); }

    // PseudoTV.

    public boolean getPseudoTvEnabled() { return bool("pref_pseudo_tv_enabled", false); }
    public String getPseudoTvSource() { return str("pref_pseudo_tv_source", "xtream"); }
    public void setPseudoTvSource(String v) { putStr("pref_pseudo_tv_source", v); }
    public boolean getPseudoTvPreferSynology() { return bool("pref_pseudo_tv_prefer_synology", false); }
    public void setPseudoTvPreferSynology(boolean v) { putBool("pref_pseudo_tv_prefer_synology", v); }
    /**
     * Defaults to "/".
     */
    public String getPseudoTvMediaRootPath() { return str("pref_pseudo_tv_media_root_path", "/"); }
    /**
     * Raw JSON text, default "[]", stored beside its own epoch-ms time, which is 0 until set.
     */
    public String getPseudoTvSynologyCacheJson() { return str("pref_pseudo_tv_synology_cache_json", "[]"); }
    public void setPseudoTvSynologyCacheJson(String v) { putStr("pref_pseudo_tv_synology_cache_json", v); }
    public long getPseudoTvSynologyCacheTs() { return lng("pref_pseudo_tv_synology_cache_ts", 0L); }
    public void setPseudoTvSynologyCacheTs(long v) { putLong("pref_pseudo_tv_synology_cache_ts", v); }

    // Fingerprint worker.

    public boolean getFingerprintWorkerEnabled() { return bool("fingerprint_worker_enabled", false); }
    public String getFingerprintWorkerTargets() { return str("fingerprint_worker_targets", ""); }
    /**
     * Returns a mutable copy, empty when nothing is stored.
     */
    public Set<String> getFingerprintWorkerDone() { return stringSet(prefs, "fingerprint_worker_done"); }
    /**
     * Stores a LinkedHashSet copy, so later changes to the caller's set do not reach the stored
     * value.
     */
    public void setFingerprintWorkerDone(Set<String> v) { prefs.edit().putStringSet("fingerprint_worker_done", new LinkedHashSet<>(v)).apply(); }
}
