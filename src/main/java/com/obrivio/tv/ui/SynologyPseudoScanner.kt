/*
 * Reads the WebDAV settings from AppPreferences, runs a deep scan of the media root through
 * SynologyLibraryScanner, and saves the found hrefs back into the preferences as a JSON array of
 * url and title objects. It then records a timestamp and marks synology as the pseudo-TV source. A
 * blank base URL, or an exception inside the scan, comes back as a ScanResult with ok false and
 * count 0.
 */
package com.obrivio.tv.ui

import com.obrivio.tv.data.AppPreferences
import org.json.JSONArray
import org.json.JSONObject

object SynologyPseudoScanner {

    data class ScanResult(
        val ok: Boolean,
        val count: Int,
        val message: String
    )

    fun scanAndCache(
        prefs: AppPreferences,
        maxDepth: Int = 12,
        maxFiles: Int = 4000,
        onProgress: ((dirsVisited: Int, filesFound: Int, currentPath: String) -> Unit)? = null
    ): ScanResult {
        val baseUrl = prefs.webDavBaseUrl.trim()
        val username = prefs.webDavUsername.trim()
        val password = prefs.webDavPassword
        val root = prefs.pseudoTvMediaRootPath.trim().ifBlank { "/" }

        if (baseUrl.isBlank()) {
            return ScanResult(false, 0, "Missing WebDAV Base URL")
        }

        return runCatching {
            val client = SynologyWebDavClient(baseUrl, username, password)
            val scanner = SynologyLibraryScanner(client)
            scanner.testConnection(root)

            val scan = scanner.scanDeep(root, maxDepth = maxDepth, maxFiles = maxFiles, onProgress = onProgress)

            val arr = JSONArray()
            scan.files.forEach { href ->
                val title = href.substringAfterLast('/').substringBeforeLast('.').replace("%20", " ")
                arr.put(JSONObject().apply {
                    put("url", href)
                    put("title", title)
                })
            }
            val json = arr.toString()
            // These writes happen only after the scan succeeds, so a failed scan leaves the
            // previous cache and source untouched.
            prefs.pseudoTvSynologyCacheJson = json
            prefs.pseudoTvSynologyCacheTs = System.currentTimeMillis()
            prefs.pseudoTvSource = "synology"
            prefs.pseudoTvPreferSynology = true

            ScanResult(true, arr.length(), "Scan complete. Cached ${arr.length()} files.")
        }.getOrElse { e ->
            ScanResult(false, 0, "Scan failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
