/*
 * Builds a focusable overlay card that lists live-playback actions and can swap that list for a
 * favorites page inside one shared FrameLayout. The host supplies all behavior through nullable
 * lambda properties. Root rows either forward their action through onLiveAction or, for Favorite,
 * call showFavorites, which builds a fresh favorites view from the providers. favOpen, favView,
 * actionsList and kickerView record which page is showing, and showFavorites, hideFavorites,
 * rebuildFav and closeFavoritesInstant each update them together. focusFirst resets the card to
 * the root page and refreshes the state chips, and onBack lets the host route Back into the
 * favorites page.
 */
package com.obrivio.tv.ui.premium

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obrivio.tv.R
import com.obrivio.tv.ui.multiview.MultiviewCapability

/**
 * PremiumMiniMenu — "Live Options".
 *
 * Flat, icon-led action list with a two-level switcher (root ↔ Favorites),
 * shown as a card anchored to the end edge, vertically centered.
 *
 * All content + behavior is injected.
 */
class PremiumMiniMenu(context: Context) : FrameLayout(context) {

    /**
     * Invoked with the row's action when any root row other than Favorite is clicked; the menu
     * neither closes nor changes page itself.
     */
    var onLiveAction: ((LiveAction) -> Unit)? = null
    var onClose: (() -> Unit)? = null
    /**
     * Queried per action by refresh; a null or blank result hides that row's chip, and text
     * starting with "●" gets the live styling.
     */
    var stateFor: ((LiveAction) -> String?)? = null

    /** Favorites sub-view hooks (surfaced when the Favorite row is activated). */
    var currentChannelName: (() -> String?)? = null
    /**
     * Read each time the favorites page is built to pick Add or Remove wording; a null hook counts
     * as not a favorite.
     */
    var isCurrentFav: (() -> Boolean)? = null
    /**
     * Runs before rebuildFav, so the rebuilt toggle row shows whatever state this call leaves
     * behind.
     */
    var onToggleCurrentFav: (() -> Unit)? = null
    /** The current favorites. */
    var favoritesProvider: (() -> List<Fav>)? = null
    /**
     * Receives Fav.id of the picked row; the favorites page stays open afterwards.
     */
    var onPickFavorite: ((String) -> Unit)? = null
    /**
     * If this hook is null or throws, the sort row falls back to the text "A–Z".
     */
    var favSortLabel: (() -> String)? = null
    /**
     * Runs before rebuildFav("sortfocus"), so the list is redrawn in the new order and focus stays
     * on the sort row.
     */
    var onCycleFavSort: (() -> Unit)? = null

    /**
     * name is the first line of a favorite row and now is the smaller second line beneath it.
     */
    data class Fav(val id: String, val name: String, val now: String)

    /** Favorites ordering. */
    enum class FavSort(val id: String, val label: String) {
        /**
         * id is the key matched by from(); label is display text.
         */
        DEFAULT("default", "Default (guide order)"),
        AZ("az", "A–Z"), ZA("za", "Z–A"),
        RECENT("recent", "Recently added"), OLDEST("oldest", "Order added");
        /**
         * DEFAULT returns the same list instance, and every other case returns a new list.
         * sortedBy is stable, so ties keep their input order. Names compare lowercased, so AZ on
         * ["b", "A", "c"] gives ["A", "b", "c"].
         */
        fun <T : Any> order(items: List<T>, name: (T) -> String, addedAt: (T) -> Long): List<T> = when (this) {
            DEFAULT -> items
            AZ -> items.sortedBy { name(it).lowercase() }
            ZA -> items.sortedByDescending { name(it).lowercase() }
            RECENT -> items.sortedByDescending { addedAt(it) }
            OLDEST -> items.sortedBy { addedAt(it) }
        }
        companion object {
            /**
             * A null or unknown id falls back to DEFAULT instead of failing.
             */
            fun from(id: String?): FavSort = values().firstOrNull { it.id == id } ?: DEFAULT
            /**
             * Wraps around the end of the list: OLDEST has ordinal 4, and (4 + 1) % 5 = 0 gives
             * DEFAULT.
             */
            fun next(cur: FavSort): FavSort = values()[(cur.ordinal + 1) % values().size]
        }
    }

    /**
     * Converts dp to pixels by truncation, so dp(16) is 24 px at density 1.5 and 21 px at density
     * 1.33.
     */
    private val dp = { v: Int -> (v * resources.displayMetrics.density).toInt() }
    /**
     * Evaluated once in the constructor, so a later change to developer mode or the DVR flag only
     * appears in a new instance. If reading either setting throws, its gated rows are hidden.
     */
    private val items: List<LiveAction> = run {
        /* Master gates for whole feature systems. Developer mode reveals the
         * raw diagnostics row; DVR is hidden while the feature is flag-off. */
        val developerMode = runCatching {
            com.obrivio.tv.data.AppPreferences.get(context).developerMode
        }.getOrDefault(false)
        val dvrOn = runCatching { com.obrivio.tv.data.FeatureFlags.dvrEnabled(context) }.getOrDefault(false)
        // Keeps LiveAction declaration order: STALLS needs developer mode, DVR and RECORD need the
        // flag, and all other actions are kept.
        LiveAction.values().filter { action ->
            when (action) {
                LiveAction.STALLS -> developerMode        // diagnostic: dev only
                LiveAction.DVR, LiveAction.RECORD -> dvrOn // DVR system gate
                else -> true                              // always-on
            }
        }
    }

    /**
     * Every root row except Favorite registers its state TextView here; insertion order matches
     * row order, and refresh walks this map.
     */
    private val stateChips = LinkedHashMap<LiveAction, TextView>()
    /**
     * Section label that showFavorites, hideFavorites and closeFavoritesInstant switch between
     * "LIVE OPTIONS" and "FAVORITES".
     */
    private var kickerView: TextView? = null
    /**
     * Focus target for focusFirst; it stays null if the filter leaves no actions.
     */
    private var firstRow: View? = null
    /**
     * Focus returns here when the favorites page is left.
     */
    private var favoriteRow: View? = null

    // views
    private var favView: View? = null
    /**
     * Root rows container; it is hidden (GONE) while favorites show, so its rows cannot take D-pad
     * focus.
     */
    private var actionsList: LinearLayout? = null
    /**
     * Stacks the root list and the favorites view in one frame; both can be attached while a slide
     * animation runs.
     */
    private var switcher: FrameLayout? = null
    /**
     * Set true as soon as showFavorites starts, before its animation ends, so onBack works
     * mid-slide.
     */
    private var favOpen = false

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        // The whole overlay is clickable, so a tap anywhere outside the card reaches this
        // listener.
        setOnClickListener { onClose?.invoke() }   // tap outside closes

        // Card: brand header, section label, the root/favorites switcher and the profile footer.
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), dp(14))
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(Color.parseColor("#F00A0F19"))
                setStroke(dp(1), Color.parseColor("#40F4C85F"))
            }
            elevation = dp(14).toFloat()
            isClickable = true   // taps inside the card stay in the card
        }
        card.addView(brandHeader())
        card.addView(divider(), LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(12); bottomMargin = dp(10) })

        // Keeps a reference so the page switches can retitle it.
        val sectionLabel = kicker("LIVE OPTIONS").also { kickerView = it }
        card.addView(sectionLabel)

        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        items.forEachIndexed { i, action ->
            val row = buildRow(action)
            // Adds 2dp spacing between rows but not above the first one.
            rows.addView(row, LinearLayout.LayoutParams(-1, -2).apply { if (i > 0) topMargin = dp(2) })
            if (i == 0) firstRow = row
            if (action == LiveAction.FAVORITE) favoriteRow = row
        }

        actionsList = rows
        val holder = FrameLayout(context)
        holder.addView(rows, LayoutParams(-1, -2))
        switcher = holder
        // The fixed 252dp width keeps the root list and favorites page the same size, so the slide
        // animations line up.
        card.addView(holder, LinearLayout.LayoutParams(dp(252), -2).apply { topMargin = dp(6) })
        card.addView(divider(), LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(10); bottomMargin = dp(8) })
        card.addView(buildProfileFooter())

        addView(
            card,
            LayoutParams(-2, -2, Gravity.END or Gravity.CENTER_VERTICAL).apply { rightMargin = dp(22) }
        )
    }

    /**
     * Uses the current stateFor for each registered chip. For example, "● x" shows in red, bold at
     * 12sp; "On" shows in gold at 11sp; null or "" hides the chip. With no stateFor set, every
     * chip is hidden.
     */
    fun refresh() {
        val fmap = stateFor
        stateChips.forEach { (action, chip) ->
            val s = fmap?.invoke(action)
            chip.text = s ?: ""
            chip.visibility = if (s.isNullOrBlank()) android.view.View.GONE else android.view.View.VISIBLE
            // live telemetry reads "● …" → punch it in status red, bolder
            val live = s != null && s.startsWith("●")
            chip.setTextColor(if (live) 0xFFE5484D.toInt() else PremiumPalette.gold)
            chip.typeface = if (live) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
            chip.textSize = if (live) 12f else 11f
        }
    }

    /**
     * Collapses an open favorites page without animation and updates the chips first. Focus is
     * posted so it lands after layout.
     */
    fun focusFirst() {
        if (favOpen) closeFavoritesInstant()   // reset to root on each open
        refresh()
        firstRow?.post { firstRow?.requestFocus() }
    }

    /** Back: close the Favorites page if open. Returns true if consumed. */
    fun onBack(): Boolean {
        // Returns false on the root page, leaving Back for the host to handle.
        if (favOpen) { hideFavorites(); return true }
        return false
    }

    /**
     * Detaches the favorites view and resets the offset and alpha that a slide may have left on
     * the root list. No animation runs, so the menu reopens on the root page.
     */
    private fun closeFavoritesInstant() {
        val fv = favView
        if (fv != null) switcher?.removeView(fv)
        favView = null
        actionsList?.apply { visibility = android.view.View.VISIBLE; translationX = 0f; alpha = 1f }
        kickerView?.text = "LIVE OPTIONS"
        favOpen = false
    }

    /** Animated switch — root slides left, favorites slides in from right. */
    private fun showFavorites() {
        // A view still fading out from hideFavorites is removed here before the new one is added.
        val sw = switcher ?: return
        favView?.let { sw.removeView(it) }
        val v = buildFavView()
        favView = v
        sw.addView(v, LayoutParams(-1, -2))
        favOpen = true
        kickerView?.text = "FAVORITES"

        // The root list slides 36dp left and fades over 150ms, then becomes GONE. The favorites
        // view enters from +36dp over 200ms.
        actionsList?.let { r ->
            r.animate().cancel()
            r.animate().translationX(-dp(36).toFloat()).alpha(0f).setDuration(150)
                .withEndAction { r.visibility = android.view.View.GONE }.start()
        }
        v.translationX = dp(36).toFloat(); v.alpha = 0f
        v.animate().translationX(0f).alpha(1f).setDuration(200)
            .setInterpolator(PremiumMotion.EASE).start()
        // Posted so the view is attached first. The "favfocus" row is the first favorite, or the
        // toggle row when the list is empty; if neither exists, focus is requested on the
        // container.
        v.post { (v.findViewWithTag<View>("favfocus") ?: v).requestFocus() }
    }

    /**
     * The root list comes back from a -36dp offset. The favorites view is detached only after its
     * 140ms slide, and the identity check keeps a newer favView from showFavorites from being
     * cleared.
     */
    private fun hideFavorites() {
        val fv = favView
        // bring root back
        actionsList?.let { r ->
            r.visibility = android.view.View.VISIBLE
            r.translationX = -dp(36).toFloat(); r.alpha = 0f
            r.animate().cancel()
            r.animate().translationX(0f).alpha(1f).setDuration(180)
                .setInterpolator(PremiumMotion.EASE).start()
        }
        kickerView?.text = "LIVE OPTIONS"
        favOpen = false
        if (fv != null) {
            fv.animate().translationX(dp(36).toFloat()).alpha(0f).setDuration(140)
                .withEndAction { switcher?.removeView(fv); if (favView === fv) favView = null }.start()
        }
        // Focus returns to the Favorite row that opened the page.
        favoriteRow?.post { favoriteRow?.requestFocus() }
    }

    /** Re-draw the favorites view (sort changed, pin toggled, etc.). */
    private fun rebuildFav(refocus: String = "favfocus") {
        // Swaps the page in place with no animation. It tries the refocus tag first, then
        // "favfocus", then the container; the toggle row uses the default tag, and the sort row
        // passes "sortfocus".
        val sw = switcher ?: return
        favView?.let { sw.removeView(it) }
        val v = buildFavView()
        favView = v
        sw.addView(v, LayoutParams(-1, -2))
        v.post { (v.findViewWithTag<View>(refocus) ?: v.findViewWithTag("favfocus") ?: v).requestFocus() }
    }

    // --- builders ---

    private fun brandHeader(): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_big11_mark)
            // The mark is decorative, so it has no content description.
            contentDescription = null
        }, LinearLayout.LayoutParams(dp(24), dp(24)).apply { rightMargin = dp(9) })
        addView(TextView(context).apply {
            text = "Hudson"; setTextColor(PremiumPalette.ink); textSize = 16f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        })
        addView(TextView(context).apply {
            text = "TV"; setTextColor(PremiumPalette.gold); textSize = 16f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        })
    }

    /**
     * Builds the small spaced, monospace section label used for the root and favorites titles.
     */
    private fun kicker(t: String): TextView = TextView(context).apply {
        text = t; setTextColor(PremiumPalette.ink3); textSize = 10f; letterSpacing = 0.18f
        typeface = android.graphics.Typeface.MONOSPACE
    }

    private fun divider(): View = View(context).apply { setBackgroundColor(0xFF243149.toInt()) }

    /**
     * The 3dp accent bar starts fully transparent and only fades in while the row has focus.
     */
    private fun buildRow(action: LiveAction): View {
        val accent = View(context).apply { setBackgroundColor(PremiumPalette.gold); alpha = 0f }
        val icon = ImageView(context).apply {
            setImageResource(PremiumIcons.live(action))
            scaleType = ImageView.ScaleType.FIT_CENTER
            imageTintList = android.content.res.ColorStateList.valueOf(PremiumPalette.ink2)
        }
        val label = TextView(context).apply {
            text = action.label; setTextColor(PremiumPalette.ink2); textSize = 14f
            typeface = android.graphics.Typeface.DEFAULT_BOLD; maxLines = 1
        }
        val state = TextView(context).apply {
            text = ""; setTextColor(PremiumPalette.gold); textSize = 11f; maxLines = 1
        }
        // The Favorite row shows a fixed chevron and is not registered in stateChips, so refresh
        // never overwrites it.
        if (action == LiveAction.FAVORITE) {
            state.text = "›"; state.textSize = 19f; state.setTextColor(PremiumPalette.gold)
        } else {
            stateChips[action] = state
        }

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // The row can take D-pad focus but is not focusable in touch mode, so a touch tap
            // clicks it directly.
            isFocusable = true; isFocusableInTouchMode = false
            background = GradientDrawable().apply { cornerRadius = dp(8).toFloat() }
        }
        row.addView(accent, LinearLayout.LayoutParams(dp(3), dp(20)).apply { rightMargin = dp(11) })
        row.addView(icon, LinearLayout.LayoutParams(dp(23), dp(23)).apply { rightMargin = dp(11) })
        row.addView(label, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(state, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(8) })
        row.setPadding(dp(10), dp(11), dp(14), dp(11))

        // Applies the focus wash, label colour, icon tint, accent fade and 1.03 scale. Running
        // animations are cancelled first so rapid focus moves do not stack.
        fun focus(on: Boolean) {
            (row.background as? GradientDrawable)?.setColor(if (on) 0x26F4C85F else 0)
            label.setTextColor(if (on) PremiumPalette.ink else PremiumPalette.ink2)
            icon.imageTintList = android.content.res.ColorStateList.valueOf(if (on) PremiumPalette.gold else PremiumPalette.ink2)
            accent.animate().cancel()
            accent.animate().alpha(if (on) 1f else 0f).setDuration(150).setInterpolator(PremiumMotion.EASE).start()
            row.animate().cancel()
            row.animate().scaleX(if (on) 1.03f else 1f).scaleY(if (on) 1.03f else 1f)
                .setDuration(150).setInterpolator(PremiumMotion.EASE).start()
        }
        row.setOnFocusChangeListener { _, hasFocus -> focus(hasFocus) }
        // Favorite opens the sub-page locally, while every other action goes to the host.
        row.setOnClickListener {
            if (action == LiveAction.FAVORITE) showFavorites()
            else onLiveAction?.invoke(action)
        }
        // Only ACTION_DOWN of DPAD_RIGHT is consumed; other keys fall through to normal focus
        // handling.
        if (action == LiveAction.FAVORITE) {
            // D-pad right on Favorite also opens the sub-view.
            row.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    showFavorites(); true
                } else false
            }
        }
        return row
    }

    /**
     * Provider hooks are read at build time, so each show or rebuild reflects the current state.
     * The page lists a back row, then the toggle row when a channel name exists, then the sort row
     * for two or more favorites, then either the list or an empty message.
     */
    private fun buildFavView(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL

        // Back affordance + contextual title
        addView(favShell({ hideFavorites() }) { r ->
            r.addView(TextView(r.context).apply {
                text = "‹  Live Options"; setTextColor(PremiumPalette.ink2)
                textSize = 13f; typeface = android.graphics.Typeface.DEFAULT_BOLD
            })
        })

        // Primary action: toggle the current channel as a favorite.
        val name = currentChannelName?.invoke()
        // A throwing or null provider is treated as having no favorites.
        val favs = runCatching { favoritesProvider?.invoke() }.getOrNull().orEmpty()

        if (!name.isNullOrBlank()) {
            val isFav = isCurrentFav?.invoke() == true
            // After toggling, the page is rebuilt with default focus on "favfocus".
            addView(favShell({ onToggleCurrentFav?.invoke(); rebuildFav() }) { r ->
                r.addView(TextView(r.context).apply {
                    text = (if (isFav) "★  Remove “" else "☆  Add “") + name + "”"
                    setTextColor(PremiumPalette.ink); textSize = 13.5f; maxLines = 1
                    ellipsize = android.text.TextUtils.TruncateAt.END
                })
                // With no favorite rows, this toggle row becomes the initial focus target.
                if (favs.isEmpty()) r.setTag("favfocus")
            })
        }

        // Sort selector (only meaningful with 2+ favorites).
        if (favs.size >= 2) {
            // The sort row tags itself so rebuildFav("sortfocus") can put focus back on it.
            addView(favShell({ onCycleFavSort?.invoke(); rebuildFav("sortfocus") }) { r ->
                r.setTag("sortfocus")
                r.addView(TextView(r.context).apply {
                    text = "⇅  Sort · " + (runCatching { favSortLabel?.invoke() }.getOrNull() ?: "A–Z")
                    setTextColor(PremiumPalette.ink2); textSize = 12.5f
                    typeface = android.graphics.Typeface.DEFAULT_BOLD; maxLines = 1
                }, LinearLayout.LayoutParams(0, -2, 1f))
                r.addView(TextView(r.context).apply {
                    text = "OK to change"; setTextColor(PremiumPalette.ink3); textSize = 10.5f; maxLines = 1
                })
            })
        }

        // With no favorites, only a static message is shown, and it cannot take focus.
        if (favs.isEmpty()) {
            addView(TextView(context).apply {
                text = "No favorite channels yet — add this one above."
                setTextColor(PremiumPalette.ink3); textSize = 12f
                setPadding(dp(12), dp(10), dp(12), dp(8))
            })
        } else {
            val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            favs.forEachIndexed { i, f ->
                val row = favChannelRow(f)
                // The first favorite is the default focus target for show and rebuild.
                if (i == 0) row.setTag("favfocus")
                list.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) })
            }
            val scroll = android.widget.ScrollView(context).apply {
                isVerticalScrollBarEnabled = false; addView(list)
            }
            // The 224dp fixed height keeps long lists scrolling inside the card instead of growing
            // it.
            addView(scroll, LinearLayout.LayoutParams(-1, dp(224)).apply { topMargin = dp(2) })
        }
    }

    /**
     * Stacks the name over the now text and passes only the id to onPickFavorite.
     */
    private fun favChannelRow(f: Fav): View =
        favShell({ onPickFavorite?.invoke(f.id) }) { r ->
            r.orientation = LinearLayout.VERTICAL
            r.addView(TextView(r.context).apply {
                text = f.name; setTextColor(PremiumPalette.gold); textSize = 13.5f
                maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
            })
            r.addView(TextView(r.context).apply {
                text = f.now; setTextColor(PremiumPalette.ink3); textSize = 11f
                maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
            })
        }

    /** Common focusable favorites-row shell (gold wash on focus, Enter fires
     *  [onClick], Back/Left returns to the root). */
    private fun favShell(onClick: () -> Unit, content: (LinearLayout) -> Unit): LinearLayout =
        LinearLayout(context).apply {
            // D-pad Left or Back on ACTION_DOWN leaves the page from any favorites row, including
            // the back row, whose click does the same.
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            isFocusable = true; isFocusableInTouchMode = false
            setPadding(dp(11), dp(9), dp(12), dp(9))
            background = GradientDrawable().apply { cornerRadius = dp(8).toFloat() }
            setOnFocusChangeListener { _, f ->
                (background as? GradientDrawable)?.setColor(if (f) 0x26F4C85F else 0)
            }
            setOnClickListener { onClick() }
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK)
                ) { hideFavorites(); true } else false
            }
            // Runs after the defaults, so content can change the orientation or set a focus tag,
            // as favChannelRow and the sort row do.
            content(this)
        }

    private fun buildProfileFooter(): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        // An exception or a blank name from the store shows "Guest".
        val name = runCatching { com.obrivio.tv.ui.ProfilesStore.getActiveName(context) }
            .getOrDefault("").trim().ifBlank { "Guest" }
        addView(TextView(context).apply {
            text = "👤"; textSize = 13f
        }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(9) })
        addView(TextView(context).apply {
            text = name; setTextColor(PremiumPalette.ink3); textSize = 12f; maxLines = 1
        })
    }

    /**
     * Static check so callers can test Multiview support without building a menu.
     */
    companion object {
        /** True when this hardware can back the Multiview feature at all. */
        fun multiviewViable(context: Context) = MultiviewCapability.canRunMultiview(context)
    }
}
