package com.obrivio.tv.ui.remote

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.widget.Toast
import java.lang.ref.WeakReference

/**
 * Keeps the screen in front, the one a chat message from a paired device is shown over.
 * Installed once at boot by HudsonTvApp.
 */
object ChatOverlayController {

    @Volatile private var foreground: WeakReference<Activity>? = null

    /** The resumed activity, or null while the app is in the background. */
    val foregroundActivity: Activity? get() = foreground?.get()

    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { foreground = WeakReference(activity) }
            override fun onActivityPaused(activity: Activity) {
                if (foreground?.get() === activity) foreground = null
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Shows a chat line from a paired phone over the screen in front (nothing while in the background). */
    fun show(message: RemoteChatMessage) {
        val activity = foregroundActivity ?: return
        val from = message.fromDeviceName.ifBlank { "Phone" }
        Toast.makeText(activity, "$from: ${message.text}", Toast.LENGTH_LONG).show()
    }
}
