package com.obrivio.tv.watchparty

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Anonymous Firebase Auth via the Identity Toolkit REST API.
 *
 * Caches the ID token and refreshes it 5 minutes before expiry.
 */
object FirebaseAnonymousAuth {
    private const val TAG = "FbAnonAuth"
    // Refresh 5 minutes before the token actually expires.
    private const val REFRESH_BUFFER_MS = 5 * 60 * 1000L

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    private val mutex = Mutex()
    @Volatile private var idToken: String = ""
    @Volatile private var refreshToken: String = ""
    @Volatile private var expiresAtMs: Long = 0L

    /**
     * Returns the `?auth=` query suffix for a Firebase RTDB REST request.
     * Returns `?auth=<token>` if authenticated, or falls back to the legacy
     * secret when [WatchPartyConfig.FIREBASE_WEB_API_KEY] is blank or no token could be obtained.
     */
    suspend fun authParam(): String {
        if (WatchPartyConfig.FIREBASE_WEB_API_KEY.isBlank()) {
            // Fallback: use the legacy secret if no web API key is configured.
            return "?auth=${WatchPartyConfig.DB_LEGACY_SECRET}"
        }
        // A null token (failed refresh and sign-in) falls back to the legacy secret.
        return "?auth=${getValidToken() ?: WatchPartyConfig.DB_LEGACY_SECRET}"
    }

    /** Invalidate the cached token. */
    fun invalidateToken() {
        // The refresh token is kept, so the next call tries a refresh before a full sign-in.
        idToken = ""
        expiresAtMs = 0L
    }

    /**
     * The mutex makes concurrent callers wait for one refresh or sign-in, so they reuse its token
     * instead of each starting their own request.
     */
    private suspend fun getValidToken(): String? = mutex.withLock {
        val now = System.currentTimeMillis()
        // A token is reused only while more than 5 minutes remain. With expiresIn "3600" it is
        // served for 55 minutes, then renewed.
        if (idToken.isNotBlank() && now < expiresAtMs - REFRESH_BUFFER_MS) {
            return@withLock idToken
        }
        // Try to refresh with existing refresh token first.
        if (refreshToken.isNotBlank()) {
            val refreshed = refreshTokens()
            // A failed refresh falls through to a full sign-up, which replaces both stored tokens.
            if (refreshed != null) return@withLock refreshed
        }
        // Full sign-in if refresh failed or first use.
        signInAnonymously()
    }

    private suspend fun signInAnonymously(): String? = withContext(Dispatchers.IO) {
        val url = "https://identitytoolkit.googleapis.com/v1/accounts:signUp" +
            "?key=${WatchPartyConfig.FIREBASE_WEB_API_KEY}"
        val body = JSONObject().put("returnSecureToken", true).toString()
            .toRequestBody(jsonMedia)
        runCatching {
            client.newCall(
                Request.Builder().url(url).post(body).build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "signIn HTTP ${resp.code}: ${resp.body?.string()}")
                    return@runCatching null
                }
                // Missing fields, a non-numeric expiry or a null body all throw inside runCatching
                // and end up as null.
                val json = JSONObject(resp.body!!.string())
                storeTokens(json.getString("idToken"), json.getString("refreshToken"), json.getString("expiresIn").toLong())
            }
        }.onFailure { Log.w(TAG, "signIn failed: ${it.message}") }
            .getOrNull()
    }

    private suspend fun refreshTokens(): String? = withContext(Dispatchers.IO) {
        val url = "https://securetoken.googleapis.com/v1/token" +
            "?key=${WatchPartyConfig.FIREBASE_WEB_API_KEY}"
        val body = JSONObject()
            .put("grant_type", "refresh_token")
            .put("refresh_token", refreshToken)
            .toString()
            .toRequestBody(jsonMedia)
        runCatching {
            client.newCall(
                Request.Builder().url(url).post(body).build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "refresh HTTP ${resp.code}")
                    return@runCatching null
                }
                val json = JSONObject(resp.body!!.string())
                // The refresh endpoint returns snake_case fields, unlike the camelCase fields from
                // sign-up.
                storeTokens(json.getString("id_token"), json.getString("refresh_token"), json.getString("expires_in").toLong())
            }
        }.onFailure { Log.w(TAG, "refresh failed: ${it.message}") }
            .getOrNull()
    }

    private fun storeTokens(id: String, refresh: String, expiresInSec: Long): String {
        idToken = id
        refreshToken = refresh
        // expiresIn arrives as a string of seconds. For example, "3600" sets the expiry to now +
        // 3,600,000 ms.
        expiresAtMs = System.currentTimeMillis() + expiresInSec * 1_000L
        Log.d(TAG, "Token stored, expires in ${expiresInSec}s")
        return id
    }
}
