/*
 * Ties a Handler to a Lifecycle: it registers as an observer when built, and on destroy it drops
 * all pending work and unregisters.
 */
package com.obrivio.tv.ui

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

class LifecycleHandler(
    lifecycle: Lifecycle,
    looper: Looper = Looper.getMainLooper(),
) : Handler(looper), DefaultLifecycleObserver {

    init {
        lifecycle.addObserver(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // A null token matches every callback and message, so nothing that was posted runs after
        // destroy.
        removeCallbacksAndMessages(null)
        owner.lifecycle.removeObserver(this)
    }
}
