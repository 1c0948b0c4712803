/*
 * Routes key events to the admin-chat card while AdminChatNotification's overlay host is visible,
 * and passes every other Window.Callback call straight to the wrapped delegate. When the host is
 * present and VISIBLE, a BACK release dismisses the notification and is consumed, and other keys
 * go to the host view first. Only keys the host does not handle reach the delegate. With no host,
 * or a hidden one, key dispatch is unchanged.
 */
package com.obrivio.tv.ui.remote

import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/**
 * Wraps a Window.Callback so the admin-chat card handles keys before any other
 * consumer while its overlay host is visible.
 *
 * Delegates everything else verbatim so the screen below keeps working exactly
 * as it did.
 */
internal class CardKeyInterceptor(
    private val delegate: Window.Callback
) : Window.Callback {

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The host is looked up on each event, so the card takes keys as soon as its host appears
        // or becomes visible, with no re-wrapping.
        val host = AdminChatNotification.overlayHost
        // INVISIBLE and GONE both count as hidden, so those keys go straight to the delegate.
        if (host != null && host.visibility == View.VISIBLE) {
            // BACK release dismisses; other keys go to the card first.
            if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Returning true consumes the release, so the screen below never sees this BACK.
                AdminChatNotification.dismiss()
                return true
            }
            // A BACK press (ACTION_DOWN) is not caught above and arrives here. It reaches the
            // delegate only if the host does not consume it.
            if (host.dispatchKeyEvent(event)) return true
        }
        return delegate.dispatchKeyEvent(event)
    }

    // -- 1:1 delegates --
    override fun dispatchGenericMotionEvent(event: MotionEvent?) = delegate.dispatchGenericMotionEvent(event)
    /**
     * Key shortcuts, unlike plain key events, skip the card even while it is shown.
     */
    override fun dispatchKeyShortcutEvent(event: KeyEvent?) = delegate.dispatchKeyShortcutEvent(event)
    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?) =
        delegate.dispatchPopulateAccessibilityEvent(event)
    /**
     * Touch input is never routed through the card, whether or not the overlay is visible.
     */
    override fun dispatchTouchEvent(event: MotionEvent?) = delegate.dispatchTouchEvent(event)
    override fun dispatchTrackballEvent(event: MotionEvent?) = delegate.dispatchTrackballEvent(event)
    override fun onActionModeFinished(mode: ActionMode?) = delegate.onActionModeFinished(mode)
    override fun onActionModeStarted(mode: ActionMode?) = delegate.onActionModeStarted(mode)
    override fun onAttachedToWindow() = delegate.onAttachedToWindow()
    override fun onContentChanged() = delegate.onContentChanged()
    override fun onCreatePanelMenu(featureId: Int, menu: Menu) = delegate.onCreatePanelMenu(featureId, menu)
    override fun onCreatePanelView(featureId: Int) = delegate.onCreatePanelView(featureId)
    override fun onDetachedFromWindow() = delegate.onDetachedFromWindow()
    override fun onMenuItemSelected(featureId: Int, item: MenuItem) = delegate.onMenuItemSelected(featureId, item)
    override fun onMenuOpened(featureId: Int, menu: Menu) = delegate.onMenuOpened(featureId, menu)
    override fun onPanelClosed(featureId: Int, menu: Menu) = delegate.onPanelClosed(featureId, menu)
    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu) =
        delegate.onPreparePanel(featureId, view, menu)
    override fun onSearchRequested() = delegate.onSearchRequested()
    override fun onSearchRequested(searchEvent: SearchEvent?) = delegate.onSearchRequested(searchEvent)
    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) =
        delegate.onWindowAttributesChanged(attrs)
    override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? =
        delegate.onWindowStartingActionMode(callback)
    override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? =
        delegate.onWindowStartingActionMode(callback, type)
}
