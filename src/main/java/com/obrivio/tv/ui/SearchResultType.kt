/*
 * Kinds of search result, used by SearchResultAdapter to choose each row's icon.
 */
package com.obrivio.tv.ui

enum class SearchResultType { LIVE, MOVIE, SERIES }
