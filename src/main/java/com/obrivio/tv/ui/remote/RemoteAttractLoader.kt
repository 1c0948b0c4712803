/*
 * Loads attract items for the remote by building a new AttractDataSource from the context on each
 * call.
 */
package com.obrivio.tv.ui.remote

import android.content.Context
import com.obrivio.tv.ui.attract.AttractDataSource
import com.obrivio.tv.ui.attract.AttractItem

suspend fun loadRemoteAttractItems(
    ctx: Context
): List<AttractItem> {
    return AttractDataSource(ctx).loadAttractItems()
}
