/*
 * Shows a support chat conversation with D-pad-friendly controls, using AdminChatManager to load
 * cached messages, fetch, send and mark messages read. onCreate binds the views and sets up the
 * message list, quick-reply chips and header buttons. It then shows cached messages and starts a
 * network fetch. While the activity is resumed, a main-thread handler repeats that fetch every
 * five seconds. Every change to the visible list goes through applyMessages, which submits the
 * list and recomputes the empty state, the chip set and the unread badge. A send echoes a pending
 * bubble at once, then either marks it sent and refetches, or marks it failed and offers a retry
 * chip.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.obrivio.tv.R
import com.obrivio.tv.admin.AdminChatManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Network and storage calls run on Dispatchers.IO inside a main-thread scope, so view updates
 * after each withContext happen on the UI thread.
 */
class SupportChatActivity : AppCompatActivity() {

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others; the scope is cancelled
     * in onDestroy so pending fetches and sends stop touching views.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var chatList: RecyclerView
    private lateinit var quickRepliesList: RecyclerView
    private lateinit var loadingSpinner: ProgressBar
    private lateinit var emptyLabel: View
    private lateinit var tvUnreadBadge: TextView
    private lateinit var btnRefresh: TextView
    private lateinit var btnBack: TextView

    private val autoRefreshHandler = Handler(Looper.getMainLooper())
    /**
     * Each tick refetches and then reposts itself, so the loop runs until onPause removes the
     * callback; a fetch already launched still completes.
     */
    private val autoRefreshRunnable = object : Runnable {
        override fun run() {
            refreshFromNetwork()
            autoRefreshHandler.postDelayed(this, 5_000L)
        }
    }
    /**
     * Used only for the first post in onResume, so the first auto-refresh comes five seconds after
     * resuming; later ticks use the literal inside run, which has the same value.
     */
    private val autoRefreshIntervalMs = 5_000L

    /**
     * Items match by id and contents by data-class equality, so flipping a bubble from pending to
     * sent rebinds that row in place rather than removing and re-inserting it.
     */
    private val messageDiff = object : DiffUtil.ItemCallback<AdminChatManager.ChatMessage>() {
        override fun areItemsTheSame(
            oldItem: AdminChatManager.ChatMessage,
            newItem: AdminChatManager.ChatMessage,
        ): Boolean = oldItem.id == newItem.id

        override fun areContentsTheSame(
            oldItem: AdminChatManager.ChatMessage,
            newItem: AdminChatManager.ChatMessage,
        ): Boolean = oldItem == newItem
    }
    private val replyDiff = object : DiffUtil.ItemCallback<String>() {
        override fun areItemsTheSame(oldItem: String, newItem: String): Boolean = oldItem == newItem

        override fun areContentsTheSame(oldItem: String, newItem: String): Boolean = oldItem == newItem
    }
    private lateinit var messageAdapter: ChatMessageAdapter
    private lateinit var quickReplyAdapter: QuickReplyAdapter

    private lateinit var inputPanel: LinearLayout
    private lateinit var quickRepliesBar: LinearLayout
    private lateinit var etMessage: EditText
    private lateinit var btnSendMessage: TextView

    // Text of the last failed send + whether there is no delivered message yet (drives the quick chips)
    private var failedText: String? = null
    /**
     * Starts true, so the first chip list built in setupQuickReplies shows topic starters until
     * applyMessages recomputes it.
     */
    private var conversationEmpty = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_chat)

        chatList = findViewById(R.id.chatList)
        quickRepliesList = findViewById(R.id.quickRepliesList)
        loadingSpinner = findViewById(R.id.loadingSpinner)
        emptyLabel = findViewById(R.id.emptyLabel)
        tvUnreadBadge = findViewById(R.id.tvUnreadBadge)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnBack = findViewById(R.id.btnBack)

        inputPanel = findViewById(R.id.inputPanel)
        quickRepliesBar = findViewById(R.id.quickRepliesBar)
        etMessage = findViewById(R.id.etMessage)
        btnSendMessage = findViewById(R.id.btnSendMessage)

        // The adapters must exist before displayCached, because applyMessages submits to
        // messageAdapter; cached messages give instant content that the network result then
        // replaces.
        setupMessageList()
        setupQuickReplies()
        setupHeaderButtons()
        displayCached()
        refreshFromNetwork()
    }

    override fun onResume() {
        super.onResume()
        autoRefreshHandler.postDelayed(autoRefreshRunnable, autoRefreshIntervalMs)
    }

    override fun onPause() {
        super.onPause()
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * BACK on key-down is always consumed: with the keyboard up or the input focused it only hides
     * the keyboard, otherwise it finishes the activity.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Intercept BACK to prevent finishing activity if message box is focused
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            if (imm?.isAcceptingText == true || etMessage.isFocused) {
                imm?.hideSoftInputFromWindow(etMessage.windowToken, 0)
                // Moving focus to the send button keeps D-pad focus on a control once the keyboard
                // closes.
                if (::btnSendMessage.isInitialized) btnSendMessage.requestFocus()
                return true
            }
            finish()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun setupMessageList() {
        messageAdapter = ChatMessageAdapter()
        // stackFromEnd keeps a short conversation pinned to the bottom of the list, next to the
        // input panel.
        chatList.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        chatList.adapter = messageAdapter
        // Prevent RecyclerView from focusing items (messages)
        chatList.isFocusable = false
        // Blocking descendants keeps D-pad navigation moving between the input, chips and header
        // buttons instead of stepping through every bubble.
        chatList.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    private fun setupQuickReplies() {
        quickReplyAdapter = QuickReplyAdapter { text ->
            when {
                text == RETRY_LABEL -> retryFailed()
                text in TOPIC_STARTERS -> sendMessage("I need help with: $text")
                else -> sendMessage(text)
            }
        }
        quickRepliesList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        quickRepliesList.adapter = quickReplyAdapter
        refreshQuickReplies()
    }

    /**
     * Example: after a failed send with nothing delivered yet, the chips are the retry label
     * followed by the five topic starters; in an ongoing conversation they are the retry label
     * followed by the seven quick replies.
     */
    private fun currentQuickReplies(): List<String> = buildList {
        if (failedText != null) add(RETRY_LABEL)
        addAll(if (conversationEmpty) TOPIC_STARTERS else QUICK_REPLIES)
    }

    private fun refreshQuickReplies() {
        // Skips the submission when called before setupQuickReplies has created the adapter.
        if (::quickReplyAdapter.isInitialized) quickReplyAdapter.submitList(currentQuickReplies())
    }

    /**
     * Does nothing without a stored failure; otherwise it clears the stored text, removes failed
     * bubbles from the list and sends again, which adds a fresh pending bubble.
     */
    private fun retryFailed() {
        val text = failedText ?: return
        failedText = null
        applyMessages(messageAdapter.currentList.filter { !it.failed }, false)
        sendMessage(text)
    }

    private fun setupHeaderButtons() {
        btnBack.setOnClickListener { finish() }
        btnRefresh.setOnClickListener { refreshFromNetwork() }
        btnSendMessage.setOnClickListener { submitMessage() }

        // Header buttons change text color on D-pad focus, since they have no other focus
        // highlight set here.
        listOf(btnBack, btnRefresh).forEach { btn ->
            btn.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                (v as TextView).setTextColor(
                    if (hasFocus) 0xFFD6B35A.toInt() else 0x99FFFFFF.toInt()
                )
            }
        }

        btnSendMessage.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            btnSendMessage.setTextColor(
                if (hasFocus) 0xFF000000.toInt() else 0xFFD6B35A.toInt()
            )
        }

        // Centre or Enter on key-up opens the keyboard through showKeyboardForInput and consumes
        // the event.
        etMessage.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                showKeyboardForInput()
                true
            } else false
        }

        // Send from the IME action key.
        etMessage.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                submitMessage()
                true
            } else false
        }
    }

    private fun showKeyboardForInput() {
        // Returns without focusing the field when no InputMethodManager is available.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        val current = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD).orEmpty()
        etMessage.requestFocus()
        // With the ImeBridge service as the default IME, let the user pick another keyboard first.
        if (current.contains("ImeBridgeService", ignoreCase = true)) {
            Toast.makeText(this, "Select a keyboard to type", Toast.LENGTH_SHORT).show()
            imm.showInputMethodPicker()
            etMessage.postDelayed({ imm.showSoftInput(etMessage, 0) }, 1500)
        } else {
            imm.showSoftInput(etMessage, 0)
        }
    }

    /**
     * The field is cleared and the keyboard hidden even when the text is blank; only non-empty
     * text is sent, so "  hi " sends "hi", and focus then moves to the refresh button.
     */
    private fun submitMessage() {
        val text = etMessage.text.toString().trim()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(etMessage.windowToken, 0)
        etMessage.setText("")
        if (text.isNotEmpty()) sendMessage(text)
        btnRefresh.requestFocus()
    }

    // ── Messages ──────────────────────────────────────────────────────────────────

    private fun displayCached() {
        // Cached messages are shown with markRead false, so the badge reflects cached unread admin
        // messages until the network result arrives.
        val cached = AdminChatManager.getCachedMessages(this)
        applyMessages(cached, markRead = false)
    }

    private fun refreshFromNetwork() {
        // The spinner is hidden again only after the fetch returns, and the fetch may be started
        // by the timer, the refresh button and a successful send.
        loadingSpinner.visibility = View.VISIBLE
        scope.launch {
            val messages = withContext(Dispatchers.IO) { AdminChatManager.fetchMessages(this@SupportChatActivity) }
            loadingSpinner.visibility = View.GONE
            // Keep local bubbles that are still sending or failed; the server does not have them yet.
            val localOnly = messageAdapter.currentList.filter { it.pending || it.failed }
            // Local bubbles are appended after the server list. markRead true clears the badge at
            // once, while each bubble's unread dot still follows isRead from the server data.
            applyMessages(messages + localOnly, markRead = true)

            // Mark admin messages as read if they were newly opened
            val hasUnread = messages.any { it.sender == "ADMIN" && !it.isRead }
            if (hasUnread) {
                // Marking read happens only when the fetched list had an unread admin message, and
                // after the list is already displayed.
                withContext(Dispatchers.IO) { AdminChatManager.markAllRead(this@SupportChatActivity) }
                updateUnreadBadge(0)
            }
        }
    }

    private fun applyMessages(messages: List<AdminChatManager.ChatMessage>, markRead: Boolean) {
        // Scrolling runs in the commit callback, after the diff has been applied, so the last item
        // exists when the list scrolls to it.
        messageAdapter.submitList(messages) {
            if (messages.isNotEmpty()) chatList.scrollToPosition(messages.size - 1)
        }

        // Show empty state overlay only when there are no messages at all.
        val isEmpty = messages.isEmpty()
        chatList.visibility = if (isEmpty) View.GONE else View.VISIBLE
        emptyLabel.visibility = if (isEmpty) View.VISIBLE else View.GONE

        // Topic starters only while every message is still pending or failed.
        conversationEmpty = messages.all { it.pending || it.failed }
        refreshQuickReplies()

        // Only ADMIN messages count as unread, and markRead forces the badge to zero whatever the
        // count.
        val unread = messages.count { it.sender == "ADMIN" && !it.isRead }
        updateUnreadBadge(if (markRead) 0 else unread)
    }

    /**
     * On success the bubble is flipped to sent and a refetch follows. That refetch keeps only
     * pending or failed local bubbles, so this bubble is dropped and replaced by the server's
     * copy. On failure the text is kept for the retry chip.
     */
    private fun sendMessage(text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        scope.launch {
            // Echo instantly: add a pending bubble, then reconcile with the server on result.
            val pendingId = "pending-${System.currentTimeMillis()}"
            // Any earlier failed bubble is dropped when a new send starts, since only the latest
            // failure is retried.
            val withPending = messageAdapter.currentList.filter { !it.failed }.toMutableList()
            withPending.add(AdminChatManager.ChatMessage(pendingId, "", "DEVICE", clean, false, pending = true))
            applyMessages(withPending, markRead = false)

            val ok = withContext(Dispatchers.IO) { AdminChatManager.sendMessage(this@SupportChatActivity, clean) }
            if (ok) {
                failedText = null
                applyMessages(messageAdapter.currentList.map {
                    if (it.id == pendingId) it.copy(pending = false) else it
                }, markRead = false)
                refreshFromNetwork()
            } else {
                failedText = clean
                applyMessages(messageAdapter.currentList.map {
                    if (it.id == pendingId) it.copy(pending = false, failed = true) else it
                }, markRead = false)
                Toast.makeText(
                    this@SupportChatActivity,
                    "Couldn't send — select ↻ Retry to try again",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    private fun updateUnreadBadge(count: Int) {
        // Zero or negative hides the badge; 1 shows "1 new" and 3 shows "3 new".
        if (count > 0) {
            tvUnreadBadge.visibility = View.VISIBLE
            tvUnreadBadge.text = if (count == 1) "1 new" else "$count new"
        } else {
            tvUnreadBadge.visibility = View.GONE
        }
    }

    /** Time to show above a bubble: just the time for follow-ups on the same day, or
     *  "date · time" whenever the day changes from the previous message. */
    private fun groupedTimestamp(iso: String, prevIso: String): String {
        // Blank or unparsable timestamps give no label, so their rows show an empty time.
        if (iso.isBlank()) return ""
        val date = parseIso(iso) ?: return ""
        val time = SimpleDateFormat("h:mm a", Locale.US).apply { timeZone = TimeZone.getDefault() }.format(date)
        // A blank previous timestamp (the first row) always gets the day label. An unparsable one
        // makes dayKey return the raw string, which never equals a formatted key, so the label
        // shows then too.
        return if (prevIso.isBlank() || dayKey(prevIso) != dayKey(iso)) "${dayLabel(date)} · $time" else time
    }

    private fun parseIso(iso: String): Date? = try {
        // Only the form with whole seconds and a literal Z is accepted; anything else throws, and
        // the exception becomes null.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.parse(iso)
    } catch (_: Throwable) { null }

    /**
     * Converts to the local calendar day: 23:30 in UTC falls on the next local day in a zone two
     * hours ahead.
     */
    private fun dayKey(iso: String): String {
        val date = parseIso(iso) ?: return iso
        return SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = TimeZone.getDefault() }.format(date)
    }

    /**
     * Compares local day keys against now and against exactly 24 hours earlier; other days fall
     * back to a short weekday, month and day form.
     */
    private fun dayLabel(date: Date): String {
        val zone = TimeZone.getDefault()
        val now = Date()
        fun key(d: Date) = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = zone }.format(d)
        val dayMs = 24 * 60 * 60 * 1000L
        return when (key(date)) {
            key(now) -> "Today"
            key(Date(now.time - dayMs)) -> "Yesterday"
            else -> SimpleDateFormat("EEE, MMM d", Locale.US).apply { timeZone = zone }.format(date)
        }
    }

    // ── Adapters ──────────────────────────────────────────────────────────────────

    inner class ChatMessageAdapter :
        ListAdapter<AdminChatManager.ChatMessage, ChatMessageAdapter.ViewHolder>(messageDiff) {

        /**
         * Holds the six child views looked up once per inflated row.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val bubble: LinearLayout = view.findViewById(R.id.chatBubble)
            val tvSender: TextView = view.findViewById(R.id.tvSender)
            val tvText: TextView = view.findViewById(R.id.tvMessageText)
            val tvTime: TextView = view.findViewById(R.id.tvTimestamp)
            val tvUnread: TextView = view.findViewById(R.id.tvUnreadDot)
            val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_message, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val msg = getItem(position)
            val isAdmin = msg.sender == "ADMIN"

            holder.tvSender.text = if (isAdmin) "Support" else "You"
            holder.tvText.text = msg.text
            // The first row compares against an empty string, so it always shows the day label.
            holder.tvTime.text = groupedTimestamp(
                msg.timestamp,
                if (position > 0) getItem(position - 1).timestamp else "",
            )

            // Align right for device (sent), left for admin (received)
            val params = holder.bubble.layoutParams as FrameLayout.LayoutParams
            params.gravity = if (isAdmin) Gravity.START else Gravity.END
            holder.bubble.requestLayout()

            // Set bubble background
            holder.bubble.setBackgroundResource(
                if (isAdmin) R.drawable.bg_chat_bubble_admin
                else R.drawable.bg_chat_bubble_device
            )

            // Admin messages: unread dot only.
            // Device messages: delivery status — Sending… → Sent → Seen (or Not sent → Retry).
            holder.tvSender.setTextColor(if (isAdmin) 0xFF7EB8F7.toInt() else 0xFFD6B35A.toInt())
            // Both branches set the dot and the status visibility because rows are recycled
            // between admin and device messages.
            if (isAdmin) {
                holder.tvUnread.visibility = if (msg.isRead) View.GONE else View.VISIBLE
                holder.tvStatus.visibility = View.GONE
            } else {
                holder.tvUnread.visibility = View.GONE
                // Failed takes precedence over pending, and pending over read; a delivered, unread
                // device message shows "✓ Sent".
                val (label, color) = when {
                    msg.failed -> "Not sent · select ↻ Retry" to 0xFFE57373.toInt()
                    msg.pending -> "Sending…" to 0xFF888888.toInt()
                    msg.isRead -> "✓✓ Seen" to 0xFF7FC787.toInt()
                    else -> "✓ Sent" to 0xFF888888.toInt()
                }
                holder.tvStatus.text = label
                holder.tvStatus.setTextColor(color)
                holder.tvStatus.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Chips are plain TextViews built in code; each click reports the chip's text to onSelect.
     */
    inner class QuickReplyAdapter(private val onSelect: (String) -> Unit) :
        ListAdapter<String, QuickReplyAdapter.ViewHolder>(replyDiff) {

        inner class ViewHolder(val tv: TextView) : RecyclerView.ViewHolder(tv)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            /**
             * Converts dp to pixels with rounding: at density 2.0, 18 dp gives 36.5, which becomes
             * 36 px, and 8 dp gives 16 px.
             */
            val dp = parent.context.resources.displayMetrics.density
            val padH = (18 * dp + 0.5f).toInt()
            val padV = (8 * dp + 0.5f).toInt()
            val marginEnd = (8 * dp + 0.5f).toInt()

            val tv = TextView(parent.context).apply {
                setTextColor(0xCCFFFFFF.toInt())
                textSize = 13f
                gravity = Gravity.CENTER
                // Focusable but not in touch mode, so the D-pad can highlight chips while a touch
                // tap clicks at once.
                isFocusable = true
                isFocusableInTouchMode = false
                isClickable = true
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).apply { this.marginEnd = marginEnd }
                setPadding(padH, padV, padH, padV)
                setBackgroundResource(R.drawable.sel_quick_reply_btn)
            }
            return ViewHolder(tv)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val text = getItem(position)
            holder.tv.text = text
            // The listener is rebound on every bind so a recycled chip sends its current text.
            holder.tv.setOnClickListener { onSelect(text) }
        }
    }

    companion object {
        /**
         * Shown once the conversation has at least one delivered message.
         */
        private val QUICK_REPLIES = listOf("Thanks!", "OK, I'll try that", "It's working now", "Still having issues", "OK, restarting now", "Can you help?", "Got it")

        // Topic starters shown while the conversation is empty.
        private val TOPIC_STARTERS = listOf(
            "Playback / buffering",
            "Login or activation",
            "Missing channel",
            "Billing question",
            "Something else",
        )

        // Chip shown first after a failed send.
        private const val RETRY_LABEL = "↻ Retry sending"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen.
         */
        fun start(context: Context) {
            context.startActivity(
                Intent(context, SupportChatActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
