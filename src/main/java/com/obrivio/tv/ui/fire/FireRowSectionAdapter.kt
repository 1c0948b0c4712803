/*
 * Shows content as a vertical list of titled rows, each holding its own horizontal RecyclerView
 * driven by a FireTileAdapter. Rows are identified by the string "TYPE:title", which drives
 * diffing in submit, stable ids, and the per-row scroll memory. A scroll listener on each inner
 * list records the first visible tile and its pixel offset under that key, and pendingRestore
 * reapplies the values on the row's next bind. append merges new tiles into a row and rebinds it
 * with a payload, which restores scroll and then moves focus to the first new tile. setDensity
 * rebinds every row so new sizes and spacing take effect.
 */
package com.obrivio.tv.ui.fire

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R

class FireRowSectionAdapter(
    private val focusDirector: FocusDirector,
    private val onItemFocused: (row: FireRowSection, item: FireContentItem, position: Int) -> Unit,
    private val onItemClicked: (row: FireRowSection, item: FireContentItem, position: Int) -> Unit,
    private val onItemLongPressed: (anchor: View, row: FireRowSection, item: FireContentItem, position: Int) -> Boolean,
    private val onRequestRailFocus: () -> Unit,
    private val onContinueRequested: (FireRowSection) -> Unit,
    private val canContinue: (FireRowSection) -> Boolean
) : RecyclerView.Adapter<FireRowSectionAdapter.RowVH>() {

    /**
     * Current rows in display order; only submit and append replace entries, and the bind code
     * indexes it by adapter position.
     */
    private val sections = mutableListOf<FireRowSection>()
    /**
     * Starting density, used until setDensity supplies another; each bind passes it to the tile
     * adapter.
     */
    private var density = FireDensityConfig(
        0.94f, 4, 4, 1280, 48, 260, 146, 16, 20, 14.0f, 12.0f, 16.0f, 44, 8, 14.0f,
        false, 22, 3, 10, 3
    )
    /**
     * Keyed by rowKey rather than position, so a row's remembered scroll follows it when rows are
     * added or reordered.
     */
    private val rowFirstVisible = mutableMapOf<String, Int>()
    private val rowOffsetPx = mutableMapOf<String, Int>()
    /**
     * One-shot scroll targets per row key, applied and removed the next time that row binds.
     */
    private val pendingRestore = mutableMapOf<String, Pair<Int, Int>>()

    init {
        // Ids come from getItemId, so recycled rows keep their identity across submits.
        setHasStableIds(true)
    }

    fun setDensity(config: FireDensityConfig) {
        if (density == config) return
        density = config
        // Full rebind so title size, bottom margin, tile spacing and the tile adapters all take
        // the new config.
        notifyItemRangeChanged(0, itemCount)
    }

    fun submit(newSections: List<FireRowSection>) {
        // Snapshot is needed because sections is cleared before dispatch while the callback still
        // reads the old rows.
        val oldSections = sections.toList()
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldSections.size
            override fun getNewListSize(): Int = newSections.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldRow = oldSections[oldItemPosition]
                val newRow = newSections[newItemPosition]
                // Same identity as rowKey, so a row whose title changes is treated as a removal
                // plus an insertion.
                return oldRow.type == newRow.type && oldRow.title == newRow.title
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldSections[oldItemPosition] == newSections[newItemPosition]
            }
        }, true)

        // Contents are swapped before dispatch so binds triggered by the diff read the new rows.
        sections.clear()
        sections.addAll(newSections)
        diff.dispatchUpdatesTo(this)
    }

    fun append(rowType: FireRowType, rowTitle: String, items: List<FireContentItem>) {
        if (items.isEmpty()) return
        // Rows are matched by type and title; unknown rows and empty batches are ignored.
        val rowIndex = sections.indexOfFirst { it.type == rowType && it.title == rowTitle }
        if (rowIndex < 0) return

        val existing = sections[rowIndex]
        val key = rowKey(existing)
        // Dedup keeps first occurrences, so existing tiles keep their order; e.g. 20 existing plus
        // 30 new with 5 repeated type:id pairs gives 45, and the result never exceeds 240.
        val merged = (existing.items + items).distinctBy { "${it.type}:${it.id}" }.take(240)
        // Nothing new (all duplicates, or the cap already reached), so no rebind.
        if (merged.size == existing.items.size) return

        val oldCount = existing.items.size
        sections[rowIndex] = existing.copy(items = merged)

        // Saves the current scroll so the rebind lands where the user was.
        pendingRestore[key] = captureRowStateInternal(key)
        // The payload routes to the partial-bind path, which also focuses the first appended tile.
        notifyItemChanged(rowIndex, RowUpdatePayload.Append(oldCount = oldCount, newCount = merged.size))
    }

    fun updateContinuationState(rowType: FireRowType, rowTitle: String) {
        val rowIndex = sections.indexOfFirst { it.type == rowType && it.title == rowTitle }
        if (rowIndex >= 0) {
            // Full rebind so the tile adapter re-reads canContinue for this row.
            notifyItemChanged(rowIndex)
        }
    }

    /**
     * Only the first row of this type is used; returns 0 to 0 when there is no such row or it was
     * never scrolled.
     */
    fun captureRowState(rowType: FireRowType): Pair<Int, Int> {
        val row = sections.firstOrNull { it.type == rowType } ?: return 0 to 0
        return captureRowStateInternal(rowKey(row))
    }

    fun setPendingRowRestore(rowType: FireRowType, firstVisible: Int, offsetPx: Int) {
        val row = sections.firstOrNull { it.type == rowType } ?: return
        // A negative index is clamped to 0; takes effect on that row's next bind.
        pendingRestore[rowKey(row)] = firstVisible.coerceAtLeast(0) to offsetPx
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_fire_row, parent, false)
        return RowVH(view)
    }

    override fun onBindViewHolder(holder: RowVH, position: Int) {
        val section = sections[position]
        val key = rowKey(section)

        holder.title.text = section.title
        holder.title.textSize = density.rowTitleSp

        (holder.itemView.layoutParams as RecyclerView.LayoutParams).bottomMargin = density.vSpacingPx
        (holder.itemView.layoutParams as RecyclerView.LayoutParams).let { params ->
            holder.itemView.layoutParams = params
        }

        // Created once per holder and kept across rebinds.
        if (holder.recycler.layoutManager == null) {
            holder.recycler.layoutManager = LinearLayoutManager(holder.itemView.context, RecyclerView.HORIZONTAL, false)
        }

        // Reuses an existing spacing decoration, since adding one on every bind would stack
        // spacing.
        val spacingDecoration = (0 until holder.recycler.itemDecorationCount)
            .map { index -> holder.recycler.getItemDecorationAt(index) }
            .filterIsInstance<MutableHorizontalItemDecoration>()
            .firstOrNull()

        if (spacingDecoration == null) {
            holder.recycler.addItemDecoration(MutableHorizontalItemDecoration(density.hSpacingPx))
        } else {
            spacingDecoration.spacingPx = density.hSpacingPx
        }
        holder.recycler.invalidateItemDecorations()

        // A recycled holder keeps its tile adapter; updateSection below gives it the new row's
        // data.
        val adapter = (holder.recycler.adapter as? FireTileAdapter)?.also { existingAdapter ->
            existingAdapter.rowIndex = position
            existingAdapter.totalRows = sections.size
        } ?: run {
            FireTileAdapter(
                section = section,
                items = section.items,
                showContinuation = canContinue(section),
                onItemFocused = onItemFocused,
                onItemClicked = onItemClicked,
                onItemLongPressed = onItemLongPressed,
                onRequestRailFocus = onRequestRailFocus,
                onContinueRequested = onContinueRequested,
                rowIndex = position,
                totalRows = sections.size
            ).also { created ->
                holder.recycler.adapter = created
                // Ensures each inner list has only this one listener.
                holder.recycler.clearOnScrollListeners()
                holder.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // Programmatic focus moves must not overwrite the remembered scroll position.
                        if (focusDirector.focusInFlight) return
                        val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                        // E.g. tile 6 scrolled 30 px past the left edge stores 6 and -30, which
                        // scrollToPositionWithOffset later reproduces.
                        val first = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
                        val offset = lm.findViewByPosition(first)?.left ?: 0
                        // The holder may since have been rebound to another row, so the key is read now.
                        val currentKey = sections.getOrNull(holder.bindingAdapterPosition)?.let { rowKey(it) } ?: return
                        rowFirstVisible[currentKey] = first
                        rowOffsetPx[currentKey] = offset
                    }
                })
            }
        }

        adapter.setDensity(density)
        adapter.updateSection(section, canContinue(section))

        // Consumed here so the restore happens only once.
        val pending = pendingRestore.remove(key)
        if (pending != null) {
            val (first, offset) = pending
            val lm = holder.recycler.layoutManager as? LinearLayoutManager
            lm?.scrollToPositionWithOffset(first, offset)
        }
    }

    /**
     * Payload path does a full bind, then, if the last payload is an Append, focuses the first new
     * tile after the next layout pass.
     */
    override fun onBindViewHolder(holder: RowVH, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) {
            onBindViewHolder(holder, position)
            val section = sections[position]
            val appendPayload = payloads.lastOrNull() as? RowUpdatePayload.Append ?: return
            holder.recycler.post {
                // oldCount is the index of the first appended tile: with 20 old tiles, tile 20 is
                // focused.
                val desiredIndex = appendPayload.oldCount.coerceAtLeast(0)
                requestAppendedFocus(
                    recycler = holder.recycler,
                    target = desiredIndex,
                    newCount = appendPayload.newCount,
                    attempt = 0
                )
            }
            return
        }
        onBindViewHolder(holder, position)
    }

    override fun getItemCount(): Int = sections.size

    override fun getItemId(position: Int): Long {
        val section = sections.getOrNull(position) ?: return RecyclerView.NO_ID
        // Hashes the same string as rowKey, so a row keeps its id across submits.
        return (section.type.name + ":" + section.title).hashCode().toLong()
    }

    private fun rowKey(row: FireRowSection): String = row.type.name + ":" + row.title

    private fun captureRowStateInternal(rowKey: String): Pair<Int, Int> {
        return (rowFirstVisible[rowKey] ?: 0) to (rowOffsetPx[rowKey] ?: 0)
    }

    private fun requestAppendedFocus(recycler: RecyclerView, target: Int, newCount: Int, attempt: Int) {
        // Skips focus when the target lies beyond the new tile count.
        if (target >= newCount) return
        focusDirector.requestFocus(recycler = recycler, position = target, smooth = false, tag = "appended_focus")
    }

    /**
     * Carries the tile counts from before and after an append to the partial bind.
     */
    private sealed class RowUpdatePayload {
        data class Append(val oldCount: Int, val newCount: Int) : RowUpdatePayload()
    }

    /**
     * Holds the row title and the inner horizontal list.
     */
    class RowVH(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.fireRowTitle)
        val recycler: RecyclerView = view.findViewById(R.id.fireRowRecycler)
    }
}
