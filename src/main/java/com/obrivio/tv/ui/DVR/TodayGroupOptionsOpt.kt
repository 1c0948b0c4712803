/*
 * Pairs a label with the action run when it is chosen.
 */
package com.obrivio.tv.ui.DVR

data class TodayGroupOptionsOpt(val label: String, val run: () -> Unit)
