/*
 * Shows the schedule page for one followed sports team: the header shows its logo, name and follow
 * rule, with an unfollow action, and below it a list of that team's upcoming games on the user's
 * channels. onCreate reads the team from intent extras and builds the whole layout in code, then
 * load() runs schedule() off the main thread and fills the list with gameRow() views. The follow
 * rule is found by the key "sport:<league>:<normalized team name>", built the same way in the
 * header, the unfollow action and schedule(). onResume reloads so the list stays current when the
 * user returns.
 */
package com.obrivio.tv.ui.manualepg

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest

import com.obrivio.tv.data.FollowRuleStore
import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.SportsCatalog
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.ui.HudsonBrand

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The team page for a followed team. Shows the team's upcoming games on the
 * user's channels, and a tap opens that specific game (SportsGameDetailActivity).
 */
class SportsTeamActivity : AppCompatActivity() {

    /**
     * 8 × 86,400,000 ms = 691,200,000 ms, so the window reaches eight days past now.
     */
    private val WEEK_MS = 8L * 86_400_000L
    private val timeFmt = SimpleDateFormat("EEE, MMM d · h:mm a", Locale.US)

    private lateinit var teamName: String
    private lateinit var aliases: List<String>
    private lateinit var league: String
    private lateinit var logo: String

    private var status: TextView? = null
    private var list: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        teamName = intent.getStringExtra(EX_TITLE) ?: "Team"
        // Splits on commas and drops blank pieces without trimming, so "Hawks,,ATL " gives
        // ["Hawks", "ATL "].
        aliases = (intent.getStringExtra(EX_KEYWORDS) ?: "").split(",").filter { it.isNotBlank() }
        league = intent.getStringExtra(EX_LEAGUE) ?: ""
        logo = intent.getStringExtra(EX_LOGO) ?: ""

        val ctx = this
        // Rounds to the nearest pixel, so 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0A1020.toInt())
            setPadding(dp(40), dp(26), dp(40), dp(16))
        }

        // ── Header: logo + name + Sports Pass line + unfollow ──
        val header = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        header.addView(ImageView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(dp(64), dp(64))
            // A blank logo skips the request and leaves the 64 dp image slot empty.
            if (logo.isNotBlank()) {
                Coil.imageLoader(ctx).enqueue(ImageRequest.Builder(ctx)
                    .data(logo).target(this).memoryCachePolicy(CachePolicy.ENABLED).build())
            }
        })
        header.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, 0, 0)
            addView(TextView(ctx).apply {
                text = teamName; setTextColor(0xFFFFFFFF.toInt()); textSize = 26f
                setTypeface(typeface, Typeface.BOLD)
            })
            val rules = FollowRuleStore.all(ctx)
            // This key must match how FollowRuleStore keys team rules; the unfollow action and
            // schedule() rebuild the same string.
            val rule = rules.firstOrNull { it.key == "sport:$league:${FollowRuleStore.normalize(teamName)}" }
            // A missing rule, or one with a null or empty sports list, shows "All sports".
            // Otherwise each sport label is joined with " · ".
            val sportsStr = rule?.sports?.takeIf { it.isNotEmpty() }?.joinToString(" · ") { SportsCatalog.sportLabel(it) } ?: "All sports"
            addView(TextView(ctx).apply {
                text = "🏈 Sports Pass · Following · $sportsStr — every game records"
                setTextColor(0xFF7FE0A4.toInt()); textSize = 13f
            })
        })
        root.addView(header)
        root.addView(TextView(ctx).apply {
            text = "✕  Unfollow this team"; setTextColor(0xFFFF8080.toInt()); textSize = 14f
            isFocusable = true; isFocusableInTouchMode = true
            setPadding(dp(2), dp(14), dp(2), dp(8))
            setOnClickListener {
                // Removes the rule, then closes the page, since its content depends on that rule.
                FollowRuleStore.remove(ctx, "sport:$league:${FollowRuleStore.normalize(teamName)}")
                HudsonBrand.toast(ctx, "Unfollowed $teamName")
                finish()
            }
        })
        root.addView(TextView(ctx).apply {
            text = "SCHEDULE — on your channels"; setTextColor(0xFF8AA0C6.toInt()); textSize = 12f
            typeface = Typeface.MONOSPACE; setPadding(0, dp(10), 0, dp(8))
        })

        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Height 0 with weight 1 lets the scroll area take all leftover height, so the status text
        // below it stays on screen.
        root.addView(ScrollView(ctx).apply { addView(list) }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        status = TextView(ctx).apply {
            setTextColor(0xFFCFD8EA.toInt()); textSize = 15f; gravity = Gravity.CENTER
            text = "Loading schedule…"; setPadding(0, dp(20), 0, 0)
        }
        root.addView(status)

        setContentView(root)
        // Runs after setContentView so that list and status are already assigned when results
        // arrive.
        load()
    }

    /**
     * Pairs an EPG hit with the channel name resolved in schedule(), so gameRow() does not look it
     * up again.
     */
    private data class Game(val hit: EpgDatabase.TitleHit, val channelName: String)

    /**
     * The query runs on the IO dispatcher and the views are updated back on the main thread. The
     * coroutine is tied to the activity lifecycle. On first open, onCreate and onResume both call
     * this, and each run clears the list before adding rows.
     */
    private fun load() = lifecycleScope.launch {
        val games = withContext(Dispatchers.IO) { schedule() }
        status?.visibility = View.GONE
        list?.removeAllViews()
        if (games.isEmpty()) {
            status?.visibility = View.VISIBLE
            status?.text = "No $teamName games on your channels this week.\nThey'll appear here — and auto-record — when they're on."
            return@launch
        }
        games.forEach { list?.addView(gameRow(it)) }
    }

    /** Upcoming games (within WEEK_MS) for the team's aliases, on the user's channels, deduped + sorted. */
    private fun schedule(): List<Game> {
        val now = System.currentTimeMillis()
        val weekEnd = now + WEEK_MS
        // If the database cannot be opened, the result is an empty list, which load() shows as the
        // "no games" message.
        val db = runCatching { EpgDatabase.get(applicationContext) }.getOrNull() ?: return emptyList()
        val allMarkers = SportsCatalog.leagueMarkers(this)
        val markers = allMarkers[league] ?: emptyList()
        // Puts the markers of every other league into one list and passes them to titleMatches
        // along with this league's markers.
        val crossLeague = allMarkers.filterKeys { it != league }.values.flatten()
        val rule = FollowRuleStore.all(this).firstOrNull { it.key == "sport:$league:${FollowRuleStore.normalize(teamName)}" }
        val ruleSports = rule?.sports ?: emptyList()
        val seen = HashSet<String>()
        val out = ArrayList<Game>()
        for (alias in aliases) {
            // A failed search for one alias counts as no hits, and the other aliases are still
            // searched.
            val hits = runCatching { db.searchByTitle(alias, now) }.getOrElse { emptyList() }
            for (h in hits) {
                // Keeps any programme that overlaps now through weekEnd, so a game already in
                // progress is included.
                if (h.endMs < now || h.startMs > weekEnd) continue
                // Drops hits whose stream is not in the current channel snapshot.
                val chName = LiveChannelSnapshot.channelFor(h.streamId)?.name ?: continue
                if (!SportsCatalog.titleMatches(aliases, h.title, h.category, markers, crossLeague, ruleSports, chName, h.startMs)) continue
                // Dedup key is the normalized title plus the start hour. Starts at 7,200,000 and
                // 9,000,000 ms both fall in hour 2, so only the first is kept. The same game found
                // through another alias or on another channel is also dropped.
                if (seen.add(FollowRuleStore.normalize(h.title) + "|" + (h.startMs / 3_600_000))) {
                    out.add(Game(h, chName))
                }
            }
        }
        // Sorts by start time ascending. Earlier aliases win ties because sortedBy is stable.
        return out.sortedBy { it.hit.startMs }
    }

    private fun gameRow(g: Game): View {
        val ctx = this
        fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
        val now = System.currentTimeMillis()
        // Live means start ≤ now < end, measured when the row is built, not refreshed afterwards.
        val isLive = g.hit.startMs <= now && now < g.hit.endMs
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Can take D-pad focus but not focus in touch mode, so a touch triggers the click on
            // the first tap.
            isFocusable = true; isFocusableInTouchMode = false
            val sd = StateListDrawable()
            val on = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat(); setColor(0x1AF4C85F); setStroke(dp(2), 0xFFF4C85F.toInt())
            }
            val off = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat(); setColor(0xFF111A2E.toInt()); setStroke(dp(1), 0xFF223049.toInt())
            }
            // StateListDrawable uses the first state that matches. The empty state set matches
            // everything, so it must come last or the focused style would never show.
            sd.addState(intArrayOf(android.R.attr.state_focused), on)
            sd.addState(intArrayOf(), off)
            background = sd
            setPadding(dp(16), dp(12), dp(16), dp(12))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(8) }
        }
        row.addView(TextView(ctx).apply {
            // Formats with US month and day names in the device's default time zone.
            text = if (isLive) "🔴 LIVE NOW" else timeFmt.format(Date(g.hit.startMs))
            setTextColor(if (isLive) 0xFFFF6F6F.toInt() else 0xFFF4C85F.toInt())
            textSize = 12.5f; typeface = if (isLive) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        })
        row.addView(TextView(ctx).apply {
            text = g.hit.title; setTextColor(0xFFFFFFFF.toInt()); textSize = 16f
            setTypeface(typeface, Typeface.BOLD); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        row.addView(TextView(ctx).apply {
            text = "${g.channelName}  ·  tap to record / watch"
            setTextColor(0xFF9AA6C2.toInt()); textSize = 13f
        })
        row.setOnClickListener {
            // These extras use plain string keys, so SportsGameDetailActivity must read the same
            // names.
            startActivity(Intent(ctx, SportsGameDetailActivity::class.java).apply {
                putExtra("title", g.hit.title)
                putExtra("streamId", g.hit.streamId)
                putExtra("startMs", g.hit.startMs)
                putExtra("endMs", g.hit.endMs)
                putExtra("channelName", g.channelName)
            })
        }
        return row
    }

    /**
     * Reloads when the user returns, for example from a game detail page. The null check skips
     * this if the layout has not been built.
     */
    override fun onResume() { super.onResume(); if (list != null) load() }

    companion object {
        const val EX_TITLE = "team_title"
        const val EX_KEYWORDS = "team_keywords"
        const val EX_LEAGUE = "team_league"
        const val EX_LOGO = "team_logo"

        /**
         * Joins the rule's keywords with commas, and onCreate splits them again, so a keyword that
         * contains a comma becomes two aliases.
         */
        fun start(ctx: Context, r: FollowRuleStore.Rule, logo: String) {
            ctx.startActivity(Intent(ctx, SportsTeamActivity::class.java).apply {
                putExtra(EX_TITLE, r.title)
                putExtra(EX_KEYWORDS, r.keywords.joinToString(","))
                putExtra(EX_LEAGUE, r.league)
                putExtra(EX_LOGO, logo)
            })
        }
    }
}
