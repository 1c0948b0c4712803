/*
 * Returns the ViewModelStore of whatever owner the supplied lambda yields, resolving the owner
 * again on each call.
 */
package com.obrivio.tv.ui.fire

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

private class OwnerViewModelStoreProvider(private val owner: () -> ViewModelStoreOwner) : () -> ViewModelStore {
  override fun invoke(): ViewModelStore = owner().viewModelStore
}
