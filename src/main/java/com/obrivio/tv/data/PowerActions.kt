package com.obrivio.tv.data

import android.app.Activity
import android.content.Context
import android.util.Log

/**
 * App-level power control for the "Power Off TV" action.
 *
 * Uses HDMI-CEC's STANDBY command via reflection on the hidden
 * `HdmiPlaybackClient` API.
 *
 * Side-effects:
 *   - Best-effort CEC STANDBY frame
 *   - `activity.finishAffinity()` so the foreground UI is gone
 */
object PowerActions {

    private const val TAG = "PowerActions"

    /**
     * Initiate a soft power-off: send HDMI-CEC STANDBY to the
     * downstream TV (best-effort) and finish the supplied activity.
     *
     * @param context any Context — used to reach the HDMI control
     *   service.
     * @param activity the foreground activity to finish; no finish
     *   happens (CEC-only call still goes out) when null.
     * @return true when CEC frame was successfully dispatched, false
     *   otherwise. Activity finish still happens regardless.
     */
    fun powerOffTv(context: Context, activity: Activity? = null): Boolean {
        // The CEC result is only reported; the activity is finished either way.
        val cecSent = tryCecStandby(context)
        if (!cecSent) Log.i(TAG, "HDMI-CEC unavailable — falling back to activity finish")
        // finishAffinity() rather than finish() so the whole task
        // stack is gone.
        activity?.finishAffinity()
        return cecSent
    }

    /**
     * Diagnostic helper for callers that want to grey out the menu
     * item when CEC isn't available on this device. Returns true only
     * when a playback client could be resolved.
     */
    fun isCecAvailable(context: Context): Boolean = runCatching {
        // Any failure here counts as unavailable.
        resolvePlaybackClient(context) != null
    }.getOrDefault(false)

    /**
     * Resolve the HDMI control service → HdmiPlaybackClient via
     * reflection. Returns null when the service or the client can't
     * be obtained.
     */
    private fun resolvePlaybackClient(context: Context): Any? = try {
        val mgr = context.getSystemService("hdmi_control")
            ?: return null
        // A null from getPlaybackClient is returned as is and treated as no client.
        mgr.javaClass.getMethod("getPlaybackClient").invoke(mgr)
    } catch (t: Throwable) {
        Log.w(TAG, "resolvePlaybackClient threw", t)
        null
    }

    /**
     * Send CEC STANDBY to the downstream TV. Prefers sendStandby(int);
     * otherwise calls any declared sendStandby with its first int
     * argument set to 0 and the rest null. Best-effort — a return
     * value of false just means "no CEC dispatched, fall through".
     */
    private fun tryCecStandby(context: Context): Boolean = try {
        val client = resolvePlaybackClient(context) ?: return false
        val cls = client.javaClass
        // getMethod sees only public methods, including inherited ones.
        val intMethod = runCatching {
            cls.getMethod("sendStandby", Int::class.java)
        }.getOrNull()
        if (intMethod != null) {
            intMethod.invoke(client, 0)
        } else {
            // declaredMethods covers non-public methods of this class only, not superclasses. That
            // is why the first name match is made accessible before the call.
            val m = cls.declaredMethods.firstOrNull { it.name == "sendStandby" }
                ?: return false
            val params = m.parameterTypes
            val args = arrayOfNulls<Any>(params.size)
            // Only the first int parameter gets 0; every other argument stays null.
            val idx = params.indices.firstOrNull { params[it] == Int::class.java }
            if (idx != null) args[idx] = 0
            m.isAccessible = true
            m.invoke(client, *args)
        }
        // True means the invoke returned without throwing, not that the TV acknowledged the
        // command.
        true
    } catch (t: Throwable) {
        Log.w(TAG, "CEC standby threw", t)
        false
    }
}
