/*
 * Feeds poster cards to a RecyclerView. submitList replaces the whole backing list and redraws it.
 * Each holder loads its cover through Coil, shows a favorite badge, and passes D-pad selection and
 * focus gain to the callbacks handed to the adapter. Focus also drives the card's scale and alpha
 * highlight.
 */
package com.obrivio.tv.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.size.Precision
import com.obrivio.tv.HudsonTvApp
import com.obrivio.tv.R
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.databinding.ItemVodPosterBinding

/**
 * isFavorite is checked only at bind time, so the badge changes only when a row is rebound.
 */
class VodLibraryAdapter(
    private val onClick: (VodItem) -> Unit,
    private val onFocus: (VodItem) -> Unit,
    private val isFavorite: (VodItem) -> Boolean
) : RecyclerView.Adapter<VodLibraryAdapter.VodPosterViewHolder>() {

    private val items: MutableList<VodItem> = mutableListOf()

    init {
        // Stable ids come from getItemId and let RecyclerView match views to items across
        // notifyDataSetChanged.
        setHasStableIds(true)
    }

    fun submitList(list: List<VodItem>) {
        items.clear()
        items += list
        // There is no diffing: every visible row rebinds on each submit.
        notifyDataSetChanged()
    }

    fun getItemOrNull(position: Int): VodItem? = items.getOrNull(position)

    override fun getItemId(position: Int): Long {
        // A position outside the list reports NO_ID.
        val it = items.getOrNull(position) ?: return RecyclerView.NO_ID
        // A blank id falls back to name and cover, e.g. name "Film" with a null cover gives the
        // key "Film|null". Items with equal keys get the same id.
        val key = if (it.id.isNotBlank()) it.id else (it.name + "|" + it.coverUrl)
        return key.hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VodPosterViewHolder {
        val binding = ItemVodPosterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VodPosterViewHolder(binding, onClick, onFocus, isFavorite)
    }

    override fun onBindViewHolder(holder: VodPosterViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    class VodPosterViewHolder(
        private val binding: ItemVodPosterBinding,
        private val onClick: (VodItem) -> Unit,
        private val onFocus: (VodItem) -> Unit,
        private val isFavorite: (VodItem) -> Boolean
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The listeners are set once in init and read this field, so clicks and focus always refer
         * to the item bound last.
         */
        private var bound: VodItem? = null
        private var request: Disposable? = null

        init {
            binding.root.isFocusable = true
            binding.root.isFocusableInTouchMode = true
            binding.root.isClickable = true
            binding.root.setOnKeyListener { view, keyCode, event ->
                if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        view.performClick()
                        true
                    }
                    else -> false
                }
            }
            binding.root.setOnClickListener { bound?.let(onClick) }
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                applyVisualState(hasFocus)
                // onFocus fires only when focus is gained, not when it is lost.
                bound?.let { if (hasFocus) onFocus(it) }
            }
        }

        fun bind(item: VodItem) {
            bound = item
            binding.vodPosterTitle.text = item.name

            // A null or whitespace-only cover URL falls through to the placeholder branch.
            val url = item.coverUrl?.trim() ?: ""
            if (url.isBlank()) {
                // Disposing the pending load keeps an earlier request on a recycled view from
                // replacing the placeholder.
                request?.dispose()
                binding.vodPosterImage.setImageResource(R.drawable.vod_placeholder)
            } else {
                val image = binding.vodPosterImage
                val loader = Coil.imageLoader(image.context)
                val builder = ImageRequest.Builder(image.context).data(url).target(image)
                builder.precision(Precision.INEXACT)
                builder.placeholder(R.drawable.vod_placeholder)
                builder.error(R.drawable.vod_placeholder)
                // In safe mode the decoded image is capped at 240x360.
                if (HudsonTvApp.safeModeActive) builder.size(240, 360)
                request = loader.enqueue(builder.build())
            }

            binding.vodFavoriteBadge.visibility = if (isFavorite(item)) View.VISIBLE else View.GONE
            // A recycled view may already hold focus, so the highlight is reapplied from its
            // actual state.
            applyVisualState(binding.root.hasFocus())
        }

        private fun applyVisualState(hasFocus: Boolean) {
            binding.root.isSelected = hasFocus
            // Unfocused cards are dimmed to 0.85 alpha, and focused cards are enlarged by 4
            // percent.
            binding.root.alpha = if (hasFocus) 1f else 0.85f
            binding.root.scaleX = if (hasFocus) 1.04f else 1f
            binding.root.scaleY = if (hasFocus) 1.04f else 1f
        }
    }
}
