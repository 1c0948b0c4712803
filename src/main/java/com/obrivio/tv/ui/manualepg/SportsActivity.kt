package com.obrivio.tv.ui.manualepg

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import coil.Coil
import coil.request.ImageRequest

import com.obrivio.tv.data.EspnSportsApi
import com.obrivio.tv.data.FollowRuleScanner
import com.obrivio.tv.data.FollowRuleStore
import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.MosaicHealth
import com.obrivio.tv.data.SportsArt
import com.obrivio.tv.data.SportsCatalog
import com.obrivio.tv.data.SportsGamesSnapshot
import com.obrivio.tv.data.SportsMatchup
import com.obrivio.tv.data.SportsScores
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.guide.EpgDatabase
import com.obrivio.tv.ui.HudsonBrand
import com.obrivio.tv.ui.PlayerActivity
import com.obrivio.tv.ui.multiview.MultiviewActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Minutes a recorded game runs past its listed end. */
internal const val SPORTS_PAD_MIN = 5

/** ESPN league slug → short label ("nba" → "NBA"). */
internal val ESPN_LEAGUES: Map<String, String> = EspnSportsApi.LEAGUES.mapValues { it.value.second }

/** Art of a tile: a drawable resource, or an image URL (a monogram until it loads). */
data class ImgSpec(val res: Int = 0, val url: String = "")

/** Real start of a game: ESPN's start when known, else a time in the title, else the guide's. */
internal fun computeGamesRealStart(g: SportsActivity.GameRow): Long {
    SportsActivity.cachedScores?.get(SportsScores.gameKey(g.hit.title, g.hit.startMs))?.startMs
        ?.takeIf { it > 0 }?.let { return it }
    return SportsActivity.titleStartMs(g.hit.title).takeIf { it > 0 }?.let { onGuideDay(it, g.hit.startMs) } ?: g.hit.startMs
}

/** Moves a title time [t] by whole days to the day nearest the guide's start [ref]. */
private fun onGuideDay(t: Long, ref: Long): Long {
    val day = 86_400_000L
    return t + Math.round((ref - t).toDouble() / day) * day
}

/** Leagues after a refresh from R2 (ApplyLeagues runs it on IO). */
internal fun fetchLeagues(activity: SportsActivity): List<SportsCatalog.League> = activity.refreshLeagues()

/**
 * The sports hub: games on my channels (from the guide), live now, one tab per league
 * with ESPN's scoreboard, mosaics (multiview walls) and the teams I follow.
 * A hero card shows the featured game; a ticker runs ESPN's scores.
 */
class SportsActivity : AppCompatActivity() {

    /** A game in the guide: its airing [hit] on [channel], and other channels carrying it. */
    data class GameRow(
        val hit: EpgDatabase.TitleHit,
        val channel: XtreamChannel,
        val alts: List<XtreamChannel> = emptyList(),
    )

    /** One rail of the "My games" tab. */
    data class RailItem(val label: String, val games: List<GameRow>)

    /** The sports-desk channel picked for the desk EPG. */
    class DeskState { var channel: XtreamChannel? = null; fun selectDeskChannel(ch: XtreamChannel) { channel = ch } }

    /** The scores ticker line: ESPN's scores, or [setFallback] lines from the guide. */
    class Ticker(val view: TextView) {
        private var fallback: List<String> = emptyList()
        private var live: List<String> = emptyList()
        fun setFallback(lines: List<String>) { fallback = lines; show() }
        fun setLive(lines: List<String>) { live = lines; show() }
        private fun show() { view.text = (live.ifEmpty { fallback }).joinToString("     ◆     ") }
    }

    internal var games: List<GameRow> = emptyList()
    internal var leagues: List<SportsCatalog.League> = emptyList()
    internal var currentTab: String = TAB_MINE
    internal var builtTab: String? = null
    internal lateinit var ticker: Ticker
    internal var state: DeskState? = null
    internal var heroGame: GameRow? = null
    internal var heroInfoKey: String? = null
    internal var espnInfoOverride: Map<String, SportsScores.LiveInfo> = emptyMap()
    internal var liveStateOverride: Map<String, String> = emptyMap()
    internal var espnStartOverride: Map<String, Long> = emptyMap()
    internal var espnHeadshotOverride: Map<String, Pair<String, String>> = emptyMap()
    internal var selected: Set<SportsCatalog.Team> = emptySet()
    internal var activeKeys: Set<String> = emptySet()

    private val tabCache = HashMap<String, View>()
    private val matchCache = ConcurrentHashMap<String, Any>()
    private val lastScores = HashMap<String, String>()
    private var pollJob: Job? = null

    private lateinit var tabBar: LinearLayout
    private lateinit var content: FrameLayout
    private lateinit var heroTitle: TextView
    private lateinit var heroSub: TextView
    private lateinit var heroArt: ImageView
    private lateinit var watermark: ImageView
    private lateinit var mosaicBanner: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        state = DeskState()
        selected = SportsFeed.active(this).toSet()
        activeKeys = selected.map { it.key }.toSet()
        val ctx = this
        val frame = FrameLayout(ctx).apply { setBackgroundColor(0xFF0A1020.toInt()) }
        watermark = ImageView(ctx).apply { alpha = 0f }
        frame.addView(watermark, FrameLayout.LayoutParams(dp(320), dp(320), Gravity.END or Gravity.BOTTOM))
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(36), dp(20), dp(36), dp(10)) }
        frame.addView(root)

        val hero = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        heroArt = ImageView(ctx).apply { alpha = 0f }
        hero.addView(heroArt, LinearLayout.LayoutParams(dp(72), dp(72)))
        val heroText = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), 0, 0, 0) }
        heroTitle = TextView(ctx).apply { setTextColor(0xFFFFFFFF.toInt()); textSize = 24f; setTypeface(typeface, Typeface.BOLD); text = "Sports" }
        heroSub = TextView(ctx).apply { setTextColor(0xFFF4C85F.toInt()); textSize = 14f; text = "Loading games on your channels…" }
        heroText.addView(heroTitle); heroText.addView(heroSub)
        hero.addView(heroText)
        hero.isFocusable = true
        hero.setOnClickListener { heroGame?.let { openGame(it) } }
        root.addView(hero)

        val tickerView = TextView(ctx).apply {
            setTextColor(0xFF9AA6C2.toInt()); textSize = 13f; isSingleLine = true
            ellipsize = TextUtils.TruncateAt.MARQUEE; marqueeRepeatLimit = -1; isSelected = true
            setPadding(0, dp(8), 0, dp(8))
        }
        ticker = Ticker(tickerView)
        root.addView(tickerView)
        mosaicBanner = TextView(ctx).apply {
            setTextColor(0xFF7FE0A4.toInt()); textSize = 13f; visibility = View.GONE; isFocusable = true
            setOnClickListener { selectTab(TAB_MOSAIC) }
        }
        root.addView(mosaicBanner)

        tabBar = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        root.addView(HorizontalScrollView(ctx).apply { addView(tabBar) })
        content = FrameLayout(ctx)
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(frame)
        load()
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch(Dispatchers.IO) { refreshLiveAndNotifier() }
        if (pollJob == null) pollJob = lifecycleScope.launch {
            while (isActive) {
                delay(POLL_MS)
                reloadGames()
                pollScoreAlerts(liveMine())
                refreshTicker()
            }
        }
    }

    override fun onPause() { super.onPause(); pollJob?.cancel(); pollJob = null }

    // ─────────────────────────────── loading ───────────────────────────────

    private fun load() = lifecycleScope.launch {
        val warm = cachedGames ?: withContext(Dispatchers.IO) { SportsGamesSnapshot.load(applicationContext) }
        val (lg, gms, railLive) = withContext(Dispatchers.IO) { loadForPerf(this@SportsActivity, warm) }
        if (isFinishing) return@launch
        leagues = lg; games = gms; cachedGames = gms
        launch(Dispatchers.IO) { saveGamesQuietly(this@SportsActivity, gms); prewarmQuietly(this@SportsActivity, gms) }
        ticker.setFallback(withContext(Dispatchers.IO) { fallbackLinesForGms(gms) })
        updateTickerGlow(railLive.second)
        buildTabs()
        launch { applyLeagues() }
        if (warm != null) launch { reloadGames() }
        launch(Dispatchers.IO) { enrichGames(games) }
        refreshTicker()
    }

    /** Games of the next day and a half on my channels, from the guide, sorted live-first. */
    internal fun loadGames(): List<GameRow> {
        val now = System.currentTimeMillis()
        val byId = LiveChannelSnapshot.get().associateBy { it.streamId }
        if (byId.isEmpty()) return emptyList()
        val hits = EpgDatabase.get(applicationContext).sportsInWindow(now, now + 36 * 3_600_000L)
            .filter { it.streamId in byId && SportsMatchup.looksLikeGame(it.title) && SportsMosaics.isSport(it.title) }
        return computeGames(hits, byId, now)
    }

    /** One row per airing (title + start); the other channels with the same airing become alts. */
    private fun computeGames(hits: List<EpgDatabase.TitleHit>, byId: Map<String, XtreamChannel>, now: Long): List<GameRow> {
        val out = ArrayList<GameRow>()
        val groups = TitleHitGrouping(hits).fold({ _, _ -> ArrayList<EpgDatabase.TitleHit>() }) { _, acc, e -> acc.add(e); acc }
        for ((_, sameTitle) in groups) {
            for ((_, airing) in sameTitle.groupBy { it.startMs }) {
                val first = airing.first()
                val row = GameRow(first, byId.getValue(first.streamId))
                val chans = airing.mapNotNull { byId[it.streamId] }.distinctBy { it.streamId }
                    .sortedWith(ComputeGamesSameChannelComparator<XtreamChannel>(row).then(ChannelNameComparator<XtreamChannel>()))
                out.add(row.copy(channel = chans.first(), alts = chans.drop(1)))
            }
        }
        return out.sortedWith(ComputeGamesStartComparator(ComputeGamesAiringComparator<GameRow>(now)))
    }

    internal fun sameGames(a: List<GameRow>, b: List<GameRow>): Boolean =
        a.size == b.size && a.zip(b).all { (x, y) -> x.hit == y.hit && x.channel.streamId == y.channel.streamId }

    internal fun prewarmClassification(gms: List<GameRow>) { gms.forEach { matchFor(it.hit.title) } }

    internal fun matchFor(title: String): SportsMatchup.Matchup? {
        val hit = matchCache[title]
        if (hit != null) return hit as? SportsMatchup.Matchup
        val m = runCatching { SportsMatchup.parse(applicationContext, title) }.getOrNull()
        matchCache[title] = m ?: NO_MATCH
        return m
    }

    private fun leagueOf(g: GameRow): String = matchFor(g.hit.title)?.leagueId.orEmpty()

    // ─────────────────────────────── game rules ───────────────────────────────

    private fun keyOf(g: GameRow) = SportsScores.gameKey(g.hit.title, g.hit.startMs)

    internal fun startMsFor(g: GameRow): Long =
        espnStartOverride[keyOf(g)] ?: titleStartMs(g.hit.title).takeIf { it > 0 }?.let { onGuideDay(it, g.hit.startMs) } ?: g.hit.startMs

    internal fun isAiringNow(g: GameRow, now: Long): Boolean = now >= startMsFor(g) && now < g.hit.endMs

    internal fun isEspnLive(g: GameRow): Boolean = liveStateOverride[keyOf(g)] == "in"

    /** Replays and classics: never live, whatever the guide or ESPN say. */
    internal fun isThrowback(g: GameRow, now: Long): Boolean =
        THROWBACK_RX.containsMatchIn(g.hit.title) || liveStateOverride[keyOf(g)] == "post" && isAiringNow(g, now)

    private fun isLive(g: GameRow, now: Long) = !isThrowback(g, now) && (isEspnLive(g) || isAiringNow(g, now))

    private fun isMine(g: GameRow): Boolean {
        if (activeKeys.isEmpty()) return false
        val m = matchFor(g.hit.title) ?: return false
        return listOfNotNull(m.away.team?.key, m.home.team?.key).any { it in activeKeys }
    }

    private fun liveMine(): List<GameRow> { val now = System.currentTimeMillis(); return games.filter { isMine(it) && isLive(it, now) } }

    internal fun buildRailModel(g: List<GameRow>): List<RailItem> {
        val now = System.currentTimeMillis()
        val live = g.filter { isLive(it, now) }
        val endOfDay = Calendar.getInstance().apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59) }.timeInMillis
        val later = g.filter { it !in live && startMsFor(it) in now..endOfDay }
        val next = g.filter { it !in live && startMsFor(it) > endOfDay }
        return listOf(RailItem("Live now", live), RailItem("Later today", later), RailItem("Coming up", next)).filter { it.games.isNotEmpty() }
    }

    /** Games of the active teams first (all games when none is active), timed titles first. */
    private fun filteredGames(): List<GameRow> {
        val mine = games.filter { isMine(it) }.ifEmpty { games }
        return mine.sortedWith(FilteredGamesStartComparator(FilteredGamesTitleStartComparator<GameRow>(), this))
    }

    private fun leagueGames(code: String): List<GameRow> {
        val now = System.currentTimeMillis()
        val byLive = Comparator<GameRow> { a, b -> compareValues(!isLive(a, now), !isLive(b, now)) }
        return games.filter { leagueOf(it) == code }.sortedWith(LeagueGamesSecondStartComparator(LeagueGamesStartComparator(byLive, this), this))
    }

    private fun featuredForHero(): GameRow? {
        val now = System.currentTimeMillis()
        val mineFirst = Comparator<GameRow> { a, b -> compareValues(!isMine(a), !isMine(b)) }
        return games.filter { !isThrowback(it, now) }
            .sortedWith(FeaturedForHeroStartComparator(FeaturedForHeroAiringComparator(mineFirst, this, now), this)).firstOrNull()
    }

    internal fun detectTeamSports(t: SportsCatalog.Team): List<String> {
        val now = System.currentTimeMillis()
        val db = runCatching { EpgDatabase.get(applicationContext) }.getOrNull() ?: return emptyList()
        // Nothing detected: no sport filter (the rule follows the team in every sport).
        return t.aliases.flatMap { a -> runCatching { db.searchByTitle(a, now, 50) }.getOrDefault(emptyList()) }
            .filter { SportsCatalog.titleMatchesTeam(t, it.title, it.category, SportsCatalog.leagueMarkers(this)[t.leagueId].orEmpty(), emptyList()) }
            .map { SportsCatalog.detectSport(it.title, it.category, LiveChannelSnapshot.nameFor(it.streamId).orEmpty()) }
            .filter { it.isNotBlank() }.distinct()
    }

    internal fun recomputeActive() {
        activeKeys = selected.map { it.key }.toSet()
        SportsFeed.setActive(this, selected)
        invalidateTabCache()
        if (currentTab == TAB_TEAMS || currentTab == TAB_MINE) rebuildCurrentTabPreservingFocus()
    }

    // ─────────────────────────────── tabs ───────────────────────────────

    internal fun buildTabs() {
        tabBar.removeAllViews()
        val tabs = ArrayList<Pair<String, String>>()
        tabs += TAB_MINE to "My games"
        tabs += TAB_LIVE to "Live"
        leagues.filter { it.id in ESPN_LEAGUES }.forEach { tabs += "league:${it.id}" to (ESPN_LEAGUES[it.id] ?: it.name) }
        tabs += TAB_DESK to "Desk"
        tabs += TAB_MOSAIC to "Multi-view"
        tabs += TAB_TEAMS to "Teams"
        tabs.forEach { (key, label) -> tabBar.addView(chip(label) { selectTab(key) }.apply { tag = key }) }
        if (tabs.none { it.first == currentTab }) currentTab = TAB_MINE
        builtTab = null
        selectTab(currentTab)
        heroGame = featuredForHero()
        heroGame?.let { updateHeroInfo(it) } ?: run { heroTitle.text = "Sports"; heroSub.text = "No games on your channels right now." }
        refreshMosaicBanner()
    }

    internal fun selectTab(key: String) {
        currentTab = key
        for (i in 0 until tabBar.childCount) tabBar.getChildAt(i).isSelected = tabBar.getChildAt(i).tag == key
        if (builtTab == key) return
        tabCache[key]?.let { showPanel(it); builtTab = key; return }
        when {
            key == TAB_MINE -> showMine()
            key == TAB_LIVE -> showLive()
            key == TAB_DESK -> { buildTab(screen().apply { addView(h1("Finding the sports desk…")) }); resolveDeskAndShow() }
            key == TAB_MOSAIC -> showScheduledMosaics()
            key == TAB_TEAMS -> showTeams()
            key.startsWith("league:") -> showLeague(key.removePrefix("league:"))
        }
    }

    internal fun invalidateTabCache() { tabCache.clear(); builtTab = null }

    internal fun rebuildCurrentTabPreservingFocus() {
        val focused = currentFocus?.let { v -> (v.tag as? String) }
        tabCache.remove(currentTab); builtTab = null
        selectTab(currentTab)
        focused?.let { t -> content.findViewWithTag<View>(t)?.requestFocus() }
    }

    /** Installs [panel] as the current tab's content. */
    internal fun buildTab(panel: View) {
        tabCache[currentTab] = panel
        builtTab = currentTab
        showPanel(panel)
    }

    private fun showPanel(panel: View) {
        content.removeAllViews()
        (panel.parent as? ViewGroup)?.removeView(panel)
        content.addView(ScrollView(this).apply { addView(panel) })
    }

    private fun showMine() {
        val panel = screen()
        val rails = runCatching { buildRailModel(filteredGames()) }.getOrDefault(emptyList())
        if (rails.isEmpty()) panel.addView(sub("No games on your channels in the next day and a half."))
        rails.forEach { r -> panel.addView(h1(r.label)); r.games.forEach { panel.addView(gameTile(it)) } }
        buildTab(panel)
    }

    private fun showLive() {
        val now = System.currentTimeMillis()
        val panel = screen()
        val live = games.filter { isLive(it, now) }
        panel.addView(h1("Live now on your channels"))
        if (live.isEmpty()) panel.addView(sub("Nothing live right now."))
        live.forEach { panel.addView(gameTile(it)) }
        buildTab(panel)
    }

    /** A league: its games on my channels, then ESPN's scoreboard (games I may not carry). */
    private fun showLeague(code: String) {
        val panel = screen()
        val mine = leagueGames(code)
        panel.addView(h1("${ESPN_LEAGUES[code] ?: code} on your channels"))
        if (mine.isEmpty()) panel.addView(sub("No ${ESPN_LEAGUES[code] ?: code} games on your channels."))
        mine.forEach { panel.addView(gameTile(it)) }
        panel.addView(h1("Scoreboard"))
        val board = sub("Loading scores…")
        panel.addView(board)
        panel.addView(tile("Teams", "Pick the ${ESPN_LEAGUES[code] ?: code} teams you follow", ImgSpec()) { showLeagueTeams(code) })
        buildTab(panel)
        lifecycleScope.launch {
            val sb = withContext(Dispatchers.IO) { runCatching { EspnSportsApi.scoreboard(code) }.getOrDefault(emptyList()) }
            if (isFinishing) return@launch
            board.text = if (sb.isEmpty()) "No scores available." else ""
            val idx = panel.indexOfChild(board)
            sb.forEachIndexed { i, g ->
                val onMine = games.firstOrNull { r -> matchFor(r.hit.title)?.let { m -> sameTeams(m, g) } == true }
                panel.addView(tile("${g.away.abbr.ifBlank { g.away.name }} ${g.away.score}  @  ${g.home.abbr.ifBlank { g.home.name }} ${g.home.score}",
                    g.statusText + if (onMine != null) "  •  ${onMine.channel.name}" else "  •  not on your channels",
                    ImgSpec(url = g.home.logo)) { if (onMine != null) openGame(onMine) }, idx + 1 + i)
            }
        }
    }

    private fun sameTeams(m: SportsMatchup.Matchup, g: EspnSportsApi.Game): Boolean {
        val names = SportsCatalog.norm("${g.away.name} ${g.home.name}")
        return listOf(m.away, m.home).all { s -> (s.team?.aliases ?: listOf(s.label)).any { " $names ".contains(" ${SportsCatalog.norm(it)} ") } }
    }

    private fun showTeams() {
        val panel = screen()
        panel.addView(h1("Teams you follow"))
        if (selected.isEmpty()) panel.addView(sub("Pick teams in a league to follow them here."))
        selected.sortedBy { it.name }.forEach { t ->
            panel.addView(tile(t.name, "${ESPN_LEAGUES[t.leagueId] ?: t.leagueName}  •  record every game", ImgSpec(url = t.logo)) { followTeam(t) })
        }
        panel.addView(h1("Leagues"))
        leagues.forEach { l -> panel.addView(tile(l.name, "${l.teams.size} teams", ImgSpec()) { showLeagueTeams(l.id) }) }
        buildTab(panel)
    }

    /** Follows [t] as a sports rule (every game records) and opens its team page. */
    private fun followTeam(t: SportsCatalog.Team) = lifecycleScope.launch {
        val sports = detectTeam(t)
        val rule = withContext(Dispatchers.IO) {
            FollowRuleStore.setSports(applicationContext, t.name, t.aliases, t.leagueId, autoTune = false, record = true,
                endPadMin = SPORTS_PAD_MIN, now = System.currentTimeMillis(), sports = sports)
        }
        SportsTeamActivity.start(this@SportsActivity, rule, t.logo)
    }

    // ─────────────────────────────── desk ───────────────────────────────

    internal fun pickDeskChannel(): XtreamChannel? {
        val chans = LiveChannelSnapshot.get()
        state?.channel?.let { cur -> chans.firstOrNull { it.streamId == cur.streamId }?.let { return it } }
        return chans.filter { DESK_RX.containsMatchIn(it.name) }.sortedWith(ChannelNameComparator<XtreamChannel>()).firstOrNull()
    }

    /** The desk channel's guide: on now, then what's next, with the followed teams' games marked. */
    internal fun readDeskEpg() {
        val ch = state?.channel ?: return
        val panel = screen()
        panel.addView(h1("Desk: ${ch.name}"))
        buildTab(panel)
        lifecycleScope.launch {
            val now = System.currentTimeMillis()
            val (cur, next) = withContext(Dispatchers.IO) {
                currentProgram(this@SportsActivity, ch, now) to runCatching {
                    EpgDatabase.get(applicationContext).programsInWindow(ch.streamId, now, now + 6 * 3_600_000L)
                }.getOrDefault(emptyList()).sortedWith(ComputeGamesProgramStartComparator())
            }
            val names = SportsFeed.active(this@SportsActivity).flatMap { it.aliases + it.name }.map { SportsCatalog.norm(it) }
            cur?.let { p -> panel.addView(tile("On now: ${p.title}", p.description, ImgSpec(url = ch.streamIcon)) { watchDesk(ch) }) }
            next.filter { it.startMs > now }.forEach { p ->
                val teamGame = names.any { " ${SportsCatalog.norm(p.title)} ".contains(" $it ") }
                panel.addView(tile((if (teamGame) "★ " else "") + p.title, minsLabel(p.startMs), ImgSpec()) { watchDesk(ch) })
            }
        }
    }

    private fun watchDesk(ch: XtreamChannel) = lifecycleScope.launch {
        val url = withContext(Dispatchers.IO) { ensureDeskVideoUrl(this@SportsActivity, ch) }
        play(ch, url)
    }

    // ─────────────────────────────── mosaics ───────────────────────────────

    internal fun showScheduledMosaics() {
        val now = System.currentTimeMillis()
        scheduledMosaics(MosaicWatch.all(this).map { Triple(it, MosaicWatch.nextStart(it, now), 0.0) })
        val panel = tabCache[currentTab] as? LinearLayout ?: return
        val live = games.filter { isLive(it, now) }
        if (live.size < 2) return
        panel.addView(tile("Live wall", "${live.size} games on now", ImgSpec(R_MOSAIC)) { wall(live) }, 1)
        panel.addView(tile("Schedule this wall", "Open the games on now together every day at this time", ImgSpec(R_MOSAIC)) {
            val cal = Calendar.getInstance()
            MosaicWatch.add(this, WatchEvent("mw${now}", "Sports wall", 0, cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE),
                live.map { it.channel.streamId }))
            builtTab = null; tabCache.remove(TAB_MOSAIC); showScheduledMosaics()
        })
    }

    internal fun startWallEvent(ev: WatchEvent) {
        val chans = ev.channels.mapNotNull { LiveChannelSnapshot.channelFor(it) }
        if (chans.isEmpty()) { HudsonBrand.toast(this, "None of these channels is in your lineup"); return }
        MultiviewActivity.pendingSlate = chans.drop(1)
        MultiviewActivity.launch(this, chans.first().name)
    }

    private fun wall(rows: List<GameRow>) {
        MultiviewActivity.pendingSlate = rows.drop(1).map { it.channel }
        MultiviewActivity.launch(this, rows.first().channel.name)
    }

    internal fun refreshMosaicBanner() {
        val now = System.currentTimeMillis()
        val live = games.count { isLive(it, now) && !MosaicHealth.isDead(it.channel.streamId) }
        val scheduled = MosaicWatch.all(this).size
        mosaicBanner.visibility = if (live >= 2 || scheduled > 0) View.VISIBLE else View.GONE
        mosaicBanner.text = "▦  $live games live" + if (scheduled > 0) "  •  $scheduled scheduled walls" else ""
    }

    internal fun probeMosaicHealth() {
        val now = System.currentTimeMillis()
        val live = games.filter { isLive(it, now) }.map { it.channel }
        if (live.isEmpty()) return
        lifecycleScope.launch(Dispatchers.IO) {
            MosaicHealth.probe(applicationContext, live) { FollowRuleScanner.liveUrl(applicationContext, it) }
            withContext(Dispatchers.Main) { if (!isFinishing) refreshMosaicTab() }
        }
    }

    internal fun describeMosaic(days: Int): String {
        if (days == 0 || days == 0x7F) return "Every day"
        val names = arrayOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
        return names.filterIndexed { i, _ -> days and (1 shl i) != 0 }.joinToString(" ")
    }

    internal fun minsToStr(min: Int): String {
        val h = min / 60; val m = min % 60
        return String.format(Locale.US, "%d:%02d %s", (h + 11) % 12 + 1, m, if (h < 12) "AM" else "PM")
    }

    // ─────────────────────────────── hero, ticker, alerts ───────────────────────────────

    internal fun updateHeroInfo(g: GameRow) {
        heroGame = g
        val key = keyOf(g)
        val info = espnInfoOverride[key]
        heroInfoKey = key
        heroTitle.text = g.hit.title
        val now = System.currentTimeMillis()
        val time = if (isLive(g, now)) "🔴 LIVE" else whenFmt.format(Date(startMsFor(g)))
        val score = info?.takeIf { it.state != "pre" }?.let { "  •  ${it.awayScore}–${it.homeScore} ${it.statusDetail}" }.orEmpty()
        heroSub.text = "$time  •  ${g.channel.name}$score"
        val (away, home) = espnHeadshotOverride[key] ?: ("" to "")
        val art = home.ifBlank { away }.ifBlank { matchFor(g.hit.title)?.home?.team?.logo.orEmpty() }
        if (art.isNotBlank()) { heroArt.tag = art; loadTarget(art, HeroLeagueArtTarget(heroArt, art)) }
        val logo = matchFor(g.hit.title)?.home?.team?.logo.orEmpty()
        if (logo.isNotBlank()) { watermark.tag = logo; loadTarget(logo, WatermarkTarget(watermark, logo)) }
    }

    internal fun updateTickerGlow(hasLive: Boolean) {
        ticker.view.setTextColor(if (hasLive) 0xFFFF6F6F.toInt() else 0xFF9AA6C2.toInt())
    }

    internal fun tickerFallbackLines(list: List<GameRow>): List<String> =
        list.take(12).map { "${whenFmt.format(Date(startMsFor(it)))}  ${it.hit.title} — ${it.channel.name}" }

    private fun refreshTicker() = lifecycleScope.launch {
        val lines = withContext(Dispatchers.IO) {
            runCatching { EspnSportsApi.ticker() }.getOrDefault(emptyList()).map { g ->
                "${g.leagueLabel}  ${g.away.abbr} ${g.away.score} @ ${g.home.abbr} ${g.home.score}  ${g.statusText}"
            }
        }
        if (!isFinishing) ticker.setLive(lines)
    }

    /** Score alerts: a toast when a followed team's live game changes score. */
    internal fun evaluateAlerts(liveMine: List<GameRow>, scored: Map<String, SportsScores.LiveInfo>) {
        for (g in liveMine) {
            val key = keyOf(g)
            val info = scored[key] ?: continue
            val score = "${info.awayScore}-${info.homeScore}"
            val before = lastScores.put(key, score)
            if (before != null && before != score) {
                HudsonBrand.toast(this, "${g.hit.title}: ${info.awayScore}–${info.homeScore} ${info.statusDetail}", longDuration = true)
            }
        }
    }

    // ─────────────────────────────── game actions ───────────────────────────────

    private fun openGame(g: GameRow) {
        AlertDialog.Builder(this, style(com.obrivio.tv.R.style.AlertDialog_Premium)).setTitle(g.hit.title)
            .setItems(arrayOf("Watch on ${g.channel.name}", "Record", "Game details")) { _, which ->
                when (which) {
                    0 -> play(g.channel, "")
                    1 -> lifecycleScope.launch {
                        val ok = runCatching { tryRecordGame(g) }.getOrDefault(false)
                        HudsonBrand.toast(this@SportsActivity, if (ok) "Recording “${g.hit.title}”" else "Can't record: no stream for ${g.channel.name}")
                    }
                    else -> startActivity(Intent(this, SportsGameDetailActivity::class.java).apply {
                        putExtra("title", g.hit.title); putExtra("streamId", g.hit.streamId)
                        putExtra("startMs", g.hit.startMs); putExtra("endMs", g.hit.endMs)
                        putExtra("channelName", g.channel.name)
                    })
                }
            }
            .setNegativeButton(com.obrivio.tv.R.string.cancel, null).show()
    }

    private fun play(ch: XtreamChannel, url: String) = lifecycleScope.launch {
        val u = url.ifBlank { withContext(Dispatchers.IO) { runCatching { FollowRuleScanner.liveUrl(applicationContext, ch) }.getOrDefault("") } }
        startActivity(Intent(this@SportsActivity, PlayerActivity::class.java).apply {
            putExtra("extra_stream_url", u.ifBlank { ch.playableUrl })
            putExtra("extra_playback_mode", "live")
            putExtra("extra_channel_id", ch.streamId)
            putExtra("extra_title", ch.name)
        })
    }

    // ─────────────────────────────── views ───────────────────────────────

    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    internal fun style(res: Int): Int = res

    internal fun screen(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(6), 0, dp(20)) }

    internal fun h1(res: Int): TextView = h1(getString(res))

    private fun h1(text: String) = TextView(this).apply {
        this.text = text; setTextColor(0xFF8AA0C6.toInt()); textSize = 13f; typeface = Typeface.MONOSPACE
        setPadding(0, dp(12), 0, dp(6))
    }

    private fun sub(text: String) = TextView(this).apply { this.text = text; setTextColor(0xFFCFD8EA.toInt()); textSize = 15f }

    private fun chip(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label; setTextColor(0xFFFFFFFF.toInt()); textSize = 15f; isFocusable = true; isClickable = true
        setPadding(dp(16), dp(8), dp(16), dp(8)); background = focusBg()
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(8) }
        setOnClickListener { onClick() }
    }

    private fun focusBg() = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
            cornerRadius = dp(10).toFloat(); setColor(0x1AF4C85F); setStroke(dp(2), 0xFFF4C85F.toInt())
        })
        addState(intArrayOf(android.R.attr.state_selected), GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(0xFF223049.toInt()) })
        addState(intArrayOf(), GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(0xFF111A2E.toInt()) })
    }

    /** A focusable row: art, title and a sub line. */
    internal fun tile(title: String, subText: String, img: ImgSpec, onClick: () -> Unit): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            isFocusable = true; isClickable = true; background = focusBg(); tag = title
            setPadding(dp(12), dp(8), dp(12), dp(8))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(6) }
            setOnClickListener { onClick() }
        }
        val iv = ImageView(this)
        when {
            img.res != 0 -> iv.setImageResource(img.res)
            else -> {
                iv.setImageDrawable(MonogramDrawable(title.trim().take(1).uppercase()))
                if (img.url.isNotBlank()) { iv.tag = img.url; loadTarget(img.url, LogoTileTarget(iv, img.url)) }
            }
        }
        row.addView(iv, LinearLayout.LayoutParams(dp(44), dp(44)))
        val text = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0) }
        text.addView(TextView(this).apply {
            this.text = title; setTextColor(0xFFFFFFFF.toInt()); textSize = 16f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        if (subText.isNotBlank()) text.addView(TextView(this).apply { this.text = subText; setTextColor(0xFF9AA6C2.toInt()); textSize = 13f })
        row.addView(text)
        return row
    }

    private fun gameTile(g: GameRow): View {
        val now = System.currentTimeMillis()
        val info = espnInfoOverride[keyOf(g)]
        val time = if (isLive(g, now)) "🔴 LIVE" else whenFmt.format(Date(startMsFor(g)))
        val score = info?.takeIf { it.state != "pre" }?.let { "  •  ${it.awayScore}–${it.homeScore} ${it.statusDetail}" }.orEmpty()
        val alts = if (g.alts.isNotEmpty()) "  (+${g.alts.size} more)" else ""
        val logo = matchFor(g.hit.title)?.home?.team?.logo.orEmpty()
        val t = tile(g.hit.title, "$time  •  ${g.channel.name}$alts$score", ImgSpec(url = logo)) { openGame(g) }
        val iv = (t as LinearLayout).getChildAt(0) as ImageView
        if (logo.isBlank() && SportsArt.enabled(this)) {
            val q = g.hit.title
            iv.tag = q
            SportsArt.cached(q)?.let { applyEventArt(iv, q, it) } ?: lifecycleScope.launch {
                val url = withContext(Dispatchers.IO) { SportsArt.resolve(applicationContext, q) }
                if (!url.isNullOrBlank()) applyEventArt(iv, q, url)
            }
        }
        return t
    }

    internal fun loadBannerArt(iv: ImageView, url: String) {
        iv.tag = url
        loadTarget(url, BannerArtTarget(iv, url, iv, url))
    }

    private fun loadTarget(url: String, target: coil.target.Target) {
        Coil.imageLoader(this).enqueue(ImageRequest.Builder(this).data(url).target(target).build())
    }

    private fun minsLabel(ms: Long) = whenFmt.format(Date(ms))

    companion object {
        private const val TAG = "SportsActivity"
        internal const val TAB_MINE = "mine"
        internal const val TAB_LIVE = "live"
        internal const val TAB_DESK = "desk"
        internal const val TAB_MOSAIC = "multiview"
        internal const val TAB_TEAMS = "teams"
        private const val POLL_MS = 120_000L
        private val R_MOSAIC = com.obrivio.tv.R.drawable.ic_mosaic
        private val NO_MATCH = Any()
        private val THROWBACK_RX = Regex("\\b(classic|classics|replay|encore|rewind|throwback|rebroadcast)\\b", RegexOption.IGNORE_CASE)
        private val DESK_RX = Regex("\\b(sportscenter|espn news|espnews|nfl network|nba tv|mlb network|nhl network|sports desk)\\b", RegexOption.IGNORE_CASE)
        private val TITLE_TIME_RX = Regex("\\b(\\d{1,2})(?::(\\d{2}))?\\s*([ap])\\.?m\\.?\\s*(et|est|edt)?\\b", RegexOption.IGNORE_CASE)
        private val whenFmt = SimpleDateFormat("EEE h:mm a", Locale.US)

        @Volatile internal var cachedGames: List<GameRow>? = null
        @Volatile internal var cachedLeagues: List<SportsCatalog.League>? = null
        @Volatile internal var cachedScores: Map<String, SportsScores.LiveInfo>? = null

        internal fun dlog(msg: String) { runCatching { Log.d(TAG, msg) } }

        /** Today's time named in a title ("… 7:30 PM ET"), or 0 when the title names none. */
        internal fun titleStartMs(title: String): Long {
            val m = TITLE_TIME_RX.find(title) ?: return 0L
            val h = m.groupValues[1].toInt(); val min = m.groupValues[2].ifBlank { "0" }.toInt()
            if (h !in 1..12 || min > 59) return 0L
            val zone = if (m.groupValues[4].isNotBlank()) TimeZone.getTimeZone("America/New_York") else TimeZone.getDefault()
            return Calendar.getInstance(zone).apply {
                set(Calendar.HOUR_OF_DAY, h % 12 + if (m.groupValues[3].equals("p", true)) 12 else 0)
                set(Calendar.MINUTE, min); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        }
    }
}
