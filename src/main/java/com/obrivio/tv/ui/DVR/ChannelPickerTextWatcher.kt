/*
 * Filters the channel picker as the user types, writing the result into the same Ref the adapter
 * reads and then notifying it.
 */
package com.obrivio.tv.ui.DVR

import android.text.Editable
import android.text.TextWatcher
import com.obrivio.tv.data.XtreamChannel
import kotlin.jvm.internal.Ref

class ChannelPickerTextWatcher(
    private val shown: Ref.ObjectRef<List<XtreamChannel>>,
    private val all: List<XtreamChannel>,
    private val adapter: ChannelPickerAdapter,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // The trimmed query matches any part of the raw name, ignoring case: " news " matches "CNN
        // NEWS HD"; a blank query restores the full list.
        val query = s?.toString()?.trim() ?: ""
        shown.element = if (query.isBlank()) all
                        else all.filter { it.name.contains(query, ignoreCase = true) }
        adapter.notifyDataSetChanged()
    }
}
