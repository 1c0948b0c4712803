/*
 * Suspend task that runs an image request on the fragment's image loader, wrapping any thrown
 * exception in a failed Result.
 */
package com.obrivio.tv.ui.fire

private class FireBackgroundImageTask(
  private val fragment: FireHomeFragment,
  private val request: coil.request.ImageRequest
) : suspend () -> Result<coil.request.ImageResult> {
  override suspend fun invoke(): Result<coil.request.ImageResult> = runCatching {
    fragment.imageLoader.execute(request)
  }
}
