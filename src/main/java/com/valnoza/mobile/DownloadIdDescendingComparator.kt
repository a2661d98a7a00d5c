/*
 * Sorts download rows by descending downloadId by passing the arguments to compareValues in
 * swapped order.
 */
package com.valnoza.mobile

import kotlin.comparisons.compareValues

internal class DownloadIdDescendingComparator : Comparator<DownloadRow> {
    override fun compare(a: DownloadRow, b: DownloadRow): Int = compareValues(b.downloadId, a.downloadId)
}
