/*
 * Orders triples by their Long third element, highest first; the two strings play no part in the
 * order.
 */
package com.valnoza.mobile

internal class DouyinBitrateComparator : Comparator<Triple<String?, String?, Long>> {
    override fun compare(first: Triple<String?, String?, Long>, second: Triple<String?, String?, Long>): Int {
        return compareValues(second.third, first.third)
    }
}
