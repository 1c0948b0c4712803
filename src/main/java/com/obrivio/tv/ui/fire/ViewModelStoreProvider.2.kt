package com.obrivio.tv.ui.fire

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

private class ViewModelStoreProvider(private val owner: () -> ViewModelStoreOwner) : () -> ViewModelStore {
  /**
   * The owner is resolved on every call, so the store is looked up each time.
   */
  override fun invoke(): ViewModelStore = owner().viewModelStore
}
