package com.obrivio.tv.ui

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * An `smb://[domain;][user[:password]@]host[:port]/share/path` URL taken apart for [SmbProxyServer]: the
 * credentials go to the CIFS context, the rest is the path jcifs opens.
 */
data class SmbUrl(
    val host: String,
    val port: Int?,
    val path: String,
    val username: String?,
    val password: String?,
    val domain: String?,
) {
    /** `smb://host[:port]/share/path`, without the credentials. */
    fun toSmbFilePath(): String = "smb://" + host + (port?.let { ":$it" } ?: "") + path

    companion object {
        /** Null when [raw] is not an smb:// URL with a host and a share. */
        fun parse(raw: String): SmbUrl? {
            val s = raw.trim()
            if (!s.startsWith("smb://", ignoreCase = true)) return null
            val rest = s.substring(6)
            val slash = rest.indexOf('/')
            // No slash at all, or a slash right after the scheme, means there is no host part.
            if (slash <= 0) return null
            val authority = rest.substring(0, slash)
            val path = rest.substring(slash)
            // A path of only slashes, such as "/", has no share and is refused.
            if (path.trim('/').isEmpty()) return null
            // lastIndexOf lets a password hold an '@'. For "WORK;bob:p%40ss@nas:445/media/a.mkv"
            // this gives userInfo "WORK;bob:p%40ss", host "nas", port 445, path "/media/a.mkv",
            // domain "WORK", user "bob" and password "p@ss".
            val at = authority.lastIndexOf('@')
            val userInfo = if (at >= 0) authority.substring(0, at) else null
            val hostPort = if (at >= 0) authority.substring(at + 1) else authority
            val colon = hostPort.lastIndexOf(':')
            val host = if (colon > 0) hostPort.substring(0, colon) else hostPort
            // A port that is not a number rejects the whole URL, and without a colon the port
            // stays null.
            val port = if (colon > 0) hostPort.substring(colon + 1).toIntOrNull() ?: return null else null
            if (host.isBlank()) return null
            var domain: String? = null
            var user: String? = null
            var pass: String? = null
            if (userInfo != null) {
                val semi = userInfo.indexOf(';')
                val creds = if (semi >= 0) userInfo.substring(semi + 1) else userInfo
                if (semi >= 0) domain = decode(userInfo.substring(0, semi))
                val c = creds.indexOf(':')
                user = decode(if (c >= 0) creds.substring(0, c) else creds)
                // Without a ':' the password is null, not empty.
                pass = if (c >= 0) decode(creds.substring(c + 1)) else null
            }
            return SmbUrl(host, port, path, user, pass, domain)
        }

        /**
         * A literal '+' is escaped first, so it survives as '+' instead of becoming URLDecoder's
         * space.
         */
        private fun decode(v: String): String = URLDecoder.decode(v.replace("+", "%2B"), StandardCharsets.UTF_8.name())
    }
}
