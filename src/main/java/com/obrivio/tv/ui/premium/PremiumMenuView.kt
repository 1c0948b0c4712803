/*
 * Builds a sidebar overlay holding a RecyclerView of routes, a scrim and a profile label, and
 * animates it in and out. bind() recomputes the visible routes, marks the active one, then scrolls
 * to and focuses its row once the list has laid it out. Rows report clicks through onSelect and
 * the scrim reports taps through onClose. The owner sets those callbacks, calls bind() and
 * slideIn(), and passes its removal step to slideOut().
 */
package com.obrivio.tv.ui.premium

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.ui.ProfilesStore
import java.util.Locale

/** D-pad sidebar: icon+label route rail with profile avatar. */
class PremiumMenuView(context: Context) : FrameLayout(context) {

    private val rail: View
    private val scrim: View
    private val list: RecyclerView
    /**
     * Initialized before the init block runs, since the adapter reads it; bind() replaces it.
     */
    private var routes: List<PremiumRoute> = computeRoutes(false)
    private var activeRoute: PremiumRoute = PremiumRoute.LIVE

    var onSelect: ((PremiumRoute) -> Unit)? = null
    var onClose: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_premium_menu, this, true)
        list = findViewById(R.id.premMenuList)
        rail = findViewById(R.id.premMenuRail)
        scrim = findViewById(R.id.premMenuScrim)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = Adapter()
        list.clipChildren = false
        scrim.setOnClickListener { onClose?.invoke() }
        // Any exception from the store gives an empty name, which shows as "Profile" with a "•"
        // avatar.
        val name = runCatching { ProfilesStore.getActiveName(context) }.getOrDefault("").trim()
        findViewById<TextView>(R.id.premMenuProfileName).text = name.ifBlank { "Profile" }
        findViewById<TextView>(R.id.premMenuProfileAvatar).text = name.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "•"
    }

    /**
     * Width is 0 before the first layout, so the declared layout width is used instead, then 0.
     */
    fun railWidthPx(): Int = rail.width.takeIf { it > 0 } ?: rail.layoutParams?.width ?: 0

    /**
     * Multi-View stays only when supported and the guide is closed; every other rail route always
     * stays.
     */
    private fun computeRoutes(guideOpen: Boolean): List<PremiumRoute> {
        return PremiumRoute.rail.filter { route ->
            route != PremiumRoute.MULTIVIEW || (PremiumRoute.multiviewSupported() && !guideOpen)
        }
    }

    /**
     * Row views may not exist yet right after a data change, so this retries every 32 ms; once
     * tries reaches 0 it focuses the list itself. From bind(), 8 tries give about 256 ms of
     * waiting.
     */
    private fun focusRowWhenReady(idx: Int, tries: Int) {
        val holder = list.findViewHolderForAdapterPosition(idx)
        if (holder != null) {
            holder.itemView.requestFocus()
            return
        }
        if (tries <= 0) {
            list.requestFocus()
            return
        }
        list.postDelayed({ focusRowWhenReady(idx, tries - 1) }, 32L)
    }

    /** Binds the rail and focuses the row for [active]. [guideOpen] hides Multi-View. */
    fun bind(active: PremiumRoute, guideOpen: Boolean = false) {
        routes = computeRoutes(guideOpen)
        activeRoute = active
        list.adapter?.notifyDataSetChanged()
        // An active route that was filtered out, such as Multi-View with the guide open, gives -1
        // and falls back to row 0.
        val idx = routes.indexOf(active).coerceAtLeast(0)
        // Posted so scrolling and focus happen after the data-set change is handled.
        list.post {
            (list.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(idx, 0)
            focusRowWhenReady(idx, 8)
        }
    }

    fun slideIn() {
        // Before layout the rail has no width, so 290 dp is used; at density 2 that starts it 580
        // px to the left.
        val w = if (rail.width > 0) rail.width.toFloat() else 290f * resources.displayMetrics.density
        scrim.alpha = 0f
        rail.translationX = -w
        scrim.animate().alpha(1f).setDuration(PremiumMotion.DUR_PANEL).setInterpolator(PremiumMotion.EASE).start()
        rail.animate().translationX(0f).setDuration(PremiumMotion.DUR_PANEL).setInterpolator(PremiumMotion.EASE).start()
    }

    fun slideOut(onEnd: () -> Unit) {
        val w = if (rail.width > 0) rail.width.toFloat() else 290f * resources.displayMetrics.density
        scrim.animate().alpha(0f).setDuration(PremiumMotion.DUR_PANEL).setInterpolator(PremiumMotion.EASE).start()
        rail.animate().translationX(-w).setDuration(PremiumMotion.DUR_PANEL).setInterpolator(PremiumMotion.EASE)
            .withEndAction { onEnd.invoke() }.start()
    }

    private inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_premium_menu, parent, false))
        override fun getItemCount() = routes.size
        override fun onBindViewHolder(h: VH, position: Int) = h.bind(routes[position])
    }

    private inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.premMenuItemIcon)
        private val label: TextView = itemView.findViewById(R.id.premMenuItemLabel)

        fun bind(route: PremiumRoute) {
            icon.setImageResource(PremiumIcons.route(route))
            label.text = route.label
            // activeRoute is read at bind time, so a new active route needs bind() to refresh
            // these colors.
            val isActive = route == activeRoute
            itemView.isSelected = isActive
            val base = if (isActive) PremiumPalette.gold else PremiumPalette.ink2
            label.setTextColor(base)
            icon.imageTintList = ColorStateList.valueOf(base)
            itemView.setOnClickListener { onSelect?.invoke(route) }
            itemView.setOnFocusChangeListener { _, hasFocus ->
                val c = if (hasFocus) PremiumPalette.goldHi else (if (route == activeRoute) PremiumPalette.gold else PremiumPalette.ink2)
                label.setTextColor(c)
                icon.imageTintList = ColorStateList.valueOf(c)
                itemView.animate().cancel()
                itemView.animate().scaleX(if (hasFocus) 1.03f else 1f).scaleY(if (hasFocus) 1.03f else 1f)
                    .setDuration(PremiumMotion.DUR_FOCUS).setInterpolator(PremiumMotion.EASE).start()
            }
        }
    }
}
