package com.obrivio.tv

import com.obrivio.tv.ui.DVR.DvrResumeJournal

/**
 * Resume any pending DVR recordings from the journal; failures are silently caught.
 */
internal fun resumeDvrPending(app: HudsonTvApp) {
    // Runs on the caller's thread, since this function cannot suspend.
    runCatching { DvrResumeJournal.resumePending(app) }
}
