/*
 * Builds the "Up Next" screen in code and fills it twice. onCreate lays out a title, a status line
 * and a RecyclerView. On the lifecycle scope it loads rows on the IO dispatcher and renders them,
 * runs the followed-series sweep, then loads and renders again. loadRows merges stored new-series
 * alerts with active aired-episode notices and records the alert ids, which onPause later marks
 * seen. render hands the rows to RowAdapter, and only the second pass slides in the new-episode
 * tab. While that tab is showing, keys go to it first.
 */
package com.obrivio.tv.ui

import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Up Next": the followed series with new episodes (the new-series alerts and the aired-episode
 * notices), refreshed by a sweep of the followed series on open. A row opens the series; the
 * new-episode tab slides in for the newest shows.
 */
class NextEpisodesActivity : AppCompatActivity() {

    /** One line of the list: a series and what is new in it. */
    data class Row(val seriesId: String, val title: String, val detail: String, val coverUrl: String?, val categoryId: String?)

    private lateinit var status: TextView
    private val adapter = RowAdapter { row -> open(row) }
    private lateinit var tab: NewEpisodeTab
    /**
     * Written by loadRows on the IO dispatcher and read in onPause on the main thread; it stays
     * empty until the first load finishes, so an early pause marks nothing seen.
     */
    private var alertIds: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this).apply { textSize = 15f; setTextColor(0xCCFFFFFF.toInt()); text = "Checking your shows…" }
        val list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(context); adapter = this@NextEpisodesActivity.adapter }
        val root = FrameLayout(this).apply {
            setBackgroundColor(0xFF101418.toInt())
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 36, 48, 36)
                addView(TextView(context).apply { text = "Up Next"; textSize = 26f; setTextColor(0xFFFFFFFF.toInt()) })
                addView(status)
                addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            })
        }
        setContentView(root)
        tab = NewEpisodeTab(this, root)
        lifecycleScope.launch {
            // The first pass shows what is already stored, with announce off, so the list isn't
            // blank while the sweep runs.
            render(withContext(Dispatchers.IO) { loadRows() }, announce = false)
            // The sweep refreshes the followed series' episode lists; then the list shows what it found.
            withContext(Dispatchers.IO) { runCatching { FollowedSeriesSweeper.sweep(this@NextEpisodesActivity) } }
            // Because the sweep is wrapped in runCatching, a failed sweep still reaches this
            // second load and render, which then shows the stored rows and may slide in the tab.
            render(withContext(Dispatchers.IO) { loadRows() }, announce = true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Opening the screen counts as having seen its alerts.
        if (alertIds.isNotEmpty()) SeriesNewStore(this).markAlertsSeen(alertIds)
    }

    /**
     * The tab sees a key only while it is showing; a key it doesn't consume falls through to
     * normal dispatch.
     */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean =
        (tab.isShowing && tab.handleKey(event)) || super.dispatchKeyEvent(event)

    private fun loadRows(): List<Row> {
        val store = SeriesNewStore(this)
        val alerts = store.getAlerts(50)
        alertIds = alerts.map { it.id }
        val rows = alerts.map { Row(it.seriesId, it.title, it.message, it.coverUrl, it.categoryId) }
        // Notices for series that already have an alert are dropped, so a series appears once
        // across the two sources. For example, an alert for A and notices for A and B give the
        // rows A (alert text) and B ("S2 E5").
        val known = rows.map { it.seriesId }.toSet()
        val aired = SeriesEpisodeNotificationStore(this).listActive().filter { it.seriesId !in known }.map {
            // Notice rows carry no cover or category, so open passes empty strings for both; a
            // missing title becomes "Series".
            Row(it.seriesId, it.title ?: "Series", "S${it.seasonNumber} E${it.episodeNumber}", null, null)
        }
        return rows + aired
    }

    private fun render(rows: List<Row>, announce: Boolean) {
        adapter.rows = rows
        status.text = if (rows.isEmpty()) "No new episodes of the shows you follow." else "${rows.size} shows with new episodes"
        // The tab appears only on the announce pass, only with rows, and only if it isn't already
        // up. Its onSelect maps the chosen show back to the first row with the same seriesId.
        if (announce && rows.isNotEmpty() && !tab.isShowing) {
            tab.show(rows.map { NewEpisodeTab.Show(it.seriesId, it.title, it.coverUrl, it.categoryId) }, onSelect = { s ->
                rows.firstOrNull { it.seriesId == s.seriesId }?.let { open(it) }
            })
        }
    }

    private fun open(row: Row) {
        NavigationRouter.openSeriesDetails(this, row.seriesId, row.title, row.coverUrl.orEmpty(), row.categoryId.orEmpty())
    }

    private class RowAdapter(private val onClick: (Row) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Each assignment redraws the whole list through notifyDataSetChanged.
         */
        var rows: List<Row> = emptyList()
            set(value) { field = value; notifyDataSetChanged() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                // Rows must be focusable for the D-pad to reach them and fire their click
                // listener.
                isFocusable = true
                textSize = 17f
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(8, 12, 8, 12)
            }) {}

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val r = rows[position]
            (holder.itemView as TextView).text = "${r.title}  ·  ${r.detail}"
            // The listener captures the row bound at this position and is replaced whenever the
            // holder is rebound.
            holder.itemView.setOnClickListener { onClick(r) }
        }
    }
}
