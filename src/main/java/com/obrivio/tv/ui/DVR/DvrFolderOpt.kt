package com.obrivio.tv.ui.DVR

/** A folder-options row: display label + action thunk. */
private data class DvrFolderOpt(val label: String, val run: () -> Unit)
