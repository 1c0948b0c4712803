/*
 * Pairs this device into a household over the local network by posting a JSON request with a
 * freshly generated public key to a peer's /pair endpoint, then decrypting the peer's reply with
 * the matching private key. join drives the whole flow and never throws. Each failure stage
 * (transport, decryption, apply) maps to its own user-facing message in a Result. The decrypted
 * payload goes to applyPayload, which adopts the household id and secret, stores any non-blank
 * credential fields, and then starts the progress and profile syncs.
 */
package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Joins a household from the client side: sends this device's public key to a
 * discovered peer (with a 6-digit PIN when the user also wants to import
 * account credentials), decrypts the reply, applies the received household
 * secret, and optionally installs transferred credentials.
 */
object HouseholdPairClient {

    private const val TAG = "HouseholdPair"
    private const val CONNECT_TIMEOUT_MS = 8_000
    /**
     * The read timeout is far longer than the connect timeout, so a slow host reply is tolerated
     * for up to 70 seconds once connected.
     */
    private const val READ_TIMEOUT_MS = 70_000

    data class Result(
        val success: Boolean,
        val hostLabel: String = "",
        val error: String = "",
    )

    private fun genPin(): String {
        /**
         * nextInt(900_000) yields 0 to 899_999, and adding 100_000 gives 100_000 to 999_999, so
         * the PIN always has six digits; for example, 0 becomes "100000".
         */
        val n = SecureRandom().nextInt(900_000) + 100_000
        return n.toString()
    }

    /**
     * Join the household at [peer]. Blocking — call off the main thread.
     * [includeCreds] asks the host for this provider's credentials along with
     * a generated PIN. [onPin] fires on the calling thread once the PIN has
     * been generated and should be shown to the user.
     */
    fun join(
        ctx: Context,
        peer: HouseholdLanService.Peer,
        includeCreds: Boolean = false,
        onPin: ((String) -> Unit)? = null,
    ): Result {
        val app = ctx.applicationContext
        // The key pair is made per call, and its private key is the only key used to open the
        // reply, so it must stay in scope until decryption.
        val kp = HouseholdCrypto.generateKeyPair()
        val pin = if (includeCreds) genPin() else ""
        // onPin runs before the request is sent, so the PIN can be shown while the request is
        // pending.
        if (pin.isNotEmpty()) onPin?.invoke(pin)
        val req = JSONObject().apply {
            put("deviceId", HouseholdIdentity.deviceId(app))
            put("label", HouseholdIdentity.deviceLabel(app))
            put("account", HouseholdIdentity.accountUser(app))
            put("pub", HouseholdCrypto.publicKeyB64(kp))
            put("wantCreds", includeCreds)
            put("pin", pin)
        }
        val respJson = try {
            val url = URL("http://${peer.ip}:${peer.port}/pair")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            val bytes = req.toString().toByteArray(Charsets.UTF_8)
            conn.outputStream.use { out -> out.write(bytes) }
            val code = conn.responseCode
            // Any status other than 200 returns from join here. A 403 gets its own message; other
            // codes are quoted, for example 500 gives "Pairing failed (HTTP 500)".
            if (code != HttpURLConnection.HTTP_OK) {
                // Reading the error body is wrapped so that a failure there doesn't fall into the
                // transport catch below.
                val msg = runCatching {
                    conn.errorStream?.bufferedReader()?.use { it.readText() }
                }.getOrNull()
                Log.i(TAG, "join rejected code=$code msg=$msg")
                return Result(
                    success = false,
                    hostLabel = peer.label,
                    error = if (code == HttpURLConnection.HTTP_FORBIDDEN) "Pairing was declined or timed out"
                    else "Pairing failed (HTTP $code)",
                )
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (ex: Throwable) {
            Log.w(TAG, "join transport error: ${ex.message}")
            return Result(false, peer.label, "Couldn't reach ${peer.label} on the network")
        }
        val payload = try {
            val envelope = JSONObject(respJson)
            // A malformed envelope and a failed decryption are reported the same way.
            JSONObject(HouseholdCrypto.open(envelope, kp.private))
        } catch (ex: Throwable) {
            Log.e(TAG, "decrypt failed", ex)
            return Result(false, peer.label, "Couldn't decrypt the pairing data")
        }
        return try {
            applyPayload(app, payload)
            // The host's own label in the payload takes precedence; the discovered peer label is
            // only the fallback.
            val hostLabel = payload.optString("hostLabel", peer.label)
            Log.i(TAG, "joined household via $hostLabel")
            Result(true, hostLabel = hostLabel)
        } catch (ex: Throwable) {
            Log.e(TAG, "apply failed", ex)
            Result(false, peer.label, "Couldn't apply the household settings")
        }
    }

    private fun applyPayload(ctx: Context, payload: JSONObject) {
        val householdId = payload.optString("householdId")
        val secret = payload.optString("secret")
        // The household is adopted only when both id and secret are present; otherwise this step
        // is skipped and credentials are still applied.
        if (householdId.isNotBlank() && secret.isNotBlank()) {
            HouseholdIdentity.adoptHousehold(ctx, householdId, secret, System.currentTimeMillis())
        }
        val creds = payload.optJSONObject("creds")
        if (creds != null) {
            val prefs = AppPreferences.get(ctx)
            // Only non-blank fields are written, so a missing field keeps the existing stored
            // value.
            creds.optString("baseUrl").takeIf { it.isNotBlank() }?.let { prefs.setBaseUrl(it) }
            creds.optString("username").takeIf { it.isNotBlank() }?.let { prefs.setUsername(it) }
            creds.optString("password").takeIf { it.isNotBlank() }?.let { prefs.setPassword(it) }
        }
        // Sync failures are swallowed, so they can't make join report failure after settings were
        // already stored.
        runCatching { VodProgressSyncManager.maybePullOnLaunch(ctx) }
        runCatching { HouseholdProfileSync.syncOnLaunch(ctx) }
    }
}
