/*
 * One guide entry: title, detail, and optional start and end times.
 */
package com.obrivio.tv.ui

data class GuideProgramRow(
    val title: String,
    val detail: String,
    val startMillis: Long? = null,
    val endMillis: Long? = null
)
