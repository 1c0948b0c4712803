/*
 * Shows a right-side overlay that lists the audio or text tracks of an ExoPlayer and applies the
 * one the user picks. show() inflates the layout once, fills the shared items list from the
 * player's current tracks for the active tab, and slides the panel in. Switching tabs rebuilds
 * that same list in place. TrackAdapter renders the list by reference, so each rebuild or
 * selection change only needs a notify call. Picking a row writes new trackSelectionParameters to
 * the player and updates the isSelected flags locally, without re-reading tracks. D-pad keys move
 * focus between the two tabs and the rows, and BACK or a backdrop click calls hide(), which fires
 * onHidden once the slide-out ends.
 */
package com.obrivio.tv.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrivio.tv.R
import java.util.Locale

/**
 * Slide-in overlay panel for audio and subtitle track selection.
 * Two tabs (Audio / Subtitles), a clean list with proper labels.
 * Slides in from the right with smooth animation.
 *
 * Layout: inflates R.layout.overlay_track_picker into a container ViewGroup.
 */
class TrackPickerController(
    private val container: ViewGroup
) {
    companion object {
        /**
         * Slide-in time in milliseconds; hide() uses its own 200 ms.
         */
        private const val SLIDE_DURATION = 250L
    }

    enum class Tab { AUDIO, SUBTITLES }

    private var root: View? = null
    private var panel: View? = null
    private var backdrop: View? = null
    private var tabAudio: TextView? = null
    private var tabSubs: TextView? = null
    private var trackRv: RecyclerView? = null
    private var adapter: TrackAdapter? = null

    /**
     * Turns true in show() and false as soon as hide() starts, so it can read false while the
     * panel is still sliding out.
     */
    var isVisible: Boolean = false
        private set

    /**
     * Set by each show(); rebuildTrackList and onTrackSelected return early while it is null, for
     * example after destroy().
     */
    private var player: ExoPlayer? = null
    /**
     * Decides both which tab is drawn highlighted and which track type, audio or text, the list
     * holds.
     */
    private var currentTab = Tab.AUDIO
    /**
     * The same list instance is handed to TrackAdapter, so clearing and refilling it here changes
     * what the adapter shows; a notify call must follow each change.
     */
    private val items = mutableListOf<TrackItem>()
    /**
     * Invoked at the end of the hide animation, after root has been set to GONE.
     */
    var onHidden: (() -> Unit)? = null

    /**
     * The null check makes repeat calls from show() return at once; destroy() clears root, so a
     * later show() inflates again.
     */
    private fun ensureInflated() {
        if (root != null) return
        val v = LayoutInflater.from(container.context).inflate(R.layout.overlay_track_picker, container, false)
        container.addView(v)
        root = v

        panel = v.findViewById(R.id.trackPickerPanel)
        backdrop = v.findViewById(R.id.trackPickerBackdrop)
        tabAudio = v.findViewById(R.id.trackTabAudio)
        tabSubs = v.findViewById(R.id.trackTabSubs)
        trackRv = v.findViewById(R.id.trackList)

        trackRv?.layoutManager = LinearLayoutManager(container.context)
        // With no item animator, notifyItemChanged redraws rows immediately, without change
        // animations.
        trackRv?.itemAnimator = null

        // The list itself never takes focus; only its rows do
        trackRv?.isFocusable = false
        trackRv?.isFocusableInTouchMode = false
        trackRv?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        trackRv?.clipToPadding = false

        // Tapping outside the panel closes it.
        backdrop?.setOnClickListener { hide() }
        tabAudio?.setOnClickListener { switchTab(Tab.AUDIO) }
        tabSubs?.setOnClickListener { switchTab(Tab.SUBTITLES) }

        // Only ACTION_DOWN is handled; the matching ACTION_UP returns false. DOWN posts focus to
        // row 0 through focusRow, and on the subtitles tab that row is Off.
        tabAudio?.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> { focusRow(0); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { tabSubs?.requestFocus(); true }
                KeyEvent.KEYCODE_BACK -> { hide(); true }
                else -> false
            }
        }
        // Mirrors the audio tab: LEFT returns to the audio tab, and RIGHT is not consumed, so it
        // falls through to the default focus search.
        tabSubs?.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> { focusRow(0); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { tabAudio?.requestFocus(); true }
                KeyEvent.KEYCODE_BACK -> { hide(); true }
                else -> false
            }
        }
    }

    // Focus a row by position after the next layout pass, falling back
    // to the first child when that row has no view holder yet.
    private fun focusRow(pos: Int) {
        val rv = trackRv ?: return
        // Posting defers the lookup until after pending layout, because right after a rebuild the
        // holder for pos may not exist yet.
        rv.post {
            val vh = rv.findViewHolderForAdapterPosition(pos)
            vh?.itemView?.requestFocus() ?: rv.getChildAt(0)?.requestFocus()
        }
    }

    /**
     * Each call re-reads tracks from the given player, so the rows reflect its selection at
     * opening time. Tabs and list are filled before root becomes visible. Focus moves to the
     * chosen tab only when the slide-in ends, so it does not land on a panel that is still moving.
     */
    fun show(exoPlayer: ExoPlayer, initialTab: Tab = Tab.AUDIO) {
        ensureInflated()
        player = exoPlayer
        currentTab = initialTab

        refreshTabs()
        rebuildTrackList()

        val r = root ?: return
        r.visibility = View.VISIBLE
        isVisible = true

        // Focus the selected tab, not always the first one
        val tabTarget = if (initialTab == Tab.SUBTITLES) tabSubs else tabAudio
        // Animates from the panel's current offset, which after a hide() is the off-screen
        // distance set there.
        panel?.animate()
            ?.translationX(0f)
            ?.setDuration(SLIDE_DURATION)
            ?.setInterpolator(DecelerateInterpolator())
            ?.withEndAction { tabTarget?.requestFocus() }
            ?.start()
    }

    /**
     * Does nothing if the layout was never inflated. The slide-out distance is the panel width but
     * at least 320 px, so an unmeasured panel with width 0 still moves 320 px. GONE and onHidden
     * wait for the animation to end.
     */
    fun hide() {
        val p = panel ?: return
        isVisible = false
        p.animate()
            .translationX(p.width.toFloat().coerceAtLeast(320f))
            .setDuration(200)
            .withEndAction {
                root?.visibility = View.GONE
                onHidden?.invoke()
            }
            .start()
    }

    private fun switchTab(tab: Tab) {
        // Choosing the active tab again is a no-op, so the current list and focus stay as they
        // are.
        if (currentTab == tab) return
        currentTab = tab
        refreshTabs()
        rebuildTrackList()
    }

    /**
     * Gives the active tab the highlight color and dims the other; nothing else changes.
     */
    private fun refreshTabs() {
        tabAudio?.setTextColor(if (currentTab == Tab.AUDIO) 0xFFFFD700.toInt() else 0x88FFFFFF.toInt())
        tabSubs?.setTextColor(if (currentTab == Tab.SUBTITLES) 0xFFFFD700.toInt() else 0x88FFFFFF.toInt())
    }

    /**
     * Rebuilds items for the current tab's track type from player.currentTracks. Subtitles get a
     * leading Off row with groupIndex -1, checked when the text track type is disabled. Rows
     * follow group order, then track order within each group.
     */
    private fun rebuildTrackList() {
        val p = player ?: return
        val type = if (currentTab == Tab.AUDIO) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
        items.clear()

        if (type == C.TRACK_TYPE_TEXT) {
            val isOff = p.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
            items.add(TrackItem(-1, -1, label = "Off", codec = "", isSelected = isOff, type = type))
        }

        // Counts tracks with neither a language nor a label, cumulatively across groups. For
        // tracks [English, untagged, untagged] the values passed are 0, 1 and 2, giving English,
        // Track 1 and Track 2. Tagged tracks ignore the value.
        var anonCount = 0
        for ((groupIndex, group) in p.currentTracks.groups.withIndex()) {
            if (group.type != type) continue
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                if (languageName(format) == null && format.label.isNullOrBlank()) anonCount++
                items.add(
                    TrackItem(
                        groupIndex = groupIndex,
                        trackIndex = i,
                        label = buildLabel(format, type, anonCount),
                        codec = buildCodecLabel(format, type),
                        isSelected = group.isTrackSelected(i),
                        type = type,
                    )
                )
            }
        }
        // The first rebuild creates the adapter around the shared items list; later rebuilds only
        // notify it.
        val a = adapter
        if (a == null) {
            adapter = TrackAdapter(items) { pos -> onTrackSelected(pos) }
            trackRv?.adapter = adapter
        } else {
            a.notifyDataSetChanged()
        }

        // Wrap to content height, then clamp to at most 240dp
        val rv = trackRv ?: return
        // Height is reset to WRAP_CONTENT on every rebuild, so a list clamped earlier can shrink
        // again for a shorter track set.
        val lp = rv.layoutParams
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        rv.layoutParams = lp
        rv.post {
            // At density 2.0 the cap is 480 px. The check runs in a post, after layout, when
            // rv.height has been measured.
            val maxH = (240f * rv.resources.displayMetrics.density).toInt()
            if (rv.height > maxH) {
                val lp2 = rv.layoutParams
                lp2.height = maxH
                rv.layoutParams = lp2
            }
        }
    }

    /**
     * Returns the human-readable language name when the track has a real
     * language tag, or null when it's untagged/undetermined.
     */
    private fun languageName(format: Format): String? {
        // Reduces the tag to its primary subtag: "EN-us" and "en_GB" both become "en". The display
        // name is in the device's default locale. Locale returns an unknown code unchanged, and
        // the equality check below treats that case as no language.
        val raw = format.language?.lowercase()?.trim()?.substringBefore('-')?.substringBefore('_') ?: return null
        if (raw in NO_LANG) return null
        // runCatching turns any exception from building the Locale into null.
        val displayName = runCatching { Locale(raw).displayLanguage }.getOrNull()
        return if (displayName.isNullOrBlank() || displayName.equals(raw, ignoreCase = true)) null else displayName
    }

    /**
     * Classify qualifiers (Forced / SDH / Commentary / Described)
     * from the per-track format label.
     */
    private fun qualifierOf(format: Format): String? {
        val label = format.label?.lowercase() ?: return null
        // Checks run in order, so a label containing both "forced" and "sdh" yields Forced.
        // Matching is by substring, so "descriptive" and "director commentary" both hit.
        return when {
            label.contains("forced") -> "Forced"
            label.contains("sdh") || label.contains("hearing") -> "SDH"
            label.contains("comment") -> "Commentary"
            label.contains("descri") -> "Described"
            else -> null
        }
    }

    /** Build a nice display label from a track format: the language display
     *  name, else the trimmed format label, else "Track N".
     *  `anonOrdinal` is the 1-based position of this track among unlabelled
     *  tracks of the same type, used only for the "Track N" fallback.
     */
    private fun buildLabel(format: Format, type: Int, anonOrdinal: Int): String {
        val langName = languageName(format)

        // Only audio rows get a channel tag. Counts 6 and 8 map to surround names, other positive
        // counts show as, for example, "3ch", and zero or a negative unset count adds nothing.
        val channelInfo = if (type == C.TRACK_TYPE_AUDIO) {
            when (format.channelCount) {
                1 -> "Mono"
                2 -> "Stereo"
                6 -> "5.1"
                8 -> "7.1"
                else -> if (format.channelCount > 0) "${format.channelCount}ch" else ""
            }
        } else ""

        val displayName = langName
            ?: format.label?.trim()?.takeIf { it.isNotBlank() }
            ?: "Track $anonOrdinal"

        // Qualifier (Forced / SDH / Commentary / Described), skipped when the
        // name already contains it.
        val qualifier = qualifierOf(format)?.takeIf { !displayName.contains(it, ignoreCase = true) }

        // Null parts drop out and the rest are joined by two spaces: English with 6 channels and
        // the label "Director commentary" gives "English  (Commentary)  5.1".
        return listOfNotNull(
            displayName,
            qualifier?.let { "($it)" },
            channelInfo.takeIf { it.isNotBlank() },
        ).joinToString("  ")
    }

    /** Build a human-readable codec/format badge. */
    private fun buildCodecLabel(format: Format, type: Int): String {
        // Keeps only the text before the first dot, so "mp4a.40.2" becomes "mp4a" and then AAC. A
        // null codecs string gives an empty badge, which the adapter hides.
        val codec = format.codecs?.split(".")?.firstOrNull() ?: return ""
        return if (type == C.TRACK_TYPE_AUDIO) {
            // Map codec codes to readable English names
            codec
                .replace("mp4a", "AAC")
                .replace("ac-3", "AC3")
                .replace("ec-3", "EAC3")
                .replace("opus", "Opus")
        } else codec
    }

    /**
     * pos indexes items, the same list the adapter shows; an out-of-range pos is ignored.
     */
    private fun onTrackSelected(pos: Int) {
        val p = player ?: return
        val item = items.getOrNull(pos) ?: return

        // -1 is the groupIndex that rebuildTrackList gives only to the Off row.
        if (item.groupIndex == -1) {
            // "Off" selected
            p.trackSelectionParameters = p.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        } else {
            val group = p.currentTracks.groups[item.groupIndex]
            // setOverrideForType replaces any earlier override of the same track type. For text
            // rows the type is also re-enabled, so choosing a track after Off takes effect.
            val override = TrackSelectionOverride(group.mediaTrackGroup, item.trackIndex)
            p.trackSelectionParameters = p.trackSelectionParameters
                .buildUpon()
                .setOverrideForType(override)
                .apply { if (item.type == C.TRACK_TYPE_TEXT) setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false) }
                .build()
        }

        // Update selection state row by row without a full rebuild
        items.forEachIndexed { i, trackItem ->
            val nowSelected = (i == pos)
            // The flags are set without waiting for the player to report new tracks. Only rows
            // whose flag flips are notified, typically the old and new selected rows.
            if (trackItem.isSelected != nowSelected) {
                trackItem.isSelected = nowSelected
                adapter?.notifyItemChanged(i)
            }
        }
    }

    /** A single track row in the list. */
    data class TrackItem(
        val groupIndex: Int,
        val trackIndex: Int,
        val label: String,
        val codec: String,
        var isSelected: Boolean,
        val type: Int,
    )

    /**
     * An inner class, so row key handlers can reach hide(), currentTab and the tab views of the
     * controller.
     */
    inner class TrackAdapter(
        private val items: List<TrackItem>,
        private val onSelect: (Int) -> Unit
    ) : RecyclerView.Adapter<TrackAdapter.VH>() {

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_track_picker_row, parent, false)
            return VH(v)
        }

        /**
         * Listeners are reassigned on every bind and read bindingAdapterPosition when the event
         * fires, so a recycled holder acts on the row it currently shows.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // Reset scale on recycled views that aren't focused, so they
            // don't stay scaled up.
            if (!holder.itemView.hasFocus()) {
                holder.itemView.scaleX = 1f
                holder.itemView.scaleY = 1f
            }
            holder.label.text = item.label
            holder.codec.text = item.codec
            // A blank codec removes the badge with GONE, while INVISIBLE keeps the check's space
            // in the layout.
            holder.codec.visibility = if (item.codec.isBlank()) View.GONE else View.VISIBLE
            holder.check.visibility = if (item.isSelected) View.VISIBLE else View.INVISIBLE
            holder.itemView.isSelected = item.isSelected
            // Gold for selected, white for unselected — no focus color change
            holder.label.setTextColor(if (item.isSelected) 0xFFFFDD8A.toInt() else 0xFFEDF3FF.toInt())

            // Subtle scale-on-focus
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                v.animate().cancel()
                // Cancelling first stops an unfinished scale from the previous focus change before
                // the new one starts.
                v.animate()
                    .scaleX(if (hasFocus) 1.02f else 1f)
                    .scaleY(if (hasFocus) 1.02f else 1f)
                    .setDuration(150)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }

            // A holder with no adapter position (-1) is coerced to row 0.
            holder.itemView.setOnClickListener { onSelect(holder.bindingAdapterPosition.coerceAtLeast(0)) }

            // Consume LEFT/RIGHT so they don't bubble up; BACK hides the panel,
            // UP on the first row returns to the current tab.
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> true
                    KeyEvent.KEYCODE_BACK -> { hide(); true }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Position 0, or -1 when unbound, counts as the first row; other rows
                        // return false, so the default focus search moves up.
                        if (holder.bindingAdapterPosition <= 0) {
                            val tabTarget = if (currentTab == Tab.AUDIO) tabAudio else tabSubs
                            tabTarget?.requestFocus()
                            true
                        } else false
                    }
                    else -> false
                }
            }
        }

        /**
         * Looks up the three row views once for each inflated row.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val check: TextView = v.findViewById(R.id.trackCheck)
            val label: TextView = v.findViewById(R.id.trackLabel)
            val codec: TextView = v.findViewById(R.id.trackCodec)
        }
    }

    /**
     * Removes the overlay view and releases the player reference; later calls that need the player
     * then return early.
     */
    fun destroy() {
        root?.let { container.removeView(it) }
        root = null
        player = null
    }
}

// Language codes that mean "no real language tag".
private val NO_LANG = setOf(
    "und", "mul", "mis", "zxx", "", "qaa",
)
