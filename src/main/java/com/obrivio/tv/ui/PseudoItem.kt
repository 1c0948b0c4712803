/*
 * Holds one playable entry with its stream URL and optional container extension.
 */
package com.obrivio.tv.ui

data class PseudoItem(
  val id: String,
  val title: String,
  val posterUrl: String?,
  val containerExt: String?,
  val streamUrl: String,
)
