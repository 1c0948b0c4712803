/*
 * Gathers notifications from two sources on the IO dispatcher, merges them newest first and shows
 * them in a list dialog, or "No notifications" when there are none. Once the dialog is up it marks
 * both sources read and calls onRead.
 */
package com.obrivio.tv.ui

import android.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.data.NotificationCenter
import com.obrivio.tv.data.NotificationStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The homes' notification inbox (the classic home's bell, the TvBox Notifications): newest first; opening it marks all read, then [onRead] runs. */
internal fun AppCompatActivity.showNotificationInbox(onRead: () -> Unit = {}) {
    lifecycleScope.launch {
        val lines = withContext(Dispatchers.IO) {
            val ctx = this@showNotificationInbox
            // Each entry is paired with its timestamp so that both sources sort on one timeline.
            // Center entries show the title and subtitle; store entries show the title and body,
            // trimmed.
            val center = NotificationCenter.collect(ctx).map { it.timestampMs to "${it.title}\n${it.subtitle}" }
            val store = NotificationStore.all(ctx).map { it.timeMs to "${it.title}\n${it.body}".trim() }
            (center + store).sortedByDescending { it.first }.map { it.second }
        }
        AlertDialog.Builder(this@showNotificationInbox)
            .setTitle("Notifications")
            .setItems(if (lines.isEmpty()) arrayOf("No notifications") else lines.toTypedArray(), null)
            .setPositiveButton(android.R.string.ok, null)
            .show()
        // show() returns without waiting for the dialog to close, so everything counts as read as
        // soon as the list is displayed.
        NotificationCenter.markAllRead(this@showNotificationInbox)
        NotificationStore.markAllRead(this@showNotificationInbox)
        onRead()
    }
}
