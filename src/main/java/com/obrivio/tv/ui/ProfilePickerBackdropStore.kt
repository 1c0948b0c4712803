package com.obrivio.tv.ui

import android.content.Context
import android.util.Log
import com.obrivio.tv.data.AppPreferences
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Slides for the who's-watching picker backdrop, loaded once per process in the background
 * (HudsonTvApp warms it at boot; the picker calls [warmup] again and polls [backdropItems]).
 *
 * Sources: the active HudsonTV themes of [BackdropThemesStore] (re-fetched from R2 when its cache
 * is stale) and the titles of the featured manifest ([FeaturedManifestStore]). The "gold" and
 * "off" styles show no slides. [invalidate] drops the list so the next [warmup] loads it again.
 */
object ProfilePickerBackdropStore {

    private const val TAG = "PickerBackdrops"
    private const val MAX_ITEMS = 40

    /** One slide: a remote [url], or a bundled drawable when [localResId] is set. */
    data class BackdropItem(
        val url: String,
        val title: String = "",
        val mediaType: String = "",
        val logoUrl: String = "",
        val isWideBackdrop: Boolean = true,
        val localResId: Int? = null,
    )

    @Volatile private var items: List<BackdropItem> = emptyList()
    private val loading = AtomicBoolean(false)
    private val generation = AtomicInteger(0)

    /** The loaded slides; empty until a warmup has finished. */
    @get:JvmName("currentBackdropItems")
    val backdropItems: List<BackdropItem> get() = items

    fun getBackdropItems(): List<BackdropItem> = items

    /** Starts a background load unless the slides are loaded or a load is running. Never blocks. */
    fun warmup(context: Context) {
        if (items.isNotEmpty() || !loading.compareAndSet(false, true)) return
        val app = context.applicationContext
        val gen = generation.get()
        Thread {
            try {
                val loaded = load(app)
                synchronized(this) { if (loaded.isNotEmpty() && gen == generation.get()) items = loaded }
                Log.i(TAG, "warmup: ${loaded.size} slides")
            } catch (t: Throwable) {
                Log.w(TAG, "warmup failed: ${t.message}")
            } finally {
                loading.set(false)
            }
        }.apply { name = "picker-backdrops"; isDaemon = true }.start()
    }

    fun invalidate() {
        synchronized(this) {
            generation.incrementAndGet()
            items = emptyList()
        }
    }

    private fun load(ctx: Context): List<BackdropItem> {
        val style = AppPreferences.get(ctx).whosWatchingBackdropStyle
        if (style == "gold" || style == "off") return emptyList()
        if (BackdropThemesStore.shouldRevalidate(ctx)) runCatching { BackdropThemesStore.refreshFromR2(ctx) }
        val themes = BackdropThemesStore.activeBackdrops(ctx).backdrops.map {
            BackdropItem(url = it.url, title = it.title, mediaType = "HudsonTV")
        }
        val featured = FeaturedManifestStore.current(ctx).items.mapNotNull { item ->
            val url = item.imageUrl?.takeIf { it.isNotBlank() } ?: item.backdropUrl("w1280") ?: return@mapNotNull null
            BackdropItem(
                url = url,
                title = item.title,
                mediaType = if (item.type == "tv") "TV Show" else "Movie",
            )
        }
        return (themes + featured).distinctBy { it.url }.take(MAX_ITEMS)
    }
}
