/*
 * Player screen UI state: whether the guide is open and the chosen guide style's id.
 */
package com.obrivio.tv.ui

data class PlayerUiState(
    val isGuideOpen: Boolean = false,
    val guideStyleId: String = GuideStyle.LIST_GRID.id,
)
