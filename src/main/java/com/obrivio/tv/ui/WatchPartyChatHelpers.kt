package com.obrivio.tv.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.request.ImageRequest

import com.obrivio.tv.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.abs

/**
 * View builders and DPAD focus wiring for the watch-party chat overlay.
 * Every method needs only a `Context`/`View`/`Activity` and keeps no state.
 *
 * Backgrounds are never shared between views: each one gets its own
 * `constantState.newDrawable()` copy.
 */
object WatchPartyChatHelpers {

    /** Quick-reply set shown in `wpQuickReplyRow`. */
    val QUICK_REPLIES: List<String> = listOf(
        "LOL", "Same", "No way", "Wait",
        "Yes!", "Hold on", "Brb", "\uD83D\uDCAF",
    )

    /** 8-color palette used to give each username a stable accent color. */
    private val USERNAME_PALETTE: IntArray = intArrayOf(
        0xFFD6B35A.toInt(),
        0xFF7EB8F7.toInt(),
        0xFFEC85B0.toInt(),
        0xFF8FE3A8.toInt(),
        0xFFFFC077.toInt(),
        0xFFB39DDB.toInt(),
        0xFF80DEEA.toInt(),
        0xFFFFE57F.toInt(),
    )

    /** Format an epoch-ms timestamp for a chat row
     *  ("3:12 PM", "Tue 2:47 PM", "Mar 4, 2:47 PM", "Mar 4, 2024, 2:47 PM"). */
    fun formatTimestamp(timestampMs: Long): String {
        val now = Calendar.getInstance()
        val ev = Calendar.getInstance().also { it.timeInMillis = timestampMs }
        // Year and day-of-year must both match, because day-of-year alone would match the same
        // date in another year.
        val sameDay = now.get(Calendar.YEAR) == ev.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == ev.get(Calendar.DAY_OF_YEAR)
        val sameYear = now.get(Calendar.YEAR) == ev.get(Calendar.YEAR)
        // These are whole 24h periods, not calendar days. A message 6 days 23h old goes to the
        // weekday branch, and one 7 days old goes to the date branches. A future timestamp gives
        // zero or a negative count, so it also gets the weekday format.
        val days = (now.timeInMillis - ev.timeInMillis) / (1000L * 60L * 60L * 24L)
        // SimpleDateFormat is not thread-safe, so a new formatter is built on every call instead
        // of being shared.
        val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault())
        val timePart = timeFmt.format(Date(timestampMs))
        return when {
            sameDay -> timePart
            days < 7 -> {
                val dayFmt = SimpleDateFormat("EEE", Locale.getDefault())
                "${dayFmt.format(Date(timestampMs))} $timePart"
            }
            sameYear -> {
                val monthDay = SimpleDateFormat("MMM d", Locale.getDefault())
                "${monthDay.format(Date(timestampMs))}, $timePart"
            }
            else -> {
                val monthDayYear = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
                "${monthDayYear.format(Date(timestampMs))}, $timePart"
            }
        }
    }

    /** Stable hash → palette pick so each username always gets the same
     *  color across rows. The local user always gets the first entry. */
    fun colorForUsername(name: String, isLocal: Boolean): Int {
        if (isLocal) return USERNAME_PALETTE[0]
        // The size check avoids a modulo by zero if the palette ever holds a single color.
        val idx = if (USERNAME_PALETTE.size > 1) {
            // The index is 1 plus the remainder modulo 7, so remote users draw from entries 1..7
            // and entry 0 stays for the local user. For example, hashCode 17 gives 17 % 7 = 3,
            // which is index 4.
            1 + abs(name.hashCode() % (USERNAME_PALETTE.size - 1))
        } else 0
        return USERNAME_PALETTE[idx]
    }

    /** Populate the `wpQuickReplyRow` LinearLayout with focusable, clickable
     *  TextView pills, one per [QUICK_REPLIES] entry. Each pill gets its own
     *  copy of the `qm_btn_bg` background; clicking a pill calls [onSend]
     *  with its text. */
    fun populateQuickRepliesRow(row: LinearLayout, onSend: (String) -> Unit) {
        try {
            // Clearing first means a repeated call replaces the pills instead of appending a
            // second set.
            row.removeAllViews()
            val ctx = row.context
            // Pixel sizes come from dp times density. For example, 10dp at density 2.0 is 20px.
            val density = ctx.resources.displayMetrics.density
            val qmBgBase = ContextCompat.getDrawable(ctx, R.drawable.qm_btn_bg)
            for (reply in QUICK_REPLIES) {
                val tv = TextView(ctx).apply {
                    id = View.generateViewId()
                    text = reply
                    textSize = 11f
                    setTextColor(0xFFE6E6E6.toInt())
                    val pH = (10f * density).toInt()
                    val pV = (6f * density).toInt()
                    setPadding(pH, pV, pH, pV)
                    if (qmBgBase != null) {
                        // Each pill gets its own drawable, so focus and pressed state stay per
                        // pill. If the drawable has no constant state, the pill has no background.
                        background = qmBgBase.constantState?.newDrawable()
                    }
                    isFocusable = true
                    isClickable = true
                }
                // Errors from the send callback are swallowed.
                tv.setOnClickListener {
                    try { onSend(reply) } catch (_: Throwable) {}
                }
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                lp.marginEnd = (6f * density).toInt()
                row.addView(tv, lp)
            }
        } catch (t: Throwable) {
            Log.w("WpChatHelpers", "populateQuickRepliesRow failed", t)
        }
    }

    /** Wire DPAD focus handoffs through the chat overlay's expanded view:
     *  close button, chat list, quick-reply pills, input row and emoji grid.
     *  Edge views point at themselves so focus stays inside the overlay. */
    fun wireChatOverlayFocus(overlay: View) {
        try {
            val closeBtn = overlay.findViewById<TextView>(R.id.wpChatClose)
            val messageInput = overlay.findViewById<EditText>(R.id.wpChatInput)
            val gifBtn = overlay.findViewById<TextView>(R.id.wpChatGifBtn)
            val sendBtn = overlay.findViewById<TextView>(R.id.wpChatSend)
            val quickRow = overlay.findViewById<LinearLayout>(R.id.wpQuickReplyRow)
            val chatList = overlay.findViewById<RecyclerView>(R.id.wpChatList)

            // Chat list takes focus as a whole (rows never get focus);
            // DPAD UP/DOWN scroll it one item at a time.
            chatList?.let { list ->
                list.isFocusable = true
                list.isFocusableInTouchMode = false
                list.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                // UP is released at the first item, so focus can then move by nextFocusUpId.
                // DOWN is released at the last item, so focus can then move by
                // nextFocusDownId.
                list.setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    // With any layout manager that is not a LinearLayoutManager, no keys are
                    // handled here and the nextFocus ids apply.
                    val lm = list.layoutManager as? LinearLayoutManager
                        ?: return@setOnKeyListener false
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            val first = lm.findFirstVisibleItemPosition()
                            if (first > 0) {
                                list.smoothScrollToPosition((first - 1).coerceAtLeast(0))
                                true
                            } else false
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            val last = lm.findLastVisibleItemPosition()
                            // With an empty or missing adapter lastIndex is -1, and DOWN is not
                            // consumed.
                            val lastIndex = (list.adapter?.itemCount ?: 0) - 1
                            if (last < lastIndex) {
                                list.smoothScrollToPosition((last + 1).coerceAtMost(lastIndex))
                                true
                            } else false
                        }
                        else -> false
                    }
                }
            }

            val emojiToggle = overlay.findViewById<TextView>(R.id.wpChatEmojiToggle)
            val emojiGrid = overlay.findViewById<View>(R.id.wpChatEmojiGrid)
            // Visibility is read once, when wiring runs. If the picker is shown or hidden later,
            // this must run again or DOWN from the emoji toggle keeps pointing at the old target.
            val emojiPickerVisible = emojiGrid?.visibility == View.VISIBLE
            val e1 = overlay.findViewById<TextView>(R.id.wpEmoji1)
            val e2 = overlay.findViewById<TextView>(R.id.wpEmoji2)
            val e3 = overlay.findViewById<TextView>(R.id.wpEmoji3)
            val e4 = overlay.findViewById<TextView>(R.id.wpEmoji4)
            val e5 = overlay.findViewById<TextView>(R.id.wpEmoji5)
            val e6 = overlay.findViewById<TextView>(R.id.wpEmoji6)
            val e7 = overlay.findViewById<TextView>(R.id.wpEmoji7)
            val e8 = overlay.findViewById<TextView>(R.id.wpEmoji8)
            val e9 = overlay.findViewById<TextView>(R.id.wpEmoji9)
            val e10 = overlay.findViewById<TextView>(R.id.wpEmoji10)
            val e11 = overlay.findViewById<TextView>(R.id.wpEmoji11)
            val e12 = overlay.findViewById<TextView>(R.id.wpEmoji12)

            // Close button: focus traps within overlay (down → into chat list /
            // first quick-reply / input).
            closeBtn?.nextFocusDownId = (
                chatList?.id ?: quickRow?.getChildAt(0)?.id ?: messageInput?.id ?: View.NO_ID
            )
            // Pointing at its own id keeps focus on the button, so UP, LEFT and RIGHT cannot leave
            // the overlay.
            closeBtn?.nextFocusUpId = closeBtn?.id ?: View.NO_ID
            closeBtn?.nextFocusLeftId = closeBtn?.id ?: View.NO_ID
            closeBtn?.nextFocusRightId = closeBtn?.id ?: View.NO_ID

            // Chat list: UP → close button; DOWN → first quick-reply pill
            // or the input; LEFT/RIGHT trap.
            chatList?.nextFocusUpId = closeBtn?.id ?: View.NO_ID
            chatList?.nextFocusDownId = (
                quickRow?.getChildAt(0)?.id ?: messageInput?.id ?: View.NO_ID
            )
            chatList?.nextFocusLeftId = chatList?.id ?: View.NO_ID
            chatList?.nextFocusRightId = chatList?.id ?: View.NO_ID

            // Quick-reply pills: DPAD UP → chat list (or close button);
            // DPAD DOWN → input. The first pill traps LEFT, the last traps RIGHT.
            quickRow?.let { row ->
                for (i in 0 until row.childCount) {
                    // Only pills that already exist get wired here, so populateQuickRepliesRow
                    // must run before this method. Each repopulate makes new pills with new
                    // generated ids, so the wiring has to be redone after it.
                    val p = row.getChildAt(i)
                    p.nextFocusUpId = chatList?.id ?: closeBtn?.id ?: View.NO_ID
                    p.nextFocusDownId = messageInput?.id ?: View.NO_ID
                }
                // With an empty row both lookups return null, so no edge trap is set.
                row.getChildAt(0)?.nextFocusLeftId = row.getChildAt(0)?.id ?: View.NO_ID
                row.getChildAt(row.childCount - 1)?.nextFocusRightId = row.getChildAt(row.childCount - 1)?.id ?: View.NO_ID
            }

            // Message input: DPAD UP → last quick-reply pill or close button.
            // DPAD DOWN → emoji toggle button.
            messageInput?.nextFocusUpId = (
                quickRow?.getChildAt(quickRow.childCount - 1)?.id ?: closeBtn?.id ?: View.NO_ID
            )
            messageInput?.nextFocusDownId = (
                emojiToggle?.id ?: View.NO_ID
            )
            // LEFT traps (no off-overlay escape); RIGHT → gifBtn (or sendBtn fallback).
            messageInput?.nextFocusLeftId = messageInput?.id ?: View.NO_ID
            // RIGHT from the input goes to the GIF button, or to the send button when there is no
            // GIF button.
            messageInput?.nextFocusRightId = (gifBtn?.id ?: sendBtn?.id ?: View.NO_ID)

            gifBtn?.nextFocusLeftId = messageInput?.id ?: View.NO_ID
            gifBtn?.nextFocusRightId = sendBtn?.id ?: View.NO_ID
            gifBtn?.nextFocusUpId = (
                quickRow?.getChildAt(quickRow.childCount - 1)?.id ?: closeBtn?.id ?: View.NO_ID
            )
            gifBtn?.nextFocusDownId = emojiToggle?.id ?: View.NO_ID

            // LEFT from send skips back to the input when there is no GIF button.
            sendBtn?.nextFocusLeftId = gifBtn?.id ?: messageInput?.id ?: View.NO_ID
            sendBtn?.nextFocusUpId = (
                quickRow?.getChildAt(quickRow.childCount - 1)?.id ?: closeBtn?.id ?: View.NO_ID
            )
            sendBtn?.nextFocusDownId = emojiToggle?.id ?: View.NO_ID
            sendBtn?.nextFocusRightId = sendBtn?.id ?: View.NO_ID

            // Emoji toggle: UP → message input; DOWN → first emoji (if visible)
            // or message input; LEFT/RIGHT trap.
            emojiToggle?.nextFocusUpId = messageInput?.id ?: View.NO_ID
            emojiToggle?.nextFocusDownId = (
                // If the picker is visible, DOWN → e1; if hidden, stay on input
                if (emojiPickerVisible) e1?.id ?: View.NO_ID else messageInput?.id ?: View.NO_ID
            )
            emojiToggle?.nextFocusLeftId = emojiToggle?.id ?: View.NO_ID
            emojiToggle?.nextFocusRightId = emojiToggle?.id ?: View.NO_ID
            // Top emoji row (e1–e6): UP → emoji toggle (or message input);
            // DOWN → e7.
            run {
                val toggleId = emojiToggle?.id ?: messageInput?.id ?: View.NO_ID
                val down = e7?.id ?: View.NO_ID
                for (i in listOf(e1, e2, e3, e4, e5, e6)) {
                    i?.nextFocusUpId = toggleId
                    i?.nextFocusDownId = down
                }
                e1?.nextFocusLeftId = e1?.id ?: View.NO_ID
                e6?.nextFocusRightId = e6?.id ?: View.NO_ID
            }
            // Bottom emoji row (e7–e12): UP → e1;
            // DOWN → message input.
            run {
                val up = e1?.id ?: View.NO_ID
                for (i in listOf(e7, e8, e9, e10, e11, e12)) {
                    i?.nextFocusUpId = up
                    // DOWN from the bottom emoji row wraps back to the message input.
                    i?.nextFocusDownId = messageInput?.id ?: View.NO_ID
                }
                e7?.nextFocusLeftId = e7?.id ?: View.NO_ID
                e12?.nextFocusRightId = e12?.id ?: View.NO_ID
            }

            // Caret edges of the message input: LEFT at position 0 is swallowed,
            // RIGHT at the end moves focus to the GIF button.
            messageInput?.setOnKeyListener { v, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val input = v as EditText
                val textLen = input.text?.length ?: 0
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // If caret is already at 0, swallow LEFT so focus cannot escape
                        // off the overlay. Otherwise let the EditText move the caret normally.
                        if (input.selectionStart == 0) true else false
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Caret at the end: consume RIGHT and move focus to gifBtn (or sendBtn).
                        if (input.selectionEnd >= textLen) {
                            (gifBtn ?: sendBtn)?.requestFocus()
                            true
                        } else false
                    }
                    else -> false
                }
            }
        } catch (t: Throwable) {
            Log.w("WpChatHelpers", "wireChatOverlayFocus failed", t)
        }
    }

    /** Build a single chat row view: a header with the sender (colored by
     *  [colorForUsername], or gold for admins) and the formatted timestamp,
     *  followed by the body.
     *
     *  @param type "gif" renders [gifPreviewUrl] in an ImageView when it is
     *  not blank; anything else renders [text] in a TextView.
     */
    fun buildChatRow(
        ctx: Context,
        sender: String,
        text: String,
        type: String,
        gifPreviewUrl: String?,
        isLocal: Boolean,
        isAdmin: Boolean = false,
        timestampMs: Long = System.currentTimeMillis(),
    ): View {
        val density = ctx.resources.displayMetrics.density
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val vPad = (4f * density).toInt()
            setPadding(0, vPad, 0, vPad)
        }
        val header = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        val sendTv = TextView(ctx).apply {
            this.text = sender
            textSize = 11f
            // Admin gold takes precedence over the palette, including for the local user.
            setTextColor(if (isAdmin) 0xFFF0A500.toInt() else colorForUsername(sender, isLocal))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        // Zero width with weight 1 lets the sender take the leftover space and ellipsize, while
        // the timestamp keeps its full width.
        header.addView(sendTv, LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f,
        ))
        val tsTv = TextView(ctx).apply {
            this.text = formatTimestamp(timestampMs)
            textSize = 9f
            setTextColor(0x88FFFFFF.toInt())
            val lPad = (6f * density).toInt()
            setPadding(lPad, 0, 0, 0)
        }
        header.addView(tsTv)
        row.addView(header)
        // Body — GIF preview when type is "gif" and a URL is present,
        // otherwise the message text.
        if (type == "gif" && !gifPreviewUrl.isNullOrBlank()) {
            val iv = ImageView(ctx).apply {
                // The fixed 160dp height reserves space before the GIF loads, so the row does not
                // jump in height.
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (160f * density).toInt(),
                ).apply { topMargin = (4f * density).toInt() }
                layoutParams = lp
                scaleType = ImageView.ScaleType.FIT_START
            }
            row.addView(iv)
            WatchPartyGifPicker.sharedGifLoader(ctx).enqueue(
                ImageRequest.Builder(ctx)
                    .data(gifPreviewUrl)
                    .target(iv)
                    .build(),
            )
        } else {
            val tv = TextView(ctx).apply {
                this.text = text
                textSize = 12f
                setTextColor(0xFFFFFFFF.toInt())
            }
            row.addView(tv)
        }
        return row
    }

    /** Show a 280dp GIF in the bottom-start corner of the activity window:
     *  fade-in 200ms → hold 8s → fade-out 400ms, then it removes itself.
     *  Only one is shown at a time; the current view is kept as the
     *  `R.id.wpGifPickerRoot` tag on the decor view. */
    fun showBigGifReaction(activity: Activity, gifUrl: String) {
        try {
            if (gifUrl.isBlank()) return
            // If the decor view is not a FrameLayout, nothing is shown.
            val root = activity.window.decorView as? FrameLayout ?: return
            val density = activity.resources.displayMetrics.density

            // Look up any previous GIF view in the R.id.wpGifPickerRoot tag slot,
            // remove it, then install fresh.
            val existing = root.getTag(R.id.wpGifPickerRoot) as? View
            // Removing the previous view keeps at most one big GIF reaction on screen.
            if (existing != null) {
                (existing.parent as? ViewGroup)?.removeView(existing)
            }

            val imageView = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                layoutParams = FrameLayout.LayoutParams(
                    (280f * density).toInt(),
                    (280f * density).toInt(),
                ).apply {
                    gravity = Gravity.START or Gravity.BOTTOM
                    marginStart = (16f * density).toInt()
                    bottomMargin = (16f * density).toInt()
                }
            }

            root.addView(imageView)
            root.setTag(R.id.wpGifPickerRoot, imageView)

            // Load the GIF with the shared GIF ImageLoader.
            try {
                WatchPartyGifPicker.sharedGifLoader(activity).enqueue(
                    ImageRequest.Builder(activity)
                        .data(gifUrl)
                        .target(imageView)
                        .build()
                )
            } catch (_: Throwable) { /* swallow — GIF may fail to load */ }

            // Fade-in, hold, fade-out lifecycle
            imageView.alpha = 0f
            imageView.animate()
                .alpha(1f)
                .setDuration(200)
                .start()
            // The 8000ms delay starts with the fade-in, not after it. The fade-in runs 0–200ms,
            // the hold 200–8000ms and the fade-out 8000–8400ms.
            imageView.postDelayed({
                // A GIF that a newer one has replaced is already detached, so its pending timer
                // does nothing.
                if (imageView.parent != null) {
                    imageView.animate()
                        .alpha(0f)
                        .setDuration(400)
                        .withEndAction {
                            (imageView.parent as? ViewGroup)?.removeView(imageView)
                            root.setTag(R.id.wpGifPickerRoot, null)
                        }
                        .start()
                }
            }, 8000) // 8 seconds hold
        } catch (t: Throwable) {
            Log.w("WpChatHelpers", "showBigGifReaction failed", t)
        }
    }

    /** Emit a short-lived emoji reaction that floats up from the bottom-end
     *  corner of the activity window.
     *
     *  Animation:
     *   • translationY 0 → -300dp over 2500ms
     *   • alpha 1.0 -> 0.0
     *   • scaleX / scaleY 0.6 -> 1.15
     *   • cleanup via removeView on AnimatorListener.onAnimationEnd */
    fun showFloatingReaction(activity: Activity, emoji: String): Result<Unit> = runCatching {
        // A blank emoji still returns a successful Result, with no view added.
        if (emoji.isBlank()) return@runCatching
        val root = activity.window.decorView as? ViewGroup ?: return@runCatching
        val density = activity.resources.displayMetrics.density
        val tv = TextView(activity).apply {
            text = emoji
            textSize = 44f
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin = (100f * density).toInt()
                // A random offset of 40..160dp spreads reactions sent at the same time across the
                // corner.
                rightMargin = ((40 + (0..120).random()) * density).toInt()
            }
        }
        root.addView(tv)
        // The rise is 300dp in pixels. For example, at density 2.0 that is -600px.
        val floatUp = ObjectAnimator.ofFloat(tv, "translationY", 0f, -300f * density)
        val fadeOut = ObjectAnimator.ofFloat(tv, "alpha", 1f, 0f)
        val scaleUpX = ObjectAnimator.ofFloat(tv, "scaleX", 0.6f, 1.15f)
        val scaleUpY = ObjectAnimator.ofFloat(tv, "scaleY", 0.6f, 1.15f)
        AnimatorSet().apply {
            playTogether(floatUp, fadeOut, scaleUpX, scaleUpY)
            // The set's duration overrides each child animator, so all four run the full 2500ms
            // together.
            this.duration = 2500L
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The view is removed once the animation ends, so floating reactions do not
                    // pile up in the decor view.
                    runCatching { root.removeView(tv) }
                }
            })
        }.start()
    }
}
