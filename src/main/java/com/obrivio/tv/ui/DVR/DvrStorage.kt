/*
 * Works out where DVR recordings are stored, names new recording files, turns them into content
 * URIs and deletes them. createRecordingFile calls pickRecordingDir, so the directory is created
 * before a file name is joined to it. Deletion tries the item's path first and then falls back to
 * its file: URI.
 */
package com.obrivio.tv.ui.DVR

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.obrivio.tv.data.AppPreferences
import java.io.File
import java.util.Locale

/**
 * DVR storage helpers.
 *
 * Storage policy:
 *  - App-specific external storage, falling back to internal files dir when unavailable.
 *  - Use /Android/data/<pkg>/files/Movies/HudsonDVR if the saved location is "Movies";
 *    otherwise /Android/data/<pkg>/files/HudsonDVR.
 */
object DvrStorage {

    fun pickRecordingDir(context: Context): File {
        val sel = AppPreferences.get(context).dvrSaveLocation.trim()
        // The saved location is trimmed and compared case-insensitively, so " Movies " picks the
        // Movies subfolder. A null external directory (storage unavailable) falls back to the
        // internal filesDir.
        val base: File = when (sel.lowercase(Locale.getDefault())) {
            "movies" -> context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            else -> context.getExternalFilesDir(null)
        } ?: context.filesDir

        val dir = File(base, "HudsonDVR")
        // The result of mkdirs is ignored, so a directory that already exists is fine.
        dir.mkdirs()
        return dir
    }

    fun createRecordingFile(context: Context, channelTitle: String, startedAtMs: Long): File {
        val dir = pickRecordingDir(context)
        // Removes every character other than letters, digits, space, underscore and hyphen, so
        // "News (HD)!" becomes "News HD". A title made only of symbols becomes "Recording".
        val safe = channelTitle
            .replace(Regex("[^a-zA-Z0-9 _-]"), "")
            .trim()
            .ifBlank { "Recording" }
        val name = "HudsonTV_${safe}_${startedAtMs}.ts"
        return File(dir, name)
    }

    /** Converts a local file to a shareable content URI string. */
    fun toContentUri(context: Context, file: File): String {
        return FileProvider.getUriForFile(context, context.packageName + ".dvrfiles", file).toString()
    }

fun delete(item: DvrRecordingCatalog.Item): Boolean {
        val p = item.path.trim()
        if (p.isNotBlank()) {
            try {
                val f = File(p)
                // If the file is missing, the delete fails or an exception is thrown, control
                // falls through to the URI attempt.
                val ok = f.exists() && f.delete()
                if (ok) return true
            } catch (_: Throwable) {
            }
        }

        val u = item.uri.trim()
        if (u.isNotBlank()) {
            return try {
                val parsed = Uri.parse(u)
                // Only file: URIs are deleted here. Content URIs and any other scheme return
                // false.
                if (parsed.scheme?.lowercase(Locale.getDefault()) == "file") {
                    val f = File(parsed.path ?: "")
                    f.exists() && f.delete()
                } else {
                    false
                }
            } catch (_: Throwable) {
                false
            }
        }

        return false
    }
}
