/*
 * Orders person movie credits by popularity, highest first, when sorting.
 */
package com.obrivio.tv.network

class PersonTvCreditComparator<T : TmdbClient.PersonMovieCredit> : Comparator<T> {
    override fun compare(o1: T, o2: T) = compareValues(o2.popularity, o1.popularity)
}
