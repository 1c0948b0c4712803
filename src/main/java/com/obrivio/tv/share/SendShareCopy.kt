package com.obrivio.tv.share

import org.json.JSONObject

/**
 * Used once per recipient so one send can't alter the next one's fields.
 */
suspend fun sendShareCopy(code: String, kind: String, base: JSONObject): Boolean {
    // Each send gets its own copy of the shared fields.
    val copy = JSONObject(base.toString())
    return ShareCodeService.send(code, kind, copy)
}
