/*
 * Holds one process-wide optional callback, @Volatile so threads see updates.
 */
package com.obrivio.tv.network

/** Globally settable callback hooks. */
object XtreamServiceCallbacks {
    @Volatile var markProviderDirectFailed: (() -> Unit)? = null

    /**
     * The Java name avoids clashing with the property's generated setter.
     */
    @JvmName("installMarkProviderDirectFailed")
    fun setMarkProviderDirectFailed(callback: () -> Unit) {
        markProviderDirectFailed = callback
    }
}
