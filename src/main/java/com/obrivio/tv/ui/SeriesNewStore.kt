package com.obrivio.tv.ui

import org.json.JSONArray

/**
 * Items are trimmed and blank ones dropped, so the list may be shorter.
 */
private fun JSONArray.toStringList(): List<String> {
    val out = ArrayList<String>(length())
    for (i in 0 until length()) {
        val s = optString(i).trim()
        if (s.isNotBlank()) out.add(s)
    }
    return out
}

private fun JSONArray.toMutableStringList(): MutableList<String> {
    return toStringList().toMutableList()
}
