/*
 * Connects a SearchView to the soft keyboard, opening it when the view or its inner text field
 * gains focus or is clicked, and closing it on focus loss or submit. attach installs every
 * listener. Each opening path goes through expandAndShowKeyboard and each closing path through
 * hideKeyboard. The query reaches onSubmit either from the IME search action on the field or from
 * the SearchView's query listener.
 */
package com.obrivio.tv.ui

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.R
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SearchView.SearchAutoComplete

/**
 * Shows the system soft keyboard for [SearchView] on Android TV (IME).
 */
object SearchViewTvKeyboard {

    fun attach(
        searchView: SearchView,
        context: Context,
        onSubmit: (String) -> Unit
    ) {
        searchView.isFocusable = true
        searchView.isFocusableInTouchMode = true

        // Found by the appcompat id. If it is missing, the field listeners are skipped and a click
        // or focus on the SearchView cannot open the keyboard.
        val searchEdit = searchView.findViewById<SearchAutoComplete>(R.id.search_src_text)
        searchEdit?.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setShowSoftInputOnFocus(true)
            // No extract UI, search action on the IME.
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_SEARCH
            inputType = InputType.TYPE_CLASS_TEXT
            setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) expandAndShowKeyboard(searchView, context, view)
                else hideKeyboard(context, view)
            }
            // Returning true consumes the search action. Other IME actions return false and keep
            // their default handling.
            setOnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Takes the query from the SearchView rather than the field, using an empty
                    // string when it is null.
                    onSubmit(searchView.query?.toString() ?: "")
                    hideKeyboard(context, v)
                    true
                } else {
                    false
                }
            }
        }

        searchView.setOnQueryTextFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                searchEdit?.let { expandAndShowKeyboard(searchView, context, it) }
            } else {
                v?.let { hideKeyboard(context, it) }
            }
        }

        searchView.setOnClickListener {
            val edit = searchEdit ?: return@setOnClickListener
            expandAndShowKeyboard(searchView, context, edit)
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                onSubmit(query.orEmpty())
                searchEdit?.let { hideKeyboard(context, it) }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean = false
        })
    }

    private fun expandAndShowKeyboard(searchView: SearchView, context: Context, focusTarget: View) {
        // Expands an iconified SearchView so the text field is visible before it takes focus.
        searchView.isIconified = false
        focusTarget.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // Posted to the view's message queue, so the show request runs after the current focus
        // callback returns.
        focusTarget.post {
            imm.showSoftInput(focusTarget, InputMethodManager.SHOW_FORCED)
        }
    }

    /**
     * Public so callers can close the keyboard directly. Flags of 0 set no restriction, so a
     * keyboard opened with SHOW_FORCED is hidden as well.
     */
    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
