/*
 * Reads the profile's preferred genre weights for the current mode from the activity's store.
 */
package com.obrivio.tv.ui.premium.vod

internal class LoadPoolPrefsTask(
    // 走主類別查 read/prefGenreWeights，失敗時回空．
    private val activity: TasteActivity
) {
    /**
     * A failed read and a profile with no weights both give an empty map.
     */
    fun run(): Map<String, Double> =
        runCatching { activity.store.read(activity.profileId, activity.mode).prefGenreWeights }
            .getOrDefault(emptyMap())
}
