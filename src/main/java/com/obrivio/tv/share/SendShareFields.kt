/*
 * Sends share fields to a code as given, without copying them.
 */
package com.obrivio.tv.share

import org.json.JSONObject

suspend fun sendShare(code: String, kind: String, fields: JSONObject): Boolean =
    ShareCodeService.send(code, kind, fields)
