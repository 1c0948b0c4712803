package com.obrivio.tv.ui.onboarding

import android.content.Context
import android.net.Uri
import com.obrivio.tv.admin.ActivationCoordinator
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.share.ShareCodeService
import java.time.Instant

/**
 * Parses activation deep links / M3U URLs into credentials and applies them.
 *
 * Supported forms:
 *   - hudsontv://onboard?user=NAME&pass=PASS[&server=HOST[:PORT]]
 *   - M3U URL: http(s)://HOST[:PORT]/get.php?username=U&password=P...
 *   - Any other Uri is opened as a local file and scanned for the `get.php?…` URL inside it.
 *
 * The stored base_url is port-qualified (scheme://host[:port]) with no path.
 */
object DeepLinkHandler {

    /** A parsed credential set ready to be persisted. */
    data class Credentials(val baseUrl: String, val username: String, val password: String)

    /** Parses and applies a deep-link Uri if it's a valid activation; returns true if applied. */
    fun handle(context: Context, uri: Uri?): Boolean {
        val creds = parse(context, uri) ?: return false
        if (creds.username.isBlank() || creds.password.isBlank()) return false
        apply(context, creds)
        return true
    }

    /** Pure parsing — no side effects. Returns null if the Uri isn't a recognized activation. */
    fun parse(context: Context, uri: Uri?): Credentials? {
        if (uri == null) return null
        val scheme = uri.scheme?.lowercase()
        return when {
            scheme == "hudsontv" && uri.host.equals("onboard", true) -> parseOnboard(uri)
            scheme == "http" || scheme == "https" -> parseM3uUrl(uri.toString())
            else -> parseM3uFile(context, uri)
        }
    }

    private fun parseOnboard(uri: Uri): Credentials? {
        val server = uri.getQueryParameter("server")?.trim().orEmpty()
        val user = uri.getQueryParameter("user")?.trim().orEmpty()
        val pass = uri.getQueryParameter("pass")?.trim().orEmpty()
        if (user.isBlank() || pass.isBlank()) return null
        return Credentials(normalizeBase(server), user, pass)
    }

    /** Extracts creds from an M3U `get.php` URL (from a tapped link or a scanned playlist). */
    private fun parseM3uUrl(raw: String): Credentials? {
        val u = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return null
        val user = u.getQueryParameter("username")?.trim().orEmpty()
        val pass = u.getQueryParameter("password")?.trim().orEmpty()
        if (user.isBlank() || pass.isBlank()) return null
        val host = u.host ?: return null
        val port = if (u.port > 0) ":${u.port}" else ""
        return Credentials("${u.scheme}://$host$port", user, pass)   // base_url: scheme://host[:port], no path
    }

    /** Opens a local M3U file and extracts credentials from its embedded `get.php?…` URL. */
    private fun parseM3uFile(context: Context, uri: Uri): Credentials? {
        val text = runCatching {
            context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { reader ->
                reader.lineSequence()
                    .map { it.trim() }
                    .firstOrNull { it.contains("get.php?username=", ignoreCase = true) }
            }
        }.getOrNull() ?: return null
        val urlMatch = Regex("""https?://\S*get\.php\?\S*""", RegexOption.IGNORE_CASE).find(text) ?: return null
        return parseM3uUrl(urlMatch.value)
    }

    /** Ensures a bare host gets a scheme and the port is preserved. Empty input → empty. */
    private fun normalizeBase(server: String): String {
        val trimmed = server.trim()
        if (trimmed.isBlank()) return ""
        val withScheme = if (trimmed.startsWith("http", true)) trimmed else "http://$trimmed"
        val u = runCatching { Uri.parse(withScheme) }.getOrElse { return withScheme }
        val host = u.host ?: return withScheme
        val port = if (u.port > 0) ":${u.port}" else ""
        return "${u.scheme}://$host$port"
    }

    private fun apply(context: Context, creds: Credentials) {
        val prefs = AppPreferences.get(context)
        prefs.baseUrl = creds.baseUrl
        prefs.username = creds.username
        prefs.password = creds.password
        prefs.onboardingComplete = true
        prefs.activatedAt = Instant.now().toString()
        prefs.providerMode = if (creds.baseUrl.isNotBlank()) "legacy" else "proxy"

        // Both are best-effort: activation succeeds even if they fail.
        runCatching { ShareCodeService.refresh() }
        runCatching { ActivationCoordinator.start(context) }
    }
}
