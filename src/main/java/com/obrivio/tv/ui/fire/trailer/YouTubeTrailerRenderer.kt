/*
 * Plays a YouTube trailer in a shared WebView. It loads an inline HTML page built on the YouTube
 * IFrame API, then reports readiness, playback state and errors to a TrailerListener. After the
 * page finishes loading, a main-thread poll reads the player state through evaluateJavascript and
 * retries playback a limited number of times, while the page's own player events arrive through a
 * JavaScript bridge. Volume fades and the poll are delayed posts on one Handler, which play and
 * stop clear completely. The view stays transparent until the player first reports the playing
 * state, and then fades in.
 */
package com.obrivio.tv.ui.fire.trailer

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.obrivio.tv.R

import org.json.JSONObject

// YOUTUBE TRAILER PROVIDER BEHIND THE TrailerRenderer INTERFACE.
class YouTubeTrailerRenderer(
    seedWebView: WebView,
) : TrailerRenderer {
    private val tag = "FIRE_TRAILER"
    /**
     * All delayed work (fade steps, the deferred stop, the state poll) is posted here, so
     * removeCallbacksAndMessages(null) in play and stop drops all of it at once.
     */
    private val main = Handler(Looper.getMainLooper())
    private val webView = seedWebView

    private var listener: TrailerListener? = null
    /**
     * Set by play and cleared by stop; the state poll stops running once it is null or blank.
     */
    var currentVideoId: String? = null
        private set
    /**
     * Becomes true only through onState(1); it also ends the poll loop early.
     */
    var isPlaying = false
        private set
    /**
     * Retry throttle state for shouldRetryPlayback; play and stop reset it, so every trailer gets
     * a fresh budget.
     */
    private var lastRetryAtMs = 0L
    private var retryCount = 0
    /**
     * Kept so the poll can be removed on its own, without clearing fade posts.
     */
    private var statePoll: Runnable? = null

    /**
     * Decoded result of one poll: state holds the player state code as text or a marker such as
     * "na" or "err", and ready is true once player.getPlayerState exists.
     */
    data class StateSnapshot(
        val state: String,
        val ready: Boolean,
    )

    /**
     * Configuring first puts the bridge and clients in place; if the view already sits in a
     * FrameLayout, attachTo keeps it there and only hides it.
     */
    init {
        ensureConfigured(seedWebView)
        seedWebView.parent?.let { parent ->
            if (parent is FrameLayout) attachTo(parent)
        }
    }

    override fun setListener(listener: TrailerListener?) {
        this.listener = listener
    }

    /**
     * A View can have only one parent, so the view is removed from any other parent before it is
     * added at full size; in either case it ends hidden and transparent.
     */
    fun attachTo(container: FrameLayout) {
        if (webView.parent !== container) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            container.addView(
                webView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
        }
        webView.visibility = View.GONE
        webView.alpha = 0f
    }

    fun detach() {
        // Stopping first clears pending posts and unloads the page before the view leaves the
        // hierarchy.
        stop()
        webView.alpha = 0f
        (webView.parent as? ViewGroup)?.removeView(webView)
    }

    override fun play(source: TrailerSource) {
        // A source that is not a YouTubeKey, or a blank key, reports an error and leaves current
        // playback untouched; " abc " is trimmed to "abc".
        val key = (source as? TrailerSource.YouTubeKey)?.key?.trim().orEmpty()
        if (key.isBlank()) {
            listener?.onError("Missing YouTube key")
            return
        }
        // Drops leftover fade steps and any deferred stop() from an earlier fadeOutAndStop, which
        // would otherwise end the new trailer.
        main.removeCallbacksAndMessages(null)
        isPlaying = false
        currentVideoId = key
        cancelStatePoll()
        // Visible but transparent; onState(1) later animates alpha to 1.
        webView.visibility = View.VISIBLE
        webView.alpha = 0f
        lastRetryAtMs = 0L
        retryCount = 0
        // Undoes the onPause done by stop.
        webView.onResume()
        webView.loadDataWithBaseURL(
            "https://www.youtube.com",
            buildHtml(key),
            "text/html",
            "utf-8",
            null,
        )
    }

    /**
     * Unmutes and plays at once, then raises volume in six steps. With durationMs 600, base is 100
     * and volumes 16, 32, 48, 64, 80, 96 are set at 100 to 600 ms, so the ramp ends at 96.
     */
    override fun fadeInAudio(durationMs: Long) {
        webView.evaluateJavascript(
            "javascript:try{if(window.player){if(player.unMute){player.unMute();}if(player.playVideo){player.playVideo();}}}catch(e){}",
            null,
        )
        val steps = 6
        // The 20 ms floor means very short durations take longer than asked: 60 ms gives steps at
        // 20 to 120 ms.
        val base = (durationMs / steps).coerceAtLeast(20L)
        repeat(steps) { idx ->
            val percent = (idx + 1) * 16
            main.postDelayed(
                {
                    webView.evaluateJavascript(
                        "javascript:if(window.player&&player.setVolume){player.setVolume($percent);}",
                        null,
                    )
                },
                base * (idx + 1),
            )
        }
    }

    /**
     * Reverse ramp: with 600 ms, posts at 0, 100, …, 500 ms set 80, 64, 48, 32, 16 and 0, and only
     * the last one also pauses; stop() runs at durationMs.
     */
    override fun fadeOutAndStop(durationMs: Long) {
        val steps = 6
        val base = (durationMs / steps).coerceAtLeast(20L)
        repeat(steps) { idx ->
            val percent = (5 - idx) * 16
            val pause = if (idx == steps - 1) "if(window.player&&player.pauseVideo){player.pauseVideo();}" else ""
            main.postDelayed(
                {
                    webView.evaluateJavascript(
                        "javascript:if(window.player&&player.setVolume){player.setVolume($percent);}$pause",
                        null,
                    )
                },
                base * idx,
            )
        }
        main.postDelayed({ stop() }, durationMs)
    }

    override fun stop() {
        // Resets all playback state, so later poll runs or bridge-driven retries find no current
        // video.
        main.removeCallbacksAndMessages(null)
        cancelStatePoll()
        isPlaying = false
        currentVideoId = null
        lastRetryAtMs = 0L
        retryCount = 0
        webView.onPause()
        webView.evaluateJavascript(
            "javascript:if(window.player&&player.stopVideo){player.stopVideo();}",
            null,
        )
        // Loading about:blank unloads the player page; runCatching keeps a failed load from
        // skipping the hide below.
        runCatching { webView.loadUrl("about:blank") }
        webView.visibility = View.GONE
        webView.alpha = 0f
    }

    /**
     * Keeps the page and currentVideoId, leaving the paused frame fully opaque. Only the poll is
     * cancelled; fade posts already queued still run.
     */
    fun pauseBehindOverlay() {
        cancelStatePoll()
        isPlaying = false
        webView.evaluateJavascript(
            "javascript:try{if(window.player){if(player.setVolume){player.setVolume(0);}if(player.pauseVideo){player.pauseVideo();}}}catch(e){}",
            null,
        )
        webView.visibility = View.VISIBLE
        webView.alpha = 1f
    }

    override fun release() {
        stop()
        // The listener is cleared after stop, so no callback reaches it afterwards.
        listener = null
    }

    private fun ensureConfigured(view: WebView) {
        // The tag limits setup to once per renderer. The clients and bridge are bound to the
        // renderer that last configured the view.
        if (view.getTag(R.id.tag_youtube_configured) === this) return
        // JavaScript, DOM storage and autoplay without a user gesture let the player start with no
        // tap.
        with(view.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadsImagesAutomatically = true
            allowContentAccess = true
            allowFileAccess = true
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        view.setBackgroundColor(Color.TRANSPARENT)
        view.webViewClient = object : WebViewClient() {
            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                Log.i(tag, "TRAILER_WEB_PAGE_STARTED url=${url.orEmpty()}")
            }

            override fun onPageFinished(webView: WebView?, url: String?) {
                Log.i(tag, "TRAILER_WEB_PAGE_FINISHED url=${url.orEmpty()}")
                // Also fires for the about:blank page that stop loads; that poll returns at once
                // because currentVideoId is null by then.
                scheduleStatePoll()
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    Log.d(tag, "TRAILER_WEB_CONSOLE ${it.messageLevel()} ${it.message()}")
                }
                // Returning true marks the message as handled after logging it.
                return true
            }
        }
        // Exposed as window.HudsonTrailer, the name the page script checks before each call.
        view.addJavascriptInterface(Bridge(), "HudsonTrailer")
        view.setTag(R.id.tag_youtube_configured, this)
    }

    /**
     * Called by both the bridge and the poll, so the listener can get onReady several times for
     * one trailer.
     */
    fun onReady() {
        listener?.onReady()
    }

    /**
     * Codes follow the YouTube player states: 1 playing, 2 paused, 0 ended. Other codes, such as 3
     * buffering or -1 unstarted, are ignored here. Playing ends the poll and fades the view in
     * over 180 ms.
     */
    fun onState(code: Int) {
        when (code) {
            1 -> {
                isPlaying = true
                cancelStatePoll()
                webView.animate().alpha(1f).setDuration(180L).start()
                listener?.onPlaying()
            }
            2 -> {
                isPlaying = false
                listener?.onPaused()
            }
            0 -> {
                isPlaying = false
                listener?.onEnded()
            }
        }
    }

    private fun onError(reason: String?) {
        isPlaying = false
        cancelStatePoll()
        // A null or blank reason becomes "Trailer unavailable".
        listener?.onError(reason?.trim().orEmpty().ifBlank { "Trailer unavailable" })
    }

    /**
     * The first check runs 450 ms after page load, then one every 350 ms, for at most 24 runs
     * (about 8.5 s) or until isPlaying turns true.
     */
    private fun scheduleStatePoll() {
        cancelStatePoll()
        val poll = object : Runnable {
            private var attempts = 0
            override fun run() {
                // Returning here also ends the loop, since nothing is posted again.
                if (currentVideoId.isNullOrBlank()) return
                webView.evaluateJavascript(
                    "(function(){try{if(window.player&&player.getPlayerState){return JSON.stringify({state:String(player.getPlayerState()), ready:true});}return JSON.stringify({state:'na', ready:false});}catch(e){return JSON.stringify({state:'err', ready:false, error:String(e)});}})();",
                ) { raw ->
                    val payload = raw ?: ""
                    Log.d(tag, "TRAILER_WEB_STATE payload=$payload")
                    val snapshot = decodeStateSnapshot(payload)
                    // States 1, 0 and 2 map straight to onState. State 3, or any other state with
                    // ready true, counts as ready, and a retry is tried for -1, "undefined" or a
                    // blank state. For example, -1 with ready true retries at once, since
                    // lastRetryAtMs is 0, then no sooner than 1200 ms later, about every fourth
                    // poll.
                    when {
                        snapshot.state == "1" -> onState(1)
                        snapshot.state == "0" -> onState(0)
                        snapshot.state == "2" -> onState(2)
                        snapshot.state == "3" || snapshot.ready -> {
                            onReady()
                            if (
                                (snapshot.state == "-1" ||
                                    snapshot.state == "0" ||
                                    snapshot.state == "undefined" ||
                                    snapshot.state.isBlank()) &&
                                shouldRetryPlayback()
                            ) {
                                webView.evaluateJavascript(
                                    "javascript:try{if(window.player){if(player.loadVideoById){player.loadVideoById('${escapeJs(currentVideoId.orEmpty())}');}if(player.playVideo){player.playVideo();}}}catch(e){}",
                                    null,
                                )
                                lastRetryAtMs = System.currentTimeMillis()
                                retryCount += 1
                                Log.d(
                                    tag,
                                    "TRAILER_WEB_PLAY_RETRY attempt=$attempts state=${snapshot.state} ready=${snapshot.ready} videoId=${currentVideoId.orEmpty()}",
                                )
                            }
                        }
                    }
                }
                // The count and the repost happen right away, before the asynchronous result above
                // comes back.
                attempts += 1
                if (attempts < 24 && !isPlaying) {
                    main.postDelayed(this, 350L)
                }
            }
        }
        statePoll = poll
        main.postDelayed(poll, 450L)
    }

    private fun cancelStatePoll() {
        // Removes only the poll runnable; queued fade steps stay.
        statePoll?.let(main::removeCallbacks)
        statePoll = null
    }

    private fun shouldRetryPlayback(): Boolean {
        val now = System.currentTimeMillis()
        // At most three retries, each at least 1200 ms after the one before; the first passes at
        // once because play resets lastRetryAtMs to 0.
        return retryCount < 3 && (now - lastRetryAtMs) >= 1_200L
    }

    /**
     * A callback payload of "{\"state\":\"1\",\"ready\":true}" in outer quotes becomes
     * {"state":"1","ready":true} once the quotes are stripped and the escapes undone.
     */
    private fun decodeStateSnapshot(raw: String): StateSnapshot {
        // evaluateJavascript hands back the JSON as a quoted, escaped string literal.
        val normalized = raw.trim()
            .removePrefix("\"")
            .removeSuffix("\"")
            .replace("\\\\", "\\")
            .replace("\\\"", "\"")
        // A parse failure yields null and falls through to text matching; a missing state key
        // yields "".
        val parsed = runCatching {
            val json = JSONObject(normalized)
            StateSnapshot(
                state = json.optString("state"),
                ready = json.optBoolean("ready", false),
            )
        }.getOrNull()
        if (parsed != null) return parsed

        // Fall back to plain text matching when the payload is not valid JSON.
        val state = when {
            // Only the known codes are recognised; anything else leaves state "" and ready false
            // unless "ready":true appears.
            normalized.contains("\"state\":\"1\"") -> "1"
            normalized.contains("\"state\":\"2\"") -> "2"
            normalized.contains("\"state\":\"3\"") -> "3"
            normalized.contains("\"state\":\"0\"") -> "0"
            normalized.contains("\"state\":\"-1\"") -> "-1"
            else -> ""
        }
        val ready = normalized.contains("\"ready\":true")
        return StateSnapshot(state = state, ready = ready)
    }

    // Escapes a value for use inside a single-quoted JS string within an inline script.
    private fun escapeJs(value: String): String = value
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("<", "\\x3c")
        .replace("\n", "\\n")
        .replace("\r", "\\r")

    /**
     * The IFrame API script calls onYouTubeIframeAPIReady, which builds the player in the
     * full-screen div. onReady mutes it, so fadeInAudio controls the audible volume, tells the
     * bridge, then loads and plays the key at once, again at 700 ms and again at 1600 ms. State
     * and error events are passed on as strings. The key is escaped at each place it is inserted.
     */
    private fun buildHtml(key: String): String = """
            <html>
            <head>
              <meta name="viewport" content="width=device-width,height=device-height,initial-scale=1.0,maximum-scale=1.0,user-scalable=no" />
              <style>
                html, body { margin:0; padding:0; background:black; overflow:hidden; width:100%; height:100%; }
                #player { position:fixed; inset:0; width:100%; height:100%; }
              </style>
            </head>
            <body>
              <div id="player"></div>
              <script src="https://www.youtube.com/iframe_api"></script>
              <script>
                var player;
                function onYouTubeIframeAPIReady() {
                  player = new YT.Player('player', {
                    width:'100%',
                    height:'100%',
                    videoId:'${escapeJs(key)}',
                    playerVars:{
                      enablejsapi:1,
                      autoplay:1,
                      origin:'https://www.youtube.com',
                      playsinline:1,
                      controls:0,
                      rel:0,
                      modestbranding:1,
                      iv_load_policy:3,
                      fs:0
                    },
                    events:{
                      'onReady': onReady,
                      'onStateChange': onStateChange,
                      'onError': onError
                    }
                  });
                }
                function onReady(event) {
                  try { event.target.mute(); } catch(e) {}
                  try { event.target.setVolume(0); } catch(e) {}
                  if(window.HudsonTrailer && window.HudsonTrailer.onReady){
                    window.HudsonTrailer.onReady();
                  }
                  try { if (event.target.loadVideoById) { event.target.loadVideoById('${escapeJs(key)}'); } } catch(e) {}
                  try { event.target.playVideo(); } catch(e) {}
                  setTimeout(function() {
                    try { if (window.player && player.playVideo) { player.playVideo(); } } catch(e) {}
                  }, 700);
                  setTimeout(function() {
                    try {
                      if (window.player) {
                        if (player.loadVideoById) { player.loadVideoById('${escapeJs(key)}'); }
                        if (player.playVideo) { player.playVideo(); }
                      }
                    } catch(e) {}
                  }, 1600);
                }
                function onStateChange(event) {
                  if(window.HudsonTrailer && window.HudsonTrailer.onState){
                    window.HudsonTrailer.onState(String(event.data));
                  }
                }
                function onError(event) {
                  if(window.HudsonTrailer && window.HudsonTrailer.onError){
                    window.HudsonTrailer.onError(String(event.data || 'yt_error'));
                  }
                }
              </script>
            </body>
            </html>
        """.trimIndent()

    /**
     * JavascriptInterface methods are called on a WebView background thread, so each one posts
     * onto the view's UI thread before it touches renderer state.
     */
    private inner class Bridge {
        @JavascriptInterface
        fun onReady() {
            webView.post { this@YouTubeTrailerRenderer.onReady() }
        }

        @JavascriptInterface
        fun onState(state: String?) {
            // "1" becomes 1; null or non-numeric text such as "abc" is dropped.
            val code = state?.trim()?.toIntOrNull() ?: return
            webView.post { this@YouTubeTrailerRenderer.onState(code) }
        }

        @JavascriptInterface
        fun onError(reason: String?) {
            webView.post { this@YouTubeTrailerRenderer.onError(reason) }
        }
    }
}
