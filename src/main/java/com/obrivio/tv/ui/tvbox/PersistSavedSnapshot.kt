/*
 * Saves a profile's VOD item list under an id as a saved snapshot, from any Context.
 */
package com.obrivio.tv.ui.tvbox

import android.content.Context
import com.obrivio.tv.data.VodItem
import com.obrivio.tv.data.VodSavedSnapshot

internal fun Context.persistSavedSnapshot(
    profile: String,
    id: String,
    list: ArrayList<VodItem>,
) {
    // Failures while saving are ignored.
    runCatching {
        VodSavedSnapshot.save(this, profile, id, list)
    }
}
