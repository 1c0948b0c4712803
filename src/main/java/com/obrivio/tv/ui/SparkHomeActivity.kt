/*
 * Hosts the Spark home screen. On creation it checks preferences and either hands off to another
 * home activity, forwards live-TV intents to LiveTvActivity, or installs SparkHomeFragment in its
 * container. While resumed, it collects commands from NavigationCommandBus and routes them by type
 * through NavigationRouter. Each resume also shows any pending admin message in a dark dialog and
 * starts the foreground poller, which onPause stops, so those two calls must stay paired.
 * onNewIntent repeats the live-forward check for intents sent to an instance that is already
 * running.
 */
package com.obrivio.tv.ui

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obrivio.tv.R
import com.obrivio.tv.admin.AdminCommandExecutor
import com.obrivio.tv.admin.ForegroundCommandPoller
import com.obrivio.tv.admin.NavigationCommandBus
import com.obrivio.tv.admin.TelemetryCounters
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.FavoritesSyncManager
import com.obrivio.tv.data.VodFavoritesSyncManager
import com.obrivio.tv.data.VodProgressSyncManager
import com.obrivio.tv.ui.spark.SparkHomeFragment
import kotlinx.coroutines.launch

/**
 * Home host activity for the Spark layout.
 */
class SparkHomeActivity : AppCompatActivity() {

    /**
     * Returns true only when the intent asks for live TV and did not come from Spark; then it
     * copies every extra onto a LiveTvActivity intent and finishes this activity. A live request
     * is the guide-return flag, a non-blank remote command or a non-blank channel id. The source
     * test ignores case: channel id "42" with source "SPARK" stays here and returns false.
     */
    private fun maybeForwardToLive(intent: Intent?): Boolean {
        if (intent == null) return false
        val hasLiveIntent = intent.getBooleanExtra("extra_return_to_live_guide", false) ||
            !intent.getStringExtra("extra_remote_live_cmd").isNullOrBlank() ||
            !intent.getStringExtra("extra_channel_id").isNullOrBlank()
        if (!hasLiveIntent) return false
        val source = intent.getStringExtra("extra_source").orEmpty()
        if (source.equals("spark", ignoreCase = true)) return false

        val live = Intent(this, LiveTvActivity::class.java).apply {
            putExtras(intent)
        }
        startActivity(live)
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved state is not passed to the superclass, so nothing from a previous instance is
        // restored through it; the fragment is installed fresh below.
        super.onCreate(null)

        val prefs = AppPreferences.get(this)
        // This gate runs before any layout is set, and finish() after startActivity keeps this
        // host out of the back stack.
        if (!prefs.isSparkHome) {
            // Spark is disabled — forward to the selected home.
            val target = if (prefs.isFireHome) FireHomeActivity::class.java else HomeActivity::class.java
            val forward = Intent(this, target).apply {
                // An empty Intent adds no extras, so a null intent forwards nothing.
                putExtras(intent ?: Intent())
            }
            startActivity(forward)
            finish()
            return
        }

        // This runs after the preference gate, so when Spark is disabled, live intents go to the
        // other home activity rather than straight to LiveTvActivity.
        if (maybeForwardToLive(intent)) return

        setContentView(R.layout.activity_home_spark_host)

        // Warm up content caches in the background.
        com.obrivio.tv.data.ContentPrefetcher.prefetchAll(this, lifecycleScope)

        // Remove any fragments still attached before placing the Spark home.
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        // Every attached fragment not already being removed is dropped in the same transaction as
        // the replace, so only the new SparkHomeFragment remains.
        val zombies = fm.fragments.filter { !it.isRemoving }
        zombies.forEach { tx.remove(it) }
        tx.replace(R.id.sparkHomeHostContainer, SparkHomeFragment())
            .commitAllowingStateLoss()

        // Collect admin NAVIGATE/PLAY_VOD/etc. commands whenever this host is on screen.
        lifecycleScope.launch {
            // Collection starts on each resume and is cancelled on pause, so this collector
            // handles commands only while the screen is in the foreground.
            repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.RESUMED) {
                NavigationCommandBus.flow.collect { cmd -> handleAdminNavCommand(cmd) }
            }
        }

        // One-shot launch bootstrap.
        FavoritesSyncManager.maybePullOnLaunch(this)
        // These launch calls sit in onCreate with no guard here, so they run again whenever the
        // activity is recreated; any skipping is left to each callee.
        VodFavoritesSyncManager.maybePullOnLaunch(this)
        VodProgressSyncManager.maybePullOnLaunch(this)
        com.obrivio.tv.admin.TelemetryUploader.maybeUploadOnLaunch(this)
        com.obrivio.tv.network.DnsPrewarmer.prewarmOnLaunch(this)
        TelemetryCounters.inc(this, "app_launches")
    }

    override fun onResume() {
        super.onResume()
        // The message is consumed before it is shown; a null result from consumePendingMessage
        // means there is nothing to show.
        checkPendingAdminMessage()
        ForegroundCommandPoller.start(this, lifecycleScope)
        FavoritesSyncManager.retryPendingIfAny(this)
        VodFavoritesSyncManager.retryPendingIfAny(this)
    }

    private fun checkPendingAdminMessage() {
        val (title, body) = AdminCommandExecutor.consumePendingMessage(this) ?: return
        showDarkDialog(title, body)
    }

    /** Dark message dialog: #1E1E1E background, white bold title, grey body, cyan OK. */
    private fun showDarkDialog(title: String, body: String) {
        // Pixel sizes scale by density: at 2.0, hPad is 48 px, vPad is 32 px, the card's minimum
        // width is 840 px and the window width is 960 px.
        val dp = resources.displayMetrics.density
        val hPad = (24 * dp).toInt()
        val vPad = (16 * dp).toInt()

        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(android.graphics.Color.parseColor("#1E1E1E"))
            setPadding(hPad, hPad, hPad, vPad)
            minimumWidth = (420 * dp).toInt()
        }

        card.addView(TextView(this).apply {
            text = title
            textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(android.graphics.Color.WHITE)
            setPadding(0, 0, 0, (10 * dp).toInt())
        })

        card.addView(ScrollView(this).apply {
            // A zero height with weight 1 gives the scroll view the leftover space, so a long body
            // scrolls while the OK button stays in view.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(TextView(this@SparkHomeActivity).apply {
                text = body
                textSize = 14f
                setTextColor(android.graphics.Color.parseColor("#CCCCCC"))
                setLineSpacing(4f * dp, 1f)
            })
        })

        val okBtn = Button(this).apply {
            text = "OK"
            textSize = 14f
            isAllCaps = false
            isFocusable = true
            isFocusableInTouchMode = true
            setTextColor(android.graphics.Color.parseColor("#00BCD4"))
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.END
                topMargin = vPad
            }
        }
        // Dimming the button to 0.65 when it loses focus shows D-pad users where focus is.
        okBtn.setOnFocusChangeListener { v, hasFocus -> v.alpha = if (hasFocus) 1.0f else 0.65f }
        card.addView(okBtn)

        val dialog = android.app.Dialog(this, android.R.style.Theme_Material_Dialog)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        okBtn.setOnClickListener { dialog.dismiss() }
        // Focus moves to OK once the dialog is shown, so the remote's select key dismisses it
        // right away.
        dialog.setOnShowListener { okBtn.requestFocus() }
        dialog.setContentView(card)
        dialog.window?.apply {
            // A transparent window background lets the card's own #1E1E1E color show as the only
            // background.
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout((480 * dp).toInt(), android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        }
        dialog.show()
    }

    override fun onPause() {
        super.onPause()
        ForegroundCommandPoller.stop()
        // Silence live playback when leaving the home screen.
        runCatching { LivePlaybackManager.muteForHome() }
    }

    private fun handleAdminNavCommand(cmd: NavigationCommandBus.NavCommand) {
        // Command types are matched exactly and case-sensitively; unknown types are ignored.
        when (cmd.type) {
            "NAVIGATE" -> {
                // A command without a destination is dropped.
                val dest = cmd.params["destination"] ?: return
                NavigationRouter.routeByName(this, dest)
            }
            "TUNE_CHANNEL" -> {
                val streamId = cmd.params["streamId"].orEmpty()
                val channelName = cmd.params["channelName"].orEmpty()
                val categoryId = cmd.params["categoryId"].orEmpty()
                // Find the channel in the cached guide by stream id or name, then open it on the main thread.
                lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                    val guideCache = com.obrivio.tv.data.GuideCacheStore(this@SparkHomeActivity)
                    val cached = guideCache.get() ?: return@launch
                    val channels = cached.channels ?: return@launch
                    val target = channels.firstOrNull { ch ->
                        (streamId.isNotBlank() && ch.streamId == streamId) ||
                            (channelName.isNotBlank() && ch.name.equals(channelName, ignoreCase = true))
                    } ?: return@launch
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        // The command's category id is used when it is non-blank; otherwise the
                        // channel's own category is used.
                        NavigationRouter.openLiveChannel(this@SparkHomeActivity, target.id, categoryId.ifBlank { target.categoryId })
                    }
                }
            }
            "SHOW_VOD_DETAILS" -> {
                val vodId = cmd.params["vodId"] ?: return
                // Only "series", in any case, opens series details; a missing type or any other
                // value opens movie details.
                val vodType = cmd.params["vodType"] ?: "movie"
                val title = cmd.params["title"].orEmpty()
                val coverUrl = cmd.params["coverUrl"].orEmpty()
                if (vodType.equals("series", ignoreCase = true)) {
                    NavigationRouter.openSeriesDetails(this, vodId, title, coverUrl)
                } else {
                    NavigationRouter.openMovieDetails(this, vodId, title, coverUrl)
                }
            }
            "PLAY_VOD" -> {
                // Opens the same details screens as SHOW_VOD_DETAILS, but it also passes the
                // category id and, for movies, the container extension, which defaults to "mp4".
                val vodId = cmd.params["vodId"] ?: return
                val vodType = cmd.params["vodType"] ?: "movie"
                val title = cmd.params["title"].orEmpty()
                val coverUrl = cmd.params["coverUrl"].orEmpty()
                val catId = cmd.params["categoryId"].orEmpty()
                val containerExt = cmd.params["containerExt"] ?: "mp4"
                if (vodType.equals("series", ignoreCase = true)) {
                    NavigationRouter.openSeriesDetails(this, vodId, title, coverUrl, catId)
                } else {
                    NavigationRouter.openMovieDetails(this, vodId, title, coverUrl, catId, containerExt)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent. The forward result below is
        // ignored; if it forwards, this instance finishes.
        setIntent(intent)
        // Forward live-TV intents delivered to an already running instance.
        maybeForwardToLive(intent)
    }
}
