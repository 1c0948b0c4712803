package com.obrivio.tv.data

import android.content.Context
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Inbound pairing endpoint: a new household device asks this TV for the
 * pairing payload, and the user on this TV approves or denies.
 *
 * Wire protocol (NanoHTTPD on port 8767):
 * - `POST /pair` body JSON `{deviceId, label, account, pub, wantCreds,
 *   pin}` where `pub` is the peer's public key. This TV's user sees an
 *   approve/deny prompt; on approve the reply is the pairing payload
 *   sealed to `pub` (see [HouseholdCrypto]); on deny / timeout
 *   `403 denied`.
 * - anything else → 404.
 *
 * The approval prompt and the pairing payload are injected through
 * [approver] and [payloadProvider].
 */
class HouseholdPairServer(private val appCtx: Context) : NanoHTTPD(HouseholdLanService.PAIR_PORT) {

    /** What the requesting device sends about itself. */
    data class Request(
        val deviceId: String,
        val label: String,
        val account: String,
        val wantCreds: Boolean = false,
        val pin: String = "",
    )

    /**
     * start(SOCKET_READ_TIMEOUT, false) uses a 5000 ms socket read timeout and a non-daemon thread. A failure
     * such as the port being taken is only logged, so the app keeps running without the pairing
     * endpoint.
     */
    fun startSafely() {
        runCatching { start(SOCKET_READ_TIMEOUT, false) }
            .onSuccess { Log.i(TAG, "pair server up on 8767") }
            .onFailure { Log.w(TAG, "pair server start failed: ${it.message}") }
    }

    override fun serve(session: IHTTPSession): Response {
        // trimEnd('/') lets "/pair/" match as well. Any other method or path gets 404 before the
        // body is read.
        if (session.method != Method.POST || session.uri.trimEnd('/') != "/pair") {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found")
        }
        return runCatching {
            val files = HashMap<String, String>()
            // parseBody stores the raw POST body under "postData". A missing body becomes "",
            // JSONObject("") throws, and the outer getOrElse turns that into 500.
            session.parseBody(files)
            val body = JSONObject(files["postData"].orEmpty())
            val req = Request(
                deviceId = body.optString("deviceId"),
                label = body.optString("label").ifBlank { "A TV" },
                account = body.optString("account"),
                wantCreds = body.optBoolean("wantCreds", false),
                pin = body.optString("pin"),
            )
            val pub = body.optString("pub")
            if (pub.isBlank()) return newFixedLengthResponse(
                Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "missing pub",
            )
            // Read the volatile hook once so the null check and the call use the same value.
            val approve = approver
            if (approve == null) {
                Log.w(TAG, "no approver set — rejecting pair from ${req.label}")
                return newFixedLengthResponse(
                    Response.Status.FORBIDDEN, MIME_PLAINTEXT, "not accepting",
                )
            }
            // Single-flight: one approval dialog at a time; a concurrent
            // request is rejected while another one is waiting.
            if (!inFlight.compareAndSet(false, true)) {
                Log.w(TAG, "busy — rejecting concurrent pair from ${req.label}")
                // Status.lookup may have no entry for 429, so fall back to 403.
                return newFixedLengthResponse(
                    Response.Status.lookup(429) ?: Response.Status.FORBIDDEN, MIME_PLAINTEXT, "busy",
                )
            }
            // The finally runs only once the flag is taken, so every exit after this point frees
            // the next pairing, including denial, timeout and exceptions.
            try {
                // Only the first answer from the prompt counts.
                val done = AtomicBoolean(false)
                val approved = AtomicBoolean(false)
                val latch = CountDownLatch(1)
                // The callback may run on any thread. If it fires after the timeout, it only sets
                // local flags that nothing reads any more.
                approve(req) { ok -> if (done.compareAndSet(false, true)) {
                    approved.set(ok); latch.countDown()
                }}
                // This blocks the NanoHTTPD worker thread for up to 60 s while the prompt is open.
                if (!latch.await(APPROVAL_TIMEOUT_S, TimeUnit.SECONDS)
                    || !approved.get()
                ) {
                    Log.i(TAG, "pair denied/timeout for ${req.label}")
                    return newFixedLengthResponse(
                        Response.Status.FORBIDDEN, MIME_PLAINTEXT, "denied",
                    )
                }

                val payload = (payloadProvider ?: ::defaultPayload)(appCtx)
                // Credentials only go to peers that ask for them.
                if (!req.wantCreds) payload.remove("creds")
                // Mark this household as shared before the payload ships.
                HouseholdIdentity.markShared(appCtx, System.currentTimeMillis())
                Log.i(TAG, "pair approved for ${req.label} — creds shared=${req.wantCreds}")
                // Seal to the peer's public key so the payload never
                // crosses the LAN in the clear.
                val sealed = HouseholdCrypto.seal(payload.toString(), pub)
                Log.i(TAG, "sealed payload to ${req.label}")
                newFixedLengthResponse(Response.Status.OK, "application/json", sealed.toString())
            } finally {
                inFlight.set(false)
            }
        }.getOrElse { e ->
            Log.e(TAG, "serve error", e)
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "error")
        }
    }

    companion object {
        private const val TAG = "HouseholdPair"

        /** UI hook: shows a prompt and reports the user's decision through
         *  the callback; only the first answer counts.
         *  Null = no UI attached → reject. */
        @Volatile var approver: ((Request, (Boolean) -> Unit) -> Unit)? = null

        /** Builds the pairing payload; null falls back to [defaultPayload]. */
        @Volatile var payloadProvider: ((Context) -> JSONObject)? = null

        /**
         * This lives in the companion, so the single-flight limit is shared by every server
         * instance in the process.
         */
        private val inFlight = AtomicBoolean(false)

        /** Ceiling on how long we hold the request waiting for a tap. */
        private const val APPROVAL_TIMEOUT_S = 60L

        /**
         * Holds the household secret and "creds". serve removes "creds" when the peer didn't set
         * wantCreds.
         */
        fun defaultPayload(ctx: Context): JSONObject {
            val prefs = com.obrivio.tv.data.AppPreferences.get(ctx)
            return JSONObject().apply {
                put("v", 1)
                put("householdId", HouseholdIdentity.householdId(ctx))
                put("secret", HouseholdIdentity.secretB64(ctx))
                put("hostLabel", HouseholdIdentity.deviceLabel(ctx))
                put("creds", JSONObject().apply {
                    put("baseUrl", prefs.baseUrl)
                    put("username", prefs.username)
                    put("password", prefs.password)
                })
            }
        }
    }
}
