/*
 * Delegates share-link resolution to AndroidMediaParser.resolveDouyinShareLink, passing the
 * context and trace id through unchanged.
 */
package com.valnoza.mobile

import android.content.Context

internal suspend fun resolveNormalizedSource(
    context: Context,
    extractedSource: String,
    traceId: String,
): String {
    return AndroidMediaParser.resolveDouyinShareLink(context, extractedSource, traceId)
}
