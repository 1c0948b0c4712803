/*
 * Stores each chosen card as a preference with weight 2.5, then counts the chosen cards per
 * dominant factor in the activity's calibFactorTally.
 */
package com.obrivio.tv.ui.premium.vod

internal class CommitCalibRoundTask(
    private val chosen: List<TasteActivity.TasteCard>,
    // 走主類內部 store / profileId / mode / calibFactorTally．
    private val activity: TasteActivity
) {
    fun run() {
        // runCatching swallows ingest failures, so a failed card is still counted and the loop
        // goes on.
        chosen.forEach { card ->
            runCatching { activity.store.ingestPreference(activity.profileId, activity.mode, card.toSig(), null, 2.5) }
            // 累加 factor 偏好．
            val factor = TasteDna.dominantFactor(card.genres)
            // Cards with no dominant factor are stored but add nothing to the tally.
            if (factor != null) {
                // Each card adds 1.0, so two cards sharing a factor leave it at 2.0.
                activity.calibFactorTally[factor] = (activity.calibFactorTally[factor] ?: 0.0) + 1.0
            }
        }
    }
}
