/*
 * Saves every chosen card as a preference with weight 3.0 for the activity's profile and mode; a
 * failure on one card does not stop the rest.
 */
package com.obrivio.tv.ui.premium.vod

internal class FinishPickLoveTask(
    private val chosen: List<TasteActivity.TasteCard>,
    // 走主類内部 store / profileId / mode．
    private val activity: TasteActivity
) {
    fun run() {
        // 此處只存被選．
        chosen.forEach { card ->
            runCatching { activity.store.ingestPreference(activity.profileId, activity.mode, card.toSig(), null, 3.0) }
        }
    }
}
