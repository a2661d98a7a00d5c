/*
 * Sorts media variants by AndroidMediaParser.qualityRank in descending order, so the
 * highest-ranked quality comes first.
 */
package com.valnoza.mobile

internal class XiaohongshuQualityComparator : Comparator<MediaVariant> {
    override fun compare(first: MediaVariant, second: MediaVariant): Int {
        return compareValues(
            AndroidMediaParser.qualityRank(second.quality),
            AndroidMediaParser.qualityRank(first.quality),
        )
    }
}
