/*
 * Draws a short-lived volume badge on whichever activity is resumed at the time. Lifecycle
 * callbacks, registered once, keep a weak reference to that activity. Emitting builds the text
 * from the audio manager and posts the drawing to the main looper. There a single reused TextView
 * is added to the activity's content root, and a shared hide task removes it after the delay. The
 * label and the hide task are only touched from work posted to the main handler, while the
 * foreground reference is written by lifecycle callbacks and read from that posted work.
 */
package com.obrivio.tv.ui.remote

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * Shows the volume level over the screen in front when the volume is changed from a phone or
 * another remote source. [install] tracks the resumed activity; [emitFromCurrentAudio] reads the
 * music stream's level and shows it for two seconds.
 */
object VolumeOverlayController {

    private const val SHOW_MS = 2_000L

    /**
     * All view changes and the hide timer go through this main-looper handler, so the drawing runs
     * on the main thread whatever thread emit is called from.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The reference is weak so a finished activity is not kept alive. Pause clears it only when
     * the pausing activity is the stored one, so a late pause of an older activity cannot wipe a
     * newer one that has already resumed.
     */
    @Volatile private var foreground: WeakReference<Activity>? = null
    private var label: WeakReference<TextView>? = null
    /**
     * Detaches the label from its current parent and forgets it. Because the same Runnable
     * instance is reused, removeCallbacks in show can cancel it before re-arming.
     */
    private val hide = Runnable { label?.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }; label = null }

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

    /** Shows the current music volume as a percentage; [source] names who changed it. */
    fun emitFromCurrentAudio(context: Context, source: String) {
        // "Volume Overlay: Off" (Settings → Playback) shows nothing.
        if (!com.obrivio.tv.data.AppPreferences.get(context).showVolumeOverlay) return
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // coerceAtLeast(1) keeps a reported maximum of 0 from causing a division by zero. Example:
        // level 7 of max 15 gives 700 / 15 = 46 in integer division, so the text is "Volume 46%".
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val percent = am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max
        // When the stream is muted, "Muted" is shown instead of the percentage, whatever the
        // level.
        val muted = am.isStreamMute(AudioManager.STREAM_MUSIC)
        main.post { show(if (muted) "Muted" else "Volume $percent%", source) }
    }

    private fun show(text: String, source: String) {
        val activity = foreground?.get() ?: return
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // A label left attached to another activity's content root is removed there, so it does
        // not linger on a screen no longer in front. A fresh label is then created below.
        label?.get()?.takeIf { it.parent !== root }?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // Reuses the label already attached to this root. Otherwise it creates one, styles it and
        // adds it at the top-right with 48 px margins.
        val view = label?.get()?.takeIf { it.parent === root } ?: TextView(activity).apply {
            setTextColor(Color.WHITE)
            textSize = 18f
            setPadding(32, 16, 32, 16)
            background = GradientDrawable().apply { cornerRadius = 24f; setColor(0xCC000000.toInt()) }
            root.addView(this, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END,
            ).apply { topMargin = 48; rightMargin = 48 })
            label = WeakReference(this)
        }
        // With a non-blank source the text becomes, for example, "Volume 46% · " followed by the
        // source.
        view.text = if (source.isBlank()) text else "$text · $source"
        // Each show cancels the pending hide and re-arms it. Repeated changes therefore keep the
        // label up until two seconds after the last one.
        main.removeCallbacks(hide)
        main.postDelayed(hide, SHOW_MS)
    }
}
