/*
 * Shows the full What's New log by handing this activity to WhatsNewManager.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.ui.WhatsNewManager

suspend fun AccountInfoActivity.showWhatsNewFullLog() {
    WhatsNewManager.showFullLog(this)
}
