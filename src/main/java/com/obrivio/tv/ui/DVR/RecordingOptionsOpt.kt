package com.obrivio.tv.ui.DVR

/** One action offered by the recording options. */
data class RecordingOptionsOpt(val label: String, val run: () -> Unit)
