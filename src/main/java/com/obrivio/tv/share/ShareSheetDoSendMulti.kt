/*
 * Builds one message or suggestion payload and sends it to each recipient in turn, giving every
 * send its own copy. A failed send does not stop the later ones, and only recipients that succeed
 * are remembered. A single toast then summarises the outcome.
 */
package com.obrivio.tv.share

import android.app.Activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun doSendMulti(
    isMessage: Boolean, note: String?,
    type: String, contentId: String, title: String, posterUrl: String?,
    recipients: List<Pair<String, String>>, activity: Activity
) {
    val fields = JSONObject()
    val kind = if (isMessage) {
        fields.put("text", (note ?: "").take(280)); "message"
    } else {
        fields.put("type", type); fields.put("contentId", contentId); fields.put("title", title)
        (posterUrl?.takeIf { it.isNotBlank() })?.let { fields.put("posterUrl", it) }
        (note?.trim()?.takeIf { it.isNotEmpty() })?.let { fields.put("note", it.take(280)) }
        "suggestion"
    }
    var sentCount = 0
    var lastSentName: String? = null
    for ((code, name) in recipients) {
        // Sends run one after another on IO, and a failed recipient is skipped without notice.
        val ok = withContext(Dispatchers.IO) { sendShareCopy(code, kind, fields) }
        if (ok) { ShareRecents.remember(activity, code, name); sentCount++; lastSentName = name }
    }
    // For example, three recipients with two successes toast "Sent to 2 people", while a single
    // success names that recipient.
    if (sentCount == 0) {
        ShareSheet.toast(activity, "Couldn't send — try again")
    } else if (sentCount == 1) {
        ShareSheet.toast(activity, "Sent to $lastSentName")
    } else {
        ShareSheet.toast(activity, "Sent to $sentCount people")
    }
}
