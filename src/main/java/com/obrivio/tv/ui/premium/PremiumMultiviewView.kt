/*
 * Builds a TV browse screen with a left icon rail for route navigation and a scrollable column of
 * channel lanes, which is filled from the live channel snapshot when the view is attached to a
 * window. Channels whose names contain multi-feed tokens are kept and deduplicated by stream id.
 * They are split into Live Now and Upcoming by a start time parsed from the name, then grouped
 * again into Sports, Reality and PPV lanes. Each lane is a horizontal RecyclerView of tiles.
 * Tapping a tile stores the channel in MultiviewActivity's static pending fields and then starts
 * that activity.
 */
package com.obrivio.tv.ui.premium

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.ImageLoader
import coil.dispose
import coil.request.ImageRequest

import com.obrivio.tv.R
import com.obrivio.tv.data.LiveChannelSnapshot
import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.ui.multiview.MultiviewActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Multiview browse screen.
 *
 * Lists the multiview channels of the live catalogue, classified into lanes,
 * each a compact horizontal row. All lanes live inside one vertical
 * ScrollView. Tapping a tile launches the Multiview mosaic and auto-plays
 * that channel.
 */
class PremiumMultiviewView(context: Context) : FrameLayout(context) {

    /**
     * Receives the route of a tapped rail icon; while it is null, rail taps do nothing.
     */
    var onNavigate: ((PremiumRoute) -> Unit)? = null

    // Channel tokens that signal a multi-feed source.
    private val MOSAIC_RX = Regex("""\b(multi[\- ]?view|quad[\- ]?view|multi[\- ]?screen|mosaic|multi[\- ]?camera|multi[\- ]?feed|multiplex|red[\- ]?zone|whip[\- ]?around)\b""", RegexOption.IGNORE_CASE)

    /**
     * A name matching these tokens goes only to the Reality lane, even if it also contains "ppv".
     */
    private val REALITY_RX = Regex(
        """\b(big[\- ]?brother|love[\- ]?island|bachelor(ette)?|survivor|masterchef|housemates|geordie[\- ]?shore|jersey[\- ]?shore|real[\- ]?housewives|the[\- ]?traitors|the[\- ]?circle)\b""",
        RegexOption.IGNORE_CASE,
    )

    // A bracketed start time "(YYYY-MM-DD HH:MM" in a channel name marks a
    // scheduled event.
    private val START_RX = Regex("""\((\d{4})-(\d{2})-(\d{2})[ T](\d{2}):(\d{2})""")

    /**
     * Column inside the ScrollView; the static header comes first and build() appends each lane
     * after it in order.
     */
    private val content: LinearLayout

    init {
        setBackgroundColor(PremiumPalette.navy)

        // Rail
        addView(buildRail(), LayoutParams(dpToPx(50), LayoutParams.MATCH_PARENT))

        // Content — one scrollable column holding every lane.
        content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(40), dpToPx(26), dpToPx(40), dpToPx(24))
        }
        val scroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            clipToPadding = false
            addView(content)
        }
        // The 50dp left margin equals the rail width, so the scrolling column starts just right of
        // the rail instead of under it in this FrameLayout.
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            .apply { leftMargin = dpToPx(50) })

        // Static header.
        content.addView(TextView(context).apply {
            text = "MULTIVIEW"
            setTextColor(PremiumPalette.gold); textSize = 12f; letterSpacing = 0.22f
            typeface = Typeface.MONOSPACE
        })
        content.addView(TextView(context).apply {
            text = "Watch several feeds at once"
            setTextColor(PremiumPalette.ink3); textSize = 13f
            setPadding(0, dpToPx(4), 0, 0)
        })
    }

    /**
     * The result is truncated, not rounded: 50dp at density 2.625 is 131.25, which becomes 131px.
     */
    private fun dpToPx(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The catalogue is read here rather than in init, so lanes reflect the snapshot at the
        // moment the view reaches a window.
        build()
    }

    /** Classify the catalogue into lanes, each a horizontal row of tiles. */
    private fun build() {
        val nowMs = System.currentTimeMillis()
        // A snapshot read that throws is treated as an empty catalogue; distinctBy keeps the first
        // channel seen for each streamId.
        val feeds = (runCatching { LiveChannelSnapshot.get() }.getOrDefault(emptyList()))
            .filter { it.name.isNotBlank() && MOSAIC_RX.containsMatchIn(it.name) }
            .distinctBy { it.streamId }
        if (feeds.isEmpty()) {
            // Only this placeholder lane is shown; none of the category lanes are built.
            addSection("Multiview", emptyList(), "No multiview channels are available from your provider right now.")
            return
        }

        // Partition: a parseable future start time ⇒ Upcoming; everything
        // else ⇒ treated as live-now.
        val nowLive = ArrayList<XtreamChannel>()
        val upcoming = ArrayList<Pair<XtreamChannel, Long>>()
        for (ch in feeds) {
            // A name with no bracketed timestamp, an unparseable one, or a start at or before now
            // goes to Live Now.
            val t = startMs(ch.name)
            if (t != null && t > nowMs) upcoming.add(ch to t) else nowLive.add(ch)
        }

        // Live Now / Upcoming first, then the rest split by category.
        addSection("Live Now", nowLive.map { tile(it, "● LIVE") }, "Nothing is live right now — check Upcoming.")
        if (upcoming.isNotEmpty()) {
            // Sorted ascending by start millis, so the soonest event is leftmost.
            addSection("Upcoming", upcoming.sortedBy { it.second }.map { (ch, t) -> tile(ch, "STARTS ${formatTime(t)}") }, "")
        }
        // These three lanes draw from all feeds again, so a channel also appears in Live Now or
        // Upcoming. Each feed lands in exactly one of them: Reality matches first, then "ppv"
        // (case-insensitive), and everything else falls into Sports.
        val reality = feeds.filter { REALITY_RX.containsMatchIn(it.name) }
        val ppv = feeds.filter { it.name.contains("ppv", true) && !REALITY_RX.containsMatchIn(it.name) }
        val sports = feeds.filter { !REALITY_RX.containsMatchIn(it.name) && !it.name.contains("ppv", true) }

        // Empty category lanes are skipped here, and their blank message would hide them anyway.
        if (sports.isNotEmpty()) addSection("Sports", sports.map { tile(it, null) }, "")
        if (reality.isNotEmpty()) addSection("Reality", reality.map { tile(it, null) }, "")
        if (ppv.isNotEmpty()) addSection("PPV Events", ppv.map { tile(it, null) }, "")
    }

    /**
     * Uses the device's default calendar and time zone and subtracts one from the month because
     * Calendar months start at 0. Seconds are set to 0, but milliseconds keep the value from the
     * current clock. The `return null` exits startMs directly, and bad numbers are caught and
     * become null.
     */
    private fun startMs(name: String): Long? = runCatching {
        val m = START_RX.find(name) ?: return null
        val (y, mo, d, h, mi) = m.destructured
        Calendar.getInstance().apply { set(y.toInt(), mo.toInt() - 1, d.toInt(), h.toInt(), mi.toInt(), 0) }.timeInMillis
    }.getOrNull()

    private fun formatTime(ms: Long): String = runCatching {
        // Produces US-English text such as "Sat 8:30 PM"; if formatting fails, the tile reads
        // "STARTS " with nothing after it.
        SimpleDateFormat("EEE h:mm a", Locale.US).format(Date(ms))
    }.getOrDefault("")

    /**
     * Strip the provider's leading country/bouquet prefixes (e.g. "US: ",
     * "QA| ") and the trailing "(YYYY-MM-DD HH:MM…" timestamp so a tile
     * reads as just the event.
     */
    private fun cleanLabel(name: String): String {
        var s = name.trim()
        // Removes repeated prefixes of 1–6 letters or digits followed by ":" or "|", so "US: QA|
        // Game" becomes "Game".
        s = s.replace(Regex("""^(?:[A-Za-z0-9]{1,6}\s*[:|]\s*)+"""), "")
        // Drops a trailing parenthesised group only when it starts with a date pattern; other
        // bracketed text stays.
        s = s.replace(Regex("""\s*\(\d{4}-\d{2}-\d{2}[^)]*\)\s*$"""), "")
        // Example: "US: Game Multiview  -" loses its prefix, collapses to "Game Multiview -", then
        // trims the dash and space to "Game Multiview".
        s = s.replace(Regex("""\s{2,}"""), " ").trim()
            .trim('•', '·', '-', ' ')
        // If stripping leaves nothing, the original trimmed name is used.
        return s.ifBlank { name.trim() }
    }

    /**
     * A blank icon URL becomes null, so the binder shows the frame drawable instead of issuing an
     * image request.
     */
    private fun tile(ch: XtreamChannel, status: String?) = Tile(
        art = ch.streamIcon.ifBlank { null },
        title = cleanLabel(ch.name),
        status = status,
    ) { launchMosaic(ch) }

    /**
     * status null or blank hides the meta line; onClick is the launcher built by tile().
     */
    private data class Tile(val art: String?, val title: String, val status: String?, val onClick: () -> Unit)

    /** Open the Multiview mosaic, auto-playing this channel. */
    private fun launchMosaic(ch: XtreamChannel) {
        /**
         * Tiles only launch when this view was created with an Activity context; otherwise a tap
         * does nothing.
         */
        val activity = context as? Activity ?: return
        /**
         * The pending fields are set before startActivity so they are in place when
         * MultiviewActivity starts; the slate is cleared to an empty list. Any launch exception is
         * swallowed by runCatching.
         */
        MultiviewActivity.pendingMosaicAutoplay = ch
        MultiviewActivity.pendingSlate = emptyList()
        runCatching {
            activity.startActivity(Intent(activity, MultiviewActivity::class.java))
        }
    }

    /** Append a labelled lane (title + horizontal tile row), else empty note. */
    private fun addSection(title: String, tiles: List<Tile>, emptyMsg: String) {
        // The 22dp top padding spaces each lane from the one above it.
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dpToPx(22), 0, 0)
        }
        col.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(View(context).apply {
                setBackgroundColor(PremiumPalette.gold)
            }, LinearLayout.LayoutParams(dpToPx(3), dpToPx(15)).apply { rightMargin = dpToPx(10) })
            addView(TextView(context).apply {
                text = title
                setTextColor(PremiumPalette.ink); textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
            })
        })
        if (tiles.isEmpty()) {
            // With no tiles and a blank message, the method returns before content.addView, so not
            // even the lane header is shown.
            if (emptyMsg.isBlank()) return
            col.addView(TextView(context).apply {
                text = emptyMsg
                setTextColor(PremiumPalette.ink3); textSize = 13f
                setPadding(dpToPx(13), dpToPx(12), 0, 0)
            })
        } else {
            val rv = RecyclerView(context).apply {
                layoutManager = object : LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
                    // D-pad right on the last tile returns the focused view, so focus stays in the
                    // row instead of jumping elsewhere; all other moves use default handling.
                    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
                        val pos = getPosition(focused)
                        if (pos != RecyclerView.NO_POSITION &&
                            direction == View.FOCUS_RIGHT && pos >= itemCount - 1
                        ) return focused
                        return super.onInterceptFocusSearch(focused, direction)
                    }
                }
                // Clipping is off so tile content drawn beyond its bounds or into the padding
                // stays visible.
                clipToPadding = false; clipChildren = false
                setPadding(0, dpToPx(12), 0, dpToPx(6))
                adapter = TileAdapter(tiles)
            }
            col.addView(rv, LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            ))
        }
        content.addView(col)
    }

    private fun buildRail(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, dpToPx(22), 0, dpToPx(22))
        background = ContextCompat.getDrawable(context, R.drawable.prem_icon_rail_bg)

        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_big11_mark)
        }, LinearLayout.LayoutParams(dpToPx(26), dpToPx(26)).apply { bottomMargin = dpToPx(18) })

        // Each route gets a focusable icon from PremiumIcons; clicks are forwarded through
        // onNavigate.
        val routes = listOf(PremiumRoute.LIVE, PremiumRoute.ON_DEMAND, PremiumRoute.TV_SHOWS, PremiumRoute.SEARCH, PremiumRoute.SPORTS, PremiumRoute.SETTINGS)
        routes.forEach { route ->
            addView(ImageView(context).apply {
                setImageResource(PremiumIcons.route(route))
                imageTintList = ColorStateList.valueOf(PremiumPalette.ink2)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
                isFocusable = true
                background = ContextCompat.getDrawable(context, R.drawable.prem_icon_rail_item_bg)
                setOnClickListener { onNavigate?.invoke(route) }
                // A focused icon scales to 1.12 over 120 ms and returns to 1 when focus leaves.
                onFocusChangeListener = OnFocusChangeListener { v, f ->
                    v.animate().scaleX(if (f) 1.12f else 1f).scaleY(if (f) 1.12f else 1f).setDuration(120).start()
                }
            }, LinearLayout.LayoutParams(dpToPx(34), dpToPx(34)).apply { topMargin = dpToPx(14) })
        }
    }

    private inner class TileAdapter(private val tiles: List<Tile>) :
        RecyclerView.Adapter<TileVH>() {
        /**
         * Every tile inflates the shared VOD card layout; bind hides its progress bar because
         * lanes have no playback progress.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileVH =
            TileVH(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_premium_vod_card, parent, false))
        override fun getItemCount() = tiles.size
        override fun onBindViewHolder(h: TileVH, position: Int) = h.bind(tiles[position])
    }

    private inner class TileVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val art: ImageView = itemView.findViewById(R.id.premVodCardArt)
        private val label: TextView = itemView.findViewById(R.id.premVodCardTitle)
        private val meta: TextView = itemView.findViewById(R.id.premVodCardMeta)
        private val progress: ProgressBar = itemView.findViewById(R.id.premVodCardProgress)

        fun bind(t: Tile) {
            label.text = t.title
            progress.visibility = View.GONE
            if (!t.status.isNullOrBlank()) {
                meta.text = t.status
                // The "●" prefix marks "● LIVE" tiles, which get the first colour; "STARTS …"
                // tiles get the second.
                meta.setTextColor(if (t.status.startsWith("●")) 0xFF46E08BL.toInt() else 0xFFFFD066L.toInt())
                meta.visibility = View.VISIBLE
            } else meta.visibility = View.GONE

            val a = t.art
            // Cancels any request still pending on this recycled ImageView, so a late image from
            // an earlier tile cannot overwrite the new one.
            art.dispose()
            if (a != null) {
                Coil.imageLoader(art.context).enqueue(
                    ImageRequest.Builder(art.context).data(a).target(art)
                        .placeholder(R.drawable.prem_vod_art_frame)
                        .error(R.drawable.prem_vod_art_frame).build(),
                )
            } else art.setImageResource(R.drawable.prem_vod_art_frame)

            // The listener is set on every bind, so a recycled holder always opens the channel it
            // currently shows.
            itemView.setOnClickListener { t.onClick() }
        }
    }
}
