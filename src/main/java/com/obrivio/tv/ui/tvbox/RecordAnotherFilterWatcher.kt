/*
 * Narrows the picker's list as the user types, writing the result into the shared ref that the
 * adapter reads.
 */
package com.obrivio.tv.ui.tvbox

import android.text.Editable
import android.text.TextWatcher
import com.obrivio.tv.data.XtreamChannel
import kotlin.jvm.internal.Ref

/** Live name filter for the dialog: keeps the ranked order, just narrows it. */
class RecordAnotherFilterWatcher(
    private val shown: Ref.ObjectRef<List<XtreamChannel>>,
    private val ordered: List<XtreamChannel>,
    private val adapter: RecordAnotherAdapter,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        val q = s?.toString()?.trim().orEmpty()
        // The query is trimmed and matched case-insensitively, and a blank query restores the full
        // ranked list; for example, " bbc " keeps "BBC One".
        shown.element = if (q.isBlank()) ordered else ordered.filter { it.name.contains(q, ignoreCase = true) }
        adapter.notifyDataSetChanged()
    }
}
