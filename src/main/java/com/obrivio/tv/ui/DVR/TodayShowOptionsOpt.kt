/*
 * Pairs a shown label with the callback invoked for it.
 */
package com.obrivio.tv.ui.DVR

data class TodayShowOptionsOpt(val label: String, val run: () -> Unit)
