package com.obrivio.tv.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Fetches and decodes a poster off the main thread and hands the bitmap (null on failure) back on the
 * main thread. Decoded posters are kept in a small memory cache, so a later load of the same url and size
 * returns at once.
 */
object VodPosterLoader {
    private val executor = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun load(url: String, width: Int = 0, height: Int = 0, onLoaded: (Bitmap?) -> Unit) {
        val key = "$url@${width}x$height"
        cache.get(key)?.let { onLoaded(it); return }
        executor.execute {
            val bmp = runCatching { decode(url, width, height) }.getOrNull()
            if (bmp != null) cache.put(key, bmp)
            main.post { onLoaded(bmp) }
        }
    }

    private fun decode(url: String, width: Int, height: Int): Bitmap? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        val bytes = try {
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        if (width > 0 && height > 0) {
            while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
