/*
 * Runs the view's taste ingestion as a standalone suspend call.
 */
package com.obrivio.tv.ui.premium.vod

internal suspend fun runIngestTaste(view: PremiumVodView) = view.ingestTaste()
