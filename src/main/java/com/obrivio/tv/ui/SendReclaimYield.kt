package com.obrivio.tv.ui

import com.obrivio.tv.data.HouseholdWatch
import com.obrivio.tv.ui.DVR.DvrActiveBeacon

/** Sends a yield request to the target device, naming this device as the sender. */
internal fun PlayerActivity.sendReclaimYield(target: DvrActiveBeacon.Online): Result<Unit> =
    runCatching {
        // Failures are returned in the Result instead of thrown to the caller.
        HouseholdWatch.sendYield(this, target.deviceId, DvrActiveBeacon.deviceName(this))
    }
