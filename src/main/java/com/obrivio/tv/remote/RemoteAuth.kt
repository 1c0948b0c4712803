/*
 * Issues random 32-character hex tokens and keeps every one issued in a private shared-preferences
 * string set, so a token stays valid across restarts until removed from that set.
 */
package com.obrivio.tv.remote

import android.content.Context
import java.util.UUID

class RemoteAuth(private val context: Context) {

    private val sp = context.getSharedPreferences("hudson_remote_auth", Context.MODE_PRIVATE)

    fun issueToken(): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        // The set from getStringSet must not be changed in place, so it is copied before adding;
        // apply() writes asynchronously.
        val set = sp.getStringSet(KEY_TOKENS, emptySet())?.toMutableSet() ?: mutableSetOf()
        set.add(token)
        sp.edit().putStringSet(KEY_TOKENS, set).apply()
        return token
    }

    fun isValid(token: String?): Boolean {
        val t = token?.takeIf { it.isNotBlank() } ?: return false
        val set = sp.getStringSet(KEY_TOKENS, emptySet()) ?: emptySet()
        return set.contains(t)
    }

    companion object {
        private const val KEY_TOKENS = "tokens"
    }
}
