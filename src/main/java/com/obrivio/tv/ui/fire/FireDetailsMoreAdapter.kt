/*
 * Shows detail-page entries as cast headshots, tiles or poster cards, picked per entry by kind.
 * submit swaps the list and lets DiffUtil issue change notifications, while the kind's ordinal
 * serves as view type and selects the layout. The first created holder fetches the shared image
 * loader that binding then uses for images, alongside text, focus scaling and clicks.
 */
package com.obrivio.tv.ui.fire

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import coil.ImageLoader
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import com.obrivio.tv.R

internal class FireDetailsMoreAdapter(
    private val onEntryClick: (FireDetailsMoreEntry) -> Unit,
) : RecyclerView.Adapter<FireDetailsMoreAdapter.MoreVH>() {
    val items = mutableListOf<FireDetailsMoreEntry>()
    private var imageLoader: ImageLoader? = null

    fun submit(newItems: List<FireDetailsMoreEntry>) {
        // Copy taken before clearing, so the diff compares the previous contents against items
        // rather than against itself.
        val oldItems = items.toList()
        items.clear()
        items.addAll(newItems)
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = items.size
            override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
                val o = oldItems[oldPos]
                val n = items[newPos]
                // Identity ignores imageUrl and item, so an entry whose image changes is reported
                // as changed in place rather than removed and reinserted.
                return o.kind == n.kind && o.title == n.title && o.subtitle == n.subtitle
            }
            override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean = oldItems[oldPos] == items[newPos]
        }).dispatchUpdatesTo(this)
    }

    override fun getItemViewType(position: Int): Int = items[position].kind.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreVH {
        if (imageLoader == null) {
            imageLoader = FireImageLoaderProvider.get(parent.context)
        }
        val kind = FireDetailsMoreEntry.Kind.entries[viewType]
        val layout = when (kind) {
            FireDetailsMoreEntry.Kind.CAST -> R.layout.item_fire_cast_headshot
            FireDetailsMoreEntry.Kind.CARD -> R.layout.item_fire_tile
            FireDetailsMoreEntry.Kind.POSTER -> R.layout.item_fire_poster_card
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return MoreVH(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: MoreVH, position: Int) {
        val entry = items[position]
        holder.title.text = entry.title
        holder.meta.text = entry.subtitle
        // A blank subtitle removes the meta line with GONE so it takes no space.
        if (entry.subtitle.isNotBlank()) {
            holder.meta.visibility = View.VISIBLE
        } else {
            holder.meta.visibility = View.GONE
        }
        val imageUrl = entry.imageUrl.trim()
        if (imageUrl.startsWith("http", ignoreCase = true)) {
            // Request size per kind in pixels: posters 342x513 (2:3), headshots 150x150 square,
            // tiles 320x180 (16:9).
            val dims = when (entry.kind) {
                FireDetailsMoreEntry.Kind.POSTER -> 342 to 513
                FireDetailsMoreEntry.Kind.CAST -> 150 to 150
                FireDetailsMoreEntry.Kind.CARD -> 320 to 180
            }
            val builder = ImageRequest.Builder(holder.itemView.context)
                .data(imageUrl)
                .size(dims.first, dims.second)
                .crossfade(false)
                .target(holder.image)
            if (entry.kind == FireDetailsMoreEntry.Kind.CAST) {
                builder.transformations(CircleCropTransformation())
            }
            // The safe call still loads here because the loader is set in onCreateViewHolder,
            // which runs before any holder is bound.
            imageLoader?.enqueue(builder.build())
        } else {
            holder.image.setImageDrawable(null)
            if (entry.kind == FireDetailsMoreEntry.Kind.CAST) {
                holder.image.setBackgroundResource(R.drawable.fire_cast_circle_shape)
            } else {
                holder.image.setBackgroundColor(0xFF1B1B1B.toInt())
            }
        }
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.06f else 1f).scaleY(if (hasFocus) 1.06f else 1f).setDuration(120L).start()
        }
        // Listeners are replaced on every bind so the click reports this position's entry, not one
        // from an earlier bind of the recycled holder.
        holder.itemView.setOnClickListener { onEntryClick(entry) }
    }

    /**
     * Serves all three layouts by trying the cast view IDs first and otherwise using the tile IDs.
     */
    class MoreVH(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(
            if (view.findViewById<View?>(R.id.fireCastImage) != null) R.id.fireCastImage else R.id.fireTileImage,
        )
        val title: TextView = view.findViewById(
            if (view.findViewById<View?>(R.id.fireCastTitle) != null) R.id.fireCastTitle else R.id.fireTileTitle,
        )
        val meta: TextView = view.findViewById(
            if (view.findViewById<View?>(R.id.fireCastSubtitle) != null) R.id.fireCastSubtitle else R.id.fireTileMeta,
        )
    }
}
