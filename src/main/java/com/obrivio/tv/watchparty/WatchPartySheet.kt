/*
 * Builds and runs the TV watch-party dialog. show inflates a layout, fills it from
 * RemoteWatchPartyManager state and wires each button to a caller-supplied callback. It then
 * starts a LAN scan and an IO-thread fetch of active remote rooms; each result fills its own list
 * with rows built by makeRoomButton. Every action that leaves the sheet calls its callback first
 * and then dismisses. The dismiss listener cancels the fetch and stops the scan, and both async
 * paths check dialog.isShowing before touching views. showEditDialog opens a second, smaller
 * dialog that hands raw text back to a lambda, which validates and stores it.
 */
package com.obrivio.tv.watchparty

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.obrivio.tv.R
import com.obrivio.tv.watchparty.RemoteWatchPartyManager.Role
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TV dialog for Watch Party — shows your room code + display name,
 * a Host button, a Join field, a list of currently-active remote rooms
 * and a list of hosts found on the local network, each of which can be
 * selected to join.
 */
object WatchPartySheet {

    /**
     * All callbacks are optional. If one is null, its button still dismisses the sheet but
     * triggers nothing else.
     */
    fun show(
        context: Context,
        onHostRequested: (() -> Unit)? = null,
        onJoinRequested: ((String) -> Unit)? = null,
        onLeaveRequested: (() -> Unit)? = null,
        onLanJoinRequested: ((WpHostInfo) -> Unit)? = null
    ) {
        val dialog = Dialog(context, android.R.style.Theme_Material_Dialog).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.sheet_watch_party, null)

        val tvYourRoomCode = view.findViewById<TextView>(R.id.wpYourRoomCode)
        val tvYourDisplayName = view.findViewById<TextView>(R.id.wpYourDisplayName)
        val etJoinCode = view.findViewById<EditText>(R.id.wpJoinCodeInput)
        val activeBanner = view.findViewById<LinearLayout>(R.id.wpActiveSessionBanner)
        val activeLabel  = view.findViewById<TextView>(R.id.wpActiveSessionLabel)
        val btnHost        = view.findViewById<Button>(R.id.wpBtnHost)
        val btnLeave = view.findViewById<Button>(R.id.wpBtnLeave)
        val tvHostsStatus = view.findViewById<TextView>(R.id.wpHostsStatus)
        val hostsList = view.findViewById<LinearLayout>(R.id.wpHostsList)
        val tvLanStatus = view.findViewById<TextView>(R.id.wpLanStatus)
        val lanHostsList = view.findViewById<LinearLayout>(R.id.wpLanHostsList)

        // This scope is created on each call. Only the job stored in fetchJob is cancelled, on
        // dismiss.
        val mainScope = CoroutineScope(Dispatchers.Main)
        // LAN scan results are posted through this handler so that view updates run on the main
        // looper.
        val mainHandler = Handler(Looper.getMainLooper())
        var fetchJob: Job? = null

        // Populate current values
        tvYourRoomCode.text = RemoteWatchPartyManager.getRoomId(context)
        tvYourDisplayName.text = RemoteWatchPartyManager.getDisplayName(context)

        // Reflect current state
        if (RemoteWatchPartyManager.isActive) {
            activeBanner.visibility = View.VISIBLE
            // Builds the banner text from role and count, for example HOST with participantCount 3
            // gives "Hosting · 3 watching".
            activeLabel.text = buildString {
                append(
                    if (RemoteWatchPartyManager.currentRole == Role.HOST) "Hosting"
                    else "Watching with"
                )
                append(" · ${RemoteWatchPartyManager.participantCount} watching")
            }
            btnHost.text = "■  Stop Session"
            btnHost.backgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.DKGRAY)
        } else {
            btnHost.text = "▶  Watch Together"
        }

        // Edit room code — opens dialog with EditText
        view.findViewById<Button>(R.id.wpBtnEditCode).setOnClickListener {
            // The input is trimmed and uppercased before the length check, so " ab12 " becomes
            // "AB12" and is saved. "abc" shows a toast and leaves the stored code and the label
            // unchanged.
            showEditDialog(context, "Room Code", tvYourRoomCode.text.toString(), maxLen = 8) { newCode ->
                val clean = newCode.trim().uppercase()
                if (clean.length in 4..8) {
                    RemoteWatchPartyManager.setRoomId(context, clean)
                    tvYourRoomCode.text = clean
                } else {
                    Toast.makeText(context, "Code must be 4–8 characters", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Edit display name
        view.findViewById<Button>(R.id.wpBtnEditName).setOnClickListener {
            // Blank or whitespace-only names are dropped with no toast, and the label keeps its
            // old value.
            showEditDialog(context, "Display Name", tvYourDisplayName.text.toString(), maxLen = 32) { newName ->
                if (newName.isNotBlank()) {
                    RemoteWatchPartyManager.setDisplayName(context, newName)
                    tvYourDisplayName.text = newName.trim()
                }
            }
        }

        // Host button — context-aware: starts session if idle, stops if active
        btnHost.setOnClickListener {
            // isActive is read at click time, so the action follows the current session state
            // rather than the state when the sheet opened.
            if (RemoteWatchPartyManager.isActive) onLeaveRequested?.invoke()
            else onHostRequested?.invoke()
            dialog.dismiss()
        }

        // Leave button
        btnLeave.setOnClickListener {
            onLeaveRequested?.invoke()
            dialog.dismiss()
        }

        // Join button
        view.findViewById<Button>(R.id.wpBtnJoin).setOnClickListener {
            // Only a minimum length of 4 is checked here. For example "ab" shows a toast and the
            // sheet stays open.
            val code = etJoinCode.text.toString().trim().uppercase()
            if (code.length < 4) {
                Toast.makeText(context, "Enter a valid room code", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            onJoinRequested?.invoke(code)
            dialog.dismiss()
        }

        // D-pad navigation inside the join field
        etJoinCode.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Down and Right are consumed to jump to Join, and Up jumps to Host. Returning false
            // for other keys lets typing and Back reach the field normally.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    view.findViewById<Button>(R.id.wpBtnJoin).requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> { btnHost.requestFocus(); true }
                else -> false
            }
        }

        view.findViewById<Button>(R.id.wpBtnDismiss).setOnClickListener { dialog.dismiss() }

        dialog.setContentView(view)

        // The width is 600 dp converted to pixels; at density 2.0 that is 1200 px. The height is
        // 85% of the screen, so 1080 px gives 918 px.
        val displayMetrics = context.resources.displayMetrics
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            val widthPx = (600 * displayMetrics.density).toInt()
            val heightPx = (displayMetrics.heightPixels * 0.85f).toInt()
            setLayout(widthPx, heightPx)
        }

        // The dialog is shown before focus is requested, so the initial D-pad focus lands on Host
        // in a window that is already attached.
        dialog.show()
        btnHost.requestFocus()

        // ── Start LAN scan — updates the LAN section when hosts are found ────
        WatchPartyDiscovery.startScan(context) { lanHosts ->
            if (!dialog.isShowing) return@startScan
            // isShowing is checked again inside the post because the dialog can be dismissed
            // between posting and running. Each result replaces all previous LAN rows.
            mainHandler.post {
                if (!dialog.isShowing) return@post
                lanHostsList.removeAllViews()
                // An empty scan result clears the old rows and shows the status text instead of
                // leaving stale hosts.
                if (lanHosts.isEmpty()) {
                    tvLanStatus.text = "No hosts found on this network"
                    tvLanStatus.visibility = View.VISIBLE
                    return@post
                }
                tvLanStatus.visibility = View.GONE
                val density = context.resources.displayMetrics.density
                lanHosts.forEach { info ->
                    val viewerTag = if (info.viewerCount > 0) " · ${info.viewerCount} watching" else ""
                    val row = makeRoomButton(
                        context, density,
                        label      = "📡  ${info.name}  —  ${info.contentTitle}$viewerTag",
                        bgColor    = "#1A004D40",
                        focusColor = "#33004D40"
                    ) {
                        onLanJoinRequested?.invoke(info)
                        dialog.dismiss()
                    }
                    lanHostsList.addView(row)
                }
            }
        }

        // ── Async load active remote rooms ────
        fetchJob = mainScope.launch {
            // Any failure from listActiveRooms becomes an empty list, so an error looks the same
            // as having no rooms.
            val rooms = withContext(Dispatchers.IO) {
                runCatching { RemoteWatchPartyManager.listActiveRooms() }.getOrDefault(emptyList())
            }
            // The coroutine resumes on Main after the IO work, so the sheet may already be closed
            // by then. In that case nothing is drawn.
            if (!dialog.isShowing) return@launch
            hostsList.removeAllViews()
            if (rooms.isEmpty()) {
                // In the empty case the status view stays visible with its new text. When there
                // are rooms it is hidden.
                tvHostsStatus.text = "No one is hosting right now"
            } else {
                tvHostsStatus.visibility = View.GONE
                val density = context.resources.displayMetrics.density
                // The viewer count is shown only when above 1, for example 1 shows no count and 3
                // gives " · 3 watching".
                rooms.forEach { room ->
                    val viewerTag = if (room.participantCount > 1) " · ${room.participantCount} watching" else ""
                    val row = makeRoomButton(
                        context, density,
                        label = "🌊  ${room.hostName}  —  ${room.title}$viewerTag",
                        bgColor    = "#1A00BCD4",
                        focusColor = "#3300BCD4"
                    ) {
                        onJoinRequested?.invoke(room.roomId)
                        dialog.dismiss()
                    }
                    hostsList.addView(row)
                }
            }
        }

        // Cancel fetch + stop LAN scan when dialog is dismissed
        dialog.setOnDismissListener {
            // Cancelling the fetch and stopping discovery here covers every way the sheet closes,
            // including Back and the row callbacks.
            fetchJob?.cancel()
            WatchPartyDiscovery.stopScan()
        }
    }

    /** Build a programmatic focusable row for a discovered or active room. */
    private fun makeRoomButton(
        context: Context,
        density: Float,
        label: String,
        bgColor: String,
        focusColor: String,
        onClick: () -> Unit
    ): TextView {
        // The colours are ARGB hex strings. In the callers the focused colour has alpha 33 instead
        // of 1A, so a focused row draws more opaque. parseColor throws on a malformed string.
        val bgNormal = Color.parseColor(bgColor)
        val bgFocused = Color.parseColor(focusColor)
        return TextView(context).apply {
            text = label
            textSize = 13f
            setTextColor(Color.parseColor("#DDFFFFFF"))
            setBackgroundColor(bgNormal)
            val padH = (14 * density).toInt(); val padV = (10 * density).toInt()
            setPadding(padH, padV, padH, padV)
            // The row is focusable even in touch mode, so D-pad navigation can land on these plain
            // TextViews.
            isFocusable = true
            isFocusableInTouchMode = true
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (4 * density).toInt() }
            setOnClickListener { onClick() }
            // Center and Enter fire onClick on key down and consume the event. Other keys return
            // false so focus movement still works.
            setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    onClick(); true
                } else false
            }
            // The background is swapped on focus change because TextView has no focus state
            // drawable here.
            setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundColor(if (hasFocus) bgFocused else bgNormal)
            }
        }
    }

    /** Show a compact edit dialog for a single editable field. */
    private fun showEditDialog(
        context: Context,
        label: String,
        current: String,
        maxLen: Int,
        onConfirm: (String) -> Unit
    ) {
        // dp holds the screen density and converts every dp size below to pixels, for example 20
        // dp at 3.0 gives 60 px of padding.
        val dp = context.resources.displayMetrics.density
        val pad = (20 * dp).toInt()

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(android.graphics.Color.parseColor("#1E1E1E"))
            setPadding(pad, pad, pad, (12 * dp).toInt())
        }

        container.addView(TextView(context).apply {
            text = label
            textSize = 16f
            setTextColor(android.graphics.Color.WHITE)
            setPadding(0, 0, 0, (10 * dp).toInt())
        })

        val input = EditText(context).apply {
            setText(current)
            textSize = 16f
            setTextColor(android.graphics.Color.WHITE)
            setHintTextColor(android.graphics.Color.GRAY)
            setBackgroundColor(android.graphics.Color.parseColor("#333333"))
            setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
            // LengthFilter caps typing at maxLen characters: 8 for the room code and 32 for the
            // name.
            filters = arrayOf(android.text.InputFilter.LengthFilter(maxLen))
            // Caps-lock input is chosen by comparing the label text, so it applies only while the
            // caller passes exactly "Room Code".
            if (label == "Room Code") {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            }
        }
        container.addView(input)

        val btnRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, (12 * dp).toInt(), 0, 0)
        }

        val btnCancel = Button(context).apply {
            text = "Cancel"
            textSize = 13f
            isAllCaps = false
            setTextColor(android.graphics.Color.GRAY)
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            isFocusable = true
        }
        val btnSave = Button(context).apply {
            text = "Save"
            textSize = 13f
            isAllCaps = false
            setTextColor(android.graphics.Color.parseColor("#00BCD4"))
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            isFocusable = true
        }
        btnRow.addView(btnCancel)
        btnRow.addView(btnSave)
        container.addView(btnRow)

        val dlg = Dialog(context, android.R.style.Theme_Material_Dialog)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setContentView(container)
        dlg.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout((380 * dp).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            // The soft keyboard is asked to show as the dialog opens, so the user can type right
            // away.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }

        input.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // Down from the field moves focus straight to Save, skipping Cancel.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { btnSave.requestFocus(); true } else false
        }
        btnCancel.setOnClickListener { dlg.dismiss() }
        // Save passes the unvalidated text to onConfirm and then always dismisses. A rejected code
        // therefore closes this dialog after the caller's toast.
        btnSave.setOnClickListener { onConfirm(input.text.toString()); dlg.dismiss() }

        dlg.show()
        // Focus goes to the input after show so the keyboard and cursor target the field.
        input.requestFocus()
    }
}
