package com.obrivio.tv.ui.DVR

import android.content.Context
import com.obrivio.tv.data.NasStore
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.net.MalformedURLException
import jcifs.CIFSContext
import jcifs.context.SingletonContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import jcifs.smb.SmbFileOutputStream

/**
 * Copies recordings to a NAS folder over SMB using the share credentials from [NasStore].
 * Apart from [browse], calls are best-effort and never throw on failure
 * (callers treat null as "stays local").
 */
object NasUploader {

    private fun cifs(cfg: NasStore.Config): CIFSContext = cifs(cfg.user, cfg.pass, cfg.domain)

    private fun cifs(user: String, pass: String, domain: String): CIFSContext {
        val base = SingletonContext.getInstance()
        return if (user.isNotBlank()) {
            base.withCredentials(NtlmPasswordAuthenticator(domain.takeIf { it.isNotBlank() }, user, pass))
        } else base
    }

    data class BrowseEntry(val name: String, val relPath: String)
    data class Remote(val name: String, val sizeBytes: Long, val modifiedMs: Long, val smbUrl: String)

    /**
     * Folders one level under [relPath] on the share, directories only, names sorted.
     * Empty when the listing is null; connection errors are thrown to the caller.
     */
    @Throws(MalformedURLException::class, SmbException::class)
    fun browse(host: String, user: String, pass: String, domain: String, relPath: String): List<BrowseEntry> {
        val ctx = cifs(user, pass, domain)
        val cleanRel = relPath.trim().trimStart(*charArrayOf()).let { if (it.isBlank()) "" else it.trimEnd(*charArrayOf()) + "/" }
        val url = "${host.trim()}/$cleanRel"
        val dir = SmbFile(url, ctx)
        val kids = dir.listFiles() ?: return emptyList()
        return kids
            .filter { runCatching { it.isDirectory }.getOrDefault(false) }
            .map { f ->
                val n = f.name.trimEnd(*charArrayOf())
                BrowseEntry(n, cleanRel + n + "/")
            }
            .sortedBy { it.name.lowercase() }
    }

    fun testConnection(context: Context): String? {
        val cfg = NasStore.get(context)
        if (!cfg.isComplete) return "Enter the server and share name first"
        return runCatching {
            val dir = SmbFile(NasStore.dirSmbUrl(cfg), cifs(cfg))
            if (!dir.exists()) dir.mkdirs()
            if (!dir.exists()) return@runCatching "Connected, but couldn't create the folder"
            null
        }.getOrElse { it.message?.take(120) ?: "Connection failed" }
    }

    /** Relative folder for a recording: <Channel>/<Show>/ (sanitized, sensible defaults). */
    private fun subPathFor(channel: String, show: String): String {
        val ch = sanitize(channel).ifBlank { "Unsorted" }
        val sh = sanitize(show).ifBlank { "Other" }
        return "$ch/$sh/"
    }

    /** Path of [smbUrl] relative to the NAS base URL (the "key" for sidecars/delete). */
    private fun relOf(cfg: NasStore.Config, smbUrl: String): String =
        smbUrl.removePrefix(NasStore.baseSmbUrl(cfg).trimEnd(*charArrayOf()) + "/")

    /** Copies [local] to the NAS under <Channel>/<Show>/; returns the remote smb URL, or
     *  null if not configured/off or it fails (file stays local). */
    fun offload(context: Context, local: File, displayName: String, channel: String = "", show: String = ""): String? {
        val cfg = NasStore.get(context)
        if (!cfg.enabled || !cfg.isComplete || !local.exists() || local.length() == 0L) return null
        return runCatching {
            val ctx = cifs(cfg)
            val sub = subPathFor(channel, show)
            SmbFile(NasStore.dirSmbUrl(cfg) + sub, ctx).also { if (!it.exists()) it.mkdirs() }
            val ext = local.extension.ifBlank { "" }
            val fileName = sanitize(displayName).ifBlank { local.nameWithoutExtension } + "." + ext
            val remote = SmbFile(NasStore.dirSmbUrl(cfg) + sub + fileName, ctx)
            FileInputStream(local).use { input -> SmbFileOutputStream(remote).use { output -> input.copyTo(output, 512 * 1024) } }
            NasStore.baseSmbUrl(cfg).trimEnd(*charArrayOf()) + "/" + sub + fileName
        }.getOrNull()
    }

    /**
     * Recordings on the NAS at any depth under the share (walks channel folders),
     * newest-first — so files are found regardless of Channel/Show structure.
     * Excludes sidecars; the walk is bounded (depth/count) so a huge share can't stall.
     */
    fun list(context: Context): List<Remote> {
        val cfg = NasStore.get(context)
        if (!cfg.isComplete) return emptyList()
        return runCatching {
            val dir = SmbFile(NasStore.dirSmbUrl(cfg), cifs(cfg))
            if (!dir.exists()) return emptyList()
            val base = NasStore.baseSmbUrl(cfg).trimEnd(*charArrayOf())
            val out = ArrayList<Remote>()
            walk(dir, base, "", out, 0)
            out.sortedByDescending { it.modifiedMs }
        }.getOrElse { emptyList() }
    }

    private fun walk(dir: SmbFile, base: String, dirRel: String, out: MutableList<Remote>, depth: Int) {
        if (depth > 4 || out.size > 1000) return
        val kids = runCatching { dir.listFiles() }.getOrNull() ?: return
        kids.forEach { child ->
            val name = child.name.trimEnd(*charArrayOf())
            val isDir = runCatching { child.isDirectory }.getOrDefault(false)
            if (isDir) {
                // Accumulate the path relative to the share root (not per-level names).
                walk(child, base, dirRel + name + "/", out, depth + 1)
            } else if ((name.endsWith("", true) || name.endsWith("", true)) && !name.endsWith(".meta", true)) {
                val size = runCatching { child.length() }.getOrDefault(0L)
                val mod = runCatching { child.lastModified() }.getOrDefault(0L)
                val smbUrl = base + "/" + dirRel + name
                out.add(Remote(name, size, mod, smbUrl))
            }
        }
    }

    /**
     * Opens an output stream on the NAS for [fileName] under <Channel>/<Show>/ so a
     * recording can be streamed straight to storage. Returns the
     * stream + remote smb URL, or null when NAS is off/incomplete or fails.
     */
    fun openSink(context: Context, fileName: String, channel: String = "", show: String = ""): Pair<OutputStream, String>? {
        val cfg = NasStore.get(context)
        if (!cfg.enabled || !cfg.isComplete) return null
        return runCatching {
            val ctx = cifs(cfg)
            val sub = subPathFor(channel, show)
            SmbFile(NasStore.dirSmbUrl(cfg) + sub, ctx).also { if (!it.exists()) it.mkdirs() }
            val base = sanitize(fileName.substringBeforeLast('.')).ifBlank { "Recording" }
            val remote = SmbFile(NasStore.dirSmbUrl(cfg) + sub + base + "", ctx)
            val out: OutputStream = SmbFileOutputStream(remote)
            out to (NasStore.baseSmbUrl(cfg).trimEnd(*charArrayOf()) + "/" + sub + base + "")
        }.getOrNull()
    }

    /** Free space on the share in bytes, or 0 when not configured. */
    fun freeSpace(context: Context): Long {
        val cfg = NasStore.get(context)
        if (!cfg.isComplete) return 0L
        return runCatching { SmbFile(NasStore.dirSmbUrl(cfg), cifs(cfg)).diskFreeSpace }.getOrDefault(0L)
    }

    /** Size in bytes of a NAS recording via its smb URL, or 0. */
    fun sizeOf(context: Context, smbUrl: String): Long {
        val cfg = NasStore.get(context)
        if (!cfg.isComplete) return 0L
        return runCatching { SmbFile(NasStore.dirSmbUrl(cfg) + relOf(cfg, smbUrl), cifs(cfg)).length() }.getOrDefault(0L)
    }

    /** Writes recording metadata as a sidecar `<file>.meta` next to the remote file. */
    fun writeSidecar(context: Context, smbUrl: String, json: String) {
        if (json.isBlank()) return
        val cfg = NasStore.get(context)
        if (!cfg.isComplete) return
        runCatching {
            val meta = SmbFile(NasStore.dirSmbUrl(cfg) + relOf(cfg, smbUrl) + ".meta", cifs(cfg))
            SmbFileOutputStream(meta).use { it.write(json.toByteArray()) }
        }
    }

    /** Reads a NAS recording's sidecar, or null. */
    fun readSidecar(context: Context, smbUrl: String): String? {
        val cfg = NasStore.get(context)
        if (!cfg.isComplete) return null
        return runCatching {
            val meta = SmbFile(NasStore.dirSmbUrl(cfg) + relOf(cfg, smbUrl) + ".meta", cifs(cfg))
            if (!meta.exists()) return null
            meta.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull()
    }

    /** Deletes a recording and its sidecar from the NAS. */
    fun deleteRemote(context: Context, smbUrl: String): Boolean {
        val cfg = NasStore.get(context)
        if (!cfg.isComplete) return false
        return runCatching {
            val rel = relOf(cfg, smbUrl)
            val rec = SmbFile(NasStore.dirSmbUrl(cfg) + rel, cifs(cfg))
            val ok = if (rec.exists()) { rec.delete(); true } else false
            runCatching { SmbFile(NasStore.dirSmbUrl(cfg) + rel + ".meta", cifs(cfg)).apply { if (exists()) delete() } }
            ok
        }.getOrDefault(false)
    }

    private fun sanitize(s: String) =
        s.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "").trim().replace(' ', '_').take(60)
            .let { name -> if (name.all { it == '.' }) "" else name }
}
