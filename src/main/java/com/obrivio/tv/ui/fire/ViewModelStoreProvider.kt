/*
 * Supplies the activity's ViewModel store on demand, reading it each time it is invoked.
 */
package com.obrivio.tv.ui.fire

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ViewModelStoreProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
