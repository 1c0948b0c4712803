// Stand-in for the S3-style object store (R2 and its relay) behind admin/R2Helper.kt: path-style /<bucket>/<key>, no signature checks, objects kept as files under a folder;
// the TMDB enrichment (enrichment/version.json, enrichment/vod_tmdb.json.gz) is made from <data>/tmdb.json where no such object was put.
package com.obrivio.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.GZIPOutputStream

class ObjectStoreServer(host: String, port: Int, val dir: File, private val data: File? = null) : StubServer(host, port) {

    override fun serve(session: IHTTPSession): Response {
        val parts = session.uri.trimStart('/').split('/', limit = 2)
        val bucket = parts[0]
        val key = parts.getOrElse(1) { "" }
        if (bucket.isEmpty() || bucket.startsWith(".") || key.split('/').any { it == ".." }) {
            body(session); return s3Error(Response.Status.BAD_REQUEST, "InvalidRequest")
        }
        val file = File(File(dir, bucket), key)
        val uploadId = param(session, "uploadId")
        return when (session.method) {
            Method.GET, Method.HEAD -> when {
                // Only ListObjectsV2 is served here. A bucket GET without list-type=2 falls
                // through to NoSuchKey, whereas S3 answers it with a ListObjects (V1) listing.
                key.isEmpty() && param(session, "list-type") == "2" -> list(bucket, session)
                file.isFile -> serveFile(session, file)
                else -> enrichment(key) ?: s3Error(Response.Status.NOT_FOUND, "NoSuchKey")
            }
            Method.PUT -> {
                if (key.isEmpty()) { body(session); return s3Error(Response.Status.BAD_REQUEST, "InvalidRequest") }
                val part = param(session, "partNumber")
                if (uploadId != null && part != null) {
                    val upload = uploadDir(uploadId) ?: run { body(session); return s3Error(Response.Status.NOT_FOUND, "NoSuchUpload") }
                    val partFile = File(upload, part)
                    receive(session, partFile)
                    json(obj("etag" to md5(partFile)))
                } else {
                    receive(session, file)
                    text(Response.Status.OK, MIME_PLAINTEXT, "").apply { addHeader("ETag", "\"${md5(file)}\"") }
                }
            }
            Method.POST -> {
                val raw = body(session)
                val copyFrom = param(session, "copyFrom")
                when {
                    session.parameters.containsKey("uploads") -> {
                        val id = UUID.randomUUID().toString()
                        File(dir, ".uploads/$id").mkdirs()
                        File(dir, ".uploads/$id.key").writeText("$bucket/$key")
                        json(obj("uploadId" to id, "key" to key))
                    }
                    uploadId != null -> {
                        val upload = uploadDir(uploadId) ?: return s3Error(Response.Status.NOT_FOUND, "NoSuchUpload")
                        val numbers = parseJson(raw).asJsonObject.getAsJsonArray("parts").map { it.asJsonObject.get("partNumber").asInt }
                        if (numbers.any { !File(upload, "$it").isFile }) return s3Error(Response.Status.BAD_REQUEST, "InvalidPart")
                        file.parentFile.mkdirs()
                        file.outputStream().use { out -> numbers.forEach { n -> File(upload, "$n").inputStream().use { it.copyTo(out) } } }
                        upload.deleteRecursively(); File(dir, ".uploads/$uploadId.key").delete()
                        json(obj("key" to key, "etag" to md5(file)))
                    }
                    copyFrom != null -> {
                        val src = File(File(dir, bucket), copyFrom)
                        if (copyFrom.split('/').any { it == ".." } || !src.isFile) return s3Error(Response.Status.NOT_FOUND, "NoSuchKey")
                        src.copyTo(file, overwrite = true)
                        json(obj("key" to key, "sizeBytes" to file.length()))
                    }
                    else -> s3Error(Response.Status.BAD_REQUEST, "InvalidRequest")
                }
            }
            Method.DELETE -> {
                body(session)
                if (uploadId != null) {
                    uploadDir(uploadId)?.deleteRecursively(); File(dir, ".uploads/$uploadId.key").delete()
                } else if (file.isFile) {
                    file.delete()
                }
                text(Response.Status.NO_CONTENT, MIME_PLAINTEXT, "")
            }
            else -> { body(session); s3Error(Response.Status.METHOD_NOT_ALLOWED, "MethodNotAllowed") }
        }
    }

    /** The enrichment payload of data/TmdbEnrichmentCache.kt: per title (keyed by its lower-case words), its TMDB id, title, year, overview, rating and genres. */
    private fun enrichment(key: String): Response? {
        val tmdb = data?.let { File(it, "tmdb.json") }?.takeIf { it.isFile } ?: return null
        if (key == "enrichment/version.json") return json(obj("version" to tmdb.lastModified()))
        if (key != "enrichment/vod_tmdb.json.gz") return null
        val root = JsonParser.parseString(tmdb.readText()).asJsonObject
        fun titles(type: String, name: String, date: String) = JsonObject().apply {
            root.getAsJsonArray(type)?.map { it.asJsonObject }?.forEach { o ->
                add(o.get(name).asString.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim(), obj("id" to o.get("id").asString,
                    "title" to o.get(name).asString, "year" to o.get(date)?.asString.orEmpty().take(4), "overview" to o.get("overview")?.asString.orEmpty(),
                    "rating" to (o.get("vote_average")?.asDouble ?: 0.0), "genres" to o.getAsJsonArray("genres")?.map { it.asJsonObject.get("name").asString }.orEmpty()))
            }
        }
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use {
            it.write(gson.toJson(obj("movies" to titles("movie", "title", "release_date"), "series" to titles("tv", "name", "first_air_date"))).toByteArray())
        } }.toByteArray()
        return newFixedLengthResponse(Response.Status.OK, "application/gzip", ByteArrayInputStream(gz), gz.size.toLong())
    }

    private fun uploadDir(id: String): File? =
        File(dir, ".uploads/$id").takeIf { '/' !in id && ".." !in id && it.isDirectory }

    /** Streams the request body to [target] (objects can be whole recordings). */
    private fun receive(session: IHTTPSession, target: File) {
        target.parentFile.mkdirs()
        // A request body without Content-Length, for example a chunked one, is stored here as an
        // empty object, while S3 rejects such a PutObject with 411 MissingContentLength. A body
        // that ends before its declared length is kept truncated rather than failing as S3 does
        // with IncompleteBody.
        var left = session.headers["content-length"]?.toLongOrNull() ?: 0L
        val buf = ByteArray(64 * 1024)
        target.outputStream().use { out ->
            while (left > 0) {
                val n = session.inputStream.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                out.write(buf, 0, n)
                left -= n
            }
        }
    }

    /** ListObjectsV2: keys under `prefix`, in key order, at most `max-keys`. */
    private fun list(bucket: String, session: IHTTPSession): Response {
        val prefix = param(session, "prefix").orEmpty()
        // max-keys is not capped here, so a value above 1000 returns more keys than S3 ever sends.
        // continuation-token, start-after and delimiter are all ignored, and a truncated result
        // carries no NextContinuationToken, so a client cannot page past the first batch as it can
        // with S3.
        val max = param(session, "max-keys")?.toIntOrNull() ?: 1000
        val root = File(dir, bucket)
        val all = root.walkTopDown().filter { it.isFile }
            .map { it.relativeTo(root).invariantSeparatorsPath to it }
            .filter { it.first.startsWith(prefix) }
            .sortedBy { it.first }.toList()
        val shown = all.take(max)
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">")
        sb.append("<Name>${xml(bucket)}</Name><Prefix>${xml(prefix)}</Prefix><KeyCount>${shown.size}</KeyCount>")
        sb.append("<MaxKeys>$max</MaxKeys><IsTruncated>${all.size > shown.size}</IsTruncated>")
        for ((k, f) in shown) {
            sb.append("<Contents><Key>${xml(k)}</Key><LastModified>${iso.format(Date(f.lastModified()))}</LastModified>")
            // The ETag here is always the MD5 of the stored bytes. That includes objects assembled
            // from multipart uploads, for which S3 gives a different value ending in a dash and
            // the part count.
            sb.append("<ETag>\"${md5(f)}\"</ETag><Size>${f.length()}</Size><StorageClass>STANDARD</StorageClass></Contents>")
        }
        sb.append("</ListBucketResult>")
        return text(Response.Status.OK, "application/xml", sb.toString())
    }

    private fun s3Error(status: Response.Status, code: String) = text(status, "application/xml",
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>$code</Code><Message>$code</Message></Error>")

    private fun md5(f: File): String {
        val md = MessageDigest.getInstance("MD5")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
