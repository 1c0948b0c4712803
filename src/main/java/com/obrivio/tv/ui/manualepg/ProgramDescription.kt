package com.obrivio.tv.ui.manualepg

import com.obrivio.tv.guide.EpgDatabase

/** EPG program description for the details card; empty when none is found or the lookup fails. */
internal fun SportsGameDetailActivity.programDescription(): String {
        return runCatching {
            // The window is one millisecond wide at startMs, and only the first program's
            // description is used.
            EpgDatabase.get(applicationContext)
                .programsInWindow(streamId, startMs, startMs + 1L)
                .firstOrNull()?.description
        }.getOrNull().orEmpty()
    }
