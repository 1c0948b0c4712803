/*
 * Checks that RecoveryGuard counts recent starts and switches to reduced mode once three of them
 * fall within 90 seconds. The guard keeps its start times in the "hudson_recovery_guard"
 * preferences as a comma-separated "boot_times" string. Each test resets or seeds that string
 * before calling noteBootAttempt, so the count depends only on what the test wrote.
 */
package com.obrivio.tv.admin

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RecoveryGuardTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun thirdStartWithin90SecondsEntersReducedMode() {
        // The app's own start (HudsonTvApp) has counted one already.
        ctx.getSharedPreferences("hudson_recovery_guard", Context.MODE_PRIVATE).edit().clear().commit()
        // Two starts stay below the threshold. The third, seconds later and well inside the
        // window, switches reduced mode on, and loopCount reports all three.
        RecoveryGuard.noteBootAttempt(ctx)
        RecoveryGuard.noteBootAttempt(ctx)
        assertFalse(RecoveryGuard.isReducedMode())
        RecoveryGuard.noteBootAttempt(ctx)
        assertTrue(RecoveryGuard.isReducedMode)
        assertEquals(3, RecoveryGuard.loopCount())
    }

    @Test
    fun startsOlderThanTheWindowDoNotCount() {
        // The seeded times are 120 and 121 seconds old, both past the 90-second window, so only
        // the new start is counted and loopCount is 1.
        val old = System.currentTimeMillis() - 120_000L
        ctx.getSharedPreferences("hudson_recovery_guard", Context.MODE_PRIVATE).edit()
            .putString("boot_times", "${old - 1000},$old").commit()
        RecoveryGuard.noteBootAttempt(ctx)
        assertEquals(1, RecoveryGuard.loopCount())
        assertFalse(RecoveryGuard.isReducedMode)
    }
}
