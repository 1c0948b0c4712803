/*
 * Shows scheduled recordings in a RecyclerView, building every row view in code.
 * onCreateViewHolder makes one vertical LinearLayout that holds a badge and three text lines.
 * onBindViewHolder then styles that same holder either as a section header or as a clickable
 * entry. RecyclerView reuses holders across both kinds, so each branch resets whatever the other
 * branch may have changed. VH swaps between two backgrounds and two title styles as keyboard or
 * D-pad focus moves.
 */
package com.obrivio.tv.ui.DVR

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Adapter for the scheduled-recordings list, with optional section header rows. */
class ScheduledAdapter(
    private val items: List<Row>,
    private val onClick: (Row) -> Unit,
    private val onLongClick: (Row) -> Unit = {}
) : RecyclerView.Adapter<ScheduledAdapter.VH>() {

    // A kind of exactly "header" selects header styling, and any other value is drawn as an entry;
    // badgeColor is an ARGB int used for the badge text, fill and stroke.
    data class Row(
        val id: String,
        val kind: String,         // "header" marks a section header row
        val title: String,
        val meta: String,
        val sub: String,
        val badge: String = "",
        val badgeColor: Int = 0
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context
        /**
         * Density turns dp into pixels, for example 16 dp at density 2.0 becomes 32 px.
         */
        val d = parent.resources.displayMetrics.density

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (8 * d).toInt() }
            // This matches the entry padding set in onBindViewHolder; header rows override it with
            // their own tighter padding.
            setPadding((16 * d).toInt(), (13 * d).toInt(), (16 * d).toInt(), (13 * d).toInt())
            isFocusable = true; isFocusableInTouchMode = true
        }

        val badge = TextView(ctx).apply {
            textSize = 11f
            setPadding((9 * d).toInt(), (2 * d).toInt(), (9 * d).toInt(), (3 * d).toInt())
            typeface = Typeface.DEFAULT_BOLD
            // The badge starts hidden, and only an entry with a non-blank badge shows it during
            // binding.
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (6 * d).toInt() }
        }

        val title = TextView(ctx).apply {
            textSize = 16f; setTextColor(Color.WHITE); maxLines = 1
        }

        val meta = TextView(ctx).apply {
            textSize = 13f; setTextColor(0xFFAAAAAA.toInt())
            setPadding(0, (4 * d).toInt(), 0, 0); maxLines = 1
        }

        val sub = TextView(ctx).apply {
            textSize = 12f; setTextColor(0xFFFFD55A.toInt())
            setPadding(0, (4 * d).toInt(), 0, 0); maxLines = 1
        }

        root.addView(badge); root.addView(title); root.addView(meta); root.addView(sub)
        return VH(root, badge, title, meta, sub)
    }

    // Header rows count as items here, so positions cover headers as well as entries.
    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val row = items[position]
        val d = holder.itemView.resources.displayMetrics.density

        // Clearing the listeners and focusability keeps D-pad navigation off headers and stops a
        // reused holder from firing an old entry's click handler.
        if (row.kind == "header") {
            holder.badge.visibility = View.GONE
            holder.title.text = row.title
            holder.title.textSize = 13f
            holder.title.setTextColor(0xFF8FA3C8.toInt())
            holder.title.typeface = Typeface.DEFAULT_BOLD
            holder.title.letterSpacing = 0.06f
            holder.meta.visibility = if (row.meta.isBlank()) View.GONE else View.VISIBLE
            holder.meta.text = row.meta
            holder.sub.visibility = View.GONE
            holder.itemView.isFocusable = false
            holder.itemView.isFocusableInTouchMode = false
            holder.itemView.background = null
            holder.itemView.setPadding(
                (4 * d).toInt(), (14 * d).toInt(), (4 * d).toInt(), (4 * d).toInt()
            )
            holder.itemView.setOnClickListener(null)
            holder.itemView.setOnLongClickListener(null)
            holder.itemView.setOnFocusChangeListener(null)
            return
        }

        // This restores everything the header branch changes, because this holder may have shown a
        // header last time it was bound.
        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true
        holder.itemView.setPadding(
            (16 * d).toInt(), (13 * d).toInt(), (16 * d).toInt(), (13 * d).toInt()
        )
        holder.title.textSize = 16f
        holder.title.letterSpacing = 0f
        holder.title.typeface = Typeface.DEFAULT

        if (row.badge.isNotBlank()) {
            holder.badge.visibility = View.VISIBLE
            holder.badge.text = row.badge
            holder.badge.setTextColor(row.badgeColor)
            holder.badge.background = GradientDrawable().apply {
                cornerRadius = 10f * d
                // The fill keeps the badge hue at low alpha, so 0xFFE53935 becomes 0x22E53935, a
                // faint tint behind a fully opaque stroke of the same color.
                setColor((row.badgeColor and 0x00FFFFFF) or 0x22000000)
                setStroke((1f * d).toInt(), row.badgeColor)
            }
        } else {
            holder.badge.visibility = View.GONE
        }

        holder.title.text = row.title
        holder.meta.text = row.meta
        holder.meta.visibility = if (row.meta.isBlank()) View.GONE else View.VISIBLE
        holder.sub.text = row.sub
        holder.sub.visibility = if (row.sub.isBlank()) View.GONE else View.VISIBLE

        holder.itemView.setOnClickListener { onClick(row) }
        // Returning true consumes the long press, so the normal click listener does not also fire.
        holder.itemView.setOnLongClickListener { onLongClick(row); true }
        holder.itemView.setOnFocusChangeListener { _, hasFocus -> holder.setFocused(hasFocus) }
        // Applying the current focus state right away is needed because a reused view may already
        // have focus, and the listener only fires when focus changes.
        holder.setFocused(holder.itemView.hasFocus())
    }

    class VH(
        itemView: View,
        val badge: TextView,
        val title: TextView,
        val meta: TextView,
        val sub: TextView
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * These drawables are built once per holder and shared across binds; their radius and
         * stroke are raw pixels and are not scaled by density.
         */
        private val normalBg = GradientDrawable().apply {
            cornerRadius = 12f; setColor(0x14000000); setStroke(1, 0x1AFFFFFF)
        }
        private val focusBg = GradientDrawable().apply {
            cornerRadius = 12f; setColor(0x1FFFD55A); setStroke(3, 0xFFFFD55A.toInt())
        }

        /**
         * This overrides the title color and typeface set during binding, so the bind code calls
         * it last; header rows never call it.
         */
        fun setFocused(focused: Boolean) {
            itemView.background = if (focused) focusBg else normalBg
            title.setTextColor(if (focused) 0xFFFFD55A.toInt() else Color.WHITE)
            title.typeface = if (focused) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }
}
