/*
 * Shows a chat-notification card over the activity in front. install records each resumed activity
 * through a weak reference and wraps its window callback in CardKeyInterceptor; pausing that
 * activity dismisses the card. notify posts show to the main thread, which replaces any earlier
 * card, focuses its button and arms a 15-second auto-dismiss. dismiss cancels the timer, clears
 * overlayHost at once and removes the view on a later main-loop turn.
 */
package com.obrivio.tv.ui.remote

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.obrivio.tv.ui.SupportChatActivity
import java.lang.ref.WeakReference

/**
 * The card that announces a new support-chat message over whatever screen is in front.
 * [install] tracks the resumed activity and routes its keys through [CardKeyInterceptor], so the
 * card gets them first while it is shown; [notify] shows it, [dismiss] (or BACK) removes it.
 */
object AdminChatNotification {

    private const val SHOW_MS = 15_000L

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var foreground: WeakReference<Activity>? = null

    /** The card on screen, or null when none is shown. */
    @Volatile var overlayHost: View? = null
        private set

    /**
     * A single shared Runnable, so removeCallbacks can cancel the pending auto-dismiss.
     */
    private val autoDismiss = Runnable { dismiss() }

    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                foreground = WeakReference(activity)
                val window = activity.window ?: return
                val callback = window.callback
                // An already wrapped callback is left as it is, so resuming the same activity
                // again does not stack wrappers.
                if (callback != null && callback !is CardKeyInterceptor) {
                    window.callback = CardKeyInterceptor(callback)
                }
            }
            override fun onActivityPaused(activity: Activity) {
                // The identity check keeps a late pause of an older activity from clearing a newer
                // one.
                if (foreground?.get() === activity) {
                    dismiss()
                    foreground = null
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Shows the card with the newest message [preview] and the [unreadCount]. */
    fun notify(context: Context, preview: String, unreadCount: Int) {
        main.post { show(preview, unreadCount) }
    }

    fun dismiss() {
        main.removeCallbacks(autoDismiss)
        val host = overlayHost ?: return
        overlayHost = null
        main.post { (host.parent as? ViewGroup)?.removeView(host) }
    }

    private fun show(preview: String, unreadCount: Int) {
        // With no activity in front, nothing is shown and no timer starts.
        val activity = foreground?.get() ?: return
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // Removes any earlier card so at most one is on screen.
        overlayHost?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 28, 36, 28)
            background = GradientDrawable().apply { cornerRadius = 28f; setColor(0xEE1B1F2A.toInt()) }
            addView(TextView(activity).apply {
                text = if (unreadCount > 1) "Support · $unreadCount new messages" else "Support · new message"
                setTextColor(0xFF8AB4FF.toInt())
                textSize = 14f
            })
            addView(TextView(activity).apply {
                text = preview
                setTextColor(Color.WHITE)
                textSize = 18f
                maxLines = 3
            })
            addView(Button(activity).apply {
                text = "Open chat"
                setOnClickListener {
                    dismiss()
                    activity.startActivity(Intent(activity, SupportChatActivity::class.java))
                }
            })
        }
        // The card takes 40% of the root width, at least 480 px. A 1920 px root gives 768, and a
        // root not yet laid out gives 480.
        root.addView(card, FrameLayout.LayoutParams(
            (root.width * 0.4f).toInt().coerceAtLeast(480), ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.END,
        ).apply { bottomMargin = 48; rightMargin = 48 })
        overlayHost = card
        // Child 2 is the Open chat button, which takes focus.
        card.getChildAt(2).requestFocus()
        main.removeCallbacks(autoDismiss)
        main.postDelayed(autoDismiss, SHOW_MS)
    }
}
