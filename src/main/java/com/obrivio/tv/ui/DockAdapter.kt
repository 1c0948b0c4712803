/*
 * Shows a mutable list of DockItem entries as poster tiles in a RecyclerView. Each poster is
 * loaded through Coil, and a watched badge is shown based on saved VOD progress preferences. A
 * focused tile scales up, brightens its overlay and reports the focus change to the optional
 * callback. A click, or the release of DPAD center or Enter, runs the item's onClick. setItems
 * changes the constructor's list in place, so callers share that list with the adapter.
 */
package com.obrivio.tv.ui

import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.CachePolicy
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target
import com.obrivio.tv.R
import kotlin.math.max

class DockAdapter(
    private val items: MutableList<DockItem>,
    private val onFocusChanged: ((Boolean) -> Unit)? = null
) : RecyclerView.Adapter<DockAdapter.VH>() {

    private fun prefs(ctx: android.content.Context): android.content.SharedPreferences =
        ctx.getSharedPreferences("hudson_vod_progress", android.content.Context.MODE_PRIVATE)

    /**
     * An item counts as watched once its saved position reaches 98% of its saved duration. For
     * example, pos 5880000 with dur 6000000 gives 0.98, which returns true. A null or blank id, or
     * missing keys that default to -1, return false.
     */
    private fun isWatched(ctx: android.content.Context, contentId: String?): Boolean {
        val id = contentId?.trim().orEmpty()
        if (id.isBlank()) return false
        val p = prefs(ctx)
        val pos = p.getLong("vod_${id}_pos", -1L)
        val dur = p.getLong("vod_${id}_dur", -1L)
        if (pos < 0 || dur <= 0) return false
        val frac = pos.toDouble() / max(1.0, dur.toDouble())
        return frac >= 0.98
    }

    /**
     * Finds the child views once for each inflated row, so rebinding a recycled row does not
     * search the view tree again.
     */
    inner class VH(row: View) : RecyclerView.ViewHolder(row) {
        val root: View = row.findViewById(R.id.dockItemRoot)
        val poster: ImageView = row.findViewById(R.id.dockPoster)
        val label: TextView = row.findViewById(R.id.dockLabel)
        val focusOverlay: View = row.findViewById(R.id.dockFocusOverlay)
        val watchedIcon: ImageView = row.findViewById(R.id.dockWatchedIcon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dock_poster, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.label.text = item.label
        // loadInto cancels any request still pending on this recycled ImageView, so a slow earlier
        // poster cannot land on this item.
        loadInto(holder.poster, item.posterUrl)
        // Watched badge: derive from VOD progress prefs keyed by item.contentId.
        holder.watchedIcon.visibility =
            if (isWatched(holder.itemView.context, item.contentId)) View.VISIBLE else View.GONE

        // Listeners are set again on every bind, so their captured item always matches the current
        // position.
        holder.root.isFocusable = true
        holder.root.isFocusableInTouchMode = true
        holder.root.setOnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()
            val scale = if (hasFocus) 1.16f else 1.0f
            v.animate().scaleX(scale).scaleY(scale).setDuration(140).start()
            holder.focusOverlay.animate().cancel()
            holder.focusOverlay.animate().alpha(if (hasFocus) 0.10f else 0f).setDuration(140).start()
            onFocusChanged?.invoke(hasFocus)
        }

        holder.root.setOnClickListener { item.onClick() }
        // Only ACTION_UP of center or Enter returns true and consumes the key. Every other key
        // returns false, so DPAD navigation still moves focus.
        holder.root.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                item.onClick()
                true
            } else {
                false
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Rows match when both label and contentId are equal. Their contents also compare posterUrl,
     * and onClick takes no part in either check.
     */
    fun setItems(newItems: List<DockItem>) {
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = items.size
            override fun getNewListSize(): Int = newItems.size
            override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean =
                items[oldPos].label == newItems[newPos].label &&
                    items[oldPos].contentId == newItems[newPos].contentId
            override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean =
                items[oldPos].label == newItems[newPos].label &&
                    items[oldPos].posterUrl == newItems[newPos].posterUrl &&
                    items[oldPos].contentId == newItems[newPos].contentId
        })
        // The list is cleared only after calculateDiff returns, because the callback reads the old
        // items through this same list.
        items.clear()
        items.addAll(newItems)
        diff.dispatchUpdatesTo(this)
    }

    /**
     * The Disposable for each request is kept in the view's tag under R.id.dockPoster, so the next
     * call can dispose it. onStart and onError clear the image, which leaves a blank tile rather
     * than a stale poster. Memory and disk caching are both enabled.
     */
    private fun loadInto(view: ImageView, url: String) {
        val ctx = view.context
        (view.getTag(R.id.dockPoster) as? Disposable)?.dispose()
        val req = ImageRequest.Builder(ctx)
            .data(url)
            .allowHardware(true)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .target(object : Target {
                override fun onStart(placeholder: Drawable?) {
                    view.setImageDrawable(null)
                }
                override fun onSuccess(result: Drawable) {
                    view.setImageDrawable(result)
                }
                override fun onError(error: Drawable?) {
                    view.setImageDrawable(null)
                }
            })
            .build()
        view.setTag(R.id.dockPoster, Coil.imageLoader(ctx).enqueue(req))
    }
}
