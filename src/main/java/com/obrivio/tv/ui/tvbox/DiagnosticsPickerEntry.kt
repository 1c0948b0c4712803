package com.obrivio.tv.ui.tvbox

/** One row in the diagnostics picker: a label and the action it runs. */
data class DiagnosticsPickerEntry(
    val label: String,
    val action: () -> Unit,
) {
    /**
     * Prints Entry instead of the class name. The action shows via the function object's own
     * toString.
     */
    override fun toString(): String = "Entry(label=$label, action=$action)"
}
