/*
 * RecyclerView adapter that shows a fixed list of QuickTabItem as focusable tabs for
 * remote-control navigation. Each bind sets the title and icon, scales the tab to 105% while it
 * has focus, and runs the item's action on click or on a DPAD center/Enter release. Listeners are
 * replaced on every bind, so a recycled holder runs only its current item's action.
 */
package com.obrivio.tv.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R

class QuickTabsAdapter(
    private val items: List<QuickTabItem>
) : RecyclerView.Adapter<QuickTabsAdapter.VH>() {

    inner class VH(root: View) : RecyclerView.ViewHolder(root) {
        val tabRoot: View = root.findViewById(R.id.tabRoot)
        val tabIcon: ImageView = root.findViewById(R.id.tabIcon)
        val tabTitle: TextView = root.findViewById(R.id.tabTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_quick_tab, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tabTitle.text = item.title

        // Both branches set visibility because holders are recycled; GONE lets the title take the
        // icon's space.
        if (item.iconRes != 0) {
            holder.tabIcon.visibility = View.VISIBLE
            holder.tabIcon.setImageResource(item.iconRes)
        } else {
            holder.tabIcon.visibility = View.GONE
        }

        // Subtle scale on focus.
        holder.tabRoot.setOnFocusChangeListener { v, hasFocus ->
            v.animate().cancel()
            // The running animation is cancelled first, so quick focus changes never leave a tab
            // stuck at the wrong scale.
            v.animate()
                .scaleX(if (hasFocus) 1.05f else 1.0f)
                .scaleY(if (hasFocus) 1.05f else 1.0f)
                .setDuration(120)
                .start()
        }

        holder.tabRoot.setOnClickListener { item.action.invoke() }

        // DPAD center / Enter released also triggers the action
        holder.tabRoot.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                // Returning true consumes the release, so the view's own key handling does not
                // also run for it.
                item.action.invoke()
                true
            } else false
        }
    }

    override fun getItemCount(): Int = items.size
}
