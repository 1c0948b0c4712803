package com.obrivio.tv.ui.timeshift

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Writer de timeshift local.
 *
 * Usa HttpURLConnection e grava segmentos .ts manualmente:
 *   conecta na URL → lê bytes em loop e agrupa em segmentos de ~segmentDurationSec segundos
 *              → persiste seg_N.ts + buffer.m3u8 atualizado a cada segmento
 *
 * Formato do buffer gerado:
 *   <channel>/seg_000000000.ts
 *   <channel>/seg_000000001.ts
 *   <channel>/buffer.m3u8
 *
 * Metadados do canal sao gravados via TimeshiftStorage.writeMeta.
 */
class TimeshiftWriter(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {

    private val tag = "TimeshiftWriter"

    @Volatile private var channelKey: String? = null
    @Volatile private var monitorJob: Job? = null
    @Volatile private var running: Boolean = false
    @Volatile private var mediaSequence: Long = 0L
    @Volatile private var segmentDurationSec: Int = 4
    @Volatile private var maxBytes: Long = 0L

    fun isRunning(): Boolean = running

    data class RollingStats(
        val channelKey: String,
        val totalBytes: Long,
        val maxBytes: Long,
        val availableDurationMs: Long,
        val segmentCount: Int,
        val evictedPausedPoint: Boolean
    )

    fun start(
        context: Context,
        streamUrl: String,
        channelKey: String,
        maxBytes: Long,
        segmentDurationSec: Int = 4,
        onStats: ((RollingStats) -> Unit)? = null,
        onStartFailed: ((String) -> Unit)? = null
    ): Boolean {
        /**
         * A call while capture is running reports success but keeps the current channel, URL and
         * settings.
         */
        if (running) return true
        if (streamUrl.isBlank()) {
            onStartFailed?.invoke("empty_stream_url")
            return false
        }

        val sanitizedKey = TimeshiftStorage.sanitizeChannelKey(channelKey)
        val channelDir = TimeshiftStorage.channelDir(context, sanitizedKey)
        /**
         * The channel is wiped so that file numbering restarts at 0 together with mediaSequence.
         */
        TimeshiftStorage.clearChannel(context, sanitizedKey)
        channelDir.mkdirs()

        this.channelKey = sanitizedKey
        /**
         * The duration is clamped to the range 2 to 6 seconds; for example, 10 becomes 6 and 1
         * becomes 2.
         */
        this.segmentDurationSec = segmentDurationSec.coerceIn(2, 6)
        // Minimo de 16 MB por canal
        this.maxBytes = maxBytes.coerceAtLeast(16L * 1024 * 1024)
        this.mediaSequence = 0L
        this.running = true

        startHttpCapture(context, streamUrl, sanitizedKey, channelDir, onStats, onStartFailed)
        return true
    }

    /**
     * Captura via HttpURLConnection e grava segmentos .ts manualmente.
     *
     * Em caso de erro reconecta com espera crescente, ate 5 tentativas seguidas.
     *
     * Segmentacao por tempo: a cada segmentDurationSec segundos, fecha o arquivo
     * atual, atualiza o rolling buffer via enforceRollingCap e notifica o caller.
     */
    private fun startHttpCapture(
        context: Context,
        streamUrl: String,
        sanitizedKey: String,
        channelDir: File,
        onStats: ((RollingStats) -> Unit)?,
        onStartFailed: ((String) -> Unit)?
    ) {
        monitorJob = scope.launch {
            var consecutiveErrors = 0
            val maxReconnects = 5
            var firstSegmentNotified = false

            // After a normal return (EOF) that completed a segment, the loop reconnects immediately
            // with no delay. It ends once stop clears running or channelKey.
            while (isActive && running && channelKey == sanitizedKey) {
                var segmentInAttempt = false
                try {
                    captureSegments(
                        context = context,
                        streamUrl = streamUrl,
                        sanitizedKey = sanitizedKey,
                        channelDir = channelDir,
                        onStats = onStats,
                        onFirstSegment = { firstSegmentNotified = true; segmentInAttempt = true }
                    )
                    // EOF sem nenhum segmento concluido conta como erro de captura.
                    if (!segmentInAttempt && running) {
                        throw IOException("stream_ended_without_segment")
                    }
                    // Retorno normal com segmento concluido (ou parada da captura) zera o contador de erros.
                    consecutiveErrors = 0
                } catch (e: Exception) {
                    // An exception caused by stop or cancellation ends the loop without counting
                    // as an error.
                    if (!isActive || !running) break
                    consecutiveErrors++

                    Log.w(tag, "HTTP capture error (attempt $consecutiveErrors/$maxReconnects): ${e.message}")

                    // Before any segment has completed, the first error is retried once. The
                    // second consecutive error reports a start failure and ends capture.
                    if (!firstSegmentNotified && consecutiveErrors >= 2) {
                        // Nenhum segmento concluido: notifica o caller da falha de inicio.
                        onStartFailed?.invoke("http_capture_failed:${e.javaClass.simpleName}")
                        running = false
                        return@launch
                    }

                    if (consecutiveErrors >= maxReconnects) {
                        Log.e(tag, "Too many consecutive HTTP capture errors — stopping timeshift")
                        running = false
                        return@launch
                    }

                    // The backoff grows linearly: 2 s, 4 s, 6 s, then 8 s for errors 1 to 4. The
                    // fifth error stops at the check above.
                    delay((consecutiveErrors * 2000L))
                }
            }
        }
    }

    /**
     * Conecta via HttpURLConnection, le bytes e grava segmentos .ts de
     * segmentDurationSec segundos cada.
     *
     * Retorna no fim do stream (EOF) ou quando a captura deste canal para.
     */
    private suspend fun captureSegments(
        context: Context,
        streamUrl: String,
        sanitizedKey: String,
        channelDir: File,
        onStats: ((RollingStats) -> Unit)?,
        onFirstSegment: () -> Unit
    ) {
        val conn = (URL(streamUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "HudsonTV/1.0")
            setRequestProperty("Connection", "keep-alive")
        }

        try {
            conn.connect()
            val code = conn.responseCode
            if (code < 200 || code > 299) {
                throw java.io.IOException("HTTP $code")
            }

            val inputStream = BufferedInputStream(conn.inputStream, 128 * 1024)
            val buffer = ByteArray(64 * 1024)
            val segmentThresholdMs = (segmentDurationSec * 1000L)

            // A reconnect continues numbering after the highest file already on disk instead of
            // reusing index 0. The nine-digit zero padding makes name order equal numeric order.
            var segmentIndex = nextSegmentIndex(channelDir)
            var segmentFile = File(channelDir, "seg_%09d.ts".format(segmentIndex))
            var segmentOut = FileOutputStream(segmentFile)
            var segmentStartMs = System.currentTimeMillis()
            var bytesInSegment = 0L

            try {
                while (coroutineContext.isActive && running && channelKey == sanitizedKey) {
                    coroutineContext.ensureActive()

                    val read = inputStream.read(buffer)
                    if (read < 0) break // EOF: stream terminou

                    segmentOut.write(buffer, 0, read)
                    bytesInSegment += read

                    val elapsed = System.currentTimeMillis() - segmentStartMs
                    // Segments are cut by wall-clock time when a read returns, so a segment can
                    // run past the threshold while a read blocks, up to the 30 s read timeout.
                    if (elapsed >= segmentThresholdMs && bytesInSegment > 0) {
                        // Fecha o segmento atual e prepara o proximo
                        segmentOut.flush()
                        segmentOut.close()

                        onFirstSegment()

                        // Atualiza o rolling buffer e a playlist
                        val evicted = enforceRollingCap(context, sanitizedKey)
                        val segs = TimeshiftStorage.segmentFiles(context, sanitizedKey)
                        // The available duration is nominal, not measured. For example, 15
                        // segments × 4 s gives 60,000 ms.
                        onStats?.invoke(
                            RollingStats(
                                channelKey = sanitizedKey,
                                totalBytes = segs.sumOf { it.length() },
                                maxBytes = maxBytes,
                                availableDurationMs = segs.size.toLong() * segmentDurationSec * 1000L,
                                segmentCount = segs.size,
                                evictedPausedPoint = evicted
                            )
                        )

                        // The next file is opened only after the cap and the stats run, so the
                        // segment listing holds only closed segments and never the one being
                        // written.
                        segmentIndex++
                        segmentFile = File(channelDir, "seg_%09d.ts".format(segmentIndex))
                        segmentOut = FileOutputStream(segmentFile)
                        segmentStartMs = System.currentTimeMillis()
                        bytesInSegment = 0L
                    }
                }
            } finally {
                runCatching {
                    segmentOut.flush()
                    segmentOut.close()
                }
                // Se o ultimo segmento ficou vazio ou muito pequeno, remove
                if (bytesInSegment < 64 * 1024) {
                    // A trailing segment under 64 KiB is dropped. This includes the empty file
                    // opened right after a close. Partial segments never reach the playlist,
                    // because it is only rewritten after a segment is closed.
                    runCatching { segmentFile.delete() }
                }
            }
        } finally {
            runCatching { conn.disconnect() }
        }
    }

    /**
     * Calcula o proximo indice de segmento baseado nos arquivos ja existentes.
     * Necessario para reconexoes sem resetar a numeracao de segmentos.
     */
    private fun nextSegmentIndex(channelDir: File): Long {
        // Names are compared as strings, which is correct only because every index is padded to
        // nine digits.
        val lastName = channelDir
            .listFiles { f -> f.isFile && f.name.startsWith("seg_") && f.name.endsWith(".ts") }
            ?.maxByOrNull { it.name }
            ?.name
            ?: return 0L
        val existing = lastName
            .removePrefix("seg_")
            .removeSuffix(".ts")
            .toLongOrNull()
            ?: 0L
        return existing + 1
    }

    fun stop() {
        // The running flag is cleared first so both loops exit at their next check. A read that is
        // already blocked returns only when data arrives or the read times out.
        running = false
        monitorJob?.cancel()
        monitorJob = null
        channelKey = null
    }

    fun release() {
        stop()
        // Once the scope is cancelled, this instance cannot capture again.
        scope.cancel()
    }

    /**
     * Rolling cap: mantem o cache abaixo de maxBytes apagando segmentos mais antigos.
     *
     * Retorna true se algum segmento foi removido.
     */
    private fun enforceRollingCap(context: Context, channelKey: String): Boolean {
        val dir = TimeshiftStorage.channelDir(context, channelKey)
        val segments = TimeshiftStorage.segmentFiles(context, channelKey).toMutableList()
        if (segments.isEmpty()) {
            // With no closed segments, the metadata and the playlist are both reset to empty.
            TimeshiftStorage.writeMeta(context, channelKey, segmentDurationSec, 0L, maxBytes, mediaSequence, emptyList())
            rewritePlaylistAtomic(dir, emptyList())
            return false
        }

        var total = segments.sumOf { it.length() }
        var evictedCount = 0
        val MIN_SEGMENTS = 2
        // At least two segments are always kept, even when they alone exceed maxBytes, so the
        // total on disk can stay above the cap.
        while (total > maxBytes && segments.size > MIN_SEGMENTS) {
            val oldest = segments.removeAt(0)
            total -= oldest.length()
            runCatching { oldest.delete() }
            evictedCount++
        }

        if (evictedCount > 0) {
            // EXT-X-MEDIA-SEQUENCE must advance by exactly the number of segments dropped from the
            // head, so players keep matching sequence numbers to files. For example, 3 evictions
            // from sequence 5 give 8.
            mediaSequence += evictedCount
            rewritePlaylistAtomic(dir, segments)
        } else if (segments.isNotEmpty()) {
            rewritePlaylistAtomic(dir, segments)
        }

        TimeshiftStorage.writeMeta(
            context = context,
            channelKey = channelKey,
            segmentDurationSec = segmentDurationSec,
            totalBytes = total,
            maxBytes = maxBytes,
            mediaSequence = mediaSequence,
            segmentNames = segments.map { it.name }
        )

        return evictedCount > 0
    }

    /**
     * Reescreve o .m3u8 via arquivo .tmp + rename.
     *
     * Se a escrita ou o rename lancar erro, grava o conteudo direto no destino.
     */
    private fun rewritePlaylistAtomic(dir: File, segments: List<File>) {
        val tmp = File(dir, "buffer.m3u8.tmp")
        val playlist = File(dir, "buffer.m3u8")
        val body = buildString {
            append("#EXTM3U\n")
            append("#EXT-X-VERSION:3\n")
            // Every EXTINF uses the same nominal duration, so the target duration equals it.
            append("#EXT-X-TARGETDURATION:$segmentDurationSec\n")
            append("#EXT-X-MEDIA-SEQUENCE:$mediaSequence\n")
            segments.forEach { segment ->
                append("#EXTINF:${segmentDurationSec}.0,\n")
                append("${segment.name}\n")
            }
        }
        runCatching {
            tmp.writeText(body)
            // renameTo reports failure by returning false, not by throwing, so only thrown errors
            // reach the direct-write fallback.
            tmp.renameTo(playlist)
        }.onFailure { e ->
            Log.w(tag, "Playlist atomic write failed: ${e.message}")
            runCatching { playlist.writeText(body) }
        }
    }

    companion object {
        /**
         * Remuxa TS -> MP4 sem transcode (-c copy).
         */
        fun remuxTsToMp4(tsFile: File, outMp4: File): Result<Unit> {
            // The candidates are tried in order. The bare name is resolved through the shell's
            // command -v.
            val ffmpeg = listOf("/system/bin/ffmpeg", "/data/local/tmp/ffmpeg", "ffmpeg")
                .firstOrNull { candidate ->
                    if (candidate == "ffmpeg") {
                        runCatching {
                            ProcessBuilder("sh", "-c", "command -v ffmpeg")
                                .start()
                                .waitFor() == 0
                        }.getOrDefault(false)
                    } else {
                        runCatching { File(candidate).exists() }.getOrDefault(false)
                    }
                }
                ?: return Result.failure(IllegalStateException("ffmpeg_not_found"))
            return runCatching {
                outMp4.parentFile?.mkdirs()
                val args = listOf(
                    ffmpeg,
                    "-hide_banner", "-loglevel", "error",
                    "-y",
                    "-i", tsFile.absolutePath,
                    "-c", "copy",
                    outMp4.absolutePath
                )
                val exit = ProcessBuilder(args)
                    .redirectErrorStream(true)
                    .start()
                    .waitFor()
                // A zero exit code alone is not trusted; the output file must also exist and be
                // non-empty.
                if (exit != 0 || !outMp4.exists() || outMp4.length() <= 0L) {
                    throw IOException("mp4_remux_failed:$exit")
                }
            }
        }
    }
}
