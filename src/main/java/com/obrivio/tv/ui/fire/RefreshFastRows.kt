package com.obrivio.tv.ui.fire

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Rebuilds the Fire rows of every browse mode from the provider, in parallel; each build saves
 * its rows to [FastRowCache]. Returns once every mode is done. A failed mode keeps its old rows.
 */
suspend fun refreshFastRows(context: Context) = coroutineScope {
    val repo = FireProviderRepository(context.applicationContext)
    FireBrowseMode.entries.forEach { mode ->
        launch(Dispatchers.IO) {
            runCatching { repo.buildHomeState(mode, forceRefresh = true) }
                .onFailure { Log.w("FastRowCache", "refresh mode=$mode failed: ${it.message}") }
        }
    }
}
