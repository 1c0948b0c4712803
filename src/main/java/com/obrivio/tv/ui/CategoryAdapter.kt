/*
 * Shows categories as focusable rows for remote or D-pad navigation and keeps one selected
 * category, tracked by id. The adapter holds `selectedId` and the layout scales, and each `VH`
 * reads them when it binds and in its listeners. A click, or an Enter or Center key-up, sets
 * `selectedId` first and then calls `onClick`. A focus change restyles the row and reports the
 * category, its position and the item count to `onFocus`. Changing the selection or calling
 * `setLayoutConfig` rebinds rows through the notify calls.
 */
package com.obrivio.tv.ui

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.data.XtreamCategory

class CategoryAdapter(
    private val onClick: (XtreamCategory) -> Unit,
    private val onFocus: ((XtreamCategory, Int, Int) -> Unit)? = null
) : ListAdapter<XtreamCategory, CategoryAdapter.VH>(DIFF) {

    companion object {
        // Renk sabitleri
        private const val GOLD = 0xFFF5C542.toInt()

        // Sanal kategori id'leri
        const val ID_FAVORITES = "__favorites__"
        const val ID_RECENT = "__recent__"

        private val DIFF = object : DiffUtil.ItemCallback<XtreamCategory>() {
            // Rows are matched by category id, and a row is redrawn only when `equals` reports a
            // change in the category.
            override fun areItemsTheSame(a: XtreamCategory, b: XtreamCategory) = a.id == b.id
            override fun areContentsTheSame(a: XtreamCategory, b: XtreamCategory) = a == b
        }
    }

    /**
     * Only rows whose ids are in `currentList` are refreshed: moving from index 2 to index 5
     * rebinds just rows 2 and 5. If neither id is found, for example going from null to an id not
     * yet listed, every row is rebound.
     */
    var selectedId: String? = null
        set(value) {
            if (field == value) return
            val prev = field
            field = value
            val prevIndex = prev?.let { pid -> currentList.indexOfFirst { it.id == pid }.takeIf { it >= 0 } }
            val nextIndex = value?.let { sid -> currentList.indexOfFirst { it.id == sid }.takeIf { it >= 0 } }
            prevIndex?.let(::notifyItemChanged)
            nextIndex?.let { if (it != prevIndex) notifyItemChanged(it) }
            if (prevIndex == null && nextIndex == null && itemCount > 0) {
                // No `onBindViewHolder` overload takes payloads here, so the "selection" payload
                // still leads to a full `bind`.
                notifyItemRangeChanged(0, itemCount, "selection")
            }
        }

    init {
        // Kararlı id'ler: kategori id'sinin hash'i
        setHasStableIds(true)
    }
    private var rowHeightScale = 1f
    private var textScale = 1f
    private var compactMode = false

    fun setLayoutConfig(rowHeightScale: Float, textScale: Float, compactMode: Boolean) {
        // The scales are clamped into 0.6 to 1.4, so a value of 2.0 is stored as 1.4.
        if (this.rowHeightScale == rowHeightScale && this.textScale == textScale && this.compactMode == compactMode) return
        this.rowHeightScale = rowHeightScale.coerceIn(0.6f, 1.4f)
        this.textScale = textScale.coerceIn(0.6f, 1.4f)
        this.compactMode = compactMode
        if (itemCount > 0) notifyItemRangeChanged(0, itemCount, "layout")
    }

    fun setSelected(category: XtreamCategory) {
        selectedId = category.id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_live_category_row, parent, false)
        return VH(v)
    }

    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()
    override fun onBindViewHolder(holder: VH, position: Int) {
        // Layout is applied on every bind, so recycled rows pick up the current scales before
        // their content is set.
        holder.applyLayout(rowHeightScale, textScale, compactMode)
        holder.bind(getItem(position))
    }

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {

        private val root: View = v.findViewById(R.id.categoryRowRoot)
        private val title: TextView = v.findViewById(R.id.title)
        private val selectedBar: View = v.findViewById(R.id.selectedBar)

        private var bound: XtreamCategory? = null

        /**
         * Both defaults are read from the freshly inflated row, before any selection styling
         * changes them. The bar colour is null when the background is not a `ColorDrawable`.
         */
        private val defaultTitleColor = title.currentTextColor
        private val defaultBarColor = (selectedBar.background as? ColorDrawable)?.color

        init {
            root.setOnClickListener {
                // Before the first bind `bound` is null, so clicks are ignored.
                val cat = bound ?: return@setOnClickListener
                selectedId = cat.id
                onClick(cat)
            }
            root.setOnKeyListener { _, keyCode, event ->
                val isEnter = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                // Only key-up acts. Key-down returns false and passes on, while key-up is consumed
                // even when no category is bound.
                if (isEnter && event.action == KeyEvent.ACTION_UP) {
                    bound?.let {
                        selectedId = it.id
                        onClick(it)
                    }
                    true
                } else {
                    false
                }
            }

            // Focus glow (ölçek sabit kalır)
            root.setOnFocusChangeListener { _, hasFocus ->
                root.isActivated = hasFocus
                // The scale is reset to 1 so a focused row never grows and the glow alone marks
                // focus.
                root.scaleX = 1f
                root.scaleY = 1f

                val cat = bound
                if (cat != null) {
                    val isSel = cat.id == selectedId
                    applySelectedUi(isSel)
                    if (hasFocus) {
                        val rawPos = bindingAdapterPosition
                        // When the holder has no adapter position, for instance while it is being
                        // removed, position 0 is reported instead.
                        val pos = if (rawPos == RecyclerView.NO_POSITION) 0 else rawPos
                        onFocus?.invoke(cat, pos, itemCount.coerceAtLeast(0))
                    }
                }
            }
        }

        fun bind(cat: XtreamCategory) {
            bound = cat
            title.text = cat.name
            applySelectedUi(cat.id == selectedId)
            root.isActivated = root.hasFocus()
        }

        fun applyLayout(rowHeightScale: Float, textScale: Float, compactMode: Boolean) {
            val dm = itemView.resources.displayMetrics
            // Compact mode at scale 1.0 and density 2 gives 42·2 = 84 px. At scale 0.6 it gives 50
            // px, which is raised to the floor of 30·2 = 60 px.
            val h = ((if (compactMode) 42f else 48f) * rowHeightScale * dm.density).toInt().coerceAtLeast((30f * dm.density).toInt())
            root.minimumHeight = h
            // In compact mode at scale 1.4 the text becomes 13·1.4 = 18.2 sp.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (if (compactMode) 13f else 14f) * textScale)
        }

        // Animasyonsuz seçili + odak göstergesi
        private fun applySelectedUi(isSelected: Boolean) {
            // Selection takes precedence over focus. A focused row that is not selected gets a
            // thinner border, and any other row loses its background entirely, including one set
            // by the layout.
            root.isSelected = isSelected
            selectedBar.visibility = if (isSelected) View.VISIBLE else View.GONE
            val hasFocus = root.hasFocus()

            // metin rengi
            title.setTextColor(if (isSelected) GOLD else defaultTitleColor)

            // her bind'da state tekrarlanır
            if (isSelected) {
                selectedBar.setBackgroundColor(GOLD)
                // A selected row gets a 3dp stroke and 6dp elevation, against 1.5dp and 3dp for a
                // focused row.
                root.background = buildGlowBg(GOLD, 3f, 0x22F5C542)
                // seçili kategori için belirgin çerçeve ve gölge
                root.elevation = dp(6f).toFloat()
            } else {
                // When the layout bar had no plain colour, it falls back to fully transparent.
                defaultBarColor?.let { selectedBar.setBackgroundColor(it) } ?: selectedBar.setBackgroundColor(0x00000000)

                if (hasFocus) {
                    // focus varken hafif gold border
                    root.background = buildGlowBg(GOLD, 1.5f, 0x12F5C542)
                    root.elevation = dp(3f).toFloat()
                } else {
                    root.background = null
                    root.elevation = 0f
                }
            }
        }

        private fun buildGlowBg(strokeColor: Int, strokeWidthDp: Float, fillColor: Int): GradientDrawable {
            val d = GradientDrawable()
            d.shape = GradientDrawable.RECTANGLE
            d.cornerRadius = dp(10f).toFloat()
            d.setColor(fillColor) // alpha dahil
            // The stroke width goes through `dp`, so at density 1.5 a width of 1.5dp becomes 2.25
            // px, truncated to 2.
            d.setStroke(dp(strokeWidthDp), strokeColor)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // `GradientDrawable.setPadding` exists only from API 29, so older devices get no
                // padding.
                d.setPadding(dp(2f), dp(1f), dp(2f), dp(1f)) // padding sadece API29+
            }

            // Tint kaldırılır, renk sabit kalır.
            d.setTintList(null)
            d.alpha = 255
            return d
        }

        /**
         * The result is truncated to whole pixels and never drops below 1, so 0.4 px becomes 1.
         */
        private fun dp(v: Float): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, itemView.resources.displayMetrics)
                .toInt().coerceAtLeast(1)
    }
}
