/*
 * Sends one share to a single code, looking up the recipient's name unless the caller already
 * supplied it. It builds either a message or a suggestion payload and reports the outcome in a
 * toast. The recipient is added to recents only after the send succeeds.
 */
package com.obrivio.tv.share

import android.app.Activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun doSend(
    knownName: String?, activity: Activity, code: String, isMessage: Boolean, note: String?,
    type: String, contentId: String, title: String, posterUrl: String?
) {
    // Name lookup runs on the IO dispatcher.
    val name = knownName ?: withContext(Dispatchers.IO) { resolveShareName(code) }
    // A null name means the code does not exist, so nothing is sent.
    if (name == null) { ShareSheet.toast(activity, "Code not found: $code"); return }
    val fields = JSONObject()
    val kind = if (isMessage) {
        fields.put("text", (note ?: "").take(280)); "message"
    } else {
        fields.put("type", type); fields.put("contentId", contentId); fields.put("title", title)
        (posterUrl?.takeIf { it.isNotBlank() })?.let { fields.put("posterUrl", it) }
        (note?.trim()?.takeIf { it.isNotEmpty() })?.let { fields.put("note", it.take(280)) }
        "suggestion"
    }
    val ok = withContext(Dispatchers.IO) { sendShare(code, kind, fields) }
    if (ok) {
        ShareRecents.remember(activity, code, name)
        ShareSheet.toast(activity, "Sent to $name")
    } else {
        ShareSheet.toast(activity, "Couldn't send — try again")
    }
}
