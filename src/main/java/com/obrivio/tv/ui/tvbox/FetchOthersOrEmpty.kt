package com.obrivio.tv.ui.tvbox

/**
 * Lee las grabaciones activas de otros equipos vía [com.obrivio.tv.ui.DVR.DvrActiveBeacon].
 * Si falla, devolvemos vacío.
 */
internal fun TvBoxHomeActivity.fetchOthersOrEmpty():
        List<com.obrivio.tv.ui.DVR.DvrActiveBeacon.RemoteRec> {
    return try {
        com.obrivio.tv.ui.DVR.DvrActiveBeacon.fetchOthers(this)
    } catch (_: Throwable) {
        emptyList()
    }
}
