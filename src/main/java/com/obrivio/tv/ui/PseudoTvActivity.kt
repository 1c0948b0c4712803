/*
 * Shows the PseudoTV channel list beside a schedule pane and lets the user tune in or export.
 * onCreate builds the views in code, then asks PseudoTvStore for the channels off the main thread.
 * The result fills the shared channels list and the adapter rows. The adapter reports focus and
 * clicks back through two lambdas: focus shows that channel's schedule text, and a click starts
 * playback of what plays now. exportLineup reads the same channels list, so it does nothing until
 * a build has returned channels.
 */
package com.obrivio.tv.ui

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.data.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PseudoTV: linear channels built from the favourite movies (or the Synology library, by the
 * PseudoTV source setting), each playing on its own clock. A channel shows its schedule when
 * focused, OK tunes in to what plays now at its current position, and "Export lineup" writes the
 * lineup and playlist files.
 */
class PseudoTvActivity : AppCompatActivity() {

    private lateinit var store: PseudoTvStore
    private lateinit var schedule: TextView
    private lateinit var status: TextView
    private var channels: List<PseudoChannel> = emptyList()
    /**
     * The callbacks read store and schedule only when a row gains focus or is clicked, which
     * happens after onCreate has set both lateinit fields.
     */
    private val adapter = ChannelAdapter({ ch -> schedule.text = store.scheduleTextForChannel(ch) }, { ch -> tuneIn(ch) })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = PseudoTvStore(this, AppPreferences.get(this))
        // Local helper for the white, padded labels in this layout; they differ only in text size.
        fun text(size: Float) = TextView(this).apply { textSize = size; setTextColor(0xFFFFFFFF.toInt()); setPadding(8, 6, 8, 6) }
        status = text(14f)
        schedule = text(15f)
        val export = text(15f).apply {
            text = "Export lineup"
            isFocusable = true
            setBackgroundColor(0xFF263238.toInt())
            setOnClickListener { exportLineup() }
        }
        val list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(context); adapter = this@PseudoTvActivity.adapter }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF101418.toInt())
            setPadding(48, 36, 48, 36)
            addView(text(26f).apply { text = "PseudoTV" })
            addView(status)
            addView(export, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // This row gets zero height with weight 1, so it takes all the vertical space left
            // under the title, status line and export button.
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // Zero width with weight 1 on both children splits the row evenly between the
                // channel list and the schedule pane.
                addView(list, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
                addView(schedule, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        lifecycleScope.launch {
            // runCatching keeps a failing build from ending the coroutine with an exception; the
            // failure is shown in the status line and channels stays empty.
            val built = withContext(Dispatchers.IO) { runCatching { store.buildChannels() } }
            channels = built.getOrDefault(emptyList())
            // Each row pairs a channel with the title playing at build time, or an empty string
            // when nowForChannel returns null; the label is not refreshed afterwards.
            adapter.submit(channels.map { ch -> ch to (store.nowForChannel(ch)?.item?.title ?: "") })
            status.text = if (built.isFailure) "Could not build channels: ${built.exceptionOrNull()?.message.orEmpty()}"
                else if (channels.isEmpty()) "No channels yet: favourite some movies first." else "${channels.size} channels"
            // Fills the schedule pane for the first channel before any row has focus.
            channels.firstOrNull()?.let { schedule.text = store.scheduleTextForChannel(it) }
        }
    }

    /** Plays the channel's current item from where its clock says it is now. */
    private fun tuneIn(ch: PseudoChannel) {
        // A null from nowForChannel means there is nothing to play, so no activity starts.
        val now = store.nowForChannel(ch) ?: return
        startActivity(
            // By name while PlayerActivity is on the not-built list.
            Intent().setClassName(this, "com.obrivio.tv.ui.PlayerActivity").apply {
                putExtra("extra_stream_url", now.item.streamUrl)
                putExtra("extra_playback_mode", "vod")
                putExtra("vod_mode", "movies")
                putExtra("vod_id", now.item.id)
                putExtra("vod_name", now.item.title)
                putExtra("vod_cover", now.item.posterUrl.orEmpty())
                // Offset into the current item, so playback joins at the channel clock's position
                // instead of at the item's start.
                putExtra("wp_seek_ms", now.positionMsIntoItem)
            },
        )
    }

    private fun exportLineup() {
        // The list is empty until the build finishes, and stays empty if it failed, so the button
        // does nothing in those cases.
        if (channels.isEmpty()) return
        lifecycleScope.launch {
            // Any exception becomes null and is shown as "Export failed."; on success the names of
            // both files in the returned pair are reported.
            val files = withContext(Dispatchers.IO) { runCatching { PseudoTvSync(this@PseudoTvActivity).exportToLocalFiles(channels) }.getOrNull() }
            val msg = if (files == null) "Export failed." else "Exported ${files.first.name} and ${files.second.name}."
            status.text = msg
            Toast.makeText(this@PseudoTvActivity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    private class ChannelAdapter(
        private val onFocus: (PseudoChannel) -> Unit,
        private val onClick: (PseudoChannel) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var rows: List<Pair<PseudoChannel, String>> = emptyList()

        /**
         * Replaces every row and redraws the whole list, with no per-item diffing.
         */
        fun submit(rows: List<Pair<PseudoChannel, String>>) { this.rows = rows; notifyDataSetChanged() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                isFocusable = true
                textSize = 17f
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(8, 12, 8, 12)
            }) {}

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val (ch, now) = rows[position]
            (holder.itemView as TextView).text = if (now.isBlank()) ch.title else "${ch.title}\nNow: $now"
            // Listeners are set on every bind, so a recycled row always acts on the channel it
            // currently shows; focus is reported only when the row gains it.
            holder.itemView.setOnClickListener { onClick(ch) }
            holder.itemView.setOnFocusChangeListener { _, has -> if (has) onFocus(ch) }
        }
    }
}
