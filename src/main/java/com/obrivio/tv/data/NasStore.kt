/*
 * Keeps NAS recording-offload settings in a private SharedPreferences file and turns them into SMB
 * target strings. get reads every key into an immutable Config and save writes one back. isActive
 * re-reads storage on each call, so it reflects the latest save. baseSmbUrl and dirSmbUrl only
 * format strings from a Config and touch neither storage nor network.
 */
package com.obrivio.tv.data

import android.content.Context
import android.content.SharedPreferences
import java.net.URLEncoder

/**
 * NAS recording offload settings.
 */
object NasStore {

    private const val PREFS = "hudson_nas_store"

    // Keys
    private const val K_ENABLED = "enabled"
    private const val K_HOST = "host"          // e.g. 192.168.1.50 or nas.local
    private const val K_SHARE = "share"        // shared folder on the NAS
    private const val K_PATH = "path"          // sub-path inside the share, e.g. "HudsonDVR"
    private const val K_USER = "user"
    private const val K_PASS = "pass"
    private const val K_DOMAIN = "domain"      // optional (Workgroup)
    private const val K_DELETE_LOCAL = "delete_local"
    private const val K_DIRECT = "record_direct"

    data class Config(
        val enabled: Boolean,
        val host: String,
        val share: String,
        val subPath: String,
        val user: String,
        val pass: String,
        val domain: String,
        val deleteLocalAfterOffload: Boolean,
        val recordDirectToNetwork: Boolean,
    ) {
        /**
         * Credentials are optional here, so a host and share with no user still count as complete.
         */
        val isComplete: Boolean
            get() = host.isNotBlank() && share.isNotBlank()
    }

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Fresh-install defaults are disabled, subPath "HudsonDVR", and both delete-local and
     * record-direct on; a saved blank path stays blank.
     */
    fun get(c: Context): Config {
        val p = prefs(c)
        return Config(
            enabled = p.getBoolean(K_ENABLED, false),
            host = p.getString(K_HOST, "") ?: "",
            share = p.getString(K_SHARE, "") ?: "",
            subPath = p.getString(K_PATH, "HudsonDVR") ?: "",
            user = p.getString(K_USER, "") ?: "",
            pass = p.getString(K_PASS, "") ?: "",
            domain = p.getString(K_DOMAIN, "") ?: "",
            deleteLocalAfterOffload = p.getBoolean(K_DELETE_LOCAL, true),
            recordDirectToNetwork = p.getBoolean(K_DIRECT, true),
        )
    }

    fun save(c: Context, cfg: Config) {
        // Host, share, path and domain are trimmed, but user and pass are stored as typed; apply()
        // writes asynchronously, yet a following get sees the new values.
        prefs(c).edit()
            .putBoolean(K_ENABLED, cfg.enabled)
            .putString(K_HOST, cfg.host.trim())
            .putString(K_SHARE, cfg.share.trim())
            .putString(K_PATH, cfg.subPath.trim())
            .putString(K_USER, cfg.user)
            .putString(K_PASS, cfg.pass)
            .putString(K_DOMAIN, cfg.domain.trim())
            .putBoolean(K_DELETE_LOCAL, cfg.deleteLocalAfterOffload)
            .putBoolean(K_DIRECT, cfg.recordDirectToNetwork)
            .apply()
    }

    /** True when NAS is enabled AND host and share are configured. */
    fun isActive(c: Context): Boolean {
        val cfg = get(c)
        return cfg.enabled && cfg.isComplete
    }

    /**
     * Builds the SMB target: [domain;]user:pass@host/share/subPath, with domain, user and pass
     * percent-encoded.
     */
    fun baseSmbUrl(cfg: Config): String {
        val auth = if (cfg.user.isNotBlank()) {
            val d = if (cfg.domain.isNotBlank()) "${encode(cfg.domain)};" else ""
            "$d${encode(cfg.user)}:${encode(cfg.pass)}@"
        } else ""
        val path = cfg.subPath.trim(*charArrayOf())
        val pathPart = if (path.isNotBlank()) "/$path" else ""
        return "$auth${cfg.host}/${cfg.share}$pathPart"
    }

    /**
     * URLEncoder turns a space into "+" and a literal plus into "%2B", so this replace only
     * rewrites spaces, e.g. "my pass" becomes "my%20pass".
     */
    private fun encode(v: String) = URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    /**
     * Same target without credentials, forced to a directory (trailing slash).
     */
    fun dirSmbUrl(cfg: Config): String {
        val sub = cfg.subPath.trim(*charArrayOf())
        // A blank subPath yields nas.local/media/, and HudsonDVR yields
        // nas.local/media/HudsonDVR/.
        val tail = if (sub.isBlank()) "" else "$sub/"
        return "${cfg.host}/${cfg.share}/$tail"
    }

    /** Length of one recording, in minutes. */
    const val RECORDING_MINUTES: Int = 30

    /** Rough per-recording byte estimate. */
    const val BYTES_PER_RECORDING: Long = 1_610_612_736L   // 1.5 GiB
}
