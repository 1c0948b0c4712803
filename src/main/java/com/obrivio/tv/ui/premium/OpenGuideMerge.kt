package com.obrivio.tv.ui.premium

import com.obrivio.tv.data.XtreamChannel
import com.obrivio.tv.guide.EpgOrchestrator

/**
 * Premium guide open: merges a configured XMLTV source into the given
 * channel snapshot.
 */
suspend fun openGuideMerge(
    activity: HudsonPremiumActivity,
    chSnapshot: List<XtreamChannel>,
): Boolean = EpgOrchestrator.mergeXmltvIfConfigured(
    context = activity.applicationContext,
    channels = chSnapshot,
    fromGuideOpen = true,
)
