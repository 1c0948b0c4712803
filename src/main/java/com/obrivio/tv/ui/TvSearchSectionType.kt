/*
 * Section categories named in the plural after the four TvSearchKind values.
 */
package com.obrivio.tv.ui

enum class TvSearchSectionType { LIVE, MOVIES, SERIES, EPISODES }
