package com.valnoza.mobile

import java.util.function.UnaryOperator

/**
 * A null current source is always replaced; when variant counts are equal, the earlier source is
 * kept.
 */
internal class InspectionSourceChooser(private val parsed: DownloadSource) : UnaryOperator<DownloadSource?> {
            // Keeps the current source unless the newly parsed one offers more variants.
            override fun apply(current: DownloadSource?): DownloadSource {
                return if (current == null || parsed.variants.size > current.variants.size) {
                    parsed
                } else {
                    current
                }
            }
        }
