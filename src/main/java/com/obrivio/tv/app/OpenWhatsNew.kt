package com.obrivio.tv.app

import com.obrivio.tv.ui.tvbox.AccountInfoActivity
import com.obrivio.tv.ui.tvbox.showWhatsNewFullLog

/** The settings rail's What's New tab: the full release-notes log. */
suspend fun openWhatsNew(activity: AccountInfoActivity) = activity.showWhatsNewFullLog()
