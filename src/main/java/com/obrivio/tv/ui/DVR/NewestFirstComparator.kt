/*
 * Orders files newest first by last-modified time.
 */
package com.obrivio.tv.ui.DVR

import java.io.File
import java.util.Comparator

/**
 * Sorts files newest-first by `lastModified()`.
 */
class NewestFirstComparator : Comparator<File> {
    /**
     * Comparing b to a reverses the order; missing files report 0 and sort last.
     */
    override fun compare(a: File, b: File) = b.lastModified().compareTo(a.lastModified())
}
