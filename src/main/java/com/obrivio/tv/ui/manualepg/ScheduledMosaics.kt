/*
 * Lists the given scheduled mosaic events as tiles, sorted by their Long component. Each tile
 * opens a dialog to watch or delete its event, and the finished panel is installed as the current
 * tab.
 */
package com.obrivio.tv.ui.manualepg

import androidx.appcompat.app.AlertDialog

import com.obrivio.tv.R

internal fun SportsActivity.scheduledMosaics(w: List<Triple<WatchEvent, Long, Double>>) {
    val panel = screen(); panel.addView(h1(R.string.ms_mosaic_scheduled))
    // ordered by the Long (second) component
    w.sortedBy { it.second }.forEach { (ev, _, _) ->
        panel.addView(tile(ev.label, "${describeMosaic(ev.days)}  •  ${minsToStr(ev.startMin)}  •  ${ev.channels.size} streams", ImgSpec(R.drawable.ic_mosaic)) {
            // Delete removes the event from MosaicWatch and then calls showScheduledMosaics, so
            // the list is rebuilt without it.
            AlertDialog.Builder(this, style(R.style.AlertDialog_Premium)).setTitle(ev.label)
                .setItems(arrayOf(getString(R.string.top_watch))) { _, _ -> startWallEvent(ev) }
                .setNeutralButton(R.string.ms_fol_delete) { _, _ -> MosaicWatch.remove(this, ev.id); showScheduledMosaics() }
                .setNegativeButton(R.string.cancel, null).show()
        })
    }
    buildTab(panel)
}
