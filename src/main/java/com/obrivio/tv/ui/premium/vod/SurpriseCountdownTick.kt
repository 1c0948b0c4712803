/*
 * Runs the surprise countdown by decrementing a shared counter once a second on the view's handler
 * and updating the shown number until it reaches zero.
 */
package com.obrivio.tv.ui.premium.vod

import kotlin.jvm.internal.Ref

/** One countdown tick; at zero launches [startSurpriseTrailer]. */
internal class SurpriseCountdownTick(
    private val n: Ref.IntRef,
    private val view: PremiumVodView,
) : Runnable {
    override fun run() {
        n.element--
        if (n.element <= 0) {
            view.startSurpriseTrailer()
        } else {
            view.surpriseNum?.text = n.element.toString()
            view.animateSurpriseNum()
            // Reposting itself means a counter of 3 shows 2, then 1, and starts on the third run.
            view.surpriseHandler.postDelayed(this, 1000L)
        }
    }
}
