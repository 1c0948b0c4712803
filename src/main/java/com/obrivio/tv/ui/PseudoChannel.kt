/*
 * Holds a titled, scheduled channel made of a list of playable items.
 */
package com.obrivio.tv.ui

data class PseudoChannel(
  val id: String,
  val title: String,
  val posterUrl: String?,
  val scheduleText: String,
  val items: List<PseudoItem>,
)
