/*
 * Builds the favorite tiles for a RecyclerView entirely in code and binds FavoritesDockItemUi
 * items to them. ListAdapter diffs submitted lists by type and id. onCreateViewHolder assembles a
 * fixed view tree, which VH finds again through constant ids. onBindViewHolder resizes that tree
 * from the shared scale fields, fills the text and badges, wires the click, long-click, key and
 * focus callbacks, and starts a Coil load whose success also paints a faded mirror image under the
 * card. setLayoutConfig changes the scale state and forces a full rebind, so sizes are computed
 * again on every bind.
 */
package com.obrivio.tv.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.CachePolicy
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target

import com.obrivio.tv.R

/**
 * onClick is required; the long-click, D-pad-up and focus callbacks are optional and are only
 * invoked when non-null.
 */
class FavoritesDockAdapter(
    private val onClick: (FavoritesDockItemUi) -> Unit,
    private val onLongClick: ((FavoritesDockItemUi) -> Unit)? = null,
    private val onDpadUp: (() -> Unit)? = null,
    private val onItemFocused: ((Int) -> Unit)? = null
) : ListAdapter<FavoritesDockItemUi, FavoritesDockAdapter.VH>(DIFF) {
    /**
     * These scale factors are read by both onCreateViewHolder and onBindViewHolder;
     * setLayoutConfig keeps them inside 0.6..1.4.
     */
    private var tileScale: Float = 1f
    private var textScale: Float = 1f
    private var rowHeightScale: Float = 1f
    private var spacingScale: Float = 1f
    private var compactMode: Boolean = false
    // Items whose next click is swallowed. A consumed long click already prevents its own click,
    // so it queues no entry.
    private val suppressNextClickByItemId = HashSet<Long>()

    init {
        // Stable ids let RecyclerView match holders to items across the notifyDataSetChanged that
        // setLayoutConfig issues.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        // The id is the hash of "type:id", for example "movie:42", so the same id under two types
        // gives two keys; the click handlers build the same key.
        return (item.type + ":" + item.id).hashCode().toLong()
    }

    /**
     * Looks up the views created in onCreateViewHolder by the constant ids from the companion
     * object.
     */
    inner class VH(val root: View) : RecyclerView.ViewHolder(root) {
        val card: FrameLayout = root.findViewById(ID_CARD)
        val poster: ImageView = root.findViewById(ID_POSTER)
        val reflection: ImageView = root.findViewById(ID_REFLECTION)
        val label: TextView = root.findViewById(ID_LABEL)
        val newBadge: TextView = root.findViewById(ID_NEW_BADGE)
        val favoriteBadge: TextView = root.findViewById(ID_FAVORITE_BADGE)
        val watchLaterBadge: TextView = root.findViewById(ID_WATCH_LATER_BADGE)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context

        // Worked example at density 2 with tileScale 0.6: 340 * 0.6 = 204, which is raised to the
        // 220 px floor.
        val w = (dp(ctx, 170) * tileScale).toInt().coerceAtLeast(dp(ctx, 110))
        val h = (dp(ctx, 210) * rowHeightScale).toInt().coerceAtLeast(dp(ctx, 140))
        val reflectionH = (dp(ctx, if (compactMode) 54 else 70) * spacingScale).toInt().coerceAtLeast(dp(ctx, 36))
        // Total tile height is card plus reflection plus an 8 dp gap; at density 2 with all scales
        // 1 that is 420 + 140 + 16 = 576 px.
        val rootLp = ViewGroup.LayoutParams(w, h + reflectionH + dp(ctx, 8))

        val root = LinearLayout(ctx).apply {
            layoutParams = rootLp
            orientation = LinearLayout.VERTICAL
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
            // Forcing LTR keeps the START-gravity label and badges on the left under right-to-left
            // locales.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }

        val card = FrameLayout(ctx).apply {
            id = ID_CARD
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                h
            )
            val pad = dp(ctx, 8)
            setPadding(pad, pad, pad, pad)
            // runCatching turns a failed drawable lookup into a null background instead of an
            // exception.
            background = runCatching { ctx.getDrawable(R.drawable.tile_background) }.getOrNull()
            clipToPadding = false
            clipChildren = false
        }

        val poster = ImageView(ctx).apply {
            id = ID_POSTER
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = null
        }

        val label = TextView(ctx).apply {
            id = ID_LABEL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = dp(ctx, 10)
                bottomMargin = dp(ctx, 10)
                gravity = Gravity.START or Gravity.BOTTOM
            }
            setTextColor(Color.WHITE)
            textSize = 13f
            setPadding(
                dp(ctx, 10),
                dp(ctx, 6),
                dp(ctx, 10),
                dp(ctx, 6)
            )
            setBackgroundColor(0x90000000.toInt())
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

        val newBadge = TextView(ctx).apply {
            id = ID_NEW_BADGE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = dp(ctx, 10)
                topMargin = dp(ctx, 10)
                gravity = Gravity.END or Gravity.TOP
            }
            text = "NEW"
            setTextColor(Color.WHITE)
            textSize = 11f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(ctx, 8), dp(ctx, 4), dp(ctx, 8), dp(ctx, 4))
            setBackgroundColor(0xCCB00020.toInt())
            visibility = View.GONE
        }

        val favoriteBadge = badgeView(ctx, "FAV", 0xCC1565C0.toInt()).apply {
            id = ID_FAVORITE_BADGE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = dp(ctx, 10)
                topMargin = dp(ctx, 10)
                gravity = Gravity.START or Gravity.TOP
            }
        }
        // Its 66 dp start margin offsets it from the FAV badge, which shares the start-top corner.
        val watchLaterBadge = badgeView(ctx, "LATER", 0xCC2E7D32.toInt()).apply {
            id = ID_WATCH_LATER_BADGE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = dp(ctx, 66)
                topMargin = dp(ctx, 10)
                gravity = Gravity.START or Gravity.TOP
            }
        }

        // FrameLayout draws children in insertion order, so the poster sits beneath the label and
        // badges, and the NEW badge is drawn last, on top.
        card.addView(poster)
        card.addView(label)
        card.addView(favoriteBadge)
        card.addView(watchLaterBadge)
        card.addView(newBadge)

        val reflection = ImageView(ctx).apply {
            id = ID_REFLECTION
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                reflectionH
            ).apply {
                // Example: density 2 and spacingScale 0.6 give 12 * 0.6 = 7.2, truncated to 7 px;
                // the floor is 4 px.
                topMargin = (dp(ctx, 6) * spacingScale).toInt().coerceAtLeast(dp(ctx, 2))
            }
            alpha = 0.35f
            scaleType = ImageView.ScaleType.FIT_XY
        }

        root.addView(card)
        root.addView(reflection)

        return VH(root)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val ctx = holder.itemView.context
        // The sizes are computed again here because setLayoutConfig can change the scales after
        // holders were created, and the rebind must resize them.
        val w = (dp(ctx, 170) * tileScale).toInt().coerceAtLeast(dp(ctx, 110))
        val h = (dp(ctx, 210) * rowHeightScale).toInt().coerceAtLeast(dp(ctx, 140))
        val reflectionH = (dp(ctx, if (compactMode) 54 else 70) * spacingScale).toInt().coerceAtLeast(dp(ctx, 36))
        holder.root.layoutParams = holder.root.layoutParams?.apply {
            width = w
            height = h + reflectionH + dp(ctx, 8)
        }
        holder.card.layoutParams = holder.card.layoutParams?.apply { height = h }
        holder.reflection.layoutParams = holder.reflection.layoutParams?.apply { height = reflectionH }
        // Compact mode starts the label from 12 sp instead of 13 sp before textScale is applied.
        holder.label.textSize = (if (compactMode) 12f else 13f) * textScale
        holder.newBadge.textSize = 11f * textScale
        holder.favoriteBadge.textSize = 10f * textScale
        holder.watchLaterBadge.textSize = 10f * textScale
        holder.label.text = item.title
        holder.newBadge.visibility = if (item.isNew) View.VISIBLE else View.GONE
        holder.favoriteBadge.visibility = if (item.isFavorite) View.VISIBLE else View.GONE
        holder.watchLaterBadge.visibility = if (item.isWatchLater) View.VISIBLE else View.GONE
        // Clearing both images first keeps a recycled holder from showing the previous item's
        // poster while the new load runs.
        holder.poster.setImageDrawable(null)
        holder.reflection.setImageDrawable(null)
        // Live items are fit whole rather than cropped and get no reflection; the comparison
        // ignores case.
        holder.poster.scaleType = if (item.type.equals("live", true)) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        holder.reflection.visibility = if (item.type.equals("live", true)) View.GONE else View.VISIBLE
        loadInto(holder.poster, holder.reflection, item.posterUrl)
        holder.root.isLongClickable = true
        // The position is read when the click happens, not captured at bind time, so the callback
        // gets the item now at that slot even after a diff moved it.
        holder.root.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val currentItem = getItem(pos)
                val itemId = (currentItem.type + ":" + currentItem.id).hashCode().toLong()
                // remove() returns true only when a suppression was queued for this item.
                // In that case exactly one click is swallowed and the entry is consumed.
                if (!suppressNextClickByItemId.remove(itemId)) {
                    onClick(currentItem)
                }
            }
        }
        holder.root.setOnLongClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val currentItem = getItem(pos)
                val itemId = (currentItem.type + ":" + currentItem.id).hashCode().toLong()
                // Any suppression queued for this item is dropped before the callback runs;
                // returning true consumes the long press.
                suppressNextClickByItemId.remove(itemId)
                onLongClick?.invoke(currentItem)
            }
            true
        }
        // Only the ACTION_DOWN of D-pad up is consumed and forwarded. Every other key and the up
        // event return false, so normal focus navigation still handles them.
        holder.root.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    onDpadUp?.invoke()
                    true
                }
                else -> false
            }
        }
        // The running animation is cancelled first, so quick focus changes do not stack; focus
        // scales the tile to 1.06 and adds the outline as the card's foreground.
        holder.root.setOnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()
            v.animate().scaleX(if (hasFocus) 1.06f else 1.0f).scaleY(if (hasFocus) 1.06f else 1.0f)
                .setDuration(130).start()
            holder.card.foreground = if (hasFocus) focusedOutlineDrawable(v) else null
            if (hasFocus) {
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onItemFocused?.invoke(pos)
                }
            }
        }
    }

    /**
     * Pending click suppressions are cleared for the new data. toList() submits a new list
     * instance, because ListAdapter ignores a resubmission of the same instance.
     */
    fun replaceList(newItems: List<FavoritesDockItemUi>) {
        suppressNextClickByItemId.clear()
        submitList(newItems.toList())
    }

    fun setLayoutConfig(
        tileScale: Float,
        textScale: Float,
        rowHeightScale: Float,
        spacingScale: Float,
        compactMode: Boolean
    ) {
        // If every value equals the stored one, nothing is rebound.
        if (
            this.tileScale == tileScale &&
            this.textScale == textScale &&
            this.rowHeightScale == rowHeightScale &&
            this.spacingScale == spacingScale &&
            this.compactMode == compactMode
        ) return
        // Each scale is clamped; for example, 1.8 becomes 1.4 and 0.3 becomes 0.6.
        this.tileScale = tileScale.coerceIn(0.6f, 1.4f)
        this.textScale = textScale.coerceIn(0.6f, 1.4f)
        this.rowHeightScale = rowHeightScale.coerceIn(0.6f, 1.4f)
        this.spacingScale = spacingScale.coerceIn(0.6f, 1.4f)
        this.compactMode = compactMode
        // A full rebind is needed because every holder's size and text size depend on these
        // fields.
        notifyDataSetChanged()
    }

    /**
     * Creates a hidden white bold label on a solid background; callers set the id and layout
     * params.
     */
    private fun badgeView(ctx: android.content.Context, text: String, bg: Int): TextView {
        return TextView(ctx).apply {
            this.text = text
            setTextColor(Color.WHITE)
            textSize = 10f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(ctx, 6), dp(ctx, 3), dp(ctx, 6), dp(ctx, 3))
            setBackgroundColor(bg)
            visibility = View.GONE
        }
    }

    /**
     * The Disposable of the last request is kept in the poster's tag. A recycled view cancels the
     * old load before starting a new one, so a late result cannot land on the wrong item.
     */
    private fun loadInto(posterTarget: ImageView, reflectionTarget: ImageView, url: String) {
        val ctx = posterTarget.context
        (posterTarget.tag as? Disposable)?.dispose()
        val cleanUrl = url.trim()
        // After trimming, any value that does not begin with "http" (ignoring case) clears both
        // images and starts no request.
        if (!cleanUrl.startsWith("http", ignoreCase = true)) {
            posterTarget.setImageDrawable(null)
            reflectionTarget.setImageDrawable(null)
            return
        }
        // Hardware bitmaps are turned off because makePosterReflection draws the result into a
        // software Canvas. The request size stays at 170 x 210 dp whatever the scale settings.
        val request = ImageRequest.Builder(ctx)
            .data(cleanUrl)
            .allowHardware(false)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .size(dp(ctx, 170), dp(ctx, 210))
            .target(object : Target {
                override fun onStart(placeholder: Drawable?) {
                    posterTarget.setImageDrawable(null)
                    reflectionTarget.setImageDrawable(null)
                }

                override fun onSuccess(result: Drawable) {
                    posterTarget.setImageDrawable(result)
                    // Before the poster is measured its width is 0, so 170 dp is used. The
                    // reflection is always rendered 70 dp tall and then stretched by FIT_XY to the
                    // view's real height.
                    val reflectionWidth = posterTarget.width.takeIf { it > 0 } ?: dp(ctx, 170)
                    reflectionTarget.setImageBitmap(
                        makePosterReflection(
                            drawable = result,
                            outW = reflectionWidth,
                            outH = dp(ctx, 70)
                        )
                    )
                }

                override fun onError(error: Drawable?) {
                    posterTarget.setImageDrawable(null)
                    reflectionTarget.setImageDrawable(null)
                }
            })
            .build()
        posterTarget.tag = Coil.imageLoader(ctx).enqueue(request)
    }

    // Renders the lower part of the poster upside down and fades it out towards the bottom.
    private fun makePosterReflection(drawable: Drawable, outW: Int, outH: Int): Bitmap {
        // Sizes of 2 px or less return a blank 2 x 2 bitmap instead of attempting the render.
        if (outW <= 2 || outH <= 2) {
            return Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        }
        // Example with outW 340 and outH 140: max(510, 420) gives a 510 px tall snapshot. The
        // strip below is then 178 px, taken from y = 332 to the bottom.
        val snapshotH = (outW * 1.5f).toInt().coerceAtLeast(outH * 3)
        var snapshot: Bitmap? = null
        var strip: Bitmap? = null
        var flipped: Bitmap? = null
        return try {
            val snapshotSafe = Bitmap.createBitmap(outW, snapshotH, Bitmap.Config.ARGB_8888)
            snapshot = snapshotSafe
            val snapshotCanvas = Canvas(snapshotSafe)
            // The drawable's bounds are saved and restored, because the same drawable is also
            // shown by the poster ImageView.
            val posterBounds = drawable.copyBounds()
            drawable.setBounds(0, 0, outW, snapshotH)
            drawable.draw(snapshotCanvas)
            drawable.bounds = posterBounds
            val stripH = (snapshotH * 0.35f).toInt().coerceAtLeast(1)
            val stripSafe = Bitmap.createBitmap(snapshotSafe, 0, snapshotH - stripH, outW, stripH)
            strip = stripSafe
            // Each intermediate bitmap is recycled as soon as the next one exists, and its
            // variable is set to null so the finally block does not recycle it a second time.
            snapshotSafe.recycle()
            snapshot = null
            // A vertical scale of -1 mirrors the strip, so the poster's bottom edge becomes the
            // top of the reflection.
            val matrix = Matrix().apply { preScale(1f, -1f) }
            val flippedSafe = Bitmap.createBitmap(stripSafe, 0, 0, stripSafe.width, stripSafe.height, matrix, true)
            flipped = flippedSafe
            stripSafe.recycle()
            strip = null
            val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            // The flipped strip is stretched into the output rectangle; in the example, 340 x 178
            // is squeezed into 340 x 140.
            canvas.drawBitmap(
                flippedSafe,
                Rect(0, 0, flippedSafe.width, flippedSafe.height),
                Rect(0, 0, outW, outH),
                Paint(Paint.ANTI_ALIAS_FLAG)
            )
            flippedSafe.recycle()
            flipped = null
            val fade = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // DST_IN keeps the drawn pixels only as far as the gradient's alpha allows.
                // Opacity falls from the top colour's alpha to zero at the bottom.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                shader = LinearGradient(
                    0f,
                    0f,
                    0f,
                    outH.toFloat(),
                    0xAAFFFFFF.toInt(),
                    0x00FFFFFF,
                    Shader.TileMode.CLAMP
                )
            }
            canvas.drawRect(0f, 0f, outW.toFloat(), outH.toFloat(), fade)
            fade.xfermode = null
            out
        } finally {
            // If a step throws, any bitmap still referenced here is recycled before the exception
            // propagates.
            snapshot?.recycle()
            strip?.recycle()
            flipped?.recycle()
        }
    }

    /**
     * A transparent rounded rectangle with a 2 dp white stroke, set as the card's foreground while
     * the tile has focus.
     */
    private fun focusedOutlineDrawable(view: View): Drawable {
        val ctx = view.context
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(ctx, 18).toFloat()
            setColor(0x00000000)
            setStroke(dp(ctx, 2), 0xFFFFFFFF.toInt())
        }
    }

    /**
     * Converts dp to pixels by truncation; for example, 170 dp at density 1.5 is 255 px.
     */
    private fun dp(ctx: android.content.Context, value: Int): Int =
        (value * ctx.resources.displayMetrics.density).toInt()

    companion object {
        // Fixed view ids link the views built in onCreateViewHolder to the lookups in VH.
        private const val ID_CARD = 1101
        private const val ID_POSTER = 1102
        private const val ID_REFLECTION = 1103
        private const val ID_LABEL = 1104
        private const val ID_NEW_BADGE = 1105
        private const val ID_FAVORITE_BADGE = 1106
        private const val ID_WATCH_LATER_BADGE = 1107

        // Items are the same when type and id match, and contents are compared with ==, so any
        // changed field causes a rebind of that row.
        private val DIFF = object : DiffUtil.ItemCallback<FavoritesDockItemUi>() {
            override fun areItemsTheSame(
                oldItem: FavoritesDockItemUi,
                newItem: FavoritesDockItemUi
            ): Boolean = oldItem.type == newItem.type && oldItem.id == newItem.id

            override fun areContentsTheSame(
                oldItem: FavoritesDockItemUi,
                newItem: FavoritesDockItemUi
            ): Boolean = oldItem == newItem
        }
    }
}
