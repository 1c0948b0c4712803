package com.obrivio.tv.ui.tvbox

import com.obrivio.tv.data.LocalStationsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AccountInfoActivity.trySaveLocalZip() {
    // A failed detection is ignored; the main-thread step runs either way. The detection stores the
    // address's ZIP, so the ZIP the user typed is put back over it.
    val typed = LocalStationsManager.getZip(this)
    runCatching { LocalStationsManager.autoDetect(this, true) }
    typed?.let { LocalStationsManager.setZip(this, it) }
    // Detection runs on the caller's dispatcher; only the follow-up switches to Main.
    withContext(Dispatchers.Main) { trySaveLocalZipMain() }
}
