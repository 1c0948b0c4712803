/*
 * Lists a series' episodes as focusable rows, tagging each with saved watch progress and a
 * now-playing marker. submitList replaces the rows and resets the selection to the first row.
 * setNowPlaying and row clicks then rebind only the rows they affect. On each bind,
 * readEpisodeState reads the stored position and duration from shared preferences, and
 * applyVisualState turns selection, focus and watched status into alpha and scale.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.obrivio.tv.data.SeriesEpisodeDetail
import com.obrivio.tv.databinding.ItemEpisodeBinding

import kotlin.math.max

class EpisodeAdapter(
    private val context: Context,
    private val onClick: (SeriesEpisodeDetail) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {

    private data class EpisodeState(
        val watched: Boolean,
        val inProgress: Boolean,
        val isNowPlaying: Boolean,
        val pct: Double
    )

    private val items = mutableListOf<SeriesEpisodeDetail>()
    /**
     * Index of the highlighted row, moved by clicks. After submitList with an empty list it points
     * past the end, and getSelectedEpisode returns null.
     */
    private var selectedIndex = 0
    private val vodProgressPrefs by lazy { context.getSharedPreferences("hudson_vod_progress", Context.MODE_PRIVATE) }
    private var nowPlayingEpisodeId: String? = null

    init {
        setHasStableIds(true)
    }

    fun submitList(list: List<SeriesEpisodeDetail>) {
        items.clear()
        items.addAll(list)
        selectedIndex = 0
        notifyDataSetChanged()
    }

    /**
     * Returns the live backing list, so a later submitList changes what callers already hold.
     */
    fun getItems(): List<SeriesEpisodeDetail> = items

    fun setNowPlaying(episodeId: String?) {
        val prev = nowPlayingEpisodeId
        // Blank and null both become null, so clearing a marker that is already cleared returns
        // early.
        val next = episodeId?.trim()?.takeIf { it.isNotBlank() }
        if (prev == next) return

        nowPlayingEpisodeId = next
        val oldIdx = prev?.let { id -> items.indexOfFirst { it.id == id } } ?: -1
        val newIdx = next?.let { id -> items.indexOfFirst { it.id == id } } ?: -1

        // If old or new couldn't be found by exact id match, just rebind everything to be safe.
        if ((prev != null && oldIdx < 0) || (next != null && newIdx < 0)) {
            notifyDataSetChanged()
            return
        }
        // Only the rows losing and gaining the marker rebind; an index of -1 means that side was
        // null.
        if (oldIdx >= 0) notifyItemChanged(oldIdx)
        if (newIdx >= 0) notifyItemChanged(newIdx)
    }

    fun getSelectedEpisode(): SeriesEpisodeDetail? = items.getOrNull(selectedIndex)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val binding = ItemEpisodeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return EpisodeViewHolder(binding)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        holder.bind(items[position], position == selectedIndex)
    }

    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    override fun getItemCount(): Int = items.size

    inner class EpisodeViewHolder(
        private val binding: ItemEpisodeBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: SeriesEpisodeDetail, selected: Boolean) {
            val state = readEpisodeState(item.id)
            // The marker shows for the playing episode and for any episode that is at least 5% but
            // under 98% watched.
            val prefix = if (state.isNowPlaying || state.inProgress) "▶ " else ""
            binding.episodeTitle.text = prefix + item.title
            binding.episodeMeta.text = item.duration

            applyVisualState(selected = selected, hasFocus = binding.root.hasFocus(), watched = state.watched)

            binding.root.setOnClickListener {
                val previous = selectedIndex
                // Rebinds the old row so it drops its highlight and this row so it gains it, then
                // passes the episode to the callback.
                selectedIndex = bindingAdapterPosition
                if (previous != selectedIndex) {
                    notifyItemChanged(previous)
                }
                notifyItemChanged(selectedIndex)
                onClick(item)
            }

            binding.root.setOnFocusChangeListener { _, hasFocus ->
                applyVisualState(selected = selected, hasFocus = hasFocus, watched = state.watched)
            }
        }

        /**
         * Selection counts as focus for brightness. A row that is neither selected nor focused
         * drops to 0.78 alpha, or to 0.78 × 0.86 ≈ 0.67 if it is watched. Scale follows real focus
         * only.
         */
        private fun applyVisualState(selected: Boolean, hasFocus: Boolean, watched: Boolean) {
            val focused = hasFocus || selected
            binding.root.isSelected = selected
            val alpha = if (focused) 1f else 0.78f
            val watchedAlpha = if (watched && !focused) 0.86f else 1f
            binding.root.alpha = alpha * watchedAlpha
            FocusMotion.applyScale(binding.root, hasFocus, 1.03f)
        }
    }

    private fun readEpisodeState(episodeId: String): EpisodeState {
        val id = episodeId.trim()
        if (id.isBlank()) return EpisodeState(false, false, false, 0.0)

        val isNowPlaying = !nowPlayingEpisodeId.isNullOrBlank() && nowPlayingEpisodeId == id

        val pos = vodProgressPrefs.getLong("vod_${id}_pos", -1L)
        val dur = vodProgressPrefs.getLong("vod_${id}_dur", -1L)
        // Progress needs a stored position of 0 or more and a positive duration; otherwise pct is
        // 0. For example, 30000 of 600000 gives 0.05, in progress, and 588000 of 600000 gives
        // 0.98, watched. pct is not capped, so a position past the duration also counts as
        // watched.
        val pct = if (pos >= 0L && dur > 0L) (pos.toDouble() / max(1.0, dur.toDouble())) else 0.0
        val watched = pct >= 0.98
        val inProgress = pct >= 0.05 && pct < 0.98
        return EpisodeState(watched = watched, inProgress = inProgress, isNowPlaying = isNowPlaying, pct = pct)
    }
}
