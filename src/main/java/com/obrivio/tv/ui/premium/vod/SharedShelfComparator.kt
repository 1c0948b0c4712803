/*
 * Orders share suggestions by their at field, largest value first.
 */
package com.obrivio.tv.ui.premium.vod

import com.obrivio.tv.share.ShareInbox

fun compareByShareRecency(): Comparator<ShareInbox.Suggestion> = compareByDescending { it.at }
