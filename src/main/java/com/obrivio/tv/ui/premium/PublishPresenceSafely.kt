/*
 * Publishes this TV's presence through DvrActiveBeacon, discarding any exception it throws.
 */
package com.obrivio.tv.ui.premium

import com.obrivio.tv.ui.DVR.DvrActiveBeacon

internal fun publishPresenceSafely(activity: HudsonPremiumActivity) {
    runCatching { DvrActiveBeacon.publishPresence(activity.applicationContext) }
}
