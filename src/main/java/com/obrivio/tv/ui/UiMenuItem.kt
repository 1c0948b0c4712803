package com.obrivio.tv.ui

/**
 * Một item trong menu: tiêu đề, phụ đề và hành động khi được chọn.
 */
data class UiMenuItem(
    val title: String,
    val subtitle: String,
    val onClick: () -> Unit,
)
