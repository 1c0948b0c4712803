/*
 * Walks a WebDAV folder tree breadth-first from a root path and collects the hrefs of media files.
 * It uses client.list at depth 1 for each folder and client.isMediaFileUrl to pick out files.
 * testConnection lists only the root. scanDeep is bounded by maxDepth and maxFiles and reports
 * progress once per folder it visits.
 */
package com.obrivio.tv.ui

import java.io.IOException
import java.util.ArrayDeque

class SynologyLibraryScanner(
    private val client: SynologyWebDavClient
) {

    data class ScanOutput(
        val files: List<String>,
        val foldersVisited: Int,
        val filesFound: Int
    )

    /**
     * The listing result is discarded. Any IOException from client.list reaches the caller.
     */
    @Throws(IOException::class)
    fun testConnection(rootPath: String) {
        client.list(rootPath, 1)
    }

    fun scanDeep(
        rootPath: String,
        maxDepth: Int = 12,
        maxFiles: Int = 4000,
        onProgress: ((foldersVisited: Int, filesFound: Int, currentPath: String) -> Unit)? = null
    ): ScanOutput {
        val normalizedRoot = normalizePath(rootPath)
        // This FIFO queue of path and depth pairs gives the breadth-first order, with the root at
        // depth 0.
        val queue = ArrayDeque<Pair<String, Int>>()
        queue.add(normalizedRoot to 0)

        val visited = HashSet<String>()
        val files = ArrayList<String>(minOf(maxFiles, 2048))
        var foldersVisited = 0

        // The loop ends when the queue is empty or the file limit is reached. With the default of
        // 4000, no folder is listed after the 4000th file.
        while (queue.isNotEmpty() && files.size < maxFiles) {
            val (currentPath, depth) = queue.removeFirst()
            val normalizedCurrent = normalizePath(currentPath)
            // A path already in visited is skipped, so a folder reached twice is listed only once.
            if (!visited.add(normalizedCurrent)) continue
            foldersVisited += 1
            onProgress?.invoke(foldersVisited, files.size, normalizedCurrent)

            // A failed listing counts as an empty folder, and the scan goes on.
            val entries = runCatching { client.list(normalizedCurrent, 1) }.getOrNull().orEmpty()
            for (entry in entries) {
                val href = entry.href.trim()
                if (href.isBlank()) continue
                // Skips any entry whose href ends with the current folder path, which includes the
                // folder's own entry.
                if (isSamePathish(href, normalizedCurrent)) continue

                if (entry.isCollection) {
                    // With maxDepth 12, folders at depth 12 are still listed, but their subfolders
                    // are not queued.
                    if (depth < maxDepth) {
                        queue.add(href to (depth + 1))
                    }
                } else if (client.isMediaFileUrl(href)) {
                    files.add(href)
                    // Leaves this folder's entries. The while condition then ends the scan.
                    if (files.size >= maxFiles) break
                }
            }
        }

        return ScanOutput(
            files = files,
            foldersVisited = foldersVisited,
            filesFound = files.size
        )
    }

    /**
     * For example, " movies " becomes "/movies", and a blank path becomes "/".
     */
    private fun normalizePath(path: String): String {
        val trimmed = path.trim()
        val withLeading = if (trimmed.isBlank()) "/" else trimmed
        return if (withLeading.startsWith("/")) withLeading else "/$withLeading"
    }

    private fun isSamePathish(href: String, folderPath: String): Boolean {
        val normalizedHref = href.trim().trimEnd(*charArrayOf())
        val normalizedFolder = folderPath.trim().trimEnd(*charArrayOf())
        return normalizedHref.endsWith(normalizedFolder)
    }
}
