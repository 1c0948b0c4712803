package com.obrivio.tv.ui.DVR

import java.util.Locale

/** Sort folder names case-insensitively so they read alphabetically. */
private class FolderNameComparator : Comparator<String> {
    /**
     * Names that differ only in case compare as equal (0).
     */
    override fun compare(a: String, b: String): Int =
        compareValues(a.lowercase(Locale.getDefault()), b.lowercase(Locale.getDefault()))
}
