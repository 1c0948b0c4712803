package com.obrivio.tv.ui.premium

import android.widget.TextView

/**
 * The "record on another TV" choice offered when a recording would take over this TV's playback: how many
 * other TVs could take it, and the status card shown while one is asked to.
 */
object PremiumRecordPreempt {
    /** Other TVs of the household that are online and could record; 0 hides the choice. */
    @Volatile var otherTvAvailability: Int = 0
        private set

    fun setOtherTvAvailability(n: Int) {
        otherTvAvailability = n.coerceAtLeast(0)
    }

    /** The status line of the hand-off card. */
    class HandoffStatus(private val label: TextView) {
        fun success(claimer: String) {
            label.text = "Recording on $claimer"
        }

        fun fail(message: String) {
            label.text = message
        }
    }
}
