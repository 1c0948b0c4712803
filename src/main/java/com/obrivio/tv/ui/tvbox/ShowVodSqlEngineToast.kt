/*
 * Reseeds the VOD database for "movies" and "series" on the IO dispatcher, adds the two returned
 * counts and toasts the total or, if none, a hint to open On Demand.
 */
package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.VodCacheStore
import com.obrivio.tv.ui.HudsonBrand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AccountInfoActivity.showVodSqlEngineToast() {
    val (movies, shows) = withContext(Dispatchers.IO) {
        VodCacheStore(this@showVodSqlEngineToast).let {
            it.reseedSqlFromJson("movies") to it.reseedSqlFromJson("series")
        }
    }
    val total = movies + shows
    // For example, 120 + 0 still counts as indexed.
    val msg = if (total > 0)
        "VOD SQL engine ON — $total titles indexed. On Demand now reads from the database."
    else
        "VOD SQL engine ON — open On Demand once to populate the database."
    HudsonBrand.toast(this, msg)
}
