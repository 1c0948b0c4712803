/*
 * Listens on RemoteCommandBus and, through activity lifecycle callbacks, tracks the most recently
 * resumed Activity. Each command goes first to that Activity if it implements RemoteControllable.
 * If no such screen exists or it returns false, the command is mapped to a key code and sent as a
 * synthetic down/up pair on the UI thread. install must run once with the Application before any
 * command is routed. Weak references let tracked activities be garbage-collected.
 */
package com.obrivio.tv.ui.remote

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import com.obrivio.tv.remote.RemoteCommand
import com.obrivio.tv.remote.RemoteCommandBus
import com.obrivio.tv.remote.RemoteControllable
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Routes remote commands to the currently resumed Activity. A [RemoteControllable] screen
 * gets the command first; otherwise it is injected as a D-pad/media key event.
 */
object RemoteForegroundDispatcher {
    @Volatile private var foreground: WeakReference<Activity>? = null
    @Volatile private var controllable: WeakReference<RemoteControllable>? = null

    private val busListener: RemoteCommandBus.Listener = RemoteCommandBus.Listener { cmd ->
        val screenHandled = controllable?.get()?.onRemoteCommand(cmd) ?: false
        if (!screenHandled) {
            injectIntoForeground(cmd)
        }
    }

    fun install(app: Application) {
        RemoteCommandBus.addListener(busListener)
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                foreground = WeakReference(activity)
                // Each resume replaces both references, so resuming a screen that is not
                // RemoteControllable clears the controllable.
                controllable = if (activity is RemoteControllable) WeakReference(activity) else null
            }

            // Pausing clears nothing, so a paused activity keeps receiving commands until another
            // resumes or it is destroyed.
            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityDestroyed(activity: Activity) {
                // The identity check stops the destruction of some other activity from clearing
                // the current one.
                if (foreground?.get() === activity) {
                    foreground = null
                }
                if (controllable?.get() === activity) {
                    controllable = null
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    private fun injectIntoForeground(cmd: RemoteCommand) {
        val activity = foreground?.get() ?: return
        // An unrecognised direction or an unsupported command type returns without sending any
        // event. Key commands pass their key code through unchanged.
        val keyCode = when (cmd) {
            is RemoteCommand.Dpad -> when (cmd.direction.lowercase(Locale.US)) {
                "up" -> KeyEvent.KEYCODE_DPAD_UP
                "down" -> KeyEvent.KEYCODE_DPAD_DOWN
                "left" -> KeyEvent.KEYCODE_DPAD_LEFT
                "right" -> KeyEvent.KEYCODE_DPAD_RIGHT
                "select", "enter", "ok", "center" -> KeyEvent.KEYCODE_DPAD_CENTER
                else -> return
            }
            is RemoteCommand.Key -> cmd.keyCode
            is RemoteCommand.Back -> KeyEvent.KEYCODE_BACK
            is RemoteCommand.PlayPause -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            else -> return
        }
        activity.runOnUiThread {
            val now = SystemClock.uptimeMillis()
            val flags = KeyEvent.FLAG_KEEP_TOUCH_MODE or KeyEvent.FLAG_FROM_SYSTEM
            val down = createKeyEvent(now, keyCode, flags, KeyEvent.ACTION_DOWN)
            val up = createKeyEvent(now, keyCode, flags, KeyEvent.ACTION_UP)
            // The non-short-circuit or makes sure the up event is always dispatched, even when the
            // down event was consumed.
            val consumed = activity.dispatchKeyEvent(down) or activity.dispatchKeyEvent(up)
            if (!consumed) {
                // Fallback: deliver the key pair straight to the focused view.
                activity.currentFocus?.let { focus ->
                    focus.onKeyDown(keyCode, createKeyEvent(now, keyCode, flags, KeyEvent.ACTION_DOWN))
                    focus.onKeyUp(keyCode, createKeyEvent(now, keyCode, flags, KeyEvent.ACTION_UP))
                }
            }
        }
    }

    /**
     * Down and up events share one timestamp for both down and event time. Repeat count, meta
     * state and scan code are zero, the device is the virtual keyboard, and the source is the
     * D-pad.
     */
    private fun createKeyEvent(now: Long, keyCode: Int, flags: Int, action: Int): KeyEvent =
        KeyEvent(
            now,
            now,
            action,
            keyCode,
            0,
            0,
            KeyCharacterMap.VIRTUAL_KEYBOARD,
            0,
            flags,
            InputDevice.SOURCE_DPAD
        )
}
