/*
 * Draws a live-game scoreboard on a canvas, with every size in dp. bind stores the game data,
 * lowercases the league and shortens the abbreviations, then asks for a redraw. onMeasure gives
 * baseball leagues a taller default height. onDraw paints the panel, the scores, the
 * abbreviations, the optional team bars and the status, then one sport row chosen by substring
 * tests on the league. The paints are shared across draws, and dimP is changed mid-draw and set
 * back, so helpers must restore whatever they change.
 */
package com.obrivio.tv.ui.manualepg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.obrivio.tv.data.EspnSportsApi

/**
 * Canvas-drawn scoreboard for a live game: scores, team abbreviations, optional
 * team colour bars and a status line, followed by a sport-specific row (bases,
 * count and outs for baseball, down and distance for football, otherwise
 * period and clock) built from [EspnSportsApi.Situation].
 */
class LiveScoreboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Every sport check is a substring test on this lowercased id, so an empty league matches no
     * sport and gets the generic period and clock row.
     */
    private var league: String = ""
    private var awayAbbr: String = "AWAY"
    private var homeAbbr: String = "HOME"
    private var awayScore: String = ""
    private var homeScore: String = ""
    private var statusText: String = ""
    private var situation: EspnSportsApi.Situation = EspnSportsApi.Situation()
    // Team palette (ARGB, 0 = unknown, no team bar is drawn).
    private var awayColor = 0
    private var homeColor = 0

    /**
     * dp converts to pixels: at density 2, dp(12f) is 24 px.
     */
    private val density = context.resources.displayMetrics.density
    private fun dp(v: Float): Float = v * density

    private val panel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF0C1526.toInt() }
    private val panelStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(1f); color = 0xFF223049.toInt()
    }
    private val scoreP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textAlign = Paint.Align.CENTER
    }
    private val abbrP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF8AA0C6.toInt(); typeface = Typeface.MONOSPACE; textAlign = Paint.Align.CENTER
    }
    private val statusP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF4C85F.toInt(); typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); textAlign = Paint.Align.CENTER
    }
    /**
     * Shared by the centre dash, the second-row text and the baseball count; helpers change its
     * size, colour and alignment and put colour and alignment back to these values.
     */
    private val dimP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF6E7C99.toInt(); typeface = Typeface.MONOSPACE; textAlign = Paint.Align.CENTER
    }
    private val baseOn = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF4C85F.toInt() }
    private val baseOff = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(1.5f); color = 0xFF3A4A66.toInt()
    }
    // Baseball count/out indicators: filled dot = recorded out, ring = waiting.
    private val outOn = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF6F6F.toInt() }
    private val outOff = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(1.5f); color = 0xFF3A4A66.toInt()
    }
    // Reused for both team bars, recoloured per bar.
    private val teamBar = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Bind the game. [aColor]/[hColor] are ARGB team colours; when 0 no team
     * bar is drawn for that side.
     */
    fun bind(
        leagueId: String,
        away: String,
        home: String,
        aScore: String,
        hScore: String,
        statusDetail: String,
        situation: EspnSportsApi.Situation,
        aColor: Int = 0,
        hColor: Int = 0
    ) {
        // Read before league is overwritten, so the check below compares the old sport with the
        // new one.
        val wasBaseball = isBaseball
        this.league = leagueId.lowercase()
        // Truncated before uppercasing: "Lakers" becomes "LAKE".
        this.awayAbbr = away.take(4).uppercase()
        this.homeAbbr = home.take(4).uppercase()
        this.awayScore = aScore
        this.homeScore = hScore
        this.statusText = statusDetail
        this.situation = situation
        this.awayColor = aColor
        this.homeColor = hColor
        // Baseball measures taller, so a change of sport needs a new layout.
        if (isBaseball != wasBaseball) requestLayout()
        invalidate()
    }

    /**
     * A league containing "baseball" anywhere counts; onDraw checks baseball before football, so
     * baseball wins if an id matches both.
     */
    private val isBaseball get() = league.contains("mlb") || league.contains("baseball")
    private val isFootball get() = league.contains("nfl") || league.contains("football")

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The 150 dp default is used unless the parent's spec limits or fixes it; at density 2 the
        // request is 300 px.
        val w = resolveSize(dp(150f).toInt(), widthMeasureSpec)
        // Baseball needs extra height for the count / outs row.
        val h = resolveSize(dp(if (isBaseball) 140f else 118f).toInt(), heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(c: Canvas) {
        // Rows sit at fixed dp offsets from the top and do not scale with height, so a view
        // shorter than the measured default clips the lower rows.
        val w = width.toFloat(); val h = height.toFloat()
        val r = dp(12f)
        c.drawRoundRect(RectF(0f, 0f, w, h), r, r, panel)
        c.drawRoundRect(RectF(dp(0.5f), dp(0.5f), w - dp(0.5f), h - dp(0.5f)), r, r, panelStroke)

        scoreP.textSize = dp(34f)
        abbrP.textSize = dp(11f)
        // Team columns sit at 27% and 73% of the width: at w = 300 px the centres are 81 and 219
        // px.
        val cx1 = w * 0.27f; val cx2 = w * 0.73f

        // Scores anchor the top for every sport.
        c.drawText(awayScore.ifBlank { "0" }, cx1, dp(46f), scoreP)
        c.drawText(homeScore.ifBlank { "0" }, cx2, dp(46f), scoreP)
        c.drawText(awayAbbr, cx1, dp(64f), abbrP)
        c.drawText(homeAbbr, cx2, dp(64f), abbrP)
        // Team-colored bars under each abbr.
        val barTop = dp(70f)
        val barW = dp(30f); val barH = dp(3.5f)
        if (awayColor != 0) {
            teamBar.color = awayColor
            // The bar is centred under the abbreviation, 30 dp wide, running from 70 dp to 73.5 dp
            // down.
            c.drawRoundRect(RectF(cx1 - barW / 2f, barTop, cx1 + barW / 2f, barTop + barH), dp(2f), dp(2f), teamBar)
        }
        if (homeColor != 0) {
            teamBar.color = homeColor
            c.drawRoundRect(RectF(cx2 - barW / 2f, barTop, cx2 + barW / 2f, barTop + barH), dp(2f), dp(2f), teamBar)
        }
        dimP.textSize = dp(20f)
        c.drawText("–", w / 2f, dp(42f), dimP)

        // Status on its own line.
        statusP.textSize = dp(13f)
        c.drawText(statusText.ifBlank { "LIVE" }.uppercase(), w / 2f, dp(88f), statusP)

        val secondY = dp(104f)
        when {
            isBaseball -> drawBaseball(c, w, secondY, h)
            // Uses down and distance when it is present, and otherwise falls back to the period
            // and clock label.
            isFootball -> drawText(c, w, secondY, situation.downDistance.ifBlank { clockLabel() })
            else -> drawText(c, w, secondY, clockLabel())
        }
    }

    private fun clockLabel(): String {
        val parts = mutableListOf<String>()
        // The period is left out when it is 0 or less. Period 2 with clock "5:32" in a
        // quarter-based league gives "Q2 · 5:32"; with neither value the result is "", which
        // drawText skips.
        if (situation.period > 0) parts += periodName(situation.period)
        if (situation.displayClock.isNotBlank()) parts += situation.displayClock
        return parts.joinToString(" · ")
    }

    /**
     * Branches are tried in order: baseball, hockey, soccer, then quarters. Hockey period 4 gives
     * "OT", football period 5 gives "OT", and period 3 gives "P3" or "Q3".
     */
    private fun periodName(p: Int): String = when {
        isBaseball -> ordinal(p)
        league.contains("nhl") || league.contains("hockey") -> if (p > 3) "OT" else "P$p"
        // Every period from 2 up reads "2ND H", so extra periods also show as the second half.
        league.contains("soccer") || league.contains("mls") -> if (p >= 2) "2ND H" else "1ST H"
        p > 4 -> "OT"
        else -> "Q$p"
    }

    private fun ordinal(n: Int): String {
        val s = arrayOf("th", "st", "nd", "rd")
        val v = n % 100
        // The last digit indexes the suffix array, and digits 4–9 fall outside it, so getOrNull
        // gives "th". The same happens for negative values. 11–13 are forced to "th": 3 gives
        // "3rd", 12 gives "12th", 22 gives "22nd".
        val suf = s.getOrNull(if (v in 11..13) 0 else n % 10) ?: "th"
        return "$n$suf"
    }

    private fun drawText(c: Canvas, w: Float, y: Float, text: String) {
        if (text.isBlank()) return
        dimP.textSize = dp(14f)
        dimP.color = 0xFFC7D2E8.toInt()
        c.drawText(text, w / 2f, y + dp(14f), dimP)
        // Restores the dim colour so the centre dash on the next onDraw keeps it.
        dimP.color = 0xFF6E7C99.toInt()
    }

    private fun drawBaseball(c: Canvas, w: Float, top: Float, h: Float) {
        // With top at 104 dp the diamond centre row is at 128 dp. Each base reaches s = 11 dp from
        // its centre, so the lowest point is 139 dp, inside the 140 dp baseball height.
        val cx = w / 2f; val cy = top + dp(24f); val s = dp(11f); val g = dp(20f)
        // bases: 2nd at top, 3rd left, 1st right (home omitted)
        fun drawBase(x: Float, y: Float, on: Boolean) {
            val path = Path().apply {
                moveTo(x, y - s); lineTo(x + s, y); lineTo(x, y + s); lineTo(x - s, y); close()
            }
            c.drawPath(path, if (on) baseOn else baseOff)
        }
        drawBase(cx, cy - g, situation.onSecond)   // 2nd (top)
        drawBase(cx - g, cy, situation.onThird)    // 3rd (left)
        drawBase(cx + g, cy, situation.onFirst)    // 1st (right)

        // Count on the left, outs on the right, level with the diamond.
        if (situation.balls >= 0 || situation.strikes >= 0 || situation.outs >= 0) {
            dimP.textSize = dp(12f); dimP.color = 0xFFC7D2E8.toInt()
            // Left-aligned at 12 dp from the edge, then switched back to CENTER below so later
            // draws stay centred.
            dimP.textAlign = Paint.Align.LEFT
            c.drawText("${situation.balls.coerceAtLeast(0)}-${situation.strikes.coerceAtLeast(0)}", dp(12f), cy + dp(4f), dimP)
            dimP.textAlign = Paint.Align.CENTER; dimP.color = 0xFF6E7C99.toInt()
            val outs = situation.outs.coerceIn(0, 3)
            // Three dots 9 dp apart, centred at 30, 21 and 12 dp from the right edge; with outs =
            // 2 the first two are filled.
            val ox = w - dp(30f)
            for (i in 0..2) {
                c.drawCircle(ox + i * dp(9f), cy, dp(3f), if (i < outs) outOn else outOff)
            }
        }
    }
}
