/*
 * Supplies the activity's default ViewModel factory as a function, reading it only when invoked.
 */
package com.obrivio.tv.ui.fire

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class DefaultFactoryProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
