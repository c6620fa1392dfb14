/*
 * Orders pairs by the natural order of their String second, ignoring first.
 */
package com.alpha.development.data.repository

class PairSecondComparator<T> : Comparator<Pair<T, String>> {
    override fun compare(a: Pair<T, String>, b: Pair<T, String>): Int = compareValues(a.second, b.second)
}
