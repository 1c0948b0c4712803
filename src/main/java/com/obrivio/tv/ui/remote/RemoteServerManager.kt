/*
 * Holds one embedded NanoHTTPD server and the pairing state shared with the rest of the app. start
 * creates the pairing manager and the server, then advertises the port and starts warm-up. route
 * answers /health and both pairing steps without a token and needs a valid token for everything
 * else. pending holds the pairing in progress; currentPairingCode, beginPairing and confirm
 * replace it under the object's lock, and a successful confirm clears it. View work is posted to
 * the main-thread handler because requests arrive on server threads.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obrivio.tv.admin.DeviceIdentity
import com.obrivio.tv.remote.RemoteDatasets
import com.obrivio.tv.remote.RemotePairingManager
import fi.iki.elonen.NanoHTTPD
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import org.json.JSONObject

/**
 * The phone-remote HTTP server (NanoHTTPD on the `hudson_remote` port, [RemoteConfig.port]) and its pairing
 * state. Run by [RemoteServerService] for the life of the process.
 *
 *  - `GET /health` — open; everything else needs the token from pairing (`Authorization: Bearer <token>`,
 *    `X-Remote-Token` or `?token=`).
 *  - `POST /pair/begin` → `{requestId}`, and the TV shows the code ([RemotePairingOverlay], [PairingCodeActivity]);
 *    `POST /pair/confirm {requestId, code}` → `{token}`, or 403 for a wrong code.
 *  - `GET /categories`, `/channels?categoryId=`, `/vod/categories?type=`, `/vod/items?type=&categoryId=&page=`,
 *    `/versions`, `/state`, `/datasets`, `/curated`, `/trending`: the catalogue feeds.
 *  - `POST /command {cmd, ...}`: handed to [RemoteCommandReceiver] as an `ACTION_REMOTE_COMMAND` broadcast.
 *  - `POST /chat {fromDeviceId, fromDeviceName, text}` shows the line over the TV ([ChatOverlayController]);
 *    `GET /chat?peer=&since=` returns the conversation.
 */
object RemoteServerManager {
    private const val TAG = "RemoteServerManager"
    /**
     * Broadcast only to this app's own package by the /command route.
     */
    const val ACTION_REMOTE_COMMAND = "com.obrivio.tv.ACTION_REMOTE_COMMAND"

    @Volatile private var appContext: Context? = null
    @Volatile private var server: Server? = null
    @Volatile private var pairing: RemotePairingManager? = null
    /**
     * The first value is the request id a phone confirms against; the second is the code shown on
     * the TV.
     */
    @Volatile private var pending: Pair<Long, String>? = null
    private val main = Handler(Looper.getMainLooper())

    @Synchronized
    fun start(context: Context) {
        // Because start is synchronized with this check, a second start while the server runs does
        // nothing.
        if (server != null) return
        val app = context.applicationContext
        appContext = app
        pairing = RemotePairingManager(app)
        val port = RemoteConfig.port(app)
        runCatching {
            // The server threads run as daemons. If start throws, advertising and warm-up are
            // skipped and server stays null, so a later start can retry.
            server = Server(port).also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
            RemoteNsdAdvertiser.start(app, port)
            RemoteWarmupManager.start(app)
            Log.i(TAG, "remote server on ${getServerUrl()}")
        }.onFailure { Log.w(TAG, "start failed on port $port: ${it.message}") }
    }

    @Synchronized
    fun stop() {
        // Stop errors are ignored so that advertising is still stopped.
        runCatching { server?.stop() }
        server = null
        RemoteNsdAdvertiser.stop()
    }

    fun getServerUrl(): String {
        val port = server?.listeningPort?.takeIf { it > 0 }
            ?: appContext?.let { RemoteConfig.port(it) } ?: RemoteConfig.DEFAULT_PORT
        return "http://${getLocalIpAddress() ?: "127.0.0.1"}:$port"
    }

    /** The first site-local IPv4 address of an interface that is up, or null with no LAN. */
    fun getLocalIpAddress(): String? = runCatching {
        // Any exception while listing interfaces gives null.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?.hostAddress
    }.getOrNull()

    /** The code the phone has to type; a pairing is begun when none is pending. */
    @Synchronized
    fun currentPairingCode(): String {
        // The pending code is returned unchanged until a confirm succeeds or a new pairing
        // replaces it.
        pending?.let { return it.second }
        // Creates the manager if start has not, as long as a context is known.
        val mgr = pairing ?: appContext?.let { RemotePairingManager(it).also { m -> pairing = m } } ?: return ""
        return mgr.beginPairing().also { pending = it }.second
    }

    @Synchronized
    private fun beginPairing(): Long {
        // Each begin replaces any pending pairing, so a code shown earlier is no longer returned
        // by currentPairingCode.
        val p = pairing!!.beginPairing()
        pending = p
        return p.first
    }

    @Synchronized
    private fun confirm(requestId: Long, code: String): String? =
        pairing!!.confirm(requestId, code)?.also { pending = null }

    private class Server(port: Int) : NanoHTTPD(port) {
        /**
         * Any throwable from routing is logged and answered as a 500 JSON error.
         */
        override fun serve(session: IHTTPSession): Response = try {
            route(session)
        } catch (t: Throwable) {
            Log.w(TAG, "serve ${session.uri} failed", t)
            json(Response.Status.INTERNAL_ERROR, JSONObject().put("error", t.message ?: "error"))
        }

        private fun route(session: IHTTPSession): Response {
            // Answers 503 until start has stored the context.
            val ctx = appContext ?: return json(Response.Status.SERVICE_UNAVAILABLE, JSONObject().put("error", "not ready"))
            // Trailing slashes are ignored, so /health/ matches /health.
            val uri = session.uri.trimEnd('/')
            val post = session.method == Method.POST
            if (uri == "/health") return json(Response.Status.OK, RemoteApiController.healthJson())
            // Both pairing steps run before the token check, since a phone has no token yet.
            if (post && uri == "/pair/begin") {
                val id = beginPairing()
                // Shows the code on the main thread, and only when an activity is in front.
                main.post { ChatOverlayController.foregroundActivity?.let { RemotePairingOverlay.show(it) } }
                return json(Response.Status.OK, JSONObject().put("requestId", id))
            }
            if (post && uri == "/pair/confirm") {
                val body = body(session)
                // A missing requestId reads as -1.
                val token = confirm(body.optLong("requestId", -1L), body.optString("code"))
                    ?: return json(Response.Status.FORBIDDEN, JSONObject().put("error", "bad code"))
                main.post { RemotePairingOverlay.hide() }
                return json(Response.Status.OK, JSONObject().put("token", token))
            }
            // Header names are looked up in lower case, as NanoHTTPD stores them. A present
            // Authorization header wins even without a Bearer prefix; otherwise X-Remote-Token is
            // used, then the token query parameter.
            val token = session.headers["authorization"]?.removePrefix("Bearer ")?.trim()
                ?: session.headers["x-remote-token"] ?: param(session, "token")
            // Comparing with true also rejects the request when no pairing manager exists.
            if (pairing?.validateToken(token) != true) {
                return json(Response.Status.UNAUTHORIZED, JSONObject().put("error", "not paired"))
            }
            // Routes without a POST check answer any method. /command and the first /chat branch
            // need POST, so a GET /command is not found and a GET /chat lists the conversation.
            return when {
                uri == "/categories" -> json(Response.Status.OK, RemoteApiController.categoriesJson())
                uri == "/channels" -> json(Response.Status.OK, RemoteApiController.channelsJson(param(session, "categoryId").orEmpty()))
                uri == "/vod/categories" -> json(Response.Status.OK, RemoteApiController.vodCategoriesJson(param(session, "type").orEmpty()))
                uri == "/vod/items" -> json(
                    Response.Status.OK,
                    RemoteApiController.vodItemsJson(
                        param(session, "type").orEmpty(),
                        param(session, "categoryId").orEmpty(),
                        param(session, "page")?.toIntOrNull() ?: 1,
                    ),
                )
                uri == "/versions" -> json(Response.Status.OK, JSONObject(RemoteCatalogStore.versions))
                uri == "/state" -> json(Response.Status.OK, stateJson())
                uri == "/datasets" -> json(Response.Status.OK, RemoteDatasets.snapshotJson())
                uri == "/curated" -> json(Response.Status.OK, CuratedMoviesEngine.getCuratedMoviesJson(ctx))
                uri == "/trending" -> json(Response.Status.OK, TrendingEngine.getTrendingJson(ctx))
                post && uri == "/command" -> {
                    val raw = body(session)
                    if (raw.optString("cmd").isBlank()) return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "missing cmd"))
                    // The caller's id is echoed back, or a random UUID when it is blank. The whole
                    // body travels as JSON text in extra_cmd.
                    val id = raw.optString("id").ifBlank { UUID.randomUUID().toString() }
                    ctx.sendBroadcast(Intent(ACTION_REMOTE_COMMAND).apply {
                        setPackage(ctx.packageName)
                        putExtra("extra_cmd", raw.toString())
                        putExtra("extra_cmd_id", id)
                    })
                    json(Response.Status.OK, JSONObject().put("ok", true).put("id", id))
                }
                post && uri == "/chat" -> {
                    val b = body(session)
                    if (b.optString("text").isBlank()) return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "empty"))
                    // Stored as a message from the phone to this TV's device id before it is
                    // shown.
                    val msg = RemoteChatStore.appendMessage(
                        ctx,
                        fromDeviceId = b.optString("fromDeviceId"),
                        fromDeviceName = b.optString("fromDeviceName"),
                        toDeviceId = DeviceIdentity.getDeviceId(ctx),
                        toDeviceName = RemoteCatalogStore.deviceName,
                        text = b.optString("text"),
                    )
                    // Shown as a toast only when an activity is in front.
                    main.post { ChatOverlayController.show(msg) }
                    json(Response.Status.OK, RemoteChatStore.asJson(msg))
                }
                uri == "/chat" -> {
                    // A missing or non-numeric since reads as 0.
                    val list = RemoteChatStore.listConversation(
                        ctx,
                        DeviceIdentity.getDeviceId(ctx),
                        param(session, "peer").orEmpty(),
                        param(session, "since")?.toLongOrNull() ?: 0L,
                    )
                    json(Response.Status.OK, JSONObject().put("messages", RemoteChatStore.asJsonArray(list)))
                }
                else -> json(Response.Status.NOT_FOUND, JSONObject().put("error", "not found"))
            }
        }

        private fun stateJson(): JSONObject {
            // No recorded state gives an empty object.
            val s = RemoteCatalogStore.state ?: return JSONObject()
            return JSONObject().apply {
                put("screen", s.screen); put("playbackMode", s.playbackMode); put("contentType", s.contentType)
                put("providerId", s.providerId); put("tmdbId", s.tmdbId); put("title", s.title)
                put("channelId", s.channelId); put("channelIndex", s.channelIndex); put("progressMs", s.progressMs)
                put("durationMs", s.durationMs); put("isPlaying", s.isPlaying); put("isBuffering", s.isBuffering)
                put("updatedAtMs", s.updatedAtMs)
            }
        }

        private fun param(session: IHTTPSession, name: String): String? = session.parameters[name]?.firstOrNull()

        private fun body(session: IHTTPSession): JSONObject {
            val files = HashMap<String, String>()
            // NanoHTTPD puts the raw POST body under postData. A missing or invalid body becomes
            // an empty object, so every field then reads as its default.
            session.parseBody(files)
            return runCatching { JSONObject(files["postData"].orEmpty()) }.getOrDefault(JSONObject())
        }

        private fun json(status: Response.Status, obj: JSONObject): Response =
            newFixedLengthResponse(status, "application/json", obj.toString())
    }
}
