/*
 * Narrows the category rows on each text edit, storing the matching subset in the caller-supplied
 * shown holder and then asking the adapter to redraw.
 */
package com.obrivio.tv.ui.DVR

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

/** Debounce-free live filter: case-insensitive substring match on the category name. */
internal class ManualCategoryFilter(
    private val shown: Ref.ObjectRef<List<ManualCategory>>,
    private val rows: List<ManualCategory>,
    private val adapter: ManualCategoryAdapter
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        val q = s?.toString()?.trim().orEmpty()
        // A blank or whitespace-only query, such as "  ", restores every row.
        shown.element = if (q.isBlank()) rows else rows.filter { it.name.contains(q, ignoreCase = true) }
        // Needed after replacing the list, since the adapter is not otherwise told.
        adapter.notifyDataSetChanged()
    }
}
