/*
 * Shows the add-on catalog from EntitlementManager as a scrolling list, grouped under category
 * headers, where each row offers Install, or Remove plus an On/Off toggle. buildList rebuilds the
 * rows and sets a fresh adapter on create, on resume, after every install or uninstall, and when a
 * theme is switched on. Each bind reads installed and enabled state again from EntitlementManager.
 * StoreAdapter turns the sealed StoreItem rows into two kinds of view holder, and AddonVH writes
 * each click through EntitlementManager. Themes are kept exclusive: installing or enabling one
 * disables every other theme and makes it the active theme.
 */
package com.obrivio.tv.ui.tvbox

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import com.obrivio.tv.data.EntitlementManager

/** Spark Menu — unified add-on store with toggle switches */
class SparkMenuActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first buildList call, so buildList must not run before
     * setContentView.
     */
    private lateinit var recycler: RecyclerView

    /**
     * A flat row model: the adapter picks the layout only by which subclass a position holds.
     */
    sealed class StoreItem {
        data class Header(val label: String) : StoreItem()
        data class AddonRow(val addon: EntitlementManager.Addon) : StoreItem()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spark_menu)
        recycler = findViewById(R.id.sparkAddonList)
        recycler.layoutManager = LinearLayoutManager(this)
        buildList()
    }

    override fun onResume() {
        super.onResume()
        buildList()
    }

    /**
     * Walks the three categories in a fixed order and drops any with no catalog entries, so no
     * header stands alone. For example, two themes and no home menus give the Features header and
     * its rows, then the Themes header and two rows. Replacing the adapter makes every row bind
     * again with fresh state.
     */
    private fun buildList() {
        val items = mutableListOf<StoreItem>()
        for ((category, label) in listOf(
            EntitlementManager.Category.FEATURES to "Features",
            EntitlementManager.Category.HOME_MENUS to "Home Menus",
            EntitlementManager.Category.THEMES to "Themes"
        )) {
            val addons = EntitlementManager.catalog.filter { it.category == category }
            if (addons.isEmpty()) continue
            items.add(StoreItem.Header(label))
            addons.forEach { items.add(StoreItem.AddonRow(it)) }
        }
        recycler.adapter = StoreAdapter(items)
    }

    /**
     * Back and Escape both close the screen and consume the event; every other key goes to the
     * default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish(); return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * An inner class, so its holders can call buildList and pass the activity as the context to
     * EntitlementManager and Toast.
     */
    private inner class StoreAdapter(private val items: List<StoreItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val TYPE_HEADER = 0
        private val TYPE_ADDON = 1

        override fun getItemViewType(position: Int) =
            if (items[position] is StoreItem.Header) TYPE_HEADER else TYPE_ADDON

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == TYPE_HEADER) {
                val view = inflater.inflate(R.layout.item_store_header, parent, false)
                HeaderVH(view)
            } else {
                val view = inflater.inflate(R.layout.item_spark_addon, parent, false)
                AddonVH(view)
            }
        }

        override fun getItemCount() = items.size

        /**
         * The casts hold because getItemViewType gives TYPE_HEADER exactly for Header rows, so
         * those positions always get a HeaderVH.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = items[position]) {
                is StoreItem.Header -> (holder as HeaderVH).bind(item)
                is StoreItem.AddonRow -> (holder as AddonVH).bind(item.addon)
            }
        }

        inner class HeaderVH(view: View) : RecyclerView.ViewHolder(view) {
            private val label: TextView = view.findViewById(R.id.storeHeaderLabel)
            fun bind(item: StoreItem.Header) { label.text = item.label }
        }

        inner class AddonVH(view: View) : RecyclerView.ViewHolder(view) {
            val icon: TextView = view.findViewById(R.id.sparkAddonIcon)
            val name: TextView = view.findViewById(R.id.sparkAddonName)
            val tagline: TextView = view.findViewById(R.id.sparkAddonTagline)
            val badge: TextView = view.findViewById(R.id.sparkAddonBadge)
            val action: TextView = view.findViewById(R.id.sparkAddonAction)
            val toggle: TextView = view.findViewById(R.id.sparkAddonToggle)

            fun bind(addon: EntitlementManager.Addon) {
                // State is read at bind time, not stored in AddonRow, so a rebuilt list always
                // shows the latest state.
                val installed = EntitlementManager.isInstalled(this@SparkMenuActivity, addon.id)
                val enabled = EntitlementManager.isEnabled(this@SparkMenuActivity, addon.id)

                icon.text = addon.icon
                name.text = addon.name
                tagline.text = addon.tagline
                // This when has no else branch, so it has to cover every Category value for the
                // code to compile.
                badge.text = when (addon.category) {
                    EntitlementManager.Category.FEATURES -> "FEATURE"
                    EntitlementManager.Category.HOME_MENUS -> "HOME"
                    EntitlementManager.Category.THEMES -> "THEME"
                }

                if (!installed) {
                    // Not installed — show Install
                    action.text = "Install"
                    action.setBackgroundResource(R.drawable.spark_btn_install)
                    action.visibility = View.VISIBLE
                    toggle.visibility = View.GONE
                    // Tapping either the whole row or the button installs.
                    itemView.setOnClickListener { install(addon) }
                    action.setOnClickListener { install(addon) }
                } else {
                    // Installed — show Remove + toggle
                    action.text = "Remove"
                    action.setBackgroundResource(R.drawable.spark_btn_remove)
                    action.visibility = View.VISIBLE
                    toggle.visibility = View.VISIBLE
                    updateToggle(toggle, enabled)
                    // Holders are recycled, so this clears a row click listener left over from an
                    // earlier uninstalled binding.
                    itemView.setOnClickListener(null)

                    toggle.setOnClickListener {
                        // Reads the stored state instead of the captured enabled value, so
                        // repeated taps without a rebind still alternate: bound as on, a tap saves
                        // off, and the next tap reads off and saves on.
                        val now = !EntitlementManager.isEnabled(this@SparkMenuActivity, addon.id)
                        EntitlementManager.setEnabled(this@SparkMenuActivity, addon.id, now)
                        updateToggle(toggle, now)

                        // If enabling a theme, disable all others
                        if (addon.category == EntitlementManager.Category.THEMES && now) {
                            activateTheme(addon)
                            // A rebuild is needed because activateTheme changed other theme rows,
                            // while this listener only repainted its own toggle. Disabling does
                            // not rebuild.
                            buildList()
                        }
                        Toast.makeText(this@SparkMenuActivity,
                            "${addon.name}${if (now) " enabled" else " disabled"}",
                            Toast.LENGTH_SHORT).show()
                    }

                    action.setOnClickListener { uninstall(addon) }
                }

                // This lets the D-pad reach each row; on an installed row it reaches Remove and the toggle instead.
                itemView.isFocusable = !installed
                itemView.isFocusableInTouchMode = !installed
            }

            /**
             * The colors are ARGB. The Long literals are above Int.MAX_VALUE, so toInt is needed
             * for setTextColor. The Off color has alpha 0x88, which makes it roughly half
             * transparent.
             */
            private fun updateToggle(btn: TextView, enabled: Boolean) {
                if (enabled) {
                    btn.text = "● On"
                    btn.setBackgroundResource(R.drawable.spark_btn_installed)
                    btn.setTextColor(0xFFA77BFA.toInt())
                } else {
                    btn.text = "○ Off"
                    btn.setBackgroundResource(R.drawable.spark_btn_off)
                    btn.setTextColor(0x88FFFFFF.toInt())
                }
            }

            /**
             * The add-on is installed before the theme is activated. Then the list is rebuilt so
             * this row changes to Remove plus the toggle.
             */
            private fun install(addon: EntitlementManager.Addon) {
                EntitlementManager.install(this@SparkMenuActivity, addon.id)
                // Themes: activate on install + disable others
                if (addon.category == EntitlementManager.Category.THEMES) {
                    activateTheme(addon)
                }
                Toast.makeText(this@SparkMenuActivity, "${addon.name} installed", Toast.LENGTH_SHORT).show()
                buildList()
            }

            /**
             * The active theme is cleared only when the removed add-on is a theme and is the
             * active one. Removing any other add-on leaves the active theme as it is.
             */
            private fun uninstall(addon: EntitlementManager.Addon) {
                EntitlementManager.uninstall(this@SparkMenuActivity, addon.id)
                // If removing active theme, clear it
                if (addon.category == EntitlementManager.Category.THEMES &&
                    EntitlementManager.activeTheme(this@SparkMenuActivity) == addon.id) {
                    EntitlementManager.setActiveTheme(this@SparkMenuActivity, null)
                }
                Toast.makeText(this@SparkMenuActivity, "${addon.name} removed", Toast.LENGTH_SHORT).show()
                buildList()
            }

            /**
             * Only the other themes are set to disabled here. This add-on's own enabled flag is
             * not written, so on the toggle path it relies on setEnabled having been called just
             * before.
             */
            private fun activateTheme(addon: EntitlementManager.Addon) {
                // Disable all other theme add-ons, make this one the active theme
                EntitlementManager.catalog.filter { it.category == EntitlementManager.Category.THEMES && it.id != addon.id }
                    .forEach { EntitlementManager.setEnabled(this@SparkMenuActivity, it.id, false) }
                EntitlementManager.setActiveTheme(this@SparkMenuActivity, addon.id)
            }
        }
    }
}
