/*
 * Presents the profile picker shown at launch, with a rotating, slowly panning backdrop slideshow,
 * a minute clock and a recording badge behind the list. onCreate either jumps straight home after
 * an unclean exit or builds the list, restores focus and calls loadBackdropPool. That method
 * resolves candidates on the IO dispatcher through a chain of sources (a seven-day preferences
 * cache, enriched row files, TmdbClient lookups, library covers, trending) and hands a 10–15 item
 * rotation set to showBackdrop. Two ImageViews take turns: showingPrimary tracks which one is
 * visible, and each loaded image cross-fades into the hidden one before the flag flips. onResume
 * starts the rotation, clock, pan and pulse, and onPause cancels them; picking a profile stores
 * it, clears the unclean-exit flag and routes home.
 */
package com.obrivio.tv.ui

import android.animation.ObjectAnimator
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.ImageLoader
import coil.load
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ContentPrefetcher
import com.obrivio.tv.data.HouseholdProfileSync
import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.data.VodProgressStore
import com.obrivio.tv.databinding.ActivityWhoWatchingBinding
import com.obrivio.tv.network.TmdbClient
import com.obrivio.tv.ui.DVR.DvrStateStore
import com.obrivio.tv.ui.remote.PlaybackLanSyncManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class WhoWatchingActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_STANDBY_MODE = "extra_standby_mode"
        private val PREFS_WW_STATE = "hudson_who_watching_state"
        private val PREFS_WW_BACKDROP = "hudson_ww_backdrop_cache"
        private val KEY_LAST_PROFILE_ID = "last_profile_id_v1"
        /**
         * When this flag is true and a last profile is saved, onCreate skips the picker. This
         * class itself only ever writes false to it.
         */
        private val KEY_UNCLEAN_EXIT = "unclean_exit_v1"
        private val KEY_BACKDROP_CACHE_JSON = "backdrop_urls_json_v1"
        private val KEY_BACKDROP_CACHE_SAVED_AT = "backdrop_urls_saved_at_v1"
        private val KEY_BACKDROP_RECENT_IDS = "backdrop_recent_ids_v1"
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. A cache saved longer
         * ago than this reads back as empty.
         */
        private val BACKDROP_CACHE_TTL_MS = 7L * 24L * 60L * 60L * 1000L
        /**
         * Bounds on how many backdrops one visit rotates through; selectRotationSet clamps its
         * target count into 10..15.
         */
        private val MIN_ROTATION_SET = 10
        private val MAX_ROTATION_SET = 15
        /**
         * Cap on the candidates written to the cache, and on how many receive cast lookups in
         * resolveBackdropCandidates.
         */
        private val MAX_BACKDROPS = 120
        /**
         * A cache or enriched-row result with at least this many entries is used as is, skipping
         * the per-title TmdbClient lookups. Below it, the resolver falls through to the next
         * source.
         */
        private val MIN_USABLE_BACKDROPS = 20
        /**
         * Each backdrop stays up for 7 s, and the pan animation uses the same duration for one
         * sweep in one direction.
         */
        private val ROTATE_MS = 7000L
        private val FADE_MS = 1200L

        /**
         * Maps a name to one of six bundled avatars by hashing its lower-cased form, so a name
         * gets the same avatar whatever its casing. For example, a hash of 14 picks index 14 % 6 =
         * 2, which is avatar_m_3.
         */
        fun avatarResForName(name: String): Int {
            val avatars = intArrayOf(
                R.drawable.avatar_m_1,
                R.drawable.avatar_m_2,
                R.drawable.avatar_m_3,
                R.drawable.avatar_f_1,
                R.drawable.avatar_f_2,
                R.drawable.avatar_f_3
            )
            val normalized = name.lowercase(Locale.ROOT)
            val idx = abs(normalized.hashCode()) % avatars.size
            return avatars[idx]
        }
    }

    private lateinit var binding: ActivityWhoWatchingBinding
    private lateinit var adapter: ProfileAdapter
    private lateinit var prefs: AppPreferences
    private lateinit var vodCacheStore: VodCacheStore
    private lateinit var vodProgressStore: VodProgressStore
    /**
     * wwStatePrefs stores the last picked profile name and the unclean-exit flag. wwBackdropPrefs
     * stores the cached candidate JSON, its save time and the ids of the last rotation set. Both
     * are opened lazily on first use.
     */
    private val wwStatePrefs by lazy { getSharedPreferences(PREFS_WW_STATE, MODE_PRIVATE) }
    private val wwBackdropPrefs by lazy { getSharedPreferences(PREFS_WW_BACKDROP, MODE_PRIVATE) }
    /**
     * One Coil loader per activity serves both showBackdrop and preloadNextBackdrop, so a
     * preloaded URL already sits in its caches when its turn comes.
     */
    private val imageLoader by lazy { ImageLoader(this) }
    private var rotateJob: Job? = null
    private var clockJob: Job? = null
    private var recPulse: ObjectAnimator? = null
    private var toneGenerator: ToneGenerator? = null
    /**
     * Throttle stamps, in elapsedRealtime milliseconds, for the focus tone and the double-back
     * exit.
     */
    private var lastToneAtMs = 0L
    private var lastBackAtMs = 0L
    /**
     * The current rotation set from selectRotationSet and the index of the backdrop shown; the
     * index is -1 until the pool loads.
     */
    private var backdropCandidates: List<BackdropCandidate> = emptyList()
    private var activeBackdropIndex = -1
    /**
     * True while wwBackdropA is the visible view. It flips only when an image finishes loading in
     * showBackdrop.
     */
    internal var showingPrimary = true
    private var panAnimator: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while the picker and the slideshow are on screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityWhoWatchingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPreferences.get(this)
        vodCacheStore = VodCacheStore(this)
        vodProgressStore = VodProgressStore(this)
        // Volume 28 on ToneGenerator's 0–100 scale. The constructor can throw when audio is
        // unavailable; the generator is then null and focus tones stay silent.
        toneGenerator = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 28) }.getOrNull()

        // Bootstrap profiles if they don't exist
        ProfilesStore.ensureDefaults(this)
        // Honour the name the user typed during onboarding
        seedProfileFromOnboarding()

        // After an unclean exit with a remembered profile, the picker is skipped. The profile is
        // reactivated and the flag cleared, so the next launch shows the picker again. Returning
        // here leaves adapter unset, but the code that reads it, including the sync callback
        // below, is never reached on this path.
        if (shouldAutoRestoreAfterUnclean()) {
            val lastProfile = wwStatePrefs.getString(KEY_LAST_PROFILE_ID, "").orEmpty().trim()
            if (lastProfile.isNotBlank()) {
                ProfilesStore.setActive(this, lastProfile)
            }
            wwStatePrefs.edit().putBoolean(KEY_UNCLEAN_EXIT, false).apply()
            routeToHomeAndFinish()
            return
        }

        // The list must exist before restoreInitialProfileFocus posts its focus request, and
        // before the sync callback can call refreshProfileListKeepingFocus, which reads adapter.
        setupProfileList()
        restoreInitialProfileFocus()
        // A starts visible and B transparent, matching showingPrimary = true, so the first
        // showBackdrop loads into B.
        binding.wwBackdropA.alpha = 1f
        binding.wwBackdropB.alpha = 0f
        loadBackdropPool()

        // Sync household profiles and refresh the list when anything was added
        // or changed. The "New" badge is cleared when the profile is picked
        // (see pickProfile).
        HouseholdProfileSync.syncNow(this) { created, anyChanged, _ ->
            if (isFinishing || isDestroyed) return@syncNow
            // The callback can land after the user has left. Rebinding only when a profile was
            // created or changed leaves focus and scroll alone after a no-op sync.
            if (!anyChanged && created.isEmpty()) return@syncNow
            refreshProfileListKeepingFocus()
        }
    }

    /** Rebind the list but keep focus on the same profile name. Avoids
     *  snapping the focus back to the top when the household sync lands
     *  new profiles. */
    private fun refreshProfileListKeepingFocus() {
        // Names are compared in order, case-insensitively. Old [Ana, Ben] and new [ana, Ben] count
        // as the same, so the rows are only rebound in place, which rereads the New badge state;
        // [Ana, Ben, Cy] rebuilds the adapter.
        val newList = ProfilesStore.getProfiles(this)
        val oldList = adapter.items
        val sameCount = newList.size == oldList.size
        val sameOrder = sameCount && newList.zip(oldList).all { (n, o) -> n.name.equals(o.name, ignoreCase = true) }
        if (sameOrder) {
            adapter.notifyDataSetChanged()
            return
        }
        // Capture the currently-focused name, rebind, then restore focus to
        // that name's new position (nothing is focused if it's gone).
        val focused = currentFocus?.let { v ->
            val holder = runCatching { binding.profileList.findContainingViewHolder(v) }.getOrNull()
            // The holder is null when focus sits outside the list, for example on the Watch Later
            // button. That case and any position outside the old list yield no name.
            val pos = holder?.bindingAdapterPosition ?: RecyclerView.NO_POSITION
            if (pos in oldList.indices) oldList[pos].name else null
        }
        // A fresh adapter replaces the old one, so adapter.items afterwards is the store's current
        // list.
        setupProfileList()
        if (focused != null) {
            val idx = newList.indexOfFirst { it.name.equals(focused, ignoreCase = true) }
            if (idx >= 0) {
                // Posted so the new adapter has laid out its rows first. If the target row is not
                // laid out, no holder exists and no focus is requested.
                binding.profileList.post {
                    binding.profileList.findViewHolderForAdapterPosition(idx)?.itemView?.requestFocus()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Pans whichever view is visible. On the first resume that is A, which still holds
        // whatever it had before the pool loaded.
        val activeView = if (showingPrimary) binding.wwBackdropA else binding.wwBackdropB
        startPanAnimator(activeView)
        // Does nothing while the pool is empty, as on the first resume while loadBackdropPool is
        // still resolving; loadBackdropPool starts it once the pool is in.
        startBackdropRotation()
        startClockTicker()
        // Rechecked on every resume, so a recording that started or stopped while the screen was
        // hidden shows correctly.
        refreshRecBadge()
    }

    /**
     * Shows/hides a pulsing "● Recording · <title>" badge while DVR is
     * capturing. DvrStateStore is reconciled first so the badge reflects the
     * current recording state.
     */
    private fun refreshRecBadge() {
        val pill = binding.wwRecBadge
        DvrStateStore.reconcile(this)
        if (!DvrStateStore.isRecording(this)) {
            pill.visibility = View.GONE
            // Alpha is reset to the pulse's starting value, so the next show begins at 0.85.
            pill.alpha = 0.85f
            recPulse?.cancel()
            recPulse = null
            return
        }
        val rawTitle = DvrStateStore.getTitle(this).trim()
        val label = if (rawTitle.isBlank()) "Recording" else "Recording · $rawTitle"
        val full = "●  $label"
        // Only the first character, the dot, is tinted red; the rest of the label keeps the view's
        // text color.
        val spannable = SpannableString(full).apply {
            setSpan(
                ForegroundColorSpan(0xFFE23B3B.toInt()),
                0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        pill.text = spannable
        pill.visibility = View.VISIBLE
        // Created only when none is running, so repeated calls without a pause in between keep one
        // animator instead of stacking several.
        if (recPulse == null) {
            recPulse = ObjectAnimator.ofFloat(pill, View.ALPHA, 0.85f, 0.45f).apply {
                duration = 1100L
                repeatMode = ObjectAnimator.REVERSE
                repeatCount = ObjectAnimator.INFINITE
                interpolator = DecelerateInterpolator()
                start()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancels every coroutine and animator that onResume restarts, so nothing ticks, rotates
        // or pans while the screen is hidden.
        rotateJob?.cancel()
        rotateJob = null
        clockJob?.cancel()
        clockJob = null
        stopPanAnimator()
        recPulse?.cancel()
        recPulse = null
    }

    /**
     * Same cleanup as onPause, plus releasing the ToneGenerator's audio resources. The release is
     * wrapped so a failure there cannot throw out of onDestroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        rotateJob?.cancel()
        rotateJob = null
        clockJob?.cancel()
        clockJob = null
        stopPanAnimator()
        recPulse?.cancel()
        recPulse = null
        runCatching { toneGenerator?.release() }
        toneGenerator = null
    }

    /**
     * Updates once immediately, then sleeps until the next minute boundary. At 42.3 s into a
     * minute, now % 60000 = 42,300, so it waits 17,700 ms. At 59.5 s the 500 ms wait is raised to
     * 1,000 ms, so that tick lands half a second into the new minute and still shows it.
     */
    private fun startClockTicker() {
        clockJob?.cancel()
        updateClockNow()
        // Launched in lifecycleScope, so destruction also ends the loop; onPause cancels it
        // earlier.
        clockJob = lifecycleScope.launch {
            while (isActive) {
                val now = System.currentTimeMillis()
                val msToNextMinute = 60_000L - (now % 60_000L)
                delay(msToNextMinute.coerceIn(1_000L, 60_000L))
                updateClockNow()
            }
        }
    }

    private fun updateClockNow() {
        // Follows the system 12/24-hour setting, giving for example "Tue 14:05" or "Tue 2:05 PM"
        // in an English locale.
        val use24h = DateFormat.is24HourFormat(this)
        val pattern = if (use24h) "EEE HH:mm" else "EEE h:mm a"
        val value = SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
        binding.wwClock.text = value
    }

    // ── Profile list setup ───────────────────────────────────────
    private fun setupProfileList() {
        // Each call builds a new adapter from the store and reattaches it. itemAnimator is null,
        // so rebinds apply without change animations.
        val profiles = ProfilesStore.getProfiles(this)

        adapter = ProfileAdapter(
            items = profiles,
            onPick = { profile -> pickProfile(profile.name) },
            onFocusTone = { playFocusTone() }
        )
        binding.profileList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.profileList.itemAnimator = null
        binding.profileList.overScrollMode = View.OVER_SCROLL_NEVER
        binding.profileList.adapter = adapter
    }

    /**
     * Target order is the saved last profile, then the store's active name, then the first row. A
     * name no longer in the list (index -1) also falls back to row 0. For example, saved "ben"
     * with [Ana, Ben] focuses row 1.
     */
    private fun restoreInitialProfileFocus() {
        val profiles = ProfilesStore.getProfiles(this)
        if (profiles.isEmpty()) return
        val savedId = wwStatePrefs.getString(KEY_LAST_PROFILE_ID, "").orEmpty().trim()
        val activeName = ProfilesStore.getActiveName(this).trim()
        val targetIndex = when {
            savedId.isNotBlank() -> profiles.indexOfFirst { it.name.equals(savedId, ignoreCase = true) }
            activeName.isNotBlank() -> profiles.indexOfFirst { it.name.equals(activeName, ignoreCase = true) }
            else -> 0
        }.let { if (it >= 0) it else 0 }
        // Two posts are needed. The first scrolls once the list has its adapter; the second waits
        // for that scroll's layout, so the row's holder exists to take focus. Without a holder,
        // the list itself is focused.
        binding.profileList.post {
            (binding.profileList.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(targetIndex, 0)
            binding.profileList.post {
                val vh = binding.profileList.findViewHolderForAdapterPosition(targetIndex)
                val target = vh?.itemView ?: run {
                    binding.profileList.requestFocus()
                    return@post
                }
                target.requestFocus()
            }
        }
    }

    /**
     * Both conditions must hold. A flag without a remembered profile falls through to the normal
     * picker.
     */
    private fun shouldAutoRestoreAfterUnclean(): Boolean {
        val unclean = wwStatePrefs.getBoolean(KEY_UNCLEAN_EXIT, false)
        val profileId = wwStatePrefs.getString(KEY_LAST_PROFILE_ID, "").orEmpty().trim()
        return unclean && profileId.isNotBlank()
    }

    /**
     * Runs after ensureDefaults, so the duplicate check sees the default profiles. A blank name,
     * or "Guest" in any casing, adds nothing, and a name that matches an existing profile
     * case-insensitively is not added twice.
     */
    private fun seedProfileFromOnboarding() {
        val typed = prefs.profileName.trim()
        if (typed.isBlank() || typed.equals("Guest", ignoreCase = true)) return
        // Already exists? Done.
        val existing = ProfilesStore.getProfiles(this)
        if (existing.any { it.name.equals(typed, ignoreCase = true) }) return
        // Add it with the avatar they picked at onboarding.
        ProfilesStore.addProfile(this, typed, avatarResFromId(prefs.profileAvatarId))
    }

    /**
     * Onboarding avatar ids are matched case-insensitively. Any other value, including "m1" and an
     * empty id, maps to avatar_m_1.
     */
    private fun avatarResFromId(id: String): Int = when (id.lowercase(Locale.US)) {
        "m2" -> R.drawable.avatar_m_2
        "m3" -> R.drawable.avatar_m_3
        "f1" -> R.drawable.avatar_f_1
        "f2" -> R.drawable.avatar_f_2
        "f3" -> R.drawable.avatar_f_3
        else -> R.drawable.avatar_m_1
    }

    // ── Profile selection ────────────────────────────────────────
    private fun pickProfile(name: String) {
        // The profile is made active and remembered, with the unclean-exit flag cleared, before
        // the LAN pull and before leaving, so the next launch sees the choice.
        val safeName = name.trim()
        if (safeName.isBlank()) return
        // Drop any "New" badge the household sync set for this profile.
        HouseholdProfileSync.clearNewProfile(this, safeName)
        // Set active profile
        ProfilesStore.setActive(this, safeName)
        wwStatePrefs.edit()
            .putString(KEY_LAST_PROFILE_ID, safeName)
            .putBoolean(KEY_UNCLEAN_EXIT, false)
            .apply()
        // Pull this profile's state from LAN peers.
        PlaybackLanSyncManager.pullFromPeersNow(this)
        // As task root, the home screen is started in a fresh task. Otherwise this picker sits on
        // top of an existing screen, and finishing returns there.
        if (isTaskRoot) {
            routeToHomeAndFinish(clearTask = true)
        } else {
            finish()
        }
    }

    /**
     * Flags are 0 on the auto-restore path, so home starts in the current task. pickProfile's
     * task-root case adds NEW_TASK and CLEAR_TASK, which clears the existing task.
     */
    private fun routeToHomeAndFinish(clearTask: Boolean = false) {
        // The home follows the stored style; it is told to skip Who's Watching.
        NavigationRouter.openHome(this, skipWhoWatching = true,
            flags = if (clearTask) Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK else 0)
        finish()
    }

    /**
     * Drops any tone requested within 120 ms of the last one, so fast scrolling yields at most one
     * 35 ms beep per 120 ms.
     */
    private fun playFocusTone() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastToneAtMs < 120L) return
        lastToneAtMs = now
        runCatching { toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 35) }
    }

    /**
     * Consumes left and right key-down presses before any view sees them, so focus moves only
     * vertically. Key-up events and every other key go through as usual.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Exiting takes two back presses within 2 s. The first records the time and shows a toast; the
     * second closes every activity in the task via finishAffinity. Returning true without calling
     * super keeps the key from the default back handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastBackAtMs <= 2_000L) {
                finishAffinity()
            } else {
                lastBackAtMs = now
                Toast.makeText(this, "Press back again to exit HudsonTV", Toast.LENGTH_SHORT).show()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // ── Backdrop rotation ────────────────────────────────────────
    private fun loadBackdropPool() {
        // Runs the blocking resolver on Dispatchers.IO and applies the result on the main thread.
        // The coroutine belongs to lifecycleScope, so it is dropped if the activity is destroyed
        // first. The setup text is a placeholder until showBackdrop or the empty branch overwrites
        // it.
        lifecycleScope.launch {
            if (!ContentPrefetcher.isWarmed) {
                binding.wwBackdropTitle.text = "Setting up your library…"
                binding.wwBackdropStatus.text = "First-time content fetch in progress"
            }
            val pool = withContext(Dispatchers.IO) {
                resolveBackdropCandidates()
            }
            if (!isActive) return@launch
            backdropCandidates = pool
            // With no usable backdrop, A shows a static tile drawable and the meta panel is
            // cleared. The rotation never starts, because startBackdropRotation returns on an
            // empty pool.
            if (backdropCandidates.isEmpty()) {
                binding.wwBackdropA.setImageResource(R.drawable.tile_background)
                binding.wwBackdropA.alpha = 1f
                binding.wwBackdropB.alpha = 0f
                binding.wwBackdropTitle.text = ""
                binding.wwBackdropStatus.text = ""
                renderBackdropMeta(null)
                return@launch
            }
            // The first image goes in without a fade. The next URL is requested right away, so the
            // first rotation 7 s later finds it cached.
            activeBackdropIndex = 0
            showBackdrop(backdropCandidates[activeBackdropIndex], initial = true)
            preloadNextBackdrop()
            // onResume found the pool empty; while paused, the next onResume starts the rotation.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) startBackdropRotation()
        }
    }

    /**
     * Any earlier loop is cancelled first, so onResume and loadBackdropPool never leave two loops
     * running. Each tick waits ROTATE_MS and advances with wrap-around (index 14 of 15 goes to 0),
     * then shows that backdrop and preloads the one after.
     */
    private fun startBackdropRotation() {
        if (backdropCandidates.isEmpty()) return
        rotateJob?.cancel()
        rotateJob = lifecycleScope.launch {
            while (isActive) {
                delay(ROTATE_MS)
                if (!isActive || backdropCandidates.isEmpty()) continue
                activeBackdropIndex = (activeBackdropIndex + 1) % backdropCandidates.size
                showBackdrop(backdropCandidates[activeBackdropIndex], initial = false)
                preloadNextBackdrop()
            }
        }
    }

    /**
     * The candidate loads into whichever view is hidden. Title, reason, cast and the Watch Later
     * button update at once, before the image arrives. If the load fails, onSuccess never runs:
     * the views and showingPrimary stay unchanged, and the next tick loads into the same hidden
     * view.
     */
    private fun showBackdrop(candidate: BackdropCandidate, initial: Boolean) {
        val targetView = if (showingPrimary) binding.wwBackdropB else binding.wwBackdropA
        val currentView = if (showingPrimary) binding.wwBackdropA else binding.wwBackdropB
        renderBackdropMeta(candidate)
        val request = ImageRequest.Builder(this)
            .data(candidate.url)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .target(onSuccess = { result ->
                // Cross-fade the loaded image in over the current one, then
                // swap which view is the visible one.
                targetView.setImageDrawable(result)
                if (initial) {
                    targetView.alpha = 1f
                    currentView.alpha = 0f
                } else {
                    // Both fades last FADE_MS (1.2 s), well inside the 7 s between rotations.
                    targetView.animate().alpha(1f).setDuration(FADE_MS).start()
                    currentView.animate().alpha(0f).setDuration(FADE_MS).start()
                }
                showingPrimary = !showingPrimary
                startPanAnimator(targetView)
            })
            .build()
        imageLoader.enqueue(request)
    }

    /**
     * Requests the next URL with no target, only to fill Coil's caches. With fewer than two
     * candidates the next one is the current one, so nothing is fetched.
     */
    private fun preloadNextBackdrop() {
        if (backdropCandidates.size < 2) return
        val nextIndex = (activeBackdropIndex + 1) % backdropCandidates.size
        val nextUrl = backdropCandidates.getOrNull(nextIndex)?.url ?: return
        imageLoader.enqueue(
            ImageRequest.Builder(this)
                .data(nextUrl)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .networkCachePolicy(CachePolicy.ENABLED)
                .build()
        )
    }

    /**
     * Only one view pans at a time. The previous animator is cancelled, leaving that view at
     * whatever offset it had reached. The new view drifts from -24 to +24 px over 7 s and back,
     * without end.
     */
    internal fun startPanAnimator(view: ImageView) {
        stopPanAnimator()
        view.translationX = -24f
        panAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -24f, 24f).apply {
            duration = ROTATE_MS
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    private fun stopPanAnimator() {
        panAnimator?.cancel()
        panAnimator = null
    }

    /**
     * Blocking, so it must run off the main thread, as loadBackdropPool arranges. Sources are
     * tried in order: the unexpired cache, then the enriched row files, then TmdbClient lookups
     * layered by priority. The first source to reach MIN_USABLE_BACKDROPS wins. Every return goes
     * through selectRotationSet, which also records the chosen ids.
     */
    internal fun resolveBackdropCandidates(): List<BackdropCandidate> {
        val now = System.currentTimeMillis()
        val cached = readBackdropCache(now)
        // A fresh cache skips both the warm-up wait and all network work, and its entries keep the
        // cast saved with them.
        if (cached.size >= MIN_USABLE_BACKDROPS) {
            return selectRotationSet(cached)
        }

        // If background prefetch is still warming, briefly wait so first
        // launch uses library-derived backdrops instead of static drawables.
        if (!ContentPrefetcher.isWarmed) {
            // Polls every 500 ms for up to 8 s, blocking this IO thread, then carries on whether
            // or not warming finished.
            val deadline = System.currentTimeMillis() + 8_000L
            while (!ContentPrefetcher.isWarmed && System.currentTimeMillis() < deadline) {
                Thread.sleep(500L)
            }
        }

        // Fast path: if enriched rows exist, just use backdrop/image fields directly.
        // This avoids per-item TMDB requests.
        val fromEnrichedRows = resolveFromEnrichedRows()
        // Enriched rows arrive shuffled, so take(MAX_BACKDROPS) keeps a random 120. They are
        // cached without cast lookups.
        if (fromEnrichedRows.size >= MIN_USABLE_BACKDROPS) {
            val generated = fromEnrichedRows.take(MAX_BACKDROPS)
            writeBackdropCache(generated, now)
            return selectRotationSet(generated)
        }

        val token = prefs.tmdbReadToken.trim()
        // Without a read token, no lookups can be made. A short cache (fewer than 20 entries) is
        // preferred; otherwise whatever enriched rows were found are used, possibly none.
        if (token.isBlank()) return selectRotationSet(cached.ifEmpty { fromEnrichedRows })

        val client = TmdbClient(token)
        // An insertion-ordered map keyed by source-prefixed ids. Steps 1–3 assign directly, while
        // steps 4 and 5 use putIfAbsent. The final take(MAX_BACKDROPS) keeps the earliest,
        // highest-priority entries.
        val candidates = linkedMapOf<String, BackdropCandidate>()

        // Movie backdrops come from the details call; TV prefers the search
        // result's backdrop and falls back to a backdrop lookup by id.
        fun movieBackdropOf(match: TmdbClient.SearchMatch?): String? = runCatching {
            // Any exception from the search or the details call yields null, so pickBackdrop falls
            // back to the library cover.
            match?.tmdbId?.let { client.getMovieDetails(it) }?.backdropUrl
        }.getOrNull()

        fun tvBackdropOf(match: TmdbClient.TvSearchMatch?): String? = runCatching {
            match?.backdropUrl?.takeIf { it.isNotBlank() }
                ?: match?.tmdbId?.let { client.getTvBackdropUrl(it) }
        }.getOrNull()

        // Catalogs come from the local VOD cache. A missing catalog gives an empty map, so
        // favorite and history ids not found in it are skipped at the blank-title check.
        val allMovies = vodCacheStore.load("movies")?.items ?: emptyList()
        val movieById = allMovies.associateBy { it.id }
        val allSeries = vodCacheStore.load("series")?.items ?: emptyList()
        val seriesById = allSeries.associateBy { it.id }
        val movieCatalog = movieById.values.toList()
        val seriesCatalog = seriesById.values.toList()

        // Up to 80 recent items for the active profile; the recent-watch step below uses 40 of
        // them.
        val recent = vodProgressStore.listRecent(vodProgressStore.activeProfileId, 80)

        // 1) Favorites + watch-later picks (priority).
        prefs.movieFavoriteIds.take(40).forEach { id ->
            val title = movieById[id]?.name?.trim().orEmpty()
            if (title.isBlank()) return@forEach
            // Each movie id costs a search request plus a details request. A failure leaves match
            // null, and the cover is used instead.
            val match = runCatching { client.searchBestMovie(title, null) }.getOrNull()
            val backdrop = normalizeBackdropUrl(
                pickBackdrop(movieBackdropOf(match), movieById[id]?.coverUrl)
            )
            if (backdrop.isBlank()) return@forEach
            // Keys carry the source prefix; selectRotationSet looks for the "later_" prefix to put
            // one of these first.
            val key = "fav_movie_$id"
            candidates[key] = BackdropCandidate(
                id = key,
                url = backdrop,
                title = cleanTitle(match?.title?.ifBlank { title } ?: title),
                reason = "From your favorites",
                mediaType = "movie",
                tmdbId = match?.tmdbId ?: ""
            )
        }
        // Watch Later picks are taken oldest first. Items untouched for ≥30
        // days get a still-waiting caption. Ids without a stored timestamp
        // count as -1 and sort last.
        val staleThresholdDays = 30
        // For example, ages of 3 days, 45 days and no timestamp sort by the keys -3, -45 and 1,
        // giving the order 45, 3, missing.
        prefs.movieWatchLaterIds
            .sortedBy { id -> -1 * (prefs.getMovieWatchLaterUpdatedAt(id).let { ts ->
                if (ts <= 0L) -1 else ((System.currentTimeMillis() - ts) / 86_400_000L).toInt()
            }) }
            .take(24)
            .forEach { id ->
                val title = movieById[id]?.name?.trim().orEmpty()
                if (title.isBlank()) return@forEach
                val match = runCatching { client.searchBestMovie(title, null) }.getOrNull()
                val backdrop = normalizeBackdropUrl(
                    pickBackdrop(movieBackdropOf(match), movieById[id]?.coverUrl)
                )
                if (backdrop.isBlank()) return@forEach
                val key = "later_movie_$id"
                // Age is recomputed here for the caption. An item added 45 days ago gives 45 ≥ 30
                // and the still-waiting line; 3 days gives the plain one; a missing timestamp
                // gives -1, also plain.
                val ageDays = run {
                    val ts = prefs.getMovieWatchLaterUpdatedAt(id)
                    if (ts <= 0L) -1 else ((System.currentTimeMillis() - ts) / 86_400_000L).toInt()
                }
                val reason = if (ageDays >= staleThresholdDays) {
                    "🍿 Still waiting on your Watch Later"
                } else "From your Watch Later"
                candidates[key] = BackdropCandidate(
                    id = key,
                    url = backdrop,
                    title = cleanTitle(match?.title?.ifBlank { title } ?: title),
                    reason = reason,
                    mediaType = "movie",
                    tmdbId = match?.tmdbId ?: ""
                )
            }
        // Series use the TV search and prefer the search result's own backdrop, which saves a
        // second request.
        prefs.seriesFavoriteIds.take(40).forEach { id ->
            val title = seriesById[id]?.name?.trim().orEmpty()
            if (title.isBlank()) return@forEach
            val match = runCatching { client.searchBestTv(title, null) }.getOrNull()
            val backdrop = normalizeBackdropUrl(
                pickBackdrop(tvBackdropOf(match), seriesById[id]?.coverUrl)
            )
            if (backdrop.isBlank()) return@forEach
            val key = "fav_tv_$id"
            candidates[key] = BackdropCandidate(
                id = key,
                url = backdrop,
                title = cleanTitle(match?.name?.ifBlank { title } ?: title),
                reason = "From your favorites",
                mediaType = "tv",
                tmdbId = match?.tmdbId ?: ""
            )
        }
        prefs.seriesWatchLaterIds
            .sortedBy { id -> -1 * (prefs.getSeriesWatchLaterUpdatedAt(id).let { ts ->
                if (ts <= 0L) -1 else ((System.currentTimeMillis() - ts) / 86_400_000L).toInt()
            }) }
            .take(24)
            .forEach { id ->
                val title = seriesById[id]?.name?.trim().orEmpty()
                if (title.isBlank()) return@forEach
                val match = runCatching { client.searchBestTv(title, null) }.getOrNull()
                val backdrop = normalizeBackdropUrl(
                    pickBackdrop(tvBackdropOf(match), seriesById[id]?.coverUrl)
                )
                if (backdrop.isBlank()) return@forEach
                val key = "later_tv_$id"
                val ageDays = run {
                    val ts = prefs.getSeriesWatchLaterUpdatedAt(id)
                    if (ts <= 0L) -1 else ((System.currentTimeMillis() - ts) / 86_400_000L).toInt()
                }
                val reason = if (ageDays >= staleThresholdDays) {
                    "🍿 Still waiting on your Watch Later"
                } else "From your Watch Later"
                candidates[key] = BackdropCandidate(
                    id = key,
                    url = backdrop,
                    title = cleanTitle(match?.name?.ifBlank { title } ?: title),
                    reason = reason,
                    mediaType = "tv",
                    tmdbId = match?.tmdbId ?: ""
                )
            }

        // 2) Recent watch — what they’re actually into.
        recent.take(40).forEach { item ->
            val title = (item.title ?: "").trim()
            if (title.isBlank()) return@forEach
            // Recent items typed "episode" are looked up as TV, everything else as a movie. The
            // item's saved poster is the fallback image.
            if (item.contentType.equals("episode", true)) {
                val match = runCatching { client.searchBestTv(title, null) }.getOrNull()
                val backdrop = normalizeBackdropUrl(pickBackdrop(tvBackdropOf(match), item.poster))
                if (backdrop.isNotBlank()) {
                    val key = "cw_tv_${item.contentKey}"
                    candidates[key] = BackdropCandidate(
                        id = key,
                        url = backdrop,
                        title = cleanTitle(match?.name?.ifBlank { title } ?: title),
                        reason = "Continue watching",
                        mediaType = "tv",
                        tmdbId = match?.tmdbId ?: ""
                    )
                }
            } else {
                val match = runCatching { client.searchBestMovie(title, null) }.getOrNull()
                val backdrop = normalizeBackdropUrl(pickBackdrop(movieBackdropOf(match), item.poster))
                if (backdrop.isNotBlank()) {
                    val key = "cw_movie_${item.contentKey}"
                    candidates[key] = BackdropCandidate(
                        id = key,
                        url = backdrop,
                        title = cleanTitle(match?.title?.ifBlank { title } ?: title),
                        reason = "Continue watching",
                        mediaType = "movie",
                        tmdbId = match?.tmdbId ?: ""
                    )
                }
            }
        }

        // 3) History-derived titles.
        prefs.movieHistoryIds.take(30).forEach { id ->
            val title = movieById[id]?.name?.trim().orEmpty()
            // History adds up to 30 entries per type under "hist_" keys. These differ from the
            // "fav_" keys, so one title can appear under both reasons.
            if (title.isBlank()) return@forEach
            val match = runCatching { client.searchBestMovie(title, null) }.getOrNull()
            val backdrop = normalizeBackdropUrl(
                pickBackdrop(movieBackdropOf(match), movieById[id]?.coverUrl)
            )
            if (backdrop.isBlank()) return@forEach
            val key = "hist_movie_$id"
            candidates[key] = BackdropCandidate(
                id = key,
                url = backdrop,
                title = cleanTitle(match?.title?.ifBlank { title } ?: title),
                reason = "Because you watched",
                mediaType = "movie",
                tmdbId = match?.tmdbId ?: ""
            )
        }
        prefs.seriesHistoryIds.take(30).forEach { id ->
            val title = seriesById[id]?.name?.trim().orEmpty()
            if (title.isBlank()) return@forEach
            val match = runCatching { client.searchBestTv(title, null) }.getOrNull()
            val backdrop = normalizeBackdropUrl(
                pickBackdrop(tvBackdropOf(match), seriesById[id]?.coverUrl)
            )
            if (backdrop.isBlank()) return@forEach
            val key = "hist_tv_$id"
            candidates[key] = BackdropCandidate(
                id = key,
                url = backdrop,
                title = cleanTitle(match?.name?.ifBlank { title } ?: title),
                reason = "Because you watched",
                mediaType = "tv",
                tmdbId = match?.tmdbId ?: ""
            )
        }

        // 4) Pull from cached catalogs so screensaver can run even before row enrichment.
        if (candidates.size < MIN_USABLE_BACKDROPS) {
            // Catalog covers need no network. Each catalog contributes at most 80 entries with an
            // http cover, and putIfAbsent keeps earlier entries. These have no tmdbId, so they get
            // no cast.
            movieCatalog.asSequence()
                .mapNotNull { item ->
                    val backdrop = normalizeBackdropUrl(item.coverUrl)
                    if (backdrop.isBlank()) return@mapNotNull null
                    BackdropCandidate(
                        id = "pool_movie_${item.id}",
                        url = backdrop,
                        title = cleanTitle(item.name),
                        reason = "From your library",
                        mediaType = "movie",
                        tmdbId = ""
                    )
                }
                .take(80)
                .forEach { cand -> candidates.putIfAbsent(cand.id, cand) }

            seriesCatalog.asSequence()
                .mapNotNull { item ->
                    val backdrop = normalizeBackdropUrl(item.coverUrl)
                    if (backdrop.isBlank()) return@mapNotNull null
                    BackdropCandidate(
                        id = "pool_tv_${item.id}",
                        url = backdrop,
                        title = cleanTitle(item.name),
                        reason = "From your library",
                        mediaType = "tv",
                        tmdbId = ""
                    )
                }
                .take(80)
                .forEach { cand -> candidates.putIfAbsent(cand.id, cand) }
        }

        // 5) Pull from trending as a final fallback layer.
        if (candidates.size < MIN_USABLE_BACKDROPS) {
            // Up to three trending pages. A failure stops the remaining pages but keeps what was
            // already added. The size check happens once, so all three pages are read when it
            // passes.
            runCatching {
                for (page in 1..3) {
                    client.getTrendingMovies(page).forEach { trend ->
                        val backdrop = normalizeBackdropUrl(trend.backdropUrl)
                        if (backdrop.isBlank()) return@forEach
                        candidates.putIfAbsent(
                            "trending_movie_${trend.tmdbId}",
                            BackdropCandidate(
                                id = "trending_movie_${trend.tmdbId}",
                                url = backdrop,
                                title = cleanTitle(trend.title),
                                reason = "Trending now",
                                mediaType = "movie",
                                tmdbId = trend.tmdbId
                            )
                        )
                    }
                }
            }
        }

        // Cast is fetched once for each candidate that has a tmdbId, which can mean up to 120
        // extra requests on this path.
        val generated = candidates.values.take(MAX_BACKDROPS).map { enrichCandidateCast(client, it) }
        if (generated.isNotEmpty()) {
            writeBackdropCache(generated, now)
        }
        // If every source came up empty, the older, shorter cache is still used.
        return if (generated.isNotEmpty()) selectRotationSet(generated) else selectRotationSet(cached)
    }

    /**
     * Reads JSON files shaped as {rows:[{items:[...]}]} from filesDir. The first pass keeps only
     * favorite and watch-later ids. If that yields fewer than 20, a second pass over the same
     * files adds any item, and the dedupe set stops first-pass items from being added twice. With
     * no favorite or watch-later ids at all, the first pass already takes every item.
     */
    private fun resolveFromEnrichedRows(): List<BackdropCandidate> {
        val favoriteIds = (prefs.movieFavoriteIds + prefs.seriesFavoriteIds).toSet()
        val watchLaterIds = (prefs.movieWatchLaterIds + prefs.seriesWatchLaterIds).toSet()
        val interesting = favoriteIds + watchLaterIds
        val out = mutableListOf<BackdropCandidate>()
        val dedupe = linkedSetOf<String>()

        fun addFromFile(fileName: String, requireInterest: Boolean) {
            val file = File(filesDir, fileName)
            if (!file.exists()) return
            val root = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
            val rows = root.optJSONArray("rows") ?: return
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                val items = row.optJSONArray("items") ?: continue
                for (j in 0 until items.length()) {
                    val item = items.optJSONObject(j) ?: continue
                    val id = item.optString("id").trim()
                    // backdropUrl wins over imageUrl, and an item with neither is skipped. Each
                    // continue inside the when moves on to the next item.
                    val bd = normalizeBackdropUrl(item.optString("backdropUrl").trim())
                    val image = normalizeBackdropUrl(item.optString("imageUrl").trim())
                    val chosenImage = when {
                        requireInterest && interesting.isNotEmpty() && !interesting.contains(id) -> continue
                        bd.isNotBlank() -> bd
                        image.isNotBlank() -> image
                        else -> continue
                    }
                    // Items with a blank id all share the key "enriched_", so only the first of
                    // them is kept.
                    val key = "enriched_$id"
                    if (!dedupe.add(key)) continue
                    // These ids get the "enriched_" prefix, not "later_", so even watch-later
                    // items here never take the front slot in selectRotationSet.
                    val reason = when {
                        favoriteIds.contains(id) -> "From your favorites"
                        watchLaterIds.contains(id) -> "Watch later pick"
                        else -> "From your library"
                    }
                    // originalContentId is set only here, so enriched-row backdrops are the ones
                    // that can show the Watch Later button.
                    out += BackdropCandidate(
                        id = key,
                        url = chosenImage,
                        title = cleanTitle(item.optString("title").trim()),
                        reason = reason,
                        mediaType = if (item.optString("type").trim().equals("MOVIE", true)) "movie" else "tv",
                        tmdbId = item.optString("tmdbId").trim(),
                        originalContentId = id
                    )
                }
            }
        }

        addFromFile("enriched_rows_movies.json", requireInterest = true)
        addFromFile("enriched_rows_series.json", requireInterest = true)
        if (out.size < MIN_USABLE_BACKDROPS) {
            addFromFile("enriched_rows_movies.json", requireInterest = false)
            addFromFile("enriched_rows_series.json", requireInterest = false)
        }
        // Shuffled so the caller's take(MAX_BACKDROPS) samples across files and rows instead of
        // keeping the first ones.
        out.shuffle()
        return out
    }

    /**
     * Anything not starting with "http" (null, blank, relative or file paths) becomes empty, which
     * callers treat as no image. Size segments are raised to w1280, so "/w500/abc.jpg" becomes
     * "/w1280/abc.jpg".
     */
    private fun normalizeBackdropUrl(raw: String?): String {
        val url = raw?.trim().orEmpty()
        if (!url.startsWith("http", ignoreCase = true)) return ""
        return url
            .replace("/w300/", "/w1280/", ignoreCase = true)
            .replace("/w500/", "/w1280/", ignoreCase = true)
            .replace("/original/", "/w1280/", ignoreCase = true)
    }

    /**
     * A savedAt of 0 means nothing was ever written. A cache saved 8 days ago gives now - savedAt
     * = 691,200,000 > 604,800,000 and reads as empty. Unparseable JSON also reads as empty, and
     * entries without an http url are skipped.
     */
    private fun readBackdropCache(now: Long): List<BackdropCandidate> {
        val savedAt = wwBackdropPrefs.getLong(KEY_BACKDROP_CACHE_SAVED_AT, 0L)
        if (savedAt <= 0L || now - savedAt > BACKDROP_CACHE_TTL_MS) return emptyList()
        val json = wwBackdropPrefs.getString(KEY_BACKDROP_CACHE_JSON, "[]").orEmpty()
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: JSONArray()
        val out = mutableListOf<BackdropCandidate>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val url = item.optString("url").trim()
            if (!url.startsWith("http", true)) continue
            // Missing ids get positional ids such as "c0" or "cached_3". originalContentId is not
            // stored, so entries read from here never show the Watch Later button.
            val castArr = item.optJSONArray("cast") ?: JSONArray()
            val cast = buildList {
                for (c in 0 until castArr.length()) {
                    val obj = castArr.optJSONObject(c) ?: continue
                    add(
                        TmdbClient.ActorHeadshot(
                            id = obj.optString("id").ifBlank { "c$c" },
                            name = obj.optString("name").trim(),
                            character = obj.optString("character").trim().ifBlank { null },
                            profilePath = obj.optString("profilePath").trim()
                        )
                    )
                }
            }
            out += BackdropCandidate(
                id = item.optString("id").ifBlank { "cached_$i" },
                url = url,
                title = item.optString("title").trim(),
                reason = item.optString("reason").trim().ifBlank { "Featured" },
                mediaType = item.optString("mediaType").trim(),
                tmdbId = item.optString("tmdbId").trim(),
                cast = cast
            )
        }
        return out
    }

    /**
     * Replaces the whole cache and stamps it with the time passed in, which is when resolution
     * started. Each entry keeps at most three cast members, the number of cast cards.
     */
    private fun writeBackdropCache(urls: List<BackdropCandidate>, now: Long) {
        val arr = JSONArray()
        urls.forEach { candidate ->
            val castArr = JSONArray().apply {
                candidate.cast.take(3).forEach { actor ->
                    put(
                        JSONObject().apply {
                            put("id", actor.id)
                            put("name", actor.name)
                            put("character", actor.character.orEmpty())
                            put("profilePath", actor.profilePath)
                        }
                    )
                }
            }
            arr.put(
                JSONObject().apply {
                    put("id", candidate.id)
                    put("url", candidate.url)
                    put("title", candidate.title)
                    put("reason", candidate.reason)
                    put("mediaType", candidate.mediaType)
                    put("tmdbId", candidate.tmdbId)
                    put("cast", castArr)
                }
            )
        }
        wwBackdropPrefs.edit()
            .putString(KEY_BACKDROP_CACHE_JSON, arr.toString())
            .putLong(KEY_BACKDROP_CACHE_SAVED_AT, now)
            .apply()
    }

    /**
     * Avoids repeating the last visit's set when enough other candidates remain. With 30
     * candidates of which 15 were shown last time, the other 15 are used; with only 8 fresh ones,
     * the full pool is used again. The target is the pool size clamped to 10..15, and take() caps
     * it at what exists, so a pool of 4 yields 4.
     */
    private fun selectRotationSet(pool: List<BackdropCandidate>): List<BackdropCandidate> {
        if (pool.isEmpty()) return emptyList()
        val recent = wwBackdropPrefs.getString(KEY_BACKDROP_RECENT_IDS, "")
            .orEmpty()
            .split("|")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()

        val primary = pool.filterNot { recent.contains(it.id) }
        val candidatePool = if (primary.size >= MIN_ROTATION_SET) primary else pool
        val targetCount = candidatePool.size.coerceIn(MIN_ROTATION_SET, MAX_ROTATION_SET)
        val selected = candidatePool.shuffled().take(targetCount).toMutableList()

        // Put a Watch Later pick (if any) at the front of the rotation,
        // without duplicating it if the random pick already grabbed one.
        val laterPick = selected.firstOrNull { it.id.startsWith("later_") }
            ?: candidatePool.firstOrNull { it.id.startsWith("later_") }
        if (laterPick != null) {
            selected.remove(laterPick)
            if (selected.size >= targetCount) selected.removeAt(selected.size - 1)
            selected.add(0, laterPick)
        }

        val selectedIds = selected.map { it.id }
        // The chosen ids, joined by "|", become the next call's recent set. This runs on every
        // resolution, including cache hits.
        wwBackdropPrefs.edit().putString(KEY_BACKDROP_RECENT_IDS, selectedIds.joinToString("|")).apply()
        return selected
    }

    /**
     * Blank strings count as missing. Returns null when both are blank, which normalizeBackdropUrl
     * turns into an empty string.
     */
    private fun pickBackdrop(preferred: String?, fallback: String?): String? {
        val p = preferred?.trim().orEmpty()
        if (p.isNotBlank()) return p
        val f = fallback?.trim().orEmpty()
        return f.ifBlank { null }
    }

    /**
     * For example, "EN - Heat (1995)" becomes "Heat", and "US: Show Name 2020" becomes "Show
     * Name". A leading run of 2–4 letters followed by a dash or colon is removed, only a year from
     * 1900 to 2099 at the very end is stripped, and runs of spaces collapse to one.
     */
    private fun cleanTitle(raw: String): String {
        val t = raw.trim()
        if (t.isBlank()) return ""
        // Common provider labels: "EN - ", "US: ", etc.
        val noPrefix = t.replace(Regex("^[A-Za-z]{2,4}\\s*[-–—:]\\s*"), "")
        val noYear = noPrefix
            .replace(Regex("\\s*\\((19|20)\\d{2}\\)\\s*$"), "")
            .replace(Regex("\\s+(19|20)\\d{2}\\s*$"), "")
        return noYear.replace(Regex("\\s{2,}"), " ").trim()
    }

    /**
     * Candidates without a tmdbId, such as library entries, are returned unchanged. The TV or
     * movie endpoint is chosen by mediaType, and a failed request gives an empty cast rather than
     * an error.
     */
    private fun enrichCandidateCast(
        client: TmdbClient,
        item: BackdropCandidate
    ): BackdropCandidate {
        if (item.tmdbId.isBlank()) return item
        val cast = runCatching {
            if (item.mediaType == "tv") client.getTvCast(item.tmdbId, 3)
            else client.getMovieCast(item.tmdbId, 3)
        }.getOrNull().orEmpty()
        return item.copy(cast = cast.take(3))
    }

    /**
     * Null clears the panel. A new click listener is set on every render, so the button always
     * acts on the candidate now shown. The toggle returns the new membership state, which sets the
     * label directly.
     */
    private fun renderBackdropMeta(candidate: BackdropCandidate?) {
        if (candidate == null) {
            binding.wwBackdropTitle.text = ""
            binding.wwBackdropStatus.text = ""
            renderFeaturedCast(emptyList())
            binding.wwWatchLaterBtn.visibility = View.GONE
            return
        }
        binding.wwBackdropTitle.text = candidate.title
        binding.wwBackdropStatus.text = candidate.reason
        renderFeaturedCast(candidate.cast)

        // Show the "+ Watch Later" button only when the backdrop maps back to
        // an underlying VOD item (originalContentId set); otherwise hide it.
        val contentId = candidate.originalContentId.trim()
        if (contentId.isBlank()) {
            binding.wwWatchLaterBtn.visibility = View.GONE
            return
        }
        binding.wwWatchLaterBtn.visibility = View.VISIBLE
        fun refreshLabel() {
            // "movie" checks the movie set; any other mediaType checks the series set.
            val inList = when (candidate.mediaType) {
                "movie" -> prefs.isMovieWatchLater(contentId)
                else -> prefs.isSeriesWatchLater(contentId)
            }
            binding.wwWatchLaterBtn.text = if (inList) "✓ In Watch Later" else "+ Watch Later"
        }
        refreshLabel()
        binding.wwWatchLaterBtn.setOnClickListener {
            val inList = when (candidate.mediaType) {
                "movie" -> prefs.toggleMovieWatchLater(contentId)
                else -> prefs.toggleSeriesWatchLater(contentId)
            }
            binding.wwWatchLaterBtn.text = if (inList) "✓ In Watch Later" else "+ Watch Later"
        }
    }

    /**
     * Fills three fixed cards from the first three actors and hides the unused ones. Each image is
     * cleared first, so the previous actor's face does not linger while the new one loads.
     */
    private fun renderFeaturedCast(cast: List<TmdbClient.ActorHeadshot>) {
        val cards = listOf(binding.wwCastCard1, binding.wwCastCard2, binding.wwCastCard3)
        val images = listOf(binding.wwCastImage1, binding.wwCastImage2, binding.wwCastImage3)
        val names = listOf(binding.wwCastName1, binding.wwCastName2, binding.wwCastName3)
        if (cast.isEmpty()) {
            binding.wwFeaturedCastLabel.visibility = View.GONE
            binding.wwFeaturedCastRow.visibility = View.GONE
            cards.forEach { it.visibility = View.GONE }
            return
        }
        binding.wwFeaturedCastLabel.visibility = View.VISIBLE
        binding.wwFeaturedCastRow.visibility = View.VISIBLE
        cards.forEachIndexed { idx, card ->
            val actor = cast.getOrNull(idx)
            if (actor == null) {
                card.visibility = View.GONE
                return@forEachIndexed
            }
            card.visibility = View.VISIBLE
            names[idx].text = actor.name
            images[idx].setImageDrawable(null)
            val url = actor.profileUrl.trim()
            if (url.isNotBlank()) {
                // The tag records which URL this ImageView now wants. The callback sets the bitmap
                // only if the tag still matches, so a slow load for an earlier backdrop cannot
                // overwrite the current one.
                images[idx].tag = url
                VodPosterLoader.load(url) { bmp ->
                    if (images[idx].tag?.toString() == url && bmp != null) {
                        images[idx].setImageBitmap(bmp)
                    }
                }
            }
        }
    }

    /**
     * Id prefixes record the source (fav_, later_, cw_, hist_, pool_, trending_, enriched_, or the
     * cached_ fallback) and also serve as cache and recent-set keys. Every url is http-prefixed,
     * since each one passes normalizeBackdropUrl or the cache's http check. mediaType is "movie"
     * or "tv" wherever a candidate is built from a source.
     */
    data class BackdropCandidate(
        val id: String,
        val url: String,
        val title: String,
        val reason: String,
        val mediaType: String,
        val tmdbId: String,
        /**
         * The original HudsonTV VOD item id this candidate represents, if any.
         * Lets the screen render a "Watch Later" button that maps back
         * to AppPreferences' movie/series watch-later sets. Empty when there
         * is no underlying VOD item.
         */
        val originalContentId: String = "",
        val cast: List<TmdbClient.ActorHeadshot> = emptyList()
    )

    // ── Profile adapter ──────────────────────────────────────────
    private class ProfileAdapter(
        val items: List<ProfilesStore.Profile>,
        private val onPick: (ProfilesStore.Profile) -> Unit,
        private val onFocusTone: () -> Unit
    ) : RecyclerView.Adapter<ProfileAdapter.VH>() {

        init {
            setHasStableIds(true)
        }

        override fun getItemId(position: Int): Long {
            // Ids come from the lower-cased name, so "Ana" and "ANA" map to the same id.
            return items[position].name.lowercase(Locale.US).hashCode().toLong()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_who_profile, parent, false)
            return VH(view)
        }

        override fun getItemCount(): Int = items.size

        /**
         * Listeners are reassigned on every bind, so a recycled card always picks the profile it
         * now shows.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val profile = items[position]
            holder.name.text = profile.name
            // Badge profiles that arrived via household sync. Cleared when picked.
            val ctx = holder.root.context
            if (HouseholdProfileSync.isNewProfile(ctx, profile.name)) {
                holder.meta.text = "✦ New from your household"
                holder.meta.setTextColor(0xFFFFD55A.toInt())
                holder.meta.visibility = View.VISIBLE
            } else {
                holder.meta.visibility = View.GONE
            }
            // A custom avatar file is circle-cropped and falls back to the hashed bundled avatar
            // if it fails to load. Without a custom file, the bundled avatar is used directly.
            val resolvedFile = ProfilesStore.resolveAvatarFile(holder.avatar.context, profile)
            if (resolvedFile != null) {
                // Custom avatar file, falling back to the name-hashed bundled avatar.
                holder.avatar.load(resolvedFile) {
                    transformations(CircleCropTransformation())
                    error(avatarResForName(profile.name))
                }
            } else {
                // No custom avatar: load the name-hashed bundled avatar.
                holder.avatar.load(avatarResForName(profile.name)) {
                    transformations(CircleCropTransformation())
                }
            }

            holder.root.setOnClickListener { onPick(profile) }
            // Center and Enter pick on key release, and returning true for that release ends the
            // event there. Key-down events and other keys return false and keep their default
            // handling, including focus moves.
            holder.root.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                ) {
                    onPick(profile)
                    true
                } else false
            }
            // Gaining focus grows the card 4% over 130 ms, shows the ring, plays a tone (throttled
            // by the activity) and starts the shimmer; losing focus reverses each step. The
            // running scale animation is cancelled first, so a quick focus change never finishes a
            // stale scale.
            holder.root.setOnFocusChangeListener { v, hasFocus ->
                v.animate().cancel()
                v.animate()
                    .scaleX(if (hasFocus) 1.04f else 1f)
                    .scaleY(if (hasFocus) 1.04f else 1f)
                    .setDuration(130L)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
                holder.focusRing.visibility = if (hasFocus) View.VISIBLE else View.GONE
                if (hasFocus) {
                    onFocusTone.invoke()
                    holder.startShimmer()
                } else holder.stopShimmer()
            }
        }

        /**
         * Stops the endless shimmer so a recycled card does not keep sweeping under a new profile.
         */
        override fun onViewRecycled(holder: VH) {
            super.onViewRecycled(holder)
            holder.stopShimmer()
        }

        /**
         * Holds a card's views and its own shimmer animator, so at most one shimmer runs per card.
         */
        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val root: View = view.findViewById(R.id.profileCard)
            val avatar: ImageView = view.findViewById(R.id.cardAvatar)
            val name: TextView = view.findViewById(R.id.cardName)
            val meta: TextView = view.findViewById(R.id.cardMeta)
            val shimmer: View = view.findViewById(R.id.cardShimmer)
            val focusRing: View = view.findViewById(R.id.cardFocusRing)
            private var shimmerAnimator: ObjectAnimator? = null

            /**
             * Sweeps a faint strip from one card-width left to one card-width right every 1.4 s.
             * If the card is not laid out yet (width 0), the sweep uses 600 px.
             */
            fun startShimmer() {
                stopShimmer()
                shimmer.visibility = View.VISIBLE
                shimmer.alpha = 0.22f
                val width = root.width.takeIf { it > 0 } ?: 600
                shimmer.translationX = -width.toFloat()
                shimmerAnimator = ObjectAnimator.ofFloat(shimmer, View.TRANSLATION_X, -width.toFloat(), width.toFloat()).apply {
                    duration = 1400L
                    interpolator = LinearInterpolator()
                    repeatMode = ObjectAnimator.RESTART
                    repeatCount = ObjectAnimator.INFINITE
                    start()
                }
            }

            /**
             * Hides the strip and zeroes its alpha, so it stays invisible until the next start.
             */
            fun stopShimmer() {
                shimmerAnimator?.cancel()
                shimmerAnimator = null
                shimmer.visibility = View.GONE
                shimmer.alpha = 0f
            }
        }
    }
}
