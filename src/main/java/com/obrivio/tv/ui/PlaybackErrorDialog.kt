/*
 * Shows the error dialog for a failed movie, series or player launch. showFor works out a Kind
 * from the saved credentials, an HTTP status or the exception text, then hands it to show. show
 * counts the failure, gets the headline, body and optional extra action for that Kind from
 * textsFor, and builds an AlertDialog with a Close button. It adds a Try Again button only when
 * the caller passes a retry callback.
 */
package com.obrivio.tv.ui

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.obrivio.tv.R
import com.obrivio.tv.admin.TelemetryCounters
import com.obrivio.tv.data.AppPreferences

/**
 * Centralized "what went wrong" dialog for movie/series/player launches.
 *
 * Pass in any [Throwable] — or an HTTP status code — and the dialog
 * classifies it to one of the [Kind]s and shows action-oriented copy.
 * When the caller passes an `onRetry` closure, a "Try Again" button
 * re-invokes it.
 */
object PlaybackErrorDialog {

    enum class Kind {
        NO_CREDS,        // provider creds blank — prompt to set up in Settings
        UNREACHABLE,     // network / DNS / connection
        AUTH,            // provider rejected the auth (401/403)
        NOT_FOUND,       // specific stream not in catalog (404)
        PROVIDER_DOWN,   // 5xx from provider
        DECODER,         // codec / decoder failure
        GENERIC,
    }

    /**
     * Dialog copy for one Kind. show unpacks it by position, so the property order must stay
     * headline, body, actionLabel, action. A null action means that Kind gets no extra button, and
     * its actionLabel is then never shown.
     */
    private data class Texts(
        val headline: String,
        val body: String,
        val actionLabel: String,
        val action: ((Activity) -> Unit)?,
    )

    /** Classify an error and the optional HTTP status, then show the dialog.
     *  Every kind includes a plain description of the most likely cause.
     *  If the user wants to retry the launch, pass [onRetry] — we'll render
     *  a Try Again button that invokes it. */
    fun showFor(
        activity: Activity,
        throwable: Throwable? = null,
        httpStatus: Int? = null,
        title: String = "",
        onRetry: (() -> Unit)? = null,
    ) {
        /**
         * Picks the Kind first and then shows the dialog, so a caller that already knows the Kind
         * can call show directly.
         */
        val k = classify(activity, throwable, httpStatus)
        show(activity, k, title, onRetry)
    }

    fun show(activity: Activity, kind: Kind, title: String = "", onRetry: (() -> Unit)? = null) {
        // Telemetry — every surfaced playback error dialog bumps a counter.
        runCatching {
            // Wrapped in runCatching so a telemetry failure can never stop the dialog from
            // appearing.
            TelemetryCounters.inc(activity.applicationContext, "vod_play_failures")
        }
        val density = activity.resources.displayMetrics.density
        // Turns dp into whole pixels. For example, with a density of 1.5, dp(20) is 30 px, and the
        // fraction is truncated.
        val dp = { value: Int -> (value * density).toInt() }
        val (headline, body, actionLabel, primaryAction) = textsFor(activity, kind)

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val px = dp(20)
            setPadding(px, dp(8), px, dp(8))

            // A blank title adds no header view, so only the body text sits under the headline.
            if (title.isNotBlank()) {
                addView(TextView(activity).apply {
                    text = title
                    setTextColor(0xFFFFD84D.toInt())
                    textSize = 12f
                    setPadding(0, 0, 0, dp(8))
                })
            }
            addView(TextView(activity).apply {
                text = body
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 14f
                setLineSpacing(0f, 1.2f)
            })
        }

        val builder = AlertDialog.Builder(activity, R.style.HudsonAlertDialog)
            .setTitle(headline)
            .setView(content)
            .setNegativeButton("Close", null)
            .setCancelable(true)

        // When a retry callback is given, Try Again takes the positive slot and the Kind's action
        // moves to the neutral slot. Otherwise the action itself takes the positive slot. Kinds
        // with a null action get only Close, plus Try Again when a retry callback is given.
        if (onRetry != null) {
            builder.setPositiveButton("Try Again") { _, _ -> onRetry() }
            if (primaryAction != null) {
                builder.setNeutralButton(actionLabel) { _, _ -> primaryAction(activity) }
            }
        } else if (primaryAction != null) {
            builder.setPositiveButton(actionLabel) { _, _ -> primaryAction(activity) }
        }

        builder.create().show()
    }

    private fun classify(
        activity: Activity,
        throwable: Throwable?,
        httpStatus: Int?,
    ): Kind {
        // The credential check comes first. If the base URL, username or password is blank, the
        // result is NO_CREDS even when an HTTP status or an exception is given.
        val prefs = AppPreferences.get(activity)
        if (prefs.baseUrl.isBlank() || prefs.username.isBlank() || prefs.password.isBlank()) {
            return Kind.NO_CREDS
        }
        // A status code takes priority over the throwable. For example, 502 gives PROVIDER_DOWN,
        // and 400 falls through to GENERIC without the exception being looked at.
        if (httpStatus != null) {
            return when (httpStatus) {
                401, 403 -> Kind.AUTH
                404 -> Kind.NOT_FOUND
                in 500..599 -> Kind.PROVIDER_DOWN
                else -> Kind.GENERIC
            }
        }
        if (throwable == null) return Kind.GENERIC
        // The class's simple name is added so that exceptions with a null message still match. For
        // example, a SocketTimeoutException with no message becomes " sockettimeoutexception",
        // which contains "timeout", so it is classed as UNREACHABLE.
        val msg = (throwable.message ?: "") + " " + throwable.javaClass.simpleName
        val lower = msg.lowercase()
        // The first branch that matches wins, so the order matters. For example, a message that
        // mentions both "connect" and "401" is classed as UNREACHABLE, not AUTH.
        return when {
            lower.contains("unknownhost") || lower.contains("no address") || lower.contains("unable to resolve") -> Kind.UNREACHABLE
            lower.contains("timeout") || lower.contains("timed out") || lower.contains("connect") -> Kind.UNREACHABLE
            lower.contains("codec") || lower.contains("mediacodec") || lower.contains("decoder") -> Kind.DECODER
            lower.contains("401") || lower.contains("403") || lower.contains("auth") -> Kind.AUTH
            lower.contains("404") -> Kind.NOT_FOUND
            // Matches any of the 500, 502, 503 or 504 substrings in the text, which gives
            // PROVIDER_DOWN.
            lower.contains("5") && (lower.contains("500") || lower.contains("502") || lower.contains("503") || lower.contains("504")) -> Kind.PROVIDER_DOWN
            else -> Kind.GENERIC
        }
    }

    /**
     * Maps each Kind to its fixed English copy and its optional button action. Each action gets
     * the activity the dialog was shown on.
     */
    private fun textsFor(activity: Activity, kind: Kind): Texts = when (kind) {
        // Any failure inside NavigationRouter.openSettings is caught by runCatching, so the button
        // then does nothing visible.
        Kind.NO_CREDS -> Texts(
            headline = "Add a provider to play this",
            body = "You don't have any Xtream provider credentials set up yet. Open Settings → Credentials and add your provider details to start watching.",
            actionLabel = "Open Settings",
            action = { act -> runCatching { NavigationRouter.openSettings(act) } },
        )
        // Go Back finishes the activity that showed the dialog.
        Kind.UNREACHABLE -> Texts(
            headline = "Can't reach your provider",
            body = "Your provider's server isn't responding. This usually means your internet is offline, a VPN is misconfigured, or the provider's host is temporarily unreachable. Check your Wi-Fi and try again.",
            actionLabel = "Go Back",
            action = { act -> act.finish() },
        )
        Kind.AUTH -> Texts(
            headline = "Provider rejected your account",
            body = "Your provider returned an authentication error. This usually means your subscription has expired, the username/password is wrong, or the account is over its device limit. Check Settings → Subscription Status, then contact your provider if it's not expired.",
            actionLabel = "Open Settings",
            action = { act -> runCatching { NavigationRouter.openSettings(act) } },
        )
        Kind.NOT_FOUND -> Texts(
            headline = "This title isn't available anymore",
            body = "Your provider no longer has this title, or it has been moved to a different category. Try browsing for it again or pick something else.",
            actionLabel = "Close",
            action = null,
        )
        Kind.PROVIDER_DOWN -> Texts(
            headline = "Your provider is having issues",
            body = "The provider returned a server error. Their service may be temporarily down. Wait a minute and try again — this usually clears itself within a few minutes.",
            actionLabel = "Go Back",
            action = { act -> act.finish() },
        )
        Kind.DECODER -> Texts(
            headline = "This stream can't play on this device",
            body = "Your TV's decoder couldn't handle this stream — likely a codec or resolution it doesn't support. Try a different episode, a lower quality, or another title.",
            actionLabel = "Close",
            action = null,
        )
        Kind.GENERIC -> Texts(
            headline = "Playback error",
            body = "Something went wrong starting this stream. Try again, or pick something else. If this keeps happening, check the Recent Stalls viewer in Settings → System for clues.",
            actionLabel = "Close",
            action = null,
        )
    }
}
