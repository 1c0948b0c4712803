/*
 * One keyboard key: its label, its kind and how many slots it spans, one by default.
 */
package com.obrivio.tv.ui.fire

private data class SearchKeyboardKey(
    val label: String,
    val kind: Kind,
    val span: Int = 1,
) {
    enum class Kind { CHAR, SPACE, BACKSPACE, CLEAR, ENTER }
}
