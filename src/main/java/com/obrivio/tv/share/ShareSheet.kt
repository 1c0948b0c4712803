/*
 * Builds in code a chain of themed dialogs for sending a piece of content, or a text message, to
 * other homes identified by codes. showSuggestion and showMessage both lead into show. It stacks a
 * brand block, the sender's own code, a directory-picker entry, one-tap recents, a raw code field
 * and a note field in a scrolling panel. The picker opens a second dialog whose list a coroutine
 * loads and a text watcher re-filters, both through shared reference holders. A home row opens a
 * third dialog for choosing members or the whole home, and every chosen recipient list returns
 * through callbacks into doSend or doSendMulti. Those two only launch the package-level send
 * functions on the caller's scope.
 */
package com.obrivio.tv.share

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.ui.HudsonBrand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The themed HudsonTV "Share" dialog — a compact, branded panel.
 *
 * Shared content gets the diamond wordmark, gold accent rule and a
 * "Share “<title>”" heading, and shows the sender's own code so they can
 * read it out. Messages use the same branded panel with a message field.
 *
 * Ways to address it:
 *   • "Find a household…" — the directory picker (recents, people, homes),
 *   • a one-tap button per Recents entry (no typing),
 *   • or type a raw code directly.
 */
object ShareSheet {

    // Panel palette.
    private const val PANEL = 0xFF12162E.toInt()
    /**
     * Fill colour for every rounded input or row background made by field(), including the
     * home-name row in the picker.
     */
    private const val FIELD = 0xFF1A2040.toInt()
    /**
     * Accent colour used only by goldRule; card() strokes its border with the same colour digits
     * at a lower alpha.
     */
    private const val GOLD = 0xFFFFD55A.toInt()

    /** Open the sheet in "send a piece of content" mode. */
    fun showSuggestion(
        activity: Activity,
        scope: CoroutineScope,
        type: String,
        contentId: String,
        title: String,
        posterUrl: String?,
    ) = show(activity, scope, messageMode = false, type, contentId, title, posterUrl)

    /** Open the sheet in "send a message" mode. */
    fun showMessage(activity: Activity, scope: CoroutineScope) =
        show(activity, scope, messageMode = true, "", "", "", null)

    /**
     * Converts density-independent pixels to pixels by multiplying by the display density and
     * truncating toward zero. For example, dp(13) is 26 px at density 2.0 and 19 px at density
     * 1.5.
     */
    private fun Activity.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Views appear in the exact order of the addView calls. noteInput is created early so the
     * picker and recents listeners can read it, but it is added near the end. The dialog is
     * created before any button so each click handler can dismiss it. In message mode the caller
     * passes empty strings for type, contentId and title, and null for posterUrl.
     */
    @Suppress("LongParameterList")
    private fun show(
        activity: Activity,
        scope: CoroutineScope,
        messageMode: Boolean,
        type: String,
        contentId: String,
        title: String,
        posterUrl: String?,
    ) {
        // Compact panel.
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(16), activity.dp(13), activity.dp(16), activity.dp(10))
            background = card(activity)
        }

        // Brand block — diamond wordmark + gold rule.
        container.addView(
            TextView(activity).apply {
                text = HudsonBrand.wordmark()
                textSize = 11f
                setTextColor(0xFFFFFFFF.toInt())
                letterSpacing = 0.02f
            },
        )
        container.addView(
            TextView(activity).apply {
                // A blank title falls back to a placeholder word. For example, title "" yields the
                // heading Share “this”, while message mode ignores the title entirely.
                val heading = if (messageMode) "Send a message"
                else "Share “${title.ifBlank { "this" }}”"
                text = heading
                textSize = 15f
                // Passing the current typeface keeps the default font family and only switches it
                // to bold.
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(0, activity.dp(1), 0, activity.dp(1))
            },
        )
        // goldRule already attaches LinearLayout.LayoutParams, so this cast holds and the margins
        // are edited in place before the view is laid out.
        container.addView(goldRule(activity, width = activity.dp(34), height = activity.dp(2)).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                topMargin = activity.dp(5); bottomMargin = activity.dp(8)
            }
        })

        // Sender's own code — so they can read it out to the recipient.
        ShareCodeService.myDisplayCode()?.let { mine ->
            container.addView(
                TextView(activity).apply {
                    // This row exists only when myDisplayCode returns a non-null value; otherwise
                    // the gold rule is followed directly by the picker button.
                    text = "Your code: $mine"
                    setTextColor(0xFF9FB4FF.toInt())
                    textSize = 13f
                    setPadding(0, 0, 0, activity.dp(8))
                },
            )
        }

        // Message / note field — multi-line, keyboard opens on focus.
        val noteInput = EditText(activity).apply {
            hint = if (messageMode) "Type a short message…" else "Optional note…"
            setHintTextColor(0x88FFFFFF.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            setShowSoftInputOnFocus(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // Input longer than 280 characters is cut off by the filter, whether typed or pasted,
            // so the note or message never exceeds that length.
            filters = arrayOf(InputFilter.LengthFilter(280))
            background = field(activity)
            setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
            minLines = 2
        }

        val dialog = AlertDialog.Builder(activity, R.style.Theme_HudsonTV_Dialog)
            .setView(ScrollView(activity).also { it.addView(container) })
            .create()
        // A transparent window background lets the rounded card() drawable show as the panel edge
        // instead of the theme's rectangular window.
        styleDialogWindow(dialog)
        // Compact dialog width.
        dialog.setOnShowListener {
            // The fixed 280 dp width is applied when the dialog is shown, and the height still
            // wraps the content.
            dialog.window?.setLayout(activity.dp(280), android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // ---- Directory picker button first ----
        container.addView(
            menuButton(activity, "🔎  Find a household…").apply {
                setOnClickListener {
                    // In message mode a blank or whitespace-only message stops the picker from
                    // opening at all. In content mode the note is optional and this check is
                    // skipped.
                    if (messageMode && noteInput.text.isNullOrBlank()) {
                        toast(activity, "Type a message first"); return@setOnClickListener
                    }
                    // An empty pick leaves this sheet open. Otherwise the note is read at pick
                    // time, so text typed before opening the picker is what gets sent, and the
                    // sheet closes right after the send is launched.
                    showDirectoryPicker(activity, scope) { targets ->
                        if (targets.isEmpty()) return@showDirectoryPicker
                        doSendMulti(
                            activity, scope, targets,
                            messageMode, type, contentId, title, posterUrl,
                            noteInput.text?.toString(),
                        )
                        dialog.dismiss()
                    }
                }
            },
        )

        // ---- Recents (one tap each) — names + codes ----
        val recents = ShareRecents.list(activity)
        // Each recent entry becomes a button that sends directly with its stored name, bypassing
        // both the picker and the code field.
        if (recents.isNotEmpty()) {
            container.addView(label(activity, "RECENTS"))
            for (r in recents) {
                val b = menuButton(activity, "${r.name}   (${r.code})")
                b.setOnClickListener {
                    if (messageMode && noteInput.text.isNullOrBlank()) {
                        toast(activity, "Type a message"); return@setOnClickListener
                    }
                    // The send runs asynchronously on scope, so the dismiss below does not wait
                    // for its outcome; any result is reported through toasts.
                    doSend(
                        activity, scope, r.code, r.name,
                        messageMode, type, contentId, title, posterUrl,
                        noteInput.text?.toString(),
                    )
                    dialog.dismiss()
                }
                container.addView(b)
            }
        }

        // The code field comes after the picker and recents. It is only read when Send is pressed,
        // never by the picker or recents buttons.
        container.addView(label(activity, "ENTER A CODE"))
        val codeInput = EditText(activity).apply {
            hint = "e.g. 0985kat"
            setHintTextColor(0x88FFFFFF.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            setSingleLine(); setShowSoftInputOnFocus(true); inputType = InputType.TYPE_CLASS_TEXT
            background = field(activity); setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
        }
        container.addView(codeInput)

        // The same noteInput serves as the required message in message mode and as an optional
        // note otherwise; only the label changes.
        container.addView(label(activity, if (messageMode) "MESSAGE" else "ADD A NOTE (OPTIONAL)"))
        container.addView(noteInput)

        val actions = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            // No bottom padding.
            setPadding(0, activity.dp(12), 0, 0)
        }
        actions.addView(Button(activity).apply {
            text = "Cancel"
            isAllCaps = false
            setOnClickListener { dialog.dismiss() }
        })
        actions.addView(Button(activity).apply {
            text = "Send"
            isAllCaps = false
            setOnClickListener {
                // A null text becomes "" and surrounding spaces are trimmed. The code is checked
                // before the message, so with both missing the code prompt wins.
                val code = codeInput.text?.toString()?.trim().orEmpty()
                if (code.isBlank()) {
                    toast(activity, "Enter a code or pick someone"); return@setOnClickListener
                }
                if (messageMode && noteInput.text.isNullOrBlank()) {
                    toast(activity, "Type a message"); return@setOnClickListener
                }
                // A typed code has no known display name, so null is passed as knownName.
                doSend(
                    activity, scope, code, null,
                    messageMode, type, contentId, title, posterUrl,
                    noteInput.text?.toString(),
                )
                dialog.dismiss()
            }
        })
        container.addView(actions)

        dialog.show()
    }

    /**
     * Directory picker — no code typing:
     *   1. RECENTS (one-tap)
     *   2. PEOPLE — shown while searching, each row qualified with its home
     *   3. HOMES — tap to drill into its members (or send to the whole home).
     * Above the list: name-your-home + the directory-listing toggle, actioned
     * in place.
     */
    private fun showDirectoryPicker(
        activity: Activity,
        scope: CoroutineScope,
        onPick: (List<Pair<String, String>>) -> Unit,
    ) {
        // Read once here to seed the listing toggle; the toggle writes back through the same
        // instance.
        val prefs = AppPreferences.get(activity)

        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(16), activity.dp(13), activity.dp(16), activity.dp(10))
            background = card(activity)
        }
        container.addView(TextView(activity).apply {
            text = HudsonBrand.wordmark(); textSize = 11f
            setTextColor(0xFFFFFFFF.toInt()); letterSpacing = 0.02f
        })
        container.addView(TextView(activity).apply {
            text = "Find people"; textSize = 15f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(0, activity.dp(1), 0, activity.dp(6))
        })

        // Home name + directory-listing toggle.
        fun refreshNameRow(nameRow: TextView) {
            // Called once at build time and again after each successful save in promptHomeName, so
            // the row always shows the saved name or the current suggestion.
            nameRow.text = "🏠  Home name:  ${homeNameOrSuggested(activity)}    ✎ Edit"
        }
        val nameRow = TextView(activity).apply {
            textSize = 13f; setTextColor(0xFFF0A500.toInt()); isFocusable = true; isFocusableInTouchMode = true
            background = field(activity)
            setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8))
        }
        refreshNameRow(nameRow)
        // Cancelling the name prompt never calls the callback, so the row is only redrawn after
        // Save.
        nameRow.setOnClickListener { promptHomeName(activity, scope) { refreshNameRow(nameRow) } }

        val listedToggle = Switch(activity).apply {
            text = "List my home in the directory"
            setTextColor(0xFFDDDDDD.toInt())
            isChecked = prefs.directoryListingEnabled
            setOnCheckedChangeListener { _, on ->
                prefs.directoryListingEnabled = on
                // The preference is written before either branch. Turning listing on with no saved
                // name opens the name prompt, whose Save publishes the home. Every other change is
                // pushed straight away with syncPickerDirectory.
                if (on && prefs.directoryHouseholdName.isBlank()) {
                    promptHomeName(activity, scope) { refreshNameRow(nameRow) }
                } else {
                    scope.launch { syncPickerDirectory(activity) }
                }
                // This toast appears on every toggle change, including when the name prompt is
                // still open or later cancelled.
                toast(activity, if (on) "Your home is now listed" else "Your home is hidden")
            }
        }
        container.addView(listedToggle)
        // The toggle sits above the name row, and the row gets explicit full-width params with a 6
        // dp top margin.
        container.addView(nameRow, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = activity.dp(6) })

        container.addView(goldRule(activity, width = activity.dp(44), height = activity.dp(2)).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                topMargin = activity.dp(8); bottomMargin = activity.dp(10)
            }
        })

        // Search — matches home names AND people.
        val searchInput = EditText(activity).apply {
            hint = "Search a person or home…"; setHintTextColor(0x88FFFFFF.toInt())
            setTextColor(0xFFFFFFFF.toInt()); setSingleLine(); background = field(activity)
            setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
        }
        container.addView(searchInput)

        val listHost = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, activity.dp(8), 0, 0)
        }
        val loading = TextView(activity).apply {
            text = "Loading…"; setTextColor(0x88FFFFFF.toInt()); textSize = 12f
        }
        // The placeholder lives inside listHost, so the first render's removeAllViews replaces it
        // with real rows.
        listHost.addView(loading); container.addView(listHost)

        // Back has no listener and simply closes the picker through the dialog's default button
        // handling, leaving the share sheet underneath open.
        val dialog = AlertDialog.Builder(activity, R.style.Theme_HudsonTV_Dialog)
            .setView(ScrollView(activity).also { it.addView(container) })
            .setNegativeButton("Back", null)
            .create()
        styleDialogWindow(dialog)
        dialog.setOnShowListener {
            dialog.window?.setLayout(activity.dp(296), android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // The dialog is shown before any data exists, so the user sees Loading… until the
        // directory load renders the list.
        dialog.show()

        // These stay empty until the directory load completes; the text watcher filters through
        // the same refs.
        val allPeople = kotlin.jvm.internal.Ref.ObjectRef<List<DirectoryPickerPerson>>().apply { element = emptyList() }
        // Both holders start as empty lists, so a search typed before loading finishes has only
        // recents to show.
        val allHomes = kotlin.jvm.internal.Ref.ObjectRef<List<ShareDirectory.Home>>().apply { element = emptyList() }
        // Recents are read once per picker opening, and the same snapshot is passed to both the
        // loader and the watcher.
        val recentsList = ShareRecents.list(activity)

        // The load is launched before the watcher is attached. Both receive the same dialog and
        // onPick, so a pick from either render path closes this picker.
        scope.launch { loadDirectoryPicker(allHomes, allPeople, loading, recentsList, listHost, activity, onPick, dialog) }
        searchInput.addTextChangedListener(DirectoryPickerTextWatcher(allPeople, allHomes, recentsList, listHost, activity, onPick, dialog))
    }

    /** Rebuild the picker's list; people are only listed when [filtering] is set. */
    internal fun showDirectoryPickerRender(
        listHost: LinearLayout,
        activity: Activity,
        onPick: (List<Pair<String, String>>) -> Unit,
        dialog: AlertDialog,
        people: List<DirectoryPickerPerson>,
        homes: List<ShareDirectory.Home>,
        recents: List<ShareRecents.Recent>,
        filtering: Boolean,
    ) {
            // Each call fully replaces the list, removing the Loading… placeholder and any
            // previous search results.
            listHost.removeAllViews()
            // The empty notice appears only when all three inputs are empty. For example, a search
            // with no matches but some recents still shows the recents section.
            if (people.isEmpty() && homes.isEmpty() && recents.isEmpty()) {
                listHost.addView(TextView(activity).apply {
                    text = "No homes found yet. A home appears here after it turns on directory listing."
                    setTextColor(0x88FFFFFF.toInt()); textSize = 12f
                })
                return
            }
            if (recents.isNotEmpty()) {
                listHost.addView(label(activity, "🕘  RECENTS"))
                for (r in recents) {
                    val b = menuButton(activity, r.name)
                    b.setOnClickListener {
                        onPick(listOf(r.code to r.name))
                        dialog.dismiss()
                    }
                    listHost.addView(b)
                }
            }
            // People appear only while filtering, so the unfiltered view lists recents and homes
            // only.
            if (filtering && people.isNotEmpty()) {
                listHost.addView(label(activity, "👤  PEOPLE"))
                for (p in people) {
                    val b = menuButton(activity, "${p.name}    ·  ${p.homeName}")
                    b.setOnClickListener {
                        onPick(listOf(p.code to p.name))
                        dialog.dismiss()
                    }
                    listHost.addView(b)
                }
            }
            if (homes.isNotEmpty()) {
                listHost.addView(label(activity, "🏠  HOMES"))
                for (home in homes) {
                    // For example, members A, B, C, D and E give "A, B, C +2", while a home with
                    // no listed members reads "Whole home".
                    val names = home.users.take(3).joinToString(", ") { it.name }
                    val more = if (home.users.size > 3) " +${home.users.size - 3}" else ""
                    val who = if (home.users.isEmpty()) "Whole home" else names + more
                    // The newline and leading spaces put the member summary on an indented second
                    // line of the same button.
                    val b = menuButton(activity, "${home.name}\n      $who   ›")
                    b.setOnClickListener {
                        // The members dialog closes itself. An empty recipient list leaves this
                        // picker open; otherwise the picker closes after handing the recipients
                        // up.
                        showHouseholdMembersPicker(activity, home) { recipients ->
                            if (recipients.isNotEmpty()) {
                                onPick(recipients)
                                dialog.dismiss()
                            }
                        }
                    }
                    listHost.addView(b)
                }
            }
        }


    /**
     * Returns the ticked or unticked box glyph used as the prefix of each row in the members
     * picker.
     */
    private fun box(checked: Boolean) = if (checked) "☑" else "☐"

    /**
     * Drill into one home: full member codes so you can tick a subset to send
     * a multi-user share to only those members, or send to the WHOLE home.
     */
    private fun showHouseholdMembersPicker(
        activity: Activity,
        home: ShareDirectory.Home,
        onSend: (List<Pair<String, String>>) -> Unit,
    ) {
        // One control: tick "Whole home" OR pick specific people (the two are
        // mutually exclusive).
        var wholeHome = false
        // Insertion order is kept, so the sent targets follow the order the members were ticked,
        // and ticking the same code twice cannot add a duplicate.
        val selected = LinkedHashSet<String>() // member codes when not whole-home

        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(16), activity.dp(13), activity.dp(16), activity.dp(10))
            background = card(activity)
        }
        box.addView(TextView(activity).apply {
            text = HudsonBrand.wordmark(); textSize = 11f
            setTextColor(0xFFFFFFFF.toInt()); letterSpacing = 0.02f
        })
        box.addView(TextView(activity).apply {
            text = "🏠  ${home.name}"; textSize = 15f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(0xFFFFFFFF.toInt())
        })
        box.addView(TextView(activity).apply {
            text = "Pick who to share with"; setTextColor(0xFF9FB4FF.toInt()); textSize = 12f
            setPadding(0, activity.dp(1), 0, activity.dp(6))
        })
        box.addView(goldRule(activity, width = activity.dp(44), height = activity.dp(2))
            .apply { (layoutParams as LinearLayout.LayoutParams).bottomMargin = activity.dp(8) })

        // Row 1: Whole home.
        val wholeBtn = menuButton(activity, "")
        // Maps each member code to its row so refresh can relabel every row from the current
        // state.
        val rows = LinkedHashMap<String, TextView>()
        // refresh reads sendBtn, so refresh must not run before the button is assigned below. Its
        // first call comes just before the dialog is shown.
        lateinit var sendBtn: Button

        fun refresh() {
            // Every label is rebuilt from wholeHome and selected on each call rather than patched
            // per click, so the rows cannot drift from the state.
            wholeBtn.text = "${box(wholeHome)}  Whole home   (${home.householdCode})"
            rows.forEach { (code, row) ->
                val u = home.users.first { it.code == code }
                row.text = "${box(code in selected)}  ${u.name}   (${u.code})"
            }
            // For example, whole home gives "Send to whole home" and enabled. Two ticked members
            // give "Send to 2" and enabled. No picks give "Send" and disabled.
            val n = if (wholeHome) 1 else selected.size
            sendBtn.text = if (wholeHome) "Send to whole home" else if (n == 0) "Send" else "Send to $n"
            sendBtn.isEnabled = wholeHome || selected.isNotEmpty()
        }

        // Tapping "Whole home" toggles it and clears individual picks.
        wholeBtn.setOnClickListener {
            // Switching whole home on clears individual picks. Switching it off leaves nothing
            // selected until members are ticked again.
            wholeHome = !wholeHome
            if (wholeHome) selected.clear()
            refresh()
        }
        box.addView(wholeBtn)

        // One row per member.
        home.users.forEach { u ->
            val r = menuButton(activity, "")
            rows[u.code] = r
            r.setOnClickListener {
                // Ticking a member always clears whole home, which keeps the two choices mutually
                // exclusive; unticking leaves whole home unchanged.
                if (u.code in selected) selected.remove(u.code)
                else { selected.add(u.code); wholeHome = false }
                refresh()
            }
            box.addView(r)
        }

        // Buttons.
        val actions = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, activity.dp(12), 0, 0)
        }
        val back = Button(activity).apply { text = "Back"; isAllCaps = false }
        sendBtn = Button(activity).apply { text = "Send"; isAllCaps = false }
        actions.addView(back); actions.addView(sendBtn); box.addView(actions)

        // This is a separate dialog stacked over the picker; Back and Send close only this one.
        val dlg = AlertDialog.Builder(activity, R.style.Theme_HudsonTV_Dialog)
            .setView(ScrollView(activity).also { it.addView(box) })
            .create()
        styleDialogWindow(dlg)
        dlg.setOnShowListener {
            dlg.window?.setLayout(activity.dp(300), android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        back.setOnClickListener { dlg.dismiss() }
        sendBtn.setOnClickListener {
            // Whole home sends one pair of household code and home name. Otherwise each ticked
            // code is paired with that member's name, looked up in home.users.
            val targets: List<Pair<String, String>> = if (wholeHome) {
                // Whole home → one (householdCode, homeName) pair.
                listOf(home.householdCode to home.name)
            } else {
                selected.map { code -> code to home.users.first { it.code == code }.name }
            }
            // A second guard behind the disabled Send button, so an empty target list never
            // reaches onSend.
            if (targets.isEmpty()) { toast(activity, "Pick at least one person"); return@setOnClickListener }
            // The callback runs before this dialog closes, so the picker and the share sheet are
            // dismissed by their own handlers during this call.
            onSend(targets); dlg.dismiss()
        }

        // Sets the initial labels and the disabled Send state before the first frame, since the
        // rows were created with empty text.
        refresh()
        dlg.show()
    }

    /**
     * Send the SAME piece of content to MANY recipients, one request per
     * recipient code, sequentially.
     */
    private fun doSendMulti(
        activity: Activity,
        scope: CoroutineScope,
        targets: List<Pair<String, String>>,
        messageMode: Boolean,
        type: String,
        contentId: String,
        title: String,
        posterUrl: String?,
        note: String?,
    ) {
        // An empty target list returns without launching anything.
        if (targets.isEmpty()) return
        scope.launch {
            // The qualified name calls the package-level function; an unqualified call here would
            // resolve to this same member and recurse.
            com.obrivio.tv.share.doSendMulti(messageMode, note, type, contentId, title, posterUrl, targets, activity)
        }
    }

    /**
     * Actually deliver the chosen content or message to the resolved [code].
     * Shows a network toast and auto-saves the recipient to Recents on
     * success so they appear in the list for a one-tap resend.
     */
    private fun doSend(
        activity: Activity,
        scope: CoroutineScope,
        code: String,
        knownName: String?,
        messageMode: Boolean,
        type: String,
        contentId: String,
        title: String,
        posterUrl: String?,
        note: String?,
    ) {
        scope.launch {
            // Fully qualified for the same reason as in doSendMulti: to reach the package-level
            // doSend rather than this private member.
            com.obrivio.tv.share.doSend(knownName, activity, code, messageMode, note, type, contentId, title, posterUrl)
        }
    }

    /** Your own home's display name, or a suggested one. */
    private fun homeNameOrSuggested(activity: Activity): String {
        val prefs = AppPreferences.get(activity)
        // Fallback chain: saved home name, then the trimmed user name, then the device model plus
        // " Home", then "My Home". For example, no saved name, a blank user name and model "X"
        // give "X Home".
        return prefs.directoryHouseholdName.ifBlank {
            val user = prefs.userName.trim()
            if (user.isNotBlank()) user else {
                val device = Build.MODEL.orEmpty().trim().ifBlank { null }?.let { "$it Home" }
                device ?: "My Home"
            }
        }
    }

    /**
     * Shows a small editor prefilled with the current or suggested name. Only Save changes
     * anything; Cancel leaves the preferences untouched and skips onSaved.
     */
    private fun promptHomeName(activity: Activity, scope: CoroutineScope, onSaved: () -> Unit) {
        val prefs = AppPreferences.get(activity)
        val nameInput = EditText(activity).apply {
            // Prefilling with the suggestion means pressing Save unchanged stores that suggested
            // name.
            setText(homeNameOrSuggested(activity))
            // Place the cursor at the END of the text so the user can edit
            // (append/erase) instead of replacing the whole name.
            setSelection(text.length)
            setSingleLine(); setTextColor(0xFFFFFFFF.toInt()); setHintTextColor(0x88FFFFFF.toInt())
            hint = "e.g. The Johnson Family"
            background = field(activity)
            setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
        }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(8))
            background = card(activity)
            addView(TextView(activity).apply {
                text = "Name your home"; textSize = 15f
                setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFFFFFFFF.toInt())
                setPadding(0, 0, 0, activity.dp(6))
            })
            addView(TextView(activity).apply {
                text = "This is how other HudsonTV homes find you."
                textSize = 12f; setTextColor(0x99FFFFFF.toInt()); setPadding(0, 0, 0, activity.dp(10))
            })
            addView(nameInput)
        }
        val dlg = AlertDialog.Builder(activity, R.style.Theme_HudsonTV_Dialog)
            .setView(box)
            .setPositiveButton("Save") { _, _ ->
                val name = nameInput.text.toString().trim().take(40)
                // Input is trimmed and cut to 40 characters; a 45-character name keeps its first
                // 40. Blank input keeps the old name, but listing is still switched on.
                if (name.isNotBlank()) prefs.directoryHouseholdName = name
                prefs.directoryListingEnabled = true
                // The home is re-published with the values just saved. Failures are swallowed.
                scope.launch { syncHomeDirectory(activity) }
                // onSaved runs right away, before the launched sync finishes, so the row refreshes
                // from the preferences just written.
                onSaved()
                toast(activity, "Home name saved")
            }
            .setNegativeButton("Cancel", null)
            .create()
        styleDialogWindow(dlg)
        dlg.show()
    }

    // ── Small UI helpers ─────────────────────────────────────────────────

    private fun card(activity: Activity) = GradientDrawable().apply {
        // A 16 dp corner radius, with a 1 dp border converted to pixels by truncation; at density
        // 2.0 that is a 32 px radius and a 2 px stroke.
        cornerRadius = 16f * activity.resources.displayMetrics.density
        setColor(PANEL); setStroke((1f * activity.resources.displayMetrics.density).toInt(), 0x55FFD55A)
    }

    private fun field(activity: Activity) = GradientDrawable().apply {
        cornerRadius = 10f * activity.resources.displayMetrics.density
        setColor(FIELD)
    }

    /**
     * A focusable, clickable TextView serves as a list button. Its layout params, with a 3 dp top
     * margin, are preset so a plain addView keeps that spacing.
     */
    private fun menuButton(activity: Activity, text: String) = TextView(activity).apply {
        this.text = text; textSize = 13f; setTextColor(0xFFEDEDED.toInt())
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPadding(activity.dp(14), activity.dp(9), activity.dp(12), activity.dp(9)); isFocusable = true; isClickable = true
        setBackgroundResource(R.drawable.bg_focus_pill)
        // ~3 dp gap between rows.
        layoutParams = LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = activity.dp(3) }
    }

    private fun goldRule(activity: Activity, width: Int, height: Int) = View(activity).apply {
        // A corner radius equal to the height fully rounds the ends of the thin bar.
        background = GradientDrawable().apply { cornerRadius = height.toFloat(); setColor(GOLD) }
        layoutParams = LinearLayout.LayoutParams(width, height)
    }

    private fun styleDialogWindow(dialog: AlertDialog) {
        // Without this the theme's window background would show around the rounded card corners.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun label(activity: Activity, text: String): TextView = TextView(activity).apply {
        this.text = text; setTextColor(0xFF9FB4FF.toInt()); textSize = 11f; letterSpacing = 0.08f
        // Padding is computed from density directly, which matches dp(): 10 dp above and 4 dp
        // below.
        setPadding(0, (10 * activity.resources.displayMetrics.density).toInt(), 0, (4 * activity.resources.displayMetrics.density).toInt())
    }

    internal fun toast(activity: Activity, msg: String) {
        // Posting to the UI thread lets coroutines on any dispatcher, and other files in the
        // module, call this safely.
        activity.runOnUiThread { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }
    }
}
