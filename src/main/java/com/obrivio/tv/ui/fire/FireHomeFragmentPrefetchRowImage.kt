/*
 * Warms the image cache with one item's 16:9 tile image, with a shared semaphore capping how many
 * of these loads run at once.
 */
package com.obrivio.tv.ui.fire

import coil.request.CachePolicy
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun FireHomeFragment.prefetchRowImage(item: FireContentItem, scope: CoroutineScope) {
    // A cancelled scope returns before taking a permit.
    if (!scope.isActive) return
    imagePrefetchSemaphore.acquire()
    try {
        val choice = FireImagePolicy.choose(item, FireImageSlot.TILE_16X9)
        val url = choice.url.trim()
        // A URL that is blank or not http(s) returns early, and the finally block still frees the
        // permit.
        if (!url.startsWith("http", ignoreCase = true)) return
        val request = ImageRequest.Builder(requireContext())
            .data(url)
            .size(480, 270)
            .memoryCacheKey(choice.cacheKey)
            .diskCacheKey(choice.cacheKey)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .allowHardware(true)
            .build()
        imageLoader.execute(request)
        // The early return above skips this count.
        prefetchImageCount++
    } finally {
        imagePrefetchSemaphore.release()
    }
}
