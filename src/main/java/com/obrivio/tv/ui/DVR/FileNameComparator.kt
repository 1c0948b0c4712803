/*
 * Orders files by name alone, case-sensitively, ignoring their directories.
 */
package com.obrivio.tv.ui.DVR

import java.io.File

class FileNameComparator : Comparator<File> { override fun compare(a: File, b: File) = a.name.compareTo(b.name) }
