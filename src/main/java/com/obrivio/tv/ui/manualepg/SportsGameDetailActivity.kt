/*
 * Shows one game on a TV screen, with the scoreboard, broadcast lines and guide description, plus
 * buttons to watch, record or open a multiview. onCreate copies the game from the intent extras
 * into fields and builds the whole layout in code. It then calls load(), which runs lookups on the
 * IO dispatcher and fills the views back on the main thread. Each button starts its own
 * lifecycleScope coroutine, so work still in flight stops when the activity is destroyed.
 */
package com.obrivio.tv.ui.manualepg

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.obrivio.tv.data.FollowRuleScanner
import com.obrivio.tv.data.SportsMatchup
import com.obrivio.tv.data.SportsScores
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.ui.HudsonBrand
import com.obrivio.tv.ui.PlayerActivity
import com.obrivio.tv.ui.multiview.MultiviewActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Minutes a game recording runs past its listed end. */
internal const val PAD_MIN = 5

/**
 * One game: scoreboard (ESPN), broadcasters and lines, the guide's description, and
 * Watch (zap to its channel), Record, and a multiview of it with the other games on now.
 * Started by SportsTeamActivity with `title`, `streamId`, `startMs`, `endMs`, `channelName`.
 */
class SportsGameDetailActivity : AppCompatActivity() {

    /** One game to open in multiview. */
    data class ZapGame(val streamId: String, val title: String, val startMs: Long, val endMs: Long)

    /**
     * These are set from the launching intent in onCreate before any helper reads them. A missing
     * string extra becomes empty and a missing time becomes 0.
     */
    internal var title: String = ""
    internal var streamId: String = ""
    internal var startMs: Long = 0L
    internal var endMs: Long = 0L
    internal var channelName: String = ""

    /**
     * These are assigned in onCreate before load() starts, so load() and showGame can write to
     * them without a null check.
     */
    private lateinit var scoreboard: LiveScoreboardView
    private lateinit var statusLine: TextView
    private lateinit var linesView: TextView
    private lateinit var descView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title").orEmpty()
        streamId = intent.getStringExtra("streamId").orEmpty()
        startMs = intent.getLongExtra("startMs", 0L)
        endMs = intent.getLongExtra("endMs", 0L)
        channelName = intent.getStringExtra("channelName").orEmpty()

        val ctx = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0A1020.toInt())
            setPadding(dp(40), dp(26), dp(40), dp(16))
        }
        root.addView(TextView(ctx).apply {
            text = title; setTextColor(0xFFFFFFFF.toInt()); textSize = 24f
            setTypeface(typeface, Typeface.BOLD)
        })
        // Locale.US keeps the day and month names in English. A start on a Saturday at 19:30
        // renders like "Sat, Mar 2 · 7:30 PM", followed by the channel name.
        val fmt = SimpleDateFormat("EEE, MMM d · h:mm a", Locale.US)
        root.addView(TextView(ctx).apply {
            text = "${fmt.format(Date(startMs))}  ·  $channelName"
            setTextColor(0xFFF4C85F.toInt()); textSize = 14f; setPadding(0, dp(4), 0, dp(12))
        })
        // The scoreboard stays GONE until showGame gets a game whose state is not "pre". Before
        // that, only the status text shows.
        scoreboard = LiveScoreboardView(ctx).apply { visibility = View.GONE }
        root.addView(scoreboard, LinearLayout.LayoutParams(dp(420), ViewGroup.LayoutParams.WRAP_CONTENT))
        statusLine = TextView(ctx).apply { setTextColor(0xFFCFD8EA.toInt()); textSize = 15f; text = "Loading game…" }
        root.addView(statusLine)
        linesView = TextView(ctx).apply { setTextColor(0xFF9AA6C2.toInt()); textSize = 13f; setPadding(0, dp(6), 0, 0) }
        root.addView(linesView)
        descView = TextView(ctx).apply { setTextColor(0xFFB8C2D8.toInt()); textSize = 14f; setPadding(0, dp(12), 0, dp(12)) }
        root.addView(descView)

        val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(button("▶  Watch") { watch() })
        actions.addView(button("●  Record") { record() })
        actions.addView(button("▦  Multiview") { multiview() })
        root.addView(actions)
        setContentView(root)
        // This puts D-pad focus on the first button, Watch, as soon as the screen opens.
        actions.getChildAt(0).requestFocus()
        // load() comes after setContentView because it writes into views that must already be
        // assigned.
        load()
    }

    /**
     * This converts dp to pixels, rounded to the nearest pixel. At density 2.0, dp(40) is 80.5
     * truncated to 80, and at 1.5, dp(25) is 37.5 + 0.5 = 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * This makes a focusable, clickable TextView that acts as a button. StateListDrawable uses the
     * first state that matches, so the focused gold outline is added before the empty state set,
     * which matches everything.
     */
    private fun button(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label; setTextColor(0xFFFFFFFF.toInt()); textSize = 16f; gravity = Gravity.CENTER
        isFocusable = true; isClickable = true
        setPadding(dp(20), dp(10), dp(20), dp(10))
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                cornerRadius = dp(10).toFloat(); setColor(0x33F4C85F); setStroke(dp(2), 0xFFF4C85F.toInt())
            })
            addState(intArrayOf(), GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(0xFF111A2E.toInt()) })
        }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { rightMargin = dp(12) }
        setOnClickListener { onClick() }
    }

    /**
     * The description is set first, so it shows even when the title does not parse. Game data is
     * fetched only if the title parses. The isFinishing check skips writing to a screen that is
     * closing while the IO work ran.
     */
    private fun load() = lifecycleScope.launch {
        descView.text = withContext(Dispatchers.IO) { programDescription() }
        val match = withContext(Dispatchers.IO) { SportsMatchup.parse(applicationContext, title) }
        val data = match?.let { m -> withContext(Dispatchers.IO) { fetchGameData(m) } }
        if (isFinishing) return@launch
        if (match == null || data == null) {
            statusLine.text = if (match == null) "No scoreboard for this listing." else "Scores are not available right now."
            return@launch
        }
        showGame(match, data)
    }

    private fun showGame(m: SportsMatchup.Matchup, d: SportsScores.GameData) {
        // In-progress and finished games bind the scoreboard, and games in the "pre" state leave
        // it hidden.
        if (d.state != "pre") {
            scoreboard.visibility = View.VISIBLE
            scoreboard.bind(m.leagueId, d.awayName, d.homeName, d.awayScore, d.homeScore, d.statusDetail,
                com.obrivio.tv.data.EspnSportsApi.Situation(period = d.period, displayClock = d.displayClock))
        }
        // Records show when at least one side is non-blank. With away "10-5" and home blank, this
        // gives "  (10-5 / )", and with both blank it adds nothing.
        val rec = listOf(d.awayRecord, d.homeRecord).takeIf { r -> r.any { it.isNotBlank() } }
            ?.let { "  (${it[0]} / ${it[1]})" }.orEmpty()
        // If the data is stale, "  (last known)" is appended after the status and record text.
        statusLine.text = "${d.awayName} ${d.awayScore}  @  ${d.homeName} ${d.homeScore}  ·  ${d.statusDetail}$rec" +
            if (d.stale) "  (last known)" else ""
        // Blank fields become null and are dropped. If all four are blank, the lines view is left
        // empty.
        linesView.text = listOf(
            d.broadcast.takeIf { it.isNotBlank() }?.let { "📺 $it" },
            d.venue.takeIf { it.isNotBlank() }?.let { "📍 $it" },
            d.oddsDetails.takeIf { it.isNotBlank() },
            d.overUnder.takeIf { it.isNotBlank() },
        ).filterNotNull().joinToString("   ·   ")
    }

    /** Zap: play the game's channel live. */
    private fun watch() = lifecycleScope.launch {
        // Any failure in the channel lookup counts as not found. The user sees a toast and nothing
        // plays.
        val ch = withContext(Dispatchers.IO) { runCatching { zapByChannel() }.getOrNull() }
        if (ch == null) { HudsonBrand.toast(this@SportsGameDetailActivity, "$channelName is not in your channels"); return@launch }
        // If the live URL lookup throws or returns blank, the channel's own playableUrl is used
        // instead.
        val url = withContext(Dispatchers.IO) { runCatching { FollowRuleScanner.liveUrl(applicationContext, ch) }.getOrDefault("") }
        startActivity(Intent(this@SportsGameDetailActivity, PlayerActivity::class.java).apply {
            putExtra("extra_stream_url", url.ifBlank { ch.playableUrl })
            putExtra("extra_playback_mode", "live")
            putExtra("extra_channel_id", ch.streamId)
            putExtra("extra_title", ch.name)
        })
    }

    /**
     * Any exception while loading the channel or scheduling counts as false, so the user always
     * gets a success or failure toast.
     */
    private fun record() = lifecycleScope.launch {
        val ok = withContext(Dispatchers.IO) {
            runCatching { scheduleRecording(loadDetailsChannel()) }.getOrDefault(false)
        }
        HudsonBrand.toast(this@SportsGameDetailActivity,
            if (ok) "Recording “$title”" else "Can't record: no stream for $channelName")
    }

    /** This game plus the other sports airing now, opened together in multiview. */
    private fun multiview() = lifecycleScope.launch {
        // The window from now to now + 1 picks sports listings airing at this instant. This game's
        // stream is removed from them so it does not appear twice. This game goes first, and the
        // list is capped at four games.
        val rows = withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val others = runCatching { EpgDatabase.get(applicationContext).sportsInWindow(now, now + 1) }
                .getOrDefault(emptyList()).filter { it.streamId != streamId }
                .map { ZapGame(it.streamId, it.title, it.startMs, it.endMs) }
            buildGameRows((listOf(ZapGame(streamId, title, startMs, endMs)) + others).take(4))
        }
        // An empty result means none of the games resolved to a channel, so the toast names this
        // game's channel.
        if (rows.isEmpty()) { HudsonBrand.toast(this@SportsGameDetailActivity, "$channelName is not in your channels"); return@launch }
        // The first row's channel is launched by name, and the rest are placed in the static
        // pendingSlate before the launch call.
        MultiviewActivity.pendingSlate = rows.drop(1).map { it.channel }
        MultiviewActivity.launch(this@SportsGameDetailActivity, rows.first().channel.name)
    }
}
