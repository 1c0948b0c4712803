/*
 * Pairs an actor's matched movie results with matched series results.
 */
package com.obrivio.tv.ui

data class ActorCreditBuckets(
    val movies: List<TvSearchResult>,
    val series: List<TvSearchResult>
)
