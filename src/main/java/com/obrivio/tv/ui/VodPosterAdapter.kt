/*
 * Shows VodItem entries as focusable poster cards, diffing each submitted list and keying rows by
 * id, or by name and cover when the id is blank. Each view holder remembers the item it last
 * bound, so its click, D-pad key and focus listeners, set once at creation, always report the
 * current item to the adapter's callbacks. Binding sets the title, starts a Coil cover load or
 * shows the placeholder, toggles the favorite badge and reapplies the focused look.
 */
package com.obrivio.tv.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.size.Precision
import com.obrivio.tv.HudsonTvApp
import com.obrivio.tv.R
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.databinding.ItemVodPosterBinding

class VodPosterAdapter(
    private val onClick: (VodItem) -> Unit,
    private val onFocus: (VodItem) -> Unit,
    private val isFavorite: (VodItem) -> Boolean
) : ListAdapter<VodItem, VodPosterAdapter.VodPosterViewHolder>(DIFF) {

    /**
     * Forwards straight to submitList, so ListAdapter diffs the new list against the current one
     * with DIFF before applying it.
     */
    fun submitListSafe(list: List<VodItem>) {
        submitList(list)
    }

    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        // Items without an id fall back to name and cover as their stable key.
        val key = if (item.id.isBlank()) {
            "${item.name}|${item.coverUrl}"
        } else {
            item.id
        }
        // For id "42" the key is "42" and the id is 1662; a blank-id item named A with cover c
        // hashes "A|c" instead.
        return key.hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VodPosterViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemVodPosterBinding.inflate(inflater, parent, false)
        return VodPosterViewHolder(binding, onClick, onFocus, isFavorite)
    }

    override fun onBindViewHolder(holder: VodPosterViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class VodPosterViewHolder(
        private val binding: ItemVodPosterBinding,
        private val onClick: (VodItem) -> Unit,
        private val onFocus: (VodItem) -> Unit,
        private val isFavorite: (VodItem) -> Boolean
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Item last bound; the listeners read it when an event arrives because they are set only
         * once in init, while the holder is reused for many items.
         */
        private var bound: VodItem? = null
        /**
         * Handle of the pending Coil load, kept so it can be cancelled when the holder is rebound
         * to an item with no cover.
         */
        private var coverRequest: Disposable? = null

        init {
            binding.root.isFocusable = true
            binding.root.isFocusableInTouchMode = true
            binding.root.isClickable = true
            // On key up of D-pad center or either Enter key, performClick fires the click listener
            // below and the event is consumed; key down and all other keys return false and pass
            // on.
            binding.root.setOnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER ||
                        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                ) {
                    v.performClick()
                    true
                } else {
                    false
                }
            }
            binding.root.setOnClickListener {
                val item = bound ?: return@setOnClickListener
                onClick(item)
            }
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                applyVisualState(hasFocus)
                val item = bound
                if (hasFocus && item != null) {
                    onFocus(item)
                }
            }
        }

        fun bind(item: VodItem) {
            bound = item
            binding.vodPosterTitle.text = item.name
            val cover = item.coverUrl?.trim().orEmpty()
            // Trimming first means a cover made only of spaces also counts as missing.
            if (cover.isBlank()) {
                // Cancels a load still running for the previous item so it cannot overwrite the
                // placeholder.
                coverRequest?.dispose()
                coverRequest = null
                binding.vodPosterImage.setImageResource(R.drawable.vod_placeholder)
            } else {
                val imageView = binding.vodPosterImage
                val request = ImageRequest.Builder(imageView.context)
                    .data(cover)
                    .target(imageView)
                    .precision(Precision.INEXACT)
                    .placeholder(R.drawable.vod_placeholder)
                    .error(R.drawable.vod_placeholder)
                    .apply {
                        // With the safe-mode flag set, loads are fixed at 240 by 360 instead of
                        // being sized from the view.
                        if (HudsonTvApp.safeModeActive) {
                            size(240, 360)
                        }
                    }
                    .build()
                coverRequest = Coil.imageLoader(imageView.context).enqueue(request)
            }
            binding.vodFavoriteBadge.visibility =
                if (isFavorite(item)) android.view.View.VISIBLE else android.view.View.GONE
            // A recycled view may already hold focus, so the look follows its current focus rather
            // than the state left by the old item.
            applyVisualState(binding.root.hasFocus())
        }

        private fun applyVisualState(hasFocus: Boolean) {
            binding.root.isSelected = hasFocus
            // Unfocused cards dim to 85% opacity; FocusMotion.applyScale gets 1.04 as the focused
            // scale.
            binding.root.alpha = if (hasFocus) 1f else 0.85f
            FocusMotion.applyScale(binding.root, hasFocus, 1.04f)
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<VodItem>() {
            // Items count as the same when their ids match (blank ids also need matching name and
            // cover); contents use VodItem equality.
            override fun areItemsTheSame(oldItem: VodItem, newItem: VodItem): Boolean =
                oldItem.id == newItem.id && (oldItem.id.isNotBlank() ||
                    (oldItem.name == newItem.name && oldItem.coverUrl == newItem.coverUrl))

            override fun areContentsTheSame(oldItem: VodItem, newItem: VodItem): Boolean =
                oldItem == newItem
        }
    }
}
